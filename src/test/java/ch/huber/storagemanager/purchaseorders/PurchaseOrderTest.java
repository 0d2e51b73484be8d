/*
 * Tests the purchase order screens end to end with Robolectric against the app database. Before
 * each test a supplier and two products are inserted, each product with one storage area
 * allocation; orders are then either written straight to the database by order() or created
 * through the new-order screens. Tests drive lists, context menus, dialogs and menu items, then
 * check stock, transactions, stored totals, PDF text and started intents. Loaders and the PDF task
 * finish off the main thread, so waitFor polls while idling the main looper until the screen shows
 * the expected state.
 */
package ch.huber.storagemanager.purchaseorders;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import ch.huber.storagemanager.AppTestCase;
import ch.huber.storagemanager.R;
import ch.huber.storagemanager.activities.purchaseorder.edit.NewPurchaseOrderAddProductActivity;
import ch.huber.storagemanager.activities.purchaseorder.edit.NewPurchaseOrderFragmentActivity;
import ch.huber.storagemanager.activities.purchaseorder.list.PurchaseOrderListActivity;
import ch.huber.storagemanager.activities.purchaseorder.show.PurchaseOrderDataFragment;
import ch.huber.storagemanager.activities.purchaseorder.show.PurchaseOrderFragmentActivity;
import ch.huber.storagemanager.database.models.Product;
import ch.huber.storagemanager.database.models.ProductStorageArea;
import ch.huber.storagemanager.database.models.PurchaseOrder;
import ch.huber.storagemanager.database.models.PurchaseOrderProduct;
import ch.huber.storagemanager.database.models.Supplier;
import ch.huber.storagemanager.database.models.Transaction;
import ch.huber.storagemanager.filehandler.FileHandler;
import ch.huber.storagemanager.helper.calculations.PurchaseOrderCalc;
import ch.huber.storagemanager.helper.product.ProductHelper;
import ch.huber.storagemanager.helper.product.ProductStockHelper;
import ch.huber.storagemanager.helper.tables.DBProduct;
import ch.huber.storagemanager.helper.tables.DBProductStorageArea;
import ch.huber.storagemanager.helper.tables.DBPurchaseOrder;
import ch.huber.storagemanager.helper.tables.DBPurchaseOrderProduct;
import ch.huber.storagemanager.helper.tables.DBStorageArea;
import ch.huber.storagemanager.helper.tables.DBSupplier;
import ch.huber.storagemanager.helper.tables.DBTransaction;
import ch.huber.storagemanager.settings.Settings;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs under Robolectric's native graphics mode, so views are drawn by the real rendering code
 * rather than skipped.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PurchaseOrderTest extends AppTestCase {

    /**
     * Set fresh by data() before each test and used by the order and line helpers.
     */
    private Supplier supplier;
    private Product screws;
    private Product nails;

    @Before
    public void data() {
        // Every total checked in these tests assumes this 8 % rate.
        Settings.setTaxVatMwst(context, 8f);
        supplier = new Supplier();
        supplier.setSupplierNr(7);
        supplier.setCompanyName("Acme AG");
        supplier.setCity("Bern");
        supplier.setEmail("order@acme.example");
        // insert returns the new row's content Uri; its last path segment is the row id, which
        // later foreign keys need.
        supplier.setId(Long.parseLong(DBSupplier.insert(context, supplier).getLastPathSegment()));
        // The EANs are what addProduct types to find a product; the prices 10 and 4.50 give the
        // totals checked below.
        screws = product("Screws", "1111", 10f);
        nails = product("Nails", "2222", 4.5f);
    }

    private Product product(String title, String ean, float purchasePrice) {
        Product product = new Product();
        product.setTitle(title);
        product.setEanCode(ean);
        product.setPurchasePrice(purchasePrice);
        product.setId(Long.parseLong(DBProduct.insert(context, product).getLastPathSegment()));
        // Each product gets exactly one allocation, to the first storage area found, so area() can
        // take index 0.
        ProductStorageArea area = new ProductStorageArea();
        area.setProductId(product.getId());
        area.setStorageAreaId(DBStorageArea.query(context, null, null, null).get(0).getId());
        DBProductStorageArea.insert(context, area);
        return product;
    }

    /** A purchase order for the supplier as the new-order screen stores it: lines at the purchase price, 8 % tax. */
    private PurchaseOrder order(long nr, float screwsQuantity, float nailsQuantity) {
        // The order is inserted before its lines because each line stores the order id; totals can
        // only be computed once the lines exist, hence the final update.
        PurchaseOrder order = new PurchaseOrder();
        order.setPurchaseorderNr(nr);
        order.setDate(System.currentTimeMillis());
        order.setSupplierId(supplier.getId());
        order.setSupplierName(supplier.getCompanyName());
        order.setSupplierCity(supplier.getCity());
        order.setCurrency("CHF");
        order.setId(Long.parseLong(DBPurchaseOrder.insert(context, order).getLastPathSegment()));
        // Screws are always position 0 and nails position 1, which the list and booking helpers
        // rely on; order(1, 3, 2) gives 3 x 10.00 + 2 x 4.50 = 39.00 and 3.12 tax.
        List<PurchaseOrderProduct> lines = Arrays.asList(line(order, 0, screws, screwsQuantity), line(order, 1, nails, nailsQuantity));
        order.setSubtotal(PurchaseOrderCalc.getSubtotal(context, lines));
        order.setTax(PurchaseOrderCalc.getTax(context, lines, 0));
        order.setTotal(PurchaseOrderCalc.getTotal(context, lines, 0));
        DBPurchaseOrder.update(context, order);
        return order;
    }

    private PurchaseOrderProduct line(PurchaseOrder order, int position, Product product, float quantity) {
        PurchaseOrderProduct line = new PurchaseOrderProduct();
        line.setPurchaseorder(order.getId());
        line.setPosition(position);
        line.setProduct(product.getId());
        line.setProductStorageArea(area(product).getId());
        line.setProductTitle(product.getTitle());
        line.setQuantity(quantity);
        // Unit price is the product's purchase price and the rate is fixed at 8, matching the
        // stored setting.
        line.setUnitprice(product.getPurchasePrice());
        line.setTaxRate(8f);
        line.setId(Long.parseLong(DBPurchaseOrderProduct.insert(context, line).getLastPathSegment()));
        return line;
    }

    private ProductStorageArea area(Product product) {
        return ProductHelper.getProductStorageAreas(context, product).get(0);
    }

    /**
     * Stock of the product's only allocated area, so it reflects bookings of that product alone.
     */
    private float stock(Product product) {
        return ProductStockHelper.get(context, area(product));
    }

    /**
     * The order is chosen by its id in the purchaseOrderId extra; the looper is idled once so the
     * started fragments run their posted work.
     */
    private static PurchaseOrderFragmentActivity show(PurchaseOrder order) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PurchaseOrderFragmentActivity.class)
                .putExtra("purchaseOrderId", order.getId());
        PurchaseOrderFragmentActivity show = Robolectric.buildActivity(PurchaseOrderFragmentActivity.class, intent).setup().get();
        idle();
        return show;
    }

    /** Loaders and the PDF task run on other threads: lets them finish and their results reach the screen. */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 250 rounds of 20 ms, about five seconds; the condition is checked before
        // sleeping, so one already true costs no wait.
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            idle();
        }
        // Reached after the loop either way; if the condition never became true the test fails
        // here.
        assertTrue(condition.getAsBoolean());
    }

    /** Taps a line of the products tab, which opens its context menu, and picks the item. */
    private static void bookFromContextMenu(PurchaseOrderFragmentActivity show, int position, int item) throws InterruptedException {
        ListView lines = show.findViewById(R.id.purchaseorder_product_list);
        // Waits until both order lines are loaded, since the click below needs a laid-out row
        // view.
        waitFor(() -> lines.getAdapter().getCount() == 2);
        // A tap, not a long press, opens the line's menu; item 0 books a quantity and item 1 books
        // what is left.
        lines.performItemClick(lines.getChildAt(position), position, lines.getItemIdAtPosition(position));
        idle();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        idle();
    }

    /** All texts of a dialog (title, message, items), to read what it tells the user. */
    private static String dialogText(Dialog dialog) {
        StringBuilder text = new StringBuilder();
        collectText(dialog.getWindow().getDecorView(), text);
        return text.toString();
    }

    private static void collectText(View view, StringBuilder text) {
        // Takes the text of every TextView, visible or not.
        if (view instanceof TextView) text.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collectText(((ViewGroup) view).getChildAt(i), text);
        }
    }

    /** Picks an entry of the latest choice dialog (sort, archive). */
    private static void choose(int position) {
        ListView items = findList(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        // No row view is passed; the position doubles as the id.
        items.performItemClick(null, position, position);
        idle();
    }

    /**
     * Depth-first search returning the first ListView in the tree, or null if there is none.
     */
    private static ListView findList(View view) {
        if (view instanceof ListView) return (ListView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView list = findList(((ViewGroup) view).getChildAt(i));
                if (list != null) return list;
            }
        }
        return null;
    }

    /** Numbers of the purchase orders the list shows, top down. */
    private static List<String> shownNumbers(PurchaseOrderListActivity list) {
        ListView rows = list.findViewById(R.id.purchaseorder_list_listview);
        List<String> numbers = new ArrayList<>();
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            // Each row is built from the adapter, so rows scrolled off or not yet laid out are
            // still read.
            View row = rows.getAdapter().getView(i, null, rows);
            numbers.add(((TextView) row.findViewById(R.id.purchaseorder_list_row_number_textview)).getText().toString());
        }
        return numbers;
    }

    /** Long-presses a row of the list, which opens its context menu, and picks the item. */
    private static void longPressAndChoose(ListView rows, int position, int item) throws InterruptedException {
        // getChildAt only covers laid-out rows, so it waits until the wanted row exists.
        waitFor(() -> rows.getChildCount() > position);
        rows.getChildAt(position).performLongClick();
        idle();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        idle();
    }

    /** Books a quantity for one line through the quantity dialog of the products tab. */
    private static void book(PurchaseOrderFragmentActivity show, int position, String quantity) throws InterruptedException {
        // Item 0 opens the quantity dialog; the typed quantity is saved through the dialog's own
        // button.
        bookFromContextMenu(show, position, 0);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.dialog_book_quantity_quantity)).setText(quantity);
        dialog.findViewById(R.id.dialog_book_quantity_save).performClick();
        idle();
    }

    private static int rowColor(PurchaseOrderFragmentActivity show, int position) {
        ListView lines = show.findViewById(R.id.purchaseorder_product_list);
        // The row's background must be a ColorDrawable; its colour marks how much of the line is
        // booked.
        return ((ColorDrawable) lines.getAdapter().getView(position, null, lines).getBackground()).getColor();
    }

    private String getString(int id, Object... args) {
        // Formats the resource string with the given arguments through the test context.
        return context.getString(id, args);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** The add button opens the product screen; its saved line goes back to the products tab. */
    private static void addProduct(NewPurchaseOrderFragmentActivity edit, String ean, String quantity) {
        // The add button starts the product screen for a result; the product is found by its EAN
        // and the saved line comes back as RESULT_OK.
        edit.findViewById(R.id.new_purchaseorder_product_add_button).performClick();
        Intent request = shadowOf(edit).getNextStartedActivityForResult().intent;
        NewPurchaseOrderAddProductActivity add = Robolectric
                .buildActivity(NewPurchaseOrderAddProductActivity.class, request).setup().get();
        type(add, R.id.new_purchaseorder_add_product_ean, ean);
        type(add, R.id.new_purchaseorder_add_product_quantity, quantity);
        shadowOf(add).clickMenuItem(R.id.new_purchaseorder_add_product_optionsmenu_save);
        shadowOf(edit).receiveResult(request, Activity.RESULT_OK, shadowOf(add).getResultIntent());
        idle();
    }

    @Test
    public void createPurchaseOrderForSupplierWithTwoProducts() {
        // The new-order screen is reached through the list's add button, as a user would open it.
        PurchaseOrderListActivity list = Robolectric.buildActivity(PurchaseOrderListActivity.class).setup().get();
        list.findViewById(R.id.purchaseorder_list_add).performClick();
        NewPurchaseOrderFragmentActivity edit = Robolectric.buildActivity(NewPurchaseOrderFragmentActivity.class,
                shadowOf(list).getNextStartedActivity()).setup().get();
        idle();

        // Typing supplier number 7 must look up the supplier inserted in data() and fill in its
        // name.
        type(edit, R.id.new_purchaseorder_data_supplier_nr, "7");
        assertEquals("Acme AG", text(edit, R.id.new_purchaseorder_data_supplier_name));
        ((ViewPager) edit.findViewById(R.id.new_purchaseorder_fragment_pager)).setCurrentItem(1);
        idle();
        addProduct(edit, "1111", "3");
        addProduct(edit, "2222", "2");

        // 3 x 10.00 + 2 x 4.50 = 39.00, 8 % tax 3.12, total 42.12 rounded to 0.05
        assertEquals("39.00 CHF", text(edit, R.id.new_purchaseorder_product_totals_subtotal));
        assertEquals("3.12 CHF", text(edit, R.id.new_purchaseorder_product_totals_tax));
        assertEquals("42.10 CHF", text(edit, R.id.new_purchaseorder_product_totals_total));

        shadowOf(edit).clickMenuItem(R.id.new_purchaseorder_optionsmenu_save);
        // No filter is needed: this is the only order in the database.
        PurchaseOrder order = DBPurchaseOrder.querySingle(context, null, null, null);
        assertEquals(supplier.getId(), order.getSupplierId());
        // The stored total is the rounded 42.10, not the exact 42.12.
        assertEquals(42.10f, order.getTotal(), 0.001f);
        List<PurchaseOrderProduct> lines = DBPurchaseOrderProduct.query(context, "purchaseorder_nr=?",
                new String[]{String.valueOf(order.getId())}, "position ASC");
        assertEquals(2, lines.size());
        assertEquals(screws.getId(), lines.get(0).getProduct());
        assertEquals(3f, lines.get(0).getQuantity(), 0f);
        assertEquals(nails.getId(), lines.get(1).getProduct());

        // the saved dialog leads to the order, opened to mail it
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_purchaseorder_finish_email_imageview).performClick();
        // The dialog's mail icon starts the order screen for this order with the flag that opens
        // it for mailing.
        Intent mail = shadowOf(edit).getNextStartedActivity();
        assertEquals(PurchaseOrderFragmentActivity.class.getName(), mail.getComponent().getClassName());
        assertEquals(order.getId(), mail.getLongExtra("purchaseOrderId", 0));
        assertTrue(mail.getBooleanExtra(PurchaseOrderDataFragment.OPEN_FOR_EMAIL_INVOICE, false));
    }

    @Test
    public void bookOnePositionThenAllTheRest() throws Exception {
        // Five screws and two nails are ordered; nothing is booked yet, so both stocks start at 0.
        PurchaseOrder order = order(1, 5, 2);
        PurchaseOrderFragmentActivity show = show(order);
        ((ViewPager) show.findViewById(R.id.purchaseorder_fragment_pager)).setCurrentItem(1);
        idle();

        // Books 3 of the 5 screws, leaving 2 open.
        book(show, 0, "3");
        assertEquals(3f, stock(screws), 0f);
        assertEquals(0f, stock(nails), 0f);

        // Booking the rest from the nails line also tops up the screws line: afterwards screws are
        // at 5 and nails at 2.
        bookFromContextMenu(show, 1, 1);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(5f, stock(screws), 0f);
        assertEquals(2f, stock(nails), 0f);
        List<Transaction> transactions = DBTransaction.query(context, "purchaseorder_nr=?", new String[]{String.valueOf(order.getId())}, null);
        // Two transactions, one per line, so topping up the screws from 3 to 5 adds no third
        // transaction.
        assertEquals(2, transactions.size());
        for (Transaction transaction : transactions) {
            assertEquals(Transaction.TRANSACTION_INCOMING, transaction.getType());
            assertEquals(supplier.getId(), transaction.getSupplier());
        }
        // Each line points back to the transaction booked for it through bookedTransactionNr.
        for (PurchaseOrderProduct line : DBPurchaseOrderProduct.query(context, null, null, null)) {
            assertEquals(DBTransaction.querySingle(context, "purchaseorderproduct=?", new String[]{String.valueOf(line.getId())}, null).getId(),
                    line.getBookedTransactionNr());
        }
        // The product row's own stock field is updated as well, not only the area stock.
        assertEquals(5f, DBProduct.querySingle(context, screws.getId()).getStock(), 0f);
    }

    @Test
    public void pdfShownPrintedAndMailedToTheSupplier() throws Exception {
        PurchaseOrder order = order(1, 3, 2);
        // The test expects the PDF of this order as 1.pdf in the purchase orders PDF directory.
        File pdf = new File(FileHandler.getPurchaseOrdersPdfDirectory(context), "1.pdf");

        PurchaseOrderFragmentActivity show = show(order);
        show.findViewById(R.id.purchaseorder_data_imageviews_purchaseorder_invoice_imageview).performClick();
        // The PDF is written off the main thread; the view intent only starts once it is done.
        waitFor(() -> shadowOf(show).peekNextStartedActivity() != null);
        Intent view = shadowOf(show).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        assertEquals(pdf.getName(), view.getData().getLastPathSegment());
        // Page 1 text is read with iText: supplier, both products and the totals of order(1, 3,
        // 2), 39.00 + 3.12 = 42.12 shown rounded as 42.10.
        String text = PdfTextExtractor.getTextFromPage(new PdfReader(pdf.getPath()), 1);
        assertTrue(text, text.contains("Acme AG") && text.contains("Screws") && text.contains("Nails"));
        assertTrue(text, text.contains("39.00 CHF") && text.contains("3.12 CHF") && text.contains("42.10 CHF"));

        // A package with the name the print button looks for is installed, so printing is sent to
        // it with the same PDF Uri.
        PackageInfo printHand = new PackageInfo();
        printHand.packageName = "com.dynamixsoftware.printhand.premium";
        shadowOf(context.getPackageManager()).installPackage(printHand);
        show.findViewById(R.id.purchaseorder_data_imageviews_purchaseorder_invoice_print_imageview).performClick();
        waitFor(() -> shadowOf(show).peekNextStartedActivity() != null);
        Intent print = shadowOf(show).getNextStartedActivity();
        assertEquals(printHand.packageName, print.getPackage());
        assertEquals(view.getData(), print.getData());

        show.findViewById(R.id.purchaseorder_data_imageviews_purchaseorder_invoice_mail_imageview).performClick();
        waitFor(() -> shadowOf(show).peekNextStartedActivity() != null);
        // The mail intent comes wrapped in a chooser, so the real send intent is read from
        // EXTRA_INTENT.
        Intent mail = shadowOf(show).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[]{"order@acme.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        // The attachment is the same Uri that was viewed, and the recipient is the supplier's
        // address set in data().
        assertEquals(view.getData(), mail.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    /**
     * Opened to show its PDF, the screen shows it once: rebuilt, it starts no second PDF, and a
     * PDF finished after the screen is gone opens nothing.
     */
    @Test
    public void openedToShowThePdfActsOnceAndNotAfterLeaving() {
        PurchaseOrder order = order(1, 3, 2);
        // AsyncTask work now runs inline on the calling thread, so the PDF is ready without
        // polling; only its result still waits on the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Intent intent = new Intent(context, PurchaseOrderFragmentActivity.class).putExtra("purchaseOrderId", order.getId())
                .putExtra(PurchaseOrderDataFragment.OPEN_FOR_SHOW_INVOICE, true);
        ActivityController<PurchaseOrderFragmentActivity> controller = Robolectric.buildActivity(PurchaseOrderFragmentActivity.class, intent).setup();
        idle();
        assertEquals(Intent.ACTION_VIEW, shadowOf(controller.get()).getNextStartedActivity().getAction());

        // Recreating, as on a rotation, keeps the same intent, so the show-once flag must not
        // start a second viewer.
        PurchaseOrderFragmentActivity again = controller.recreate().get();
        idle();
        assertNull(shadowOf(again).getNextStartedActivity());

        again.findViewById(R.id.purchaseorder_data_imageviews_purchaseorder_invoice_imageview).performClick();
        // The tap builds the PDF inline, but its result is still queued; destroying the screen
        // first means idling delivers it to a gone screen, which must start nothing.
        controller.pause().stop().destroy();
        idle();
        assertNull(shadowOf(again).getNextStartedActivity());
    }

    @Test
    public void editPurchaseOrderFromItsScreen() throws Exception {
        PurchaseOrder order = order(1, 3, 2);
        PurchaseOrderFragmentActivity show = show(order);
        // The edit menu item opens the new-order screen, filled from the stored order.
        shadowOf(show).clickMenuItem(R.id.purchaseorder_optionsmenu_edit);
        NewPurchaseOrderFragmentActivity edit = Robolectric.buildActivity(NewPurchaseOrderFragmentActivity.class,
                shadowOf(show).getNextStartedActivity()).setup().get();
        idle();
        assertEquals("Acme AG", text(edit, R.id.new_purchaseorder_data_supplier_name));

        ((ViewPager) edit.findViewById(R.id.new_purchaseorder_fragment_pager)).setCurrentItem(1);
        idle();
        ListView lines = edit.findViewById(R.id.new_purchaseorder_product_list);
        lines.performItemClick(null, 1, 1);
        Intent request = shadowOf(edit).getNextStartedActivityForResult().intent;
        NewPurchaseOrderAddProductActivity add = Robolectric
                .buildActivity(NewPurchaseOrderAddProductActivity.class, request).setup().get();
        assertEquals("Nails", text(add, R.id.new_purchaseorder_add_product_product_title));
        type(add, R.id.new_purchaseorder_add_product_quantity, "4");
        shadowOf(add).clickMenuItem(R.id.new_purchaseorder_add_product_optionsmenu_save);
        shadowOf(edit).receiveResult(request, Activity.RESULT_OK, shadowOf(add).getResultIntent());
        idle();
        shadowOf(edit).clickMenuItem(R.id.new_purchaseorder_optionsmenu_save);

        // Saving updates the order in place: still one order, with the nails quantity raised from
        // 2 to 4.
        assertTrue(edit.isFinishing());
        assertEquals(1, DBPurchaseOrder.query(context, null, null, null).size());
        // 3 x 10.00 + 4 x 4.50 = 48.00 + 8 % = 51.84, rounded 51.85
        assertEquals(51.85f, DBPurchaseOrder.querySingle(context, order.getId()).getTotal(), 0.001f);
        assertEquals(4f, DBPurchaseOrderProduct.query(context, "product=?", new String[]{String.valueOf(nails.getId())}, null).get(0).getQuantity(), 0f);
    }

    @Test
    public void listSortsArchivesAndDeletes() throws Exception {
        order(1, 1, 1);
        // Order 1 totals about 15.66 before rounding and order 2 about 140.94, so sorting by price
        // puts Nr. 2 first.
        PurchaseOrder second = order(2, 9, 9);
        PurchaseOrderListActivity list = Robolectric.buildActivity(PurchaseOrderListActivity.class).setup().get();
        ListView rows = list.findViewById(R.id.purchaseorder_list_listview);
        waitFor(() -> rows.getAdapter().getCount() == 2);

        shadowOf(list).clickMenuItem(R.id.purchaseorder_list_optionsmenu_sort);
        choose(1); // number
        waitFor(() -> shownNumbers(list).equals(Arrays.asList("Nr. 1", "Nr. 2")));
        shadowOf(list).clickMenuItem(R.id.purchaseorder_list_optionsmenu_sort);
        choose(2); // price, highest first
        waitFor(() -> shownNumbers(list).equals(Arrays.asList("Nr. 2", "Nr. 1")));
        writePng(list, "purchaseorder_list");

        // After the price sort row 0 is Nr. 2; item 0 of its menu archives it.
        longPressAndChoose(rows, 0, 0); // archive
        assertEquals(getString(R.string.moved_to_the_archive), ShadowToast.getTextOfLatestToast());
        assertTrue(DBPurchaseOrder.querySingle(context, second.getId()).isArchive());
        shadowOf(list).clickMenuItem(R.id.purchaseorder_list_optionsmenu_archive);
        choose(2); // active only
        waitFor(() -> shownNumbers(list).equals(Arrays.asList("Nr. 1")));

        // The only row left is Nr. 1; item 1 deletes it after the dialog is confirmed.
        longPressAndChoose(rows, 0, 1); // delete
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        waitFor(() -> rows.getAdapter().getCount() == 0);
        assertEquals(View.VISIBLE, list.findViewById(R.id.purchaseorder_list_empty).getVisibility());
        // Only the archived Nr. 2 remains, and only its two lines: deleting Nr. 1 also removed its
        // lines.
        assertEquals(1, DBPurchaseOrder.query(context, null, null, null).size());
        assertEquals(2, DBPurchaseOrderProduct.query(context, null, null, null).size());
    }

    @Test
    public void showScreenArchivesAndDeletes() {
        PurchaseOrder order = order(1, 1, 1);
        PurchaseOrderFragmentActivity show = show(order);
        // Archiving from the order screen sets the flag and closes the screen.
        shadowOf(show).clickMenuItem(R.id.purchaseorder_optionsmenu_archive);
        assertTrue(DBPurchaseOrder.querySingle(context, order.getId()).isArchive());
        assertTrue(show.isFinishing());

        // The order is still shown once archived, so it can be opened again to delete it.
        show = show(order);
        shadowOf(show).clickMenuItem(R.id.purchaseorder_optionsmenu_delete);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertNull(DBPurchaseOrder.querySingle(context, order.getId()));
        // Deleting the only order leaves no lines in the table.
        assertTrue(DBPurchaseOrderProduct.query(context, null, null, null).isEmpty());
        assertTrue(show.isFinishing());
    }

    @Test
    public void fourthPurchaseOrderNeedsTheFullVersion() {
        // Three orders already exist, so saving a fourth hits the limit.
        order(1, 1, 1);
        order(2, 1, 1);
        order(3, 1, 1);
        NewPurchaseOrderFragmentActivity edit = Robolectric.buildActivity(NewPurchaseOrderFragmentActivity.class).setup().get();
        idle();
        shadowOf(edit).clickMenuItem(R.id.new_purchaseorder_optionsmenu_save);
        // The refusal is read from the dialog text, which must name the limit of 3; nothing new is
        // saved.
        String dialog = dialogText(ShadowDialog.getLatestDialog());
        assertTrue(dialog, dialog.contains(getString(R.string.the_maximum_of_value_purchase_orders_is_reached, "3")));
        assertEquals(3, DBPurchaseOrder.query(context, null, null, null).size());
    }

    @Test
    public void bookingMoreThanOrderedIsBookedAsEnteredAndZeroRemovesTheBooking() throws Exception {
        PurchaseOrder order = order(1, 5, 2);
        PurchaseOrderFragmentActivity show = show(order);
        ((ViewPager) show.findViewById(R.id.purchaseorder_fragment_pager)).setCurrentItem(1);
        idle();

        // Booking 7 of 5 ordered screws books the 7 as typed, and the row turns light green.
        book(show, 0, "7");
        assertEquals(7f, stock(screws), 0f);
        waitFor(() -> rowColor(show, 0) == ContextCompat.getColor(context, R.color.light_green));
        // One of the two nails is booked, a part booking, and that row turns light yellow.
        book(show, 1, "1");
        waitFor(() -> rowColor(show, 1) == ContextCompat.getColor(context, R.color.light_yellow));

        // Booking 0 removes the screws' booking: stock back to 0, only the nails transaction left,
        // and the line's bookedTransactionNr reset to 0.
        book(show, 0, "0");
        assertEquals(0f, stock(screws), 0f);
        assertEquals(1, DBTransaction.query(context, null, null, null).size());
        assertEquals(0, DBPurchaseOrderProduct.query(context, "product=?", new String[]{String.valueOf(screws.getId())}, null).get(0).getBookedTransactionNr());
    }
}
