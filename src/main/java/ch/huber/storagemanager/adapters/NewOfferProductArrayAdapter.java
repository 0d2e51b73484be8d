/*
 * Renders each line of an offer in progress as a row showing the product details, prices,
 * discount, tax, total and a stock warning. For each position, getView looks up the linked Product
 * and ProductStorageArea in the database. It takes the amounts from OfferProductCalc and formats
 * them with the currency from Settings. The product can be null, and every product-dependent part
 * has a fallback: no picture, hidden optional fields, and the default unit from Settings. EAN,
 * article number, colour and size appear only when both the matching offer-PDF setting is on and
 * the product's value is non-empty.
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
import ch.huber.storagemanager.database.models.OfferProduct;
import ch.huber.storagemanager.database.models.Product;
import ch.huber.storagemanager.database.models.ProductStorageArea;
import ch.huber.storagemanager.helper.calculations.OfferProductCalc;
import ch.huber.storagemanager.helper.formats.FormatHelper;
import ch.huber.storagemanager.helper.product.ProductHelper;
import ch.huber.storagemanager.helper.product.ProductStockHelper;
import ch.huber.storagemanager.helper.tables.DBProduct;
import ch.huber.storagemanager.helper.tables.DBProductStorageArea;
import ch.huber.storagemanager.settings.Settings;

import java.io.File;
import java.util.List;

/**
 * NewOfferProductArrayAdapter: Creates a list with products
 */

public class NewOfferProductArrayAdapter extends ArrayAdapter<OfferProduct> {
    // ===== variables =========================================================
    private Context               context;
    /**
     * The same list passed to the superclass, read by position in getView.
     */
    private List<OfferProduct> offerProducts;

    // ===== constructor =======================================================
    public NewOfferProductArrayAdapter(Context context, List<OfferProduct> offerProducts) {
        super(context, R.layout.activity_new_offer_product_list, offerProducts);
        this.context = context;
        this.offerProducts = offerProducts;
    }

    // ===== create / inflate view =============================================
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // +++ inflater ++++++++++++++++++++++++++++++++++++++++++++++++++++++++++
        LayoutInflater inflater =
                (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A row is inflated on every call, so each visible row triggers fresh database queries for
        // its product and storage area.
        View rowView = inflater.inflate(R.layout.activity_new_offer_product_list_row, null);

        // +++ row view wrapper +++++++++++++++++++++++++++++++++++++++++++++++++++
        RelativeLayout unitPriceWrapper = rowView.findViewById(R.id.new_offer_product_list_row_unitprice_wrapper);
        RelativeLayout quantityWrapper  = rowView.findViewById(R.id.new_offer_product_list_row_quantity_wrapper);
        RelativeLayout discountWrapper  = rowView.findViewById(R.id.new_offer_product_list_row_discount_wrapper);
        RelativeLayout taxWrapper       = rowView.findViewById(R.id.new_offer_product_list_row_tax_wrapper);
        RelativeLayout totalWrapper     = rowView.findViewById(R.id.new_offer_product_list_row_total_wrapper);

        // +++ get all fields ++++++++++++++++++++++++++++++++++++++++++++++++++++
        ImageView productPicture     = rowView.findViewById(R.id.new_offer_product_list_row_product_picture);
        TextView  title              = rowView.findViewById(R.id.new_offer_product_list_row_title);
        TextView  eanCode            = rowView.findViewById(R.id.new_offer_product_list_row_ean);
        TextView  articleNr          = rowView.findViewById(R.id.new_offer_product_list_row_articlenr);
        TextView  unitPrice          = rowView.findViewById(R.id.new_offer_product_list_row_unitprice);
        TextView  storageArea        = rowView.findViewById(R.id.new_offer_product_list_row_storagearea);
        TextView  color              = rowView.findViewById(R.id.new_offer_product_list_row_color);
        TextView  size               = rowView.findViewById(R.id.new_offer_product_list_row_size);
        TextView  quantityTextLabel  = rowView.findViewById(R.id.new_offer_product_list_row_quantity_label);
        TextView  quantityText       = rowView.findViewById(R.id.new_offer_product_list_row_quantity);
        TextView  discountLabel      = rowView.findViewById(R.id.new_offer_product_list_row_discount_label);
        TextView  discountText       = rowView.findViewById(R.id.new_offer_product_list_row_discount);
        TextView  taxTextLabel       = rowView.findViewById(R.id.new_offer_product_list_row_tax_label);
        TextView  taxText            = rowView.findViewById(R.id.new_offer_product_list_row_tax);
        TextView  totalText          = rowView.findViewById(R.id.new_offer_product_list_row_total);

        // ++++ current offer product ++++++++++++++++++++++++++++++++++++++++++++
        OfferProduct offerProduct    = offerProducts.get(position);
        // product
        Product product = DBProduct.querySingle(context, offerProduct.getProduct());

        // +++ set values ++++++++++++++++++++++++++++++++++++++++++++++++++++++++
        // product image
        File pictureFileThumb = (product != null) ? product.getPictureThumb(context) : null;
        // No picture is set when the product is missing or has no thumbnail file, so the layout's
        // default image shows.
        if(pictureFileThumb != null) {
            productPicture.setImageBitmap(BitmapFactory.decodeFile(pictureFileThumb.getAbsolutePath()));
        }
        // title
        title.setText(offerProduct.getProductTitle());
        // ean code
        if(product != null && Settings.isOfferPdfWithEan(context) && !product.getEanCode().isEmpty()) {
            // The EAN text and visibility are set together here, and the same pattern follows for
            // article number, colour and size.
            eanCode.setText(product.getEanCode());
            eanCode.setVisibility(View.VISIBLE);
        } else {
            eanCode.setVisibility(View.GONE);
        }
        // article nr
        if(product != null && Settings.isOfferPdfWithArticleNr(context) && !product.getArticleNr().isEmpty()) {
            articleNr.setText(product.getArticleNr());
            articleNr.setVisibility(View.VISIBLE);
        } else {
            articleNr.setVisibility(View.GONE);
        }
        // set color for even rows
        if(position % 2 == 0) {
            // Only even positions set white. Odd rows keep the layout's own background.
            rowView.setBackgroundColor(ContextCompat.getColor(context, R.color.white));
        }
        // storage area
        ProductStorageArea storageAreaModel = DBProductStorageArea.querySingle(context, offerProduct.getProductStorageArea());
        // The storage-area line appears only when the referenced storage area still exists in the
        // database.
        if(storageAreaModel != null) {
            storageArea.setText(ProductHelper.getProductStorageAreaAsText(context, storageAreaModel));
            storageArea.setVisibility(View.VISIBLE);
        } else {
            storageArea.setVisibility(View.GONE);
        }
        // color
        if(product != null && Settings.isOfferPdfWithColor(context) && !product.getColor().isEmpty()) {
            color.setText(product.getColor());
            color.setVisibility(View.VISIBLE);
        } else {
            color.setVisibility(View.GONE);
        }
        // size
        if(product != null && Settings.isOfferPdfWithSize(context) && !product.getSize().isEmpty()) {
            size.setText(product.getSize());
            size.setVisibility(View.VISIBLE);
        } else {
            size.setVisibility(View.GONE);
        }
        // unit price
        unitPrice.setText(FormatHelper.getFormattedPrice(offerProduct.getUnitprice()) + " " + Settings.getCurrency(context));
        // discount
        discountLabel.setText(context.getString(R.string.discount) + (offerProduct.isDiscountInPercent() ? " (" + FormatHelper.getFormattedPrice(offerProduct.getDiscount()) + " %)" : ""));
        // The label shows the percentage only when the discount is in percent, while the value
        // next to it is always the money amount from OfferProductCalc.getDiscount.
        discountText.setText(FormatHelper.getFormattedPrice(OfferProductCalc.getDiscount(offerProduct)) + " " + Settings.getCurrency(context));
        // quantity
        quantityTextLabel.setText(FormatHelper.getFormattedQuantity(context, offerProduct.getQuantity()) + " " + (product != null ? product.getUnit() : Settings.getProductUnit(context)));
        // The quantity label carries the quantity and unit, while this field shows the subtotal in
        // currency rather than the quantity.
        quantityText.setText(FormatHelper.getFormattedPrice(OfferProductCalc.getSubtotal(context, offerProduct)) + " " + Settings.getCurrency(context));
        // tax
        taxTextLabel.setText(Settings.getTaxType(context) + " (" + FormatHelper.getFormattedPrice(offerProduct.getTaxRate()) + " %)");
        // The label combines the configured tax type with the offer product's tax rate in percent,
        // and this field shows the computed tax amount.
        taxText.setText(FormatHelper.getFormattedPrice(OfferProductCalc.getTax(context, offerProduct)) + " " + Settings.getCurrency(context));
        // total
        totalText.setText(FormatHelper.getFormattedPrice(OfferProductCalc.getTotal(context, offerProduct)) + " " + Settings.getCurrency(context));

        // +++ hide empty values +++++++++++++++++++++++++++++++++++++++++++++++++
        // if discount = 0
        if(offerProduct.getDiscount() <= 0) {
            // Zero or negative discounts hide the whole discount block, including its label.
            discountWrapper.setVisibility(View.GONE);
        }
        // if tax = 0
        if(offerProduct.getTaxRate() <= 0) {
            // Zero or negative tax rates hide the tax block in the same way.
            taxWrapper.setVisibility(View.GONE);
        }

        // +++ check stock +++++++++++++++++++++++++++++++++++++++++++++++++++++++
        if(storageAreaModel != null) {
            // The stock check runs only when a storage area was found, so offer lines without one
            // never get a warning.
            float stockProduct = ProductStockHelper.get(context, storageAreaModel);
            if(stockProduct < offerProduct.getQuantity()) {
                // Example: quantity 5 with a stock value of 3 appends the formatted stock, the
                // unit and the in-stock text in parentheses to the quantity label, and turns the
                // label red. Equal or higher stock leaves the label unchanged.
                quantityTextLabel.append(" (" + FormatHelper.getFormattedQuantity(context, stockProduct) + " " + (product != null ? product.getUnit() : Settings.getProductUnit(context)) + " " + context.getString(R.string.in_stock) + ")");
                quantityTextLabel.setTextColor(Color.RED);
            }
        }

        return rowView;
    }
}
