/*
 * Computes the amounts for one offer line. The gross line value is unit price times quantity minus
 * the discount. The line's own tax rate and tax-included flag decide whether tax is taken out of
 * that value or added on top. Results are unrounded, and OfferCalc sums them.
 */
package ch.huber.storagemanager.helper.calculations;

import android.content.Context;

import ch.huber.storagemanager.database.models.OfferProduct;

public class OfferProductCalc {

    public static float getSubtotal(Context context, OfferProduct product) {
        float subtotal = 0;

        if (product.isTaxIncluded()) {
            subtotal = getSubtotalBrutto(product) - getTax(context, product);
        } else {
            subtotal = getSubtotalBrutto(product);
        }

        return subtotal;
    }

    public static float getDiscount(OfferProduct product) {
        float result = 0;

        if (product.isDiscountInPercent()) {
            // A percent discount applies to the undiscounted line value: unit 20, quantity 5 and
            // discount 10 give 100 / 100 * 10 = 10. Otherwise the discount is a fixed amount.
            result = ((product.getUnitprice() * product.getQuantity()) / 100f) * product.getDiscount();
        } else {
            result = product.getDiscount();
        }

        return result;
    }

    public static float getTax(Context context, OfferProduct product) {
        if (product.isTaxIncluded()) {
            // Example at 10%: an included line of 110 yields 110 - 110/1.1 = 10 tax, and an
            // excluded line of 100 yields 100 * 1.1 - 100 = 10.
            return getTaxNetto(product);
        } else {
            return getTaxBrutto(product);
        }
    }

    public static float getTotal(Context context, OfferProduct product) {
        if (product.isTaxIncluded()) {
            // With tax included, the discounted line value already is the total; otherwise the tax
            // is added to it.
            return getSubtotalBrutto(product);
        } else {
            return getSubtotalBrutto(product) + getTax(context, product);
        }
    }

    private static float getSubtotalBrutto(OfferProduct product) {
        return (product.getUnitprice() * product.getQuantity()) - getDiscount(product);
    }

    private static float getTaxRate(OfferProduct product) {
        return (product.getTaxRate() / 100f);
    }

    private static float getTaxNetto(OfferProduct product) {
        return getSubtotalBrutto(product) - (getSubtotalBrutto(product) / ((getTaxRate(product) + 1)));
    }

    private static float getTaxBrutto(OfferProduct product) {
        return getSubtotalBrutto(product) * (getTaxRate(product) + 1) - getSubtotalBrutto(product);
    }

}
