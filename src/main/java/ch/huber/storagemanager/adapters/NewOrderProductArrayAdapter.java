/*
 * Builds one row for each order product in a new order. Each getView call inflates a fresh row,
 * looks up the line's product and storage area in the database, and fills in the title, the
 * optional product details, the prices and the totals from OrderProductCalc. The row's background
 * depends on its position, on any returned quantity and on the marked flag. Lines without a
 * positive id whose quantity is more than the storage area's stock get a red stock note.
 */
package ch.huber.storagemanager.adapters;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import ch.huber.storagemanager.R;
import ch.huber.storagemanager.database.models.OrderProduct;
import ch.huber.storagemanager.database.models.Product;
import ch.huber.storagemanager.database.models.ProductStorageArea;
import ch.huber.storagemanager.helper.calculations.OrderProductCalc;
import ch.huber.storagemanager.helper.formats.FormatHelper;
import ch.huber.storagemanager.helper.product.ProductHelper;
import ch.huber.storagemanager.helper.product.ProductStockHelper;
import ch.huber.storagemanager.helper.tables.DBProduct;
import ch.huber.storagemanager.helper.tables.DBProductStorageArea;
import ch.huber.storagemanager.settings.Settings;

import java.io.File;
import java.util.List;

/**
 * Array Adapter used for new orders and product list.
 *
 */

public class NewOrderProductArrayAdapter extends ArrayAdapter<OrderProduct> {

    private Context context;
    /**
     * Refers to the same list that is passed to the base class, so positions used by getView match
     * the adapter's items.
     */
    private List<OrderProduct> orderProducts;

    public NewOrderProductArrayAdapter(Context context, List<OrderProduct> orderProducts) {
        // This layout id is used only by ArrayAdapter's own getView, which is overridden here; the
        // rows come from the row layout inflated below.
        super(context, R.layout.activity_new_order_product_list, orderProducts);
        this.context = context;
        this.orderProducts = orderProducts;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A new row is inflated on every call and convertView is never reused, so each row starts
        // from the layout's default visibility and background. The later code depends on this,
        // because it only hides views and never shows them again.
        View rowView = layoutInflater.inflate(R.layout.activity_new_order_product_list_row, null);

        RelativeLayout unitPriceWrapper = (RelativeLayout) rowView.findViewById(R.id.new_order_product_list_row_unitprice_wrapper);
        RelativeLayout quantityWrapper = (RelativeLayout) rowView.findViewById(R.id.new_order_product_list_row_quantity_wrapper);
        RelativeLayout discountWrapper = (RelativeLayout) rowView.findViewById(R.id.new_order_product_list_row_discount_wrapper);
        RelativeLayout taxWrapper = (RelativeLayout) rowView.findViewById(R.id.new_order_product_list_row_tax_wrapper);
        RelativeLayout totalWrapper = (RelativeLayout) rowView.findViewById(R.id.new_order_product_list_row_total_wrapper);

        ImageView pictureView = (ImageView) rowView.findViewById(R.id.new_order_product_list_row_product_picture);

        TextView titleView = (TextView) rowView.findViewById(R.id.new_order_product_list_row_title);
        TextView eanView = (TextView) rowView.findViewById(R.id.new_order_product_list_row_ean);
        TextView articleNrView = (TextView) rowView.findViewById(R.id.new_order_product_list_row_articlenr);
        TextView unitPriceView = (TextView) rowView.findViewById(R.id.new_order_product_list_row_unitprice);
        TextView storageAreaView = (TextView) rowView.findViewById(R.id.new_order_product_list_row_storagearea);
        TextView colorView = (TextView) rowView.findViewById(R.id.new_order_product_list_row_color);
        TextView sizeView = (TextView) rowView.findViewById(R.id.new_order_product_list_row_size);
        TextView quantityLabelView = (TextView) rowView.findViewById(R.id.new_order_product_list_row_quantity_label);
        TextView quantityView = (TextView) rowView.findViewById(R.id.new_order_product_list_row_quantity);
        TextView discountLabelView = (TextView) rowView.findViewById(R.id.new_order_product_list_row_discount_label);
        TextView discountView = (TextView) rowView.findViewById(R.id.new_order_product_list_row_discount);
        TextView taxLabelView = (TextView) rowView.findViewById(R.id.new_order_product_list_row_tax_label);
        TextView taxView = (TextView) rowView.findViewById(R.id.new_order_product_list_row_tax);
        TextView totalView = (TextView) rowView.findViewById(R.id.new_order_product_list_row_total);

        OrderProduct orderProduct = orderProducts.get(position);
        // The product can be null; each later use checks for that, and the title comes from the
        // order line itself, so the row still renders.
        Product product = DBProduct.querySingle(context, orderProduct.getProduct());

        File picture = null;
        if (product != null) {
            picture = product.getPictureThumb(context);
        }
        // Without a thumbnail file, the picture view keeps whatever image the layout defines.
        if (picture != null) {
            pictureView.setImageBitmap(BitmapFactory.decodeFile(picture.getAbsolutePath()));
        }

        titleView.setText(orderProduct.getProductTitle());

        // EAN
        if (product != null && Settings.isInvoiceWithEan(context) && !product.getEanCode().isEmpty()) {
            // Shown only when the product exists, the invoice EAN setting is on and the code is
            // non-empty. Article number, color and size below use the same three-part test with
            // their own settings.
            eanView.setText(product.getEanCode());
            eanView.setVisibility(View.VISIBLE);
        } else {
            eanView.setVisibility(View.GONE);
        }

        // Article Number
        if (product != null && Settings.isInvoiceWithArticleNr(context) && !product.getArticleNr().isEmpty()) {
            articleNrView.setText(product.getArticleNr());
            articleNrView.setVisibility(View.VISIBLE);
        } else {
            articleNrView.setVisibility(View.GONE);
        }

        // Even positions get white and odd ones keep the layout background. The highlight block
        // near the end sets this again and can replace it with a return or marked color.
        if (position % 2 == 0) {
            rowView.setBackgroundColor(ContextCompat.getColor(context, R.color.white));
        }

        // Storage Area
        ProductStorageArea storageArea = DBProductStorageArea.querySingle(context, orderProduct.getProductStorageArea());
        // A missing storage area hides this text and also skips the stock check at the end.
        if (storageArea != null) {
            storageAreaView.setText(ProductHelper.getProductStorageAreaAsText(context, storageArea));
            storageAreaView.setVisibility(View.VISIBLE);
        } else {
            storageAreaView.setVisibility(View.GONE);
        }

        // Color
        if (product != null && Settings.isInvoiceWithColor(context) && !product.getColor().isEmpty()) {
            colorView.setText(product.getColor());
            colorView.setVisibility(View.VISIBLE);
        } else {
            colorView.setVisibility(View.GONE);
        }

        // Size
        if (product != null && Settings.isInvoiceWithSize(context) && !product.getSize().isEmpty()) {
            sizeView.setText(product.getSize());
            sizeView.setVisibility(View.VISIBLE);
        } else {
            sizeView.setVisibility(View.GONE);
        }

        // Unit
        String unit;
        if (product != null) {
            // Falls back to the default unit from the settings when the product is missing, so the
            // quantity and returns texts still carry a unit.
            unit = product.getUnit();
        } else {
            unit = Settings.getProductUnit(context);
        }

        // Returns
        String returnValue = "";
        // With a returned quantity above zero, the quantity label becomes the quantity and unit
        // followed by " (<returns label>: <returned quantity> <unit>)".
        if (orderProduct.getQuantityReturn() > 0) {

            returnValue = " (" + context.getString(R.string.returns) + ": " + FormatHelper.getFormattedQuantity(context, orderProduct.getQuantityReturn()) + " " + unit + ")";
        }

        // Discount
        String discountPercentage = "";
        // When the discount is flagged as a percentage, the stored discount value is added to the
        // label as a percent. The value column always shows the amount computed by
        // OrderProductCalc.getDiscount.
        if (orderProduct.isDiscountInPercent()) {
            discountPercentage = " (" + FormatHelper.getFormattedPrice(orderProduct.getDiscount()) + " %" + ")";
        }

        // Process the rest of the data
        unitPriceView.setText(FormatHelper.getFormattedPrice(orderProduct.getUnitprice()) + " " + Settings.getCurrency(context));
        discountLabelView.setText(context.getString(R.string.discount) + discountPercentage);
        discountView.setText(FormatHelper.getFormattedPrice(OrderProductCalc.getDiscount(orderProduct)) + " " + Settings.getCurrency(context));
        // The quantity label carries the quantity text, while quantityView next to it shows the
        // subtotal price rather than a count.
        quantityLabelView.setText(FormatHelper.getFormattedQuantity(context, orderProduct.getQuantity()) + " " + unit + returnValue);
        quantityView.setText(FormatHelper.getFormattedPrice(OrderProductCalc.getSubtotal(context, orderProduct)) + " " + Settings.getCurrency(context));
        taxLabelView.setText(Settings.getTaxType(context) + " (" + FormatHelper.getFormattedPrice(orderProduct.getTaxRate()) + " %" + ")");
        taxView.setText(FormatHelper.getFormattedPrice(OrderProductCalc.getTax(context, orderProduct)) + " " + Settings.getCurrency(context));
        totalView.setText(FormatHelper.getFormattedPrice(OrderProductCalc.getTotal(context, orderProduct)) + " " + Settings.getCurrency(context));

        // Discount and tax sections are hidden when their value is zero or negative, and rely on
        // the fresh row to be visible otherwise.
        if (orderProduct.getDiscount() <= 0.0f) {
            discountWrapper.setVisibility(View.GONE);
        }

        if (orderProduct.getTaxRate() <= 0.0f) {
            taxWrapper.setVisibility(View.GONE);
        }

        // Highlight returns
        if (orderProduct.getQuantityReturn() > 0) {
            // Priority order: any returned quantity gives light red, otherwise a marked line gives
            // light green, otherwise even rows are white and odd rows keep the layout background.
            rowView.setBackgroundColor(ContextCompat.getColor(context, R.color.light_red));
        } else if (orderProduct.isMarked()) {
            rowView.setBackgroundColor(ContextCompat.getColor(context, R.color.light_green));
        } else {
            if (position % 2 == 0) {
                rowView.setBackgroundColor(ContextCompat.getColor(context, R.color.white));
            }
        }

        // Check if product is in stock
        if (storageArea != null) {
            // The stock is read for the line's storage area only. For example, with a stock of 3
            // and an ordered quantity of 5, the label gets " (3 <unit> <in stock label>)" appended
            // and turns red.
            float stock = ProductStockHelper.get(context, storageArea);
            if (stock < orderProduct.getQuantity()) {
                // The warning applies only to lines whose id is zero or negative.
                if (orderProduct.getId() <= 0) {
                    // Uses the same product-or-default unit as the quantity label above.
                    quantityLabelView.append(" (" + FormatHelper.getFormattedQuantity(context, stock) + " " + (product != null ? product.getUnit() : Settings.getProductUnit(context)) + " " + context.getString(R.string.in_stock) + ")");
                    quantityLabelView.setTextColor(Color.RED);
                }
            }
        }

        return rowView;
    }
}
