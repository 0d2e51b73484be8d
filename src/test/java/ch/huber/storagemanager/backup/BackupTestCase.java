package ch.huber.storagemanager.backup;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

import ch.huber.storagemanager.AppTestCase;
import ch.huber.storagemanager.database.models.Customer;
import ch.huber.storagemanager.database.models.Product;
import ch.huber.storagemanager.helper.tables.DBCustomer;
import ch.huber.storagemanager.helper.tables.DBProduct;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** What the backup tests share: data to back up, waiting for background tasks, dialog texts. */
abstract class BackupTestCase extends AppTestCase {

    protected void addTwoProductsAndACustomer() {
        for (String title : new String[]{"Screw", "Nail"}) {
            Product product = new Product();
            product.setTitle(title);
            DBProduct.insert(context, product);
        }
        Customer customer = new Customer();
        customer.setCompanyName("Muster AG");
        DBCustomer.insert(context, customer);
    }

    /** Changes the data after a backup: a product goes, the customer is renamed. */
    protected void changeTheData() {
        DBProduct.delete(context, DBProduct.querySingle(context, "title = ?", new String[]{"Nail"}, null));
        Customer customer = DBCustomer.query(context, null, null, null).get(0);
        customer.setCompanyName("Other Ltd");
        DBCustomer.update(context, customer);
    }

    protected String dataNow() {
        StringBuilder data = new StringBuilder();
        for (Product product : DBProduct.query(context, null, null, "title")) data.append(product.getTitle()).append(", ");
        for (Customer customer : DBCustomer.query(context, null, null, null)) data.append(customer.getCompanyName());
        return data.toString();
    }

    /** Passes the main looper until the background task has done what is asked for. */
    protected static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            Thread.sleep(10);
        }
        fail("timed out");
    }

    /** All texts of a dialog (title, message, buttons), to read what it tells the user. */
    protected static String dialogText(Dialog dialog) {
        StringBuilder text = new StringBuilder();
        collectText(dialog.getWindow().getDecorView(), text);
        return text.toString();
    }

    private static void collectText(View view, StringBuilder text) {
        if (view instanceof TextView) text.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collectText(((ViewGroup) view).getChildAt(i), text);
        }
    }
}
