/*
 * Fills one list row per offer line item from a cursor. newView inflates the row layout, and
 * bindView reads an OfferProduct from the cursor's current row, looks up its offer, product and
 * storage area, then sets texts, visibility and background. Every amount is computed by
 * OfferProductCalc and followed by the offer's currency. Rows are recycled, so each optional view
 * is set either visible or gone and the picture is either set or cleared on every bind, leaving
 * nothing from an earlier row.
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
import ch.huber.storagemanager.database.models.Offer;
import ch.huber.storagemanager.database.models.OfferProduct;
import ch.huber.storagemanager.database.models.Product;
import ch.huber.storagemanager.database.models.ProductStorageArea;
import ch.huber.storagemanager.helper.calculations.OfferProductCalc;
import ch.huber.storagemanager.helper.formats.FormatHelper;
import ch.huber.storagemanager.helper.product.ProductHelper;
import ch.huber.storagemanager.helper.tables.DBOffer;
import ch.huber.storagemanager.helper.tables.DBProduct;
import ch.huber.storagemanager.helper.tables.DBProductStorageArea;
import ch.huber.storagemanager.settings.Settings;

import java.io.File;

/**
 * Adapter to manage offer products in the list
 */
public class OfferproductCursorAdapter extends CursorAdapter {

    /**
     * Context kept from construction; bindView uses it only for the offer lookup, while the
     * product and storage area lookups use the context passed into bindView.
     */
    Context context;

    public OfferproductCursorAdapter(Context context, Cursor c, boolean autoRequery) {
        super(context, c, autoRequery);

        this.context = context;
    }

    /**
     * Called with the cursor already positioned on the row to show; the OfferProduct is built from
     * that row, and c.getPosition() later picks the stripe colour.
     */
    public void bindView(View view, Context context, Cursor c) {

        RelativeLayout unitpriceWrapper = view.findViewById(R.id.offer_product_list_row_unitprice_wrapper);
        RelativeLayout quantityWrapper = view.findViewById(R.id.offer_product_list_row_quantity_wrapper);
        RelativeLayout discountWrapper = view.findViewById(R.id.offer_product_list_row_discount_wrapper);
        RelativeLayout taxWrapper = view.findViewById(R.id.offer_product_list_row_tax_wrapper);
        RelativeLayout totalWrapper = view.findViewById(R.id.offer_product_list_row_total_wrapper);

        ImageView productPicture = view.findViewById(R.id.offer_product_list_row_product_picture);
        TextView productTitleTextView = view.findViewById(R.id.offer_product_list_row_title);
        TextView productEanTextView = view.findViewById(R.id.offer_product_list_row_ean);
        TextView productArticleNr = view.findViewById(R.id.offer_product_list_row_articlenr);
        TextView unitpriceTextview = view.findViewById(R.id.offer_product_list_row_unitprice);
        TextView storageAreaTextview = view.findViewById(R.id.offer_product_list_row_storagearea);
        TextView colorTextview = view.findViewById(R.id.offer_product_list_row_color);
        TextView sizeTextview = view.findViewById(R.id.offer_product_list_row_size);
        TextView quantityTitleTextview = view.findViewById(R.id.offer_product_list_row_quantity_label);
        TextView quantityTextview = view.findViewById(R.id.offer_product_list_row_quantity);
        TextView discountTitleTextview = view.findViewById(R.id.offer_product_list_row_discount_label);
        TextView discountTextview = view.findViewById(R.id.offer_product_list_row_discount);
        TextView taxTitleTextview = view.findViewById(R.id.offer_product_list_row_tax_label);
        TextView taxTextview = view.findViewById(R.id.offer_product_list_row_tax);
        TextView totalTextview = view.findViewById(R.id.offer_product_list_row_total);

        // The line item holds ids for its offer, product and storage area, and each is resolved
        // with its own database query, so every bind runs three lookups.
        OfferProduct offerProduct = new OfferProduct(c);
        Offer offer = DBOffer.querySingle(this.context, offerProduct.getOffer());
        Product product = DBProduct.querySingle(context, offerProduct.getProduct());


        // The product lookup can return null; the picture file then stays null and the image is
        // cleared, while the title below still comes from the line item's own stored product
        // title.
        File productPictureFile = null;
        if(product != null) {
            productPictureFile = product.getPictureThumb(context);
        }
        if (productPictureFile != null) {
            Bitmap photo = BitmapFactory.decodeFile(productPictureFile.getAbsolutePath());
            productPicture.setImageBitmap(photo);
        } else {
            // Clearing is needed because a recycled row would otherwise keep the previous
            // product's bitmap.
            productPicture.setImageDrawable(null);
        }

        productTitleTextView.setText(offerProduct.getProductTitle());
        // The EAN shows only when the product exists, the isOfferPdfWithEan setting is on and the
        // code is non-empty; article number, colour and size below follow the same three-part rule
        // with their own settings.
        if(product != null && Settings.isOfferPdfWithEan(context) && !product.getEanCode().isEmpty()) {
            productEanTextView.setText(product.getEanCode());
            productEanTextView.setVisibility(View.VISIBLE);
        } else {
            productEanTextView.setVisibility(View.GONE);
        }
        if(product != null && Settings.isOfferPdfWithArticleNr(context) && !product.getArticleNr().isEmpty()) {
            productArticleNr.setText(product.getArticleNr());
            productArticleNr.setVisibility(View.VISIBLE);
        } else {
            productArticleNr.setVisibility(View.GONE);
        }
        // The storage area line is hidden when the line item's storage area id resolves to
        // nothing.
        ProductStorageArea productStorageArea = DBProductStorageArea.querySingle(context, offerProduct.getProductStorageArea());
        if(productStorageArea != null) {
            storageAreaTextview.setText(ProductHelper.getProductStorageAreaAsText(context, productStorageArea));
            storageAreaTextview.setVisibility(View.VISIBLE);
        } else {
            storageAreaTextview.setVisibility(View.GONE);
        }
        if(Settings.isOfferPdfWithColor(context) && product != null && !product.getColor().isEmpty()) {
            colorTextview.setText(product.getColor());
            colorTextview.setVisibility(View.VISIBLE);
        } else {
            colorTextview.setVisibility(View.GONE);
        }
        if(Settings.isOfferPdfWithSize(context) && product != null && !product.getSize().isEmpty()) {
            sizeTextview.setText(product.getSize());
            sizeTextview.setVisibility(View.VISIBLE);
        } else {
            sizeTextview.setVisibility(View.GONE);
        }
        // Each amount is the formatted value, a space, then the currency stored on the offer.
        unitpriceTextview.setText(FormatHelper.getFormattedPrice(offerProduct.getUnitprice()) + " " + offer.getCurrency());
        // For a percentage discount the label gets the rate appended: a discount of 10 adds " (",
        // the formatted 10 and " %)". The amount beside it is the money value from
        // OfferProductCalc.getDiscount, not the raw rate.
        discountTitleTextview.setText(context.getString(R.string.discount) + (offerProduct.isDiscountInPercent() ? " (" + FormatHelper.getFormattedPrice(offerProduct.getDiscount()) + " %)" : ""));
        discountTextview.setText(FormatHelper.getFormattedPrice(OfferProductCalc.getDiscount(offerProduct)) + " " + offer.getCurrency());
        // The quantity label pairs the quantity with the product's unit, or with the default unit
        // from Settings when the product is missing; the text next to it holds the subtotal, not
        // the quantity.
        quantityTitleTextview.setText(FormatHelper.getFormattedQuantity(context, offerProduct.getQuantity()) + " " + (product != null ? product.getUnit() : Settings.getProductUnit(context)));
        quantityTextview.setText(FormatHelper.getFormattedPrice(OfferProductCalc.getSubtotal(context, offerProduct)) + " " + offer.getCurrency());
        taxTitleTextview.setText(Settings.getTaxType(context) + " (" + FormatHelper.getFormattedPrice(offerProduct.getTaxRate()) + " %)");
        taxTextview.setText(FormatHelper.getFormattedPrice(OfferProductCalc.getTax(context, offerProduct)) + " " + offer.getCurrency());
        totalTextview.setText(FormatHelper.getFormattedPrice(OfferProductCalc.getTotal(context, offerProduct)) + " " + offer.getCurrency());

        // A discount or tax rate of zero or below hides the whole wrapper, even though its texts
        // were already set above.
        if(offerProduct.getDiscount() <= 0) {
            discountWrapper.setVisibility(View.GONE);
        } else {
            discountWrapper.setVisibility(View.VISIBLE);
        }
        if(offerProduct.getTaxRate() <= 0) {
            taxWrapper.setVisibility(View.GONE);
        } else {
            taxWrapper.setVisibility(View.VISIBLE);
        }

        // Stripes by cursor position: rows 0, 2, 4 get transparent and rows 1, 3, 5 get white.
        // Both branches set a colour so that a recycled view is repainted.
        if(c.getPosition() % 2 == 0) {
            view.setBackgroundColor(ContextCompat.getColor(context, R.color.transparent));
        } else {
            view.setBackgroundColor(ContextCompat.getColor(context, R.color.white));
        }
    }

    /**
     * Inflated against the parent so its layout params apply, but with attachToRoot false because
     * the list adds the row itself.
     */
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return LayoutInflater.from(context).inflate(R.layout.activity_offer_product_list_row, parent, false);
    }
}
