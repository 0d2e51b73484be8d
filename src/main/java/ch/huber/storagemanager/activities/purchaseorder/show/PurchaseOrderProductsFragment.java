/*
 * Shows the line items of one purchase order, read by the id in the activity's intent, together
 * with the order's totals, and books their arrival as incoming stock transactions. Rows come from
 * a PurchaseOrderProductsLoaderManager whose cursor adapter feeds the ListView. A tap or long
 * press records the row id and opens a context menu that books one line with a chosen quantity or
 * all lines with their ordered quantities. Each booking first deletes the line's previous
 * transaction, recalculates product stock, stores the new transaction id on the line and fires an
 * event, and the fragment answers that event by restarting the loader.
 */
package ch.huber.storagemanager.activities.purchaseorder.show;

import android.net.Uri;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;

import ch.huber.storagemanager.R;
import ch.huber.storagemanager.database.models.Product;
import ch.huber.storagemanager.database.models.PurchaseOrder;
import ch.huber.storagemanager.database.models.PurchaseOrderProduct;
import ch.huber.storagemanager.database.models.Transaction;
import ch.huber.storagemanager.events.Event;
import ch.huber.storagemanager.events.PurchaseOrderProductQuantityChangedEvent;
import ch.huber.storagemanager.helper.calculations.PurchaseOrderCalc;
import ch.huber.storagemanager.helper.formats.FormatHelper;
import ch.huber.storagemanager.helper.product.ProductStockHelper;
import ch.huber.storagemanager.helper.tables.DBProduct;
import ch.huber.storagemanager.helper.tables.DBProductStorageArea;
import ch.huber.storagemanager.helper.tables.DBPurchaseOrder;
import ch.huber.storagemanager.helper.tables.DBPurchaseOrderProduct;
import ch.huber.storagemanager.helper.tables.DBTransaction;
import ch.huber.storagemanager.helper.toasts.ToastHelper;
import ch.huber.storagemanager.helper.views.DateTimePicker;
import ch.huber.storagemanager.settings.Settings;

import com.yarolegovich.lovelydialog.LovelyCustomDialog;
import com.yarolegovich.lovelydialog.LovelyStandardDialog;

import java.text.ParseException;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class PurchaseOrderProductsFragment extends Fragment {

    public static final String TAG = PurchaseOrderProductsFragment.class.getSimpleName();

    /**
     * Created in initLoadermanager; it owns the list's cursor adapter, so it must exist before
     * setListAdapter or refreshLoaderManger run.
     */
    private PurchaseOrderProductsLoaderManager loaderManager;

    /**
     * Loaded once from the intent; the totals in fillValues are read from this object only at
     * setup and are not refreshed when bookings change.
     */
    PurchaseOrder purchaseOrder;

    /**
     * Static, so the selection is shared by every instance of this fragment. It holds the row id
     * of the last tapped or long-pressed line, and the arrival action reads it.
     */
    private static long selectedPurchaseOrderProductId = 0;

    ListView productList;

    LinearLayout taxWrapper;
    LinearLayout deliveryWrapper;

    TextView subtotal;
    TextView taxLabel;
    TextView tax;
    TextView delivery;
    TextView total;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout's root is cast to RelativeLayout, and attachToRoot is false because the
        // fragment's view is attached to the container by the framework.
        RelativeLayout view = (RelativeLayout) inflater.inflate(R.layout.activity_purchaseorder_product_list, container, false);
        refViews(view);
        return view;
    }

    private void refViews(View view) {
        productList = (ListView) view.findViewById(R.id.purchaseorder_product_list);

        taxWrapper = view.findViewById(R.id.purchaseorder_products_totals_tax_wrapper);
        taxLabel = view.findViewById(R.id.purchaseorder_products_totals_tax_label);
        subtotal = view.findViewById(R.id.purchaseorder_products_totals_subtotal);
        tax = view.findViewById(R.id.purchaseorder_products_totals_tax);
        deliveryWrapper = view.findViewById(R.id.purchaseorder_products_totals_delivery_wrapper);
        delivery = view.findViewById(R.id.purchaseorder_products_totals_delivery);
        total = view.findViewById(R.id.purchaseorder_products_totals_total);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // A missing intent extra gives id 0, and a failed lookup leaves purchaseOrder null.
        setPurchaseOrderFromIntent();

        // Without an order the activity is closed and the method returns, because every following
        // step dereferences purchaseOrder.
        if (purchaseOrder == null) {
            ToastHelper.showToastError(getActivity(), R.string.purchaseorder_not_found);
            getActivity().finish();
            return;
        }

        // Must come before setListAdapter, which takes its adapter from the loader manager created
        // here.
        initLoadermanager();
        setListAdapter();
        initListView();
        fillValues();

        registerForContextMenu(productList);
        // A ListView keeps one item click listener, so this replaces the ItemClickedListener set
        // in initListView; a tap therefore records the row id before the menu opens.
        productList.setOnItemClickListener(new ListItemClicked());
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered only while started, so quantity-change events fired while stopped do not
        // restart the loader.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    private void setPurchaseOrderFromIntent() {
        long purchaseOrderId = getActivity().getIntent().getLongExtra("purchaseOrderId", 0);
        purchaseOrder = DBPurchaseOrder.querySingle(getActivity(), purchaseOrderId);
    }

    private void initLoadermanager() {
        loaderManager = new PurchaseOrderProductsLoaderManager(getActivity());
        // Loader id 0 is reused by restartLoader in refreshLoaderManger, and the bundle carries
        // the order id the query filters on.
        LoaderManager.getInstance(this).initLoader(0, getQueryBundle(), loaderManager);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        getActivity().getMenuInflater().inflate(R.menu.activity_purchaseorder_product_list_contextmenu, menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        PurchaseOrderProduct purchaseOrderProduct;
        switch (item.getItemId()) {
            case R.id.purchaseorder_product_list_contextmenu_book_arrival:
                // The line is looked up by the id saved on the last tap or long press, not by the
                // menu info's position.
                purchaseOrderProduct = DBPurchaseOrderProduct.querySingle(getActivity(), selectedPurchaseOrderProductId);
                if (purchaseOrderProduct != null) {
                    // A booking needs the line's storage area to still exist; otherwise an error
                    // toast is shown and no dialog opens.
                    if (DBProductStorageArea.querySingle(getActivity(), purchaseOrderProduct.getProductStorageArea()) != null) {
                        launchQuantityDialog(purchaseOrderProduct);
                    } else {
                        ToastHelper.showToastError(getActivity(), R.string.product_storage_not_found);
                    }
                } else {
                    ToastHelper.showToast(getActivity(), R.string.product_not_found);
                }
                break;
            // Books every line of the order after a yes/no confirmation.
            case R.id.purchaseorder_product_list_contextmenu_book_arrival_of_all_positions:
                launchBookArrivalOfAllProductsQuestionDialog();
        }
        return super.onContextItemSelected(item);
    }

    private void launchBookArrivalOfAllProductsQuestionDialog() {
        LovelyStandardDialog dialog = new LovelyStandardDialog(getActivity());
        dialog.setTopColorRes(R.color.primary_dark)
                .setIcon(R.drawable.ic_check_circle_white)
                .setTitle(R.string.book_arrival_of_all_products)
                .setMessage(R.string.should_all_items_be_booked_with_the_preassigned_quantities);

        dialog.setNegativeButton(R.string.no, view -> dialog.dismiss());
        dialog.setPositiveButton(R.string.yes, view -> {

            // One timestamp is shared by all bookings made in a single confirmation.
            long timestamp = System.currentTimeMillis();
            // Fetches every line of this order, not only the ones shown or selected.
            List<PurchaseOrderProduct> purchaseOrderProducts = DBPurchaseOrderProduct.query(getActivity(), "purchaseorder_nr = ?", new String[]{String.valueOf(purchaseOrder.getId())}, null);
            for (PurchaseOrderProduct purchaseOrderProduct : purchaseOrderProducts) {

                // Lines whose storage area no longer exists are skipped and keep whatever booking
                // they had.
                if (DBProductStorageArea.querySingle(getActivity(), purchaseOrderProduct.getProductStorageArea()) == null) {
                    continue;
                }

                //delete existing bookings
                deleteOldTransactions(purchaseOrderProduct);

                //create a new booking
                Transaction newTransaction = saveTransaction(purchaseOrderProduct, purchaseOrderProduct.getQuantity(), timestamp);
                // Stores the new transaction's id on the line so a later booking can find and
                // replace it.
                updateBookedTransactionNr(newTransaction, purchaseOrderProduct);

                // Fired once per booked line; each event makes onEvent restart the loader.
                Event.firePurchaseOrderProductQuantityChanged(purchaseOrderProduct);
            }

            dialog.dismiss();
        });

        dialog.show();
    }

    private void launchQuantityDialog(PurchaseOrderProduct purchaseOrderProduct) {
        LovelyCustomDialog dialog = new LovelyCustomDialog(getActivity());
        dialog.setView(R.layout.dialog_book_quantity)
                .setTopColorRes(R.color.primary_dark)
                .setIcon(R.drawable.ic_queue_white)
                .setTitle(R.string.quantity)
                .setMessage(getQuantityDialogMessage(purchaseOrderProduct));

        dialog.configureView(dialogView -> {
            EditText quantityDate = dialogView.findViewById(R.id.dialog_book_quantity_date);
            EditText quantityTime = dialogView.findViewById(R.id.dialog_book_quantity_time);
            EditText quantity = dialogView.findViewById(R.id.dialog_book_quantity_quantity);
            Button save = dialogView.findViewById(R.id.dialog_book_quantity_save);

            // The field starts with the ordered quantity, formatted for the user's locale.
            quantity.setText(FormatHelper.getFormattedQuantity(getActivity(), purchaseOrderProduct.getQuantity()));

            DateTimePicker dateTimePicker = new DateTimePicker(getActivity(), quantityDate, quantityTime);
            // The booking time defaults to now and is read back from the picker only when save is
            // pressed.
            dateTimePicker.set(System.currentTimeMillis());
            save.setOnClickListener(saveButton -> {
                long timestamp = dateTimePicker.getMillis();

                // The old booking is removed before the input is checked, so saving 0, a negative
                // number or unparsable text unbooks the line: for "abc", getQuantity returns 0,
                // the else branch runs and the booked id becomes 0.
                deleteOldTransactions(purchaseOrderProduct);

                if (getQuantity(quantity.getText().toString()) > 0) {
                    Transaction newTransaction = saveTransaction(purchaseOrderProduct, getQuantity(quantity.getText().toString()), timestamp);
                    updateBookedTransactionNr(newTransaction, purchaseOrderProduct);
                } else {
                    updateBookedTransactionNr(null, purchaseOrderProduct);
                }

                dialog.dismiss();
                // The event triggers onEvent, which reloads the list with the new booking state.
                Event.firePurchaseOrderProductQuantityChanged(purchaseOrderProduct);
            });
        });

        dialog.show();
    }

    private String getQuantityDialogMessage(PurchaseOrderProduct purchaseOrderProduct) {
        // Stays empty when the line's product no longer exists, so the dialog shows no message.
        String message = "";
        Product product = DBProduct.querySingle(getActivity(), purchaseOrderProduct.getProduct());
        if (product != null) {
            message = getString(R.string.product) + ": " + product.getTitle() + "\n" + getString(R.string.orderquantity) + ": " + FormatHelper.getFormattedQuantity(getActivity(), purchaseOrderProduct.getQuantity());
        }
        return message;
    }

    /**
     * Maps a parse failure to 0, which the save handler treats as "no booking".
     */
    private float getQuantity(String inputQuantity) {
        try {
            return FormatHelper.parseFloat(inputQuantity);
        } catch (ParseException parseException) {
            return 0;
        }
    }

    /**
     * Removes the one transaction linked to this line through its purchaseorderproduct column and
     * recalculates that product's stock so the removed quantity no longer counts.
     */
    private void deleteOldTransactions(PurchaseOrderProduct purchaseOrderProduct) {
        Transaction transaction = DBTransaction.querySingle(getActivity(), "purchaseorderproduct=?", new String[]{String.valueOf(purchaseOrderProduct.getId())}, null);
        if (transaction != null) {
            DBTransaction.delete(getActivity(), transaction);
            Product product = DBProduct.querySingle(getActivity(), transaction.getProduct());
            if (product != null) {
                ProductStockHelper.calculate(getActivity(), product);
            }
        }
    }

    /**
     * Builds an incoming transaction from the line's product, storage area and order, inserts it,
     * recalculates the product's stock and reads the row back so the caller gets its database id.
     */
    private Transaction saveTransaction(PurchaseOrderProduct purchaseOrderProduct, float quantity, long timestamp) {
        Transaction transaction = new Transaction();
        transaction.setPurchaseOrderProduct(purchaseOrderProduct.getId());
        transaction.setPurchaseOrder(purchaseOrderProduct.getPurchaseorder());
        transaction.setType(Transaction.TRANSACTION_INCOMING);
        transaction.setQuantity(quantity);
        transaction.setProduct(purchaseOrderProduct.getProduct());
        transaction.setProductStorageArea(purchaseOrderProduct.getProductStorageArea());
        transaction.setTimestamp(timestamp);

        PurchaseOrder purchaseOrder = DBPurchaseOrder.querySingle(getActivity(), purchaseOrderProduct.getPurchaseorder());
        if (purchaseOrder != null) {
            // The supplier is copied from the order only when the order still exists.
            transaction.setSupplier(purchaseOrder.getSupplierId());
        }

        Uri result = DBTransaction.insert(getActivity(), transaction);

        //calculate stock
        Product product = DBProduct.querySingle(getActivity(), transaction.getProduct());
        if (product != null) {
            ProductStockHelper.calculate(getActivity(), product);
        }

        // The inserted row's id is the last path segment of the Uri the insert returns.
        return DBTransaction.querySingle(getActivity(), Long.parseLong(result.getLastPathSegment()));
    }

    /**
     * A null transaction stores 0, marking the line as not booked; the line is written back to the
     * database either way.
     */
    private void updateBookedTransactionNr(Transaction transaction, PurchaseOrderProduct purchaseOrderProduct) {
        if (transaction != null) {
            purchaseOrderProduct.setBookedTransactionNr(transaction.getId());
        } else {
            purchaseOrderProduct.setBookedTransactionNr(0);
        }
        DBPurchaseOrderProduct.update(getActivity(), purchaseOrderProduct);
    }

    private Bundle getQueryBundle() {
        Bundle args = new Bundle();
        // This key matches the one PurchaseOrderProductsLoaderManager reads in onCreateLoader.
        args.putLong("purchaseOrderId", purchaseOrder.getId());

        return args;
    }

    private void refreshLoaderManger() {
        // Restarting loader 0 drops its old result and runs the query again, so new bookings
        // appear in the list.
        LoaderManager.getInstance(this).restartLoader(0, getQueryBundle(), loaderManager);
    }

    private void setListAdapter() {
        productList.setAdapter(loaderManager.getAdapter());
    }

    private void initListView() {
        productList.setOnItemLongClickListener(new ItemLongClickedListener());
        productList.setOnItemClickListener(new ItemClickedListener());
    }

    private void fillValues() {
        taxLabel.setText(Settings.getTaxType(getActivity()));

        subtotal.setText(FormatHelper.getFormattedPrice(purchaseOrder.getSubtotal()) + " " + purchaseOrder.getCurrency());
        // The delivery amount shown is derived from the stored cost by PurchaseOrderCalc, not
        // printed as stored.
        delivery.setText(FormatHelper.getFormattedPrice(PurchaseOrderCalc.getDelivery(getActivity(), purchaseOrder.getDeliveryCost())) + " " + purchaseOrder.getCurrency());
        tax.setText(FormatHelper.getFormattedPrice(purchaseOrder.getTax()) + " " + purchaseOrder.getCurrency());
        total.setText(FormatHelper.getFormattedPrice(purchaseOrder.getTotal()) + " " + purchaseOrder.getCurrency());

        // The tax and delivery rows are hidden when their amount is zero or negative; since this
        // runs once, they are never shown again afterwards.
        if (purchaseOrder.getTax() <= 0) {
            taxWrapper.setVisibility(View.GONE);
        }

        if (purchaseOrder.getDeliveryCost() <= 0) {
            deliveryWrapper.setVisibility(View.GONE);
        }
    }

    /**
     * Delivered on the main thread because restarting the loader changes what the list shows.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PurchaseOrderProductQuantityChangedEvent event) {
        refreshLoaderManger();
    }

    /**
     * Opens the context menu for the tapped row without recording its id; onActivityCreated
     * replaces it with ListItemClicked.
     */
    private class ItemClickedListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            parent.showContextMenuForChild(view);
        }
    }

    /**
     * Records the long-pressed row's id and then opens the list's context menu.
     */
    private class ItemLongClickedListener implements AdapterView.OnItemLongClickListener {

        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            // The menu acts on the long-pressed line. Returning true consumes the click.
            selectedPurchaseOrderProductId = id;
            productList.showContextMenu();
            return true;
        }
    }

    /**
     * Records the tapped row's id so the booking action acts on it, then opens the registered
     * context menu.
     */
    private class ListItemClicked implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            selectedPurchaseOrderProductId = id;
            getActivity().openContextMenu(parent);
        }
    }
}
