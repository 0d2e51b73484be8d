/*
 * Lists the storage areas of the storage given by the host intent's "storageId" extra, lets the
 * user filter them by name, and hands taps to the hosting activity. onAttach requires the host to
 * implement OnStorageAreaSelectedListener. onActivityCreated sets the title from the storage,
 * starts loader 0 through StorageAreaLoaderManager and binds that manager's adapter to the list.
 * Each change in the search text restarts the same loader with a new bundle. A long press offers
 * deletion, which is refused while any linked product still has stock and otherwise needs
 * confirmation, or opens the area's product storages.
 */
package ch.huber.storagemanager.activities.storageareas.list;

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

import java.util.List;

import ch.huber.storagemanager.R;
import ch.huber.storagemanager.activities.productstorages.list.ProductStorageListActivity;
import ch.huber.storagemanager.database.models.ProductStorageArea;
import ch.huber.storagemanager.database.models.Storage;
import ch.huber.storagemanager.database.models.StorageArea;
import ch.huber.storagemanager.dialogs.Dialogs;
import ch.huber.storagemanager.helper.product.ProductStockHelper;
import ch.huber.storagemanager.helper.tables.DBProductStorageArea;
import ch.huber.storagemanager.helper.tables.DBStorage;
import ch.huber.storagemanager.helper.tables.DBStorageArea;
import ch.huber.storagemanager.helper.toasts.ToastHelper;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.yarolegovich.lovelydialog.LovelyStandardDialog;

public class StorageAreaListFragment extends Fragment implements SearchView.OnQueryTextListener {
    private OnStorageAreaSelectedListener storageAreaSelectedListener;

    private ListView listView;
    private TextView emptyListText;
    private FloatingActionButton add;
    private StorageAreaLoaderManager loaderManager;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_storagearea_list, container, false);
        refViews(view);
        setListeners();
        return view;
    }

    private void refViews(View view) {
        listView = (ListView) view.findViewById(R.id.storagearea_list_list);
        emptyListText = (TextView) view.findViewById(R.id.storagearea_list_empty);
        add = (FloatingActionButton) view.findViewById(R.id.storagearea_list_add);
    }

    private void setListeners() {
        listView.setOnItemClickListener(new OnListItemClicked());
        add.setOnClickListener(new OnAddClicked());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // A host that does not implement the listener fails here with a message naming the
            // host, not later on the first click.
            storageAreaSelectedListener = (OnStorageAreaSelectedListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement OnStorageAreaSelectedListener");
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setActivityTitle();
        // The loader manager must exist before setListAdapter, because the list binds the adapter
        // this manager creates.
        initLoaderManager();
        setListAdapter();
        registerForContextMenu(listView);
    }

    private void setActivityTitle() {
        Storage storage = DBStorage.querySingle(getActivity(), getStorageIdFromIntent());
        if (storage != null) {
            getActivity().setTitle(storage.getName());
        }
    }

    private long getStorageIdFromIntent() {
        return getActivity().getIntent().getLongExtra("storageId", 0);
    }

    private void initLoaderManager() {
        loaderManager = new StorageAreaLoaderManager(getActivity());
        // The initial query is "", which still adds a name filter of "%%", so every area with a
        // name in the storage matches. Loader id 0 is shared with the restarts below.
        LoaderManager.getInstance(this).initLoader(0, getLoaderManagerBundle(""), loaderManager);
    }

    private void setListAdapter() {
        listView.setAdapter(loaderManager.getAdapter());
        listView.setEmptyView(emptyListText);
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // restartLoader drops the old load and builds a new one from the current text, so typing
        // "sh" filters names with "%sh%".
        LoaderManager.getInstance(this).restartLoader(0, getLoaderManagerBundle(newText), loaderManager);
        // Returning false leaves the SearchView's default handling in place.
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        LoaderManager.getInstance(this).restartLoader(0, getLoaderManagerBundle(query), loaderManager);
        return false;
    }

    private void setSearchListener(MenuItem searchMenuItem) {
        SearchView searchView = (SearchView) searchMenuItem.getActionView();
        searchView.setIconifiedByDefault(true);
        searchView.setOnQueryTextListener(this);
    }

    private Bundle getLoaderManagerBundle(String query) {
        Bundle bundle = new Bundle();
        bundle.putString("QUERY", query);
        // Every bundle carries the storage id, so search results stay limited to the same storage.
        bundle.putLong("STORAGE_ID", getStorageIdFromIntent());

        return bundle;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.fragment_storagearea_list, menu);
        MenuItem searchMenuItem = menu.findItem(R.id.storagearea_list_optionsmenu_search);
        setSearchListener(searchMenuItem);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        getActivity().getMenuInflater().inflate(R.menu.fragment_storagearea_list_contextmenu, menu);
    }
 
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();

        AdapterView.AdapterContextMenuInfo adapterContextMenuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        // The list's adapter is cursor-based, so the row id is the storage area's database id.
        long listItemId = adapterContextMenuInfo.id;
        // The record is loaded once, before the switch, so both menu actions work on the same
        // object.
        StorageArea storageArea = DBStorageArea.querySingle(getActivity(), listItemId);

        switch (id) {
            case R.id.storagearea_list_contextmenu_delete:
                onContextMenuDeleteClicked(storageArea);
                break;
            case R.id.storagearea_list_contextmenu_products:
                onContextMenuProductsClicked(storageArea);
                break;
        }

        return super.onContextItemSelected(item);
    }

    private void onContextMenuProductsClicked(StorageArea storageArea) {
        launchProductStorageListActivity(storageArea);
    }

    private void onContextMenuDeleteClicked(StorageArea storageArea) {

        String where = "storageAreaId = ?";
        String[] whereArgs = new String[]{String.valueOf(storageArea.getId())};
        // Each link between this area and a product is checked. The first one with positive stock
        // shows an error and stops the deletion. Stock of 0 or below does not block it.
        List<ProductStorageArea> productStorageAreas = DBProductStorageArea.query(getActivity(), where, whereArgs, null);
        for (ProductStorageArea productStorageArea : productStorageAreas) {
            float stock = ProductStockHelper.get(getActivity(), productStorageArea);
            if (stock > 0) {
                Dialogs.showError(getActivity(), getString(R.string.cannot_delete_this_storagearea_product_exists));
                return;
            }
        }

        // The confirmation dialog is reached only when no linked product has stock.
        showStorageAreaDeleteDialog(storageArea);
    }

    private void showStorageAreaDeleteDialog(final StorageArea storageArea) {
        LovelyStandardDialog dialog = new LovelyStandardDialog(getActivity());
        dialog.setTopColorRes(R.color.primary_dark);
        dialog.setIcon(R.drawable.ic_delete_white);
        dialog.setTitle(R.string.delete);
        dialog.setMessage(getDeleteMessage(storageArea));
        dialog.setPositiveButton(android.R.string.yes, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Deletion runs only from the positive button. The negative button has no
                // listener.
                DBStorageArea.delete(getActivity(), storageArea);
                ToastHelper.showToastInfo(getActivity(), R.string.storagearea_deleted);
            }
        });
        dialog.setNegativeButton(android.R.string.no, null);
        dialog.show();
    }

    private String getDeleteMessage(StorageArea storageArea) {
        String message = "";
        String where = "storageAreaId = ?";
        String[] whereArgs = new String[]{String.valueOf(storageArea.getId())};
        // Only the existence of a link matters here. If any product link exists, the message first
        // lists transactions and product storages as dependents that are also deleted.
        ProductStorageArea productStorageArea = DBProductStorageArea.querySingle(getActivity(), where, whereArgs, null);

        if (productStorageArea != null) {
            message += getString(R.string.dependencies_are_also_deleted) + ":\n\n";
            message += " - " + getString(R.string.transactions) + "\n";
            message += " - " + getString(R.string.product_storages) + "\n";
        }
        // With links, the message reads: the header, two dash lines, a blank line, then the
        // question. Without links, it reads: a blank line, then the question.
        message += "\n" + getString(R.string.really_delete_this_storagearea);

        return message;
    }

    private void launchProductStorageListActivity(StorageArea storageArea) {
        Intent intent = new Intent(getActivity(), ProductStorageListActivity.class);
        intent.putExtra("storageAreaId", storageArea.getId());
        startActivity(intent);
    }

    private class OnAddClicked implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Id 0 means no existing area, so the host opens an empty editor.
            storageAreaSelectedListener.onStorageAreaSelected(0);
        }
    }

    private class OnListItemClicked implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The id passed on is the cursor row id of the tapped area.
            storageAreaSelectedListener.onStorageAreaSelected(id);
        }
    }

    /**
     * Implemented by the hosting activity, which decides whether a selection returns a result,
     * fills an edit pane or opens an edit screen.
     */
    public interface OnStorageAreaSelectedListener {
        void onStorageAreaSelected(long storageAreaId);
    }
}
