/*
 * Drives the offer screens under Robolectric against a real database, each test starting from the
 * customer, storage and two products that the @Before method inserts. Tests build activities, tap
 * views and menu items, then check stored rows, started intents, dialog text or the text of the
 * generated PDF. Offers are either typed into the editor or inserted by savedOffer, which stores
 * the same amounts the editor computes, so both kinds of offer are checked against the same
 * expected totals. Background work such as loaders and the PDF task is awaited with waitUntil,
 * which pumps the main looper until a condition holds. Dialog contents are read by walking their
 * view trees.
 */
package ch.huber.storagemanager.offers;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import android.widget.TextView;

import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.function.BooleanSupplier;

import ch.huber.storagemanager.AppTestCase;
import ch.huber.storagemanager.R;
import ch.huber.storagemanager.activities.offer.edit.NewOfferAddProductActivity;
import ch.huber.storagemanager.activities.offer.edit.NewOfferFragmentActivity;
import ch.huber.storagemanager.activities.offer.list.OfferListActivity;
import ch.huber.storagemanager.activities.offer.show.OfferDataFragment;
import ch.huber.storagemanager.activities.offer.show.OfferFragmentActivity;
import ch.huber.storagemanager.activities.order.edit.NewOrderFragmentActivity;
import ch.huber.storagemanager.database.models.Customer;
import ch.huber.storagemanager.database.models.Offer;
import ch.huber.storagemanager.database.models.OfferProduct;
import ch.huber.storagemanager.database.models.Product;
import ch.huber.storagemanager.database.models.ProductStorageArea;
import ch.huber.storagemanager.database.models.Storage;
import ch.huber.storagemanager.database.models.StorageArea;
import ch.huber.storagemanager.filehandler.FileHandler;
import ch.huber.storagemanager.helper.intents.UriHelper;
import ch.huber.storagemanager.helper.tables.DBCustomer;
import ch.huber.storagemanager.helper.tables.DBOffer;
import ch.huber.storagemanager.helper.tables.DBOfferProduct;
import ch.huber.storagemanager.helper.tables.DBProduct;
import ch.huber.storagemanager.helper.tables.DBProductStorageArea;
import ch.huber.storagemanager.helper.tables.DBStorage;
import ch.huber.storagemanager.helper.tables.DBStorageArea;
import ch.huber.storagemanager.settings.Settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Offers (job 17): create with a customer and products, show, PDF, print, mail, make an order,
 * list, archive, delete and the free maximum, driven through the screens.
 */
public class OffersTest extends AppTestCase {

    /**
     * Customer number 1, inserted before each test; savedOffer copies its id and address into
     * every fixture offer, and editor tests type its number to look it up.
     */
    private Customer customer;

    /**
     * Runs before every test: sets the 8 % tax that all expected totals depend on, inserts
     * customer number 1 and one storage, and adds two products, each in its own storage area, so
     * the add screen can find them by EAN.
     */
    @Before
    public void shop() {
        Settings.setTaxVatMwst(context, 8);
        customer = new Customer();
        customer.setCustomerNr(1);
        customer.setCompanyName("Muster AG");
        customer.setStreet("Bahnhofstrasse 1");
        customer.setZipCode("8000");
        customer.setCity("Zürich");
        customer.setEmail("info@muster.ch");
        // The insert returns a content URI; id() turns its last path segment into the row id that
        // offers are later compared against.
        customer.setId(id(DBCustomer.insert(context, customer)));
        Storage storage = new Storage();
        storage.setNr(1);
        storage.setName("Lager");
        long storageId = id(DBStorage.insert(context, storage));
        // The unit prices 10.00 and 5.50 are behind every expected amount: 2 x 10.00 + 3 x 5.50 =
        // 36.50.
        product("Widget", "7610000000017", 10f, storageId, "A1");
        product("Gadget", "7610000000024", 5.5f, storageId, "A2");
    }

    /**
     * Full editor path: typing the customer number fills the name, each product comes back from
     * the add screen as an activity result, saving stores offer number 1 with its lines in
     * position order, and the show icon in the confirmation dialog opens the stored offer by row
     * id.
     */
    @Test
    public void createOfferForCustomerWithTwoProducts() {
        NewOfferFragmentActivity activity = Robolectric.buildActivity(NewOfferFragmentActivity.class).setup().get();
        // Lets the fragments finish their posted main-looper work before any view is looked up.
        idle();
        TextView customerNr = activity.findViewById(R.id.new_offer_data_customer_nr);
        // Setting the number alone triggers the lookup; the name check below proves the customer
        // row was found.
        customerNr.setText("1");
        assertEquals("Muster AG", text(activity, R.id.new_offer_data_customer_name));

        addProduct(activity, "7610000000017", "2");
        addProduct(activity, "7610000000024", "3");

        // 2 x 10.00 + 3 x 5.50 = 36.50, 8 % tax 2.92, total 39.42 rounded to 0.05
        assertEquals("36.50 CHF", text(activity, R.id.new_offer_product_totals_subtotal));
        assertEquals("2.92 CHF", text(activity, R.id.new_offer_product_totals_tax));
        assertEquals("39.40 CHF", text(activity, R.id.new_offer_product_totals_total));

        shadowOf(activity).clickMenuItem(R.id.new_offer_optionsmenu_save);
        idle();

        // The first offer saved into an empty table is expected to get number 1.
        Offer offer = DBOffer.querySingle(context, "offer_number = ?", new String[]{"1"}, null);
        assertEquals(customer.getId(), offer.getCustomerId());
        assertEquals("Muster AG", offer.getCustomerName());
        assertEquals(39.40f, offer.getTotal(), 0.001f);
        // Ordered by position, so index 0 is the first product added and index 1 the second
        // (quantity 3).
        List<OfferProduct> lines = DBOfferProduct.query(context, "offer = ?", new String[]{String.valueOf(offer.getId())}, "position ASC");
        assertEquals("Widget", lines.get(0).getProductTitle());
        assertEquals(3f, lines.get(1).getQuantity(), 0f);
        // Saving a new offer ends in a dialog instead of closing the editor; its show icon is the
        // route to the display screen.
        Dialog saved = ShadowDialog.getLatestDialog();
        assertTrue(dialogText(saved).contains(context.getString(R.string.offer_saved)));
        saved.findViewById(R.id.dialog_offer_finish_show_imageview).performClick();
        Intent show = shadowOf(activity).getNextStartedActivity();
        assertEquals(OfferFragmentActivity.class.getName(), show.getComponent().getClassName());
        assertEquals(offer.getId(), show.getLongExtra("offerId", 0));
    }

    @Test
    public void showOfferAndItsPdf() throws Exception {
        Offer offer = savedOffer(7);
        OfferFragmentActivity activity = showOffer(offer);
        assertEquals("7", text(activity, R.id.offer_data_number));
        assertTrue(text(activity, R.id.offer_data_customer_address).contains("Muster AG"));
        assertEquals("39.40 CHF", text(activity, R.id.offer_products_totals_total));
        assertEquals(2, ((ListView) activity.findViewById(R.id.offer_product_list)).getAdapter().getCount());

        activity.findViewById(R.id.offer_data_imageviews_offer_pdf_show).performClick();
        // nextStarted polls because the PDF is written in the background before the view intent is
        // started.
        Intent view = nextStarted(activity);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        // The file is named by offer number, not row id, so offer 7 gives 7.pdf.
        File file = new File(FileHandler.getOffersPdfDirectory(context), "7.pdf");
        assertEquals(UriHelper.getIntentUri(context, Uri.fromFile(file)), view.getData());
        String pdf = pdfText(file);
        // The extracted text is the failure message, so a failing check shows the whole PDF text.
        assertTrue(pdf, pdf.contains("Muster AG"));
        assertTrue(pdf, pdf.contains("Widget"));
        assertTrue(pdf, pdf.contains("Gadget"));
        assertTrue(pdf, pdf.contains("39.40 CHF"));
    }

    @Test
    public void printOfferGoesToPrintingAppWithThePdf() {
        Offer offer = savedOffer(7);
        OfferFragmentActivity activity = showOffer(offer);

        // no printing app on the device: the user is offered PrinterShare from the store
        activity.findViewById(R.id.offer_data_imageviews_offer_pdf_print).performClick();
        // The dialog appears only after background work, so it is polled instead of read at once.
        waitUntil(() -> ShadowDialog.getLatestDialog() != null);
        assertTrue(dialogText(ShadowDialog.getLatestDialog()).contains(context.getString(R.string.printershare)));
        confirm();
        assertEquals(Uri.parse("market://details?id=com.dynamixsoftware.printershare"), nextStarted(activity).getData());

        PackageInfo printHand = new PackageInfo();
        printHand.packageName = "com.dynamixsoftware.printhand.premium";
        // Installing only makes the package visible to the package manager; the next tap is
        // expected to address it by package name.
        shadowOf(context.getPackageManager()).installPackage(printHand);
        activity.findViewById(R.id.offer_data_imageviews_offer_pdf_print).performClick();
        Intent print = nextStarted(activity);
        assertEquals(Intent.ACTION_VIEW, print.getAction());
        assertEquals("com.dynamixsoftware.printhand.premium", print.getPackage());
        assertEquals(pdfUri(7), print.getData());
        assertEquals("application/pdf", print.getType());
    }

    @Test
    public void mailOfferSendsThePdfToTheCustomer() {
        Offer offer = savedOffer(7);
        OfferFragmentActivity activity = showOffer(offer);
        activity.findViewById(R.id.offer_data_imageviews_offer_pdf_mail).performClick();

        Intent chooser = nextStarted(activity);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The actual send intent travels inside the chooser under EXTRA_INTENT.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("info@muster.ch", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals(context.getString(R.string.your_offer), mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(pdfUri(7), mail.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    /**
     * Opened to show its PDF, the screen shows it once: rebuilt, it starts no second PDF, and a
     * PDF finished after the screen is gone opens nothing.
     */
    @Test
    public void openedToShowThePdfActsOnceAndNotAfterLeaving() {
        Offer offer = savedOffer(7);
        Intent intent = new Intent(context, OfferFragmentActivity.class).putExtra("offerId", offer.getId())
                .putExtra(OfferDataFragment.OPEN_FOR_SHOW_OFFER, true);
        // With OPEN_FOR_SHOW_OFFER set, setup alone must start the PDF viewer, with no tap.
        ActivityController<OfferFragmentActivity> controller = Robolectric.buildActivity(OfferFragmentActivity.class, intent).setup();
        assertEquals(Intent.ACTION_VIEW, nextStarted(controller.get()).getAction());

        // Runs async tasks inline on the calling thread, so a PDF task started by the recreated
        // screen or by the tap has done its work before the following checks.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // recreate() rebuilds the screen from the same intent, which still carries the flag; the
        // new instance must not start a second viewer.
        OfferFragmentActivity again = controller.recreate().get();
        idle();
        assertNull(shadowOf(again).getNextStartedActivity());

        again.findViewById(R.id.offer_data_imageviews_offer_pdf_show).performClick();
        // The tap starts a new PDF, then the screen is torn down before idle() runs the pending
        // main-looper work; nothing may be started once it is gone.
        controller.pause().stop().destroy();
        idle();
        assertNull(shadowOf(again).getNextStartedActivity());
    }

    @Test
    public void makeOrderArchiveAndDeleteFromTheOfferScreen() {
        Offer offer = savedOffer(7);
        OfferFragmentActivity activity = showOffer(offer);
        shadowOf(activity).clickMenuItem(R.id.offer_optionsmenu_order);
        Intent order = nextStarted(activity);
        assertEquals(NewOrderFragmentActivity.class.getName(), order.getComponent().getClassName());
        assertEquals(offer.getId(), order.getLongExtra("offerId", 0));

        shadowOf(activity).clickMenuItem(R.id.offer_optionsmenu_archive);
        assertTrue(DBOffer.querySingle(context, offer.getId()).isArchive());
        assertTrue(activity.isFinishing());

        // Archiving finished the first screen, so a fresh one is built for the delete step.
        activity = showOffer(offer);
        shadowOf(activity).clickMenuItem(R.id.offer_optionsmenu_delete);
        confirm();
        assertNull(DBOffer.querySingle(context, offer.getId()));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void offerListSortsFiltersArchivesDeletesAndMakesOrders() {
        Offer first = savedOffer(1);
        Offer second = savedOffer(2);
        OfferListActivity activity = Robolectric.buildActivity(OfferListActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.offer_list_listview);
        // The list fills from a loader off the main thread, so its count is polled rather than
        // read once.
        waitUntil(() -> list.getAdapter().getCount() == 2);

        shadowOf(activity).clickMenuItem(R.id.offer_list_optionsmenu_sort);
        choose(1); // by number
        waitUntil(() -> list.getAdapter().getItemId(0) == first.getId());

        // The context menu is driven by calling onContextItemSelected with a proxy item carrying
        // the offer's row id in its menu info, so no long press is needed.
        activity.onContextItemSelected(contextItem(R.id.offer_list_contextmenu_archive, first.getId()));
        assertTrue(DBOffer.querySingle(context, first.getId()).isArchive());
        shadowOf(activity).clickMenuItem(R.id.offer_list_optionsmenu_archive);
        choose(2); // active only
        waitUntil(() -> list.getAdapter().getCount() == 1 && list.getAdapter().getItemId(0) == second.getId());

        activity.onContextItemSelected(contextItem(R.id.offer_list_contextmenu_make_order, second.getId()));
        assertEquals(second.getId(), nextStarted(activity).getLongExtra("offerId", 0));

        activity.onContextItemSelected(contextItem(R.id.offer_list_contextmenu_delete, second.getId()));
        confirm();
        assertNull(DBOffer.querySingle(context, second.getId()));
        // The row count drops only after the loader reloads, hence the wait before checking the
        // empty view.
        waitUntil(() -> list.getAdapter().getCount() == 0);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.offer_list_empty).getVisibility());
    }

    @Test
    public void editOfferFromTheListKeepsItsProducts() {
        Offer offer = savedOffer(7);
        OfferListActivity list = Robolectric.buildActivity(OfferListActivity.class).setup().get();
        list.onContextItemSelected(contextItem(R.id.offer_list_contextmenu_edit, offer.getId()));
        // Read without waiting, so the edit entry is expected to start the editor synchronously.
        Intent edit = shadowOf(list).getNextStartedActivity();

        NewOfferFragmentActivity activity = Robolectric.buildActivity(NewOfferFragmentActivity.class, edit).setup().get();
        idle();
        assertEquals("7", text(activity, R.id.new_offer_data_number));
        assertEquals("39.40 CHF", text(activity, R.id.new_offer_product_totals_total));
        ((TextView) activity.findViewById(R.id.new_offer_data_note_edittext)).setText("Valid 30 days");
        shadowOf(activity).clickMenuItem(R.id.new_offer_optionsmenu_save);

        // Saving an existing offer closes the editor, unlike a new offer, which ends in the
        // confirmation dialog.
        assertTrue(activity.isFinishing());
        assertEquals("Valid 30 days", DBOffer.querySingle(context, offer.getId()).getNote());
        assertEquals(2, DBOfferProduct.query(context, "offer = ?", new String[]{String.valueOf(offer.getId())}, null).size());
    }

    @Test
    public void freeEditionStopsAtThreeOffers() {
        savedOffer(1);
        savedOffer(2);
        savedOffer(3);
        NewOfferFragmentActivity activity = Robolectric.buildActivity(NewOfferFragmentActivity.class).setup().get();
        idle();
        // Save is tapped with no customer and no products, so the limit dialog is expected to come
        // before any other refusal.
        shadowOf(activity).clickMenuItem(R.id.new_offer_optionsmenu_save);

        String dialog = dialogText(ShadowDialog.getLatestDialog());
        assertTrue(dialog, dialog.contains(context.getString(R.string.full_version)));
        assertTrue(dialog, dialog.contains(context.getString(R.string.the_maximum_of_value_offers_is_reached, "3")));
        assertEquals(3, DBOffer.query(context, null, null, null).size());
    }

    @Test
    public void refusesOfferWithoutProductsOrWithATakenNumber() {
        savedOffer(1);
        NewOfferFragmentActivity activity = Robolectric.buildActivity(NewOfferFragmentActivity.class).setup().get();
        idle();
        ((TextView) activity.findViewById(R.id.new_offer_data_customer_nr)).setText("1");
        shadowOf(activity).clickMenuItem(R.id.new_offer_optionsmenu_save);
        assertTrue(dialogText(ShadowDialog.getLatestDialog()).contains(context.getString(R.string.an_offer_without_products_is_not_allowed)));

        ((TextView) activity.findViewById(R.id.new_offer_data_number)).setText("1");
        shadowOf(activity).clickMenuItem(R.id.new_offer_optionsmenu_save);
        assertTrue(dialogText(ShadowDialog.getLatestDialog()).contains(context.getString(R.string.offer_with_this_number_already_exists)));
        assertEquals(1, DBOffer.query(context, null, null, null).size());
    }

    // ----- user steps -----

    /**
     * Taps the positive button of the open dialog.
     */
    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the consequences of the click posted to the main looper, such as database work or a
        // finish, run before the caller checks them.
        idle();
    }

    /**
     * Taps an entry of the open choice dialog.
     */
    private static void choose(int position) {
        // The choice list is found by searching the dialog's view tree; the row must already be
        // laid out for getChildAt(position) to return it.
        ListView items = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class);
        // Position is passed as both the position and the id argument of the click.
        items.performItemClick(items.getChildAt(position), position, position);
        idle();
    }

    /**
     * The item a long press on the list row of the given offer and a tap on the entry give.
     */
    private static MenuItem contextItem(int itemId, long rowId) {
        // Only the id is meaningful: the target view is null and the position 0, so the activity
        // can only go by the row id.
        ContextMenu.ContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(null, 0, rowId);
        // A dynamic proxy implements MenuItem without a real menu: it answers getItemId and
        // getMenuInfo, returns false for any other boolean method and null for every other method.
        return (MenuItem) Proxy.newProxyInstance(MenuItem.class.getClassLoader(), new Class<?>[]{MenuItem.class},
                (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getItemId": return itemId;
                        case "getMenuInfo": return info;
                        default: return method.getReturnType() == boolean.class ? false : null;
                    }
                });
    }

    /**
     * Builds the display screen for the offer's row id and waits until its product list adapter
     * exists and has rows, so callers see loaded data.
     */
    private OfferFragmentActivity showOffer(Offer offer) {
        Intent intent = new Intent(context, OfferFragmentActivity.class).putExtra("offerId", offer.getId());
        OfferFragmentActivity activity = Robolectric.buildActivity(OfferFragmentActivity.class, intent).setup().get();
        ListView products = activity.findViewById(R.id.offer_product_list);
        waitUntil(() -> products.getAdapter() != null && products.getAdapter().getCount() > 0);
        return activity;
    }

    /**
     * Taps "add product", types the EAN and the quantity on the add screen, saves it and hands
     * the screen's result back to the offer.
     */
    private void addProduct(NewOfferFragmentActivity activity, String ean, String quantity) {
        activity.findViewById(R.id.new_offer_product_add_button).performClick();
        // The editor starts the add screen for a result; that intent builds the add screen and is
        // passed back to receiveResult so the editor matches the request.
        Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
        NewOfferAddProductActivity add = Robolectric.buildActivity(NewOfferAddProductActivity.class, started).setup().get();
        ((TextView) add.findViewById(R.id.new_offer_add_product_ean)).setText(ean);
        ((TextView) add.findViewById(R.id.new_offer_add_product_quantity)).setText(quantity);
        shadowOf(add).clickMenuItem(R.id.new_offer_add_product_optionsmenu_save);
        // Finishing shows the add screen accepted the EAN and quantity; its result intent is what
        // the editor receives.
        assertTrue(add.isFinishing());
        shadowOf(activity).receiveResult(started, Activity.RESULT_OK, shadowOf(add).getResultIntent());
        idle();
    }

    // ----- fixtures and reading -----

    /**
     * An offer as the editor stores it: the customer, 2 x Widget and 3 x Gadget, 8 % tax.
     */
    private Offer savedOffer(long nr) {
        Offer offer = new Offer();
        offer.setOfferNr(nr);
        offer.setDate(System.currentTimeMillis());
        offer.setCustomerId(customer.getId());
        offer.setCustomerName(customer.getCompanyName());
        offer.setCustomerStreet(customer.getStreet());
        offer.setCustomerZip(customer.getZipCode());
        offer.setCustomerCity(customer.getCity());
        offer.setCurrency("CHF");
        // Stored amounts equal the editor's: 36.50 subtotal, 2.92 tax and 39.40 total after
        // rounding, so screen and PDF checks expect 39.40 CHF for both kinds of offer.
        offer.setSubtotal(36.5f);
        offer.setTax(2.92f);
        offer.setTotal(39.4f);
        // The offer row is inserted before its lines, which reference its id.
        offer.setId(id(DBOffer.insert(context, offer)));
        line(offer, 0, "Widget", 2, 10f);
        line(offer, 1, "Gadget", 3, 5.5f);
        return offer;
    }

    /**
     * Adds one offer line for a product found by title, so it only resolves the two titles
     * inserted before each test; every line gets tax rate 8.
     */
    private void line(Offer offer, int position, String title, float quantity, float price) {
        Product product = DBProduct.querySingle(context, "title = ?", new String[]{title}, null);
        OfferProduct line = new OfferProduct();
        line.setOffer(offer.getId());
        line.setPosition(position);
        line.setProduct(product.getId());
        line.setProductTitle(title);
        line.setQuantity(quantity);
        line.setUnitprice(price);
        line.setTaxRate(8);
        DBOfferProduct.insert(context, line);
    }

    /**
     * The URI the app is expected to hand out for the PDF of offer number offerNr, built from the
     * offers PDF directory and the file name offerNr.pdf.
     */
    private Uri pdfUri(long offerNr) {
        return UriHelper.getIntentUri(context, Uri.fromFile(new File(FileHandler.getOffersPdfDirectory(context), offerNr + ".pdf")));
    }

    private static String pdfText(File file) throws Exception {
        PdfReader reader = new PdfReader(file.getAbsolutePath());
        StringBuilder text = new StringBuilder();
        // PDF pages are numbered from 1, so the loop runs 1 to getNumberOfPages inclusive; a
        // newline separates pages.
        for (int page = 1; page <= reader.getNumberOfPages(); page++) {
            text.append(PdfTextExtractor.getTextFromPage(reader, page)).append('\n');
        }
        reader.close();
        return text.toString();
    }

    /**
     * Inserts a product with its sale price, a storage area in the given storage whose name also
     * serves as its barcode, and a ProductStorageArea row linking the two.
     */
    private void product(String title, String ean, float price, long storageId, String area) {
        Product product = new Product();
        product.setTitle(title);
        product.setEanCode(ean);
        product.setUnit("pcs");
        product.setSalePrice(price);
        long productId = id(DBProduct.insert(context, product));
        StorageArea storageArea = new StorageArea();
        storageArea.setStorageId(storageId);
        storageArea.setName(area);
        storageArea.setBarcode(area);
        long areaId = id(DBStorageArea.insert(context, storageArea));
        ProductStorageArea productStorageArea = new ProductStorageArea();
        productStorageArea.setProductId(productId);
        productStorageArea.setStorageAreaId(areaId);
        DBProductStorageArea.insert(context, productStorageArea);
    }

    private static long id(Uri uri) {
        // Insert helpers return a content URI ending in the new row id, so a last segment of 5
        // gives 5; a non-numeric segment throws NumberFormatException.
        return Long.parseLong(uri.getLastPathSegment());
    }

    private static void idle() {
        // Runs everything queued on the paused main looper; work on background threads is not
        // awaited here.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Loaders and the PDF task run on background threads: lets the main looper run until the
     * condition holds.
     */
    private static void waitUntil(BooleanSupplier condition) {
        // Polls every 10 ms, idling the looper each round so posted results can arrive, and fails
        // with "timed out" after 20000 ms.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            idle();
            SystemClock.sleep(10);
        }
    }

    private static Intent nextStarted(Activity activity) {
        // getNextStartedActivity removes the intent it returns, so the one-element array keeps the
        // intent the lambda found instead of asking a second time.
        Intent[] started = new Intent[1];
        waitUntil(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return started[0];
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Depth-first search returning the first view of the type in tree order, or null if there is
     * none.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Joins the text of every TextView in the dialog window, one per line, buttons and titles
     * included, so callers check with contains.
     */
    private static String dialogText(Dialog dialog) {
        StringBuilder builder = new StringBuilder();
        collect(dialog.getWindow().getDecorView(), builder);
        return builder.toString();
    }

    private static void collect(View view, StringBuilder builder) {
        if (view instanceof TextView) {
            builder.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), builder);
            }
        }
    }
}
