/*
 * Builds the cursor query for storage areas from a loader bundle and feeds each result into a
 * single StorageAreaCursorAdapter. The adapter is created at construction with no cursor, so a
 * list can bind it before any data arrives. The selection is assembled from the optional "QUERY"
 * and "STORAGE_ID" entries, and rows are sorted by name, ignoring case. Finished loads replace the
 * adapter's cursor, and a reset clears it.
 */
package ch.huber.storagemanager.activities.storageareas.list;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;

import androidx.cursoradapter.widget.CursorAdapter;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import ch.huber.storagemanager.adapters.StorageAreaCursorAdapter;
import ch.huber.storagemanager.provider.StorageAreaProvider;

import java.util.ArrayList;
import java.util.List;

/**
 * LoaderManager for {@link ch.huber.storagemanager.activities.storageareas.list.StorageAreaListFragment}
 */
public class StorageAreaLoaderManager implements LoaderManager.LoaderCallbacks<Cursor> {
    private Context context;
    private CursorAdapter adapter;

    public StorageAreaLoaderManager(Context context) {
        this.context = context;
        // Created empty so getAdapter works right after construction. Data comes later through
        // swapCursor.
        adapter = new StorageAreaCursorAdapter(this.context, null, false);
    }

    public CursorAdapter getAdapter() {
        return adapter;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
        String query = null;
        String selection = "";
        long storageId = 0;
        List<String> args = new ArrayList<>();

        // For example, QUERY "box" with STORAGE_ID 3 gives " ( name LIKE ? ) AND storageId = ? "
        // with args ["%box%", "3"].
        if (bundle != null) {
            if (bundle.getString("QUERY") != null) {
                query = bundle.getString("QUERY");
                selection += " ( name LIKE ? ) ";
                args.add("%" + query + "%");
            }

            // A storage id of 0 adds no storage condition, so areas of all storages are loaded.
            if (bundle.getLong("STORAGE_ID") != 0) {
                if (!selection.isEmpty()) {
                    selection += " AND ";
                }
                storageId = bundle.getLong("STORAGE_ID");
                selection += "storageId = ? ";
                args.add(String.valueOf(storageId));
            }

            int sortPosition = bundle.getInt("SORT_POSITION", 0);
        }
        // With no conditions, both selection and args are passed as null, and every row is
        // returned.
        if (selection.isEmpty()) {
            selection = null;
        }
        String[] argsStr = null;
        if (!args.isEmpty()) {
            argsStr = args.toArray(new String[args.size()]);
        }

        return new CursorLoader(context, StorageAreaProvider.CONTENT_URI, null, selection, argsStr, "name COLLATE NOCASE ASC");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // swapCursor does not close the previous cursor, which stays with the loader that produced
        // it.
        adapter.swapCursor(cursor);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> cursorLoader) {
        // The adapter drops its reference before the loader's cursor is released.
        adapter.swapCursor(null);
    }
}
