/*
 * Computes the amounts for one purchase order line. The gross value is unit price times quantity
 * minus the discount. The line's own tax rate and tax-included flag decide whether tax is taken
 * out of that value or added to it. Results are unrounded and feed the sums in PurchaseOrderCalc.
 */
package ch.huber.storagemanager.helper.calculations;

import android.content.Context;

import ch.huber.storagemanager.database.models.PurchaseOrderProduct;

public class PurchaseOrderProductCalc {

    public static float getSubtotal(Context context, PurchaseOrderProduct product) {
        float subtotal = 0;

        if (product.isTaxIncluded()) {
            subtotal = getSubtotalBrutto(product) - getTax(context, product);
        } else {
            subtotal = getSubtotalBrutto(product);
        }

        return subtotal;
    }

    public static float getDiscount(PurchaseOrderProduct product) {
        float result = 0;

        if (product.isDiscountInPercent()) {
            // A percent discount applies to unit price times quantity: unit 8, quantity 25 and
            // discount 5 give 200 / 100 * 5 = 10. Otherwise the discount is a fixed amount
            // subtracted once per line.
            result = ((product.getUnitprice() * product.getQuantity()) / 100f) * product.getDiscount();
        } else {
            result = product.getDiscount();
        }

        return result;
    }

    public static float getTax(Context context, PurchaseOrderProduct product) {
        if (product.isTaxIncluded()) {
            // Example at 20%: an included line of 120 yields 120 - 120/1.2 = 20; an excluded line
            // of 100 yields 100 * 1.2 - 100 = 20.
            return getTaxNetto(product);
        } else {
            return getTaxBrutto(product);
        }
    }

    public static float getTotal(Context context, PurchaseOrderProduct product) {
        if (product.isTaxIncluded()) {
            // An included line's discounted value is already its total; an excluded line gets its
            // tax added.
            return getSubtotalBrutto(product);
        } else {
            return getSubtotalBrutto(product) + getTax(context, product);
        }
    }

    private static float getSubtotalBrutto(PurchaseOrderProduct product) {
        return (product.getUnitprice() * product.getQuantity()) - getDiscount(product);
    }

    private static float getTaxRate(PurchaseOrderProduct product) {
        return (product.getTaxRate() / 100f);
    }

    private static float getTaxNetto(PurchaseOrderProduct product) {
        return getSubtotalBrutto(product) - (getSubtotalBrutto(product) / ((getTaxRate(product) + 1)));
    }

    private static float getTaxBrutto(PurchaseOrderProduct product) {
        return getSubtotalBrutto(product) * (getTaxRate(product) + 1) - getSubtotalBrutto(product);
    }

}
