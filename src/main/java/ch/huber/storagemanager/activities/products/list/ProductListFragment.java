/*
 * Shows products through a ProductLoaderManager that serves both as the loader callbacks and as
 * the source of the list adapter, and reloads the list by restarting loader 0 with a bundle built
 * from the search text, the category id, the minimum stock flag and the sort and archive positions
 * stored in Settings. The sort, filter and archive dialogs and the category picker each change one
 * of those inputs and then restart the loader. Taps and the add button go to the host activity
 * through OnProductSelectedListener, which onAttach requires. The context menu looks the
 * long-pressed product up by its row id, then opens its storage areas or transactions, toggles its
 * archive flag, or deletes it after a confirmation that lists dependent records.
 */
package ch.huber.storagemanager.activities.products.list;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;

import ch.huber.storagemanager.R;
import ch.huber.storagemanager.activities.productcategories.list.ProductCategoryListActivity;
import ch.huber.storagemanager.activities.productstorages.list.ProductStorageListActivity;
import ch.huber.storagemanager.activities.transactions.TransactionListActivity;
import ch.huber.storagemanager.database.models.OfferProduct;
import ch.huber.storagemanager.database.models.OrderProduct;
import ch.huber.storagemanager.database.models.Product;
import ch.huber.storagemanager.database.models.PurchaseOrderProduct;
import ch.huber.storagemanager.database.models.Transaction;
import ch.huber.storagemanager.events.DataLoadedEvent;
import ch.huber.storagemanager.helper.tables.DBOfferProduct;
import ch.huber.storagemanager.helper.tables.DBOrderProduct;
import ch.huber.storagemanager.helper.tables.DBProduct;
import ch.huber.storagemanager.helper.tables.DBPurchaseOrderProduct;
import ch.huber.storagemanager.helper.tables.DBTransaction;
import ch.huber.storagemanager.helper.toasts.ToastHelper;
import ch.huber.storagemanager.settings.Settings;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.yarolegovich.lovelydialog.LovelyChoiceDialog;
import com.yarolegovich.lovelydialog.LovelyStandardDialog;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.util.Arrays;
import java.util.List;

/**
 * List of products, filtered by the search text, the chosen category, the minimum stock filter
 * and the stored sort and archive settings. Every selection goes to the host activity, including
 * the add button as null.
 */
public class ProductListFragment extends Fragment {

    /**
     * Request code for the category picker; onActivityResult acts only on a result with this code
     * and RESULT_OK.
     */
    private static final int INTENT_PICK_CATEGORY = 1;

    /**
     * Sort positions read by ProductLoaderManager, in the order of the sort dialog's items. The
     * loader has no sort for position 4, so it is not offered.
     */
    private static final int[] SORT_POSITIONS = {0, 1, 2, 3, 5, 6, 7, 8};

    // Interfaces
    public interface OnProductSelectedListener {
        /**
         * Receives the product looked up for a tapped row, or null from the add button.
         */
        public void onProductSelected(Product product);
    }

    // Views
    private SearchView searchView;
    private ListView listView;
    /**
     * The ListView shows this text instead of the rows whenever the adapter is empty, as set up in
     * setListAdapter.
     */
    private TextView emptyListText;
    private FloatingActionButton add;

    // Fields
    private OnProductSelectedListener productSelectedListener;
    /**
     * Null until onActivityCreated; it is the LoaderCallbacks passed to every initLoader and
     * restartLoader call and also supplies the list adapter.
     */
    private ProductLoaderManager loaderManager;
    /**
     * Sent as CATEGORY_ID, where 0 means no category filter. It is set from the picker's result
     * and cleared by the filter dialog's first item.
     */
    private long categoryId = 0;
    /**
     * Sent as FILTER_MIN_STOCK. It starts from the activity extra in onCreate, is set by the
     * filter dialog's third item and is cleared by its first.
     */
    private boolean filterMinStock = false;

    // Lifecycle
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_product_list, container, false);

        // The listeners need the views, so refViews must run first; the loader and adapter are
        // only set up later, in onActivityCreated.
        refViews(view);
        setListeners();

        return view;
    }

    private void refViews(View view) {
        searchView = view.findViewById(R.id.product_list_searchview);
        listView = view.findViewById(R.id.product_list_list);
        emptyListText = view.findViewById(R.id.product_list_empty);
        add = view.findViewById(R.id.product_list_add);
    }

    private void setListeners() {
        searchView.setOnQueryTextListener(new SearchQuery());
        listView.setOnItemClickListener(new OnListItemClicked());
        add.setOnClickListener(new OnAddClicked());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without this the fragment's onCreateOptionsMenu and onOptionsItemSelected are not
        // called, so the sort, filter and archive items would not appear.
        setHasOptionsMenu(true);
        // MainActivity's minimum stock banner starts the list with this extra.
        filterMinStock = getActivity().getIntent().getBooleanExtra("FILTER_MIN_STOCK", false);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Check if the activity implemented the required interface
        try {
            // The cast fails when the host does not implement the interface; it is rethrown with
            // the host's description so the cause shows in the crash.
            productSelectedListener = (OnProductSelectedListener) context;
        } catch (ClassCastException exception) {
            throw new ClassCastException(context.toString() + " must implement OnProductSelectedListener");
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The adapter comes from the loader manager, so it must exist before setListAdapter runs.
        initLoaderManager();
        setListAdapter();
        // Long presses on a row then open the menu built in onCreateContextMenu, handled in
        // onContextItemSelected.
        registerForContextMenu(listView);
    }

    /**
     * The loader manager posts the number of loaded products, which is shown under the title.
     */
    @Override
    public void onStart() {
        super.onStart();
        // Registered only while started, so subtitle updates posted while the fragment is stopped
        // are not delivered to it; onStop unregisters before calling super.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    private void initLoaderManager() {
        loaderManager = new ProductLoaderManager(getActivity());
        // All loads use id 0, so restartLoader replaces this same loader instead of adding
        // another. A null query loads without a text filter.
        LoaderManager.getInstance(this).initLoader(0, getQueryBundle(null), loaderManager);
    }

    private void setListAdapter() {
        listView.setAdapter(loaderManager.getAdapter());
        // The empty text takes the list's place whenever the adapter has no rows, such as before
        // the first load finishes or when the filters match nothing.
        listView.setEmptyView(emptyListText);
    }

    private void restartLoader() {
        // Reloads with the current search text, so a change of category, filter, sort or archive
        // keeps the search that is typed in.
        LoaderManager.getInstance(this).restartLoader(0, getQueryBundle(searchView.getQuery().toString()), loaderManager);
    }

    /**
     * These keys must match the ones read in ProductLoaderManager.onCreateLoader. A category id
     * of 0 means no category filter.
     */
    private Bundle getQueryBundle(String query) {
        Bundle bundle = new Bundle();
        bundle.putString("QUERY", query);
        bundle.putLong("CATEGORY_ID", categoryId);
        bundle.putBoolean("FILTER_MIN_STOCK", filterMinStock);
        // Sort and archive positions are read from Settings on every call, so a new choice must be
        // stored before the loader is restarted.
        bundle.putInt("SORT_POSITION", Settings.getProductsSortPosition(getActivity()));
        bundle.putInt("ARCHIVE_POSITION", Settings.getProductsArchiveSelection(getActivity()));

        return bundle;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(DataLoadedEvent event) {
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (actionBar != null) {
            // For example, with 12 loaded products the subtitle reads "12 " followed by the
            // products string. A host without a support action bar gets no subtitle.
            actionBar.setSubtitle(event.getQuantity() + " " + getString(R.string.products));
        }
    }

    // Options menu
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.fragment_product_list, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Each handled item only opens a dialog; the change itself happens in that dialog's
        // listener. The result of super is returned for every item, handled or not.
        switch (item.getItemId()) {

            case R.id.product_list_optionsmenu_sort:
                launchSortDialog();
                break;
            case R.id.product_list_optionsmenu_filter:
                launchFilterDialog();
                break;
            case R.id.product_list_optionsmenu_archive:
                launchArchiveDialog();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    private void launchSortDialog() {
        // Item i is stored as the sort position SORT_POSITIONS[i].
        List<String> sortList = Arrays.asList(getString(R.string.title), getString(R.string.description), getString(R.string.ean_code), getString(R.string.article_nr),
                getString(R.string.sale_price), getString(R.string.stock), getString(R.string.size), getString(R.string.color));
        (new LovelyChoiceDialog(getActivity())
                .setTitle(R.string.sorting)
                .setTopColorRes(R.color.primary_dark)
                .setIcon(R.drawable.ic_sort_white))
                .setItems(sortList, new OnSortDialogSelectedListener())
                .show();
    }

    private void launchFilterDialog() {
        // Item order: 0 all (no filter), 1 category, 2 minimum stock.
        List<String> filterList = Arrays.asList(getString(R.string.all), getString(R.string.category), getString(R.string.min_stock));
        (new LovelyChoiceDialog(getActivity())
                .setTitle(R.string.filter)
                .setTopColorRes(R.color.primary_dark)
                .setIcon(R.drawable.ic_filter_white))
                .setItems(filterList, new OnFilterSelectedListener())
                .show();
    }

    private void launchArchiveDialog() {
        // Item order is the stored archive position: 0 all, 1 archived, 2 active. It must match
        // the loader's archive filter.
        List<String> archiveList = Arrays.asList(getString(R.string.all), getString(R.string.archive), getString(R.string.active));
        (new LovelyChoiceDialog(getActivity())
                .setTitle(R.string.archive)
                .setTopColorRes(R.color.primary_dark)
                .setIcon(R.drawable.ic_archive_white))
                .setItems(archiveList, new OnArchiveSelectedListener())
                .show();
    }

    private void launchCategoryListActivity() {
        Intent intent = new Intent(getActivity(), ProductCategoryListActivity.class);
        intent.putExtra("pickProductcategory", true);
        startActivityForResult(intent, INTENT_PICK_CATEGORY);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A canceled pick keeps the current category and does not reload. A missing
        // productcategoryId extra reads as 0, which clears the category filter.
        if (requestCode == INTENT_PICK_CATEGORY && resultCode == Activity.RESULT_OK) {
            categoryId = data.getLongExtra("productcategoryId", 0);
            restartLoader();
        }
    }

    // Context menu
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        // The menu is inflated with the activity's inflater; its items are handled in
        // onContextItemSelected.
        getActivity().getMenuInflater().inflate(R.menu.fragment_product_list_contextmenu, menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // mi.id is the row id the cursor adapter reports for the long-pressed item.
        AdapterView.AdapterContextMenuInfo mi = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        // The product is read again from the database for each menu action, so the actions work on
        // the stored values and not on what the row displays.
        Product product = DBProduct.querySingle(getActivity(), mi.id);
        switch (item.getItemId()) {

            case R.id.product_list_contextmenu_storageareas:
                showProductStorageAreas(product);
                break;
            case R.id.product_list_contextmenu_transactions:
                showTransactions(product);
                break;
            case R.id.product_list_contextmenu_archive:
                handleArchive(product);
                break;
            case R.id.product_list_contextmenu_delete:
                showProductDeleteDialog(product);
                break;
        }
        return super.onContextItemSelected(item);
    }

    private void showProductStorageAreas(Product product) {
        Intent intent = new Intent(getActivity(), ProductStorageListActivity.class);
        intent.putExtra("productId", product.getId());
        startActivity(intent);
    }

    private void showTransactions(Product product) {
        Intent intent = new Intent(getActivity(), TransactionListActivity.class);
        intent.putExtra("productId", product.getId());
        startActivity(intent);
    }

    private void handleArchive(Product product) {
        // The toast reports the new state after the toggle, and the new value is then written to
        // the database.
        product.setArchive(!product.isArchive());
        if (product.isArchive()) {
            ToastHelper.showToast(getActivity(), R.string.moved_to_the_archive);
        } else {
            ToastHelper.showToast(getActivity(), R.string.no_longer_archived);
        }
        DBProduct.update(getActivity(), product);
    }

    private void showProductDeleteDialog(final Product product) {
        (new LovelyStandardDialog(getActivity()))
                .setTopColorRes(R.color.primary_dark)
                .setIcon(R.drawable.ic_delete_white)
                .setTitle(R.string.delete)
                .setMessage(getDeleteMessage(product))
                .setPositiveButton(android.R.string.yes, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Runs only when the user confirms; the negative button has no listener
                        // and just closes the dialog. The product is the one looked up when the
                        // menu item was chosen.
                        DBProduct.delete(getActivity(), product);
                        ToastHelper.showToastInfo(getActivity(), R.string.product_deleted);
                    }
                })
                .setNegativeButton(android.R.string.no, null)
                .show();
    }

    /**
     * Lists each kind of record that will be deleted together with the product, as the edit
     * screen does. The confirmation question always follows.
     */
    private String getDeleteMessage(Product product) {
        // Each of the four queries asks for one row whose product column equals this id; a
        // non-null result means at least one record of that kind refers to the product.
        String[] args = new String[]{String.valueOf(product.getId())};
        OfferProduct offerProduct = DBOfferProduct.querySingle(getActivity(), "product=?", args, null);
        OrderProduct orderProduct = DBOrderProduct.querySingle(getActivity(), "product=?", args, null);
        PurchaseOrderProduct purchaseOrderProduct = DBPurchaseOrderProduct.querySingle(getActivity(), "product=?", args, null);
        Transaction transaction = DBTransaction.querySingle(getActivity(), "product=?", args, null);

        // Example: with only a transaction found, the message is the dependencies header, a colon
        // and a blank line, " - " with the transactions string, then a blank line and the
        // question. With nothing found it is a newline followed by the question.
        String message = "";
        if (offerProduct != null || orderProduct != null || purchaseOrderProduct != null || transaction != null) {
            message = getString(R.string.dependencies_are_also_deleted) + ":\n\n";
        }
        if (offerProduct != null) {
            message += " - " + getString(R.string.offers) + "\n";
        }
        if (orderProduct != null) {
            message += " - " + getString(R.string.orders) + "\n";
        }
        if (purchaseOrderProduct != null) {
            message += " - " + getString(R.string.purchaseorders) + "\n";
        }
        if (transaction != null) {
            message += " - " + getString(R.string.transactions) + "\n";
        }

        message += "\n" + getString(R.string.really_delete_this_product);
        return message;
    }

    private class OnAddClicked implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // Null is the signal for the add button; the host decides what to open.
            productSelectedListener.onProductSelected(null);
        }
    }

    private class SearchQuery implements SearchView.OnQueryTextListener {

        @Override
        public boolean onQueryTextSubmit(String query) {
            // Submitting and typing both reload with the given text; returning false lets the
            // SearchView handle the event in its default way.
            LoaderManager.getInstance(ProductListFragment.this).restartLoader(0, getQueryBundle(query), loaderManager);
            return false;
        }

        @Override
        public boolean onQueryTextChange(String query) {
            LoaderManager.getInstance(ProductListFragment.this).restartLoader(0, getQueryBundle(query), loaderManager);
            return false;
        }
    }

    private class OnListItemClicked implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The id is the row id the adapter reports for the tapped item, used as the product id
            // for the lookup.
            productSelectedListener.onProductSelected(DBProduct.querySingle(getActivity(), id));
        }
    }

    private class OnSortDialogSelectedListener implements LovelyChoiceDialog.OnItemSelectedListener<String> {

        @Override
        public void onItemSelected(int position, String item) {
            // The setting is persisted first because getQueryBundle reads it back from Settings.
            Settings.setProductsSortPosition(getActivity(), SORT_POSITIONS[position]);
            restartLoader();
        }
    }

    private class OnFilterSelectedListener implements LovelyChoiceDialog.OnItemSelectedListener<String> {

        @Override
        public void onItemSelected(int position, String item) {
            // Positions follow launchFilterDialog's item order. Choosing all clears both the
            // category and the minimum stock filter, while choosing minimum stock keeps any
            // category already chosen.
            switch (position) {
                case 0:
                    categoryId = 0;
                    filterMinStock = false;
                    restartLoader();
                    break;
                case 1:
                    // The list is reloaded once the category comes back in onActivityResult.
                    launchCategoryListActivity();
                    break;
                case 2:
                    filterMinStock = true;
                    restartLoader();
                    break;
            }
        }
    }

    private class OnArchiveSelectedListener implements LovelyChoiceDialog.OnItemSelectedListener<String> {

        @Override
        public void onItemSelected(int position, String item) {
            // Stored before the restart because getQueryBundle reads the archive position back
            // from Settings.
            Settings.setProductsArchiveSelection(getActivity(), position);
            restartLoader();
        }
    }
}
