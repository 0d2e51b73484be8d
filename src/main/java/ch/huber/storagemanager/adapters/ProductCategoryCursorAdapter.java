/*
 * Shows product categories in a list. newView inflates a row, and bindView builds a
 * ProductCategory from the cursor's current row, sets its title and description, and stripes the
 * background by position.
 */
package ch.huber.storagemanager.adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.cursoradapter.widget.CursorAdapter;

import ch.huber.storagemanager.R;
import ch.huber.storagemanager.database.models.ProductCategory;

/**
 * Adapter to manage product categories in the list
 */
public class ProductCategoryCursorAdapter extends CursorAdapter {

    public ProductCategoryCursorAdapter(Context context, Cursor c, boolean autoRequery) {
        super(context, c, autoRequery);
    }

    public void bindView(View view, Context context, Cursor c) {

        TextView titletextview = view.findViewById(R.id.product_category_list_row_title_textview);
        TextView descriptiontextview = view.findViewById(R.id.product_category_list_row_description_textview);

        ProductCategory productCategory = new ProductCategory(c);

        titletextview.setText(productCategory.getTitle());
        descriptiontextview.setText(productCategory.getDescription());


        // Even positions are transparent and odd ones white. Both branches set a colour so that a
        // recycled row picks up its new stripe.
        if(c.getPosition() % 2 == 0) {
            view.setBackgroundColor(ContextCompat.getColor(context, R.color.transparent));
        } else {
            view.setBackgroundColor(ContextCompat.getColor(context, R.color.white));
        }
    }

    /**
     * Inflated without attaching to the parent, because the list adds the row itself.
     */
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return LayoutInflater.from(context).inflate(R.layout.fragment_productcategory_list_row, parent, false);
    }
}
