/*
 * Supplies offer product rows to a list. It owns an OfferproductCursorAdapter and, acting as the
 * loader callbacks, builds a CursorLoader over OfferproductProvider sorted by position. Each
 * finished cursor is swapped into the adapter. The adapter starts without a cursor and is emptied
 * again when the loader resets.
 */
package ch.huber.storagemanager.activities.offer.show;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;

import androidx.cursoradapter.widget.CursorAdapter;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import ch.huber.storagemanager.adapters.OfferproductCursorAdapter;
import ch.huber.storagemanager.provider.OfferproductProvider;

import java.util.ArrayList;
import java.util.List;

public class OfferproductsLoaderManager implements LoaderManager.LoaderCallbacks<Cursor> {

    private Context context;
    private CursorAdapter adapter;

    public OfferproductsLoaderManager(Context context) {
        this.context = context;
        adapter = new OfferproductCursorAdapter(this.context, null, false);
    }

    public CursorAdapter getAdapter() {
        return adapter;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // With a positive offerId the selection becomes "offer = ? " with the id as its argument,
        // e.g. 7 gives args ["7"]. Null args or an id of 0 or less leave the selection null, so
        // every row is loaded.
        String select = "";
        List<String> whereArgs = new ArrayList<>();
        if (args != null) {
            if (args.getLong("offerId") > 0) {
                whereArgs.add(String.valueOf(args.getLong("offerId")));
                select += "offer = ? ";
            }
        }

        // check for empty args
        if (select.isEmpty()) {
            select = null;
        }
        if (!whereArgs.isEmpty()) {
            String[] array = new String[whereArgs.size()];
            array = whereArgs.toArray(array);
            return new CursorLoader(context,
                    OfferproductProvider.CONTENT_URI,
                    null,
                    select,
                    array,
                    "position ASC");
        }

        return new CursorLoader(context,
                OfferproductProvider.CONTENT_URI,
                null,
                select,
                null,
                "position ASC");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // swapCursor hands the new cursor to the adapter without closing the old one, which stays
        // with the loader.
        adapter.swapCursor(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the adapter's reference before the loader closes the cursor.
        adapter.swapCursor(null);
    }
}
