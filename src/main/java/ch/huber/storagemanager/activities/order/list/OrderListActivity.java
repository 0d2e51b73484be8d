/*
 * Shows a searchable list of orders, optionally limited to the customer passed as the "customerId"
 * intent extra, through an OrderLoaderManager whose cursor adapter fills the ListView. The loader
 * is created once under id 0. Search text and the sort and archive dialog choices each restart
 * that same loader with a new query bundle. That bundle joins the search text with the sort and
 * archive positions stored in Settings. Tapping a row opens the order; the add button and the
 * context menu's edit entry open the editor, and the context menu can also toggle archiving or
 * delete after a confirmation.
 */
package ch.huber.storagemanager.activities.order.list;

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
import ch.huber.storagemanager.activities.order.edit.NewOrderFragmentActivity;
import ch.huber.storagemanager.activities.order.show.OrderFragmentActivity;
import ch.huber.storagemanager.database.models.Order;
import ch.huber.storagemanager.helper.tables.DBOrder;
import ch.huber.storagemanager.helper.toasts.ToastHelper;
import ch.huber.storagemanager.settings.Settings;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.yarolegovich.lovelydialog.LovelyChoiceDialog;
import com.yarolegovich.lovelydialog.LovelyStandardDialog;

import java.util.Arrays;
import java.util.List;

public class OrderListActivity extends AppCompatActivity {

    private FloatingActionButton add;
    private TextView emptyList;
    private ListView listView;
    private SearchView searchView;
    private Toolbar toolbar;

    /**
     * Callbacks object that owns the CursorAdapter; every initLoader and restartLoader call passes
     * it, so every query result lands in the same adapter.
     */
    private OrderLoaderManager loaderManager;

    /**
     * refViews must run first because the later steps use its fields, and initLoaderManager must
     * run before setListAdapter because the adapter comes from loaderManager; registering the list
     * enables the long-press context menu.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_list);
        refViews();
        initToolbar();
        initList();
        initLoaderManager();
        setListAdapter();
        setListeners();
        registerForContextMenu(listView);
    }

    private void refViews() {
        toolbar = findViewById(R.id.order_list_toolbar);
        listView = findViewById(R.id.order_list_listview);
        emptyList = findViewById(R.id.order_list_empty);
        searchView = findViewById(R.id.order_list_searchview);
        add = findViewById(R.id.order_list_add);
    }

    private void initToolbar() {
        setSupportActionBar(toolbar);
    }

    private void initList() {
        listView.setEmptyView(emptyList);
    }

    private void setListeners() {
        listView.setOnItemClickListener(new OnListItemClickedListener());
        searchView.setOnQueryTextListener(new SearchQuery());
        add.setOnClickListener(new OnAddClicked());
    }

    private void initLoaderManager() {
        loaderManager = new OrderLoaderManager(this);
        restartLoaderManager();
    }

    /**
     * initLoader reuses an existing loader with id 0 and keeps its first arguments, so calling
     * this again from onRestart does not apply a new query bundle; only the restartLoader calls in
     * the listeners replace the arguments.
     */
    private void restartLoaderManager() {
        long customerId = getCustomerIdFromIntent();
        LoaderManager.getInstance(this).initLoader(0, getQueryBundle(customerId), loaderManager);
    }

    private void setListAdapter() {
        listView.setAdapter(loaderManager.getAdapter());
    }

    /**
     * A missing extra gives 0, which OrderLoaderManager treats as no customer filter because it
     * filters only on ids above 0.
     */
    private long getCustomerIdFromIntent() {
        return getIntent().getLongExtra("customerId", 0L);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        restartLoaderManager();
    }

    private void launchOrderActivity(long id) {
        Intent intent = new Intent(OrderListActivity.this, OrderFragmentActivity.class);
        intent.putExtra("orderId", id);
        startActivity(intent);
    }

    private void launchNewOrderActivity(Order order) {
        Intent intent = new Intent(this, NewOrderFragmentActivity.class);
        // A null order means a new one, so no "orderId" extra is sent.
        if (order != null) {
            intent.putExtra("orderId", order.getId());
        }
        startActivity(intent);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_order_list, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns true for every item, including ones not matched here.
        switch (item.getItemId()) {
            case R.id.order_list_optionsmenu_sort:
                launchSortDialog();
                break;
            case R.id.order_list_optionsmenu_archive:
                launchArchiveDialog();
                break;
        }
        return true;
    }

    private void launchSortDialog() {
        // The list positions are stored as the sort position and must line up with the
        // SORT_POSITION cases in OrderLoaderManager: 0 date descending, 1 order number ascending,
        // 2 total descending, 3 completed descending.
        List<String> sortingItems = Arrays.asList(getString(R.string.date), getString(R.string.nr), getString(R.string.price), getString(R.string.completed));
        new LovelyChoiceDialog(this).setTitle(R.string.sorting).setTopColorRes(R.color.primary_dark).setIcon(R.drawable.ic_sort_white).setItems(sortingItems, new OnSortDialogSelectedListener()).show();
    }

    private void launchArchiveDialog() {
        // Position 0 adds no archive filter, 1 selects rows with archive = 1, and 2 selects rows
        // with archive = 0.
        List<String> archiveItems = Arrays.asList(getString(R.string.all), getString(R.string.archive), getString(R.string.active));
        new LovelyChoiceDialog(this).setTitle(R.string.archive).setTopColorRes(R.color.primary_dark).setIcon(R.drawable.ic_archive_white).setItems(archiveItems, new OnArchiveSelectedListener()).show();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        getMenuInflater().inflate(R.menu.activity_order_list_contextmenu, menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // menuInfo.id is the adapter's item id for the long-pressed row, so the order is read
        // again from the database rather than taken from the cursor.
        AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        Order order = DBOrder.querySingle(this, menuInfo.id);
        switch (item.getItemId()) {
            case R.id.order_list_contextmenu_edit:
                launchNewOrderActivity(order);
                break;
            case R.id.order_list_contextmenu_archive:
                handleArchive(order);
                break;
            case R.id.order_list_contextmenu_delete:
                showOrderDeleteDialog(order);
                break;
        }
        return super.onContextItemSelected(item);
    }

    private void handleArchive(Order order) {
        // The flag is flipped before the toast, so the message describes the new state; for
        // example, an archived order becomes active and shows the no-longer-archived message
        // before the update is saved.
        order.setArchive(!order.isArchive());
        if (order.isArchive()) {
            ToastHelper.showToast(this, R.string.moved_to_the_archive);
        } else ToastHelper.showToast(this, R.string.no_longer_archived);
        DBOrder.update(this, order);
    }

    private void showOrderDeleteDialog(final Order order) {
        // The order is deleted only from the positive button; the negative button has no listener
        // and only closes the dialog.
        new LovelyStandardDialog(this).setTopColorRes(R.color.primary_dark).setIcon(R.drawable.ic_delete_white).setTitle(R.string.delete).setMessage(R.string.are_you_sure_you_want_to_delete_this_order).setPositiveButton(android.R.string.yes, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DBOrder.delete(OrderListActivity.this, order);
                ToastHelper.showToastInfo(OrderListActivity.this, R.string.the_order_has_been_successfully_deleted);
            }
        }).setNegativeButton(android.R.string.no, null).show();
    }

    /**
     * Builds the keys read by OrderLoaderManager.onCreateLoader; a null query adds no text filter,
     * and the sort and archive positions are read from Settings on each call, so dialog choices
     * carry over to later searches.
     */
    private Bundle getQueryBundle(String query) {
        Bundle bundle = new Bundle();
        bundle.putString("QUERY", query);
        bundle.putLong("customerId", getCustomerIdFromIntent());
        bundle.putInt("SORT_POSITION", Settings.getOrdersSortPosition(this));
        bundle.putInt("ARCHIVE_POSITION", Settings.getOrdersArchiveSelection(this));
        return bundle;
    }

    /**
     * The null literal can only match the String overload, so this gives a bundle with no text
     * filter and then sets the given customer id.
     */
    private Bundle getQueryBundle(long customerId) {
        Bundle bundle = getQueryBundle(null);
        bundle.putLong("customerId", customerId);
        return bundle;
    }

    private class OnAddClicked implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            launchNewOrderActivity(null);
        }
    }

    private class SearchQuery implements SearchView.OnQueryTextListener {

        @Override
        public boolean onQueryTextSubmit(String query) {
            // Returning false leaves the SearchView to its default submit handling.
            LoaderManager.getInstance(OrderListActivity.this).restartLoader(0, getQueryBundle(query), loaderManager);
            return false;
        }

        @Override
        public boolean onQueryTextChange(String newText) {
            // Every keystroke restarts the loader, so the list filters as the user types; an empty
            // box still sends a non-null QUERY, so the text condition stays in the selection.
            LoaderManager.getInstance(OrderListActivity.this).restartLoader(0, getQueryBundle(newText), loaderManager);
            return false;
        }
    }

    private class OnListItemClickedListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // For a cursor-backed adapter the id is the order's row id, passed on as "orderId".
            launchOrderActivity(id);
        }
    }

    private class OnSortDialogSelectedListener implements LovelyChoiceDialog.OnItemSelectedListener<String> {

        @Override
        public void onItemSelected(int position, String item) {
            // The choice is saved before the restart because getQueryBundle reads the sort
            // position from Settings; the current search text is kept.
            Settings.setOrdersSortPosition(OrderListActivity.this, position);
            LoaderManager.getInstance(OrderListActivity.this).restartLoader(0, getQueryBundle(searchView.getQuery().toString()), loaderManager);
        }
    }

    private class OnArchiveSelectedListener implements LovelyChoiceDialog.OnItemSelectedListener<String> {

        @Override
        public void onItemSelected(int position, String item) {
            // Saved before the restart for the same reason, since getQueryBundle reads the archive
            // position from Settings.
            Settings.setOrdersArchiveSelection(OrderListActivity.this, position);
            LoaderManager.getInstance(OrderListActivity.this).restartLoader(0, getQueryBundle(searchView.getQuery().toString()), loaderManager);
        }
    }

}
