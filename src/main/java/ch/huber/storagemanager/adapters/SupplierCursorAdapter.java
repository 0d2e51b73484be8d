/*
 * Binds suppliers to list rows with number, company name, street and a combined zip-and-city line,
 * all read from the cursor row with no further queries. Backgrounds alternate transparent and
 * white by position, and archived suppliers are marked light yellow in place of the stripe.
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
import ch.huber.storagemanager.database.models.Supplier;

public class SupplierCursorAdapter extends CursorAdapter {

    public SupplierCursorAdapter(Context context, Cursor cursor, boolean flags) {
        super(context, cursor, flags);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        TextView nrTextview = (TextView) view.findViewById(R.id.supplier_list_row_nr_textview);
        TextView nameTextview = (TextView) view.findViewById(R.id.supplier_list_row_name_textview);
        TextView streetTextview = (TextView) view.findViewById(R.id.supplier_list_row_street_textview);
        TextView plzcityTextview = (TextView) view.findViewById(R.id.supplier_list_row_plz_city_textview);

        Supplier supplier = new Supplier(cursor);

        nrTextview.setText(String.valueOf(supplier.getSupplierNr()));
        nameTextview.setText(supplier.getCompanyName());
        streetTextview.setText(supplier.getStreet());

        // The zip code and a space come first only when the zip is not empty: zip 3000 and city
        // Bern give "3000 Bern", while an empty zip gives just "Bern" with no leading space.
        plzcityTextview.setText((supplier.getZipCode().isEmpty()?"":supplier.getZipCode() + " ") + supplier.getCity());

        // Even positions get transparent and odd ones white; the color is set on every bind
        // because recycled rows keep their earlier background.
        if (cursor.getPosition() % 2 == 0) {
            view.setBackgroundColor(ContextCompat.getColor(context, R.color.transparent));
        } else {
            view.setBackgroundColor(ContextCompat.getColor(context, R.color.white));
        }

        // This runs after the stripe is set, so the archive color replaces it.
        if(supplier.isArchive()){
            view.setBackgroundColor(ContextCompat.getColor(context, R.color.light_yellow));
        }
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(context);
        // Passing false leaves attaching the row to the list.
        return inflater.inflate(R.layout.fragment_supplier_list_row, parent, false);
    }
}
