/*
 * Turns a query bundle into a selection, selection arguments and sort order for a CursorLoader on
 * OfferProvider.CONTENT_URI, and passes the loaded cursor to an OfferCursorAdapter. The activity
 * shows getAdapter() in its list and restarts the loader with new bundles; onLoadFinished swaps
 * each new cursor into the adapter and onLoaderReset swaps in null. The text search also queries
 * customers through DBCustomer so offers can match by customer fields.
 */
package ch.huber.storagemanager.activities.offer.list;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cursoradapter.widget.CursorAdapter;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import ch.huber.storagemanager.adapters.OfferCursorAdapter;
import ch.huber.storagemanager.database.models.Customer;
import ch.huber.storagemanager.helper.tables.DBCustomer;
import ch.huber.storagemanager.provider.OfferProvider;

import java.util.ArrayList;
import java.util.List;

public class OfferLoaderManager implements LoaderManager.LoaderCallbacks<Cursor> {
    private CursorAdapter adapter;
    private Context context;

    public OfferLoaderManager(Context context) {
        this.context = context;
        // Created without a cursor; rows arrive only through onLoadFinished.
        adapter = new OfferCursorAdapter(this.context, null, false);
    }

    public CursorAdapter getAdapter() {
        return adapter;
    }

    @NonNull
    @Override
    public Loader<Cursor> onCreateLoader(int id, @Nullable Bundle args) {
        // QUERY holds the selection arguments and stays null when the selection has no
        // placeholders.
        String[] QUERY = null;
        String selection = "";
        List<String> list = new ArrayList<>();
        String sortOrder = "";

        if(args != null) {
            if (args.getString("QUERY") != null) {
                // One pattern for each of the offer_number and total placeholders below; entries
                // in list must follow the order of the ? marks in selection.
                list.add("%" + args.getString("QUERY") + "%");
                list.add("%" + args.getString("QUERY") + "%");

                selection += " ( ";
                selection += "offer_number LIKE ? ";
                selection += " OR total LIKE ? ";

                // Customers whose company name, city or zip contain the text are found first, and
                // each adds an OR customer = ? clause. Example: text "Bern" matching customers 4
                // and 9 gives "( offer_number LIKE ? OR total LIKE ? OR customer = ? OR customer =
                // ? )" with arguments "%Bern%", "%Bern%", "4", "9".
                List<Customer> customers = DBCustomer.query(context, "company_name LIKE ? OR city LIKE ? OR zip LIKE ?", new String[] {"%" + args.getString("QUERY") + "%", "%" + args.getString("QUERY") + "%", "%" + args.getString("QUERY") + "%"}, null);
                for (Customer c : customers) {
                    selection += " OR customer = ? ";
                    list.add(String.valueOf(c.getId()));
                }
                selection += " ) ";
            }

            // Joined with AND, so the customer limit applies to the whole parenthesized search
            // group.
            if(args.getLong("customerId") > 0) {
                if (!selection.isEmpty())
                    selection += " AND ";

                selection += "customer = ? ";
                list.add(String.valueOf(args.getLong("customerId")));
            }

            int archiveSelection = args.getInt("ARCHIVE_POSITION", 0);
            // 0 means no archive filter, 1 adds archive = 1 and any other positive value adds
            // archive = 0.
            if(archiveSelection > 0) {
                if (!selection.isEmpty())
                    selection += " AND ";
                selection += "archive = ? ";

                if(archiveSelection == 1) {
                    list.add(String.valueOf(1));
                } else {
                    list.add(String.valueOf(0));
                }
            }

            // Positions outside 0 to 3 leave sortOrder empty and fall back to date DESC below, as
            // do null args.
            switch (args.getInt("SORT_POSITION", 0)) {
                case 0:
                    sortOrder = "date DESC";
                    break;
                case 1:
                    sortOrder = "offer_number ASC";
                    break;
                case 2:
                    sortOrder = "total DESC";
                    break;
                case 3:
                    sortOrder = "order_id DESC";
                    break;
            }
        }

        if(sortOrder.isEmpty())
            sortOrder = "date DESC";

        // A null selection means no WHERE clause, so every offer is returned.
        if(selection.isEmpty())
            selection = null;

        if(!list.isEmpty())
            QUERY = list.toArray(new String[list.size()]);

        return new CursorLoader(context, OfferProvider.CONTENT_URI, null, selection, QUERY, sortOrder);
    }

    @Override
    public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor data) {
        adapter.swapCursor(data);
    }

    @Override
    public void onLoaderReset(@NonNull Loader<Cursor> loader) {
        // The adapter drops the cursor when the loader is reset so the list stops reading it.
        adapter.swapCursor(null);
    }
}
