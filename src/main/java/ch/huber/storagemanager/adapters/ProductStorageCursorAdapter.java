/*
 * Fills list rows for product storage-area records, each pairing a product with a storage area and
 * its stock there. newView inflates an empty row, and bindView, run for each visible cursor
 * position, reads the current row into a ProductStorageArea and looks up its product by id. It
 * then shows the product title, the storage-area text and the stock quantity with the product's
 * unit.
 */
package ch.huber.storagemanager.adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.cursoradapter.widget.CursorAdapter;

import ch.huber.storagemanager.R;
import ch.huber.storagemanager.database.models.Product;
import ch.huber.storagemanager.database.models.ProductStorageArea;
import ch.huber.storagemanager.helper.formats.FormatHelper;
import ch.huber.storagemanager.helper.product.ProductHelper;
import ch.huber.storagemanager.helper.product.ProductStockHelper;
import ch.huber.storagemanager.helper.tables.DBProduct;

/**
 * Cursor adapter for show storage areas with product and stock to list
 */
public class ProductStorageCursorAdapter extends CursorAdapter {

    public ProductStorageCursorAdapter(Context context, Cursor cursor, boolean flags) {
        super(context, cursor, flags);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        TextView productText = (TextView) view.findViewById(R.id.productstorage_list_row_product_textview);
        TextView storageareaText = (TextView) view.findViewById(R.id.productstorage_list_row_storagearea_textview);
        TextView stockText = (TextView) view.findViewById(R.id.productstorage_list_row_stock_textview);


        // The model is read from the cursor's current row, which the adapter has already moved to
        // the position being bound.
        ProductStorageArea psa = new ProductStorageArea(cursor);

        // This runs one database lookup for each bound row; a null product falls back to the
        // generic product label and an empty unit below.
        Product product = DBProduct.querySingle(context, psa.getProductId());

        storageareaText.setText(ProductHelper.getProductStorageAreaAsText(context, psa));
        productText.setText(product != null ? product.getTitle() : context.getString(R.string.product));
        // Stock is taken for this storage area alone, not for the whole product, and is followed
        // by a space and the unit; without a product the text ends in that space.
        stockText.setText(FormatHelper.getFormattedQuantity(context, ProductStockHelper.get(context, psa)) + " " + (product != null ? product.getUnit() : ""));

    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(context);
        // Passing false leaves attaching the row to the list; the parent is only used to resolve
        // the row's layout parameters.
        return inflater.inflate(R.layout.fragment_productstorage_list_row, parent, false);
    }
}
