/*
 * Checks how the booking screens refuse a zero or empty quantity: a dialog shows the matching
 * message and no transaction is written. It also checks the inventory screen's zero-count warning,
 * which asks first when the setting is on and books the zero only after confirmation. Every screen
 * in a test shares one database, so a screen that did book would break the later zero-count
 * checks.
 */
package ch.huber.storagemanager.movements;

import android.app.Activity;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;

import ch.huber.storagemanager.R;
import ch.huber.storagemanager.activities.arrivals.NewArrivalActivity;
import ch.huber.storagemanager.activities.inventory.NewInventoryActivity;
import ch.huber.storagemanager.activities.outgoing.NewOutgoingActivity;
import ch.huber.storagemanager.activities.transfer.NewTransferActivity;
import ch.huber.storagemanager.database.models.Product;
import ch.huber.storagemanager.database.models.ProductStorageArea;
import ch.huber.storagemanager.database.models.Transaction;
import ch.huber.storagemanager.helper.product.ProductStockHelper;
import ch.huber.storagemanager.settings.Settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class QuantityRefusalTest extends MovementsTestCase {

    /**
     * The ean, quantity and save parameters are view and menu ids of the given screen; the
     * hammer's EAN is always the one typed in.
     */
    private void book(Activity activity, int ean, int quantity, String value, int save) {
        ((EditText) activity.findViewById(ean)).setText("4000000000011");
        ((EditText) activity.findViewById(quantity)).setText(value);
        shadowOf(activity).clickMenuItem(save);
    }

    private void assertRefused(String message) {
        // Also requires that no transaction exists at all, which holds for each check only while
        // every earlier screen in the same test has refused too.
        assertTrue(dialogText().contains(message));
        assertEquals(0, transactions().size());
    }

    /** Each booking screen refuses a zero or empty quantity and books nothing. */
    @Test
    public void zeroOrEmptyQuantityIsRefused() {
        Product hammer = product("Hammer", "4000000000011");
        link(hammer, defaultArea());
        // The arrival, outgoing and transfer screens all give this message, whether the quantity
        // is "0" or empty.
        String biggerThan0 = context.getString(R.string.quantity_must_be_bigger_than_0);

        book(Robolectric.buildActivity(NewArrivalActivity.class).setup().get(),
                R.id.new_arrival_ean_edittext, R.id.new_arrival_quantity_edittext, "0", R.id.new_arrival_optionsmenu_save);
        assertRefused(biggerThan0);

        // An empty quantity on the outgoing screen gets the same message as a zero one.
        book(Robolectric.buildActivity(NewOutgoingActivity.class).setup().get(),
                R.id.new_outgoing_ean_edittext, R.id.new_outgoing_quantity_edittext, "", R.id.new_outgoing_optionsmenu_save);
        assertRefused(biggerThan0);

        NewTransferActivity transfer = Robolectric.buildActivity(NewTransferActivity.class).setup().get();
        Product nails = product("Nails", "4000000000022");
        ((EditText) transfer.findViewById(R.id.new_transfer_ean_edittext)).setText("4000000000022");
        transfer.findViewById(R.id.new_transfer_productstoragearea_from_edittext).performClick();
        // The links are created inside the pick calls, after the screen was built; the EAN was
        // typed first, and each area field opens its own list.
        pick(transfer, "productStorageId", link(nails, defaultArea()).getId());
        transfer.findViewById(R.id.new_transfer_productstoragearea_to_edittext).performClick();
        pick(transfer, "productStorageId", link(nails, area("Box", "B-1")).getId());
        ((EditText) transfer.findViewById(R.id.new_transfer_quantity_edittext)).setText("0");
        shadowOf(transfer).clickMenuItem(R.id.new_transfer_optionsmenu_save);
        assertRefused(biggerThan0);

        book(Robolectric.buildActivity(NewInventoryActivity.class).setup().get(),
                R.id.new_inventory_ean_edittext, R.id.new_inventory_quantity_edittext, "", R.id.new_inventory_optionsmenu_save);
        // The inventory screen gives its own message for an empty quantity; a count of 0 is
        // handled differently there, as the next test shows.
        assertRefused(context.getString(R.string.quantity_cant_be_empty));
    }

    /** An inventory count of 0 is asked about first when the setting says so, then booked. */
    @Test
    public void inventoryOfZeroIsConfirmedFirstWhenTheWarningIsSet() {
        Product hammer = product("Hammer", "4000000000011");
        ProductStorageArea shelf = link(hammer, defaultArea());
        booking(shelf, Transaction.TRANSACTION_INCOMING, 4, 1000);
        // With this setting on, a count of 0 raises a warning before anything is booked.
        Settings.setInventoryZeroValueWarning(context, true);

        NewInventoryActivity activity = Robolectric.buildActivity(NewInventoryActivity.class).setup().get();
        book(activity, R.id.new_inventory_ean_edittext, R.id.new_inventory_quantity_edittext, "0", R.id.new_inventory_optionsmenu_save);
        assertTrue(dialogText().contains(context.getString(R.string.zero_value_warning)));
        // Still only the set-up booking: nothing is written while the warning is open.
        assertEquals(1, transactions().size());
        confirm();

        // After confirming, the count of 0 is booked: the shelf drops from 4 to 0, and a second
        // transaction exists.
        assertEquals(0f, ProductStockHelper.get(context, shelf), 0);
        assertEquals(2, transactions().size());
    }
}
