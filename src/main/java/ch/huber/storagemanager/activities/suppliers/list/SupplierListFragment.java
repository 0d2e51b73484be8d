/*
 * Shows a searchable supplier list whose ListView is fed by the cursor adapter of a
 * SupplierLoaderManager. Each change to the search text, sort order or archive filter restarts
 * loader 0 with a bundle from getQueryBundle, which joins the query text with the sort and archive
 * choices saved in Settings. Row taps and the add button go to the host activity through
 * OnSupplierSelectedListener, which the host must implement. The long-press menu opens the
 * supplier's transactions or purchase orders, toggles archiving, or deletes after a dialog that
 * lists dependent records.
 */
package ch.huber.storagemanager.activities.suppliers.list;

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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;

import ch.huber.storagemanager.R;
import ch.huber.storagemanager.activities.purchaseorder.list.PurchaseOrderListActivity;
import ch.huber.storagemanager.activities.transactions.TransactionListActivity;
import ch.huber.storagemanager.database.models.PurchaseOrder;
import ch.huber.storagemanager.database.models.Supplier;
import ch.huber.storagemanager.database.models.Transaction;
import ch.huber.storagemanager.helper.tables.DBPurchaseOrder;
import ch.huber.storagemanager.helper.tables.DBSupplier;
import ch.huber.storagemanager.helper.tables.DBTransaction;
import ch.huber.storagemanager.helper.toasts.ToastHelper;
import ch.huber.storagemanager.settings.Settings;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.yarolegovich.lovelydialog.LovelyChoiceDialog;
import com.yarolegovich.lovelydialog.LovelyStandardDialog;

import java.util.Arrays;
import java.util.List;

public class SupplierListFragment extends Fragment {

    private ListView listView;
    private TextView emptyListText;
    private SupplierLoaderManager loaderManager;
    private SearchView searchView;
    private FloatingActionButton add;

    /**
     * Set from the host context in onAttach; used by row clicks and the add button.
     */
    private OnSupplierSelectedListener supplierSelectedListener;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager inserts the returned view into the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_supplier_list, container, false);
        refViews(view);
        setListeners();
        return view;
    }

    private void refViews(View view) {
        searchView = view.findViewById(R.id.supplier_list_searchview);
        listView = view.findViewById(R.id.supplier_list_list);
        emptyListText = view.findViewById(R.id.supplier_list_empty);
        add = view.findViewById(R.id.supplier_list_add);
    }

    private void setListeners() {
        searchView.setOnQueryTextListener(new SearchQuery());
        listView.setOnItemClickListener(new OnListItemClicked());
        add.setOnClickListener(new OnAddClicked());
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu is never called and the sort and archive menu entries
        // do not appear.
        setHasOptionsMenu(true);
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        onAttachToContext(context);
    }

    protected void onAttachToContext(Context context) {
        try {
            // The cast fails at attach time, with a message naming the context, instead of at the
            // first click.
            supplierSelectedListener = (OnSupplierSelectedListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement OnSupplierSelectedListener");
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Order matters: the loader manager must exist before setListAdapter reads its adapter.
        // initLoader with id 0 reuses an existing loader, such as after a configuration change,
        // rather than building a new one.
        initLoaderManager();
        setListAdapter();
        // Registering the list makes a long press on a row open the context menu handled below.
        registerForContextMenu(listView);
    }

    private void initLoaderManager() {
        loaderManager = new SupplierLoaderManager(getActivity());
        LoaderManager.getInstance(this).initLoader(0, getQueryBundle(null), loaderManager);
    }

    private void setListAdapter() {
        listView.setAdapter(loaderManager.getAdapter());
        listView.setEmptyView(emptyListText);
    }

    /**
     * A null query means no text filter. The keys must match those read in
     * SupplierLoaderManager.onCreateLoader.
     */
    private Bundle getQueryBundle(String query) {
        Bundle bundle = new Bundle();

        bundle.putString("QUERY", query);
        // The sort position is an index into the sort dialog list: 0 name, 1 number, 2 zip code, 3
        // city.
        bundle.putInt("SORT_POSITION", Settings.getSuppliersSortPosition(getActivity()));

        // The archive position is an index into the archive dialog list: 0 all, 1 archived only, 2
        // active only.
        bundle.putInt("ARCHIVE_POSITION",
                Settings.getSuppliersArchiveSelection(getActivity()));

        return bundle;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.fragment_supplier_list, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.supplier_list_optionsmenu_archive:
                launchArchiveDialog();
                break;
            case R.id.supplier_list_optionsmenu_sort:
                launchSortDialog();
                break;
        }
        // The super result is returned even for the two items handled here.
        return super.onOptionsItemSelected(item);
    }

    private void launchSortDialog() {
        // The order of this list must match the switch in SupplierLoaderManager, because the
        // tapped index is stored directly as the sort position.
        final List<String> items = Arrays.asList(getString(R.string.name), getString(R.string.nr), getString(R.string.zip_code), getString(R.string.city));
        new LovelyChoiceDialog(getActivity())
                .setTitle(R.string.sorting)
                .setTopColorRes(R.color.primary_dark)
                .setIcon(R.drawable.ic_sort_white)
                .setItems(items, new OnSortDialogSelectedListener())
                .show();
    }

    private void launchArchiveDialog() {
        // The order must match the loader's archive filter: index 0 adds no filter, 1 filters on
        // archive = 1, and 2 on archive = 0.
        final List<String> items = Arrays.asList(getString(R.string.all), getString(R.string.archive), getString(R.string.active));
        new LovelyChoiceDialog(getActivity())
                .setTitle(R.string.archive)
                .setTopColorRes(R.color.primary_dark)
                .setIcon(R.drawable.ic_archive_white)
                .setItems(items, new OnArchiveSelectedListener())
                .show();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        getActivity().getMenuInflater().inflate(R.menu.fragment_supplier_list_contextmenu, menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // info.id is the row id of the long-pressed item. The supplier is read fresh from the
        // database so every action works on current values.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        final Supplier supplier = DBSupplier.querySingle(getActivity(), info.id);
        switch (item.getItemId()) {
            case R.id.supplier_list_contextmenu_transactions:
                showTransactions(supplier);
                break;
            case R.id.supplier_list_contextmenu_purchaseorders:
                showPurchaseorders(supplier);
                break;
            case R.id.supplier_list_contextmenu_archive:
                handleArchive(supplier);
                break;
            case R.id.supplier_list_contextmenu_delete:
                showSupplierDeleteDialog(supplier);
                break;
        }

        return super.onContextItemSelected(item);
    }

    private void handleArchive(Supplier supplier) {
        // The flag is flipped first and the toast then reports the new state, so an archived
        // supplier becomes active and an active one becomes archived. The change is saved only by
        // the update call after the toast.
        supplier.setArchive(!supplier.isArchive());
        if (supplier.isArchive()) {
            ToastHelper.showToast(getActivity(), R.string.moved_to_the_archive);
        } else {
            ToastHelper.showToast(getActivity(), R.string.no_longer_archived);
        }
        DBSupplier.update(getActivity(), supplier);
    }

    private void showSupplierDeleteDialog(final Supplier supplier) {
        new LovelyStandardDialog(getActivity())
                .setTopColorRes(R.color.primary_dark)
                .setIcon(R.drawable.ic_delete_white)
                .setTitle(R.string.delete)
                .setMessage(getDeleteMessage(supplier))
                .setPositiveButton(android.R.string.yes, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Runs only when the user presses the positive button; the negative button
                        // has no listener.
                        DBSupplier.delete(getActivity(), supplier);
                        ToastHelper.showToastInfo(getActivity(), R.string.supplier_deleted);
                    }
                })
                .setNegativeButton(android.R.string.no, null)
                .show();
    }

    /**
     * With both a purchase order and a transaction present, the message is the dependency header,
     * two bullet lines, then the question. With neither, only a leading blank line and the
     * question remain.
     */
    private String getDeleteMessage(Supplier supplier) {
        String message = "";

        // querySingle serves only as an existence test: one matching purchase order or transaction
        // is enough to list that kind of dependency.
        PurchaseOrder purchaseOrder = DBPurchaseOrder.querySingle(getActivity(), "supplier=?", new String[]{String.valueOf(supplier.getId())}, null);
        Transaction transaction = DBTransaction.querySingle(getActivity(), "supplier=?", new String[]{String.valueOf(supplier.getId())}, null);

        if (purchaseOrder != null || transaction != null) {
            message += getString(R.string.dependencies_are_also_deleted) + ":\n\n";
        }

        if (purchaseOrder != null) {
            message += " - " + getString(R.string.purchaseorders) + "\n";
        }
        if (transaction != null) {
            message += " - " + getString(R.string.transactions) + "\n";
        }

        message += "\n" + getString(R.string.really_delete_this_supplier);

        return message;
    }

    private void showPurchaseorders(Supplier supplier) {
        final Intent intent = new Intent(getActivity(), PurchaseOrderListActivity.class);
        // Only the supplier id is passed, under the same "supplierId" key used elsewhere in this
        // package.
        intent.putExtra("supplierId", supplier.getId());
        startActivity(intent);
    }

    private void showTransactions(Supplier supplier) {
        final Intent intent = new Intent(getActivity(), TransactionListActivity.class);
        intent.putExtra("supplierId", supplier.getId());
        startActivity(intent);
    }

    private class OnListItemClicked implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            // The adapter supplies the row id, and the full supplier is loaded from the database
            // before being handed to the host.
            supplierSelectedListener.onSupplierSelected(
                    DBSupplier.querySingle(getActivity(), id)
            );
        }
    }

    private class SearchQuery implements SearchView.OnQueryTextListener {

        @Override
        public boolean onQueryTextSubmit(String s) {
            // Submit and change both restart the loader, so the list filters on every keystroke.
            // Returning false leaves SearchView's own handling in place.
            LoaderManager.getInstance(SupplierListFragment.this)
                    .restartLoader(0, getQueryBundle(s), loaderManager);
            return false;
        }

        @Override
        public boolean onQueryTextChange(String s) {
            // Clearing the field passes an empty string rather than null, so the loader still adds
            // the LIKE clause, with the pattern "%%".
            LoaderManager.getInstance(SupplierListFragment.this)
                    .restartLoader(0, getQueryBundle(s), loaderManager);
            return false;
        }
    }

    private class OnAddClicked implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            // Null tells the host that a new supplier should be created, not an existing one
            // edited.
            supplierSelectedListener.onSupplierSelected(null);
        }
    }

    private class OnArchiveSelectedListener implements LovelyChoiceDialog.OnItemSelectedListener<String> {

        @Override
        public void onItemSelected(int position, String item) {
            // The choice is saved before the restart because getQueryBundle reads it back from
            // Settings. The current search text is passed along so the filter is kept.
            Settings.setSuppliersArchiveSelection(getActivity(), position);
            LoaderManager.getInstance(SupplierListFragment.this)
                    .restartLoader(0, getQueryBundle(searchView.getQuery().toString()), loaderManager);
        }
    }

    private class OnSortDialogSelectedListener implements LovelyChoiceDialog.OnItemSelectedListener<String> {

        @Override
        public void onItemSelected(int position, String item) {
            // Saved first for the same reason as the archive choice; the search text is kept as
            // well.
            Settings.setSuppliersSortPosition(getActivity(), position);
            LoaderManager.getInstance(SupplierListFragment.this)
                    .restartLoader(0, getQueryBundle(searchView.getQuery().toString()), loaderManager);
        }
    }

    /**
     * The host receives either a supplier loaded from the database or null when the add button was
     * pressed.
     */
    public interface OnSupplierSelectedListener {
        void onSupplierSelected(Supplier supplier);
    }
}
