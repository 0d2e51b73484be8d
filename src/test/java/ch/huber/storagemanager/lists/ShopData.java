/*
 * Builds a fixed shop in the app's database and offers Robolectric helpers that drive the lists
 * screen. create inserts each row through a DB helper class, parses the new id from the returned
 * URI and queries the row back, so every public field holds a row with its database id. It first
 * needs at least one storage area already in the database. After inserting movements and order
 * lines it recalculates stock. The static helpers wait for the screen's PDF thread, read PDFs and
 * dialogs back as text, choose dialog items, set dates and answer pick screens with an id.
 */
package ch.huber.storagemanager.lists;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ContentUris;
import android.content.Context;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;

import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.Calendar;

import ch.huber.storagemanager.database.models.Customer;
import ch.huber.storagemanager.database.models.Order;
import ch.huber.storagemanager.database.models.OrderProduct;
import ch.huber.storagemanager.database.models.Product;
import ch.huber.storagemanager.database.models.ProductCategory;
import ch.huber.storagemanager.database.models.ProductStorageArea;
import ch.huber.storagemanager.database.models.PurchaseOrder;
import ch.huber.storagemanager.database.models.PurchaseOrderProduct;
import ch.huber.storagemanager.database.models.StorageArea;
import ch.huber.storagemanager.database.models.Supplier;
import ch.huber.storagemanager.database.models.Transaction;
import ch.huber.storagemanager.helper.product.ProductStockHelper;
import ch.huber.storagemanager.helper.tables.DBCustomer;
import ch.huber.storagemanager.helper.tables.DBOrder;
import ch.huber.storagemanager.helper.tables.DBOrderProduct;
import ch.huber.storagemanager.helper.tables.DBProduct;
import ch.huber.storagemanager.helper.tables.DBProductCategory;
import ch.huber.storagemanager.helper.tables.DBProductStorageArea;
import ch.huber.storagemanager.helper.tables.DBPurchaseOrder;
import ch.huber.storagemanager.helper.tables.DBPurchaseOrderProduct;
import ch.huber.storagemanager.helper.tables.DBStorageArea;
import ch.huber.storagemanager.helper.tables.DBSupplier;
import ch.huber.storagemanager.helper.tables.DBTransaction;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A small shop for the list and statistic tests, set up through the DB helpers: two categories,
 * two storage areas, three products (the hammer in both areas, the saw archived), two customers,
 * two suppliers, two orders (one completed), two purchase orders (one booked) and the stock
 * movements behind them. Stock: hammer 7 + 5 = 12, brush 4, saw 0.
 */
public class ShopData {
    /**
     * Milliseconds per day, 86,400,000. The long literal makes products like 30 * DAY
     * (2,592,000,000) long arithmetic, which would overflow an int.
     */
    public static final long DAY = 24L * 60 * 60 * 1000;

    /**
     * Public so tests can reach the ids and models of the shop's rows.
     */
    public ProductCategory tools, paint;
    public StorageArea shelfA, shelfB;
    public Product hammer, brush, saw;
    public ProductStorageArea hammerA, hammerB, brushA;
    public Customer anna, bruno;
    public Supplier acme, bolt;
    public Order order1, order2;
    public PurchaseOrder purchaseOrder1, purchaseOrder2;

    public static ShopData create(Context context) {
        ShopData d = new ShopData();
        // Taken once so every date in the shop is measured back from the same instant.
        long now = System.currentTimeMillis();
        d.tools = category(context, "Tools");
        d.paint = category(context, "Paint");
        // The default area is the first storage area already in the database; with none present,
        // get(0) throws. Shelf B is added to the same storage with number 2.
        d.shelfA = DBStorageArea.query(context, null, null, null).get(0);
        StorageArea b = new StorageArea();
        b.setStorageId(d.shelfA.getStorageId());
        b.setNr(2);
        b.setName("Shelf B");
        // The insert returns a content URI whose last segment is the new id, which is then queried
        // back.
        d.shelfB = DBStorageArea.querySingle(context, ContentUris.parseId(DBStorageArea.insert(context, b)));

        d.hammer = product(context, "Hammer", "4001", d.tools, 4.5f, 9.9f, false);
        d.brush = product(context, "Brush", "4002", d.paint, 2f, 5f, false);
        // Only the saw is archived; every product gets minimum stock 5.
        d.saw = product(context, "Saw", "4003", d.tools, 10f, 20f, true);
        d.hammerA = area(context, d.hammer, d.shelfA);
        d.hammerB = area(context, d.hammer, d.shelfB);
        d.brushA = area(context, d.brush, d.shelfA);
        // The saw's place is not kept because no movement uses it.
        area(context, d.saw, d.shelfA);

        d.anna = customer(context, 101, "Anna AG");
        d.bruno = customer(context, 102, "Bruno GmbH");
        d.acme = supplier(context, 201, "Acme Tools");
        d.bolt = supplier(context, 202, "Bolt Paints");

        // Acme's purchase order is 10 days old and Bolt's 1 day. Anna's order is completed and
        // Bruno's is still open.
        d.purchaseOrder1 = purchaseOrder(context, 1, d.acme, now - 10 * DAY, 45f);
        d.purchaseOrder2 = purchaseOrder(context, 2, d.bolt, now - DAY, 20f);
        d.order1 = order(context, 1, d.anna, now - 5 * DAY, 29.7f, true);
        d.order2 = order(context, 2, d.bruno, now - 2 * DAY, 10f, false);

        // Per place: default area 10 in minus 3 out = 7 hammers, Shelf B 5 hammers, brush counted
        // at 6 minus 2 out = 4. The ids of movements tied to orders are kept to link the order
        // lines below.
        long t1 = transaction(context, d.hammerA, Transaction.TRANSACTION_INCOMING, 10, now - 10 * DAY, null, d.acme, 0, d.purchaseOrder1.getId(), "");
        transaction(context, d.hammerB, Transaction.TRANSACTION_INCOMING, 5, now - 9 * DAY, null, null, 0, 0, "");
        transaction(context, d.brushA, Transaction.TRANSACTION_INVENTORY, 6, now - 8 * DAY, null, null, 0, 0, "counted");
        long t4 = transaction(context, d.hammerA, Transaction.TRANSACTION_OUTGOING, 3, now - 5 * DAY, d.anna, null, d.order1.getId(), 0, "");
        long t5 = transaction(context, d.brushA, Transaction.TRANSACTION_OUTGOING, 2, now - 2 * DAY, d.bruno, null, d.order2.getId(), 0, "");

        // Acme's line carries its incoming movement as booked; Bolt's line passes 0, leaving that
        // purchase order open.
        purchaseOrderProduct(context, d.purchaseOrder1, d.hammer, d.hammerA, 10, 4.5f, t1);
        purchaseOrderProduct(context, d.purchaseOrder2, d.brush, d.brushA, 10, 2f, 0);
        orderProduct(context, d.order1, d.hammer, d.hammerA, 3, 9.9f, t4);
        orderProduct(context, d.order2, d.brush, d.brushA, 2, 5f, t5);

        // Stock is recalculated from the movements after they are all in place.
        for (Product p : new Product[]{d.hammer, d.brush, d.saw}) {
            ProductStockHelper.calculate(context, p);
        }
        // The hammer and brush are queried again so the models carry the recalculated stock; the
        // saw is not reloaded.
        d.hammer = DBProduct.querySingle(context, d.hammer.getId());
        d.brush = DBProduct.querySingle(context, d.brush.getId());
        return d;
    }

    private static ProductCategory category(Context context, String title) {
        ProductCategory c = new ProductCategory();
        c.setTitle(title);
        return DBProductCategory.querySingle(context, ContentUris.parseId(DBProductCategory.insert(context, c)));
    }

    private static Product product(Context context, String title, String ean, ProductCategory category,
                                   float purchasePrice, float salePrice, boolean archive) {
        Product p = new Product();
        p.setTitle(title);
        p.setEanCode(ean);
        // Every product uses the unit "pcs", which shows up in the list texts.
        p.setUnit("pcs");
        p.setCategory(category.getId());
        p.setPurchasePrice(purchasePrice);
        p.setSalePrice(salePrice);
        // With minimum 5, the brush's stock of 4 makes it the one product below minimum.
        p.setMinStockLevel(5);
        p.setArchive(archive);
        return DBProduct.querySingle(context, ContentUris.parseId(DBProduct.insert(context, p)));
    }

    private static ProductStorageArea area(Context context, Product product, StorageArea storageArea) {
        ProductStorageArea a = new ProductStorageArea();
        a.setProductId(product.getId());
        a.setStorageAreaId(storageArea.getId());
        return DBProductStorageArea.querySingle(context, ContentUris.parseId(DBProductStorageArea.insert(context, a)));
    }

    private static Customer customer(Context context, long nr, String name) {
        Customer c = new Customer();
        c.setCustomerNr(nr);
        c.setCompanyName(name);
        c.setCity("Bern");
        return DBCustomer.querySingle(context, ContentUris.parseId(DBCustomer.insert(context, c)));
    }

    private static Supplier supplier(Context context, long nr, String name) {
        Supplier s = new Supplier();
        s.setSupplierNr(nr);
        s.setCompanyName(name);
        s.setCity("Basel");
        return DBSupplier.querySingle(context, ContentUris.parseId(DBSupplier.insert(context, s)));
    }

    private static Order order(Context context, long nr, Customer customer, long date, float total, boolean completed) {
        Order o = new Order();
        o.setOrderNr(nr);
        o.setCustomerId(customer.getId());
        o.setCustomerName(customer.getCompanyName());
        o.setDate(date);
        // Subtotal and total both take the given amount, in CHF.
        o.setSubtotal(total);
        o.setTotal(total);
        o.setCurrency("CHF");
        o.setCompleted(completed);
        return DBOrder.querySingle(context, ContentUris.parseId(DBOrder.insert(context, o)));
    }

    private static void orderProduct(Context context, Order order, Product product, ProductStorageArea area,
                                     float quantity, float unitprice, long transaction) {
        OrderProduct op = new OrderProduct();
        op.setOrder(order.getId());
        op.setProduct(product.getId());
        op.setProductStorageArea(area.getId());
        op.setProductTitle(product.getTitle());
        op.setQuantity(quantity);
        op.setUnitprice(unitprice);
        // The movement id ties the order line to the stock movement it booked.
        op.setTransaction(transaction);
        DBOrderProduct.insert(context, op);
    }

    /**
     * Package-private so tests can add further purchase orders to the shop.
     */
    static PurchaseOrder purchaseOrder(Context context, long nr, Supplier supplier, long date, float total) {
        PurchaseOrder p = new PurchaseOrder();
        p.setPurchaseorderNr(nr);
        p.setSupplierId(supplier.getId());
        p.setSupplierName(supplier.getCompanyName());
        p.setDate(date);
        p.setSubtotal(total);
        p.setTotal(total);
        p.setCurrency("CHF");
        return DBPurchaseOrder.querySingle(context, ContentUris.parseId(DBPurchaseOrder.insert(context, p)));
    }

    static void purchaseOrderProduct(Context context, PurchaseOrder purchaseOrder, Product product,
                                             ProductStorageArea area, float quantity, float unitprice, long transaction) {
        PurchaseOrderProduct p = new PurchaseOrderProduct();
        p.setPurchaseorder(purchaseOrder.getId());
        p.setProduct(product.getId());
        p.setProductStorageArea(area.getId());
        p.setProductTitle(product.getTitle());
        p.setQuantity(quantity);
        p.setUnitprice(unitprice);
        // Zero means the line has no booked movement.
        p.setBookedTransactionNr(transaction);
        DBPurchaseOrderProduct.insert(context, p);
    }

    private static long transaction(Context context, ProductStorageArea area, int type, float quantity, long timestamp,
                                    Customer customer, Supplier supplier, long order, long purchaseOrder, String note) {
        Transaction t = new Transaction();
        t.setProduct(area.getProductId());
        t.setProductStorageArea(area.getId());
        t.setType(type);
        t.setQuantity(quantity);
        t.setTimestamp(timestamp);
        t.setNote(note);
        // Customer and supplier are only set when given. Order and purchase order ids are passed
        // as 0 when the movement belongs to none.
        if (customer != null) t.setCustomer(customer.getId());
        if (supplier != null) t.setSupplier(supplier.getId());
        t.setOrder(order);
        t.setPurchaseOrder(purchaseOrder);
        Uri uri = DBTransaction.insert(context, t);
        return ContentUris.parseId(uri);
    }

    /**
     * Passes the main looper until the screen's PDF thread has posted its result, which hides the
     * gray overlay again.
     */
    public static void awaitPdf(View grayOverlay) throws InterruptedException {
        // Gives the PDF thread up to 30 seconds. Each pass sleeps 20 ms so the thread can run,
        // then idles the main looper so its posted result is handled.
        long end = System.currentTimeMillis() + 30000;
        do {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        } while (grayOverlay.getVisibility() == View.VISIBLE && System.currentTimeMillis() < end);
        assertTrue("PDF thread did not finish", grayOverlay.getVisibility() != View.VISIBLE);
    }

    /**
     * The text of every page of the PDF, read back with iText's text extractor.
     */
    public static String pdfText(File pdf) throws Exception {
        PdfReader reader = new PdfReader(pdf.getAbsolutePath());
        StringBuilder text = new StringBuilder();
        for (int page = 1; page <= reader.getNumberOfPages(); page++) {
            // Page texts are joined with a newline, so a searched text never spans two pages
            // without one.
            text.append(PdfTextExtractor.getTextFromPage(reader, page)).append('\n');
        }
        reader.close();
        return text.toString();
    }

    /** All texts shown in the latest dialog, one per line. */
    public static String latestDialogText() {
        StringBuilder text = new StringBuilder();
        // Reads the most recent dialog Robolectric recorded, whether or not it is still showing.
        collectText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text);
        return text.toString();
    }

    private static void collectText(View view, StringBuilder text) {
        // Buttons are TextViews too, so their labels are collected along with the message.
        if (view instanceof TextView) {
            text.append(((TextView) view).getText()).append('\n');
        }
        // Children are visited depth first in layout order, so the lines follow the view tree.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectText(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }

    /** Taps the item with the given text in the list of the latest (choice) dialog. */
    public static void chooseInLatestDialog(String item) {
        // Expects the latest dialog to hold a list; with none, findListView gives null.
        ListView list = findListView(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Items are compared by their string form. Every matching position is clicked, not
            // just the first.
            if (item.equals(String.valueOf(list.getAdapter().getItem(i)))) {
                list.performItemClick(null, i, i);
            }
        }
        // Lets the dialog's click handling, posted to the main looper, reach the screen.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static ListView findListView(View view) {
        // Returns the first ListView met depth first, or null when the tree has none.
        if (view instanceof ListView) return (ListView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView found = findListView(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Taps a date field and sets the date in the picker dialog it opens. */
    public static void pickDate(View dateField, long millis) {
        dateField.performClick();
        // Idling lets the field's click open the date picker before it is read as the latest
        // dialog.
        shadowOf(Looper.getMainLooper()).idle();
        Calendar date = Calendar.getInstance();
        // The date is split in the default time zone. Calendar months and updateDate months both
        // count from 0, so the month passes through unchanged.
        date.setTimeInMillis(millis);
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        dialog.updateDate(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
        // Pressing the positive button hands the date to the screen's listener.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps a pick field and hands back the id the pick screen returns under the given extra. */
    public static Intent pick(Activity activity, View field, String extra, long id) {
        field.performClick();
        // The tap must start an activity for result; that request is answered at once.
        Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The answer is RESULT_OK with the id under the given extra name, as the real pick screen
        // would return.
        shadowOf(activity).receiveResult(started, Activity.RESULT_OK, new Intent().putExtra(extra, id));
        shadowOf(Looper.getMainLooper()).idle();
        // Returns the started intent so tests can check its target class and extras.
        return started;
    }
}
