/*
 * Fills one list row per order line item. bindView builds an OrderProduct from the cursor, looks
 * up its order, product and storage area, and shows the amounts computed by OrderProductCalc with
 * the order's currency. Returned quantities are appended to the quantity label and colour the row
 * red, and marked items are coloured green. Every optional view is set visible or gone, and the
 * picture is set or cleared, so recycled rows carry nothing over.
 */
package ch.huber.storagemanager.adapters;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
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
import ch.huber.storagemanager.database.models.Order;
import ch.huber.storagemanager.database.models.OrderProduct;
import ch.huber.storagemanager.database.models.Product;
import ch.huber.storagemanager.database.models.ProductStorageArea;
import ch.huber.storagemanager.helper.calculations.OrderProductCalc;
import ch.huber.storagemanager.helper.formats.FormatHelper;
import ch.huber.storagemanager.helper.product.ProductHelper;
import ch.huber.storagemanager.helper.tables.DBOrder;
import ch.huber.storagemanager.helper.tables.DBProduct;
import ch.huber.storagemanager.helper.tables.DBProductStorageArea;
import ch.huber.storagemanager.settings.Settings;

import java.io.File;

/**
 * Adapter to manage order products in the list
 */
public class OrderproductCursorAdapter extends CursorAdapter {

    /**
     * Context kept from construction; bindView itself works only with the context it is passed.
     */
    Context context;

    public OrderproductCursorAdapter(Context context, Cursor c, boolean autoRequery) {
        super(context, c, autoRequery);

        this.context = context;
    }

    /**
     * Called with the cursor on the row to show; the position read at the end decides the stripe
     * colour.
     */
    public void bindView(View view, Context context, Cursor c) {

        RelativeLayout unitpriceWrapper = view.findViewById(R.id.order_product_list_row_unitprice_wrapper);
        RelativeLayout quantityWrapper = view.findViewById(R.id.order_product_list_row_quantity_wrapper);
        RelativeLayout discountWrapper = view.findViewById(R.id.order_product_list_row_discount_wrapper);
        RelativeLayout taxWrapper = view.findViewById(R.id.order_product_list_row_tax_wrapper);
        RelativeLayout totalWrapper = view.findViewById(R.id.order_product_list_row_total_wrapper);

        ImageView productPicture = view.findViewById(R.id.order_product_list_row_product_picture);
        TextView productTitleTextView = view.findViewById(R.id.order_product_list_row_title);
        TextView productEanTextView = view.findViewById(R.id.order_product_list_row_ean);
        TextView productArticleNr = view.findViewById(R.id.order_product_list_row_articlenr);
        TextView unitpriceTextview = view.findViewById(R.id.order_product_list_row_unitprice);
        TextView storageAreaTextview = view.findViewById(R.id.order_product_list_row_storagearea);
        TextView colorTextview = view.findViewById(R.id.order_product_list_row_color);
        TextView sizeTextview = view.findViewById(R.id.order_product_list_row_size);
        TextView quantityTitleTextview = view.findViewById(R.id.order_product_list_row_quantity_label);
        TextView quantityTextview = view.findViewById(R.id.order_product_list_row_quantity);
        TextView discountTitleTextview = view.findViewById(R.id.order_product_list_row_discount_label);
        TextView discountTextview = view.findViewById(R.id.order_product_list_row_discount);
        TextView taxTitleTextview = view.findViewById(R.id.order_product_list_row_tax_label);
        TextView taxTextview = view.findViewById(R.id.order_product_list_row_tax);
        TextView totalTextview = view.findViewById(R.id.order_product_list_row_total);

        // Three separate queries per bind resolve the order, product and storage area ids held by
        // the line item.
        OrderProduct orderProduct = new OrderProduct(c);
        Order order = DBOrder.querySingle(context, orderProduct.getOrder());
        Product product = DBProduct.querySingle(context, orderProduct.getProduct());


        // When the product lookup finds nothing, no thumbnail is looked up and the image is
        // cleared; the title still comes from the line item itself.
        File productPictureFile = null;
        if(product != null) {
            productPictureFile = product.getPictureThumb(context);
        }
        if (productPictureFile != null) {
            Bitmap photo = BitmapFactory.decodeFile(productPictureFile.getAbsolutePath());
            productPicture.setImageBitmap(photo);
        } else {
            // Clearing keeps a recycled row from showing the previous product's bitmap.
            productPicture.setImageDrawable(null);
        }

        productTitleTextView.setText(orderProduct.getProductTitle());
        // The EAN needs a found product, the isInvoiceWithEan setting and a non-empty code;
        // article number, colour and size use the same rule with their own invoice settings.
        if(product != null && Settings.isInvoiceWithEan(context) && !product.getEanCode().isEmpty()) {
            productEanTextView.setText(product.getEanCode());
            productEanTextView.setVisibility(View.VISIBLE);
        } else {
            productEanTextView.setVisibility(View.GONE);
        }
        if(product != null && Settings.isInvoiceWithArticleNr(context) && !product.getArticleNr().isEmpty()) {
            productArticleNr.setText(product.getArticleNr());
            productArticleNr.setVisibility(View.VISIBLE);
        } else {
            productArticleNr.setVisibility(View.GONE);
        }
        // The storage area line is hidden when its id resolves to nothing.
        ProductStorageArea productStorageArea = DBProductStorageArea.querySingle(context, orderProduct.getProductStorageArea());
        if(productStorageArea != null) {
            storageAreaTextview.setText(ProductHelper.getProductStorageAreaAsText(context, productStorageArea));
            storageAreaTextview.setVisibility(View.VISIBLE);
        } else {
            storageAreaTextview.setVisibility(View.GONE);
        }
        if(Settings.isInvoiceWithColor(context) && product != null && !product.getColor().isEmpty()) {
            colorTextview.setText(product.getColor());
            colorTextview.setVisibility(View.VISIBLE);
        } else {
            colorTextview.setVisibility(View.GONE);
        }
        if(Settings.isInvoiceWithSize(context) && product != null && !product.getSize().isEmpty()) {
            sizeTextview.setText(product.getSize());
            sizeTextview.setVisibility(View.VISIBLE);
        } else {
            sizeTextview.setVisibility(View.GONE);
        }
        // The unit is resolved once and used in both the return note and the quantity label; it
        // falls back to the default unit in Settings when the product is missing.
        String unit = product != null ? product.getUnit() : Settings.getProductUnit(context);
        String returnText = "";
        // A return of 2 with unit "pcs" gives " (", the returns string, ": ", the formatted 2, "
        // pcs)", which is appended to the quantity label. A return of zero or below leaves the
        // text empty.
        if(orderProduct.getQuantityReturn() > 0 ) {
            returnText = " (" + context.getString(R.string.returns) + ": " + FormatHelper.getFormattedQuantity(context, orderProduct.getQuantityReturn()) + " " + unit + ")";
        }
        // Each amount is the formatted value, a space, then the currency stored on the order.
        unitpriceTextview.setText(FormatHelper.getFormattedPrice(orderProduct.getUnitprice()) + " " + order.getCurrency());
        // A percentage discount appends its rate in parentheses to the label; the amount beside it
        // is the money value from OrderProductCalc.getDiscount.
        discountTitleTextview.setText(context.getString(R.string.discount) + (orderProduct.isDiscountInPercent() ? " (" + FormatHelper.getFormattedPrice(orderProduct.getDiscount()) + " %)" : ""));
        discountTextview.setText(FormatHelper.getFormattedPrice(OrderProductCalc.getDiscount(orderProduct)) + " " + order.getCurrency());
        quantityTitleTextview.setText(FormatHelper.getFormattedQuantity(context, orderProduct.getQuantity()) + " " + unit + returnText);
        // The value next to the quantity label is the subtotal, not the quantity.
        quantityTextview.setText(FormatHelper.getFormattedPrice(OrderProductCalc.getSubtotal(context, orderProduct)) + " " + order.getCurrency());
        taxTitleTextview.setText(Settings.getTaxType(context) + " (" + FormatHelper.getFormattedPrice(orderProduct.getTaxRate()) + " %)");
        taxTextview.setText(FormatHelper.getFormattedPrice(OrderProductCalc.getTax(context, orderProduct)) + " " + order.getCurrency());
        totalTextview.setText(FormatHelper.getFormattedPrice(OrderProductCalc.getTotal(context, orderProduct)) + " " + order.getCurrency());

        // A discount or tax rate of zero or below hides the whole wrapper.
        if(orderProduct.getDiscount() <= 0) {
            discountWrapper.setVisibility(View.GONE);
        } else {
            discountWrapper.setVisibility(View.VISIBLE);
        }
        if(orderProduct.getTaxRate() <= 0) {
            taxWrapper.setVisibility(View.GONE);
        } else {
            taxWrapper.setVisibility(View.VISIBLE);
        }

        // Base stripe: even positions are transparent and odd ones white. The status block below
        // then replaces it.
        if(c.getPosition() % 2 == 0) {
            view.setBackgroundColor(ContextCompat.getColor(context, R.color.transparent));
        } else {
            view.setBackgroundColor(ContextCompat.getColor(context, R.color.white));
        }

        // A return wins over a mark, so a returned item shows red even if it is marked. Otherwise,
        // even positions are forced to white: a plain row at position 2 goes transparent and then
        // white, while one at position 3 stays white, so plain rows end white at every position.
        if(orderProduct.getQuantityReturn() > 0) {
            view.setBackgroundColor(ContextCompat.getColor(context, R.color.light_red));
        } else if(orderProduct.isMarked()) {
            view.setBackgroundColor(ContextCompat.getColor(context, R.color.light_green));
        } else if(c.getPosition() % 2 == 0) {
            view.setBackgroundColor(ContextCompat.getColor(context, R.color.white));
        }
    }

    /**
     * Inflated without attaching to the parent; the list adds the row itself.
     */
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return LayoutInflater.from(context).inflate(R.layout.activity_order_product_list_row, parent, false);
    }
}
