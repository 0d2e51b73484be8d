/*
 * Drives the arrival screen, which books incoming stock for a product found either by scanning its
 * EAN or by picking it and then one of its storage-area links from lists. Afterwards the tests
 * check product stock and the transactions that were written. The second test follows the dialogs
 * the screen shows for a scanned EAN or area barcode it does not know, and what confirming them
 * does.
 */
package ch.huber.storagemanager.movements;

import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.List;

import ch.huber.storagemanager.R;
import ch.huber.storagemanager.activities.arrivals.NewArrivalActivity;
import ch.huber.storagemanager.activities.products.edit.ProductEditActivity;
import ch.huber.storagemanager.database.models.Product;
import ch.huber.storagemanager.database.models.ProductStorageArea;
import ch.huber.storagemanager.database.models.StorageArea;
import ch.huber.storagemanager.database.models.Transaction;
import ch.huber.storagemanager.helper.product.ProductHelper;
import ch.huber.storagemanager.helper.product.ProductStockHelper;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class NewArrivalTest extends MovementsTestCase {

    /** One product scanned, one picked from the lists: both arrivals raise their stock. */
    @Test
    public void arrivalOfTwoProductsRaisesTheirStock() {
        Product hammer = product("Hammer", "4000000000011");
        ProductStorageArea hammerShelf = link(hammer, defaultArea());
        Product nails = product("Nails", "4000000000022");
        link(nails, defaultArea());
        // Hammer has one link and its booking lands on it without any area being chosen; nails has
        // two links, so the test picks the box explicitly.
        ProductStorageArea nailsBox = link(nails, area("Box", "B-1"));

        NewArrivalActivity activity = Robolectric.buildActivity(NewArrivalActivity.class).setup().get();
        EditText quantity = activity.findViewById(R.id.new_arrival_quantity_edittext);

        activity.findViewById(R.id.new_arrival_ean_scan).performClick();
        // The click started the scanner; scan answers it with the hammer's EAN.
        scan(activity, "4000000000011");
        quantity.setText("3");
        shadowOf(activity).clickMenuItem(R.id.new_arrival_optionsmenu_save);

        activity.findViewById(R.id.new_arrival_product_edittext).performClick();
        // Picking the product makes the screen start a second list, which the following pick
        // answers with the box link.
        pick(activity, "productId", nails.getId());
        pick(activity, "productStorageId", nailsBox.getId());
        // A fractional quantity; it must reach the stock unrounded as 2.5.
        quantity.setText("2.5");
        shadowOf(activity).clickMenuItem(R.id.new_arrival_optionsmenu_save);

        assertEquals(3f, stock(hammer), 0);
        assertEquals(2.5f, stock(nails), 0);
        List<Transaction> booked = transactions();
        assertEquals(2, booked.size());
        // Transactions come back in insertion order, so index 0 is the scanned hammer booking and
        // index 1 is the nails booking.
        assertEquals(hammerShelf.getId(), booked.get(0).getProductStorageArea());
        assertEquals(nailsBox.getId(), booked.get(1).getProductStorageArea());
        assertEquals(Transaction.TRANSACTION_INCOMING, booked.get(1).getType());
    }

    /** A scanned unknown EAN offers a new product; a scanned area the product isn't in offers to add it. */
    @Test
    public void scannedCodesNotYetKnownAreOfferedForAdding() {
        Product hammer = product("Hammer", "4000000000011");
        link(hammer, defaultArea());
        StorageArea box = area("Box", "B-1");

        NewArrivalActivity activity = Robolectric.buildActivity(NewArrivalActivity.class).setup().get();
        activity.findViewById(R.id.new_arrival_ean_scan).performClick();
        // An EAN that no product has; confirming the dialog this raises starts the product editor
        // with the scanned code under "ean".
        scan(activity, "4000000000099");
        confirm();
        Intent edit = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(ProductEditActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals("4000000000099", edit.getStringExtra("ean"));

        ((EditText) activity.findViewById(R.id.new_arrival_ean_edittext)).setText("4000000000011");
        activity.findViewById(R.id.new_arrival_storagearea_scan).performClick();
        // B-1 exists as an area, but the hammer has no link to it; confirming the dialog creates
        // that link, and the save books onto it.
        scan(activity, "B-1");
        confirm();
        shadowOf(activity).clickMenuItem(R.id.new_arrival_optionsmenu_save);

        // Looks up the link that confirming created. The quantity field was never set in this
        // test, and 1 is what ends up booked.
        ProductStorageArea added = ProductHelper.getProductStorageArea(context, hammer, box);
        assertEquals(added.getId(), transactions().get(0).getProductStorageArea());
        assertEquals(1f, ProductStockHelper.get(context, added), 0);
    }
}
