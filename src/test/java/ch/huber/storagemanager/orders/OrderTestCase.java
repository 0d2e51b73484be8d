/*
 * Base for the order tests: before each test, data() writes the fixtures through the table
 * helpers, and the helpers below drive the new order form as a user would. newOrder calls
 * addProduct once per EAN and quantity pair, and addProduct passes each line from the add-product
 * screen back to the form as an activity result. idle and settle pump the main looper, so queued
 * and background work lands before the next assertion.
 */
package ch.huber.storagemanager.orders;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

import ch.huber.storagemanager.AppTestCase;
import ch.huber.storagemanager.R;
import ch.huber.storagemanager.activities.order.edit.NewOrderAddProductActivity;
import ch.huber.storagemanager.activities.order.edit.NewOrderFragmentActivity;
import ch.huber.storagemanager.database.models.Customer;
import ch.huber.storagemanager.database.models.Order;
import ch.huber.storagemanager.database.models.Product;
import ch.huber.storagemanager.database.models.ProductStorageArea;
import ch.huber.storagemanager.database.models.Transaction;
import ch.huber.storagemanager.helper.product.ProductStockHelper;
import ch.huber.storagemanager.helper.tables.DBCustomer;
import ch.huber.storagemanager.helper.tables.DBOrder;
import ch.huber.storagemanager.helper.tables.DBProduct;
import ch.huber.storagemanager.helper.tables.DBProductStorageArea;
import ch.huber.storagemanager.helper.tables.DBStorageArea;
import ch.huber.storagemanager.helper.tables.DBTransaction;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the order tests start from, written through the app's own table helpers: a customer with
 * a 10 % discount and two products with 10 in stock each (an arrival) in the default storage
 * area; and the steps a user takes on the new order form.
 */
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public abstract class OrderTestCase extends AppTestCase {

    protected Customer customer;
    /**
     * Each holds the product's link to the default storage area, not the product itself; stock()
     * reaches the product through its product id.
     */
    protected ProductStorageArea widget;
    protected ProductStorageArea gadget;

    @Before
    public void data() {
        customer = customer(1, "Muster AG");
        widget = productInStock("Widget", "1111", 10f);
        gadget = productInStock("Gadget", "2222", 20.5f);
    }

    protected Customer customer(long nr, String name) {
        Customer customer = new Customer();
        customer.setCustomerNr(nr);
        customer.setCompanyName(name);
        customer.setStreet("Bahnhofstrasse 1");
        customer.setZipCode("8000");
        customer.setCity("Zürich");
        customer.setEmail("einkauf@muster.example");
        // 10 with the percent flag set means a 10 % discount, so three widgets cost 3 x 10 less 10
        // % = 27 in the order tests.
        customer.setDiscount(10);
        customer.setDiscountInPercent(true);
        customer.setId(id(DBCustomer.insert(context, customer)));
        return customer;
    }

    private ProductStorageArea productInStock(String title, String ean, float price) {
        Product product = new Product();
        product.setTitle(title);
        product.setEanCode(ean);
        product.setUnit("pcs");
        product.setSalePrice(price);
        product.setId(id(DBProduct.insert(context, product)));

        ProductStorageArea psa = new ProductStorageArea();
        psa.setProductId(product.getId());
        // The product goes into the first storage area found; the query must return at least one,
        // or get(0) throws.
        psa.setStorageAreaId(DBStorageArea.query(context, null, null, null).get(0).getId());
        psa.setId(id(DBProductStorageArea.insert(context, psa)));

        Transaction arrival = new Transaction();
        arrival.setType(1);
        arrival.setProduct(product.getId());
        arrival.setProductStorageArea(psa.getId());
        arrival.setQuantity(10);
        arrival.setTimestamp(1000);
        DBTransaction.insert(context, arrival);
        // Stock is recalculated after the arrival is written, so the stored stock that stock()
        // reads is 10.
        ProductStockHelper.calculate(context, product);
        return psa;
    }

    protected float stock(ProductStorageArea psa) {
        return DBProduct.querySingle(context, psa.getProductId()).getStock();
    }

    /**
     * Opens the new order form, picks the customer by number, adds each EAN with its quantity and
     * saves. Returns the saved order (null if the form refused).
     */
    protected Order newOrder(long customerNr, String... eanAndQuantity) {
        NewOrderFragmentActivity form = Robolectric.buildActivity(NewOrderFragmentActivity.class).setup().get();
        idle();
        setText(form, R.id.new_order_data_customer_nr, String.valueOf(customerNr));
        // The form's prefilled order number is read before saving; after the save it is the only
        // key used to find the order again.
        String number = text(form, R.id.new_order_data_number_edittext);
        // Arguments come in EAN and quantity pairs: ("1111", "2", "2222", "1") adds two lines, and
        // an odd count throws at i + 1.
        for (int i = 0; i < eanAndQuantity.length; i += 2) {
            addProduct(form, eanAndQuantity[i], eanAndQuantity[i + 1]);
        }
        shadowOf(form).clickMenuItem(R.id.new_order_optionsmenu_save);
        idle();
        return DBOrder.querySingle(context, "order_number=?", new String[]{number}, null);
    }

    /**
     * Adds one line through the add-product screen and hands its result back to the form.
     */
    protected NewOrderAddProductActivity addProduct(NewOrderFragmentActivity form, String ean, String quantity) {
        form.findViewById(R.id.new_order_product_add_button).performClick();
        // The captured intent both builds the add screen and is passed to receiveResult, so
        // Robolectric can match the result to the form's request.
        Intent intent = shadowOf(form).getNextStartedActivityForResult().intent;
        NewOrderAddProductActivity add = Robolectric.buildActivity(NewOrderAddProductActivity.class, intent).setup().get();
        setText(add, R.id.new_order_add_product_ean, ean);
        setText(add, R.id.new_order_add_product_quantity, quantity);
        shadowOf(add).clickMenuItem(R.id.new_order_add_product_optionsmenu_save);
        // The add screen must close on save; if it refused the line, the test fails here rather
        // than later.
        assertTrue(add.isFinishing());
        shadowOf(form).receiveResult(intent, Activity.RESULT_OK, shadowOf(add).getResultIntent());
        // Clearing the form's record of started activities keeps this step's starts out of what a
        // test reads next.
        shadowOf(form).clearNextStartedActivities();
        idle();
        return add;
    }

    /**
     * Long.parseLong of the Uri's last segment; a non-numeric or missing segment throws
     * NumberFormatException.
     */
    protected static long id(Uri uri) {
        return Long.parseLong(uri.getLastPathSegment());
    }

    protected static void setText(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * All texts of a dialog, one a line.
     */
    protected static String text(Dialog dialog) {
        // Walks the dialog's whole view tree from the decor view, so titles, messages and button
        // labels all count.
        StringBuilder texts = new StringBuilder();
        collect(dialog.getWindow().getDecorView(), texts);
        return texts.toString();
    }

    private static void collect(View view, StringBuilder texts) {
        // Only the view's own visibility is checked, not its parents'; an EditText, being a
        // TextView, adds its contents too.
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            texts.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    protected static void idle() {
        // Runs what is queued on the main looper now; work still running on other threads is not
        // waited for.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Lets the list loaders, which query on background threads, hand their results over.
     */
    protected static void settle() {
        // Ten rounds of idle and a 30 ms sleep give background threads about 300 ms to post their
        // results; the last idle() delivers what was posted during the final sleep.
        for (int i = 0; i < 10; i++) {
            idle();
            try {
                Thread.sleep(30);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        idle();
    }
}
