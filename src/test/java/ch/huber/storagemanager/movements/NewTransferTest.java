/*
 * Moves stock of one product from a source storage-area link to a target link on the transfer
 * screen, checking each area's stock, the product total and the transactions written. The second
 * test mixes scans so that the target left over from one product meets a source of another
 * product, and it checks that the save then books nothing.
 */
package ch.huber.storagemanager.movements;

import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;

import ch.huber.storagemanager.R;
import ch.huber.storagemanager.activities.transfer.NewTransferActivity;
import ch.huber.storagemanager.database.models.Product;
import ch.huber.storagemanager.database.models.ProductStorageArea;
import ch.huber.storagemanager.database.models.Transaction;
import ch.huber.storagemanager.helper.product.ProductStockHelper;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class NewTransferTest extends MovementsTestCase {

    /** The product and its source come from the lists, the target is scanned. */
    @Test
    public void transferMovesTheQuantityBetweenTwoStorageAreas() {
        Product nails = product("Nails", "4000000000022");
        ProductStorageArea shelf = link(nails, defaultArea());
        ProductStorageArea box = link(nails, area("Box", "B-1"));
        // Only the shelf holds stock, 10; the box starts empty.
        booking(shelf, Transaction.TRANSACTION_INCOMING, 10, 1000);

        NewTransferActivity activity = Robolectric.buildActivity(NewTransferActivity.class).setup().get();
        activity.findViewById(R.id.new_transfer_product_edittext).performClick();
        pick(activity, "productId", nails.getId());
        pick(activity, "productStorageId", shelf.getId());
        activity.findViewById(R.id.new_transfer_storagearea_to_scan_button).performClick();
        // The target is chosen by scanning the box's barcode rather than from a list.
        scan(activity, "B-1");
        ((EditText) activity.findViewById(R.id.new_transfer_quantity_edittext)).setText("4");
        shadowOf(activity).clickMenuItem(R.id.new_transfer_optionsmenu_save);

        assertEquals(6f, ProductStockHelper.get(context, shelf), 0);
        assertEquals(4f, ProductStockHelper.get(context, box), 0);
        // Shelf 10 − 4 = 6 and box 0 + 4 = 4, while the product total stays 10.
        assertEquals(10f, stock(nails), 0);
        // The one set-up booking plus two transactions from the single transfer.
        assertEquals(3, transactions().size());
    }

    /**
     * The target of one product stays after an unknown source code cleared the product; a source
     * of another product is then scanned. Saving is refused instead of booking the other product
     * into the first one's area.
     */
    @Test
    public void transferRefusesATargetAreaOfAnotherProduct() {
        Product nails = product("Nails", "4000000000022");
        Product screws = product("Screws", "4000000000039");
        ProductStorageArea shelf = link(nails, defaultArea());
        ProductStorageArea box = link(nails, area("Box", "B-1"));
        ProductStorageArea drawer = link(screws, area("Drawer", "D-1"));
        booking(shelf, Transaction.TRANSACTION_INCOMING, 10, 1000);
        booking(drawer, Transaction.TRANSACTION_INCOMING, 10, 1000);

        NewTransferActivity activity = Robolectric.buildActivity(NewTransferActivity.class).setup().get();
        activity.findViewById(R.id.new_transfer_product_edittext).performClick();
        pick(activity, "productId", nails.getId());
        pick(activity, "productStorageId", shelf.getId());
        activity.findViewById(R.id.new_transfer_storagearea_to_scan_button).performClick();
        // The target is set to the nails' box.
        scan(activity, "B-1");
        activity.findViewById(R.id.new_transfer_storagearea_from_scan_button).performClick();
        // X-9 matches no storage area.
        scan(activity, "X-9");
        activity.findViewById(R.id.new_transfer_storagearea_from_scan_button).performClick();
        // D-1 belongs to the screws, not to the nails whose box is still the target.
        scan(activity, "D-1");
        ((EditText) activity.findViewById(R.id.new_transfer_quantity_edittext)).setText("4");
        shadowOf(activity).clickMenuItem(R.id.new_transfer_optionsmenu_save);

        // The box stays empty, the drawer keeps its 10, and only the two set-up bookings exist, so
        // nothing was moved.
        assertEquals(0f, ProductStockHelper.get(context, box), 0);
        assertEquals(10f, ProductStockHelper.get(context, drawer), 0);
        assertEquals(2, transactions().size());
    }
}
