/*
 * Drives the transaction list, whose rows load through a loader off the main thread, so each check
 * first polls until the adapter holds the expected number of rows. Every test starts with
 * openListOfThreeTransactions, which fills the shared fields and books three transactions with
 * rising timestamps. It then checks that a tap opens the transaction, that the filter and sort
 * dialogs change the rows, and that deleting from the context menu removes a row and restores the
 * stock.
 */
package ch.huber.storagemanager.movements;

import android.content.Intent;
import android.view.ContextMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import ch.huber.storagemanager.R;
import ch.huber.storagemanager.activities.transactions.TransactionActivity;
import ch.huber.storagemanager.activities.transactions.TransactionListActivity;
import ch.huber.storagemanager.database.models.Product;
import ch.huber.storagemanager.database.models.ProductStorageArea;
import ch.huber.storagemanager.database.models.Transaction;
import ch.huber.storagemanager.helper.product.ProductStockHelper;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class TransactionListTest extends MovementsTestCase {

    /**
     * Set by openListOfThreeTransactions and read by the helpers and tests after it.
     */
    private TransactionListActivity activity;
    private ListView list;
    private Transaction incoming;
    private Transaction outgoing;
    private Product hammer;

    private void openListOfThreeTransactions() throws Exception {
        hammer = product("Hammer", "4000000000011");
        ProductStorageArea shelf = link(hammer, defaultArea());
        incoming = booking(shelf, Transaction.TRANSACTION_INCOMING, 10, 1000);
        outgoing = booking(shelf, Transaction.TRANSACTION_OUTGOING, 3, 2000);
        // Timestamps 1000, 2000 and 3000 make the newest-first order the nails inventory, then the
        // hammer outgoing, then the hammer incoming.
        booking(link(product("Nails", "4000000000022"), defaultArea()), Transaction.TRANSACTION_INVENTORY, 50, 3000);
        // The bookings bypass the screens, so the hammer's stock is recalculated to 10 − 3 = 7.
        ProductStockHelper.calculate(context, hammer);

        activity = Robolectric.buildActivity(TransactionListActivity.class).setup().get();
        list = activity.findViewById(R.id.transaction_list);
        awaitRows(3);
    }

    /** Loaders query on a background thread: wait until the list holds COUNT rows. */
    private void awaitRows(int count) throws Exception {
        // Up to 100 rounds of 50 ms, about five seconds; each round idles the main looper so
        // finished loads reach the adapter. After that the assertion fails and shows the actual
        // count.
        for (int i = 0; i < 100 && list.getAdapter().getCount() != count; i++) {
            Thread.sleep(50);
            idle();
        }
        assertEquals(count, list.getAdapter().getCount());
    }

    private String rowText(int position, int id) {
        // A null convertView makes the adapter build a fresh row from the current data.
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private void choose(int position) {
        // The filter and sort dialogs list their options in a ListView, which is searched for in
        // the whole window of the newest dialog.
        ListView items = findListView(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        // No row view is passed, and the position doubles as the item id.
        items.performItemClick(null, position, position);
        idle();
    }

    private static ListView findListView(View view) {
        // Returns the first ListView found depth-first, or null when the tree has none, in which
        // case choose throws.
        if (view instanceof ListView) return (ListView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView found = findListView(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The list shows every booking, newest first, and a tap opens the transaction. */
    @Test
    public void listShowsTheTransactionsAndOpensOne() throws Exception {
        openListOfThreeTransactions();

        // Row 0 is the newest booking, the nails inventory at 3000; row 1 is the hammer outgoing
        // at 2000.
        assertEquals("Inventory", rowText(0, R.id.transaction_list_row_type_textview));
        assertEquals("Hammer", rowText(1, R.id.transaction_list_row_product_textview));
        // The adapter's item id is the transaction id, which the started screen receives as
        // "transactionId".
        list.performItemClick(null, 1, list.getAdapter().getItemId(1));

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(TransactionActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(outgoing.getId(), started.getLongExtra("transactionId", 0));
    }

    /** The filter keeps one type; the sort by quantity puts the largest first. */
    @Test
    public void filterAndSortNarrowAndOrderTheList() throws Exception {
        openListOfThreeTransactions();

        shadowOf(activity).clickMenuItem(R.id.transaction_list_optionsmenu_filter);
        // Option 1 leaves only the hammer's incoming booking.
        choose(1);
        awaitRows(1);
        assertEquals("Incoming", rowText(0, R.id.transaction_list_row_type_textview));

        shadowOf(activity).clickMenuItem(R.id.transaction_list_optionsmenu_filter);
        // Option 0 brings all three rows back.
        choose(0);
        awaitRows(3);
        shadowOf(activity).clickMenuItem(R.id.transaction_list_optionsmenu_sort);
        // Option 2 sorts by quantity: nails 50, incoming 10, outgoing 3. The row count stays 3, so
        // awaitRows cannot tell when the sorted rows have arrived.
        choose(2);
        // the sorted query replaces rows of the same count: wait for its order
        for (int i = 0; i < 100 && list.getAdapter().getItemId(1) != incoming.getId(); i++) {
            Thread.sleep(50);
            idle();
        }
        assertEquals("Nails", rowText(0, R.id.transaction_list_row_product_textview));
        // The incoming booking of 10 is second, after the nails inventory of 50.
        assertEquals(incoming.getId(), list.getAdapter().getItemId(1));
    }

    /** A long press deletes a transaction; the row goes and the stock follows. */
    @Test
    public void contextMenuDeleteRemovesTheRowAndUpdatesTheStock() throws Exception {
        openListOfThreeTransactions();
        assertEquals(7f, stock(hammer), 0);

        // No real long press happens, so the menu info a long press on row 1 would carry is built
        // by hand with the outgoing's id and handed out by the menu item below.
        final ContextMenu.ContextMenuInfo pressedRow = new AdapterView.AdapterContextMenuInfo(null, 1, outgoing.getId());
        activity.onContextItemSelected(new RoboMenuItem(R.id.transaction_list_contextmenu_delete) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return pressedRow;
            }
        });
        // The delete asks for confirmation first; confirming removes the transaction.
        confirm();

        awaitRows(2);
        // Removing the outgoing of 3 brings the hammer from 7 back to 10.
        assertEquals(10f, stock(hammer), 0);
    }
}
