package ch.huber.storagemanager.helper.calculations;

import android.content.Context;

import ch.huber.storagemanager.settings.Settings;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * Base class for product price calculations. It holds the context used to read the currency and
 * tax settings.
 */
public class Calculations {

    protected static final String DECIMAL_FORMAT = "0.00";
    protected Context context;

    /********************END FIELDS********************/

    public Calculations(Context context) {
        this.context = context;
    }

    /********************END CONSTRUCTOR********************/

    /**
     * Round a price according to the currency round configuration
     *
     * @param salePrice sale price
     * @return float rounded sale price
     */
    public float roundPrice(float salePrice) {
        // The configured rounding step is first cut to two decimals, then the price goes to the
        // nearest multiple of it: step 0.05, price 1.23 → 24.6 → 25 → 1.25.
        float configRoundValue = Float.parseFloat(getDecimalFormat().format(Settings.getCurrencyRound(context)));

        return (configRoundValue * Math.round(salePrice / configRoundValue));
    }

    /**
     * Get the decimal format used to format the prices
     *
     * @return DecimalFormat
     */
    public DecimalFormat getDecimalFormat() {
        // Locale.ENGLISH fixes the decimal separator to '.', so formatted values can be passed
        // back to Float.parseFloat.
        return new DecimalFormat(DECIMAL_FORMAT, new DecimalFormatSymbols(Locale.ENGLISH));
    }

    /**
     * Get the decimal format used for calculations important for the tax
     *
     * @return DecimalFormat
     */
    protected DecimalFormat getDecimalFormatWithTaxRounding() {
        DecimalFormat df = getDecimalFormat();

        // DOWN truncates toward zero instead of rounding: 1.239 → "1.23", -1.239 → "-1.23".
        df.setRoundingMode(RoundingMode.DOWN);

        return df;
    }

}
