/*
 * Lists transactions in a ListView whose adapter comes from TransactionLoaderManager. The search
 * text, sort position and type filter go to the loader in a Bundle, and every change restarts
 * loader 0 with a freshly built bundle. Optional ids in the launching intent (product, storage
 * area, customer, supplier, order, order product) are added to each bundle to narrow the list.
 * Tapping a row opens TransactionActivity. The long-press delete applies the same order and
 * purchase-order restriction, then recalculates the product's stock. The sort position is stored
 * through Settings and read back on each rebuild, while the filter lives only in this activity's
 * field.
 */
package ch.huber.storagemanager.activities.transactions;

import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.loader.app.LoaderManager;

import ch.huber.storagemanager.R;
import ch.huber.storagemanager.database.models.Product;
import ch.huber.storagemanager.database.models.Transaction;
import ch.huber.storagemanager.dialogs.Dialogs;
import ch.huber.storagemanager.helper.product.ProductStockHelper;
import ch.huber.storagemanager.helper.tables.DBProduct;
import ch.huber.storagemanager.helper.tables.DBTransaction;
import ch.huber.storagemanager.helper.toasts.ToastHelper;
import ch.huber.storagemanager.settings.Settings;

import com.yarolegovich.lovelydialog.LovelyChoiceDialog;
import com.yarolegovich.lovelydialog.LovelyStandardDialog;

import java.util.Arrays;
import java.util.List;

public class TransactionListActivity extends AppCompatActivity {

    private Toolbar toolbar;
    private SearchView searchView;
    private ListView listView;
    private TextView emptyList;

    /**
     * The loader callbacks object, not the androidx LoaderManager. It must be created before
     * setListAdapter, which takes its adapter.
     */
    private TransactionLoaderManager loaderManager;

    /**
     * Index chosen in the filter dialog, following that dialog's list order: 0 all, 1 incoming, 2
     * outgoing, 3 inventory. It starts at 0 (all) each time the activity is created.
     */
    private int filter = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_transaction_list);
        refViews();
        initToolbar();
        initListView();
        // Must precede setListAdapter, which reads the adapter from the object created here.
        initLoaderManager();
        setListAdapter();
        setListeners();
        registerForContextMenu(listView);
    }

    private void refViews() {
        toolbar = findViewById(R.id.transaction_list_toolbar);
        searchView = findViewById(R.id.transaction_list_searchview);
        listView = findViewById(R.id.transaction_list);
        emptyList = findViewById(R.id.transacation_list_empty);
    }

    private void initToolbar() {
        setSupportActionBar(toolbar);
    }

    private void initListView() {
        // The empty-list text is shown whenever the adapter has no rows.
        listView.setEmptyView(emptyList);
    }

    private void initLoaderManager() {
        loaderManager = new TransactionLoaderManager(this);
        // Loader id 0 is reused by every restartLoader call below, so each restart replaces this
        // loader. The first load gets null as its search text.
        LoaderManager.getInstance(this).initLoader(0, getQueryBundle(null), loaderManager);
    }

    private void setListAdapter() {
        listView.setAdapter(loaderManager.getAdapter());
    }

    private void setListeners() {
        searchView.setOnQueryTextListener(new SearchQuery());
        listView.setOnItemClickListener(new OnListItemClicked());
    }

    /**
     * These id helpers default to 0, and getQueryBundle adds a key only for a positive id, so an
     * absent extra adds nothing.
     */
    private long getProductIdFromIntent() {
        return getIntent().getLongExtra("productId", 0);
    }

    private long getProductStorageAreaIdFromIntent() {
        return getIntent().getLongExtra("productStorageAreaId", 0);
    }

    private long getCustomerIdFromIntent() {
        return getIntent().getLongExtra("customerId", 0);
    }

    private long getSupplierIdFromIntent() {
        return getIntent().getLongExtra("supplierId", 0);
    }

    private long getOrderIdFromIntent() {
        return getIntent().getLongExtra("orderId", 0);
    }

    private long getOrderProductIdFromIntent() {
        return getIntent().getLongExtra("orderProductId", 0);
    }

    private void launchTransactionIntent(long id) {
        Intent i = new Intent(this, TransactionActivity.class);
        i.putExtra("transactionId", id);
        startActivity(i);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_transaction_list, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.transaction_list_optionsmenu_sort:
                launchSortDialog();
                break;
            case R.id.transaction_list_optionsmenu_filter:
                launchFilterDialog();
                break;
        }

        // Both handled items still fall through to the superclass handler.
        return super.onOptionsItemSelected(item);
    }


    private void launchSortDialog() {
        // The list order sets the index stored as the sort position: 0 date, 1 movement type, 2
        // quantity.
        List<String> values = Arrays.asList(getString(R.string.date), getString(R.string.movement_type), getString(R.string.quantity));

        new LovelyChoiceDialog(this)
                .setTitle(R.string.sorting)
                .setTopColorRes(R.color.primary_dark)
                .setIcon(R.drawable.ic_sort_white)
                .setItems(values, new OnSortDialogSelectedListener())
                .show();
    }

    private void launchFilterDialog() {
        List<String> values = Arrays.asList(getString(R.string.all), getString(R.string.incoming), getString(R.string.outgoing), getString(R.string.inventory));

        new LovelyChoiceDialog(this)
                .setTitle(R.string.filter)
                .setTopColorRes(R.color.primary_dark)
                .setIcon(R.drawable.ic_filter_white)
                .setItems(values, new OnFilterDialogSelectedListener())
                .show();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);
        getMenuInflater().inflate(R.menu.activity_transaction_list_contextmenu, menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // info.id is the adapter's row id for the pressed item and is used directly as the
        // transaction id.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        Transaction transaction = DBTransaction.querySingle(this, info.id);

        switch (item.getItemId()) {
            case R.id.transaction_list_contextmenu_delete:
                prepareDeleteDialog(transaction);
                break;
        }
        return super.onContextItemSelected(item);
    }

    private void prepareDeleteDialog(final Transaction transaction) {
        // Same rule as in TransactionActivity: the order link is checked before the purchase-order
        // link.
        if(transaction.getOrder() > 0) {
            Dialogs.showError(this, getString(R.string.you_cant_delete_a_transaction_of_an_order));
            return;
        } else if(transaction.getPurchaseOrder() > 0) {
            Dialogs.showError(this, getString(R.string.you_cant_delete_a_transaction_of_a_purchase_order));
            return;
        }
        showTransactionDeleteDialog(transaction);
    }

    private void showTransactionDeleteDialog(final Transaction transaction) {
        // Unlike TransactionActivity's version, this stays on the list after deleting and does not
        // restart the loader itself.
        new LovelyStandardDialog(this)
                .setTopColorRes(R.color.primary_dark)
                .setIcon(R.drawable.ic_delete_white)
                .setTitle(R.string.delete)
                .setMessage(R.string.are_you_sure_you_want_to_delete_this_transaction)
                .setPositiveButton(android.R.string.yes, new View.OnClickListener() {
                    @Override
                    public void onClick(View onListItemClicked) {
                        // delete
                        DBTransaction.delete(TransactionListActivity.this, transaction);

                        // update product stock
                        Product product = DBProduct.querySingle(TransactionListActivity.this, transaction.getProduct());
                        if(product != null) {
                            ProductStockHelper.calculate(TransactionListActivity.this, product);
                        }

                        ToastHelper.showToastInfo(TransactionListActivity.this, R.string.the_transaction_has_been_successfully_deleted);
                    }
                })
                .setNegativeButton(android.R.string.no, null)
                .show();
    }

    private class OnListItemClicked implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            // l is the adapter's row id, passed on as the transaction id; the position i is not
            // used.
            launchTransactionIntent(l);
        }
    }

    private class SearchQuery implements SearchView.OnQueryTextListener {

        @Override
        public boolean onQueryTextSubmit(String s) {
            // Submitting and each text change both restart the loader with the current text, so
            // the list follows every keystroke. Returning false lets the SearchView apply its
            // default handling.
            LoaderManager.getInstance(TransactionListActivity.this).restartLoader(0, getQueryBundle(s), loaderManager);
            return false;
        }

        @Override
        public boolean onQueryTextChange(String s) {
            LoaderManager.getInstance(TransactionListActivity.this).restartLoader(0, getQueryBundle(s), loaderManager);
            return false;
        }
    }

    private class OnSortDialogSelectedListener implements LovelyChoiceDialog.OnItemSelectedListener<String> {
        @Override
        public void onItemSelected(int i, String s) {
            // Stores the chosen index through Settings, then restarts with the current search text
            // so the active search is kept.
            Settings.setTransactionsSortPosition(TransactionListActivity.this, i);
            LoaderManager.getInstance(TransactionListActivity.this).restartLoader(0, getQueryBundle(searchView.getQuery().toString()), loaderManager);
        }
    }

    private class OnFilterDialogSelectedListener implements LovelyChoiceDialog.OnItemSelectedListener<String> {
        @Override
        public void onItemSelected(int i, String s) {
            // Keeps the filter index in the field, which getQueryBundle reads, then restarts with
            // the current search text.
            filter = i;
            LoaderManager.getInstance(TransactionListActivity.this).restartLoader(0, getQueryBundle(searchView.getQuery().toString()), loaderManager);
        }
    }



    /**
     * QUERY, SORT_POSITION and FILTER are always set; each id key is added only when its extra is
     * positive. For example, an intent carrying only productId 7 gives QUERY, SORT_POSITION,
     * FILTER and PRODUCT_ID=7. On the first load QUERY is null.
     */
    private Bundle getQueryBundle(String query) {
        Bundle bundle = new Bundle();
        bundle.putString("QUERY", query);
        bundle.putInt("SORT_POSITION", Settings.getTransactionsSortPosition(this));
        bundle.putInt("FILTER", filter);
        if(getProductIdFromIntent() > 0) {
            bundle.putLong("PRODUCT_ID", getProductIdFromIntent());
        }
        if(getProductStorageAreaIdFromIntent() > 0) {
            bundle.putLong("PRODUCT_STORAGE_AREA_ID", getProductStorageAreaIdFromIntent());
        }
        if(getCustomerIdFromIntent() > 0) {
            bundle.putLong("CUSTOMER_ID", getCustomerIdFromIntent());
        }
        if(getSupplierIdFromIntent() > 0) {
            bundle.putLong("SUPPLIER_ID", getSupplierIdFromIntent());
        }
        if(getOrderIdFromIntent() > 0) {
            bundle.putLong("ORDER_ID", getOrderIdFromIntent());
        }
        if(getOrderProductIdFromIntent() > 0) {
            bundle.putLong("ORDERPRODUCT_ID", getOrderProductIdFromIntent());
        }
        return bundle;
    }
}
