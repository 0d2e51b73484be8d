/*
 * Fills one list row per product, built directly from the cursor's current row with no extra
 * product query. bindView sets the thumbnail and tap handler, price, description, storage areas,
 * size and colour, custom attributes, article number, EAN and stock, then colours the background.
 * Archived products override the stripe with light yellow. Each optional view is set visible or
 * gone, and the tap listener is set or cleared, so recycled rows keep nothing from an earlier
 * product.
 */
package ch.huber.storagemanager.adapters;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.cursoradapter.widget.CursorAdapter;

import ch.huber.storagemanager.R;
import ch.huber.storagemanager.database.models.Product;
import ch.huber.storagemanager.helper.formats.FormatHelper;
import ch.huber.storagemanager.helper.product.ProductHelper;
import ch.huber.storagemanager.settings.Settings;

import java.io.File;

/**
 * Adapter to manage products in the list
 */
public class ProductCursorAdapter extends CursorAdapter {

    public ProductCursorAdapter(Context context, Cursor c, boolean autoRequery) {
        super(context, c, autoRequery);
    }

    public void bindView(View view, Context context, Cursor c) {

        ImageView productPictureImageView = view.findViewById(R.id.product_list_row_product_picture_imageview);
        TextView titleTextview = view.findViewById(R.id.product_list_row_title_textview);
        TextView salepriceTextview = view.findViewById(R.id.product_list_row_saleprice_textview);
        TextView descriptionTextview = view.findViewById(R.id.product_list_row_description_textview);
        TextView storageAreaTextview = view.findViewById(R.id.product_list_row_storagearea_textview);
        TextView sizeTextview = view.findViewById(R.id.product_list_row_size_textview);
        TextView colorTextview = view.findViewById(R.id.product_list_row_color_textview);
        TextView stockTextview = view.findViewById(R.id.product_list_row_stock_textview);
        TextView customAttr1 = view.findViewById(R.id.product_list_row_customattr1_textview);
        TextView customAttr2 = view.findViewById(R.id.product_list_row_customattr2_textview);
        TextView customAttr3 = view.findViewById(R.id.product_list_row_customattr3_textview);
        TextView articleNrTextview = view.findViewById(R.id.product_list_row_articlenr_textview);
        TextView eanTextview = view.findViewById(R.id.product_list_row_ean_code_textview);

        // Storage areas and the minimum stock check are computed later through ProductHelper calls
        // on this product.
        Product product = new Product(c);

        // The tap handler is installed only when the product has a picture file name; the lambda
        // captures this row's product, so the tap opens that product's image through
        // ProductHelper.openImageLarge.
        if(!product.getPictureFileName().isEmpty()) {

            productPictureImageView.setOnClickListener(v -> {
                ProductHelper.openImageLarge(context, product);
            });

            File productPictureFile = product.getPictureThumb(context);
            // If a file name is set but no thumbnail file is returned, the box placeholder is
            // shown while the tap handler stays attached.
            if (productPictureFile != null) {
                Bitmap photo = BitmapFactory.decodeFile(productPictureFile.getAbsolutePath());
                productPictureImageView.setImageBitmap(photo);
            } else {
                productPictureImageView.setImageDrawable(ResourcesCompat.getDrawable(context.getResources(), R.drawable.ic_box_white, null ));
            }
        } else {
            // Removing the listener keeps a recycled row from opening the previous product's
            // picture when a product without one is tapped.
            productPictureImageView.setOnClickListener(null);
            productPictureImageView.setImageDrawable(ResourcesCompat.getDrawable(context.getResources(), R.drawable.ic_box_white, null ));
        }

        titleTextview.setText(product.getTitle());
        // The sale price is left blank when it is zero or below; its currency comes from the
        // app-wide setting, not from the product.
        salepriceTextview.setText(product.getSalePrice() > 0 ? FormatHelper.getFormattedPrice(product.getSalePrice()) + " " + Settings.getCurrency(context) : "");
        descriptionTextview.setText(product.getDescription());
        storageAreaTextview.setText(ProductHelper.getProductStorageAreasAsText(context, product));
        // Size and colour are toggled together, hidden only when both are empty. If just one is
        // set, the other still shows with empty text.
        if(product.getSize().isEmpty() && product.getColor().isEmpty()) {
            sizeTextview.setVisibility(View.GONE);
            colorTextview.setVisibility(View.GONE);
        } else {
            sizeTextview.setText(product.getSize());
            sizeTextview.setVisibility(View.VISIBLE);
            colorTextview.setText(product.getColor());
            colorTextview.setVisibility(View.VISIBLE);
        }

        // A custom attribute shows only when the product has a value and that attribute has a
        // non-empty name in Settings. Attributes 2 and 3 follow the same rule.
        if(!product.getCustomAttr1().isEmpty() && !Settings.getProductCustomAttr1Name(context).isEmpty()) {
            customAttr1.setText(product.getCustomAttr1());
            customAttr1.setVisibility(View.VISIBLE);
        } else {
            customAttr1.setVisibility(View.GONE);
        }

        if(!product.getCustomAttr2().isEmpty() && !Settings.getProductCustomAttr2Name(context).isEmpty()) {
            customAttr2.setText(product.getCustomAttr2());
            customAttr2.setVisibility(View.VISIBLE);
        } else {
            customAttr2.setVisibility(View.GONE);
        }

        if(!product.getCustomAttr3().isEmpty() && !Settings.getProductCustomAttr3Name(context).isEmpty()) {
            customAttr3.setText(product.getCustomAttr3());
            customAttr3.setVisibility(View.VISIBLE);
        } else {
            customAttr3.setVisibility(View.GONE);
        }

        if(!product.getArticleNr().isEmpty()) {
            articleNrTextview.setText(product.getArticleNr());
            articleNrTextview.setVisibility(View.VISIBLE);
        } else {
            articleNrTextview.setVisibility(View.GONE);
        }
        // The EAN is always written and has no visibility toggle here, unlike the article number.
        eanTextview.setText(product.getEanCode());
        // Stock turns red when ProductHelper.isMinStockReached reports true. Both branches set a
        // colour so a recycled row never keeps red from a previous product.
        if(ProductHelper.isMinStockReached(context, product)) {
            stockTextview.setTextColor(Color.RED);
        } else {
            stockTextview.setTextColor(Color.BLACK);
        }
        stockTextview.setText(FormatHelper.getFormattedQuantity(context, product.getStock()) + " " + product.getUnit());


        // Even positions are transparent and odd ones white; the archive check below can overwrite
        // either colour.
        if(c.getPosition() % 2 == 0) {
            view.setBackgroundColor(ContextCompat.getColor(context, R.color.transparent));
        } else {
            view.setBackgroundColor(ContextCompat.getColor(context, R.color.white));
        }

        if(product.isArchive()) {
            view.setBackgroundColor(ContextCompat.getColor(context, R.color.light_yellow));
        }
    }

    /**
     * Inflated without attaching to the parent; the list adds the row itself.
     */
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return LayoutInflater.from(context).inflate(R.layout.fragment_product_list_row, parent, false);
    }
}
