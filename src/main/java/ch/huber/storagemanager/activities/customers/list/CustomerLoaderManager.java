/*
 * Turns a query bundle from CustomerListFragment into a CursorLoader over CustomerProvider and
 * feeds each resulting cursor into one CustomerCursorAdapter. The fragment attaches getAdapter()
 * to its ListView once and afterwards only restarts the loader; onLoadFinished swaps new cursors
 * in and onLoaderReset clears them.
 */
package ch.huber.storagemanager.activities.customers.list;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;

import androidx.cursoradapter.widget.CursorAdapter;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import ch.huber.storagemanager.adapters.CustomerCursorAdapter;
import ch.huber.storagemanager.provider.CustomerProvider;

import java.util.ArrayList;
import java.util.List;

public class CustomerLoaderManager implements LoaderManager.LoaderCallbacks<Cursor> {

    // Fields
    private Context context;
    private CursorAdapter adapter;

    public CustomerLoaderManager(Context context) {
        this.context = context;
        // The adapter starts with no cursor, so the list is empty until the first onLoadFinished.
        this.adapter = new CustomerCursorAdapter(this.context, null, false);
    }

    public CursorAdapter getAdapter() {
        return this.adapter;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        String selection = "";
        List<String> selectionArgs = new ArrayList<>();
        String sortOrder = "";
        if (args != null) {
            if (args.getString("QUERY") != null) {
                // The same wildcard pattern is bound once per LIKE placeholder, four in all; for
                // example "bern" becomes "%bern%" for company_name, street, zip and city.
                selectionArgs.add("%" + args.getString("QUERY") + "%");
                selectionArgs.add("%" + args.getString("QUERY") + "%");
                selectionArgs.add("%" + args.getString("QUERY") + "%");
                selectionArgs.add("%" + args.getString("QUERY") + "%");
                selection = " ( company_name LIKE ? OR street LIKE ? OR zip LIKE ? OR city LIKE ? ) ";
            }
            // A position of 0 or a missing key adds no archive condition.
            if (args.getInt("ARCHIVE_POSITION", 0) > 0) {
                if (!selection.isEmpty()) {
                    selection += " AND ";
                }
                // Its value is appended after the four search arguments, matching the placeholder
                // order in selection.
                selection += "archive = ? ";

                // 0 - All, 1 - Archive, 2 - Active
                if (args.getInt("ARCHIVE_POSITION") == 1) {
                    selectionArgs.add(String.valueOf(1));
                } else {
                    selectionArgs.add(String.valueOf(0));
                }
            }
            // Any position outside 0 to 3 leaves sortOrder empty, so the default below applies.
            switch (args.getInt("SORT_POSITION", 0)) {
                case 0: // Name
                    sortOrder = "company_name COLLATE NOCASE ASC";
                    break;
                case 1: // Customer number
                    sortOrder = "customer_number COLLATE NOCASE ASC";
                    break;
                case 2: // Zip code
                    sortOrder = "zip COLLATE NOCASE ASC";
                    break;
                case 3: // City
                    sortOrder = "city COLLATE NOCASE ASC";
                    break;
            }
        }
        if (sortOrder.isEmpty()) {
            sortOrder = "company_name COLLATE NOCASE ASC";
        }
        if (selection.isEmpty()) {
            // An empty filter becomes null so the provider gets no WHERE clause;
            // selectionArgsArray likewise stays null when no arguments were added.
            selection = null;
        }
        String[] selectionArgsArray = null;
        if (!selectionArgs.isEmpty()) {
            selectionArgsArray = new String[selectionArgs.size()];
            selectionArgsArray = selectionArgs.toArray(selectionArgsArray);
        }
        return new CursorLoader(context, CustomerProvider.CONTENT_URI, null, selection, selectionArgsArray, sortOrder);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // swapCursor does not close the previous cursor, since the loader manages cursor
        // lifetimes.
        adapter.swapCursor(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Releases the adapter's reference before the loader's cursor is closed.
        adapter.swapCursor(null);
    }
}
