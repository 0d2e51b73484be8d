/*
 * Shows a searchable, sortable and archive-filtered customer list fed by a CustomerLoaderManager
 * cursor loader, and reports picks to the hosting activity. Every query change, whether typed
 * search text or a new sort or archive choice from the options-menu dialogs, restarts loader 0
 * with a bundle from getQueryBundle. That bundle combines the search text with the sort and
 * archive positions stored in Settings. Row taps and the add button go through
 * OnCustomerSelectedListener, which the host context must implement, as checked in onAttach. A
 * long-press context menu reloads the customer by row id and then archives it, deletes it after
 * confirmation, or opens its offers, orders or transactions.
 */
package ch.huber.storagemanager.activities.customers.list;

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

import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;

import ch.huber.storagemanager.R;
import ch.huber.storagemanager.activities.offer.list.OfferListActivity;
import ch.huber.storagemanager.activities.order.list.OrderListActivity;
import ch.huber.storagemanager.activities.transactions.TransactionListActivity;
import ch.huber.storagemanager.database.models.Customer;
import ch.huber.storagemanager.database.models.Order;
import ch.huber.storagemanager.database.models.Transaction;
import ch.huber.storagemanager.helper.tables.DBCustomer;
import ch.huber.storagemanager.helper.tables.DBOrder;
import ch.huber.storagemanager.helper.tables.DBTransaction;
import ch.huber.storagemanager.helper.toasts.ToastHelper;
import ch.huber.storagemanager.settings.Settings;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.yarolegovich.lovelydialog.LovelyChoiceDialog;
import com.yarolegovich.lovelydialog.LovelyStandardDialog;

import java.util.Arrays;
import java.util.List;

public class CustomerListFragment extends Fragment {

    // Interfaces
    public interface OnCustomerSelectedListener {
        /**
         * Receives the customer for a tapped row, or null when the add button is pressed.
         */
        public void onCustomerSelected(Customer customer);
    }

    // Views
    private SearchView searchView;
    private ListView listView;
    private TextView emptyListText;
    private FloatingActionButton add;

    // Field
    private OnCustomerSelectedListener customerSelectedListener;
    /**
     * Owns the cursor adapter shown in listView; it is created in onActivityCreated, and every
     * restartLoader call in this fragment passes it as the callbacks.
     */
    private CustomerLoaderManager loaderManager;

    // Lifecycle
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_customer_list, container, false);

        refViews(view);
        setListeners();

        return view;
    }

    private void refViews(View view) {
        searchView = view.findViewById(R.id.customer_list_searchview);
        listView = view.findViewById(R.id.customer_list_list);
        emptyListText = view.findViewById(R.id.customer_list_empty);
        add = view.findViewById(R.id.customer_list_add);
    }

    private void setListeners() {
        searchView.setOnQueryTextListener(new SearchQuery());
        listView.setOnItemClickListener(new OnListItemClicked());
        add.setOnClickListener(new OnAddClicked());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without this the fragment's onCreateOptionsMenu and onOptionsItemSelected would not be
        // called, so the sort and archive entries would never appear.
        setHasOptionsMenu(true);
    }

    @Override
    public final void onAttach(Context context) {
        super.onAttach(context);

        onAttachToContext(context);
    }

    protected void onAttachToContext(Context context) {

        // Check if the activity implemented the required interface
        try {
            // The cast fails at attach time if the host does not implement the interface, and the
            // exception is rethrown with a message naming the context.
            customerSelectedListener = (OnCustomerSelectedListener) context;
        }  catch (ClassCastException exception) {
            throw new ClassCastException(context.toString() + " must implement OnCustomerSelectedListener");
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Order matters: the loader manager must exist before setListAdapter reads its adapter.
        initLoaderManager();
        setListAdapter();
        registerForContextMenu(listView);
    }

    private void initLoaderManager() {
        loaderManager = new CustomerLoaderManager(getActivity());
        // Loader id 0 is the same id that all later restartLoader calls use; initLoader reuses an
        // existing loader with that id rather than creating a second one. The first query has no
        // search text, so only the stored archive filter and sort apply.
        LoaderManager.getInstance(this).initLoader(0, getQueryBundle(null), loaderManager);
    }

    private void setListAdapter() {
        listView.setAdapter(loaderManager.getAdapter());
        // The ListView shows emptyListText in place of rows whenever the adapter has no items.
        listView.setEmptyView(emptyListText);
    }

    /**
     * The keys must match the ones read in CustomerLoaderManager.onCreateLoader; a null query
     * means no text filter.
     */
    private Bundle getQueryBundle(String query) {
        Bundle bundle = new Bundle();
        bundle.putString("QUERY", query);
        bundle.putInt("SORT_POSITION", Settings.getCustomersSortPosition(getActivity()));
        bundle.putInt("ARCHIVE_POSITION", Settings.getCustomersArchiveSelection(getActivity()));

        return bundle;
    }

    // Options menu
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.fragment_customer_list, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            case R.id.customer_list_optionsmenu_sort:
                launchSortDialog();
                break;
            case R.id.customer_list_optionsmenu_archive:
                launchArchiveDialog();
                break;
        }
        // Handled items still return the superclass result rather than true.
        return super.onOptionsItemSelected(item);
    }

    private void launchSortDialog() {
        // The list order defines the stored sort position: 0 name, 1 number, 2 zip code, 3 city,
        // matching the switch in CustomerLoaderManager.
        List<String> sortList = Arrays.asList(getString(R.string.name), getString(R.string.nr), getString(R.string.zip_code), getString(R.string.city));
        (new LovelyChoiceDialog(getActivity())
                .setTitle(R.string.sorting)
                .setTopColorRes(R.color.primary_dark)
                .setIcon(R.drawable.ic_sort_white))
                .setItems(sortList, new OnSortDialogSelectedListener())
                .show();
    }

    private void launchArchiveDialog() {
        // The chosen position is stored as-is: 0 all, 1 archived, 2 active, which
        // CustomerLoaderManager turns into no filter, archive = 1 or archive = 0.
        List<String> archiveList = Arrays.asList(getString(R.string.all), getString(R.string.archive), getString(R.string.active));
        (new LovelyChoiceDialog(getActivity())
                .setTitle(R.string.archive)
                .setTopColorRes(R.color.primary_dark)
                .setIcon(R.drawable.ic_archive_white))
                .setItems(archiveList, new OnArchiveSelectedListener())
                .show();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        getActivity().getMenuInflater().inflate(R.menu.fragment_customer_list_contextmenu, menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // mi.id is the cursor row id supplied by the adapter, used to load the full Customer
        // record for every menu action below.
        AdapterView.AdapterContextMenuInfo mi = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        Customer customer = DBCustomer.querySingle(getActivity(), mi.id);
        switch (item.getItemId()) {

            case R.id.customer_list_contextmenu_archive:
                handleArchive(customer);
                break;
            case R.id.customer_list_contextmenu_delete:
                showCustomerDeleteDialog(customer);
                break;
            case R.id.customer_list_contextmenu_offers:
                showOffers(customer);
                break;
            case R.id.customer_list_contextmenu_orders:
                showOrders(customer);
                break;
            case R.id.customer_list_contextmenu_transactions:
                showTransactions(customer);
                break;
        }
        return super.onContextItemSelected(item);
    }

    private void handleArchive(Customer customer) {
        // Flips the flag first, so the toast text reflects the new state before it is written
        // back.
        customer.setArchive(!customer.isArchive());
        if (customer.isArchive()) {
            ToastHelper.showToast(getActivity(), R.string.moved_to_the_archive);
        } else {
            ToastHelper.showToast(getActivity(), R.string.no_longer_archived);
        }
        DBCustomer.update(getActivity(), customer);
    }

    private void showCustomerDeleteDialog(final Customer customer) {
        (new LovelyStandardDialog(getActivity()))
                .setTopColorRes(R.color.primary_dark)
                .setIcon(R.drawable.ic_delete_white)
                .setTitle(R.string.delete)
                .setMessage(getDeleteMessage(customer))
                .setPositiveButton(android.R.string.yes, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Deletion runs only on the positive button; the negative button has no
                        // listener and just dismisses the dialog.
                        DBCustomer.delete(getActivity(), customer);
                        ToastHelper.showToastInfo(getActivity(), R.string.customer_deleted);
                    }
                })
                .setNegativeButton(android.R.string.no, null)
                .show();
    }

    private String getDeleteMessage(Customer customer) {
        // Each lookup only checks whether at least one dependent order or transaction exists, so
        // the message names the kinds of dependency, not how many.
        Order order = DBOrder.querySingle(getActivity(), "customer=?", new String[]{String.valueOf(customer.getId())}, null);
        Transaction transaction = DBTransaction.querySingle(getActivity(), "customer=?", new String[]{String.valueOf(customer.getId())}, null);
        // Example: a customer with orders but no transactions yields the dependency header, one "
        // - " orders line, a blank line, then the confirmation question; with no dependencies only
        // a newline and the question remain.
        String message = "";
        if (order != null || transaction != null) {
            message = getString(R.string.dependencies_are_also_deleted) + ":\n\n";
        }
        if (order != null) {
            message += " - " + getString(R.string.orders) + "\n";
        }
        if (transaction != null) {
            message += " - " + getString(R.string.transactions) + "\n";
        }

        message += "\n" + getString(R.string.really_delete_this_customer);
        return message;
    }

    private void showOffers(Customer customer) {
        // All three list activities receive the customer id under the extra key "customerId".
        Intent intent = new Intent(getActivity(), OfferListActivity.class);
        intent.putExtra("customerId", customer.getId());
        startActivity(intent);
    }

    private void showOrders(Customer customer) {
        Intent intent = new Intent(getActivity(), OrderListActivity.class);
        intent.putExtra("customerId", customer.getId());
        startActivity(intent);
    }

    private void showTransactions(Customer customer) {
        Intent intent = new Intent(getActivity(), TransactionListActivity.class);
        intent.putExtra("customerId", customer.getId());
        startActivity(intent);
    }

    private class OnAddClicked implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // Null marks a new customer; CustomerListActivity then either clears the edit fragment
            // or starts the edit activity with id 0.
            customerSelectedListener.onCustomerSelected(null);
        }
    }

    private class SearchQuery implements SearchView.OnQueryTextListener {

        @Override
        public boolean onQueryTextSubmit(String query) {
            // Submit and every keystroke both restart loader 0 with the current text, so the list
            // filters live; returning false leaves the SearchView's default handling in place.
            LoaderManager.getInstance(CustomerListFragment.this).restartLoader(0, getQueryBundle(query), loaderManager);
            return false;
        }

        @Override
        public boolean onQueryTextChange(String query) {
            LoaderManager.getInstance(CustomerListFragment.this).restartLoader(0, getQueryBundle(query), loaderManager);
            return false;
        }
    }

    private class OnListItemClicked implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The adapter id is the customer's database id, so the full record is reloaded before
            // being handed to the host.
            customerSelectedListener.onCustomerSelected(DBCustomer.querySingle(getActivity(), id));
        }
    }

    private class OnSortDialogSelectedListener implements LovelyChoiceDialog.OnItemSelectedListener<String> {

        @Override
        public void onItemSelected(int position, String item) {
            // The position is saved first because getQueryBundle reads it back from Settings; the
            // current search text is kept in the restarted query.
            Settings.setCustomersSortPosition(getActivity(), position);
            LoaderManager.getInstance(CustomerListFragment.this).restartLoader(0, getQueryBundle(searchView.getQuery().toString()), loaderManager);
        }
    }

    private class OnArchiveSelectedListener implements LovelyChoiceDialog.OnItemSelectedListener<String> {

        @Override
        public void onItemSelected(int position, String item) {
            // Same order as for sorting: persist the choice, then rebuild the query from Settings
            // and the search box.
            Settings.setCustomersArchiveSelection(getActivity(), position);
            LoaderManager.getInstance(CustomerListFragment.this).restartLoader(0, getQueryBundle(searchView.getQuery().toString()), loaderManager);
        }
    }
}
