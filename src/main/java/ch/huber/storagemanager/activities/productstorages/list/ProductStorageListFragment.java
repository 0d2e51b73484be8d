package ch.huber.storagemanager.activities.productstorages.list;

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
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;

import ch.huber.storagemanager.R;
import ch.huber.storagemanager.activities.products.list.ProductListActivity;
import ch.huber.storagemanager.activities.storages.list.StorageListActivity;
import ch.huber.storagemanager.activities.transactions.TransactionListActivity;
import ch.huber.storagemanager.database.models.Product;
import ch.huber.storagemanager.database.models.ProductStorageArea;
import ch.huber.storagemanager.database.models.StorageArea;
import ch.huber.storagemanager.database.models.Transaction;
import ch.huber.storagemanager.dialogs.Dialogs;
import ch.huber.storagemanager.helper.product.ProductStockHelper;
import ch.huber.storagemanager.helper.tables.DBProduct;
import ch.huber.storagemanager.helper.tables.DBProductStorageArea;
import ch.huber.storagemanager.helper.tables.DBStorageArea;
import ch.huber.storagemanager.helper.tables.DBTransaction;
import ch.huber.storagemanager.helper.toasts.ToastHelper;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.yarolegovich.lovelydialog.LovelyStandardDialog;

/**
 * Fragment which displays the list view of available product storages
 */
public class ProductStorageListFragment extends Fragment implements SearchView.OnQueryTextListener {

    /**
     * The request codes tell the two picker results apart in onActivityResult.
     */
    private static final int INTENT_PICK_STORAGE_AREA = 1;
    private static final int INTENT_PICK_PRODUCT = 2;

    private ListView listView;
    private TextView emptyListText;
    private FloatingActionButton add;

    private ProductStorageLoaderManager loaderManager;
    private OnProductStorageSelectedListener productStorageSelectedListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_productstorage_list, container, false);

        refViews(view);
        setListeners();

        return view;
    }

    /**
     * Grab required views
     */
    private void refViews(View view) {
        listView = (ListView) view.findViewById(R.id.productstorage_list_list);
        emptyListText = (TextView) view.findViewById(R.id.productstorage_list_empty);
        add = (FloatingActionButton) view.findViewById(R.id.productstorage_list_add);
    }

    /**
     * Set different listeners
     */
    private void setListeners() {
        listView.setOnItemClickListener(new OnListItemClicked());
        add.setOnClickListener(new OnAddClicked());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call, onCreateOptionsMenu is never invoked and the search item gets no
        // listener.
        setHasOptionsMenu(true);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            // Fails at attach time if the host activity cannot receive selection callbacks,
            // instead of failing later on the first click.
            productStorageSelectedListener = (OnProductStorageSelectedListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement OnProductStorageSelectedListener");
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The loader manager must exist before setListAdapter, which reads its adapter.
        initLoaderManager();
        setListAdapter();

        // Registering the list is what makes a long-press open the context menu used by
        // onContextItemSelected.
        registerForContextMenu(listView);
    }

    /**
     * @return the product id from intent if available
     */
    private long getProductIdFromIntent() {
        // -1 means no product. The loader manager checks for -1, not 0, so this default must stay
        // in step with it.
        return getActivity().getIntent().getLongExtra("productId", -1);
    }

    /**
     * @return the storage area id from intent if available
     */
    private long getStorageAreaIdFromIntent() {
        // 0 means no storage area, which is a different sentinel from the product id.
        return getActivity().getIntent().getLongExtra("storageAreaId", 0);
    }

    /**
     * Creates, initializes and configures the Loader Manager
     */
    private void initLoaderManager() {
        loaderManager = new ProductStorageLoaderManager(getActivity());
        // Loader id 0 is shared with every restartLoader call below. initLoader reuses an existing
        // loader with this id instead of creating a new one.
        LoaderManager.getInstance(this).initLoader(0, getLoaderManagerBundle(null), loaderManager);
    }

    /**
     * Binds the ListView to the Loader Managers adapter
     */
    private void setListAdapter() {
        listView.setAdapter(loaderManager.getAdapter());
        listView.setEmptyView(emptyListText);
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Every text change rebuilds the bundle and restarts the loader. The product and storage
        // area filters are read again from the intent each time.
        LoaderManager.getInstance(this).restartLoader(0, getLoaderManagerBundle(newText), loaderManager);
        // Returning false leaves the SearchView's default handling in place.
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        LoaderManager.getInstance(this).restartLoader(0, getLoaderManagerBundle(query), loaderManager);
        return false;
    }

    /**
     * Set the query listener to the given menu item
     *
     * @param searchItem menu item
     */
    private void setSearchListener(MenuItem searchItem) {

        SearchView searchView = (SearchView) searchItem.getActionView();
        searchView.setIconifiedByDefault(true);
        searchView.setOnQueryTextListener(this);
    }

    /**
     * Method to build the bundle for the LoaderManager
     *
     * @param query query passed to the LoaderManager
     * @return Bundle
     */
    private Bundle getLoaderManagerBundle(String query) {
        // The bundle keys must match the keys read in ProductStorageLoaderManager.onCreateLoader.
        Bundle bundle = new Bundle();

        // Query
        bundle.putString("QUERY", query);
        bundle.putLong("PRODUCT_ID", getProductIdFromIntent());
        bundle.putLong("STORAGE_AREA_ID", getStorageAreaIdFromIntent());

        return bundle;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.fragment_productstorage_list, menu);
        setSearchListener(menu.findItem(R.id.productstorage_list_optionsmenu_search));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Launch the storage list activity with intent to pick a storage area
     */
    private void launchStorageListActivity() {
        Intent intent = new Intent(getActivity(), StorageListActivity.class);
        // This flag makes the storage list return a picked storage area id as its result.
        intent.putExtra("pickStorageArea", true);

        startActivityForResult(intent, INTENT_PICK_STORAGE_AREA);
    }

    /**
     * Launch the product list activity with intent to pick a product
     */
    private void launchProductListActivity() {
        Intent intent = new Intent(getActivity(), ProductListActivity.class);
        // This flag makes the product list return a picked product id as its result.
        intent.putExtra("pickProduct", true);

        startActivityForResult(intent, INTENT_PICK_PRODUCT);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Results with unknown request codes are ignored.
        switch (requestCode) {
            case INTENT_PICK_STORAGE_AREA:
                handleOnStorageAreaResultIntent(resultCode, data);
                break;

            case INTENT_PICK_PRODUCT:
                handleOnProductResultIntent(resultCode, data);
                break;
        }
    }

    /**
     * Handle the result of the storage_list_activity. Check if a valid storage area has been selected
     */
    private void handleOnStorageAreaResultIntent(int resultCode, Intent data) {

        // Check resultCode to be sure, that a storage area has been picked
        if (resultCode == Activity.RESULT_OK) {

            // The id defaults to 0 when the extra is missing. The lookup below confirms the
            // storage area exists before linking it.
            long storageAreaId = data.getLongExtra("storageAreaId", 0);
            StorageArea storageArea = DBStorageArea.querySingle(getActivity(), storageAreaId);
            if (storageArea != null) {
                addProductStorage(getProductIdFromIntent(), storageArea.getId());

            } else {
                ToastHelper.showToastError(getActivity(), R.string.storagearea_not_found);
            }
        }
    }

    /**
     * Handle the result of the product_list_activity. Check if a valid product has been selected
     */
    private void handleOnProductResultIntent(int resultCode, Intent data) {

        // Check resultCode to be sure, that a product has been picked
        if (resultCode == Activity.RESULT_OK) {

            // The id defaults to 0 when the extra is missing. The lookup below confirms the
            // product exists before linking it.
            long productId = data.getLongExtra("productId", 0);
            Product product = DBProduct.querySingle(getActivity(), productId);
            if (product != null) {
                // The storage area id comes from the intent. The add button only launches the
                // product picker when that id is positive.
                addProductStorage(product.getId(), getStorageAreaIdFromIntent());

            } else {
                ToastHelper.showToastError(getActivity(), R.string.product_not_found);
            }
        }
    }

    /**
     * Adds the given product to the given storage area if this combination does not already exist
     */
    private void addProductStorage(long productId, long storageAreaId) {

        // Combine existing product with new storage area if this combination does not already exists
        ProductStorageArea productStorageArea = DBProductStorageArea.querySingle(getActivity(),
                "productId = ? AND storageAreaId = ?",
                new String[] {String.valueOf(productId), String.valueOf(storageAreaId)},
                null);

        // Check if product already assigned to this storage area
        if (productStorageArea != null) {
            // An existing row for this product and storage area pair blocks the insert, so each
            // pair is stored at most once.
            ToastHelper.showToastError(getActivity(), R.string.storagearea_with_the_given_name_already_exists);

        } else {

            productStorageArea = new ProductStorageArea();
            productStorageArea.setProductId(productId);
            productStorageArea.setStorageAreaId(storageAreaId);
            DBProductStorageArea.insert(getActivity(), productStorageArea);
            ToastHelper.showToastSuccess(getActivity(), R.string.storagearea_saved);
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        getActivity().getMenuInflater().inflate(R.menu.fragment_productstorage_list_contextmenu, menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // info.id is the row id of the long-pressed list item, used to load the matching record.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        ProductStorageArea productStorageArea = DBProductStorageArea.querySingle(getActivity(), info.id);

        switch (item.getItemId()) {
            case R.id.productstorage_list_contextmenu_transactions:
                launchTransactionListActivity(productStorageArea);

                break;

            case R.id.productstorage_list_contextmenu_delete:
                contextmenuDeleteClicked(productStorageArea);

                break;
        }
        return super.onContextItemSelected(item);
    }

    private void launchTransactionListActivity(ProductStorageArea productStorageArea) {
        Intent intent = new Intent(getActivity(), TransactionListActivity.class);
        intent.putExtra("productStorageAreaId", productStorageArea.getId());
        startActivity(intent);
    }

    /**
     * Checks if this product storage contains items. If yes, show error dialog, otherwise show
     * confirmation dialog to delete
     */
    private void contextmenuDeleteClicked(ProductStorageArea productStorageArea) {

        // Deletion is refused for any stock other than exactly zero, including negative stock.
        if (ProductStockHelper.get(getActivity(), productStorageArea) != 0) {
            Dialogs.showError(getActivity(), getString(R.string.product_storage_with_existing_products_cannot_be_deleted));
            return;
        }

        showStorageDeleteDialog(productStorageArea);
    }

    /**
     * Show confirmation dialog to delete the given product storage
     */
    private void showStorageDeleteDialog(final ProductStorageArea productStorageArea) {

        new LovelyStandardDialog(getActivity())
                .setTopColorRes(R.color.primary_dark)
                .setIcon(R.drawable.ic_delete_white)
                .setTitle(R.string.delete)
                .setMessage(getDeleteMessage(productStorageArea))
                .setPositiveButton(android.R.string.yes, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        DBProductStorageArea.delete(getActivity(), productStorageArea);
                        ToastHelper.showToastInfo(getActivity(), R.string.storagearea_deleted);
                        // Restarts the loader so the deleted row disappears from the list.
                        getLoaderManager().restartLoader(0, getLoaderManagerBundle(null), loaderManager);
                    }
                })
                .setNegativeButton(android.R.string.no, null)
                .show();
    }

    /**
     * Returns a info message text to display in the delete dialog
     */
    private String getDeleteMessage(ProductStorageArea productStorageArea) {

        String message = "";

        // List all dependencies of this product storage
        Transaction transaction = DBTransaction.querySingle(getActivity(),
                "productStorageArea = ?",
                new String[]{String.valueOf(productStorageArea.getId())},
                null);
        // A single matching transaction is enough to show the dependency warning. The number of
        // transactions is not checked.
        if (transaction != null) {
            message += getString(R.string.dependencies_are_also_deleted) + ":\n\n";
            message += " - " + getString(R.string.transactions) + "\n";
        }

        message += "\n" + getString(R.string.really_delete_this_product_storage);

        return message;
    }

    /**
     * Adapter click listener for detecting when a user has clicked an item in the ListView
     */
    private class OnListItemClicked implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            // The id passed on is the row id that the adapter supplies for the clicked item.
            productStorageSelectedListener.onProductStorageSelected(id);
        }
    }

    /**
     * OnClickListener for the floating Action Button
     * If a storage area id has been provided: show product picker
     * Otherwise: show storages picker
     */
    private class OnAddClicked implements View.OnClickListener {

        @Override
        public void onClick(View v) {

            // Check if storage area is given
            if (getStorageAreaIdFromIntent() > 0) {
                // A storage area was supplied, so the user picks a product to add to that area.
                launchProductListActivity();

            } else {
                // No storage area was supplied, so the user picks a storage area for the product
                // from the intent.
                launchStorageListActivity();
            }
        }
    }

    /**
     * A callback interface that all activities containing this fragment must implement.
     * This mechanism allows activities to be notified of item selections
     */
    public interface OnProductStorageSelectedListener {

        /**
         * Called when a product storage item from the list has been selected
         */
        void onProductStorageSelected(long productStorageId);
    }
}
