/*
 * Builds the CursorLoader for the order list from a bundle of filters and feeds its results into
 * one OrderCursorAdapter that the activity attaches to its ListView. onCreateLoader turns the
 * QUERY, customerId, ARCHIVE_POSITION and SORT_POSITION keys into a selection with "?"
 * placeholders and a matching argument list, joins the filters with AND, and queries
 * OrderProvider. onLoadFinished and onLoaderReset swap cursors into the adapter, so it starts
 * empty and shows rows only after a load completes.
 */
package ch.huber.storagemanager.activities.order.list;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;

import androidx.cursoradapter.widget.CursorAdapter;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import ch.huber.storagemanager.adapters.OrderCursorAdapter;
import ch.huber.storagemanager.database.models.Customer;
import ch.huber.storagemanager.helper.tables.DBCustomer;
import ch.huber.storagemanager.provider.OrderProvider;

import java.util.ArrayList;
import java.util.List;

public class OrderLoaderManager implements LoaderManager.LoaderCallbacks<Cursor> {

    private Context context;
    private CursorAdapter adapter;

    public OrderLoaderManager(Context context) {
        this.context = context;
        // The adapter starts with no cursor, and false turns off its own requery, so new data
        // arrives only through the loader callbacks.
        adapter = new OrderCursorAdapter(context, null, false);
    }

    public CursorAdapter getAdapter() {
        return adapter;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        List<String> whereArgs = new ArrayList<>();
        String selection = "", sortOrder = "";

        if (args != null) {

            // The search text matches the order number, the total or any customer found by name, city or zip
            if (args.getString("QUERY") != null) {
                // Placeholders are filled by position, so these two arguments must be added before
                // the customer ids to match the two LIKE clauses.
                whereArgs.add("%" + args.getString("QUERY") + "%");
                whereArgs.add("%" + args.getString("QUERY") + "%");
                selection += " ( " + "order_number" + " LIKE ? " + " OR " + "total" + " LIKE ? ";
                // Matching customers are found while the loader is being built, and each one adds
                // an OR clause; for example, "Bern" matching customers 4 and 9 gives "(
                // order_number LIKE ? OR total LIKE ? OR customer = ? OR customer = ? )" with
                // arguments "%Bern%", "%Bern%", "4", "9".
                List<Customer> customers = DBCustomer.query(context, "company_name" + " LIKE ? OR " + "city" + " LIKE ? OR "
                                + "zip" + " LIKE ?",
                        new String[]{"%" + args.getString("QUERY") + "%", "%" + args.getString("QUERY") + "%", "%" + args.getString("QUERY") + "%"},
                        null
                );
                for (Customer customer : customers) {
                    selection += " OR " + "customer" + " = ? ";
                    whereArgs.add(String.valueOf(customer.getId()));
                }
                // The parentheses keep the OR group together, so the AND filters below apply to
                // the whole text match.
                selection += " ) ";
            }

            if (args.getLong("customerId") > 0L) {
                if (!selection.isEmpty()) {
                    selection += " AND ";
                }
                selection += "customer" + " = ? ";
                whereArgs.add(String.valueOf(args.getLong("customerId")));
            }

            int archiveSelection = args.getInt("ARCHIVE_POSITION", 0);
            if (archiveSelection > 0) {
                if (!selection.isEmpty()) {
                    selection += " AND ";
                }
                selection += "archive" + " = ? ";
                // Position 1 selects archived rows; any other positive position, such as 2,
                // selects rows with archive = 0.
                if (archiveSelection == 1) {
                    whereArgs.add(String.valueOf(1));
                } else whereArgs.add(String.valueOf(0));
            }

            // An unlisted position leaves sortOrder empty, and the fallback below then sorts by
            // date descending.
            switch (args.getInt("SORT_POSITION", 0)) {
                case 0:
                    sortOrder = "date" + " DESC";
                    break;
                case 1:
                    sortOrder = "order_number" + " ASC";
                    break;
                case 2:
                    sortOrder = "total" + " DESC";
                    break;
                case 3:
                    sortOrder = "completed" + " DESC";
                    break;
            }
        }
        if (sortOrder.isEmpty()) sortOrder = "date" + " DESC";
        // A null selection and null arguments make the loader query every order.
        if (selection.isEmpty()) selection = null;
        String[] whereArgsArray = whereArgs.isEmpty() ? null : whereArgs.toArray(new String[whereArgs.size()]);
        return new CursorLoader(context, OrderProvider.CONTENT_URI, null, selection, whereArgsArray, sortOrder);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // Swapping in the new cursor makes the adapter show the latest query result.
        adapter.swapCursor(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Clears the adapter so it stops using the cursor once the loader is reset.
        adapter.swapCursor(null);
    }
}
