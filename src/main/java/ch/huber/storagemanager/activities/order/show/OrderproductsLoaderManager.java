/*
 * Connects a CursorLoader over the order product content provider to a cursor adapter. The adapter
 * starts with no cursor, each finished load swaps the new cursor in, and a reset clears it. Rows
 * are sorted by position, and the query is limited to one order only when the bundle carries an
 * orderId above 0; otherwise all rows load.
 */
package ch.huber.storagemanager.activities.order.show;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;

import androidx.cursoradapter.widget.CursorAdapter;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import ch.huber.storagemanager.adapters.OrderproductCursorAdapter;
import ch.huber.storagemanager.provider.OrderproductProvider;

public class OrderproductsLoaderManager implements LoaderManager.LoaderCallbacks<Cursor> {

    private CursorAdapter adapter;
    private Context context;

    public OrderproductsLoaderManager(Context context){
        this.context = context;
        this.adapter = new OrderproductCursorAdapter(context, null, false);
    }

    public CursorAdapter getAdapter() {
        return adapter;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {

        String where = null;
        if(args != null && args.getLong("orderId") > 0){
            where = "order_nr=" + args.getLong("orderId");
        }

        return new CursorLoader(context,
            OrderproductProvider.CONTENT_URI,
            null,
            where,
            null,
            "position ASC");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // swapCursor returns the previous cursor without closing it, and the loader closes its own
        // old cursors.
        adapter.swapCursor(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        adapter.swapCursor(null);
    }
}
