/*
 * Computes the amounts for one order line, billing only the units kept: quantity minus returned
 * quantity times unit price, less the discount. The line's tax rate and tax-included flag decide
 * whether tax is extracted from that value or added on top. Results are unrounded and are summed
 * by OrderCalc.
 */
package ch.huber.storagemanager.helper.calculations;

import android.content.Context;

import ch.huber.storagemanager.database.models.OrderProduct;

public class OrderProductCalc {

    public static float getSubtotal(Context context, OrderProduct product) {
        float subtotal = 0;

        if (product.isTaxIncluded()) {
            subtotal = getSubtotalBrutto(product) - getTax(context, product);
        } else {
            subtotal = getSubtotalBrutto(product);
        }

        return subtotal;
    }

    public static float getDiscount(OrderProduct product) {
        float result = 0;

        if (product.isDiscountInPercent()) {
            // A percent discount is based on the kept units only. Example: unit 10, quantity 5,
            // returned 2 and discount 10% give 30 / 100 * 10 = 3. A fixed discount is taken as is,
            // whatever the number of returns.
            result = ((product.getUnitprice() * (product.getQuantity()-product.getQuantityReturn())) / 100f) * product.getDiscount();
        } else {
            result = product.getDiscount();
        }

        return result;
    }

    public static float getTax(Context context, OrderProduct product) {
        if (product.isTaxIncluded()) {
            // At 10%, an included line of 33 yields 3 tax; an excluded line of 30 yields 3.
            return getTaxNetto(product);
        } else {
            return getTaxBrutto(product);
        }
    }

    public static float getTotal(Context context, OrderProduct product) {
        if (product.isTaxIncluded()) {
            return getSubtotalBrutto(product);
        } else {
            return getSubtotalBrutto(product) + getTax(context, product);
        }
    }

    private static float getSubtotalBrutto(OrderProduct product) {
        // Continuing the example: 10 * (5 - 2) - 3 = 27. Returning all units leaves only the
        // negative discount for a fixed amount, or 0 for a percent discount.
        return (product.getUnitprice() * (product.getQuantity()-product.getQuantityReturn())) - getDiscount(product);
    }

    private static float getTaxRate(OrderProduct product) {
        return (product.getTaxRate() / 100f);
    }

    private static float getTaxNetto(OrderProduct product) {
        return getSubtotalBrutto(product) - (getSubtotalBrutto(product) / ((getTaxRate(product) + 1)));
    }

    private static float getTaxBrutto(OrderProduct product) {
        return getSubtotalBrutto(product) * (getTaxRate(product) + 1) - getSubtotalBrutto(product);
    }

}
