/*
 * Computes order totals by summing per-line amounts from OrderProductCalc. Delivery tax uses the
 * app-wide VAT setting, and Settings.isTaxInSalepriceIncluded decides whether the delivery figure
 * is gross or net. getTotal rounds the grand total with FormatHelper.getPriceRounded. Unlike the
 * offer variant, the delivery tax helper is private, so callers only get it through getTax and the
 * totals.
 */
package ch.huber.storagemanager.helper.calculations;

import android.content.Context;

import ch.huber.storagemanager.database.models.OrderProduct;
import ch.huber.storagemanager.helper.formats.FormatHelper;
import ch.huber.storagemanager.settings.Settings;

import java.util.List;

public class OrderCalc {

    public static float getSubtotal(Context context, List<OrderProduct> products){
        float subtotal = 0;

        for (OrderProduct product : products){
            subtotal += OrderProductCalc.getSubtotal(context, product);
        }

        return subtotal;
    }

    /**
     * A gross delivery, when tax is included, is reduced to its net part; a net delivery is
     * returned unchanged.
     */
    public static float getDelivery(Context context, float delivery){
        float result = delivery;

        if (Settings.isTaxInSalepriceIncluded(context)){
            result -= getDeliveryTax(context, delivery);
        }

        return result;
    }

    public static float getTax(Context context, List<OrderProduct> products, float delivery) {
        float tax = 0;

        for (OrderProduct product : products){
            tax += OrderProductCalc.getTax(context, product);
        }

        return tax + getDeliveryTax(context, delivery);
    }

    private static float getDeliveryTax(Context context, float delivery) {
        float tax = 0;

        if (Settings.isTaxInSalepriceIncluded(context)){
            // Example at 8% VAT: included, 54 gives 54 - 54/1.08 = 4; excluded, 50 gives 50 * 1.08
            // - 50 = 4.
            tax = delivery - (delivery/((Settings.getTaxVatMwst(context) /100f) + 1));
        } else{
            tax = delivery * ((Settings.getTaxVatMwst(context) /100f) + 1) -delivery;
        }

        return tax;
    }

    public static float getTotalWithoutDelivery(Context context, List<OrderProduct> products){
        float total = 0;

        for (OrderProduct product : products){
            total += OrderProductCalc.getTotal(context, product);
        }

        return total;
    }

    public static float getTotalWithDelivery(Context context, List<OrderProduct> products, float delivery){
        // Adding the net delivery and its tax yields the gross delivery in both modes, for example
        // 50 + 4 = 54.
        return getTotalWithoutDelivery(context, products) + getDelivery(context, delivery) + getDeliveryTax(context, delivery);
    }

    public static float getTotal(Context context, List<OrderProduct> products, float delivery){
        return FormatHelper.getPriceRounded(context, getTotalWithDelivery(context, products, delivery));
    }

}
