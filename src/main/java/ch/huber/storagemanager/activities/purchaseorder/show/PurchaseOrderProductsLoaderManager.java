/*
 * Supplies the cursor adapter and loader callbacks for the purchase order line list.
 * onCreateLoader queries the line provider, sorted by position, for the order id passed in the
 * bundle; each finished cursor is swapped into the adapter, and a reset empties it.
 */
package ch.huber.storagemanager.activities.purchaseorder.show;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;

import androidx.cursoradapter.widget.CursorAdapter;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import ch.huber.storagemanager.adapters.PurchaseorderproductCursorAdapter;
import ch.huber.storagemanager.provider.PurchaseorderproductProvider;

public class PurchaseOrderProductsLoaderManager implements LoaderManager.LoaderCallbacks<Cursor> {

    private Context context;
    private CursorAdapter adapter;

    public PurchaseOrderProductsLoaderManager(Context context) {
        this.context = context;
        // The adapter starts with no cursor and shows nothing until the first load finishes.
        this.adapter = new PurchaseorderproductCursorAdapter(this.context, null, false);
    }

    public CursorAdapter getAdapter() {
        return this.adapter;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        String where = null;

        // With no bundle or an id of 0 or less, the filter stays null and lines of every order are
        // loaded.
        if (args != null && args.getLong("purchaseOrderId") > 0) {
            where = "purchaseorder_nr=" + args.getLong("purchaseOrderId");
        }

        return new CursorLoader(context, PurchaseorderproductProvider.CONTENT_URI, null, where, null, "position ASC");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        adapter.swapCursor(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the adapter's reference before the loader releases its cursor.
        adapter.swapCursor(null);
    }
}
