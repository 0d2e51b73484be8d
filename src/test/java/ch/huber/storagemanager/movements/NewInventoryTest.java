/*
 * Checks that an inventory count on a scanned storage area sets that area's stock to the counted
 * quantity and books it as an inventory transaction. Before the count the hammer holds 10 on the
 * shelf and 5 in the box.
 */
package ch.huber.storagemanager.movements;

import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;

import ch.huber.storagemanager.R;
import ch.huber.storagemanager.activities.inventory.NewInventoryActivity;
import ch.huber.storagemanager.database.models.Product;
import ch.huber.storagemanager.database.models.ProductStorageArea;
import ch.huber.storagemanager.database.models.Transaction;
import ch.huber.storagemanager.helper.product.ProductStockHelper;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class NewInventoryTest extends MovementsTestCase {

    /** The counted quantity replaces the booked stock of the scanned storage area. */
    @Test
    public void inventoryCountBooksTheDifference() {
        Product hammer = product("Hammer", "4000000000011");
        ProductStorageArea shelf = link(hammer, defaultArea());
        ProductStorageArea box = link(hammer, area("Box", "B-1"));
        booking(shelf, Transaction.TRANSACTION_INCOMING, 10, 1000);
        booking(box, Transaction.TRANSACTION_INCOMING, 5, 1000);

        NewInventoryActivity activity = Robolectric.buildActivity(NewInventoryActivity.class).setup().get();
        activity.findViewById(R.id.new_inventory_storagearea_scan).performClick();
        // Only the area barcode is scanned; the hammer is the only product linked to B-1, and the
        // count goes to that link.
        scan(activity, "B-1");
        ((EditText) activity.findViewById(R.id.new_inventory_quantity_edittext)).setText("3");
        shadowOf(activity).clickMenuItem(R.id.new_inventory_optionsmenu_save);

        assertEquals(3f, ProductStockHelper.get(context, box), 0);
        // The box drops from 5 to the counted 3, the shelf keeps 10, so the product total is 10 +
        // 3 = 13.
        assertEquals(13f, stock(hammer), 0);
        // Index 2 because the two set-up bookings take indexes 0 and 1.
        assertEquals(Transaction.TRANSACTION_INVENTORY, transactions().get(2).getType());
    }
}
