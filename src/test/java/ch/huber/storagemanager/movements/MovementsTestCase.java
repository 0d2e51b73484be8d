/*
 * Builds the database state the movement tests book against by inserting products, storage areas,
 * product-to-area links and transactions through the DB helper classes. After each insert it
 * copies the new row's id from the last path segment of the returned URI back into the model. It
 * also plays the user's side of screens run under Robolectric: it answers the activity a screen
 * has just started for a result, reads the newest dialog and confirms it. After each such step it
 * drains the main looper so the screen has handled it before the test asserts.
 */
package ch.huber.storagemanager.movements;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import ch.huber.storagemanager.AppTestCase;
import ch.huber.storagemanager.database.models.Product;
import ch.huber.storagemanager.database.models.ProductStorageArea;
import ch.huber.storagemanager.database.models.StorageArea;
import ch.huber.storagemanager.database.models.Transaction;
import ch.huber.storagemanager.helper.tables.DBProduct;
import ch.huber.storagemanager.helper.tables.DBProductStorageArea;
import ch.huber.storagemanager.helper.tables.DBStorageArea;
import ch.huber.storagemanager.helper.tables.DBTransaction;

import static org.robolectric.Shadows.shadowOf;

/**
 * Shared set-up of the stock movement tests: products, storage areas and their links as a user
 * would have made them before booking, and the user's side of pickers, scanner and dialogs.
 */
public abstract class MovementsTestCase extends AppTestCase {

    protected Product product(String title, String ean) {
        Product product = new Product();
        product.setTitle(title);
        product.setEanCode(ean);
        product.setUnit("pcs");
        // The insert returns a URI whose last path segment is the new row id; storing it on the
        // model is what lets link and booking refer to this row.
        product.setId(Long.parseLong(DBProduct.insert(context, product).getLastPathSegment()));
        return product;
    }

    /** The default storage area the fresh database holds. */
    protected StorageArea defaultArea() {
        // Takes the first row the unfiltered query returns, so it needs at least one storage area
        // in the database; on an empty table get(0) throws.
        return DBStorageArea.query(context, null, null, null).get(0);
    }

    protected StorageArea area(String name, String barcode) {
        StorageArea area = new StorageArea();
        // Every area made here joins the same storage as the default area.
        area.setStorageId(defaultArea().getStorageId());
        area.setName(name);
        area.setBarcode(barcode);
        area.setId(Long.parseLong(DBStorageArea.insert(context, area).getLastPathSegment()));
        return area;
    }

    protected ProductStorageArea link(Product product, StorageArea area) {
        ProductStorageArea link = new ProductStorageArea();
        link.setProductId(product.getId());
        link.setStorageAreaId(area.getId());
        link.setId(Long.parseLong(DBProductStorageArea.insert(context, link).getLastPathSegment()));
        return link;
    }

    /**
     * Writes the transaction row directly instead of going through a booking screen; tests that
     * read stock() right after such bookings call ProductStockHelper.calculate first.
     */
    protected Transaction booking(ProductStorageArea link, int type, float quantity, long timestamp) {
        Transaction transaction = new Transaction();
        transaction.setProduct(link.getProductId());
        transaction.setProductStorageArea(link.getId());
        transaction.setType(type);
        transaction.setQuantity(quantity);
        transaction.setTimestamp(timestamp);
        transaction.setId(Long.parseLong(DBTransaction.insert(context, transaction).getLastPathSegment()));
        return transaction;
    }

    protected float stock(Product product) {
        // Reads the stock of the product row as it is now in the database, not the in-memory
        // model, so it sees what the screens booked.
        return DBProduct.querySingle(context, product.getId()).getStock();
    }

    protected List<Transaction> transactions() {
        // Ordered by _id ascending, so index n is the n-th inserted transaction; the tests rely on
        // this when they use get(n).
        return DBTransaction.query(context, null, null, "_id ASC");
    }

    /** The user picks an entry in the list the screen has just started. */
    protected static void pick(Activity activity, String extra, long id) {
        // Consumes the oldest started-for-result activity not yet answered, so successive pick
        // calls answer the lists in the order the screen opened them.
        Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Replies RESULT_OK with the chosen id under the given key, for example "productId" or
        // "productStorageId".
        shadowOf(activity).receiveResult(started, Activity.RESULT_OK, new Intent().putExtra(extra, id));
        idle();
    }

    /** The scanner the screen has just started reads CODE. */
    protected static void scan(Activity activity, String code) {
        Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The format is always EAN_13, even when the code is a storage-area barcode such as "B-1".
        Intent result = new Intent().putExtra("SCAN_RESULT", code).putExtra("SCAN_RESULT_FORMAT", "EAN_13");
        shadowOf(activity).receiveResult(started, Activity.RESULT_OK, result);
        idle();
    }

    protected static void idle() {
        // Runs every task queued on the main looper, so result handling, dialogs and view updates
        // are done before the caller goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static AlertDialog latestDialog() {
        // The cast requires the newest dialog to be an androidx AlertDialog; any other dialog type
        // throws ClassCastException here.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** All the texts the latest dialog shows, one a line. */
    protected static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        StringBuilder text = new StringBuilder();
        // Walks the whole window tree, so the title, the message, list items and button labels all
        // end up in the text.
        collect(dialog.getWindow().getDecorView(), text);
        return text.toString();
    }

    private static void collect(View view, StringBuilder text) {
        // Buttons are TextViews too, so their labels are collected; hidden and gone views are
        // skipped.
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            text.append(((TextView) view).getText()).append('\n');
        }
        // Depth-first and parent before children, so the texts come out in layout order.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }

    protected static void confirm() {
        // Idles after the click so that whatever the positive button triggers has finished before
        // the test checks it.
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }
}
