/*
 * Builds a filtered and sorted query over purchase orders from a Bundle, runs it through a
 * CursorLoader against PurchaseorderProvider, and pushes each resulting cursor into a
 * CursorAdapter. The selection is assembled as text: an optional search group, then an optional
 * supplier filter, then an optional archive filter, joined by AND. Each "?" placeholder is added
 * in the same order as its value in selectionArgs. The bundle keys QUERY, supplierId,
 * ARCHIVE_POSITION and SORT_POSITION must match those written by the list activity.
 */
package ch.huber.storagemanager.activities.purchaseorder.list;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;

import androidx.cursoradapter.widget.CursorAdapter;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import ch.huber.storagemanager.adapters.PurchaseorderCursorAdapter;
import ch.huber.storagemanager.database.models.Supplier;
import ch.huber.storagemanager.helper.tables.DBSupplier;
import ch.huber.storagemanager.provider.PurchaseorderProvider;

import java.util.ArrayList;
import java.util.List;

public class PurchaseOrderLoaderManager implements LoaderManager.LoaderCallbacks<Cursor> {

    private Context context;
    /**
     * Starts with no cursor and holds whatever the loader last delivered.
     */
    private CursorAdapter adapter;


    /**
     * The adapter is created here with a null cursor, so the list stays empty until the first load
     * finishes.
     */
    public PurchaseOrderLoaderManager(Context context) {
        this.context = context;

        // create new adapter
        adapter = new PurchaseorderCursorAdapter(this.context, null, false);
    }

    public CursorAdapter getAdapter() {
        return adapter;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // query initialization
        String selection = "";
        List<String> selectionArgs = new ArrayList<>();
        String sortOrder = "";

        if (args != null) {
            // Example: query "ab" with one matching supplier of id 7 gives "( purchaseorder_number
            // LIKE ? OR total LIKE ? OR supplier = ? )" with args "%ab%", "%ab%", "7".
            if (args.getString("QUERY") != null) {
                selection += " ( " + "purchaseorder_number" + " LIKE ? "  + " OR " +
                        "total" + " LIKE ? ";

                selectionArgs.add("%" + args.getString("QUERY") + "%");
                selectionArgs.add("%" + args.getString("QUERY") + "%");

                // Search purchaseorder for the current supplier-query
                String querySupplier = "company_name" + " LIKE ? OR " + "city" + " LIKE ? OR " +
                        "zip" + " LIKE ?";
                // Runs a supplier lookup right here in onCreateLoader, so orders also match when
                // the text hits a supplier's company name, city or zip.
                List<Supplier> suppliers = DBSupplier.query(context,
                        querySupplier,
                        new String[]{"%" + args.getString("QUERY") + "%",
                                "%" + args.getString("QUERY") + "%",
                                "%" + args.getString("QUERY") + "%"},
                        null);

                // Adds one OR term and one argument per matching supplier; with no matches, only
                // the two LIKE terms remain.
                for (Supplier supplier : suppliers) {
                    // check for orders set to this supplier
                    selection += " OR " + "supplier" + " = ?";
                    selectionArgs.add(String.valueOf(supplier.getId()));
                }

                // The parentheses keep the OR group together, so the AND filters that follow apply
                // to the whole group.
                selection += " ) ";
            }

            // Example: with supplierId 3 after the search group, the text ends "... ) AND supplier
            // = ? " and "3" is appended to the args.
            if (args.getLong("supplierId") > 0) {
                if (!selection.isEmpty()) {
                    selection += " AND ";
                }

                // query for a supplier of the purchase order
                selection += "supplier" + " = ? ";
                selectionArgs.add(String.valueOf(args.getLong("supplierId")));
            }

            // Archive selection
            int archivePosition = args.getInt("ARCHIVE_POSITION", 0);
            // Position 0 adds no filter; 1 requires archive = 1, and any other position requires
            // archive = 0.
            if (archivePosition > 0) {
                if (!selection.isEmpty()) {
                    selection += " AND ";
                }

                selection += "archive" + " = ? ";
                if (archivePosition == 1) {
                    selectionArgs.add(String.valueOf(1));
                } else {
                    selectionArgs.add(String.valueOf(0));
                }
            }

            // get sorting
            int sortPosition = args.getInt("SORT_POSITION", 0);
            // Any position other than 0, 1 or 2 leaves sortOrder empty, and the default below then
            // sorts by date.
            switch (sortPosition) {
                case 0:
                    // sort by date, default
                    sortOrder = "date DESC";
                    break;
                case 1:
                    // sort by nr
                    sortOrder = "purchaseorder_number ASC";
                    break;
                case 2:
                    // sort by price
                    sortOrder = "total DESC";
                    break;
            }
        }

        // if no sort order is set, sort by date DESC
        sortOrder = sortOrder.isEmpty() ? "date DESC" : sortOrder;

        // if not empty, we set the selection parameters in the request
        selection = selection.isEmpty() ? null : selection;
        // An empty list becomes null, so the query runs with no selection arguments.
        String[] selectionArgsArray = !selectionArgs.isEmpty() ? selectionArgs.toArray(new String[selectionArgs.size()]) : null;

        return new CursorLoader(context,
                PurchaseorderProvider.CONTENT_URI, null, selection, selectionArgsArray, sortOrder);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // Shows the new cursor in the list; the CursorLoader keeps ownership of the cursors it
        // delivers.
        adapter.swapCursor(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the adapter's reference when the loader is reset, so it no longer reads a cursor
        // that is about to be closed.
        adapter.swapCursor(null);
    }
}
