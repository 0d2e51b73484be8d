/*
 * Shows the products of one order in a list, with subtotal, tax, delivery and total rows, and
 * offers a context menu to book a return, view transactions or toggle a mark on a row. The order
 * id comes from the hosting activity's intent, and the activity closes if no order is found. Rows
 * come from an OrderproductsLoaderManager whose loader is restarted after a mark change or when an
 * OrderProductQuantityChangedEvent arrives, and the fragment listens for that event only between
 * onStart and onStop. Booking a return saves the returned quantity, writes one incoming return
 * transaction per row, recalculates product stock, then recomputes and stores the order totals.
 */
package ch.huber.storagemanager.activities.order.show;

import android.content.Intent;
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
import ch.huber.storagemanager.activities.transactions.TransactionListActivity;
import ch.huber.storagemanager.database.models.Order;
import ch.huber.storagemanager.database.models.OrderProduct;
import ch.huber.storagemanager.database.models.Product;
import ch.huber.storagemanager.database.models.Transaction;
import ch.huber.storagemanager.events.Event;
import ch.huber.storagemanager.events.OrderProductQuantityChangedEvent;
import ch.huber.storagemanager.helper.calculations.OrderCalc;
import ch.huber.storagemanager.helper.formats.FormatHelper;
import ch.huber.storagemanager.helper.product.ProductStockHelper;
import ch.huber.storagemanager.helper.tables.DBOrder;
import ch.huber.storagemanager.helper.tables.DBOrderProduct;
import ch.huber.storagemanager.helper.tables.DBProduct;
import ch.huber.storagemanager.helper.tables.DBTransaction;
import ch.huber.storagemanager.helper.toasts.ToastHelper;
import ch.huber.storagemanager.helper.views.DateTimePicker;
import ch.huber.storagemanager.settings.Settings;

import com.yarolegovich.lovelydialog.LovelyCustomDialog;

import java.text.ParseException;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class OrderProductsFragment extends Fragment {

    public final static String TAG = OrderProductsFragment.class.getSimpleName();

    /**
     * Loaded in onActivityCreated from the intent; the rest of the setup there runs only when it
     * is non-null.
     */
    private Order order;
    /**
     * Static, so it is shared by all instances of this fragment. The click and long-click
     * listeners set it, and onContextItemSelected reads it. It stays 0 until a row has been clicked.
     */
    private static long selectedOrderProductId = 0;

    private ListView productList;
    private LinearLayout taxWrapper;
    private TextView taxLabel;
    private TextView subtotal;
    private TextView tax;
    private LinearLayout deliveryWrapper;
    private TextView delivery;
    private TextView total;

    /**
     * Owns the cursor adapter shown in productList; it is created once and reused when the loader
     * restarts.
     */
    private OrderproductsLoaderManager loaderManager;

    public OrderProductsFragment(){}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The cast requires the root of this layout to be a RelativeLayout.
        RelativeLayout rootView = (RelativeLayout) inflater.inflate(R.layout.activity_order_product_list, container, false);

        refViews(rootView);

        return rootView;
    }

    /**
     * Caches the list and totals views; onCreateView runs this before onActivityCreated reads
     * them.
     */
    private void refViews(View v) {
        productList = (ListView) v.findViewById(R.id.order_product_list);

        taxWrapper = (LinearLayout) v.findViewById(R.id.order_products_totals_tax_wrapper);
        taxLabel = (TextView) v.findViewById(R.id.order_products_totals_tax_label);
        subtotal = (TextView) v.findViewById(R.id.order_products_totals_subtotal);
        tax = (TextView) v.findViewById(R.id.order_products_totals_tax);
        deliveryWrapper = (LinearLayout) v.findViewById(R.id.order_products_totals_delivery_wrapper);
        delivery = (TextView) v.findViewById(R.id.order_products_totals_delivery);
        total = (TextView) v.findViewById(R.id.order_products_totals_total);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The order must be loaded first, because both the loader query bundle and the totals read
        // it.
        setOrderFromIntent();

        if(order == null){
            ToastHelper.showToastError(getActivity(), R.string.order_not_found);
            getActivity().finish();
            return;
        }

        // The order of these steps matters: initLoaderManager creates the adapter that
        // setListAdapter attaches. updateTotalValues shows the totals already stored on the order
        // and does not recompute them.
        initLoaderManager();
        setListAdapter();
        initListView();
        updateTotalValues();

        // With the list registered, both the short tap (openContextMenu) and the long press open
        // the same menu.
        registerForContextMenu(productList);
        productList.setOnItemClickListener(new ListItemClicked());
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with the unregister in onStop, so onEvent refreshes the list only while the
        // fragment is started.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    private void setOrderFromIntent() {
        Intent intent = getActivity().getIntent();
        // A missing extra gives 0, which is still passed to querySingle; onActivityCreated handles
        // a null result.
        long orderId = intent.getLongExtra("orderId", 0L);

        order = DBOrder.querySingle(getActivity(), orderId);
    }

    private void initLoaderManager(){
        loaderManager = new OrderproductsLoaderManager(getActivity());
        // Loader id 0 is shared with refreshLoaderManger, which restarts it with a fresh bundle so
        // the cursor is queried again.
        LoaderManager.getInstance(this).initLoader(0, getQueryBundle(), loaderManager);
    }

    private void refreshLoaderManger(){
        LoaderManager.getInstance(this).restartLoader(0, getQueryBundle(), loaderManager);
    }

    private Bundle getQueryBundle(){
        Bundle args = new Bundle();
        // The loader filters by order only when this id is above 0.
        args.putLong("orderId", order.getId());
        return args;
    }

    private void setListAdapter() {
        productList.setAdapter(loaderManager.getAdapter());
    }

    private void initListView() {
        productList.setOnItemLongClickListener(new ItemLongClickedListener());
    }

    /**
     * Recomputes subtotal, tax and total from the order's product rows, sorted by position, and
     * from the order's delivery cost. It then saves the order and redraws the totals views.
     */
    public void updateTotals(){
        List<OrderProduct> orderProductList = getOrderproductsFromOrder(order);
        order.setSubtotal(OrderCalc.getSubtotal(getActivity(), orderProductList));
        order.setTax(OrderCalc.getTax(getActivity(), orderProductList, order.getDeliveryCost()));
        order.setTotal(OrderCalc.getTotal(getActivity(), orderProductList, order.getDeliveryCost()));

        DBOrder.update(getActivity(), order);

        // update total views
        updateTotalValues();
    }

    /**
     * Displays the amounts stored on the order, except delivery, which goes through
     * OrderCalc.getDelivery at display time. Each amount is formatted and followed by a space and
     * the order's currency. The tax label text comes from the settings.
     */
    private void updateTotalValues(){
        taxLabel.setText(Settings.getTaxType(getActivity()));
        subtotal.setText(FormatHelper.getFormattedPrice(order.getSubtotal()) + " " + order.getCurrency());
        delivery.setText(FormatHelper.getFormattedPrice(OrderCalc.getDelivery(getActivity(), order.getDeliveryCost())) + " " + order.getCurrency());
        tax.setText(FormatHelper.getFormattedPrice(order.getTax()) + " " + order.getCurrency());
        total.setText(FormatHelper.getFormattedPrice(order.getTotal()) + " " + order.getCurrency());

        // A zero or negative tax or delivery cost hides its row. A positive tax shows its row
        // again.
        if(order.getTax() <= 0){
            taxWrapper.setVisibility(View.GONE);
        } else {
            taxWrapper.setVisibility(View.VISIBLE);
        }
        if(order.getDeliveryCost() <= 0){
            deliveryWrapper.setVisibility(View.GONE);
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        getActivity().getMenuInflater().inflate(R.menu.activity_order_product_list_contextmenu, menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

        // The product comes from the id of the last clicked or long-pressed row, not from the menu info.
        OrderProduct orderProduct = DBOrderProduct.querySingle(getActivity(), selectedOrderProductId);

        // Each action is skipped when querySingle finds no row for the stored id.
        switch (item.getItemId()) {
            case R.id.order_product_list_contextmenu_book_returns:
                if(orderProduct != null) {
                    launchQuantityDialog(orderProduct);
                }
                break;
            case R.id.order_product_list_contextmenu_show_transactions:
                if(orderProduct != null){
                    launchTransactionListActivity(orderProduct);
                }
                break;
            case R.id.order_product_list_contextmenu_mark:
                if(orderProduct != null){
                    // Toggles the flag, saves it and restarts the loader so the row is drawn
                    // again.
                    orderProduct.setMarked(!orderProduct.isMarked());
                    DBOrderProduct.update(getActivity(), orderProduct);
                    refreshLoaderManger();
                }
                break;
            default:
                break;
        }
        return super.onContextItemSelected(item);
    }

    private void launchTransactionListActivity(OrderProduct orderProduct) {
        Intent intent = new Intent(getActivity(), TransactionListActivity.class);
        intent.putExtra("orderProductId", orderProduct.getId());
        startActivity(intent);
    }

    /**
     * Opens a dialog prefilled with the ordered quantity and the current time. Saving books the
     * entered quantity as returned.
     */
    private void launchQuantityDialog(OrderProduct orderProduct){
        LovelyCustomDialog dialog = new LovelyCustomDialog(getActivity())
            .setView(R.layout.dialog_book_quantity)
            .setTopColorRes(R.color.primary_dark)
            .setIcon(R.drawable.ic_queue_white)
            .setTitle(R.string.quantity)
            .setMessage(getQuantityDialogMessage(orderProduct));
        dialog.configureView(v -> {

            // set views
            EditText date = (EditText) v.findViewById(R.id.dialog_book_quantity_date);
            EditText time = (EditText) v.findViewById(R.id.dialog_book_quantity_time);
            EditText quantity = (EditText) v.findViewById(R.id.dialog_book_quantity_quantity);
            Button save = (Button) v.findViewById(R.id.dialog_book_quantity_save);

            // set values
            quantity.setText(FormatHelper.getFormattedQuantity(getActivity(), orderProduct.getQuantity()));

            final DateTimePicker dateTimePicker = new DateTimePicker(getActivity(), date, time);
            // The booking time defaults to now, and the user can change it in the date and time
            // fields before saving.
            dateTimePicker.set(System.currentTimeMillis());

            save.setOnClickListener(v1 -> {

                long newTimestamp = dateTimePicker.getMillis();

                // Text that fails to parse becomes 0 through getQuantity, so nothing is booked and
                // the dialog stays open. A value above the ordered quantity shows an error
                // instead. Example: with 5 ordered, entering 3 books 3, while entering 6 is
                // rejected.
                if(getQuantity(quantity.getText().toString()) > 0) {
                    if(getQuantity(quantity.getText().toString()) <= orderProduct.getQuantity()) {
                        // The returned quantity replaces any earlier value rather than adding to
                        // it, and the return transaction's quantity is overwritten the same way.
                        // Example: booking 2 and then 3 leaves 3 returned, not 5.
                        updateQuantityReturn(orderProduct, getQuantity(quantity.getText().toString()));
                        Product product = DBProduct.querySingle(getActivity(), orderProduct.getProduct());
                        // The transaction and the totals are written only when the product still
                        // exists, but the returned quantity on the row is saved either way.
                        if (product != null) {
                            insertTransactionReturn(getQuantity(quantity.getText().toString()), orderProduct, newTimestamp);
                            updateTotals();
                        }
                        ToastHelper.showToastSuccess(getActivity(), R.string.booked);
                        dialog.dismiss();
                    } else {
                        ToastHelper.showToastError(getActivity(), R.string.invalid_quantity);
                    }
                }

                // Fired after each Save click; this fragment's onEvent reacts by reloading the
                // list.
                Event.fireOrderProductQuantityChanged(orderProduct);
            });
        });
        dialog.show();
    }

    /**
     * Builds two lines, the product title and the ordered quantity, and returns an empty string
     * when the product is not found.
     */
    private String getQuantityDialogMessage(OrderProduct orderProduct){
        String message = "";

        Product product = DBProduct.querySingle(getActivity(), orderProduct.getProduct());
        if(product != null){
            message += getString(R.string.product) + ": " + product.getTitle() + "\n";
            message += getString(R.string.orderquantity) + ": " + FormatHelper.getFormattedQuantity(getActivity(), orderProduct.getQuantity());
        }

        return message;
    }

    private void updateQuantityReturn(OrderProduct orderproduct, float quantity) {
        if(orderproduct != null){
            orderproduct.setQuantityReturn(quantity);
            DBOrderProduct.update(getActivity(), orderproduct);
        }
    }

    /**
     * Reuses the row's stored return transaction if one exists. Otherwise it builds a new incoming
     * transaction tied to the order, customer, row, storage area and product, with the returns
     * text as its note. Timestamp and quantity are set in both cases.
     */
    private void insertTransactionReturn(float quantity, OrderProduct orderproduct, long time){
        Transaction transaction = DBTransaction.querySingle(getActivity(), orderproduct.getTransactionReturn());
        if(transaction == null){
            transaction = new Transaction();
            transaction.setOrder(order.getId());
            transaction.setCustomer(order.getCustomerId());
            transaction.setOrderProduct(orderproduct.getId());
            transaction.setProductStorageArea(orderproduct.getProductStorageArea());
            transaction.setProduct(orderproduct.getProduct());
            transaction.setType(Transaction.TRANSACTION_INCOMING);
            transaction.setNote(getString(R.string.returns));
        }

        transaction.setTimestamp(time);
        transaction.setQuantity(quantity);

        // An id above 0 means the transaction is already stored, so it is updated in place.
        if(transaction.getId() > 0){
            DBTransaction.update(getActivity(), transaction);

            Product product = DBProduct.querySingle(getActivity(), transaction.getProduct());
            if(product != null){
                // Stock is recalculated after the write, so it includes the new quantity.
                ProductStockHelper.calculate(getActivity(), product);
            }
        } else {
            Uri uri = DBTransaction.insert(getActivity(), transaction);

            // recalculate the product stock
            Product product = DBProduct.querySingle(getActivity(), transaction.getProduct());
            if(product != null) {
                ProductStockHelper.calculate(getActivity(), product);
            }

            // The new row's id is taken from the last segment of the returned URI and stored on
            // the order product. The next booking for this row then updates this transaction
            // instead of inserting another one.
            orderproduct.setTransactionReturn(Long.parseLong(uri.getLastPathSegment()));
            DBOrderProduct.update(getActivity(), orderproduct);
        }
    }

    private List<OrderProduct> getOrderproductsFromOrder(Order order) {
        // Uses the same order_nr filter and position ordering as the loader, so the totals cover
        // the rows the list shows.
        return DBOrderProduct.query(getActivity(), "order_nr=?",
            new String[]{String.valueOf(order.getId())}, "position ASC");
    }

    /**
     * Returns 0 for text that cannot be parsed, and callers treat 0 as no input.
     */
    private float getQuantity(String string){
        try {
            return FormatHelper.parseFloat(string);
        } catch (ParseException e) {
            return 0;
        }
    }

    /**
     * A short tap also opens the context menu, after storing the row id that the menu actions
     * read.
     */
    private class ListItemClicked implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            OrderProductsFragment.selectedOrderProductId = id;
            getActivity().openContextMenu(parent);
        }
    }

    private class ItemLongClickedListener implements AdapterView.OnItemLongClickListener {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            // The menu acts on the long-pressed row. Returning true consumes the click.
            OrderProductsFragment.selectedOrderProductId = id;
            OrderProductsFragment.this.productList.showContextMenu();
            return true;
        }
    }

    /**
     * Delivered on the main thread, where LoaderManager calls such as restartLoader have to be
     * made.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(OrderProductQuantityChangedEvent event){
        refreshLoaderManger();
    }
}
