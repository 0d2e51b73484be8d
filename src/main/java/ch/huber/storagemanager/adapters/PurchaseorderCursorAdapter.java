/*
 * Binds purchase orders to list rows that show number, date, supplier and total with currency. For
 * each row, bindView queries the order's line items to learn whether every one is booked, and then
 * picks a background. Rows alternate transparent and white by position. Light green replaces the
 * stripe when all items are booked, and light yellow replaces both when the order is archived.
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
import ch.huber.storagemanager.database.models.PurchaseOrder;
import ch.huber.storagemanager.database.models.PurchaseOrderProduct;
import ch.huber.storagemanager.helper.formats.DateTimeFormatHelper;
import ch.huber.storagemanager.helper.tables.DBPurchaseOrderProduct;
import ch.huber.storagemanager.helper.utils.UtilsHelper;

import java.text.DecimalFormat;
import java.util.List;

public class PurchaseorderCursorAdapter extends CursorAdapter {

    public PurchaseorderCursorAdapter(Context context, Cursor cursor, boolean flags) {
        super(context, cursor, flags);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        TextView poNrTextview = (TextView) view.findViewById(R.id.purchaseorder_list_row_number_textview);
        TextView poDateTextview = (TextView) view.findViewById(R.id.purchaseorder_list_row_date_textview);
        TextView poSupplierTextview = (TextView) view.findViewById(R.id.purchaseorder_list_row_supplier_textview);
        TextView poPriceTextview = (TextView) view.findViewById(R.id.purchaseorder_list_row_price_total_textview);

        PurchaseOrder purchaseOrder = new PurchaseOrder(cursor);
        // The line items are selected by passing the order's id as the purchaseorder_nr argument,
        // which costs one query for each bound row.
        List<PurchaseOrderProduct> purchaseOrderProducts = DBPurchaseOrderProduct.query(context, "purchaseorder_nr=?", new String[] {String.valueOf(purchaseOrder.getId())}, null);

        // Starts true, so an order with no line items counts as fully booked and turns green.
        boolean allBooked = true;

        for (PurchaseOrderProduct purchaseOrderProduct : purchaseOrderProducts) {
            // A booked transaction number of zero or less marks an unbooked item, and the first
            // such item ends the loop.
            if (purchaseOrderProduct.getBookedTransactionNr() <= 0) {
                allBooked = false;
                break;
            }
        }

        // Even positions such as 0 and 2 get transparent and odd ones get white; the color is set
        // on every bind because a recycled view keeps the previous row's background.
        if (cursor.getPosition() % 2 == 0) {
            view.setBackgroundColor(ContextCompat.getColor(context, R.color.transparent));
        } else {
            view.setBackgroundColor(ContextCompat.getColor(context, R.color.white));
        }

        if (allBooked) {
            view.setBackgroundColor(ContextCompat.getColor(context, R.color.light_green));
        }

        // Checked last, so an archived order shows yellow even when all its items are booked.
        if (purchaseOrder.isArchive()) {
            view.setBackgroundColor(ContextCompat.getColor(context, R.color.light_yellow));
        }

        poNrTextview.setText("Nr. " + purchaseOrder.getPurchaseorderNr());
        poDateTextview.setText(DateTimeFormatHelper.getDate(purchaseOrder.getDate()));
        // Passes the supplier name, zip code and city to the address helper, with ", " as
        // separator and empty strings in the other slots.
        poSupplierTextview.setText(UtilsHelper.getAddress(", ", purchaseOrder.getSupplierName(), "", "", purchaseOrder.getSupplierZip(), purchaseOrder.getSupplierCity(), ""));
        // The total always has two decimals, so 12.5 becomes 12.50 followed by the currency; the
        // decimal separator follows the default locale.
        poPriceTextview.setText(new DecimalFormat("0.00").format(purchaseOrder.getTotal()) + " " + purchaseOrder.getCurrency());
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(context);
        return inflater.inflate(R.layout.activity_purchaseorder_list_row, parent, false);
    }
}
