/*
 * Loader callbacks that own the list's CursorAdapter. onCreateLoader builds a CursorLoader on the
 * category provider URI, optionally filtered by the "QUERY" text and sorted by title without
 * regard to case. Finished cursors are swapped into the adapter, and a reset swaps in null. The
 * adapter starts with no cursor, so the list is empty until the first load completes.
 */
package ch.huber.storagemanager.activities.productcategories.list;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;

import androidx.cursoradapter.widget.CursorAdapter;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import ch.huber.storagemanager.adapters.ProductCategoryCursorAdapter;
import ch.huber.storagemanager.provider.ProductcategoryProvider;

public class ProductCategoryLoaderManager implements LoaderManager.LoaderCallbacks<Cursor> {
    private Context context;
    private CursorAdapter adapter;

    public ProductCategoryLoaderManager(Context ctx) {
        this.context = ctx;
        // No initial cursor and auto-requery off; data arrives only through onLoadFinished.
        adapter = new ProductCategoryCursorAdapter(context, null, false);
    }

    public CursorAdapter getAdapter() {
        return adapter;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
        String selection = null;
        String[] selectionArgs = null;
        // Example: QUERY "box" becomes "%box%", matching rows whose title or description contains
        // "box"; the same pattern fills both placeholders.
        if (bundle != null && bundle.getString("QUERY") != null) {
            // search text is bound as argument, never concatenated into the SQL
            selection = "title LIKE ? OR description LIKE ?";
            String pattern = "%" + bundle.getString("QUERY") + "%";
            selectionArgs = new String[]{pattern, pattern};
        }

        // A null projection requests all columns.
        return new CursorLoader(
                context,
                ProductcategoryProvider.CONTENT_URI,
                null,
                selection, selectionArgs,
                "title COLLATE NOCASE ASC"
        );
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // swapCursor does not close the previous cursor; the loader manages the cursors it
        // delivers.
        adapter.swapCursor(cursor);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the adapter's reference before the loader releases the old cursor.
        adapter.swapCursor(null);
    }
}
