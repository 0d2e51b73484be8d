/*
 * Shows offers from a cursor. newView inflates the offer row layout without attaching it to the
 * parent. bindView reads the cursor's current row into an Offer and fills in the number, the date,
 * the customer name with zip and city, and the total with the offer's own currency. The background
 * starts from row parity, then turns light green if the offer has an order, then light yellow if
 * it is archived; archive wins because it is applied last.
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
import ch.huber.storagemanager.database.models.Offer;
import ch.huber.storagemanager.helper.formats.DateTimeFormatHelper;
import ch.huber.storagemanager.helper.formats.FormatHelper;
import ch.huber.storagemanager.helper.utils.UtilsHelper;

/**
 * Cursor Adapter used for offer lists.
 *
 */
public class OfferCursorAdapter extends CursorAdapter {

    public OfferCursorAdapter(Context context, Cursor cursor, boolean autoRequery) {
        super(context, cursor, autoRequery);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        TextView numberView = (TextView) view.findViewById(R.id.offer_list_row_number_textview);
        TextView dateView = (TextView) view.findViewById(R.id.offer_list_row_date_textview);
        TextView customerView = (TextView) view.findViewById(R.id.offer_list_row_customer_textview);
        TextView totalView = (TextView) view.findViewById(R.id.offer_list_row_saleprice_total_textview);

        Offer offer = new Offer(cursor);

        // The "Nr. " prefix is a fixed string, not a resource.
        numberView.setText("Nr. " + offer.getOfferNr());
        dateView.setText(DateTimeFormatHelper.getDate(offer.getDate()));
        customerView.setText(UtilsHelper.getAddress(", ", offer.getCustomerName(), "", "", offer.getCustomerZip(), offer.getCustomerCity(), ""));
        totalView.setText(FormatHelper.getFormattedPrice(offer.getTotal()) + " " + offer.getCurrency());

        // Both branches set a color because CursorAdapter hands recycled views to bindView, so a
        // color left from an earlier binding must be overwritten.
        if (cursor.getPosition() % 2 == 0) {
            view.setBackgroundColor(ContextCompat.getColor(context, R.color.transparent));
        } else {
            view.setBackgroundColor(ContextCompat.getColor(context, R.color.white));
        }

        // Check if offer has an order
        if (offer.getOrderId() > 0) {
            // An offer with a positive order id overrides the parity color; the archive check
            // below can override this in turn.
            view.setBackgroundColor(ContextCompat.getColor(context, R.color.light_green));
        }

        if (offer.isArchive()) {
            view.setBackgroundColor(ContextCompat.getColor(context, R.color.light_yellow));
        }
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return LayoutInflater.from(context).inflate(R.layout.activity_offer_list_row, parent, false);
    }
}
