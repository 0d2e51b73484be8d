/*
 * Formats quantities with a decimal count taken from the settings, formats prices with two
 * decimals, rounds prices to the configured currency step, parses user-typed numbers and pads text
 * to fixed widths. Number formats use English symbols, so the decimal separator is always a dot.
 */
package ch.huber.storagemanager.helper.formats;

import android.content.Context;

import ch.huber.storagemanager.settings.Settings;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.util.Locale;

/**
 * Formatter for all value formats except date and time
 */

public class FormatHelper {
    private static final String DECIMAL_FORMAT = "0.00";

    private static String getDecimalFormatString(Context context) {
        // Builds the pattern by formatting zero with the configured places: with 3 places "%.3f"
        // gives "0.000", and with 0 places it gives "0".
        return String.format(Locale.ENGLISH, "%." + Settings.getDecimalPlaces(context) + "f", 0.0d);
    }
    private static DecimalFormat getDecimalFormatQuantity(Context context) {
        return new DecimalFormat(getDecimalFormatString(context), new DecimalFormatSymbols(Locale.ENGLISH));
    }

    public static String getFormattedQuantity(Context context, float quantity) {
        return getDecimalFormatQuantity(context).format(quantity);
    }

    private static DecimalFormat getDecimalFormatDefault() {
        return new DecimalFormat(DECIMAL_FORMAT, new DecimalFormatSymbols(Locale.ENGLISH));
    }

    private static DecimalFormat getDecimalFormatPrice() {
        return getDecimalFormatDefault();
    }

    public static String getFormattedPrice(float price) {
        return getDecimalFormatPrice().format(price);
    }

    public static float getPriceRounded(Context context, float price) {
        // The step is read from the settings and normalized to two decimals. For example, a step
        // of 0.05 and a price of 1.12 give 1.12/0.05=22.4, which rounds to 22 and yields 1.10,
        // within float precision.
        float rounder = Float.parseFloat(getDecimalFormatPrice().format(Settings.getCurrencyRound(context)));
        return rounder * Math.round(price / rounder);
    }

    public static float parseFloat(String numberAsString) throws ParseException {
        // Commas become dots, so "3,5" and "3.5" both parse to 3.5.
        numberAsString = numberAsString.replace(",", ".");
        return getDecimalFormatDefault().parse(numberAsString).floatValue();
    }

    public static String padRight(String paddedString, int widthInChars) {
        // Strings longer than the width are cut to width-2 characters plus "..", so "Screwdriver"
        // at width 8 becomes "Screwd..", and the result is then left-aligned.
        paddedString = (paddedString.length() > widthInChars) ? paddedString.substring(0, widthInChars - 2) + ".." : paddedString;
        return String.format("%1$-" + widthInChars + "s", paddedString);
    }

    public static String padLeft(String paddedString, int widthInChars) {
        // Same truncation as padRight, but the text is right-aligned within the width.
        paddedString = (paddedString.length() > widthInChars) ? paddedString.substring(0, widthInChars - 2) + ".." : paddedString;
        return String.format("%1$" + widthInChars + "s", paddedString);
    }
}
