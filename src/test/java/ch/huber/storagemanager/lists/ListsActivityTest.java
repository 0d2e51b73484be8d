/*
 * Robolectric tests for the lists screen: before each test a fixed shop is written to the database
 * and the activity is started. Each test picks a list type in the spinner, sets any filters and
 * taps a PDF, print or mail button. It then waits for the background PDF work to end, reads the
 * written file back as text and checks which rows appear and which are left out. Filters, a type
 * or a sort must be set before the tap, because each tap writes the PDF again under the same file
 * name. The test then checks the intent the screen started.
 */
package ch.huber.storagemanager.lists;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import com.itextpdf.text.pdf.PdfReader;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import ch.huber.storagemanager.AppTestCase;
import ch.huber.storagemanager.R;
import ch.huber.storagemanager.activities.lists.ListsActivity;
import ch.huber.storagemanager.activities.productcategories.list.ProductCategoryListActivity;
import ch.huber.storagemanager.activities.storages.list.StorageListActivity;
import ch.huber.storagemanager.filehandler.FileHandler;

import static ch.huber.storagemanager.lists.ShopData.DAY;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Robolectric's native graphics mode draws views with real rendering instead of no-op shadows.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ListsActivityTest extends AppTestCase {

    /**
     * Spinner positions of the list types; they must follow the order of the spinner's entries.
     * Position 0 is the product list, which tests use by simply not selecting anything.
     */
    private static final int PROCUREMENT = 1, INVENTORY = 2, INVENTORY_DIFFERENCES = 3, STOCKTAKING = 4,
            OPEN_ORDERS = 5, OPEN_PURCHASE_ORDERS = 6, TRANSACTIONS = 7, CUSTOMERS = 8, SUPPLIERS = 9;

    /**
     * Both fields are built again before every test, so no test sees another's filters or files.
     */
    private ShopData shop;
    private ListsActivity activity;

    @Before
    public void shop() {
        // The shop rows go into the database before the activity is built.
        shop = ShopData.create(context);
        activity = Robolectric.buildActivity(ListsActivity.class).setup().get();
        // Runs whatever the activity's setup posted to the main looper before the test starts
        // tapping.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void select(int listType) {
        ((Spinner) activity.findViewById(R.id.lists_types_spinner)).setSelection(listType);
        // Idling lets a posted selection callback run, so the extras of the chosen type exist
        // before the test touches them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the given PDF button, waits for the PDF thread and returns the intent it started. */
    private Intent click(int button) throws Exception {
        activity.findViewById(button).performClick();
        ShopData.awaitPdf(activity.findViewById(R.id.lists_gray_overlay));
        // Takes the next intent from Robolectric's queue of started activities; it is null when
        // the tap started nothing.
        return shadowOf(activity).getNextStartedActivity();
    }

    private File file(String name) {
        // The name must match the file the screen writes for the list type, e.g. productlist.pdf
        // for position 0.
        return new File(FileHandler.getListsPdfDirectory(context), name);
    }

    private String text(String name) throws Exception {
        return ShopData.pdfText(file(name));
    }

    /**
     * Checks only that each part occurs somewhere, not their order. The failure message shows the
     * whole extracted text.
     */
    private static void assertContains(String text, String... parts) {
        for (String part : parts) {
            assertTrue("missing '" + part + "' in:\n" + text, text.contains(part));
        }
    }

    @Test
    public void productListIsOpenedAsPdf() throws Exception {
        writePng(activity, "lists-screen");
        // No type is selected, so the default product list at position 0 is written.
        Intent intent = click(R.id.lists_open_pdf_imageview);

        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("application/pdf", intent.getType());
        assertTrue(intent.getData().getPath().endsWith("/pdf/lists/productlist.pdf"));
        String text = text("productlist.pdf");
        // The hammer sits in two areas, so its row shows a count ("2 Storage areas") where the
        // brush shows its single area's name.
        assertContains(text, "Product list", "Brush 4002 Default storage area 2.00 5.00",
                "Hammer 4001 2 Storage areas 4.50 9.90", "Shelf B");
        // the saw is archived and the archive box is off
        assertFalse(text.contains("Saw"));
    }

    @Test
    public void eachOtherListTypeMakesItsPdf() throws Exception {
        // Each row holds the list type, the file it writes, texts that must appear, and one text
        // that must not. Inventory: the hammer's 12 is 7 in the default area (10 in, 3 out) plus 5
        // on Shelf B. Open orders: Anna's order is completed. Open purchase orders: Acme's order
        // has its only line booked. The transaction list has its own tests below.
        Object[][] lists = {
                // below minimum stock: only the brush (stock 4, min 5) with a difference of 1
                {PROCUREMENT, "procurementlist.pdf", new String[]{"Brush 4002", "4.00 pcs 1.00 pcs"}, "Hammer"},
                {INVENTORY, "inventorylist.pdf", new String[]{"Brush 4002", "4.00 pcs", "Hammer 4001", "12.00 pcs",
                        "Default storage area 7.00 pcs", "Shelf B 5.00 pcs"}, "Saw"},
                // the brush was counted at 6 with nothing booked before
                {INVENTORY_DIFFERENCES, "inventorydifferenceslist.pdf", new String[]{"Brush 4002", "0.00 pcs 6.00 pcs 6.00 pcs",
                        "Hammer 4001", "Shelf B"}, "Saw"},
                {STOCKTAKING, "stocktakinglist.pdf", new String[]{"Brush 4002", "Hammer 4001", "12.0 pcs",
                        "Shelf B 5.00 pcs"}, "Saw"},
                {OPEN_ORDERS, "openorderslist.pdf", new String[]{"Open orders", "Bruno GmbH", "10.00 CHF"}, "Anna AG"},
                {OPEN_PURCHASE_ORDERS, "openpurchaseorderslist.pdf", new String[]{"Bolt Paints", "20.00 CHF",
                        "Brush 4002 10.0 pcs"}, "Acme"},
                {CUSTOMERS, "customerlist.pdf", new String[]{"101 Anna AG Bern", "102 Bruno GmbH Bern"}, "Acme"},
                {SUPPLIERS, "supplierlist.pdf", new String[]{"201 Acme Tools Basel", "202 Bolt Paints Basel"}, "Anna"},
        };
        // All types share one activity, so each pass replaces the previous selection before
        // tapping.
        for (Object[] list : lists) {
            select((Integer) list[0]);
            Intent intent = click(R.id.lists_open_pdf_imageview);
            assertTrue(intent.getData().getPath().endsWith((String) list[1]));
            String text = text((String) list[1]);
            assertContains(text, (String[]) list[2]);
            // The failure message names the file and the text that should have been left out.
            assertFalse(list[1] + " shows " + list[3], text.contains((String) list[3]));
        }
    }

    @Test
    public void transactionsListShowsTheChosenProductsMovementsOfTheChosenDays() throws Exception {
        select(TRANSACTIONS);
        // Thirty days back reaches past the oldest movement of the shop, which is ten days old.
        ShopData.pickDate(activity.findViewById(R.id.lists_extras_date_from), System.currentTimeMillis() - 30 * DAY);
        activity.findViewById(R.id.lists_extras_movement_type).performClick();
        // Picks "Outgoing" from the choice dialog the movement-type field opens.
        ShopData.chooseInLatestDialog("Outgoing");
        // the scanner hands back the hammer's EAN
        activity.findViewById(R.id.lists_extras_ean_scan_button).performClick();
        Intent scan = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The scan result is delivered as a RESULT_OK answer carrying the "SCAN_RESULT" extra,
        // which the screen resolves to a product by EAN.
        shadowOf(activity).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "4001"));
        assertEquals("Hammer", ((EditText) activity.findViewById(R.id.lists_extras_product_edittext)).getText().toString());

        click(R.id.lists_open_pdf_imageview);

        String text = text("transactionslist.pdf");
        // Of the five movements only the hammer's outgoing 3 to Anna is both outgoing and for the
        // hammer. Bruno's outgoing movement is for the brush, so he must be missing.
        assertContains(text, "Movement type: Outgoing", "Hammer", "Anna AG", "Outgoing", "3.0");
        assertFalse(text.contains("Incoming"));
        assertFalse(text.contains("Bruno"));
    }

    @Test
    public void transactionsListRefusesAnEndBeforeTheStart() throws Exception {
        select(TRANSACTIONS);
        // Only the end date is moved back 30 days; the test expects this to fall before the start
        // the screen holds.
        ShopData.pickDate(activity.findViewById(R.id.lists_extras_date_to), System.currentTimeMillis() - 30 * DAY);

        // Tapped directly rather than through click, since no PDF is expected to be written.
        activity.findViewById(R.id.lists_open_pdf_imageview).performClick();

        assertContains(ShopData.latestDialogText(), context.getString(R.string.from_date_cannot_be_bigger_than_to_date));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(file("transactionslist.pdf").exists());
    }

    @Test
    public void openPurchaseOrderListFollowsTheChosenSort() throws Exception {
        // a third open purchase order, numbered after Bolt's but dated before it
        ShopData.purchaseOrderProduct(context, ShopData.purchaseOrder(context, 3, shop.acme,
                System.currentTimeMillis() - 5 * DAY, 9f), shop.hammer, shop.hammerA, 2, 4.5f, 0);
        select(OPEN_PURCHASE_ORDERS);
        click(R.id.lists_open_pdf_imageview);
        String text = text("openpurchaseorderslist.pdf");
        assertTrue(text.indexOf("Acme") < text.indexOf("Bolt"));

        Spinner sort = activity.findViewById(R.id.lists_extras_sort);
        // The sort entry is found by its label, not its position. If no label matches, the
        // selection stays and the second order check fails.
        for (int i = 0; i < sort.getCount(); i++) {
            if (sort.getItemAtPosition(i).toString().equals("Number")) sort.setSelection(i);
        }
        shadowOf(Looper.getMainLooper()).idle();
        click(R.id.lists_open_pdf_imageview);
        text = text("openpurchaseorderslist.pdf");
        assertTrue(text.indexOf("Bolt") < text.indexOf("Acme"));
    }

    @Test
    public void productListKeepsThePickedCategoryStorageAreaAndArchive() throws Exception {
        // Simulates the category pick screen answering with the Tools id; the returned intent is
        // the one the field started.
        Intent category = ShopData.pick(activity, activity.findViewById(R.id.lists_extras_category), "productcategoryId", shop.tools.getId());
        assertEquals(ProductCategoryListActivity.class.getName(), category.getComponent().getClassName());
        ((CheckBox) activity.findViewById(R.id.lists_extras_archive)).setChecked(true);

        click(R.id.lists_open_pdf_imageview);
        String text = text("productlist.pdf");
        // With the archive box on, the archived saw is listed; the brush is in Paint and so drops
        // out.
        assertContains(text, "Category: Tools", "Hammer", "Saw");
        assertFalse(text.contains("Brush"));

        // The category filter stays set while a storage area is added, hence the combined heading
        // below.
        Intent area = ShopData.pick(activity, activity.findViewById(R.id.lists_extras_storagearea), "storageAreaId", shop.shelfB.getId());
        assertTrue(area.getBooleanExtra("pickStorageArea", false));
        assertEquals(StorageListActivity.class.getName(), area.getComponent().getClassName());

        click(R.id.lists_open_pdf_imageview);
        text = text("productlist.pdf");
        assertContains(text, "Category: Tools / Storage area:", "Hammer");
        // The saw only has a place in the default area, so filtering on Shelf B leaves just the
        // hammer.
        assertFalse(text.contains("Saw"));
    }

    @Test
    public void productListFollowsTheChosenColumnsSortAndPortrait() throws Exception {
        ((CheckBox) activity.findViewById(R.id.lists_extras_portrait)).setChecked(true);
        ((CheckBox) activity.findViewById(R.id.lists_extras_column_ean)).setChecked(false);
        ((CheckBox) activity.findViewById(R.id.lists_extras_column_category)).setChecked(true);
        Spinner sort = activity.findViewById(R.id.lists_extras_sort);
        for (int i = 0; i < sort.getCount(); i++) {
            if (sort.getItemAtPosition(i).toString().equals("Category")) sort.setSelection(i);
        }
        shadowOf(Looper.getMainLooper()).idle();

        click(R.id.lists_open_pdf_imageview);

        PdfReader reader = new PdfReader(file("productlist.pdf").getAbsolutePath());
        // iText numbers pages from 1. A portrait page is narrower than it is high.
        assertTrue(reader.getPageSize(1).getWidth() < reader.getPageSize(1).getHeight());
        reader.close();
        String text = text("productlist.pdf");
        assertContains(text, "Title Article Category", "Hammer Tools", "Brush Paint");
        // With the EAN column off, the hammer's EAN 4001 must not appear anywhere.
        assertFalse(text.contains("4001"));
        // sorted by category: Tools was created before Paint
        assertTrue(text.indexOf("Hammer") < text.indexOf("Brush"));
    }

    @Test
    public void inventoryListLeavesOutProductsWithoutStockWhenAsked() throws Exception {
        // The archive box is on so the saw, with stock 0, is listed at first.
        select(INVENTORY);
        ((CheckBox) activity.findViewById(R.id.lists_extras_archive)).setChecked(true);
        click(R.id.lists_open_pdf_imageview);
        assertContains(text("inventorylist.pdf"), "Saw");

        ((CheckBox) activity.findViewById(R.id.lists_extras_zero_suppression)).setChecked(true);
        // Zero suppression then drops the saw, the only product with no stock.
        click(R.id.lists_open_pdf_imageview);
        assertFalse(text("inventorylist.pdf").contains("Saw"));
    }

    @Test
    public void listIsPrintedAndMailedWithThePdf() throws Exception {
        select(CUSTOMERS);
        // no printing app: PrinterShare's store page is offered
        click(R.id.lists_print_pdf_imageview);
        assertContains(ShopData.latestDialogText(), context.getString(R.string.the_printershare_app_cant_found_on_the_device_do_you_want_to_install_it));

        // A package with this name is registered so the screen finds a print app. Before that the
        // first tap only opened the install dialog, and its returned intent was ignored.
        PackageInfo printHand = new PackageInfo();
        printHand.packageName = "com.dynamixsoftware.printhand.premium";
        shadowOf(context.getPackageManager()).installPackage(printHand);
        Intent print = click(R.id.lists_print_pdf_imageview);
        assertEquals(Intent.ACTION_VIEW, print.getAction());
        assertEquals("com.dynamixsoftware.printhand.premium", print.getPackage());
        assertTrue(print.getData().getPath().endsWith("/pdf/lists/customerlist.pdf"));

        // Mailing starts a chooser that wraps an ACTION_SEND intent.
        Intent chooser = click(R.id.lists_mail_pdf_imageview);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        Uri attachment = mail.getParcelableExtra(Intent.EXTRA_STREAM);
        assertTrue(attachment.getPath().endsWith("/pdf/lists/customerlist.pdf"));
        // The attached file is the customer list written by these taps, still readable as such.
        assertContains(ShopData.pdfText(file("customerlist.pdf")), "101 Anna AG");
    }
}
