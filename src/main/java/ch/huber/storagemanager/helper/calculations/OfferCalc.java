/*
 * Computes offer totals by summing per-line amounts from OfferProductCalc. Delivery is taxed at
 * the app-wide VAT setting rather than at a line's rate. Settings.isTaxInSalepriceIncluded decides
 * whether the delivery amount is treated as gross or net. getTotal rounds the grand total with
 * FormatHelper.getPriceRounded; the other results stay unrounded floats.
 */
package ch.huber.storagemanager.helper.calculations;

import android.content.Context;

import ch.huber.storagemanager.database.models.OfferProduct;
import ch.huber.storagemanager.helper.formats.FormatHelper;
import ch.huber.storagemanager.settings.Settings;

import java.util.List;

public class OfferCalc {

    public static float getSubtotal(Context context, List<OfferProduct> products){
        float subtotal = 0;

        for (OfferProduct product : products){
            subtotal += OfferProductCalc.getSubtotal(context, product);
        }

        return subtotal;
    }

    /**
     * With tax included, the stored delivery is gross and its net part is returned; otherwise it
     * is already net and returned unchanged.
     */
    public static float getDelivery(Context context, float delivery){
        float result = delivery;

        if (Settings.isTaxInSalepriceIncluded(context)){
            result -= getDeliveryTax(context, delivery);
        }

        return result;
    }

    public static float getTax(Context context, List<OfferProduct> products, float delivery) {
        float tax = 0;

        for (OfferProduct product : products){
            tax += OfferProductCalc.getTax(context, product);
        }

        return tax + getDeliveryTax(context, delivery);
    }

    public static float getDeliveryTax(Context context, float delivery) {
        float tax = 0;

        if (Settings.isTaxInSalepriceIncluded(context)){
            // Example at 8% VAT: when included, 108 gives 108 - 108/1.08 = 8; when excluded, 100
            // gives 100 * 1.08 - 100 = 8.
            tax = delivery - (delivery/((Settings.getTaxVatMwst(context) /100f) + 1));
        } else{
            tax = delivery * ((Settings.getTaxVatMwst(context) /100f) + 1) -delivery;
        }

        return tax;
    }

    public static float getTotalWithoutDelivery(Context context, List<OfferProduct> products){
        float total = 0;

        for (OfferProduct product : products){
            total += OfferProductCalc.getTotal(context, product);
        }

        return total;
    }

    public static float getTotalWithDelivery(Context context, List<OfferProduct> products, float delivery){
        // getDelivery plus getDeliveryTax gives the gross delivery in both modes: included, 108
        // gives 100 + 8; excluded, 100 gives 100 + 8. Line totals are already gross.
        return getTotalWithoutDelivery(context, products) + getDelivery(context, delivery) + getDeliveryTax(context, delivery);
    }

    public static float getTotal(Context context, List<OfferProduct> products, float delivery){
        return FormatHelper.getPriceRounded(context, getTotalWithDelivery(context, products, delivery));
    }

}
