/*
 * Opens the single-transaction screen for a transaction id passed in the intent, checks what it
 * shows and deletes from its menu. A deleted transaction is taken back out of the product stock,
 * and opening it again closes the screen. Transactions tied to an order or a purchase order show
 * the order section and get a refusal dialog instead of being deleted.
 */
package ch.huber.storagemanager.movements;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

import ch.huber.storagemanager.R;
import ch.huber.storagemanager.activities.transactions.TransactionActivity;
import ch.huber.storagemanager.database.models.Product;
import ch.huber.storagemanager.database.models.ProductStorageArea;
import ch.huber.storagemanager.database.models.Transaction;
import ch.huber.storagemanager.helper.product.ProductStockHelper;
import ch.huber.storagemanager.helper.tables.DBTransaction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class TransactionActivityTest extends MovementsTestCase {

    private TransactionActivity open(Transaction transaction) {
        // The screen finds its transaction through the "transactionId" extra only.
        Intent intent = new Intent(context, TransactionActivity.class).putExtra("transactionId", transaction.getId());
        return Robolectric.buildActivity(TransactionActivity.class, intent).setup().get();
    }

    private static String text(TransactionActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The screen shows the booking; deleting it takes it back out of the stock, and it can't be opened again. */
    @Test
    public void transactionIsShownAndDeletedAndTheStockFollows() {
        Product hammer = product("Hammer", "4000000000011");
        ProductStorageArea shelf = link(hammer, defaultArea());
        booking(shelf, Transaction.TRANSACTION_INCOMING, 10, 1000);
        Transaction outgoing = booking(shelf, Transaction.TRANSACTION_OUTGOING, 3, 2000);
        // The bookings bypass the screens, so the stock is recalculated here: 10 − 3 = 7.
        ProductStockHelper.calculate(context, hammer);

        TransactionActivity activity = open(outgoing);
        assertEquals("Outgoing", text(activity, R.id.transaction_type_textview));
        assertEquals("Hammer", text(activity, R.id.transaction_product_textview));
        // Two decimals followed by the product's unit, which product() always sets to "pcs".
        assertEquals("3.00 pcs", text(activity, R.id.transaction_quantity_textview));
        // No order is set on this transaction, so the order section is hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.transaction_order_container_relativelayout).getVisibility());
        assertEquals(7f, stock(hammer), 0);

        shadowOf(activity).clickMenuItem(R.id.transaction_optionsmenu_delete);
        // Deleting asks first; only confirming removes the row.
        confirm();

        assertNull(DBTransaction.querySingle(context, outgoing.getId()));
        // With the outgoing of 3 gone, the stock is back to the 10 booked in.
        assertEquals(10f, stock(hammer), 0);
        assertTrue(activity.isFinishing());

        // Opened again from a list that still shows it, the deleted booking closes the screen.
        assertTrue(open(outgoing).isFinishing());
    }

    /** A transaction booked by an order or a purchase order is not deleted here. */
    @Test
    public void transactionsOfOrdersAndPurchaseOrdersAreNotDeleted() {
        ProductStorageArea shelf = link(product("Hammer", "4000000000011"), defaultArea());
        Transaction ofOrder = booking(shelf, Transaction.TRANSACTION_OUTGOING, 1, 1000);
        // Setting an order id and updating the stored row marks the transaction as belonging to an
        // order.
        ofOrder.setOrder(1);
        DBTransaction.update(context, ofOrder);
        Transaction ofPurchaseOrder = booking(shelf, Transaction.TRANSACTION_INCOMING, 1, 1000);
        ofPurchaseOrder.setPurchaseOrder(1);
        DBTransaction.update(context, ofPurchaseOrder);

        TransactionActivity activity = open(ofOrder);
        // Tied to an order, the order section is shown.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.transaction_order_container_relativelayout).getVisibility());
        shadowOf(activity).clickMenuItem(R.id.transaction_optionsmenu_delete);
        // Deleting is refused with a message, and both rows are still there at the end.
        assertTrue(dialogText().contains(context.getString(R.string.you_cant_delete_a_transaction_of_an_order)));

        activity = open(ofPurchaseOrder);
        shadowOf(activity).clickMenuItem(R.id.transaction_optionsmenu_delete);
        assertTrue(dialogText().contains(context.getString(R.string.you_cant_delete_a_transaction_of_a_purchase_order)));

        assertNotNull(DBTransaction.querySingle(context, ofOrder.getId()));
        assertNotNull(DBTransaction.querySingle(context, ofPurchaseOrder.getId()));
    }
}
