/*
 * Builds the database query for the transaction list from optional search, filter and sort keys in
 * a Bundle, and feeds the result into a TransactionCursorAdapter. A LoaderManager calls
 * onCreateLoader with the bundle. That returns a CursorLoader on the transaction provider's
 * content URI. The loader's cursor then reaches the adapter through onLoadFinished, and the
 * adapter is cleared again in onLoaderReset. Callers take the adapter from getAdapter for their
 * list view, so the rows and the loader stay tied through this one shared adapter instance.
 */
package ch.huber.storagemanager.activities.transactions;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;

import androidx.cursoradapter.widget.CursorAdapter;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import ch.huber.storagemanager.adapters.TransactionCursorAdapter;
import ch.huber.storagemanager.provider.TransactionProvider;

import java.util.ArrayList;
import java.util.List;

public class TransactionLoaderManager implements LoaderManager.LoaderCallbacks<Cursor> {
    private Context          context;
    private CursorAdapter    adapter;

    public TransactionLoaderManager(Context context) {
        this.context = context;
        // The adapter starts with a null cursor and autoRequery off, so the list stays empty until
        // the first onLoadFinished hands it a cursor.
        adapter = new TransactionCursorAdapter(this.context, null, false);
    }

    public CursorAdapter getAdapter() {
        return adapter;
    }

    // ===== Transaction Loader ====================================================================

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
        // ===== selection, selection args and sort order ==========================================
        String   selection     = "";
        // Arguments are appended in the same order as the ? placeholders are added to the
        // selection, so each filter block must add its clause and its argument together to keep
        // them aligned.
        List<String> selectionArgs = new ArrayList<>();
        String   sortOrder     = "";

        // ===== check for search / filter parameter ===============================================
        if(bundle != null) {
            // generic search query
            if(bundle.getString("QUERY") != null) {
                // The % wildcards on both sides make this a substring match, so a query of 12
                // matches any quantityNew value containing 12.
                selectionArgs.add("%" + bundle.getString("QUERY") + "%");
                String searchQuery = " ( quantityNew LIKE ? ) ";
                selection += searchQuery;
            }
            // product
            if(bundle.getLong("PRODUCT_ID") != 0) {
                // Bundle.getLong returns 0 for a missing key, so an absent id skips the filter.
                // Every clause after the first is joined with AND.
                if(!selection.isEmpty()) {
                    selection += " AND ";
                }
                selection += "product = ? ";
                selectionArgs.add(String.valueOf(bundle.getLong("PRODUCT_ID")));
            }
            // product storage area
            if(bundle.getLong("PRODUCT_STORAGE_AREA_ID") != 0) {
                if(!selection.isEmpty()) {
                    selection += " AND ";
                }
                selection += "productStorageArea = ? ";
                selectionArgs.add(String.valueOf(bundle.getLong("PRODUCT_STORAGE_AREA_ID")));
            }
            // filter by type
            if(bundle.getInt("FILTER") > 0) {
                if(!selection.isEmpty()) {
                    selection += " AND ";
                }
                // Filter values 1, 2 and 3 are each bound as the same number in text form. A value
                // of 0 or below skips the type clause entirely.
                selection += "type = ? ";
                int filterType = bundle.getInt("FILTER");
                switch(filterType) {
                    case 1:
                        selectionArgs.add(String.valueOf(1));
                        break;
                    case 2:
                        selectionArgs.add(String.valueOf(2));
                        break;
                    case 3:
                        selectionArgs.add(String.valueOf(3));
                        break;
                    default:
                        break;
                }
            }
            // filter by customer
            if(bundle.getLong("CUSTOMER_ID") != 0) {
                if(!selection.isEmpty()) {
                    selection += " AND ";
                }
                selection += "customer = ? ";
                selectionArgs.add(String.valueOf(bundle.getLong("CUSTOMER_ID")));
            }
            // filter by supplier
            if(bundle.getLong("SUPPLIER_ID") != 0) {
                if(!selection.isEmpty()) {
                    selection += " AND ";
                }
                selection += "supplier = ? ";
                selectionArgs.add(String.valueOf(bundle.getLong("SUPPLIER_ID")));
            }
            // filter by order
            if(bundle.getLong("ORDER_ID") != 0) {
                if(!selection.isEmpty()) {
                    selection += " AND ";
                }
                selection += "order_nr = ? ";
                selectionArgs.add(String.valueOf(bundle.getLong("ORDER_ID")));
            }
            // filter by orderproduct
            if(bundle.getLong("ORDERPRODUCT_ID") != 0) {
                if(!selection.isEmpty()) {
                    selection += " AND ";
                }
                selection += "orderproduct = ? ";
                selectionArgs.add(String.valueOf(bundle.getLong("ORDERPRODUCT_ID")));
            }

            // ===== sorting ===================================================================
            switch(bundle.getInt("SORT_POSITION", 0)) {
                // SORT_POSITION defaults to 0 when absent, which sorts the newest timestamp first.
                case 0: // time
                    sortOrder = "timestamp COLLATE NOCASE DESC";
                    break;
                case 1: // action
                    sortOrder = "type COLLATE NOCASE ASC";
                    break;
                case 2: // quantity
                    sortOrder = "quantityNew COLLATE NOCASE DESC";
                    break;
                default: // default sorting
                    break;
            }
        }

        // ===== fill default sort order ===============================================================
        if(sortOrder.isEmpty()) {
            // Also covers a null bundle and unknown sort positions, so the query is always sorted
            // by time descending unless another order was chosen.
            sortOrder = "timestamp COLLATE NOCASE DESC";
        }
        // ===== selection and selection args ===========================================================
        if(selection.isEmpty()) {
            // A null selection means no WHERE clause, so the provider returns every transaction.
            selection = null;
        }
        // Example: QUERY "ab" with PRODUCT_ID 5 gives selection " ( quantityNew LIKE ? ) AND
        // product = ? " and arguments ["%ab%", "5"]. With no filters, the arguments are null
        // rather than an empty array.
        String[] selectionArgumentsArray = (selectionArgs.isEmpty()) ? null : selectionArgs.toArray(new String[selectionArgs.size()]);
        // A null projection requests all columns from the provider.
        return new CursorLoader(context, TransactionProvider.CONTENT_URI, null, selection, selectionArgumentsArray, sortOrder);
    }

    /**
     * CursorAdapter.swapCursor does not close the previous cursor. The loader keeps ownership of
     * the cursors it delivers and closes them itself.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // new cursor is ready set it to adapter
        adapter.swapCursor(cursor);
    }

    /**
     * Drops the adapter's reference before the loader closes its cursor, so the list never reads
     * from a closed cursor.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // loader has reset - just set null here
        adapter.swapCursor(null);
    }
}
