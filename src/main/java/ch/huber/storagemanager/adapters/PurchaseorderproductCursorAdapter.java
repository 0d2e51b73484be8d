/*
 * Binds purchase order line items to list rows that show a picture, the title, optional product
 * details, a price breakdown and the booking state. bindView rebuilds a PurchaseOrderProduct from
 * the cursor and loads its purchase order, product, storage area and booked transaction by id. The
 * order gives the currency appended to every amount, and the product gives the picture, codes,
 * color, size and unit. Settings flags choose which optional product fields appear, and the
 * calculation helper derives discount, subtotal, tax and total. The background starts as an
 * alternating stripe and becomes yellow or green once the item is booked.
 */
package ch.huber.storagemanager.adapters;

import android.content.Context;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.cursoradapter.widget.CursorAdapter;

import ch.huber.storagemanager.R;
import ch.huber.storagemanager.database.models.Product;
import ch.huber.storagemanager.database.models.ProductStorageArea;
import ch.huber.storagemanager.database.models.PurchaseOrder;
import ch.huber.storagemanager.database.models.PurchaseOrderProduct;
import ch.huber.storagemanager.database.models.Transaction;
import ch.huber.storagemanager.helper.calculations.PurchaseOrderProductCalc;
import ch.huber.storagemanager.helper.formats.FormatHelper;
import ch.huber.storagemanager.helper.product.ProductHelper;
import ch.huber.storagemanager.helper.tables.DBProduct;
import ch.huber.storagemanager.helper.tables.DBProductStorageArea;
import ch.huber.storagemanager.helper.tables.DBPurchaseOrder;
import ch.huber.storagemanager.helper.tables.DBTransaction;
import ch.huber.storagemanager.settings.Settings;

import java.io.File;

public class PurchaseorderproductCursorAdapter extends CursorAdapter {

    //+------------------------------------------------------------------------------------------------------------------+
    //| Variables
    //+------------------------------------------------------------------------------------------------------------------+

    Context context;


    //+------------------------------------------------------------------------------------------------------------------+
    //| Constructor
    //+------------------------------------------------------------------------------------------------------------------+

    public PurchaseorderproductCursorAdapter(Context context, Cursor cursor, boolean flags) {
        super(context, cursor, flags);
        // Stored in a field, but bindView uses its own context parameter, which hides this field
        // inside that method.
        this.context = context;
    }


    //+------------------------------------------------------------------------------------------------------------------+
    //| Cursor Adapter implantation
    //+------------------------------------------------------------------------------------------------------------------+

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        RelativeLayout unitpriceWrapper     =  view.findViewById(R.id.purchaseorder_product_list_row_unitprice_wrapper);
        RelativeLayout quantityWrapper      =  view.findViewById(R.id.purchaseorder_product_list_row_quantity_wrapper);
        RelativeLayout discountWrapper      =  view.findViewById(R.id.purchaseorder_product_list_row_discount_wrapper);
        RelativeLayout taxWrapper           =  view.findViewById(R.id.purchaseorder_product_list_row_tax_wrapper);
        RelativeLayout totalWrapper         =  view.findViewById(R.id.purchaseorder_product_list_row_total_wrapper);
        ImageView pictureImageView          =  view.findViewById(R.id.purchaseorder_product_list_row_product_picture);
        TextView titleTextview              =  view.findViewById(R.id.purchaseorder_product_list_row_title);
        TextView eanTextview                =  view.findViewById(R.id.purchaseorder_product_list_row_ean);
        TextView articlNrTextview           =  view.findViewById(R.id.purchaseorder_product_list_row_articlenr);
        TextView unitpriceTextview          =  view.findViewById(R.id.purchaseorder_product_list_row_unitprice);
        TextView storageareaTextview        =  view.findViewById(R.id.purchaseorder_product_list_row_storagearea);
        TextView colorTextview              =  view.findViewById(R.id.purchaseorder_product_list_row_color);
        TextView sizeTextview               =  view.findViewById(R.id.purchaseorder_product_list_row_size);
        TextView quantityLabelTextview      =  view.findViewById(R.id.purchaseorder_product_list_row_quantity_label);
        TextView quantityTextview           =  view.findViewById(R.id.purchaseorder_product_list_row_quantity);
        TextView discountLabelTextview      =  view.findViewById(R.id.purchaseorder_product_list_row_discount_label);
        TextView discountTextview           =  view.findViewById(R.id.purchaseorder_product_list_row_discount);
        TextView taxLabelTextview           =  view.findViewById(R.id.purchaseorder_product_list_row_tax_label);
        TextView taxTextview                =  view.findViewById(R.id.purchaseorder_product_list_row_tax);
        TextView totalTextview              =  view.findViewById(R.id.purchaseorder_product_list_row_total);


        PurchaseOrderProduct purchaseOrderProduct = new PurchaseOrderProduct(cursor);
        // The order is loaded only to supply the currency shown after each amount below.
        PurchaseOrder purchaseOrder = DBPurchaseOrder.querySingle(context, purchaseOrderProduct.getPurchaseorder());

        Product product = DBProduct.querySingle(context, purchaseOrderProduct.getProduct());

        // A thumbnail file is looked up only when the product exists; otherwise the picture is
        // cleared.
        File productPicture = product != null ? product.getPictureThumb(context) : null;

        if (productPicture != null) {
            // The thumbnail is decoded from its file path again on every bind.
            pictureImageView.setImageBitmap(BitmapFactory.decodeFile(productPicture.getAbsolutePath()));
        } else {
            // Clearing the picture keeps a recycled row from showing the previous item's image.
            pictureImageView.setImageDrawable(null);
        }

        // The title is stored on the line item itself, so it shows even when no product record is
        // found.
        titleTextview.setText(purchaseOrderProduct.getProductTitle());

        // The EAN appears only when the product exists, the setting is on and the code is not
        // empty. In every other case the view is hidden, so a recycled row does not keep an old
        // code visible; article number, color and size below follow the same pattern.
        if (product != null && Settings.isPurchaseorderWithEan(context) && !product.getEanCode().isEmpty()) {
            eanTextview.setText(product.getEanCode());
            eanTextview.setVisibility(View.VISIBLE);
        } else {
            eanTextview.setVisibility(View.GONE);
        }


        if (product != null && Settings.isPurchaseorderWithArticleNr(context) && !product.getArticleNr().isEmpty()) {
            articlNrTextview.setText(product.getArticleNr());
            articlNrTextview.setVisibility(View.VISIBLE);
        } else {
            articlNrTextview.setVisibility(View.GONE);
        }


        // The storage area is looked up by the line item's own storage-area id, and the line is
        // hidden when none is found.
        ProductStorageArea productStorageArea = DBProductStorageArea.querySingle(context, purchaseOrderProduct.getProductStorageArea());

        if (productStorageArea != null) {
            storageareaTextview.setText(ProductHelper.getProductStorageAreaAsText(context, productStorageArea));
            storageareaTextview.setVisibility(View.VISIBLE);
        } else {
            storageareaTextview.setVisibility(View.GONE);
        }

        if (Settings.isPurchaseorderWithColor(context) && product != null && !product.getColor().isEmpty()) {
            colorTextview.setText(product.getColor());
            colorTextview.setVisibility(View.VISIBLE);
        } else {
            colorTextview.setVisibility(View.GONE);
        }

        if (Settings.isPurchaseorderWithSize(context) && product != null && !product.getSize().isEmpty()) {
            sizeTextview.setText(product.getSize());
            sizeTextview.setVisibility(View.VISIBLE);
        } else {
            sizeTextview.setVisibility(View.GONE);
        }

        // Even positions are transparent and odd ones white; the booking state below can replace
        // this color.
        if (cursor.getPosition() % 2 == 0) {
            view.setBackgroundColor(ContextCompat.getColor(context, R.color.transparent));
        } else {
            view.setBackgroundColor(ContextCompat.getColor(context, R.color.white));
        }

        // A positive booked transaction number means the item was booked. If the transaction's
        // quantity is lower than the ordered quantity the row turns yellow, otherwise green, which
        // includes a missing transaction. For example, 6 booked of 10 ordered gives yellow, and 10
        // or 12 booked gives green.
        if (purchaseOrderProduct.getBookedTransactionNr() > 0) {

            Transaction transaction = DBTransaction.querySingle(context, purchaseOrderProduct.getBookedTransactionNr());

            if (transaction != null && transaction.getQuantity() < purchaseOrderProduct.getQuantity()) {
                view.setBackgroundColor(context.getResources().getColor(R.color.light_yellow));
            } else {
                view.setBackgroundColor(context.getResources().getColor(R.color.light_green));
            }
        }

        // Every amount in this row is followed by the currency of the order the item belongs to.
        unitpriceTextview.setText(FormatHelper.getFormattedPrice(purchaseOrderProduct.getUnitprice()) + " " + purchaseOrder.getCurrency());

        // For a percentage discount the label adds the stored rate in parentheses with a percent
        // sign, while the value line shows the amount computed by the calculation helper; a fixed
        // discount shows only the plain label.
        discountLabelTextview.setText(context.getString(R.string.discount) + (purchaseOrderProduct.isDiscountInPercent() ? " (" + FormatHelper.getFormattedPrice(purchaseOrderProduct.getDiscount()) + " %)" : ""));
        discountTextview.setText(FormatHelper.getFormattedPrice(PurchaseOrderProductCalc.getDiscount(purchaseOrderProduct)) + " " + purchaseOrder.getCurrency());

        // The quantity label shows quantity and unit, using the default unit from settings when
        // the product is missing; the value next to it is the subtotal, not a quantity.
        quantityLabelTextview.setText((FormatHelper.getFormattedQuantity(context, purchaseOrderProduct.getQuantity()) + " " + (product != null ? product.getUnit() : Settings.getProductUnit(context))));
        quantityTextview.setText(FormatHelper.getFormattedPrice(PurchaseOrderProductCalc.getSubtotal(context, purchaseOrderProduct)) + " " + purchaseOrder.getCurrency());

        // The tax label joins the tax type name from settings with this item's rate and a percent
        // sign.
        taxLabelTextview.setText(Settings.getTaxType(context) + " (" + FormatHelper.getFormattedPrice(purchaseOrderProduct.getTaxRate()) + " %)");
        taxTextview.setText(FormatHelper.getFormattedPrice(PurchaseOrderProductCalc.getTax(context, purchaseOrderProduct)) + " " + purchaseOrder.getCurrency());

        totalTextview.setText(FormatHelper.getFormattedPrice(PurchaseOrderProductCalc.getTotal(context, purchaseOrderProduct)) + " " + purchaseOrder.getCurrency());

        // The transaction is loaded again here to append the booked quantity, so 10 ordered with 6
        // booked reads as the quantity and unit followed by the booked label, 6 and the unit in
        // parentheses.
        if (purchaseOrderProduct.getBookedTransactionNr() > 0) {
            Transaction transaction = DBTransaction.querySingle(context, purchaseOrderProduct.getBookedTransactionNr());

            if (transaction != null) {
                quantityLabelTextview.append(" (" + context.getString(R.string.booked) + ": " + FormatHelper.getFormattedQuantity(context, transaction.getQuantity()) + " " + (product != null ? product.getUnit() : Settings.getProductUnit(context)) + ")");
            }
        }

        // The discount row is hidden when the stored discount is zero or negative; both branches
        // set the visibility because rows are recycled.
        if (purchaseOrderProduct.getDiscount() <= 0) {
            discountWrapper.setVisibility(View.GONE);
        } else {
            discountWrapper.setVisibility(View.VISIBLE);
        }

        // The tax row follows the same rule: a rate of zero or less hides it.
        if (purchaseOrderProduct.getTaxRate() <= 0) {
            taxWrapper.setVisibility(View.GONE);
        } else {
            taxWrapper.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(context);
        // Passing false leaves attaching the row to the list.
        return inflater.inflate(R.layout.activity_purchaseorder_product_list_row, parent, false);
    }
}
