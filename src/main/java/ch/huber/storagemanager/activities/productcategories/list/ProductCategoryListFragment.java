/*
 * Shows the list of categories from a cursor loader, with search and context-menu delete. The host
 * activity must implement the selection listener, which is bound in onAttach. Item clicks report
 * the adapter row id, and the add button reports 0. Every search text change or submit restarts
 * loader 0 with the text under the "QUERY" key. Delete first checks that no product references the
 * category, then asks for confirmation.
 */
package ch.huber.storagemanager.activities.productcategories.list;

import android.content.Context;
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
import ch.huber.storagemanager.database.models.ProductCategory;
import ch.huber.storagemanager.dialogs.Dialogs;
import ch.huber.storagemanager.helper.tables.DBProduct;
import ch.huber.storagemanager.helper.tables.DBProductCategory;
import ch.huber.storagemanager.helper.toasts.ToastHelper;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.yarolegovich.lovelydialog.LovelyStandardDialog;

public class ProductCategoryListFragment extends Fragment implements SearchView.OnQueryTextListener {

    private ListView listView;
    private TextView emptyListText;
    private FloatingActionButton add;

    private ProductCategoryLoaderManager loaderManager;

    private OnProductCategorySelectedListener productCategorySelectedListener;
    /**
     * The callback receives a stored category id, or 0 when a new category is requested.
     */
    public interface OnProductCategorySelectedListener {
        void onProductCategorySelected(long productCategoryId);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_productcategory_list, container, false);
        refViews(v);
        setListeners();
        return v;
    }

    private void refViews(View v) {
        listView = (ListView) v.findViewById(R.id.productcategory_list_list);
        emptyListText = (TextView) v.findViewById(R.id.productcategory_list_empty);
        add = (FloatingActionButton) v.findViewById(R.id.productcategory_list_add);
    }

    private void setListeners() {
        listView.setOnItemClickListener(new OnListItemClicked());
        add.setOnClickListener(new OnAddClicked());
    }

    private class OnListItemClicked implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long productcategoryId) {
            productCategorySelectedListener.onProductCategorySelected(productcategoryId);
        }
    }

    private class OnAddClicked implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // 0 tells the host to open a blank editor.
            productCategorySelectedListener.onProductCategorySelected(0);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    /**
     * Ensure the parent Activity implements the {@link OnProductCategorySelectedListener}
     * @param context not the fragments context, but the activities context
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            // The listener is set here, before the view exists, so the click handlers can rely on
            // it.
            productCategorySelectedListener = (OnProductCategorySelectedListener) context;
        }
        catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement OnProductcategorySelectedListener");
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Order matters: the loader callbacks object must exist before setListAdapter reads its
        // adapter.
        initLoaderManager();
        setListAdapter();
        registerForContextMenu(listView);
    }

    private void initLoaderManager() {
        loaderManager = new ProductCategoryLoaderManager(getActivity());
        // A null bundle means no filter, so the first load lists every category.
        LoaderManager.getInstance(this).initLoader(0, null, loaderManager);
    }

    private void setListAdapter() {
        listView.setAdapter(loaderManager.getAdapter());
        listView.setEmptyView(emptyListText);
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        Bundle searchBundle = getLoaderManagerBundle(newText);
        // An empty text builds the pattern "%%", which brings back the unfiltered list. Returning
        // false leaves the SearchView's own handling in place.
        LoaderManager.getInstance(this).restartLoader(0, searchBundle, loaderManager);
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        Bundle searchBundle = getLoaderManagerBundle(query);
        LoaderManager.getInstance(this).restartLoader(0, searchBundle, loaderManager);
        return false;
    }

    private void setSearchListener(MenuItem searchItem) {
        SearchView searchView = (SearchView) searchItem.getActionView();
        searchView.setIconifiedByDefault(true);
        searchView.setOnQueryTextListener(this);
    }

    private Bundle getLoaderManagerBundle(String query) {
        Bundle bundle = new Bundle();
        // The key must match the one ProductCategoryLoaderManager reads.
        bundle.putString("QUERY", query);
        return bundle;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.fragment_productcategory_list, menu);
        setSearchListener(menu.findItem(R.id.productcategory_list_optionsmenu_search));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        item.getItemId();

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        MenuInflater inflater = getActivity().getMenuInflater();
        inflater.inflate(R.menu.fragment_productcategory_list_contextmenu, menu);

    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();
        // info.id is the row id of the long-pressed item; the category is read fresh from the
        // database before the product check.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        if (id == R.id.productcategory_list_contextmenu_delete) {
            ProductCategory productCategory = DBProductCategory.querySingle(getActivity(), info.id);

            if (DBProduct.querySingle(getActivity(), "category=?", new String[]{String.valueOf(productCategory.getId())}, null) != null) {
                Dialogs.showError(getActivity(), getString(R.string.cannot_delete_this_category_product_exists));
            }
            else {
                showProductCategoryDeleteDialog(productCategory);
            }
        }
        return super.onContextItemSelected(item);
    }

    /**
     * @param productCategory that gets deleted
     */
    private void showProductCategoryDeleteDialog(final ProductCategory productCategory) {
        // Confirming only deletes the category and shows a toast; an edit fragment shown beside
        // the list is not reset here.
        new LovelyStandardDialog(getActivity())
                .setTopColorRes(R.color.primary_dark)
                .setIcon(R.drawable.ic_delete_white)
                .setTitle(R.string.delete)
                .setMessage(R.string.really_delete_this_category)
                .setPositiveButton(android.R.string.yes, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        DBProductCategory.delete(getActivity(), productCategory);
                        ToastHelper.showToastInfo(getActivity(), R.string.category_deleted);
                    }
                })
                .setNegativeButton(android.R.string.no, null)
                .show();
    }
}
