/*
 * Serves as the home screen: it shows grouped entries for each section of the app and starts the
 * matching activity from menuCLicked or from the options menu. onCreate looks up views, wires the
 * banner listener, applies visibility settings, and starts the rating prompt, the what's-new
 * dialog and an optional cloud download. Each onResume queues two AsyncTasks: a full stock
 * recalculation while a Settings flag asks for one, and a count of products at or below their
 * minimum stock. That count drives a banner which opens the product list. Visibility is read again
 * from Settings on every resume, so changes made in the settings screen apply on return.
 */
package ch.huber.storagemanager.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import ch.huber.storagemanager.R;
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
import ch.huber.storagemanager.cloudbackup.CloudBackup;
import ch.huber.storagemanager.database.ProductTable;
import ch.huber.storagemanager.database.models.Product;
import ch.huber.storagemanager.helper.product.ProductStockHelper;
import ch.huber.storagemanager.helper.tables.DBProduct;
import ch.huber.storagemanager.settings.Settings;

import com.nonzeroapps.whatisnewdialog.NewItemDialog;
import com.nonzeroapps.whatisnewdialog.object.NewFeatureItem;
import com.yarolegovich.lovelydialog.LovelyProgressDialog;

import hotchemi.android.rate.AppRate;
import hotchemi.android.rate.StoreType;

import java.util.ArrayList;
import java.util.List;

/**
 * MainActivity of the whole app.
 */
public class MainActivity extends AppCompatActivity {

	private Toolbar toolbar;
    /**
     * Banner that is shown only when CheckMinStockReached counts at least one product. Tapping it
     * opens the product list with the minimum-stock extra.
     */
    private TextView minStockReached;
    /**
     * The last recalculation started, so onDestroy can close its dialog.
     */
    private CheckRecalculateStock recalculateStock;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
        // Must come first, because setListeners, the visibility methods and both AsyncTasks use
        // the fields set here.
        refViews();
		initToolbar();
        // The count returned by this call is discarded.
        new ProductTable(this).countRecords();
        setListeners();
        setVisibility();
		initRatingDialog();
        initUpdateDescriptionDialog();
        initCloudBackup();
	}

    @Override
    protected void onResume() {
        super.onResume();
        // Both tasks are started with execute, which runs AsyncTasks one after another on a single
        // background thread. When a recalculation is queued, the count's doInBackground therefore
        // starts only after the recalculation's doInBackground has finished.
        checkRecalculateStock();
        checkMinStockReached();
        setVisibility();
    }

    @Override
    public void onBackPressed() {
        // The exit menu entry also ends up here, so both the back key and "exit" start the cloud
        // backup activity when upload-at-exit is enabled. The default back handling still runs
        // afterwards.
        if (Settings.isCloudBackupUploadAtExit(this))
        CloudBackup.launchCloudBackupActivity(this, 1); // upload request
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The progress dialog belongs to this window. A recalculation that is still running goes
        // on without it and clears the flag when it ends.
        if (recalculateStock != null) {
            recalculateStock.progressDialog.dismiss();
        }
    }

    private void checkMinStockReached() {
        new CheckMinStockReached().execute();
    }

    /**
     * Counts products whose stock is at or below their minimum level on a background thread, then
     * shows or hides the banner on the UI thread. onPreExecute hides the banner first, so an old
     * count is not visible while the query runs.
     */
    private class CheckMinStockReached extends AsyncTask<Void, Integer, Integer> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            minStockReached.setVisibility(View.GONE);
        }

        @Override
        protected Integer doInBackground(Void... params) {
            // Returning 0 when the warning is switched off takes the same path as "no matches", so
            // updateView hides the banner.
            if (!Settings.isWarningOnStartscreenMinStockReached(MainActivity.this))
                return 0;
            String whereclause = "stock <= minStockLevel";
            if (Settings.isMinStockWarningExcludeZeroValues(MainActivity.this)) {
                // The exclude-zero option drops products whose stock and minimum are both 0.0.
                // Stock 0 with minimum 0 matches the base clause but fails the added one, while
                // stock 0 with minimum 5 still matches. The parentheses make the OR bind before
                // the AND.
                whereclause = "( stock != 0.0 OR minStockLevel != 0.0 ) AND " + whereclause;
            }
            // The full list of matching products is loaded, but only its size is used.
            return DBProduct.query(MainActivity.this, whereclause, null, null).size();
        }

        @Override
        protected void onPostExecute(Integer integer) {
            super.onPostExecute(integer);
            updateView(integer);
        }

        private void updateView(Integer noOfProducts) {
            // Exactly one product gets the singular string. Any higher count uses the formatted
            // string, so 3 fills the n_products text with "3". Both texts end with "!". Zero or
            // fewer hides the banner.
            if (noOfProducts > 0) {
                minStockReached.setVisibility(View.VISIBLE);
                if (noOfProducts == 1) {
                    minStockReached.setText(getString(R.string.one_product_has_reached_the_minimum_stock) + "!");
                } else {
                    minStockReached.setText(getString(R.string.n_products_have_reached_the_minimum_stock, String.valueOf(noOfProducts)) + "!");
                }
            } else {
                minStockReached.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The flag is cleared only in onPostExecute, so a recalculation starts on every resume until
     * one run reaches its end.
     */
    private void checkRecalculateStock() {
        if (Settings.isRecalculateStock(this)) {
            recalculateStock = new CheckRecalculateStock();
            recalculateStock.execute();
        }
    }

    /**
     * Recomputes stock for every product through ProductStockHelper on a background thread and
     * shows progress in a dialog. The dialog is created on the UI thread in onPreExecute, and
     * onDestroy reaches it through the recalculateStock field.
     */
    private class CheckRecalculateStock extends AsyncTask<Void, String, Void> {
        private LovelyProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new LovelyProgressDialog(MainActivity.this);
            progressDialog.setTopColorRes(R.color.primary_dark);
            progressDialog.setIcon(R.drawable.ic_file_download_white);
            progressDialog.setTitle(R.string.update___);
            progressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Passing null for all three query arguments loads every product, with no filter.
            List<Product> products = DBProduct.query(MainActivity.this, null, null, null);
            int counter = 0;
            for (Product product : products) {
                ProductStockHelper.calculate(MainActivity.this, product);
                counter++;
                // publishProgress hands the text to onProgressUpdate on the UI thread, where the
                // dialog may be touched. For 40 products, after the third the message reads the
                // product string followed by " 3 / 40".
                publishProgress(getString(R.string.product) + " " + counter + " / " + products.size());
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
            progressDialog.setMessage(values[0]);
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // The flag is turned off only after the loop over all products has finished, and the
            // dialog closes at the same time.
            Settings.setRecalculateStock(MainActivity.this, false);
            progressDialog.dismiss();
        }
    }

    private class MinimumStockClickedListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            launchProductActivity();
        }
    }

    private void setListeners() {
        // The listener opens the product list with the minimum-stock filter extra.
        minStockReached.setOnClickListener(new MinimumStockClickedListener());
    }

    /**
     * Each group method first sets its entries from their own settings, then hides the group's
     * wrapper only when all of those settings are off. Any single enabled entry keeps the wrapper
     * visible.
     */
    private void setVisibility() {
        setVisibilityProducts();
        setVisibilityMovements();
        setVisibilitySalesProcesses();
        setVisibilityBaseData();
        setVisibilityPrintouts();
        setVisibilityTransfer();
    }

    private void setVisibilityProducts() {
        findViewById(R.id.main_entry_products).setVisibility(Settings.isVisibilityProducts(MainActivity.this) ? View.VISIBLE : View.GONE);
        findViewById(R.id.main_entry_categories).setVisibility(Settings.isVisibilityCategories(MainActivity.this) ? View.VISIBLE : View.GONE);
        // The storages entry and the storage-areas entry both read isVisibilityStorageareas, so
        // one setting shows or hides both. That same setting stands for both in the wrapper check
        // below.
        findViewById(R.id.main_entry_storages).setVisibility(Settings.isVisibilityStorageareas(MainActivity.this) ? View.VISIBLE : View.GONE);
        findViewById(R.id.main_entry_storageareas).setVisibility(Settings.isVisibilityStorageareas(MainActivity.this) ? View.VISIBLE : View.GONE);
        // The group wrapper is hidden when every entry of the group is hidden and shown again
        // otherwise. The same rule is used in each group below.
        if (!Settings.isVisibilityProducts(MainActivity.this) && !Settings.isVisibilityCategories(MainActivity.this) && !Settings.isVisibilityStorageareas(MainActivity.this)) {
            findViewById(R.id.main_entry_products_wrapper).setVisibility(View.GONE);
        } else {
            findViewById(R.id.main_entry_products_wrapper).setVisibility(View.VISIBLE);
        }
    }

    private void setVisibilityMovements() {
        findViewById(R.id.main_entry_transactions).setVisibility(Settings.isVisibilityTransactions(MainActivity.this) ? View.VISIBLE : View.GONE);
        findViewById(R.id.main_entry_arrivals).setVisibility(Settings.isVisibilityArrivals(MainActivity.this) ? View.VISIBLE : View.GONE);
        findViewById(R.id.main_entry_outgoings).setVisibility(Settings.isVisibilityOutgoings(MainActivity.this) ? View.VISIBLE : View.GONE);
        // The transfer entry belongs to this movements group. setVisibilityTransfer below handles
        // the backup and import/export group instead.
        findViewById(R.id.main_entry_transfer).setVisibility(Settings.isVisibilityTransfer(MainActivity.this) ? View.VISIBLE : View.GONE);
        findViewById(R.id.main_entry_inventories).setVisibility(Settings.isVisibilityInventory(MainActivity.this) ? View.VISIBLE : View.GONE);
        // The wrapper is hidden only when all five movement settings are off.
        if (!Settings.isVisibilityTransactions(MainActivity.this) && !Settings.isVisibilityArrivals(MainActivity.this) && !Settings.isVisibilityOutgoings(MainActivity.this) && !Settings.isVisibilityTransfer(MainActivity.this) && !Settings.isVisibilityInventory(MainActivity.this)) {
            findViewById(R.id.main_entry_movements_wrapper).setVisibility(View.GONE);
        } else {
            findViewById(R.id.main_entry_movements_wrapper).setVisibility(View.VISIBLE);
        }
    }

    private void setVisibilitySalesProcesses() {
        findViewById(R.id.main_entry_offers).setVisibility(Settings.isVisibilityOffers(MainActivity.this) ? View.VISIBLE : View.GONE);
        findViewById(R.id.main_entry_orders).setVisibility(Settings.isVisibilityOrders(MainActivity.this) ? View.VISIBLE : View.GONE);
        findViewById(R.id.main_entry_purchaseorders).setVisibility(Settings.isVisibilityPurchaseorders(MainActivity.this) ? View.VISIBLE : View.GONE);
        if (!Settings.isVisibilityOffers(MainActivity.this) && !Settings.isVisibilityOrders(MainActivity.this) && !Settings.isVisibilityPurchaseorders(MainActivity.this)) {
            findViewById(R.id.main_entry_sales_processes_wrapper).setVisibility(View.GONE);
        } else {
            findViewById(R.id.main_entry_sales_processes_wrapper).setVisibility(View.VISIBLE);
        }
    }

    private void setVisibilityBaseData() {
        findViewById(R.id.main_entry_company).setVisibility(Settings.isVisibilityCompany(MainActivity.this) ? View.VISIBLE : View.GONE);
        findViewById(R.id.main_entry_customers).setVisibility(Settings.isVisibilityCustomers(MainActivity.this) ? View.VISIBLE : View.GONE);
        findViewById(R.id.main_entry_suppliers).setVisibility(Settings.isVisibilitySuppliers(MainActivity.this) ? View.VISIBLE : View.GONE);
        if (!Settings.isVisibilityCompany(MainActivity.this) && !Settings.isVisibilityCustomers(MainActivity.this) && !Settings.isVisibilitySuppliers(MainActivity.this)) {
            findViewById(R.id.main_entry_base_data_wrapper).setVisibility(View.GONE);
        } else {
            findViewById(R.id.main_entry_base_data_wrapper).setVisibility(View.VISIBLE);
        }
    }

    private void setVisibilityPrintouts() {
        // Lists and statistics share the wrapper named main_entry_lists_wrapper.
        findViewById(R.id.main_entry_lists).setVisibility(Settings.isVisibilityLists(MainActivity.this) ? View.VISIBLE : View.GONE);
        findViewById(R.id.main_entry_statistics).setVisibility(Settings.isVisibilityStatistics(MainActivity.this) ? View.VISIBLE : View.GONE);
        if (!Settings.isVisibilityLists(MainActivity.this) && !Settings.isVisibilityStatistics(MainActivity.this)) {
            findViewById(R.id.main_entry_lists_wrapper).setVisibility(View.GONE);
        } else {
            findViewById(R.id.main_entry_lists_wrapper).setVisibility(View.VISIBLE);
        }
    }

    private void setVisibilityTransfer() {
        findViewById(R.id.main_entry_cloud_backup).setVisibility(Settings.isVisibilityCloudBackup(MainActivity.this) ? View.VISIBLE : View.GONE);
        findViewById(R.id.main_entry_local_backup).setVisibility(Settings.isVisibilityLocalBackup(MainActivity.this) ? View.VISIBLE : View.GONE);
        findViewById(R.id.main_entry_import_export).setVisibility(Settings.isVisibilityImportExport(MainActivity.this) ? View.VISIBLE : View.GONE);
        if (!Settings.isVisibilityCloudBackup(MainActivity.this) && !Settings.isVisibilityLocalBackup(MainActivity.this) && !Settings.isVisibilityImportExport(MainActivity.this)) {
            findViewById(R.id.main_entry_transfer_wrapper).setVisibility(View.GONE);
        } else {
            findViewById(R.id.main_entry_transfer_wrapper).setVisibility(View.VISIBLE);
        }
    }

    private void launchProductActivity() {
        Intent intent = new Intent(this, ProductListActivity.class);
        // Sets the boolean extra FILTER_MIN_STOCK to true. The plain products entry in menuCLicked
        // opens the same activity without this extra.
        intent.putExtra("FILTER_MIN_STOCK", true);
        startActivity(intent);
    }

	private void initRatingDialog() {
		// Configures the rating prompt for the Google Play store, with install days 3, launch
		// times 5, remind interval 2 and a "later" button. monitor records this launch before
		// showRateDialogIfMeetsConditions checks those thresholds, so the order of these two calls
		// matters.
		AppRate.with(this)
				.setStoreType(StoreType.GOOGLEPLAY)
				.setInstallDays(3)
				.setLaunchTimes(5)
				.setRemindInterval(2)
				.setShowLaterButton(true)
				.setDebug(false).monitor();
		AppRate.showRateDialogIfMeetsConditions(this);
	}

    private void initUpdateDescriptionDialog() {
        // The version string "8.2" appears twice, once for the dialog and once for
        // getFeatureItems. Both must change together, or the dialog would announce one version and
        // list the features of another.
        NewItemDialog.init(this)
                .setVersionName("8.2")
                .setDialogTitle(getString(R.string.new_features_in_this_version))
                .setItems(getFeatureItems("8.2"))
                .showDialogIfConditionsSuitable(this);
    }

    /**
     * Builds the feature list for a known version name. A name that matches no case falls through
     * the switch, which has no default, and returns an empty list. newFeatureItem is declared in
     * the "8.0" case but stays in scope in later cases because all cases share one block. That is
     * why "8.1" and "8.2" assign it without declaring it.
     */
    private ArrayList<NewFeatureItem> getFeatureItems(String versionName) {
        ArrayList<NewFeatureItem> newFeatureItems = new ArrayList<>();
        switch (versionName) {
            // "8.0" yields four items, "8.1" three and "8.2" one. Each item gets a title, a
            // description and an image before it is added.
            case "8.0":
                NewFeatureItem newFeatureItem = new NewFeatureItem();
                newFeatureItem.setFeatureTitle(getString(R.string.custom_attributes));
                newFeatureItem.setFeatureDesc(getString(R.string.new_custom_product_attributes_can_now_be_defined));
                newFeatureItem.setImageResource(R.drawable.update_feature_custom_attributes);
                newFeatureItems.add(newFeatureItem);
                newFeatureItem = new NewFeatureItem();
                newFeatureItem.setFeatureTitle(getString(R.string.new_items));
                newFeatureItem.setFeatureDesc(getString(R.string.adding_new_items_can_now_be_conveniently_done_via_the_floating_plus_widget));
                newFeatureItem.setImageResource(R.drawable.update_feature_new_item);
                newFeatureItems.add(newFeatureItem);
                newFeatureItem = new NewFeatureItem();
                newFeatureItem.setFeatureTitle(getString(R.string.import_));
                newFeatureItem.setFeatureDesc(getString(R.string.the_csv_xls_import_can_now_be_adjusted_slightly));
                newFeatureItem.setImageResource(R.drawable.update_feature_new_import_procedure);
                newFeatureItems.add(newFeatureItem);
                newFeatureItem = new NewFeatureItem();
                newFeatureItem.setFeatureTitle(getString(R.string.backup));
                newFeatureItem.setFeatureDesc(getString(R.string.local_backup_can_now_also_be_made_to_external_media));
                newFeatureItem.setImageResource(R.drawable.update_feature_backup_on_sdcard);
                newFeatureItems.add(newFeatureItem);
                break;
            case "8.1":
                newFeatureItem = new NewFeatureItem();
                newFeatureItem.setFeatureTitle(getString(R.string.bic_swift));
                newFeatureItem.setFeatureDesc(getString(R.string.bic_swift_code_in_company_available));
                newFeatureItem.setImageResource(R.drawable.update_feature_bic_swift_code);
                newFeatureItems.add(newFeatureItem);
                newFeatureItem = new NewFeatureItem();
                newFeatureItem.setFeatureTitle(getString(R.string.returns));
                newFeatureItem.setFeatureDesc(getString(R.string.the_total_of_an_order_is_ajusted_during_a_returns_booking));
                newFeatureItem.setImageResource(R.drawable.update_feature_return_bookings_price_calc);
                newFeatureItems.add(newFeatureItem);
                newFeatureItem = new NewFeatureItem();
                newFeatureItem.setFeatureTitle(getString(R.string.book_arrival_of_all_products));
                newFeatureItem.setFeatureDesc(getString(R.string.all_positions_of_an_purchaseorder_can_be_booked_at_once));
                newFeatureItem.setImageResource(R.drawable.update_feature_book_all_products_at_once);
                newFeatureItems.add(newFeatureItem);
                break;
            case "8.2":
                newFeatureItem = new NewFeatureItem();
                newFeatureItem.setFeatureTitle(getString(R.string.discount));
                newFeatureItem.setFeatureDesc(getString(R.string.customer_specific_discounts_can_be_defined_in_base_data));
                newFeatureItem.setImageResource(R.drawable.update_feature_customer_specific_discount);
                newFeatureItems.add(newFeatureItem);
                break;
        }

        return newFeatureItems;
    }

    private void initCloudBackup() {
	    // Called only from onCreate, so the download starts once per creation of this activity and
	    // not on every resume.
	    if (Settings.isCloudBackupDownloadAtStartup(this))
        CloudBackup.launchCloudBackupActivity(this, 2); // download request
    }

	/**
	 * Initializes every reference to a view.
	 */
	private void refViews() {
		toolbar = findViewById(R.id.main_toolbar);
        minStockReached = findViewById(R.id.main_min_stock_reached);
	}

	/**
	 * Initializes the toolbar view.
	 */
	private void initToolbar() {
		setSupportActionBar(toolbar);
	}

	/**
	 * A menu entry is clicked in the mainactivity;
	 * @param view the view which was clicked.
	 */
	public void menuCLicked(View view) {
		Intent intent;
		// Chooses the activity to start from the clicked view's id. An id with no case does
		// nothing. Each case builds an explicit intent, so no extras are passed.
		switch (view.getId()) {
			case R.id.main_entry_transactions:
				intent = new Intent(this, TransactionListActivity.class);
				startActivity(intent);
				break;
			case R.id.main_entry_arrivals:
				intent = new Intent(this, NewArrivalActivity.class);
				startActivity(intent);
				break;
			case R.id.main_entry_outgoings:
				intent = new Intent(this, NewOutgoingActivity.class);
				startActivity(intent);
				break;
			case R.id.main_entry_transfer:
				intent = new Intent(this, NewTransferActivity.class);
				startActivity(intent);
				break;
			case R.id.main_entry_offers:
				intent = new Intent(this, OfferListActivity.class);
				startActivity(intent);
				break;
            case R.id.main_entry_orders:
                intent = new Intent(this, OrderListActivity.class);
                startActivity(intent);
                break;
            case R.id.main_entry_purchaseorders:
                intent = new Intent(this, PurchaseOrderListActivity.class);
                startActivity(intent);
                break;
			case R.id.main_entry_products:
				intent = new Intent(this, ProductListActivity.class);
				startActivity(intent);
				break;
			case R.id.main_entry_categories:
				intent = new Intent(this, ProductCategoryListActivity.class);
				startActivity(intent);
				break;
            // Storages and storage areas open different list activities, even though one
            // visibility setting controls both entries.
            case R.id.main_entry_storages:
                intent = new Intent(this, StorageListActivity.class);
                startActivity(intent);
                break;
			case R.id.main_entry_storageareas:
				intent = new Intent(this, StorageAreaListActivity.class);
				startActivity(intent);
				break;
			case R.id.main_entry_company:
				intent = new Intent(this, CompanyActivity.class);
				startActivity(intent);
				break;
			case R.id.main_entry_customers:
				intent = new Intent(this, CustomerListActivity.class);
				startActivity(intent);
				break;
            case R.id.main_entry_suppliers:
                intent = new Intent(this, SupplierListActivity.class);
                startActivity(intent);
                break;
			case R.id.main_entry_lists:
				intent = new Intent(this, ListsActivity.class);
				startActivity(intent);
				break;
            case R.id.main_entry_statistics:
                intent = new Intent(this, StatisticsActivity.class);
                startActivity(intent);
                break;
			case R.id.main_entry_inventories:
				intent = new Intent(this, NewInventoryActivity.class);
				startActivity(intent);
				break;
			case R.id.main_entry_local_backup:
				intent = new Intent(this, LocalBackupFragmentActivity.class);
				startActivity(intent);
				break;
			case R.id.main_entry_cloud_backup:
				intent = new Intent(this, CloudBackupActivity.class);
				startActivity(intent);
				break;
			case R.id.main_entry_import_export:
				intent = new Intent(this, ImportExportFragmentActivity.class);
				startActivity(intent);
				break;
            // The settings entry is not handled by any setVisibility method, so no setting hides
            // it.
            case R.id.main_entry_settings:
                intent = new Intent(this, SettingsActivity.class);
                startActivity(intent);
                break;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
		if (id == R.id.activity_main_optionsmenu_exit) {
            // Exit goes through onBackPressed, so the upload-at-exit check also applies from the
            // menu before the activity finishes.
            onBackPressed();
		} else if (id == R.id.activity_main_optionsmenu_help) {
            // Opens the help page in whichever app handles ACTION_VIEW for that URI.
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("https://www.youtube.com/channel/EXAMPLE_CHANNEL_ID"));
            startActivity(intent);
		} else if (id == R.id.activity_main_optionsmenu_about) {
			Intent intent = new Intent(this, AboutActivity.class);
			startActivity(intent);
		}
		// The superclass result is returned for every item, including the three handled above.
		return super.onOptionsItemSelected(item);
	}
}
