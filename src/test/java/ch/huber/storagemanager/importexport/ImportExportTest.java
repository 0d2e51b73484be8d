/*
 * Robolectric tests of the import and export screen. data seeds customers, suppliers, an extra
 * category and products from the comma rows, then opens the screen with the storage permission
 * granted. export and importFile drive a spinner, a button and the chooser result against a
 * document tree URI, and waitForDialog polls for the background task's result dialog. Rows read
 * straight from the written files are compared with the seed rows. Database snapshots taken by
 * customers, products and suppliers are compared before and after. lastDialog is shared between
 * the waits: each wait needs a dialog other than the one seen last.
 */
package ch.huber.storagemanager.importexport;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ch.huber.storagemanager.AppTestCase;
import ch.huber.storagemanager.R;
import ch.huber.storagemanager.activities.importexport.ImportExportFragmentActivity;
import ch.huber.storagemanager.database.models.Customer;
import ch.huber.storagemanager.database.models.Product;
import ch.huber.storagemanager.database.models.ProductCategory;
import ch.huber.storagemanager.database.models.ProductStorageArea;
import ch.huber.storagemanager.database.models.Supplier;
import ch.huber.storagemanager.database.models.Transaction;
import ch.huber.storagemanager.helper.product.ProductHelper;
import ch.huber.storagemanager.helper.product.ProductStockHelper;
import ch.huber.storagemanager.helper.tables.DBCustomer;
import ch.huber.storagemanager.helper.tables.DBProduct;
import ch.huber.storagemanager.helper.tables.DBProductCategory;
import ch.huber.storagemanager.helper.tables.DBProductStorageArea;
import ch.huber.storagemanager.helper.tables.DBStorageArea;
import ch.huber.storagemanager.helper.tables.DBSupplier;
import ch.huber.storagemanager.helper.tables.DBTransaction;
import jxl.Sheet;
import jxl.Workbook;
import jxl.write.Label;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Import and export screen: the lists written as CSV and XLS into the folder the chooser hands
 * back, read back from the chosen file, and the messages of the error paths.
 */
public class ImportExportTest extends AppTestCase {

    // spinner positions of the lists
    private static final int PRODUCTS = 0, CUSTOMERS = 1, SUPPLIERS = 2;

    /**
     * Handed back by the folder chooser and used as the base of the document URIs in importFile;
     * the files behind it are read from documents/exports in the app files dir.
     */
    private Uri tree;
    /**
     * Kept so tests can rebuild or close the activity.
     */
    private ActivityController<ImportExportFragmentActivity> controller;
    /**
     * Replaced when the activity is rebuilt.
     */
    private ImportExportFragmentActivity screen;
    /**
     * The result dialog seen last; waitForDialog compares the latest dialog to it by identity to
     * tell a new result from the old one.
     */
    private Dialog lastDialog;

    // the records as the files hold them, sorted as the export sorts them
    private static final List<String> CUSTOMER_ROWS = Arrays.asList(
            "1001,Alpha AG,Bahnhofstrasse 1,8001,Zürich,Switzerland,044 111 11 11,079 111 11 11,info@alpha.ch,CHE-101,FC-1,www.alpha.ch,Key account,044 111 11 12,0,c/o Reception,5.5,1",
            "1002,Beta GmbH,Hauptstrasse 2,3011,Bern,Switzerland,031 222 22 22,,office@beta.ch,CHE-202,FC-2,www.beta.ch,,,1,Floor 3,12.5,0");
    /**
     * Fields by index: 5 category title, 6 storage area name, 11 stock, 12 archive flag; product()
     * reads them in this order.
     */
    private static final List<String> PRODUCT_ROWS = Arrays.asList(
            "Cable,Copper cable,7610000000011,m,grey,Default category,Default storage area,1.25,2.5,7.5,20.5,100.5,0,3x1.5,C-100,PVC,Indoor,Roll,cable.jpg",
            "Nails,Steel nails,7610000000028,kg,silver,Fasteners,Default storage area,4.5,9.5,7.5,2.5,12.5,0,40 mm,N-40,Steel,,,",
            "Sand,Quartz sand,7610000000035,kg,beige,Default category,Default storage area,0.5,1.5,2.5,0.5,0.5,1,,S-1,,,,");
    /**
     * 2002 comes before 2001 here, so the file order follows the company name, not the number.
     */
    private static final List<String> SUPPLIER_ROWS = Arrays.asList(
            "2002,Delta AG,Industriestrasse 9,6300,Zug,Switzerland,041 444 44 44,,sales@delta.ch,CHE-404,FC-4,www.delta.ch,,041 444 44 45,1,Hall 2",
            "2001,Gamma SA,Rue du Lac 3,1201,Genève,Switzerland,022 333 33 33,079 333 33 33,info@gamma.ch,CHE-303,FC-3,www.gamma.ch,Pays net 30,,0,Dock B");

    @Before
    public void data() {
        // A limit of -1 keeps trailing empty fields: the Nails row ends in ",,," and still splits
        // into 19 fields, so product() can read index 18; without it only 16 remain and index 16
        // throws.
        for (String row : CUSTOMER_ROWS) DBCustomer.insert(context, customer(row.split(",", -1)));
        for (String row : SUPPLIER_ROWS) DBSupplier.insert(context, supplier(row.split(",", -1)));
        // Inserted before the products, because product() finds each category by its title.
        ProductCategory fasteners = new ProductCategory();
        fasteners.setTitle("Fasteners");
        DBProductCategory.insert(context, fasteners);
        for (String row : PRODUCT_ROWS) product(row.split(",", -1));

        tree = documentsTree("exports");
        // Granted before the activity starts, so button clicks open the chooser at once;
        // storagePermissionIsAskedFirst denies it again.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // setup takes the activity through create, start and resume; idle then runs the work they
        // posted.
        controller = Robolectric.buildActivity(ImportExportFragmentActivity.class).setup();
        screen = controller.get();
        idle();
    }

    @Test
    public void csvExportAndImportBack() throws Exception {
        roundTrip(R.id.importexport_export_start_export_csv_button, ".csv");
    }

    @Test
    public void xlsExportAndImportBack() throws Exception {
        roundTrip(R.id.importexport_export_start_export_xls_button, ".xls");
    }

    /**
     * Exports the three lists, finds every field in the files, deletes the records, imports each
     * file back and finds the records again.
     */
    private void roundTrip(int button, String extension) throws Exception {
        // Snapshots are taken before export and compared after the import, so every stored field
        // must survive both ways.
        List<String> customers = customers(), products = products(), suppliers = suppliers();

        String customerFile = export(CUSTOMERS, button);
        String productFile = export(PRODUCTS, button);
        String supplierFile = export(SUPPLIERS, button);
        // Only the customer file name is checked against the shape: the word, fourteen digits and
        // the extension.
        assertTrue(customerFile, customerFile.matches("Customers\\d{14}\\" + extension));
        assertEquals(CUSTOMER_ROWS, rows(customerFile));
        assertEquals(PRODUCT_ROWS, rows(productFile));
        assertEquals(SUPPLIER_ROWS, rows(supplierFile));

        for (Customer c : DBCustomer.query(context, null, null, null)) DBCustomer.delete(context, c);
        for (Product p : DBProduct.query(context, null, null, null)) DBProduct.delete(context, p);
        for (Supplier s : DBSupplier.query(context, null, null, null)) DBSupplier.delete(context, s);
        // All three snapshots must be empty, so each import below starts from no records.
        assertEquals(0, customers().size() + products().size() + suppliers().size());

        // The dialog lists a title, the success line, then the count label with ": " and the
        // count; the customer file gives ": 2".
        String imported = getString(R.string.import_) + "\n" + getString(R.string.import_was_successful)
                + "\n" + getString(R.string.rows_inserted) + ": ";
        assertEquals(imported + 2, importFile(CUSTOMERS, customerFile));
        assertEquals(imported + 3, importFile(PRODUCTS, productFile));
        assertEquals(imported + 2, importFile(SUPPLIERS, supplierFile));
        // Full snapshot equality covers category titles, storage areas and stock of the products
        // too.
        assertEquals(customers, customers());
        assertEquals(products, products());
        assertEquals(suppliers, suppliers());
    }

    /** A file imported again updates the records with the same EAN code or number, adds none. */
    @Test
    public void importAgainUpdatesByKey() throws Exception {
        // Both files are written before the renames, one as CSV and one as XLS, so importing them
        // brings the old names back.
        List<String> customers = customers(), products = products();
        String customerFile = export(CUSTOMERS, R.id.importexport_export_start_export_csv_button);
        String productFile = export(PRODUCTS, R.id.importexport_export_start_export_xls_button);
        Customer alpha = DBCustomer.querySingle(context, "customer_number=?", new String[]{"1001"}, null);
        alpha.setCompanyName("Alpha renamed");
        DBCustomer.update(context, alpha);
        Product cable = DBProduct.querySingle(context, "ean_code=?", new String[]{"7610000000011"}, null);
        cable.setTitle("Cable renamed");
        DBProduct.update(context, cable);

        importFile(CUSTOMERS, customerFile);
        importFile(PRODUCTS, productFile);
        // Equal to the snapshot in count and names, so the rows were matched by number and EAN
        // code and updated rather than added.
        assertEquals(customers, customers());
        assertEquals(products, products());
    }

    /** The import tab shows the overwrite option and the key hint only for products. */
    @Test
    public void importTabShowsTheOptionsOfTheChosenList() {
        // The import spinner starts on products, so the wrapper is shown and the message begins
        // with the EAN hint; more text may follow, hence startsWith.
        View wrapper = screen.findViewById(R.id.importexport_import_overwrite_products_with_same_title_wrapper);
        TextView info = screen.findViewById(R.id.import_export_import_message);
        assertEquals(View.VISIBLE, wrapper.getVisibility());
        assertTrue(info.getText().toString().startsWith(getString(R.string.product_import_message_ean_code_act_as_a_primary_key)));

        // For suppliers the message is the number hint alone, so the whole text is compared.
        select(R.id.importexport_import_spinner, SUPPLIERS);
        assertEquals(View.GONE, wrapper.getVisibility());
        assertEquals(getString(R.string.supplier_import_message_nr_act_as_a_primary_key), info.getText().toString());
    }

    /** Without the storage permission a click asks for it; granted, the chooser opens, denied, a toast tells. */
    @Test
    public void storagePermissionIsAskedFirst() {
        // Withdraws the grant made in data, so the clicks below must ask first.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowActivity shadow = shadowOf(screen);

        screen.findViewById(R.id.importexport_export_start_export_csv_button).performClick();
        // The permission request is consumed here so the next call returns the chooser.
        shadow.getNextStartedActivityForResult(); // the system's permission screen
        ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
        // The answer is fed back with the request's own code and permissions, as the system would.
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, shadow.getNextStartedActivityForResult().intent.getAction());

        screen.findViewById(R.id.import_export_import_file).performClick();
        // Consumes the second permission request in the same way.
        shadow.getNextStartedActivityForResult();
        request = shadow.getLastRequestedPermission();
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(getString(R.string.permission_denied), ShadowToast.getTextOfLatestToast());
        // After a denial nothing else is started.
        assertNull(shadow.getNextStartedActivityForResult());
    }

    /** The format tapped before the folder chooser still decides when the screen was rebuilt meanwhile. */
    @Test
    public void exportFormatOutlivesARebuildWhileTheFolderIsChosen() throws Exception {
        screen.findViewById(R.id.importexport_export_start_export_xls_button).performClick();
        // The request code is kept because recreate returns a new activity instance that never
        // started the chooser itself.
        int requestCode = shadowOf(screen).getNextStartedActivityForResult().requestCode;
        screen = controller.recreate().get();
        idle();
        // The result is delivered to the new instance with the saved code; receiveResult cannot be
        // used here, since it needs an intent started by this instance.
        shadowOf(screen).callOnActivityResult(requestCode, Activity.RESULT_OK, new Intent().setData(tree));
        String message = waitForDialog();
        // The success message ends with the file name, so the extension shows which format was
        // used.
        assertTrue(message, message.endsWith(".xls"));
    }

    /** An export and an import that end after the screen is closed have done their work and show nothing. */
    @Test
    public void tasksEndingAfterTheScreenIsClosedShowNothing() throws Exception {
        // After this export, customer 1001 is deleted, so importing the file later has a row to
        // add back.
        String customerFile = export(CUSTOMERS, R.id.importexport_export_start_export_csv_button);
        DBCustomer.delete(context, DBCustomer.querySingle(context, "customer_number=?", new String[]{"1001"}, null));
        select(R.id.importexport_import_spinner, CUSTOMERS);
        // Each task's background work now runs at once on the test thread, while its posted result
        // waits on the paused main looper until the idle after destroy.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        screen.findViewById(R.id.importexport_export_start_export_xls_button).performClick();
        Intent chooser = shadowOf(screen).getNextStartedActivityForResult().intent;
        shadowOf(screen).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(tree));
        screen.findViewById(R.id.import_export_import_file).performClick();
        chooser = shadowOf(screen).getNextStartedActivityForResult().intent;
        shadowOf(screen).receiveResult(chooser, Activity.RESULT_OK,
                new Intent().setData(DocumentsContract.buildDocumentUriUsingTree(tree, "exports/" + customerFile)));

        // The activity is closed before any posted result has run.
        controller.pause().stop().destroy();
        idle();
        // No new dialog appeared: the latest is still the one from the first export.
        assertEquals(lastDialog, ShadowDialog.getLatestDialog());
        // Two files: the CSV from the start and the XLS written by the second task.
        assertEquals(2, new File(context.getFilesDir(), "documents/exports").list().length);
        // Two customers: the import updated 1002 and added 1001 back.
        assertEquals(2, customers().size());
    }

    /**
     * A word where a number belongs stops the import with the code's message, and the rows before
     * it are rolled back; a list of another kind is refused.
     */
    @Test
    public void badValuesAreReportedAndNothingIsImported() throws Exception {
        File dir = new File(context.getFilesDir(), "documents/exports");
        Files.write(new File(dir, "edited.csv").toPath(), Arrays.asList(
                "Title,Description,EAN,Unit,Color,Category,Storage area,Purchase price,Sale price,Tax,Min stock",
                "Gravel,,,kg,,Default category,,1.5,3,7.5,0",
                "Stones,,,kg,,Default category,,cheap,3,7.5,0"));
        assertEquals(getString(R.string.import_) + "\n" + getString(R.string.invalid_purchase_price_line_value, "3")
                + "\n" + getString(R.string.nothing_was_imported), importFile(PRODUCTS, "edited.csv"));
        assertEquals(3, products().size());

        WritableWorkbook workbook = Workbook.createWorkbook(new File(dir, "edited.xls"));
        WritableSheet sheet = workbook.createSheet("Customers", 0);
        // The second data row puts the word one where the customer number belongs; the expected
        // text is Java's NumberFormatException message for it.
        String[][] cells = {{"Customer number", "Company name"}, {"1003", "Gamma AG"}, {"one", "Epsilon AG"}};
        for (int row = 0; row < cells.length; row++) {
            // the columns up to the additional text must be there
            for (int col = 0; col < 13; col++) sheet.addCell(new Label(col, row, col < 2 ? cells[row][col] : ""));
        }
        // The workbook is written and closed before the import reads the file.
        workbook.write();
        workbook.close();
        assertEquals(getString(R.string.import_) + "\nFor input string: \"one\"\n" + getString(R.string.nothing_was_imported),
                importFile(CUSTOMERS, "edited.xls"));
        // Customer 1003 from the row before the bad one was not kept either.
        assertEquals(2, customers().size());

        // A supplier file offered to the customer import is refused with the wrong data message,
        // which names the suppliers found.
        String suppliers = export(SUPPLIERS, R.id.importexport_export_start_export_xls_button);
        assertEquals(getString(R.string.import_) + "\n" + getString(R.string.wrong_data) + ": " + getString(R.string.suppliers_found)
                + "\n" + getString(R.string.nothing_was_imported), importFile(CUSTOMERS, suppliers));
    }

    // --- the screen ---

    /** Picks the list, taps the export button, answers the folder chooser; returns the written file's name. */
    private String export(int list, int button) throws InterruptedException {
        // The export spinner chooses the list before the button is clicked.
        select(R.id.importexport_export_spinner, list);
        screen.findViewById(button).performClick();
        // The click starts the folder chooser for a result; that intent is answered with the tree.
        Intent chooser = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, chooser.getAction());
        shadowOf(screen).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(tree));
        // The message ends with the file label, a space and the file name, so cutting off the
        // known prefix leaves the name.
        String message = waitForDialog();
        String success = getString(R.string.export) + "\n" + getString(R.string.export_successful) + "\n"
                + getString(R.string.file) + " ";
        assertTrue(message, message.startsWith(success));
        return message.substring(success.length());
    }

    /** Picks the list, taps the import button, answers the file chooser with the file; returns the dialog's text. */
    private String importFile(int list, String name) throws InterruptedException {
        // Imports use their own spinner, separate from the export spinner.
        select(R.id.importexport_import_spinner, list);
        screen.findViewById(R.id.import_export_import_file).performClick();
        Intent chooser = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, chooser.getAction());
        shadowOf(screen).receiveResult(chooser, Activity.RESULT_OK,
                new Intent().setData(DocumentsContract.buildDocumentUriUsingTree(tree, "exports/" + name)));
        return waitForDialog();
    }

    /**
     * The selection's listener runs only when the main looper is idled, so idle is called before
     * the next click.
     */
    private void select(int spinner, int position) {
        ((Spinner) screen.findViewById(spinner)).setSelection(position);
        idle();
    }

    /** The task runs on another thread: waits for its result dialog and returns its texts, one a line. */
    private String waitForDialog() throws InterruptedException {
        // Up to 250 rounds of 20 ms, roughly five seconds, each idling so the task's posted result
        // can show its dialog; the loop stops as soon as a different dialog is the latest.
        for (int i = 0; i < 250 && ShadowDialog.getLatestDialog() == lastDialog; i++) {
            Thread.sleep(20);
            idle();
        }
        lastDialog = ShadowDialog.getLatestDialog();
        // The previous dialog was dismissed, so a wait that timed out fails here.
        assertTrue(lastDialog != null && lastDialog.isShowing());
        List<String> texts = new ArrayList<>();
        collectTexts(lastDialog.getWindow().getDecorView(), texts);
        // Dismissed so the next wait cannot mistake it for a new result.
        lastDialog.dismiss();
        return String.join("\n", texts.subList(0, texts.size() - 1)); // without the OK button
    }

    private static void collectTexts(View view, List<String> texts) {
        // Only visible, non-empty TextViews count, so hidden or empty views add no blank lines.
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE && ((TextView) view).length() > 0) texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collectTexts(((ViewGroup) view).getChildAt(i), texts);
        }
    }

    // --- the files ---

    /** The data rows of an exported file, their fields joined by commas. */
    private List<String> rows(String name) throws Exception {
        // The same place the tree points to, so the file the screen wrote is read directly.
        File file = new File(context.getFilesDir(), "documents/exports/" + name);
        List<String> rows = new ArrayList<>();
        if (name.endsWith(".csv")) {
            List<String> lines = Files.readAllLines(file.toPath());
            // The first line is the header and is skipped.
            rows.addAll(lines.subList(1, lines.size()));
        } else {
            Workbook workbook = Workbook.getWorkbook(file);
            Sheet sheet = workbook.getSheet(0);
            // Row 0 is the header; an empty cell gives an empty field, so ",," appears as in the
            // seed rows.
            for (int row = 1; row < sheet.getRows(); row++) {
                List<String> fields = new ArrayList<>();
                for (int col = 0; col < sheet.getColumns(); col++) fields.add(sheet.getCell(col, row).getContents());
                rows.add(String.join(",", fields));
            }
            workbook.close();
        }
        return rows;
    }

    // --- the records ---

    private static Customer customer(String[] f) {
        // Indexes follow CUSTOMER_ROWS; 14 and 17 are true only for "1", and 16 is the discount as
        // a float.
        Customer c = new Customer();
        c.setCustomerNr(Long.parseLong(f[0]));
        c.setCompanyName(f[1]);
        c.setStreet(f[2]);
        c.setZipCode(f[3]);
        c.setCity(f[4]);
        c.setCountry(f[5]);
        c.setPhone1(f[6]);
        c.setPhone2(f[7]);
        c.setEmail(f[8]);
        c.setTaxNr(f[9]);
        c.setFiscalCode(f[10]);
        c.setWebsite(f[11]);
        c.setAdditionalText(f[12]);
        c.setFax(f[13]);
        c.setArchive(f[14].equals("1"));
        c.setAddressAddition(f[15]);
        c.setDiscount(Float.parseFloat(f[16]));
        c.setDiscountInPercent(f[17].equals("1"));
        return c;
    }

    /**
     * Same layout as a customer up to index 15, with no discount fields.
     */
    private static Supplier supplier(String[] f) {
        Supplier s = new Supplier();
        s.setSupplierNr(Long.parseLong(f[0]));
        s.setCompanyName(f[1]);
        s.setStreet(f[2]);
        s.setZipCode(f[3]);
        s.setCity(f[4]);
        s.setCountry(f[5]);
        s.setPhone1(f[6]);
        s.setPhone2(f[7]);
        s.setEmail(f[8]);
        s.setTaxNr(f[9]);
        s.setFiscalCode(f[10]);
        s.setWebsite(f[11]);
        s.setAdditionalText(f[12]);
        s.setFax(f[13]);
        s.setArchive(f[14].equals("1"));
        s.setAddressAddition(f[15]);
        return s;
    }

    /** A product as the product screen stores it, with its own tax, in its category and storage area, its stock counted there. */
    private void product(String[] f) {
        Product p = new Product();
        p.setTitle(f[0]);
        p.setDescription(f[1]);
        p.setEanCode(f[2]);
        p.setUnit(f[3]);
        p.setColor(f[4]);
        // The category is found by its title; querySingle must find it, or getId throws.
        p.setCategory(DBProductCategory.querySingle(context, "title=?", new String[]{f[5]}, null).getId());
        p.setPurchasePrice(Float.parseFloat(f[7]));
        p.setSalePrice(Float.parseFloat(f[8]));
        p.setTax(Float.parseFloat(f[9]));
        // Uses the row's own tax rate, so the exported tax column holds the value given in the
        // seed row.
        p.setUseDefaultTax(false);
        p.setMinStockLevel(Float.parseFloat(f[10]));
        p.setArchive(f[12].equals("1"));
        p.setSize(f[13]);
        p.setArticleNr(f[14]);
        p.setCustomAttr1(f[15]);
        p.setCustomAttr2(f[16]);
        p.setCustomAttr3(f[17]);
        p.setPictureFileName(f[18]);
        p.setId(Long.parseLong(DBProduct.insert(context, p).getLastPathSegment()));

        ProductStorageArea area = new ProductStorageArea();
        area.setProductId(p.getId());
        // The storage area is found by name; index 6 names the area created with the database.
        area.setStorageAreaId(DBStorageArea.querySingle(context, "name=?", new String[]{f[6]}, null).getId());
        area.setId(Long.parseLong(DBProductStorageArea.insert(context, area).getLastPathSegment()));
        // The stock is set by an inventory of f[11] in that area, and calculate stores it on the
        // product; Cable gets 100.5.
        Transaction count = new Transaction();
        count.setType(Transaction.TRANSACTION_INVENTORY);
        count.setProduct(p.getId());
        count.setProductStorageArea(area.getId());
        count.setQuantity(Float.parseFloat(f[11]));
        count.setTimestamp(System.currentTimeMillis());
        DBTransaction.insert(context, count);
        ProductStockHelper.calculate(context, p);
    }

    private List<String> customers() {
        List<String> rows = new ArrayList<>();
        // Ordered by customer number, so the snapshot does not depend on insert order.
        for (Customer c : DBCustomer.query(context, null, null, "customer_number")) {
            // List.toString joins all fields into one string such as "[1001, ...]", so equality
            // compares every field of the record.
            rows.add(Arrays.asList(c.getCustomerNr(), c.getCompanyName(), c.getStreet(), c.getZipCode(), c.getCity(),
                    c.getCountry(), c.getPhone1(), c.getPhone2(), c.getEmail(), c.getTaxNr(), c.getFiscalCode(),
                    c.getWebsite(), c.getAdditionalText(), c.getFax(), c.isArchive(), c.getAddressAddition(),
                    c.getDiscount(), c.isDiscountInPercent()).toString());
        }
        return rows;
    }

    private List<String> suppliers() {
        List<String> rows = new ArrayList<>();
        // Ordered by supplier number, and every field is joined into one string.
        for (Supplier s : DBSupplier.query(context, null, null, "supplier_number")) {
            rows.add(Arrays.asList(s.getSupplierNr(), s.getCompanyName(), s.getStreet(), s.getZipCode(), s.getCity(),
                    s.getCountry(), s.getPhone1(), s.getPhone2(), s.getEmail(), s.getTaxNr(), s.getFiscalCode(),
                    s.getWebsite(), s.getAdditionalText(), s.getFax(), s.isArchive(), s.getAddressAddition()).toString());
        }
        return rows;
    }

    /** Each product with its category title, storage areas and stock there. */
    private List<String> products() {
        List<String> rows = new ArrayList<>();
        // Ordered by title, since a product has no number.
        for (Product p : DBProduct.query(context, null, null, "title")) {
            rows.add(Arrays.asList(p.getTitle(), p.getDescription(), p.getEanCode(), p.getUnit(), p.getColor(),
                    ProductHelper.getCategoryAsText(context, p), ProductHelper.getProductStorageAreasAsText(context, p),
                    p.getPurchasePrice(), p.getSalePrice(), p.getTax(), p.isUseDefaultTax(), p.getMinStockLevel(), p.getStock(),
                    p.isArchive(), p.getSize(), p.getArticleNr(), p.getCustomAttr1(), p.getCustomAttr2(),
                    p.getCustomAttr3(), p.getPictureFileName()).toString());
        }
        return rows;
    }

    /**
     * The varargs reach Context.getString as format arguments, such as the line number "3".
     */
    private String getString(int id, Object... args) {
        return context.getString(id, args);
    }

    /**
     * Runs the tasks queued on the paused main looper up to now.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
