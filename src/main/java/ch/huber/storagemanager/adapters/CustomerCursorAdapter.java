/*
 * Binds customer rows from a cursor into a list. newView inflates the row layout, and bindView
 * builds a Customer from the cursor's current row and fills the number, company name, street and
 * zip-plus-city fields. The row background alternates by cursor position, and archived customers
 * get a highlight colour that takes precedence over the alternating colours.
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
import ch.huber.storagemanager.database.models.Customer;

public class CustomerCursorAdapter extends CursorAdapter {
    public CustomerCursorAdapter(Context context, Cursor cursor, boolean autoRequery) {
        super(context, cursor, autoRequery);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // attachToRoot is false because the list view attaches the row itself. Passing the parent
        // still lets the layout's own parameters apply.
        return LayoutInflater.from(context).inflate(R.layout.fragment_customer_list_row, parent, false);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // ===== customer list row =================================================================
        // field title
        TextView customerNrTextView  = (TextView) view.findViewById(R.id.customer_list_row_nr_textview);
        TextView customerNameTextView  = (TextView) view.findViewById(R.id.customer_list_row_name_textview);
        TextView customerStreetTextView  = (TextView) view.findViewById(R.id.customer_list_row_street_textview);
        TextView customerCityTextView  = (TextView) view.findViewById(R.id.customer_list_row_plz_city_textview);

        // read customer
        Customer customer = new Customer(cursor);

        // set content to fields
        customerNrTextView.setText(String.valueOf(customer.getCustomerNr()));
        customerNameTextView.setText(customer.getCompanyName());
        customerStreetTextView.setText(customer.getStreet());
        // The space is added only when a zip code exists. For example, zip 1234 with city Town
        // gives "1234 Town", while an empty zip gives "Town" with no leading space.
        customerCityTextView.setText((customer.getZipCode().isEmpty() ? "" : customer.getZipCode() + " ") + customer.getCity());

        // set color for even rows
        if(cursor.getPosition() % 2 == 0) {
            // The colour is chosen by cursor position: 0, 2, 4 and so on get transparent, and odd
            // positions get white. It is set on every bind because row views are recycled.
            view.setBackgroundColor(ContextCompat.getColor(context, R.color.transparent));
        } else {
            view.setBackgroundColor(ContextCompat.getColor(context, R.color.white));
        }

        // set color for archived rows
        if(customer.isArchive()) {
            // This runs after the alternating colour, so archived rows always show light yellow
            // whatever their position.
            view.setBackgroundColor(ContextCompat.getColor(context, R.color.light_yellow));
        }
    }
}
