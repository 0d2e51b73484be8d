/*
 * Robolectric tests that drive the order screen and the new order form, then check each effect in
 * the database as well as on screen. Orders are made through newOrder from the base class, which
 * saves them through the real form and so books stock out of the fixtures (10 of each product).
 * open then builds the order screen for that order's id and waits for its list loaders. Results
 * are read back through DBOrder, DBOrderProduct, DBTransaction or the product's stock, so a change
 * that only updates the view fails.
 */
package ch.huber.storagemanager.orders;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.Window;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import ch.huber.storagemanager.R;
import ch.huber.storagemanager.activities.order.edit.NewOrderAddProductActivity;
import ch.huber.storagemanager.activities.order.edit.NewOrderFragmentActivity;
import ch.huber.storagemanager.activities.order.show.OrderDataFragment;
import ch.huber.storagemanager.activities.order.show.OrderFragmentActivity;
import ch.huber.storagemanager.activities.transactions.TransactionListActivity;
import ch.huber.storagemanager.database.models.Order;
import ch.huber.storagemanager.database.models.OrderProduct;
import ch.huber.storagemanager.helper.tables.DBOrder;
import ch.huber.storagemanager.helper.tables.DBOrderProduct;
import ch.huber.storagemanager.helper.tables.DBTransaction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The order screen's menu (completed, archive, edit, delete), its positions (mark, transactions,
 * returns) and the rules of the new order form (stock, empty order, number taken).
 */
public class OrderShowTest extends OrderTestCase {

    @Test
    public void completeArchiveEditAndDelete() {
        // Customer 1 with two widgets and one gadget; saving books the widget stock from 10 down
        // to 8.
        Order order = newOrder(1, "1111", "2", "2222", "1");

        OrderFragmentActivity show = open(order);
        // Marking the order completed both stores the flag and finishes the screen, so each later
        // step opens a fresh instance.
        shadowOf(show).clickMenuItem(R.id.order_optionsmenu_completed);
        assertTrue(DBOrder.querySingle(context, order.getId()).isCompleted());
        assertTrue(show.isFinishing());

        show = open(order);
        assertFalse(show.<Toolbar>findViewById(R.id.order_fragment_toolbar).getMenu().findItem(R.id.order_optionsmenu_completed).isVisible());
        shadowOf(show).clickMenuItem(R.id.order_optionsmenu_archive);
        assertTrue(DBOrder.querySingle(context, order.getId()).isArchive());

        // Editing and saving again keeps one stock booking per position.
        show = open(order);
        shadowOf(show).clickMenuItem(R.id.order_optionsmenu_edit);
        // The edit item starts the form with the order's id in the orderId extra, and the captured
        // intent then builds that form as the app would.
        Intent edit = shadowOf(show).getNextStartedActivity();
        assertEquals(order.getId(), edit.getLongExtra("orderId", 0));
        NewOrderFragmentActivity form = Robolectric.buildActivity(NewOrderFragmentActivity.class, edit).setup().get();
        idle();
        shadowOf(form).clickMenuItem(R.id.new_order_optionsmenu_save);
        assertTrue(form.isFinishing());
        // Two positions give two transactions for this order; a save that booked again on top of
        // the first booking would leave four.
        assertEquals(2, DBTransaction.query(context, "order_nr=?", new String[]{String.valueOf(order.getId())}, null).size());
        // 10 in stock less the 2 widgets once is 8; booking them twice would show 6.
        assertEquals(8f, stock(widget), 0f);

        show = open(order);
        shadowOf(show).clickMenuItem(R.id.order_optionsmenu_delete);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        idle();
        assertNull(DBOrder.querySingle(context, order.getId()));
        // With the order gone its booking is undone, and the widget stock returns from 8 to 10.
        assertEquals(10f, stock(widget), 0f);
        assertTrue(show.isFinishing());
    }

    @Test
    public void positionsMarkTransactionsAndReturnsAboveTheOrderedQuantity() {
        Order order = newOrder(1, "1111", "2", "2222", "1");
        OrderFragmentActivity show = open(order);
        ListView positions = show.findViewById(R.id.order_product_list);
        // The first row is clicked before the context-menu actions, which are sent directly
        // through onMenuItemSelected with the context-menu feature id instead of through an opened
        // context menu.
        positions.performItemClick(positions.getChildAt(0), 0, positions.getItemIdAtPosition(0));
        // The row id is the order position's id, used to read that position back through
        // DBOrderProduct.
        long id = positions.getItemIdAtPosition(0);

        show.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, new RoboMenuItem(R.id.order_product_list_contextmenu_mark));
        assertTrue(DBOrderProduct.querySingle(context, id).isMarked());

        show.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, new RoboMenuItem(R.id.order_product_list_contextmenu_show_transactions));
        Intent transactions = shadowOf(show).getNextStartedActivity();
        assertEquals(TransactionListActivity.class.getName(), transactions.getComponent().getClassName());
        assertEquals(id, transactions.getLongExtra("orderProductId", 0));

        // 3 returned of 2 ordered is refused; nothing is booked.
        show.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, new RoboMenuItem(R.id.order_product_list_contextmenu_book_returns));
        Dialog returns = ShadowDialog.getLatestDialog();
        ((EditText) returns.findViewById(R.id.dialog_book_quantity_quantity)).setText("3");
        returns.findViewById(R.id.dialog_book_quantity_save).performClick();
        // The refusal is a toast; the dialog stays open, and neither the position's returned
        // quantity nor the widget stock (still 10 less 2) changes.
        assertEquals(show.getString(R.string.invalid_quantity), ShadowToast.getTextOfLatestToast());
        assertTrue(returns.isShowing());
        assertEquals(0f, DBOrderProduct.querySingle(context, id).getQuantityReturn(), 0f);
        assertEquals(8f, stock(widget), 0f);
    }

    /**
     * Opened to show its invoice, the screen shows it once: rebuilt, it starts no second PDF, and
     * a PDF finished after the screen is gone opens nothing.
     */
    @Test
    public void openedToShowTheInvoiceActsOnceAndNotAfterLeaving() {
        Order order = newOrder(1, "1111", "2");
        // With this executor an AsyncTask's background work runs on the calling thread, so the PDF
        // is written at once and its completion waits only for idle().
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Intent intent = new Intent(context, OrderFragmentActivity.class).putExtra("orderId", order.getId())
                .putExtra(OrderDataFragment.OPEN_FOR_SHOW_INVOICE, true);
        ActivityController<OrderFragmentActivity> controller = Robolectric.buildActivity(OrderFragmentActivity.class, intent).setup();
        idle();
        assertEquals(Intent.ACTION_VIEW, shadowOf(controller.get()).getNextStartedActivity().getAction());

        // A recreated activity receives the same intent with the flag still set, yet must start
        // nothing.
        OrderFragmentActivity again = controller.recreate().get();
        idle();
        assertNull(shadowOf(again).getNextStartedActivity());

        again.findViewById(R.id.order_data_imageviews_order_invoice_imageview).performClick();
        // The click sets a PDF off, and the screen is destroyed before idle() lets its result
        // reach the main thread.
        controller.pause().stop().destroy();
        idle();
        assertNull(shadowOf(again).getNextStartedActivity());
    }

    @Test
    public void moreThanTheStockIsShownRedAndStillBooked() {
        NewOrderFragmentActivity form = Robolectric.buildActivity(NewOrderFragmentActivity.class).setup().get();
        idle();
        NewOrderAddProductActivity add = addProduct(form, "1111", "12");
        // The stock box on the add screen turns the light red colour, read from its ColorDrawable
        // background.
        assertEquals(ContextCompat.getColor(context, R.color.light_red),
                ((ColorDrawable) add.findViewById(R.id.new_order_add_product_stock_container).getBackground()).getColor());
        shadowOf(form).clickMenuItem(R.id.new_order_optionsmenu_save);
        // Saving is not refused: 10 less 12 leaves the widget stock at -2.
        assertEquals(-2f, stock(widget), 0f);
    }

    @Test
    public void theFormRefusesAnEmptyOrderAndATakenNumber() {
        NewOrderFragmentActivity form = Robolectric.buildActivity(NewOrderFragmentActivity.class).setup().get();
        idle();
        // Saving with no lines shows a dialog; text(Dialog) gathers all its visible texts, so the
        // message is found wherever it sits.
        shadowOf(form).clickMenuItem(R.id.new_order_optionsmenu_save);
        assertTrue(text(ShadowDialog.getLatestDialog()).contains(form.getString(R.string.an_order_without_products_is_not_allowed)));

        // This form was opened before any order existed, and newOrder now saves an order that
        // takes the number this form holds.
        newOrder(1, "1111", "1");
        addProduct(form, "2222", "1");
        shadowOf(form).clickMenuItem(R.id.new_order_optionsmenu_save);
        assertTrue(text(ShadowDialog.getLatestDialog()).contains(form.getString(R.string.order_with_this_number_already_exists)));
        assertEquals(1, DBOrder.query(context, null, null, null).size());
    }

    private OrderFragmentActivity open(Order order) {
        Intent intent = new Intent(context, OrderFragmentActivity.class).putExtra("orderId", order.getId());
        OrderFragmentActivity show = Robolectric.buildActivity(OrderFragmentActivity.class, intent).setup().get();
        // The order screen's lists load on background threads, so settle waits for them before any
        // row or menu is used.
        settle();
        return show;
    }
}
