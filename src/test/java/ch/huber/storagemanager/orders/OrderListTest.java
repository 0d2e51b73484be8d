/*
 * Exercises the order list screen under Robolectric: orders are created first, then the list is
 * sorted through a choice dialog, opened, searched, narrowed to one customer, filtered after
 * archiving, and driven through its context menu with ContextItem objects carrying a row's
 * position and id. settle() follows each action before the row count or the database is checked.
 * Stock levels are read to show that deleting an order returns its booked quantity and that a
 * refused fourth order books nothing.
 */
package ch.huber.storagemanager.orders;

import android.app.Dialog;
import android.content.Intent;
import android.view.Window;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import ch.huber.storagemanager.R;
import ch.huber.storagemanager.activities.order.edit.NewOrderFragmentActivity;
import ch.huber.storagemanager.activities.order.list.OrderListActivity;
import ch.huber.storagemanager.activities.order.show.OrderFragmentActivity;
import ch.huber.storagemanager.database.models.Order;
import ch.huber.storagemanager.helper.tables.DBOrder;
import ch.huber.storagemanager.helper.tables.DBTransaction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The order list: sorting, the archive filter, search, opening an order, the context menu
 * (edit, archive, delete) and the free maximum of 3 orders.
 */
public class OrderListTest extends OrderTestCase {

    @Test
    public void sortArchiveSearchAndContextMenu() {
        customer(2, "Beta GmbH");
        Order small = newOrder(1, "1111", "1");    // 9.00
        Order big = newOrder(2, "2222", "2");      // 36.90
        Order middle = newOrder(1, "1111", "2");   // 18.00
        // Read after the three orders; the delete step expects it to rise by the deleted order's
        // quantity.
        assertEquals(7f, stock(widget), 0f);

        OrderListActivity list = Robolectric.buildActivity(OrderListActivity.class).setup().get();
        ListView rows = list.findViewById(R.id.order_list_listview);
        settle();
        assertEquals(3, rows.getCount());

        // Sort by price: the biggest total first.
        shadowOf(list).clickMenuItem(R.id.order_list_optionsmenu_sort);
        // clickChoice does not idle the looper, so settle() must follow before rows are read.
        clickChoice(2);
        settle();
        assertEquals(big.getId(), rows.getItemIdAtPosition(0));
        assertEquals(small.getId(), rows.getItemIdAtPosition(2));

        // Tapping a row opens the order.
        rows.performItemClick(rows.getChildAt(0), 0, rows.getItemIdAtPosition(0));
        Intent open = shadowOf(list).getNextStartedActivity();
        assertEquals(OrderFragmentActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(big.getId(), open.getLongExtra("orderId", 0));

        // Search by customer name.
        list.<android.widget.SearchView>findViewById(R.id.order_list_searchview).setQuery("Beta", false);
        // Only the order created for customer 2 matches, leaving one row.
        settle();
        assertEquals(1, rows.getCount());
        // The query is cleared so the later steps see all rows again.
        list.<android.widget.SearchView>findViewById(R.id.order_list_searchview).setQuery("", false);
        settle();

        // Opened from a customer, the list keeps to that customer's orders while searching.
        OrderListActivity ofMuster = Robolectric.buildActivity(OrderListActivity.class,
                new Intent(context, OrderListActivity.class).putExtra("customerId", customer.getId())).setup().get();
        ofMuster.<android.widget.SearchView>findViewById(R.id.order_list_searchview).setQuery("a", false);
        // Three orders exist but only two belong to this customer, so a count of 2 shows the
        // customer filter still applies while searching.
        settle();
        assertEquals(2, ofMuster.<ListView>findViewById(R.id.order_list_listview).getCount());

        // Context menu: archive the first row, then show only the active ones.
        list.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, new ContextItem(R.id.order_list_contextmenu_archive, rows, 0));
        assertTrue(DBOrder.querySingle(context, big.getId()).isArchive());
        assertEquals(list.getString(R.string.moved_to_the_archive), ShadowToast.getTextOfLatestToast());
        shadowOf(list).clickMenuItem(R.id.order_list_optionsmenu_archive);
        clickChoice(2);
        settle();
        assertEquals(2, rows.getCount());

        // Edit opens the form with the order.
        list.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, new ContextItem(R.id.order_list_contextmenu_edit, rows, 0));
        Intent edit = shadowOf(list).getNextStartedActivity();
        assertEquals(NewOrderFragmentActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(middle.getId(), edit.getLongExtra("orderId", 0));

        // Delete asks first; then the order, its transactions and its stock booking are gone.
        list.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, new ContextItem(R.id.order_list_contextmenu_delete, rows, 0));
        // Nothing is deleted until the dialog's positive button is tapped.
        Dialog ask = ShadowDialog.getLatestDialog();
        ((androidx.appcompat.app.AlertDialog) ask).getButton(Dialog.BUTTON_POSITIVE).performClick();
        settle();
        assertNull(DBOrder.querySingle(context, middle.getId()));
        assertTrue(DBTransaction.query(context, "order_nr=?", new String[]{String.valueOf(middle.getId())}, null).isEmpty());
        // Deleting middle, which ordered 2, raises widget stock from 7 to 9.
        assertEquals(9f, stock(widget), 0f);
        assertEquals(1, rows.getCount());
    }

    @Test
    public void theFourthOrderNeedsTheFullVersion() {
        newOrder(1, "1111", "1");
        newOrder(1, "1111", "1");
        newOrder(1, "1111", "1");
        assertNull(newOrder(1, "2222", "1"));
        assertTrue(text(ShadowDialog.getLatestDialog()).contains(context.getString(R.string.for_no_restrictions_buy_the_full_version)));
        assertEquals(3, DBOrder.query(context, null, null, null).size());
        assertEquals(7f, stock(widget), 0f);
        assertEquals(10f, stock(gadget), 0f);
    }

    /**
     * Taps an item of the latest choice dialog.
     */
    private static void clickChoice(int position) {
        // Unlike choose in the offers test, this does not idle the looper; callers run settle()
        // afterwards.
        ListView choices = findList(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        choices.performItemClick(choices.getChildAt(position), position, position);
    }

    /**
     * Depth-first search for the first ListView in the tree, or null if there is none.
     */
    private static ListView findList(android.view.View view) {
        if (view instanceof ListView) return (ListView) view;
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                ListView found = findList(((android.view.ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }
}
