/*
 * Turns a Bundle of product-list filters into a content-provider query and feeds the resulting
 * cursor into a single product cursor adapter. The loader framework calls onCreateLoader with the
 * bundle, then onLoadFinished swaps the cursor into the adapter and announces the new row count.
 * onLoaderReset detaches the cursor. The adapter is created once and survives loader restarts, so
 * a list bound to getAdapter stays valid while filters change.
 */
package ch.huber.storagemanager.activities.products.list;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;

import androidx.cursoradapter.widget.CursorAdapter;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import ch.huber.storagemanager.adapters.ProductCursorAdapter;
import ch.huber.storagemanager.events.Event;
import ch.huber.storagemanager.provider.ProductProvider;
import ch.huber.storagemanager.settings.Settings;

import java.util.ArrayList;
import java.util.List;

/**
 * Class which creates and manages the cursor adapter, loads the data in a background task and
 * handles the cursor
 */
public class ProductLoaderManager implements LoaderManager.LoaderCallbacks<Cursor> {

    private Context context;
    private CursorAdapter adapter;

    /**
     * Initialize the loader manager
     */
    public ProductLoaderManager(Context context) {
        this.context = context;
        // Starts with no cursor, so the list is empty until onLoadFinished swaps one in. The false
        // flag turns off automatic requery, so new data arrives only through a loader restart.
        adapter = new ProductCursorAdapter(this.context, null, false);
    }

    public CursorAdapter getAdapter() {
        return adapter;
    }

    /**
     * Create the loader with the defined query parameters
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Each clause below appends its "?" placeholders and adds matching values to selectionArgs
        // in the same order, because the arguments are bound by position.
        String selection = "";
        List<String> selectionArgs = new ArrayList<String>();
        String sortOrder = "";

        if (args != null) {

            // Add search text
            if (args.getString("QUERY") != null) {

                // Ten columns are searched, so exactly ten arguments follow. For a query of "ab",
                // each argument is "%ab%", which matches any of these columns containing "ab".
                selection += "title LIKE ? "
                        + "OR description LIKE ? "
                        + "OR ean_code LIKE ? "
                        + "OR articleNr LIKE ? "
                        + "OR size LIKE ? "
                        + "OR color LIKE ? "
                        + "OR customAttr1 LIKE ? "
                        + "OR customAttr2 LIKE ? "
                        + "OR customAttr3 LIKE ? "
                        + "OR storagearea LIKE ?";

                selectionArgs.add("%" + args.getString("QUERY") + "%");
                selectionArgs.add("%" + args.getString("QUERY") + "%");
                selectionArgs.add("%" + args.getString("QUERY") + "%");
                selectionArgs.add("%" + args.getString("QUERY") + "%");
                selectionArgs.add("%" + args.getString("QUERY") + "%");
                selectionArgs.add("%" + args.getString("QUERY") + "%");
                selectionArgs.add("%" + args.getString("QUERY") + "%");
                selectionArgs.add("%" + args.getString("QUERY") + "%");
                selectionArgs.add("%" + args.getString("QUERY") + "%");
                selectionArgs.add("%" + args.getString("QUERY") + "%");

                // The parentheses keep later AND clauses applied to the whole OR group. Without
                // them, "… OR storagearea LIKE ? AND category = ?" would restrict only the last OR
                // term, because AND binds tighter than OR.
                selection = " ( " + selection + " ) ";
            }

            // add category if provided
            if (args.getLong("CATEGORY_ID") != 0) {

                // " AND " is added only after an earlier clause, so the selection never starts
                // with a dangling AND.
                if (!selection.isEmpty()) {
                    selection += " AND ";
                }

                selection += "category = ? ";
                // A missing key also reads as 0, so the category filter applies only for a nonzero
                // id.
                selectionArgs.add(String.valueOf(args.getLong("CATEGORY_ID")));
            }

            // add storage area id if provided
            if (args.getLong("STORAGE_AREA") != 0) {

                if (!selection.isEmpty()) {
                    selection += " AND ";
                }

                selection += "storagearea = ? ";
                selectionArgs.add(String.valueOf(args.getLong("STORAGE_AREA")));
            }

            // Filter only the items which are under the minimal stock level.
            // Add parameter WHERE stock <= minStockLevel to achieve that.
            // Either below or precisely reached
            if (args.getBoolean("FILTER_MIN_STOCK")) {

                if (!selection.isEmpty()) {
                    selection += " AND ";
                }
                selection += " ( ";

                // Ignore alert threshold if both values are 0 and if this setting is enabled
                // Otherwise products would be displayed instantly as soon as this alert is enabled
                if (Settings.isMinStockWarningExcludeZeroValues(context)) {
                    // With this setting on, a product is skipped only when both stock and minimum
                    // are zero. Stock 0 with minimum 0 is excluded, while stock 0 with minimum 5
                    // still matches stock <= minStockLevel.
                    selection += "(stock != ? OR minStockLevel != ? ) AND ";
                    selectionArgs.add(String.valueOf(0f));
                    selectionArgs.add(String.valueOf(0f));
                }

                selection += "stock <= minStockLevel";
                selection += " ) ";
            }

            // add archive condition if provided
            int archivePosition = args.getInt("ARCHIVE_POSITION", 0);
            // Position 0 or a missing key adds no archive filter. Position 1 selects archive = 1,
            // and any other positive position selects archive = 0.
            if (archivePosition > 0) {

                if (!selection.isEmpty()) {
                    selection += " AND ";
                }

                selection += "archive = ? ";
                if (archivePosition == 1) {
                    selectionArgs.add(String.valueOf(1));
                } else {
                    selectionArgs.add(String.valueOf(0));
                }
            }

            // Add sort order
            switch (args.getInt("SORT_POSITION", 0)) {
                // Position 4, and any position not listed here, leaves sortOrder empty, so the
                // title sort below applies.
                case 0:
                    sortOrder = "title COLLATE NOCASE ASC";
                    break;
                case 1:
                    sortOrder = "description COLLATE NOCASE ASC";
                    break;
                case 2:
                    sortOrder = "ean_code COLLATE NOCASE ASC";
                    break;
                case 3:
                    sortOrder = "articleNr COLLATE NOCASE ASC";
                    break;
                case 5:
                    sortOrder = "sale_price COLLATE NOCASE DESC";
                    break;
                case 6:
                    sortOrder = "stock COLLATE NOCASE DESC";
                    break;
                case 7:
                    sortOrder = "size COLLATE NOCASE ASC";
                    break;
                case 8:
                    sortOrder = "color COLLATE NOCASE ASC";
                    break;
            }
        }

        // Default sort order
        if (sortOrder.isEmpty()) {
            sortOrder = "title COLLATE NOCASE ASC";
        }

        // If no conditions are given, selection must be null
        if (selection.isEmpty()) {
            // A null selection means no WHERE clause, so every product is returned.
            selection = null;
        }

        // If no args, they must be null as well
        String[] selectionArgsArray = null;
        if (!selectionArgs.isEmpty()) {
            // The arguments stay null when no placeholder was added, so they always match the
            // selection.
            selectionArgsArray = selectionArgs.toArray(new String[selectionArgs.size()]);
        }

        CursorLoader loader = new CursorLoader(
                context,
                ProductProvider.CONTENT_URI,
                null,
                selection,
                selectionArgsArray,
                sortOrder
        );
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // swapCursor does not close the previous cursor. The loader owns the cursors it delivers
        // and closes them itself.
        adapter.swapCursor(data);
        // This runs after the swap, so the event carries the count of the newly loaded rows.
        Event.fireDataLoadedEvent(adapter.getCount());
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // The adapter drops its reference here, before the loader closes the cursor it delivered.
        adapter.swapCursor(null);
    }

}
