/*
 * Shows one order per list row. bindView builds an Order from the cursor's current row and writes
 * its number, date, customer line and total, using the order's own currency, then colours the
 * background. The stripe colour is set first and then overwritten by status, so a completed order
 * shows light green and an archived one light yellow. When both flags are set, completed wins.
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
import ch.huber.storagemanager.database.models.Order;
import ch.huber.storagemanager.helper.formats.DateTimeFormatHelper;
import ch.huber.storagemanager.helper.formats.FormatHelper;
import ch.huber.storagemanager.helper.utils.UtilsHelper;

/**
 * Adapter to manage orders in the list
 */
public class OrderCursorAdapter extends CursorAdapter {


    public OrderCursorAdapter(Context context, Cursor c, boolean autoRequery) {
        super(context, c, autoRequery);
    }

    public void bindView(View view, Context context, Cursor c) {

        TextView nrTextView = view.findViewById(R.id.order_list_row_number_textview);
        TextView dateTextView = view.findViewById(R.id.order_list_row_date_textview);
        TextView customerTextView = view.findViewById(R.id.order_list_row_customer_textview);
        TextView totalTextView = view.findViewById(R.id.order_list_row_saleprice_total_textview);


        Order order = new Order(c);

        nrTextView.setText("Nr. " + order.getOrderNr());
        dateTextView.setText(DateTimeFormatHelper.getDate(order.getDate()));
        // The customer line passes the name, zip and city with the other address slots empty,
        // using ", " as the separator.
        customerTextView.setText(UtilsHelper.getAddress(", ", order.getCustomerName(), "", "", order.getCustomerZip(), order.getCustomerCity(), ""));
        totalTextView.setText(FormatHelper.getFormattedPrice(order.getTotal()) + " " + order.getCurrency());

        // Even positions are transparent and odd ones white; the status check below can replace
        // either colour.
        if(c.getPosition() % 2 == 0) {
            view.setBackgroundColor(ContextCompat.getColor(context, R.color.transparent));
        } else {
            view.setBackgroundColor(ContextCompat.getColor(context, R.color.white));
        }

        if(order.isCompleted()) {
            view.setBackgroundColor(ContextCompat.getColor(context, R.color.light_green));
        } else if(order.isArchive()) {
            view.setBackgroundColor(ContextCompat.getColor(context, R.color.light_yellow));
        }
    }

    /**
     * Inflated without attaching to the parent; the list adds the row itself.
     */
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return LayoutInflater.from(context).inflate(R.layout.activity_order_list_row, parent, false);
    }
}
