/*
 * Computes purchase order totals by summing per-line amounts from PurchaseOrderProductCalc and
 * adding delivery. Delivery is taxed at the app-wide VAT rate. The sale-price setting
 * Settings.isTaxInSalepriceIncluded also decides here whether delivery is gross or net. getTotal
 * rounds the grand total through FormatHelper.getPriceRounded; the subtotal and tax results are
 * not rounded.
 */
package ch.huber.storagemanager.helper.calculations;

import android.content.Context;

import ch.huber.storagemanager.database.models.PurchaseOrderProduct;
import ch.huber.storagemanager.helper.formats.FormatHelper;
import ch.huber.storagemanager.settings.Settings;

import java.util.List;

public class PurchaseOrderCalc {

    public static float getSubtotal(Context context, List<PurchaseOrderProduct> products){
        float subtotal = 0;

        for (PurchaseOrderProduct product : products){
            subtotal += PurchaseOrderProductCalc.getSubtotal(context, product);
        }

        return subtotal;
    }

    /**
     * Included tax means the stored delivery is gross, so the net part is returned; otherwise it
     * is already net.
     */
    public static float getDelivery(Context context, float delivery){
        float result = delivery;

        if (Settings.isTaxInSalepriceIncluded(context)){
            result -= getDeliveryTax(context, delivery);
        }

        return result;
    }

    public static float getTax(Context context, List<PurchaseOrderProduct> products, float delivery) {
        float tax = 0;

        for (PurchaseOrderProduct product : products){
            tax += PurchaseOrderProductCalc.getTax(context, product);
        }

        return tax + getDeliveryTax(context, delivery);
    }

    private static float getDeliveryTax(Context context, float delivery) {
        float tax = 0;

        if (Settings.isTaxInSalepriceIncluded(context)){
            // Example at 20% VAT: included, 120 gives 120 - 120/1.2 = 20; excluded, 100 gives 100
            // * 1.2 - 100 = 20.
            tax = delivery - (delivery/((Settings.getTaxVatMwst(context) /100f) + 1));
        } else{
            tax = delivery * ((Settings.getTaxVatMwst(context) /100f) + 1) -delivery;
        }

        return tax;
    }

    public static float getTotalWithoutDelivery(Context context, List<PurchaseOrderProduct> products){
        float total = 0;

        for (PurchaseOrderProduct product : products){
            total += PurchaseOrderProductCalc.getTotal(context, product);
        }

        return total;
    }

    public static float getTotalWithDelivery(Context context, List<PurchaseOrderProduct> products, float delivery){
        // Net delivery plus delivery tax gives the gross delivery in both modes (100 + 20 = 120),
        // which is added to the gross line totals.
        return getTotalWithoutDelivery(context, products) + getDelivery(context, delivery) + getDeliveryTax(context, delivery);
    }

    public static float getTotal(Context context, List<PurchaseOrderProduct> products, float delivery){
        return FormatHelper.getPriceRounded(context, getTotalWithDelivery(context, products, delivery));
    }

}
