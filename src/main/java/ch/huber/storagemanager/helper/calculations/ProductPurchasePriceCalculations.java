package ch.huber.storagemanager.helper.calculations;

import android.content.Context;

import ch.huber.storagemanager.database.models.Product;
import ch.huber.storagemanager.settings.Settings;

/**
 * Tax values for a product's purchase price. Whether the price includes tax is read from the same
 * setting that governs sale prices.
 */
public class ProductPurchasePriceCalculations extends Calculations {

    private static final float ROUNDING_CONSTANT = 1f;
    private static final float DIVIDE_CONSTANT = 100f;

    /********************END FIELDS********************/

    public ProductPurchasePriceCalculations(Context context) {
        super(context);
    }

    /********************END CONSTRUCTOR********************/

    /**
     * Get the tax rate of this product
     *
     * @return float
     */
    public float getTaxRateOfProduct(Product product) {
        // Uses the product's own rate unless the product is set to use the default rate from the
        // settings. Rates are percentages.
        float taxRate = getDefaultTaxRate();

        if (!isProductUseDefaultTax(product)) {
            taxRate = product.getTax();
        }

        return taxRate;
    }

    /********************END CALCULATION********************/

    /**
     * Calculate tax value of this product
     *
     * @return float
     */
    public float getTaxOfProduct(Product product) {
        float result = 0;

        float purchasePrice = product.getPurchasePrice();
        float taxRate = getTaxRateOfProduct(product);

        // A zero rate returns 0 without going through formatting.
        if (taxRate == 0f)
            return result;

        if (isTaxValueIncludedInPrice()) {
            // The net price is truncated to cents and the tax is the remainder, so any truncation
            // loss goes into the tax: 10.00 at 7.7% → 9.285… → 9.28 → tax about 0.72.
            float priceWithoutTax = purchasePrice / (taxRate / DIVIDE_CONSTANT + ROUNDING_CONSTANT);
            result = purchasePrice - Float.parseFloat(getDecimalFormatWithTaxRounding().format(priceWithoutTax));
        } else {
            // Tax on top is truncated to cents, never rounded up: 12.50 at 7.7% → 0.9625 → 0.96.
            // Parsing depends on the '.' separator from the English format.
            result = Float.parseFloat(getDecimalFormatWithTaxRounding().format(purchasePrice / 100.0 * taxRate));
        }

        return result;
    }

    /**
     * Get the price without the tax of this product
     *
     * @return float
     */
    public float getPriceWithoutTax(Product product) {
        float result = 0;

        if (isTaxValueIncludedInPrice()) {
            // Uses the truncated tax, so the net price is the truncated net (9.28 in the example
            // above), not the exact quotient.
            result = product.getPurchasePrice() - getTaxOfProduct(product);
        } else {
            result = product.getPurchasePrice();
        }

        return result;
    }

    /**
     * Get the price with the tax included of this product
     *
     * @return float
     */
    public float getPriceWithTax(Product product) {
        float result = 0;

        // When tax is excluded, the gross price is the purchase price plus the truncated tax.
        if (isTaxValueIncludedInPrice())
            result = product.getPurchasePrice();
        else
            result = product.getPurchasePrice() + getTaxOfProduct(product);

        return result;
    }

    /**
     * Get the total price without tax of this product
     *
     * @param amount the amount of product items
     * @return float
     */
    public float getTotalPriceWithoutTax(Product product, float amount) {
        // Per-unit value times the amount, with no rounding after multiplying; fractional amounts
        // pass straight through.
        return getPriceWithoutTax(product) * amount;
    }

    /**
     * Get the total price with tax of this product
     *
     * @param amount the amount of product items
     * @return float
     */
    public float getTotalPriceWithTax(Product product, float amount) {
        return getPriceWithTax(product) * amount;
    }

    /********************END PUBLIC********************/

    /**
     * Check if the product uses the default tax rate
     *
     * @return boolean
     */
    private boolean isProductUseDefaultTax(Product product) {
        return product.isUseDefaultTax();
    }

    /********************END PRIVATE********************/

    /**
     * Get the default tax per app settings
     *
     * @return float
     */
    private float getDefaultTaxRate() {
        return Settings.getTaxVatMwst(context);
    }

    /**
     * Check if tax value is included in the price
     *
     * @return boolean
     */
    private boolean isTaxValueIncludedInPrice() {
        return Settings.isTaxInSalepriceIncluded(context);
    }

    /********************END SHEARED********************/

}
