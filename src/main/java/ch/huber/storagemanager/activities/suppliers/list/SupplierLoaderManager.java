/*
 * Turns the query bundle from SupplierListFragment into a CursorLoader on
 * SupplierProvider.CONTENT_URI and hands each loaded cursor to the SupplierCursorAdapter it
 * creates and exposes. The selection joins an optional LIKE search over four columns with an
 * optional archive filter, binding every value through ? placeholders. Sorting falls back to
 * company name when no known sort position is given.
 */
package ch.huber.storagemanager.activities.suppliers.list;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cursoradapter.widget.CursorAdapter;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import ch.huber.storagemanager.adapters.SupplierCursorAdapter;
import ch.huber.storagemanager.provider.SupplierProvider;

import java.util.ArrayList;
import java.util.List;

public class SupplierLoaderManager implements LoaderManager.LoaderCallbacks<Cursor> {

    private Context context;
    private CursorAdapter adapter;

    public SupplierLoaderManager(Context context) {
        this.context = context;
        adapter = new SupplierCursorAdapter(this.context, null, false);
    }

    public CursorAdapter getAdapter() {
        return adapter;
    }

    @NonNull
    @Override
    public Loader<Cursor> onCreateLoader(int i, @Nullable Bundle bundle) {
        // Both strings start empty so the emptiness checks below can choose the defaults.
        String selection = "";
        String sortOrder = "";

        List<String> selectionArgs = new ArrayList<>();

        if (bundle != null) {
            if (bundle.getString("QUERY") != null) {
                // Each of the four placeholders gets its own pattern; the query "Ber" adds "%Ber%"
                // four times.
                selection += " ( "
                        + "company_name" + " LIKE ? OR "
                        + "street" + " LIKE ? OR "
                        + "zip" + " LIKE ? OR "
                        + "city" + " LIKE ? "
                        + ")";
                selectionArgs.add("%" + bundle.getString("QUERY") + "%");
                selectionArgs.add("%" + bundle.getString("QUERY") + "%");
                selectionArgs.add("%" + bundle.getString("QUERY") + "%");
                selectionArgs.add("%" + bundle.getString("QUERY") + "%");
            }

            // Position 1 binds "1" and any higher position binds "0"; 0 or a missing key adds no
            // archive condition.
            int position = bundle.getInt("ARCHIVE_POSITION", 0);
            if (position > 0) {
                // AND is added only when a search clause already exists.
                if (!selection.isEmpty()) {
                    selection += " AND ";
                }
                selection += "archive" + " = ? ";
                if (position == 1) {
                    selectionArgs.add(String.valueOf(1));
                } else {
                    selectionArgs.add(String.valueOf(0));
                }
            }


            // Any position outside 0 to 3 leaves sortOrder empty, so the default below applies.
            switch (bundle.getInt("SORT_POSITION", 0)) {
                case 0:
                    sortOrder += "company_name" + " COLLATE NOCASE ASC";
                    break;
                case 1:
                    sortOrder += "supplier_number" + " COLLATE NOCASE ASC";
                    break;
                case 2:
                    sortOrder += "zip" + " COLLATE NOCASE ASC";
                    break;
                case 3:
                    sortOrder += "city" + " COLLATE NOCASE ASC";
                    break;
            }
        }

        if (sortOrder.isEmpty()) {
            sortOrder += "company_name" + " COLLATE NOCASE ASC";
        }
        // A null selection means no WHERE clause, so every supplier is returned.
        if (selection.isEmpty()) {
            selection = null;
        }

        // Null when there are no arguments, which matches the null-selection case. The argument
        // count always equals the number of ? marks: 0, 1, 4 or 5.
        String[] args = selectionArgs.isEmpty() ? null : selectionArgs.toArray(new String[selectionArgs.size()]);

        // A null projection requests all columns.
        return new CursorLoader(context, SupplierProvider.CONTENT_URI, null, selection, args, sortOrder);
    }

    @Override
    public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor cursor) {
        // swapCursor does not close the old cursor; the loader manages the lifetime of the cursors
        // it delivers.
        adapter.swapCursor(cursor);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // The adapter drops its reference before the loader closes the cursor.
        adapter.swapCursor(null);
    }
}
