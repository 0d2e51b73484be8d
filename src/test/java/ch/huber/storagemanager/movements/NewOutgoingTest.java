/*
 * Books outgoing stock on the outgoing screen for a product found either by its typed EAN or by a
 * typed storage-area code, then checks the stock and the transactions written. The second test
 * watches the stock panel's background colour as the quantity crosses the stock on hand, and it
 * checks that saving then still books, which leaves the stock negative.
 */
package ch.huber.storagemanager.movements;

import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.EditText;

import androidx.core.content.ContextCompat;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.List;

import ch.huber.storagemanager.R;
import ch.huber.storagemanager.activities.outgoing.NewOutgoingActivity;
import ch.huber.storagemanager.database.models.Product;
import ch.huber.storagemanager.database.models.ProductStorageArea;
import ch.huber.storagemanager.database.models.Transaction;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class NewOutgoingTest extends MovementsTestCase {

    /** One product typed by EAN, one by its storage-area code: both outgoings lower the stock. */
    @Test
    public void outgoingOfTwoProductsLowersTheirStock() {
        Product hammer = product("Hammer", "4000000000011");
        // Hammer starts with 10 on its only link; nails start with 5 in the box.
        booking(link(hammer, defaultArea()), Transaction.TRANSACTION_INCOMING, 10, 1000);
        Product nails = product("Nails", "4000000000022");
        ProductStorageArea nailsBox = link(nails, area("Box", "B-1"));
        booking(nailsBox, Transaction.TRANSACTION_INCOMING, 5, 1000);

        NewOutgoingActivity activity = Robolectric.buildActivity(NewOutgoingActivity.class).setup().get();
        EditText quantity = activity.findViewById(R.id.new_outgoing_quantity_edittext);

        ((EditText) activity.findViewById(R.id.new_outgoing_ean_edittext)).setText("4000000000011");
        quantity.setText("4");
        shadowOf(activity).clickMenuItem(R.id.new_outgoing_optionsmenu_save);

        ((EditText) activity.findViewById(R.id.new_outgoing_storagearea_code_edittext)).setText("B-1");
        quantity.setText("1.5");
        // This time only the area code is given; B-1 leads to the nails' box link, and 1.5 leaves
        // 5 − 1.5 = 3.5.
        shadowOf(activity).clickMenuItem(R.id.new_outgoing_optionsmenu_save);

        // 10 − 4 = 6 for the hammer.
        assertEquals(6f, stock(hammer), 0);
        assertEquals(3.5f, stock(nails), 0);
        List<Transaction> booked = transactions();
        // Two set-up incomings plus two outgoings make 4; index 3 is the second outgoing, booked
        // on the box.
        assertEquals(4, booked.size());
        assertEquals(Transaction.TRANSACTION_OUTGOING, booked.get(3).getType());
        assertEquals(nailsBox.getId(), booked.get(3).getProductStorageArea());
    }

    /** More than the stock turns the stock panel red, and the outgoing is still booked. */
    @Test
    public void outgoingOfMoreThanTheStockIsShownRedAndBooked() {
        Product hammer = product("Hammer", "4000000000011");
        booking(link(hammer, defaultArea()), Transaction.TRANSACTION_INCOMING, 2, 1000);

        NewOutgoingActivity activity = Robolectric.buildActivity(NewOutgoingActivity.class).setup().get();
        View panel = activity.findViewById(R.id.new_outgoing_stock_container);
        ((EditText) activity.findViewById(R.id.new_outgoing_ean_edittext)).setText("4000000000011");
        ((EditText) activity.findViewById(R.id.new_outgoing_quantity_edittext)).setText("2");
        // Setting the text alone updates the panel, with no idle; a quantity of 2, equal to the
        // stock of 2, keeps the accent colour, so only a quantity above the stock turns it red.
        assertEquals(ContextCompat.getColor(context, R.color.accent), ((ColorDrawable) panel.getBackground()).getColor());
        ((EditText) activity.findViewById(R.id.new_outgoing_quantity_edittext)).setText("3");
        // 3 is more than the 2 in stock, so the background turns light_red.
        assertEquals(ContextCompat.getColor(context, R.color.light_red), ((ColorDrawable) panel.getBackground()).getColor());

        shadowOf(activity).clickMenuItem(R.id.new_outgoing_optionsmenu_save);

        // The save still books, and 2 − 3 leaves −1 in stock.
        assertEquals(-1f, stock(hammer), 0);
    }
}
