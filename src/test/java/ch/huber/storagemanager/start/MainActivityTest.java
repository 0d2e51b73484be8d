/*
 * Robolectric tests of the start screen. Each test seeds the database or settings through the
 * helpers, launches the screen with start(), and then checks several things: which entries and
 * group wrappers are visible, the minimum-stock banner, which screen each entry or menu item
 * starts, the one-time stock recalculation, the what's-new dialog and the cloud backup requests at
 * launch and exit. The @Before hook makes background tasks run inline, so work the screen starts
 * during setup is done before start() returns. The one test that needs a task to stay pending
 * replaces that executor itself.
 */
package ch.huber.storagemanager.start;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;

import ch.huber.storagemanager.AppTestCase;
import ch.huber.storagemanager.R;
import ch.huber.storagemanager.activities.AboutActivity;
import ch.huber.storagemanager.activities.MainActivity;
import ch.huber.storagemanager.activities.arrivals.NewArrivalActivity;
import ch.huber.storagemanager.activities.cloudbackup.CloudBackupActivity;
import ch.huber.storagemanager.activities.company.CompanyActivity;
import ch.huber.storagemanager.activities.customers.list.CustomerListActivity;
import ch.huber.storagemanager.activities.importexport.ImportExportFragmentActivity;
import ch.huber.storagemanager.activities.inventory.NewInventoryActivity;
import ch.huber.storagemanager.activities.lists.ListsActivity;
import ch.huber.storagemanager.activities.localbackup.LocalBackupFragmentActivity;
import ch.huber.storagemanager.activities.offer.list.OfferListActivity;
import ch.huber.storagemanager.activities.order.list.OrderListActivity;
import ch.huber.storagemanager.activities.outgoing.NewOutgoingActivity;
import ch.huber.storagemanager.activities.productcategories.list.ProductCategoryListActivity;
import ch.huber.storagemanager.activities.products.list.ProductListActivity;
import ch.huber.storagemanager.activities.purchaseorder.list.PurchaseOrderListActivity;
import ch.huber.storagemanager.activities.settings.SettingsActivity;
import ch.huber.storagemanager.activities.statistics.StatisticsActivity;
import ch.huber.storagemanager.activities.storageareas.list.StorageAreaListActivity;
import ch.huber.storagemanager.activities.storages.list.StorageListActivity;
import ch.huber.storagemanager.activities.suppliers.list.SupplierListActivity;
import ch.huber.storagemanager.activities.transactions.TransactionListActivity;
import ch.huber.storagemanager.activities.transfer.NewTransferActivity;
import ch.huber.storagemanager.cloudbackup.CloudBackupActionActivity;
import ch.huber.storagemanager.database.models.Product;
import ch.huber.storagemanager.database.models.ProductStorageArea;
import ch.huber.storagemanager.database.models.Transaction;
import ch.huber.storagemanager.helper.tables.DBProduct;
import ch.huber.storagemanager.helper.tables.DBProductStorageArea;
import ch.huber.storagemanager.helper.tables.DBTransaction;
import ch.huber.storagemanager.settings.Settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainActivityTest extends AppTestCase {

    @Before
    public void runTasksAtOnce() {
        // The AsyncTask executor is replaced with one that runs each task on the calling thread.
        // Work the start screen launches while it is set up, such as the stock recalculation, then
        // finishes during setup instead of on a background thread. Without this, assertions on the
        // recalculated stock could see the old value.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /**
     * Drives the activity through create, start and resume, then drains the main looper so posted
     * work such as dialogs and started intents is done before the test looks. Each call builds a
     * fresh activity, which is how tests see settings changed after an earlier launch.
     */
    private ActivityController<MainActivity> start() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    /**
     * Returns the new row id, parsed from the last path segment of the content URI that the insert
     * returns; a URI ending in /5 yields 5. Stock and minimum are stored exactly as given, so
     * callers can place a product at, below or above its minimum.
     */
    private long product(String title, float stock, float minStock) {
        Product product = new Product();
        product.setTitle(title);
        product.setStock(stock);
        product.setMinStockLevel(minStock);
        return Long.parseLong(DBProduct.insert(context, product).getLastPathSegment());
    }

    /**
     * Books a quantity by inserting a product-to-storage-area link and then a transaction that
     * refers to both ids. The product row's own stock field is left untouched, so its stock only
     * matches the booked quantity after a recalculation from transactions.
     */
    private void book(long productId, float quantity) {
        ProductStorageArea area = new ProductStorageArea();
        area.setProductId(productId);
        area.setStorageAreaId(1);
        long areaId = Long.parseLong(DBProductStorageArea.insert(context, area).getLastPathSegment());
        Transaction transaction = new Transaction();
        transaction.setProduct(productId);
        transaction.setProductStorageArea(areaId);
        transaction.setType(1);
        transaction.setQuantity(quantity);
        transaction.setTimestamp(1000);
        DBTransaction.insert(context, transaction);
    }

    /**
     * A missing view id makes findViewById return null and this throws, so a layout without the
     * view fails the test instead of passing.
     */
    private static int visibility(Activity activity, int id) {
        return activity.findViewById(id).getVisibility();
    }

    @Test
    public void settingsHideEntriesAndTheWrapperOfAnAllHiddenGroup() {
        // With default settings every entry and wrapper is visible, which gives the baseline for
        // the changes below.
        MainActivity activity = start().get();
        assertEquals(View.VISIBLE, visibility(activity, R.id.main_entry_sales_processes_wrapper));
        assertEquals(View.VISIBLE, visibility(activity, R.id.main_entry_customers));

        // Settings are read when the screen is built, so a second start() is needed to see them.
        // With these four entries off, the sales processes wrapper is asserted gone, while
        // suppliers keep the base data wrapper visible.
        Settings.setVisibilityOffers(context, false);
        Settings.setVisibilityOrders(context, false);
        Settings.setVisibilityPurchaseorders(context, false);
        Settings.setVisibilityCustomers(context, false);
        activity = start().get();

        assertEquals(View.GONE, visibility(activity, R.id.main_entry_sales_processes_wrapper));
        assertEquals(View.GONE, visibility(activity, R.id.main_entry_customers));
        assertEquals(View.VISIBLE, visibility(activity, R.id.main_entry_suppliers));
        assertEquals(View.VISIBLE, visibility(activity, R.id.main_entry_base_data_wrapper));
    }

    @Test
    public void aHiddenGroupShowsAgainOnResumeWhenOneEntryIsSwitchedOn() {
        ActivityController<MainActivity> controller = start();
        Settings.setVisibilityCloudBackup(context, false);
        Settings.setVisibilityLocalBackup(context, false);
        Settings.setVisibilityImportExport(context, false);
        // Pause and resume without recreating the activity show that visibility is re-evaluated on
        // resume. With the three transfer entries off, their wrapper is expected gone.
        controller.pause().resume();
        assertEquals(View.GONE, visibility(controller.get(), R.id.main_entry_transfer_wrapper));

        // Switching one entry of the group back on is enough to bring the wrapper back along with
        // that entry.
        Settings.setVisibilityLocalBackup(context, true);
        controller.pause().resume();
        assertEquals(View.VISIBLE, visibility(controller.get(), R.id.main_entry_transfer_wrapper));
        assertEquals(View.VISIBLE, visibility(controller.get(), R.id.main_entry_local_backup));
    }

    @Test
    public void minStockBannerCountsAndOpensTheFilteredProductList() {
        // Worked case: Screws (stock 5, minimum 5) and Nails (2, minimum 10) count as reached,
        // while Glue (8, minimum 1) does not, giving the 2 in the banner. So a stock equal to the
        // minimum already counts.
        product("Screws", 5, 5);
        product("Nails", 2, 10);
        product("Glue", 8, 1);
        MainActivity activity = start().get();

        TextView banner = activity.findViewById(R.id.main_min_stock_reached);
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertEquals("2 products have reached the minimum stock!", banner.getText().toString());

        // The click must open the product list with the FILTER_MIN_STOCK extra set to true.
        banner.performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(ProductListActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue(intent.getBooleanExtra("FILTER_MIN_STOCK", false));
    }

    @Test
    public void minStockBannerStaysHiddenWhenTheWarningIsOff() {
        // Nails sits below its minimum, so only the disabled warning setting can keep the banner
        // hidden.
        product("Nails", 2, 10);
        Settings.setWarningOnStartscreenMinStockReached(context, false);
        assertEquals(View.GONE, visibility(start().get(), R.id.main_min_stock_reached));
    }

    @Test
    public void everyEntryOpensItsScreen() {
        MainActivity activity = start().get();
        // Each pair holds a view id and the activity class its click must start. performClick
        // returning true confirms a click listener is attached.
        Object[][] entries = {
                {R.id.main_entry_products, ProductListActivity.class},
                {R.id.main_entry_categories, ProductCategoryListActivity.class},
                {R.id.main_entry_storages, StorageListActivity.class},
                {R.id.main_entry_storageareas, StorageAreaListActivity.class},
                {R.id.main_entry_transactions, TransactionListActivity.class},
                {R.id.main_entry_arrivals, NewArrivalActivity.class},
                {R.id.main_entry_outgoings, NewOutgoingActivity.class},
                {R.id.main_entry_transfer, NewTransferActivity.class},
                {R.id.main_entry_inventories, NewInventoryActivity.class},
                {R.id.main_entry_offers, OfferListActivity.class},
                {R.id.main_entry_orders, OrderListActivity.class},
                {R.id.main_entry_purchaseorders, PurchaseOrderListActivity.class},
                {R.id.main_entry_company, CompanyActivity.class},
                {R.id.main_entry_customers, CustomerListActivity.class},
                {R.id.main_entry_suppliers, SupplierListActivity.class},
                {R.id.main_entry_lists, ListsActivity.class},
                {R.id.main_entry_statistics, StatisticsActivity.class},
                {R.id.main_entry_cloud_backup, CloudBackupActivity.class},
                {R.id.main_entry_local_backup, LocalBackupFragmentActivity.class},
                {R.id.main_entry_import_export, ImportExportFragmentActivity.class},
                {R.id.main_entry_settings, SettingsActivity.class},
        };
        for (Object[] entry : entries) {
            assertTrue(activity.findViewById((Integer) entry[0]).performClick());
            // getNextStartedActivity removes the intent it returns, so each iteration sees only
            // the intent started by its own click.
            Intent intent = shadowOf(activity).getNextStartedActivity();
            assertEquals(((Class<?>) entry[1]).getName(), intent.getComponent().getClassName());
        }
    }

    @Test
    public void optionsMenuOpensHelpAndAboutAndExits() {
        MainActivity activity = start().get();

        // Help is checked only by its view action, not by where it points.
        shadowOf(activity).clickMenuItem(R.id.activity_main_optionsmenu_help);
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());

        shadowOf(activity).clickMenuItem(R.id.activity_main_optionsmenu_about);
        Intent about = shadowOf(activity).getNextStartedActivity();
        assertEquals(AboutActivity.class.getName(), about.getComponent().getClassName());
        // The About intent is launched on its own to check the version text that screen shows.
        AboutActivity aboutActivity = Robolectric.buildActivity(AboutActivity.class, about).setup().get();
        assertEquals("Version 8.2", ((TextView) aboutActivity.findViewById(R.id.activity_about_version)).getText().toString());

        // Exit must leave the start screen finishing.
        shadowOf(activity).clickMenuItem(R.id.activity_main_optionsmenu_exit);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void flaggedStockIsRecalculatedOnce() {
        // The product starts at stock 0 while 7 is booked as a transaction, so a stock of 7 can
        // only come from the recalculation. The cleared flag means a later launch will not run it
        // again.
        long id = product("Screws", 0, 0);
        book(id, 7);
        Settings.setRecalculateStock(context, true);
        start();

        assertEquals(7f, DBProduct.querySingle(context, id).getStock(), 0.001);
        assertFalse(Settings.isRecalculateStock(context));
    }

    /** Closed while the stock is recalculated, the start screen takes its progress dialog along; the run still ends. */
    @Test
    public void closingDuringTheRecalculationLeavesNoDialog() {
        Settings.setRecalculateStock(context, true);
        List<Runnable> tasks = new ArrayList<>();
        // Tasks are collected instead of run, so the recalculation stays pending and its progress
        // dialog is still showing when the activity is torn down.
        ShadowPausedAsyncTask.overrideExecutor(tasks::add);
        // Built directly rather than through start(), so the looper is not idled before the dialog
        // is fetched.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());

        controller.pause().stop().destroy();
        // Destroying the activity must dismiss the dialog it owns.
        assertFalse(progress.isShowing());
        // Running the held task after the activity is gone checks that the run still completes and
        // clears the flag.
        tasks.forEach(Runnable::run);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(Settings.isRecalculateStock(context));
    }

    @Test
    public void whatsNewShowsOncePerVersion() {
        start();
        // The first launch shows exactly one dialog. The second launch adds none, so the shown
        // version is remembered between launches.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        start();
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void cloudBackupDownloadsAtStartAndUploadsAtExitWhenSet() {
        Settings.setCloudBackupDownloadAtStartup(context, true);
        Settings.setCloudBackupUploadAtExit(context, true);
        MainActivity activity = start().get();
        // With download at startup set, launching starts the cloud backup action screen with
        // action 2.
        Intent download = shadowOf(activity).getNextStartedActivity();
        assertEquals(CloudBackupActionActivity.class.getName(), download.getComponent().getClassName());
        assertEquals(2, download.getIntExtra("action", 0));

        // Back press requests the upload with action 1, and the final null shows that exactly one
        // activity was started on exit.
        activity.onBackPressed();
        Intent upload = shadowOf(activity).getNextStartedActivity();
        assertEquals(1, upload.getIntExtra("action", 0));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
