package ch.huber.storagemanager.helper.calculations;

import android.content.Context;

import ch.huber.storagemanager.database.models.Product;
import ch.huber.storagemanager.settings.Settings;

/**
 * Tax values for a product's sale price. The tax-included setting and the default rate both come
 * from the settings.
 */
public class ProductSalePriceCalculations extends Calculations {

    private static final float ROUNDING_CONSTANT = 1f;
    private static final float DIVIDE_CONSTANT = 100f;

    /********************END FIELDS********************/

    public ProductSalePriceCalculations(Context context) {
        super(context);
    }

    /********************END CONSTRUCTOR********************/

    /**
     * Get the tax rate of this product
     *
     * @return float
     */
    public float getTaxRateOfProduct(Product product) {
        // The product's own rate replaces the default rate when the product opts out of the
        // default. Rates are percentages.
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

        float salePrice = product.getSalePrice();
        float taxRate = getTaxRateOfProduct(product);

        // A zero rate yields a tax of 0 without going through formatting.
        if (taxRate == 0f)
            return result;

        if (isTaxValueIncludedInPrice()) {
            // The net price is truncated to cents and the tax takes the remainder: 21.50 at 8% →
            // 19.907… → 19.90 → tax about 1.60.
            float priceWithoutTax = salePrice / (taxRate / DIVIDE_CONSTANT + ROUNDING_CONSTANT);
            result = salePrice - Float.parseFloat(getDecimalFormatWithTaxRounding().format(priceWithoutTax));
        } else {
            // Tax on top is truncated to cents: 12.50 at 2.5% → 0.3125 → 0.31. Parsing relies on
            // the '.' separator from the English format.
            result = Float.parseFloat(getDecimalFormatWithTaxRounding().format(salePrice / 100.0 * taxRate));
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
            // Subtracting the truncated tax gives back the truncated net, e.g. 19.90 rather than
            // 19.907.
            result = product.getSalePrice() - getTaxOfProduct(product);
        } else {
            result = product.getSalePrice();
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

        // With tax excluded, the gross price is the sale price plus the truncated tax.
        if (isTaxValueIncludedInPrice())
            result = product.getSalePrice();
        else
            result = product.getSalePrice() + getTaxOfProduct(product);

        return result;
    }

    /**
     * Get the total price without tax of this product
     *
     * @param amount the amount of product items
     * @return float
     */
    public float getTotalPriceWithoutTax(Product product, float amount) {
        // Per-unit value times the amount, without rounding the product of the two.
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
