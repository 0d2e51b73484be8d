/*
 * Shows purchase orders in a list fed by a cursor loader, with a search box, a sort dialog, an
 * archive filter, a context menu for archiving, deleting or editing, and screens for showing or
 * creating an order. Every reload goes through getQueryBundle. It packs the query text, the
 * supplier id from the launching intent, and the sort and archive positions kept in Settings, then
 * restarts loader id 0 with that bundle. In onCreate the views must be looked up first, and the
 * loader callbacks must be created before the adapter is set, because the adapter comes from them.
 */
package ch.huber.storagemanager.activities.purchaseorder.list;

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
import ch.huber.storagemanager.activities.purchaseorder.edit.NewPurchaseOrderFragmentActivity;
import ch.huber.storagemanager.activities.purchaseorder.show.PurchaseOrderFragmentActivity;
import ch.huber.storagemanager.database.models.PurchaseOrder;
import ch.huber.storagemanager.helper.tables.DBPurchaseOrder;
import ch.huber.storagemanager.helper.toasts.ToastHelper;
import ch.huber.storagemanager.settings.Settings;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.yarolegovich.lovelydialog.LovelyChoiceDialog;
import com.yarolegovich.lovelydialog.LovelyStandardDialog;

import java.util.Arrays;
import java.util.List;

public class PurchaseOrderListActivity extends AppCompatActivity {

    // view
    private Toolbar toolbar;
    private ListView listView;
    private TextView emptyList;
    private SearchView searchView;
    private FloatingActionButton add;

    /**
     * Loader callbacks that own the CursorAdapter shown in listView, created in initLoaderManager.
     */
    private PurchaseOrderLoaderManager loaderManager;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_purchaseorder_list);

        refViews();
        initToolbar();
        initList();
        // Must run before setListAdapter, which reads the adapter from loaderManager and would hit
        // a null reference otherwise.
        initLoaderManager();
        setListAdapter();
        setListeners();

        // Long-press then opens the context menu, and its AdapterContextMenuInfo carries the row
        // id that onContextItemSelected looks up.
        registerForContextMenu(listView);
    }

    private void refViews() {
        toolbar = (Toolbar) findViewById(R.id.purchaseorder_list_toolbar);
        listView = (ListView) findViewById(R.id.purchaseorder_list_listview);
        emptyList = (TextView) findViewById(R.id.purchaseorder_list_empty);
        searchView = (SearchView) findViewById(R.id.purchaseorder_list_searchview);
        add = (FloatingActionButton) findViewById(R.id.purchaseorder_list_add);
    }

    private void initToolbar() {
        setSupportActionBar(toolbar);
    }

    private void initList() {
        // The ListView shows this text in place of the list whenever the adapter has zero rows.
        listView.setEmptyView(emptyList);
    }

    private void setListeners() {
        listView.setOnItemClickListener(new OnListItemClickedListener());
        searchView.setOnQueryTextListener(new SearchQuery());
        add.setOnClickListener(new OnAddClicked());
    }

    private void initLoaderManager() {
        loaderManager = new PurchaseOrderLoaderManager(this);
        // Uses the supplier-only overload, so QUERY is null and no text filter applies; initLoader
        // reuses an existing loader with id 0 instead of creating a new one.
        LoaderManager.getInstance(this)
                .initLoader(0, getQueryBundle(getSupplierIdFromIntent()), loaderManager);
    }

    private void restartLoaderManager() {
        LoaderManager.getInstance(this)
                .restartLoader(0, getQueryBundle(getSupplierIdFromIntent()), loaderManager);
    }

    private void setListAdapter() {
        listView.setAdapter(loaderManager.getAdapter());
    }

    private long getSupplierIdFromIntent() {
        // Defaults to 0 when the extra is absent; onCreateLoader filters by supplier only for
        // values above 0, so 0 lists orders of every supplier.
        return getIntent().getLongExtra("supplierId", 0);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Reloads when the user comes back from another screen, so edits made there appear in the
        // list.
        restartLoaderManager();
    }


    //*******************************************
    //******** launch other activities **********
    //*******************************************
    private void launchPurchaseOrderActivity(long purchaseOrderId) {
        Intent intent = new Intent(this, PurchaseOrderFragmentActivity.class);
        // The id is the list row id, which a CursorAdapter takes from the cursor's _id column.
        intent.putExtra("purchaseOrderId", purchaseOrderId);
        startActivity(intent);
    }

    private void launchNewPurchaseOrderActivity(PurchaseOrder purchaseOrder) {
        Intent intent = new Intent(this, NewPurchaseOrderFragmentActivity.class);
        // A null order means a new one is being created, so no id extra is sent.
        if (purchaseOrder != null) {
            intent.putExtra("purchaseOrderId", purchaseOrder.getId());
        }
        startActivity(intent);
    }


    //************************************************
    //******************* menu ***********************
    //************************************************
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_purchaseorder_list, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Unknown item ids fall through, and the method still returns true as if it had handled
        // them.
        switch (item.getItemId()) {
            case R.id.purchaseorder_list_optionsmenu_archive:
                launchArchiveDialog();
                break;
            case R.id.purchaseorder_list_optionsmenu_sort:
                launchSortDialog();
                break;
        }

        return true;
    }

    private void launchSortDialog() {
        // The order of entries must match the sort positions in onCreateLoader: 0 date, 1 number,
        // 2 price.
        List<String> sortList = Arrays.asList(getString(R.string.date), getString(R.string.nr), getString(R.string.price));
        new LovelyChoiceDialog(this)
                .setTitle(R.string.sorting)
                .setTopColorRes(R.color.primary_dark)
                .setIcon(R.drawable.ic_sort_white)
                .setItems(sortList, new OnSortDialogSelectedListener())
                .show();
    }

    private class OnSortDialogSelectedListener implements LovelyChoiceDialog.OnItemSelectedListener<String> {

        @Override
        public void onItemSelected(int i, String s) {
            // The position is stored first because getQueryBundle reads it back from Settings.
            Settings.setPurchaseordersSortPosition(PurchaseOrderListActivity.this, i);
            // Passes the current search text, so changing the sort keeps the active text filter.
            LoaderManager.getInstance(PurchaseOrderListActivity.this).restartLoader
                    (0, getQueryBundle(searchView.getQuery().toString()), loaderManager);
        }
    }

    private void launchArchiveDialog() {
        // The position maps to the archive filter in onCreateLoader: 0 shows all, 1 only archived
        // rows (archive = 1), 2 only active rows (archive = 0).
        List<String> archiveList = Arrays.asList(getString(R.string.all), getString(R.string.archive), getString(R.string.active));
        new LovelyChoiceDialog(this)
                .setTitle(R.string.archive)
                .setTopColorRes(R.color.primary_dark)
                .setIcon(R.drawable.ic_archive_white)
                .setItems(archiveList, new OnArchiveSelectedListener())
                .show();
    }

    private class OnArchiveSelectedListener implements LovelyChoiceDialog.OnItemSelectedListener<String> {

        @Override
        public void onItemSelected(int i, String s) {
            // Stored before restarting, because getQueryBundle reads the selection back from
            // Settings.
            Settings.setPurchaseordersArchiveSelection(PurchaseOrderListActivity.this, i);
            LoaderManager.getInstance(PurchaseOrderListActivity.this).restartLoader
                    (0, getQueryBundle(searchView.getQuery().toString()), loaderManager);
        }
    }


    //************************************************
    //*************** context menu ******************
    //************************************************
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        getMenuInflater().inflate(R.menu.activity_purchaseorder_list_contextmenu, menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // get Purchaseorder
        PurchaseOrder purchaseOrder = DBPurchaseOrder.querySingle(this,
                ((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).id);

        // The order was loaded by the long-pressed row's id before the switch, so the lookup runs
        // for every context item.
        switch (item.getItemId()) {
            case R.id.purchaseorder_list_contextmenu_archive:
                handleArchive(purchaseOrder);
                break;
            case R.id.purchaseorder_list_contextmenu_delete:
                showPurchaseOrderDeleteDialog(purchaseOrder);
                break;
            case R.id.purchaseorder_list_contextmenu_edit:
                launchNewPurchaseOrderActivity(purchaseOrder);
                break;
        }

        return super.onContextItemSelected(item);
    }

    private void handleArchive(PurchaseOrder purchaseOrder) {
        // handle archive
        purchaseOrder.setArchive(!purchaseOrder.isArchive());
        // The flag is flipped first, so the toast describes the new state.
        if (purchaseOrder.isArchive()) {
            ToastHelper.showToast(this, R.string.moved_to_the_archive);
        } else {
            ToastHelper.showToast(this, R.string.no_longer_archived);
        }
        // The toggled flag is written to the database after the toast is shown.
        DBPurchaseOrder.update(this, purchaseOrder);
    }

    private void showPurchaseOrderDeleteDialog(final PurchaseOrder purchaseOrder) {
        new LovelyStandardDialog(this)
                .setTopColorRes(R.color.primary_dark)
                .setIcon(R.drawable.ic_delete_white)
                .setTitle(R.string.delete)
                .setMessage(R.string.are_you_sure_you_want_to_delete_this_purchase_order)
                .setPositiveButton(android.R.string.yes, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Deletion happens only on the positive button; the negative button has no
                        // listener.
                        DBPurchaseOrder.delete(PurchaseOrderListActivity.this, purchaseOrder);
                        ToastHelper.showToastInfo(PurchaseOrderListActivity.this,
                                R.string.purchase_order_has_been_successfully_deleted);
                    }
                })
                .setNegativeButton(android.R.string.no, null)
                .show();
    }


    //***************************************************
    //*************** helper class **********************
    //***************************************************
    private class SearchQuery implements SearchView.OnQueryTextListener {
        @Override
        public boolean onQueryTextSubmit(String s) {
            // Submit and every text change both restart the loader, so results follow each
            // keystroke; returning false leaves SearchView's default handling in place.
            LoaderManager.getInstance(PurchaseOrderListActivity.this)
                    .restartLoader(0, getQueryBundle(s), loaderManager);
            return false;
        }

        @Override
        public boolean onQueryTextChange(String s) {
            LoaderManager.getInstance(PurchaseOrderListActivity.this)
                    .restartLoader(0, getQueryBundle(s), loaderManager);
            return false;
        }
    }

    private Bundle getQueryBundle(String query) {
        Bundle bundle = new Bundle();
        // May be null, and onCreateLoader then skips the text filter.
        bundle.putString("QUERY", query);
        // The supplier id always comes from the launching intent, whatever the caller's context.
        bundle.putLong("supplierId", getSupplierIdFromIntent());
        bundle.putInt("SORT_POSITION",
                Settings.getPurchaseordersSortPosition(this));
        bundle.putInt("ARCHIVE_POSITION",
                Settings.getPurchaseordersArchiveSelection(this));
        return bundle;
    }

    private Bundle getQueryBundle(long supplierId) {
        // Overwrites the supplierId already set from the intent with the given value.
        Bundle bundle = getQueryBundle(null);
        bundle.putLong("supplierId", supplierId);
        return bundle;
    }


    private class OnListItemClickedListener implements android.widget.AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(android.widget.AdapterView<?> adapterView, View view, int i, long l) {
            // l is the row id of the clicked item, passed on as the purchase order id.
            launchPurchaseOrderActivity(l);
        }
    }

    private class OnAddClicked implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // A null argument opens the editor for a new order.
            launchNewPurchaseOrderActivity(null);
        }
    }
}
