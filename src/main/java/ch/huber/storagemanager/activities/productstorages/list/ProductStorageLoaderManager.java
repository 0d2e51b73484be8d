package ch.huber.storagemanager.activities.productstorages.list;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;

import androidx.cursoradapter.widget.CursorAdapter;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import ch.huber.storagemanager.adapters.ProductStorageCursorAdapter;
import ch.huber.storagemanager.provider.ProductStorageAreaProvider;

import java.util.ArrayList;
import java.util.List;

/**
 * Class which creates and manages the cursor adapter, loads the data in a background task and
 * handles the cursor
 */
public class ProductStorageLoaderManager implements LoaderManager.LoaderCallbacks<Cursor> {

    private Context context;
    private CursorAdapter adapter;

    /**
     * Initialize the loader manager
     */
    public ProductStorageLoaderManager(Context context) {
        this.context = context;
        // The adapter starts without a cursor and shows no rows until onLoadFinished swaps one in.
        // The false flag turns off auto-requery.
        adapter = new ProductStorageCursorAdapter(this.context, null, false);
    }

    public CursorAdapter getAdapter() {
        return adapter;
    }

    /**
     * Create the loader with the defined query parameters
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        String selection = "";
        List<String> selectionArgs = new ArrayList<String>();
        String sortOrder = "";

        if (args != null) {

            // Search text is not used for filtering
            if (args.getString("QUERY") != null) {

            }

            // add product id if provided
            if (args.getLong("PRODUCT_ID") != -1) {
                // The product filter uses -1 as "none", unlike the storage area filter, which uses
                // 0. This is the first condition, so no AND is needed before it.
                selection += "productId = ? ";
                selectionArgs.add(String.valueOf(args.getLong("PRODUCT_ID")));
            }

            // add storage area id if provided
            if (args.getLong("STORAGE_AREA_ID") != 0) {

                // The AND is only added when the product condition came first.
                if (!selection.isEmpty()) {
                    selection += " AND ";
                }

                selection += "storageAreaId = ? ";
                selectionArgs.add(String.valueOf(args.getLong("STORAGE_AREA_ID")));
            }

            // Only the default sort order is supported
            switch (args.getInt("SORT_POSITION", 0)) {

            }
        }

        // Default sort order
        if (sortOrder.isEmpty()) {
            // storageAreaId holds numbers, so NOCASE has no effect and rows sort by id in
            // ascending order.
            sortOrder = "storageAreaId COLLATE NOCASE ASC";
        }

        // If no conditions are given, selection must be null
        if (selection.isEmpty()) {
            // A null selection returns every product storage row.
            selection = null;
        }

        // If no args, they must be null as well
        String[] selectionArgsArray = null;
        if (!selectionArgs.isEmpty()) {
            selectionArgsArray = selectionArgs.toArray(new String[selectionArgs.size()]);
        }

        CursorLoader loader = new CursorLoader(
                context,
                ProductStorageAreaProvider.CONTENT_URI,
                null,
                selection,
                selectionArgsArray,
                sortOrder
        );
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // This only swaps the cursor. No data-loaded event is fired here.
        adapter.swapCursor(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        adapter.swapCursor(null);
    }

}
