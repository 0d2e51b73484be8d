/*
 * Shows a list of offers that can be limited to one customer, whose id comes in the intent under
 * "customerId". onCreate finds the views, creates the OfferLoaderManager and starts loader 0 with
 * a bundle built from the saved sort and archive settings, then hands that manager's cursor
 * adapter to the list. Search text changes and choices in the sort and archive dialogs each
 * restart loader 0 with a fresh bundle, so the query is rebuilt in the loader callbacks. Item
 * clicks, the add button and the context menu open the offer, offer edit and new order screens
 * with the offer id as an extra.
 */
package ch.huber.storagemanager.activities.offer.list;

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

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.loader.app.LoaderManager;

import ch.huber.storagemanager.R;
import ch.huber.storagemanager.activities.offer.edit.NewOfferFragmentActivity;
import ch.huber.storagemanager.activities.offer.show.OfferFragmentActivity;
import ch.huber.storagemanager.activities.order.edit.NewOrderFragmentActivity;
import ch.huber.storagemanager.database.models.Offer;
import ch.huber.storagemanager.helper.tables.DBOffer;
import ch.huber.storagemanager.helper.toasts.ToastHelper;
import ch.huber.storagemanager.settings.Settings;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.yarolegovich.lovelydialog.LovelyChoiceDialog;
import com.yarolegovich.lovelydialog.LovelyStandardDialog;

import java.util.Arrays;
import java.util.List;

public class OfferListActivity extends AppCompatActivity {
    private Toolbar toolbar;
    private ListView listView;
    private TextView emptyList;
    private SearchView searchView;
    private FloatingActionButton add;
    /**
     * Holds the loader callbacks and the CursorAdapter the list shows; it must exist before
     * setListAdapter reads that adapter.
     */
    private OfferLoaderManager loaderManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_offer_list);
        refViews();
        initToolbar();
        initList();
        // initLoaderManager has to run before setListAdapter, because setListAdapter takes the
        // adapter from loaderManager and would fail while that is still null.
        initLoaderManager();
        setListAdapter();
        setListeners();

        // Long presses on list rows open the context menu handled in onContextItemSelected.
        registerForContextMenu(listView);
    }

    private void refViews() {
        toolbar = (Toolbar) findViewById(R.id.offer_list_toolbar);
        listView = (ListView) findViewById(R.id.offer_list_listview);
        emptyList = (TextView) findViewById(R.id.offer_list_empty);
        searchView = (SearchView) findViewById(R.id.offer_list_searchview);
        add = (FloatingActionButton) findViewById(R.id.offer_list_add);
    }

    private void initToolbar() {
        setSupportActionBar(toolbar);
    }

    private void initList() {
        // The adapter starts with no cursor, so the empty view is shown until the first load
        // delivers rows, and again whenever a query returns none.
        listView.setEmptyView(emptyList);
    }

    private void setListeners() {
        listView.setOnItemClickListener(new OnListItemClickedListener());
        searchView.setOnQueryTextListener(new SearchQuery());
        add.setOnClickListener(new OnAddClicked());
    }

    private void initLoaderManager() {
        loaderManager = new OfferLoaderManager(this);
        restartLoaderManager();
    }

    private void restartLoaderManager() {
        long customerId = getCustomerIdFromIntent();
        // If loader 0 already exists, initLoader keeps that loader and its query and ignores this
        // bundle, so only the first call builds the query from it.
        LoaderManager.getInstance(this).initLoader(0, getQueryBundle(customerId), loaderManager);
    }

    private void setListAdapter() {
        listView.setAdapter(loaderManager.getAdapter());
    }

    private long getCustomerIdFromIntent() {
        // Defaults to 0 when the extra is missing; the loader filters by customer only for values
        // above 0, so 0 lists offers of every customer.
        return getIntent().getLongExtra("customerId", 0);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        restartLoaderManager();
    }

    private void launchOfferActivity(long id) {
        Intent intent = new Intent(this, OfferFragmentActivity.class);
        intent.putExtra("offerId", id);
        startActivity(intent);
    }

    private void launchNewOfferActivity(Offer offer) {
        Intent intent = new Intent(this, NewOfferFragmentActivity.class);
        // The add button passes null, which opens the edit screen without an offer id; context
        // menu edits pass the long-pressed offer's id.
        if(offer != null)
            intent.putExtra("offerId", offer.getId());
        startActivity(intent);
    }

    private void launchNewOrderActivity(Offer offer) {
        Intent intent = new Intent(this, NewOrderFragmentActivity.class);
        // Unlike launchNewOfferActivity, this expects a non-null offer.
        intent.putExtra("offerId", offer.getId());
        startActivity(intent);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_offer_list, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.offer_list_optionsmenu_sort:
                launchSortDialog();
                break;
            case R.id.offer_list_optionsmenu_archive:
                launchArchiveDialog();
                break;
        }
        // Returns true for every item id, including ids not handled above.
        return true;
    }

    private void launchSortDialog() {
        // The list position is what gets stored and sent as SORT_POSITION, and the loader maps 0
        // to date, 1 to offer number, 2 to total and 3 to order id, so this order must match that
        // switch.
        List<String> sorting = Arrays.asList(getString(R.string.date), getString(R.string.nr), getString(R.string.price), getString(R.string.completed));
        LovelyChoiceDialog dialog = new LovelyChoiceDialog(this)
                .setTitle(R.string.sorting)
                .setTopColorRes(R.color.primary_dark)
                .setIcon(R.drawable.ic_sort_white);
        dialog.setItems(sorting, new OnSortDialogSelectedListener())
                .show();
    }

    private void launchArchiveDialog() {
        // Position 0 applies no archive filter, 1 selects archived offers (archive = 1) and 2
        // selects offers with archive = 0.
        List<String> archive = Arrays.asList(getString(R.string.all), getString(R.string.archive), getString(R.string.active));
        LovelyChoiceDialog dialog = new LovelyChoiceDialog(this)
                .setTitle(R.string.archive)
                .setTopColorRes(R.color.primary_dark)
                .setIcon(R.drawable.ic_archive_white);
        dialog.setItems(archive, new OnArchiveSelectedListener())
                .show();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        getMenuInflater().inflate(R.menu.activity_offer_list_contextmenu, menu);
    }


    @Override
    public boolean onContextItemSelected(@NonNull MenuItem item) {
        // info.id is the row id of the long-pressed item, read from the cursor adapter; the offer
        // is loaded once here and shared by every action below.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        Offer offer = DBOffer.querySingle(this, info.id);

        switch (item.getItemId()) {
            case R.id.offer_list_contextmenu_edit:
                launchNewOfferActivity(offer);
                break;
            case R.id.offer_list_contextmenu_delete:
                showOfferDeleteDialog(offer);
                break;
            case R.id.offer_list_contextmenu_make_order:
                launchNewOrderActivity(offer);
                break;
            case R.id.offer_list_contextmenu_archive:
                handleArchive(offer);
                break;
        }
        return super.onContextItemSelected(item);
    }

    private void handleArchive(Offer offer) {
        // The flag is flipped in memory, the toast reflects the new state, and only then is the
        // change written with DBOffer.update; for example an archived offer becomes active and
        // shows the no-longer-archived message.
        offer.setArchive(!offer.isArchive());
        if(offer.isArchive())
            ToastHelper.showToast(this, R.string.moved_to_the_archive);
        else
            ToastHelper.showToast(this, R.string.no_longer_archived);
        DBOffer.update(this, offer);
    }

    private void showOfferDeleteDialog(Offer offer) {
        new LovelyStandardDialog(this)
                .setTopColorRes(R.color.primary_dark)
                .setIcon(R.drawable.ic_delete_white)
                .setTitle(R.string.delete)
                .setMessage(R.string.are_you_sure_you_want_to_delete_this_offer)
                .setPositiveButton(android.R.string.yes, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The offer is deleted only when the positive button is pressed.
                        DBOffer.delete(OfferListActivity.this, offer);
                        ToastHelper.showToastInfo(OfferListActivity.this, R.string.the_offer_has_been_successfully_deleted);
                    }
                })
                .setNegativeButton(android.R.string.no, null)
                .show();
    }

    private class OnListItemClickedListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The adapter row id is used directly as the offer id.
            launchOfferActivity(id);
        }
    }

    private class SearchQuery implements SearchView.OnQueryTextListener {

        @Override
        public boolean onQueryTextSubmit(String query) {
            // Returning false lets SearchView run its default submit action. Bundles built from a
            // query string carry the customer id from the intent.
            LoaderManager.getInstance(OfferListActivity.this).restartLoader(0, getQueryBundle(query), loaderManager);
            return false;
        }

        @Override
        public boolean onQueryTextChange(String newText) {
            // Each text change restarts loader 0 with the new text; a cleared field gives an empty
            // string, which still builds the search clause, with the pattern "%%".
            LoaderManager.getInstance(OfferListActivity.this).restartLoader(0, getQueryBundle(newText), loaderManager);
            return false;
        }
    }

    private class OnAddClicked implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            launchNewOfferActivity(null);
        }
    }

    private class OnSortDialogSelectedListener implements LovelyChoiceDialog.OnItemSelectedListener<String> {
        @Override
        public void onItemSelected(int position, String item) {
            // The position is saved first because getQueryBundle reads the sort position back from
            // Settings; the current search text is kept in the new query.
            Settings.setOffersSortPosition(OfferListActivity.this, position);
            LoaderManager.getInstance(OfferListActivity.this).restartLoader(0, getQueryBundle(searchView.getQuery().toString()), loaderManager);
        }
    }

    private class OnArchiveSelectedListener implements LovelyChoiceDialog.OnItemSelectedListener<String> {

        @Override
        public void onItemSelected(int position, String item) {
            // Saved before the restart for the same reason, so the new archive filter and the
            // current search text both reach the loader.
            Settings.setOffersArchiveSelection(OfferListActivity.this, position);
            LoaderManager.getInstance(OfferListActivity.this).restartLoader(0, getQueryBundle(searchView.getQuery().toString()), loaderManager);
        }
    }

    /**
     * The query may be null, in which case the loader adds no text filter.
     */
    private Bundle getQueryBundle(String query) {
        Bundle bundle = new Bundle();
        bundle.putString("QUERY", query);
        bundle.putInt("SORT_POSITION", Settings.getOffersSortPosition(this));
        bundle.putInt("ARCHIVE_POSITION", Settings.getOffersArchiveSelection(this));
        bundle.putLong("customerId", getCustomerIdFromIntent());
        return bundle;
    }

    private Bundle getQueryBundle(long customerId) {
        // Starts from a null query so the first load has no text filter, then sets the customer id
        // from the argument.
        Bundle bundle = getQueryBundle(null);
        bundle.putLong("customerId", customerId);
        return bundle;
    }
}
