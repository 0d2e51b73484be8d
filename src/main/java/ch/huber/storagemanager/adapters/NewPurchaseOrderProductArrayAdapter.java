/*
 * Builds one row for each purchase order product. Each getView call inflates a fresh row, looks up
 * the line's product and storage area in the database, and fills in the title, product details
 * gated by the purchase order settings, the unit price, the quantity, and the discount, tax and
 * total from PurchaseOrderProductCalc. The only background change is white on even positions.
 * Unlike the order adapter, this one has no returns text, no highlight colors and no stock check.
 */
package ch.huber.storagemanager.adapters;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import ch.huber.storagemanager.R;
import ch.huber.storagemanager.database.models.Product;
import ch.huber.storagemanager.database.models.ProductStorageArea;
import ch.huber.storagemanager.database.models.PurchaseOrderProduct;
import ch.huber.storagemanager.helper.calculations.PurchaseOrderProductCalc;
import ch.huber.storagemanager.helper.formats.FormatHelper;
import ch.huber.storagemanager.helper.product.ProductHelper;
import ch.huber.storagemanager.helper.tables.DBProduct;
import ch.huber.storagemanager.helper.tables.DBProductStorageArea;
import ch.huber.storagemanager.settings.Settings;

import java.io.File;
import java.util.List;

/**
 * Array Adapter used for purchase orders and product list.
 *
 */

public class NewPurchaseOrderProductArrayAdapter extends ArrayAdapter<PurchaseOrderProduct> {

    private Context context;
    /**
     * Refers to the same list passed to the base class, so getView's positions match the adapter's
     * items.
     */
    private List<PurchaseOrderProduct> purchaseOrderProducts;

    public NewPurchaseOrderProductArrayAdapter(Context context, List<PurchaseOrderProduct> purchaseOrderProducts) {
        // This layout id is used only by ArrayAdapter's own getView, which is overridden here; the
        // rows come from the row layout inflated below.
        super(context, R.layout.activity_new_purchaseorder_product_list, purchaseOrderProducts);
        this.context = context;
        this.purchaseOrderProducts = purchaseOrderProducts;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Every call inflates a new row and ignores convertView, so each row starts from the
        // layout defaults. This is why the code below only hides views and never has to set them
        // back to visible.
        View rowView = layoutInflater.inflate(R.layout.activity_new_purchaseorder_product_list_row, null);

        RelativeLayout unitPriceWrapper = (RelativeLayout) rowView.findViewById(R.id.new_purchaseorder_product_list_row_unitprice_wrapper);
        RelativeLayout quantityWrapper = (RelativeLayout) rowView.findViewById(R.id.new_purchaseorder_product_list_row_quantity_wrapper);
        RelativeLayout discountWrapper = (RelativeLayout) rowView.findViewById(R.id.new_purchaseorder_product_list_row_discount_wrapper);
        RelativeLayout taxWrapper = (RelativeLayout) rowView.findViewById(R.id.new_purchaseorder_product_list_row_tax_wrapper);
        RelativeLayout totalWrapper = (RelativeLayout) rowView.findViewById(R.id.new_purchaseorder_product_list_row_total_wrapper);

        ImageView pictureView = (ImageView) rowView.findViewById(R.id.new_purchaseorder_product_list_row_product_picture);

        TextView titleView = (TextView) rowView.findViewById(R.id.new_purchaseorder_product_list_row_title);
        TextView eanView = (TextView) rowView.findViewById(R.id.new_purchaseorder_product_list_row_ean);
        TextView articleNrView = (TextView) rowView.findViewById(R.id.new_purchaseorder_product_list_row_articlenr);
        TextView unitPriceView = (TextView) rowView.findViewById(R.id.new_purchaseorder_product_list_row_unitprice);
        TextView storageAreaView = (TextView) rowView.findViewById(R.id.new_purchaseorder_product_list_row_storagearea);
        TextView colorView = (TextView) rowView.findViewById(R.id.new_purchaseorder_product_list_row_color);
        TextView sizeView = (TextView) rowView.findViewById(R.id.new_purchaseorder_product_list_row_size);
        TextView quantityLabelView = (TextView) rowView.findViewById(R.id.new_purchaseorder_product_list_row_quantity_label);
        TextView quantityView = (TextView) rowView.findViewById(R.id.new_purchaseorder_product_list_row_quantity);
        TextView discountLabelView = (TextView) rowView.findViewById(R.id.new_purchaseorder_product_list_row_discount_label);
        TextView discountView = (TextView) rowView.findViewById(R.id.new_purchaseorder_product_list_row_discount);
        TextView taxLabelView = (TextView) rowView.findViewById(R.id.new_purchaseorder_product_list_row_tax_label);
        TextView taxView = (TextView) rowView.findViewById(R.id.new_purchaseorder_product_list_row_tax);
        TextView totalView = (TextView) rowView.findViewById(R.id.new_purchaseorder_product_list_row_total);

        PurchaseOrderProduct purchaseOrderProduct = purchaseOrderProducts.get(position);
        // The product can be null; the picture, the details and the unit all check for that, and
        // the title comes from the purchase order line itself.
        Product product = DBProduct.querySingle(context, purchaseOrderProduct.getProduct());

        File picture = null;
        if (product != null) {
            picture = product.getPictureThumb(context);
        }
        // Without a thumbnail file, the picture view keeps the layout's image.
        if (picture != null) {
            pictureView.setImageBitmap(BitmapFactory.decodeFile(picture.getAbsolutePath()));
        }

        titleView.setText(purchaseOrderProduct.getProductTitle());

        // EAN
        if (product != null && Settings.isPurchaseorderWithEan(context) && !product.getEanCode().isEmpty()) {
            // Shown only when the product exists, the purchase order EAN setting is on and the
            // code is non-empty. Article number, color and size follow the same test with their
            // own settings.
            eanView.setText(product.getEanCode());
            eanView.setVisibility(View.VISIBLE);
        } else {
            eanView.setVisibility(View.GONE);
        }

        // Article Number
        if (product != null && Settings.isPurchaseorderWithArticleNr(context) && !product.getArticleNr().isEmpty()) {
            articleNrView.setText(product.getArticleNr());
            articleNrView.setVisibility(View.VISIBLE);
        } else {
            articleNrView.setVisibility(View.GONE);
        }

        // The only background rule here: even positions are white and odd positions keep the
        // layout background.
        if (position % 2 == 0) {
            rowView.setBackgroundColor(ContextCompat.getColor(context, R.color.white));
        }

        // Storage Area
        ProductStorageArea storageArea = DBProductStorageArea.querySingle(context, purchaseOrderProduct.getProductStorageArea());
        // A missing storage area hides its text; here it has no other effect.
        if (storageArea != null) {
            storageAreaView.setText(ProductHelper.getProductStorageAreaAsText(context, storageArea));
            storageAreaView.setVisibility(View.VISIBLE);
        } else {
            storageAreaView.setVisibility(View.GONE);
        }

        // Color
        if (product != null && Settings.isPurchaseorderWithColor(context) && !product.getColor().isEmpty()) {
            colorView.setText(product.getColor());
            colorView.setVisibility(View.VISIBLE);
        } else {
            colorView.setVisibility(View.GONE);
        }

        // Size
        if (product != null && Settings.isPurchaseorderWithSize(context) && !product.getSize().isEmpty()) {
            sizeView.setText(product.getSize());
            sizeView.setVisibility(View.VISIBLE);
        } else {
            sizeView.setVisibility(View.GONE);
        }

        // Discount
        String discountPercentage = "";
        // When the discount is flagged as a percentage, the stored value is added to the discount
        // label as a percent. The value column shows the amount from
        // PurchaseOrderProductCalc.getDiscount.
        if (purchaseOrderProduct.isDiscountInPercent()) {
            discountPercentage = " (" + FormatHelper.getFormattedPrice(purchaseOrderProduct.getDiscount()) + " %" + ")";
        }

        // Process the rest of the data
        unitPriceView.setText(FormatHelper.getFormattedPrice(purchaseOrderProduct.getUnitprice()) + " " + Settings.getCurrency(context));
        discountLabelView.setText(context.getString(R.string.discount) + discountPercentage);
        discountView.setText(FormatHelper.getFormattedPrice(PurchaseOrderProductCalc.getDiscount(purchaseOrderProduct)) + " " + Settings.getCurrency(context));
        // The unit comes only from the product, with no fallback to a default unit from the
        // settings; a missing product leaves the quantity followed by a trailing space.
        quantityLabelView.setText(FormatHelper.getFormattedQuantity(context, purchaseOrderProduct.getQuantity()) + " " + ((product != null) ? product.getUnit() : ""));
        // quantityView shows the subtotal price for the line, not the count, which sits in the
        // label.
        quantityView.setText(FormatHelper.getFormattedPrice(PurchaseOrderProductCalc.getSubtotal(context, purchaseOrderProduct)) + " " + Settings.getCurrency(context));
        taxLabelView.setText(Settings.getTaxType(context) + " (" + FormatHelper.getFormattedPrice(purchaseOrderProduct.getTaxRate()) + " %" + ")");
        taxView.setText(FormatHelper.getFormattedPrice(PurchaseOrderProductCalc.getTax(context, purchaseOrderProduct)) + " " + Settings.getCurrency(context));
        totalView.setText(FormatHelper.getFormattedPrice(PurchaseOrderProductCalc.getTotal(context, purchaseOrderProduct)) + " " + Settings.getCurrency(context));

        // Discount and tax sections are hidden when their value is zero or negative, and rely on
        // the fresh row to be visible otherwise.
        if (purchaseOrderProduct.getDiscount() <= 0.0f) {
            discountWrapper.setVisibility(View.GONE);
        }

        if (purchaseOrderProduct.getTaxRate() <= 0.0f) {
            taxWrapper.setVisibility(View.GONE);
        }

        return rowView;
    }
}
