/*
 * Fragment that keeps the editable list of line items for a purchase order being created or
 * edited, shows them in a ListView and recomputes subtotal, tax, delivery and total below the list
 * after each change. When the view is created it binds the views and loads an existing order if
 * the host activity's intent carries a positive "purchaseOrderId". Once the activity is created it
 * attaches the adapter, fills the shared in-memory list from the database and wires the click
 * handlers. Adding and editing both go through NewPurchaseOrderAddProductActivity, started for a
 * result. The returned extras become a new PurchaseOrderProduct that is either appended or written
 * over the row at the returned position.
 */
package ch.huber.storagemanager.activities.purchaseorder.edit;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import ch.huber.storagemanager.R;
import ch.huber.storagemanager.adapters.NewPurchaseOrderProductArrayAdapter;
import ch.huber.storagemanager.database.models.Product;
import ch.huber.storagemanager.database.models.PurchaseOrder;
import ch.huber.storagemanager.database.models.PurchaseOrderProduct;
import ch.huber.storagemanager.dialogs.Dialogs;
import ch.huber.storagemanager.helper.calculations.ProductSalePriceCalculations;
import ch.huber.storagemanager.helper.calculations.PurchaseOrderCalc;
import ch.huber.storagemanager.helper.formats.FormatHelper;
import ch.huber.storagemanager.helper.tables.DBProduct;
import ch.huber.storagemanager.helper.tables.DBPurchaseOrder;
import ch.huber.storagemanager.helper.tables.DBPurchaseOrderProduct;
import ch.huber.storagemanager.helper.toasts.ToastHelper;
import ch.huber.storagemanager.settings.Settings;

import java.util.ArrayList;
import java.util.List;

public class NewPurchaseOrderProductsFragment extends Fragment {


    public static final String TAG = NewPurchaseOrderProductsFragment.class.getSimpleName();
    /**
     * Marks "no list position", which means append. It is also the default when the "action" or
     * "listviewPosition" extra is missing from an edit result.
     */
    public static final int UNDEFINED = -1;
    /**
     * Request codes for startActivityForResult; onActivityResult uses them to tell an add result
     * from an edit result.
     */
    private static final int INTENT_ADD_PRODUCT = 1;
    private static final int INTENT_EDIT_PRODUCT = 2;
    /**
     * Action codes read from the "action" extra of an edit result, choosing whether the row at the
     * returned position is removed or replaced.
     */
    public static final int PRODUCT_DELETE = 0;
    public static final int PRODUCT_UPDATE = 1;
    private ListView listView;
    private TextView emptyList;
    private Button add;
    private NewPurchaseOrderProductArrayAdapter adapter;
    /**
     * The one list behind the adapter and the totals. The code never reassigns it and changes it
     * only in place (clear, addAll, add, set, remove), each time followed by refreshListView.
     */
    private List<PurchaseOrderProduct> purchaseOrderProducts = new ArrayList<>();
    private LinearLayout taxWrapper;
    private TextView taxLabel;
    private TextView subtotal;
    private TextView tax;
    private LinearLayout deliveryWrapper;
    private TextView delivery;
    private TextView total;
    /**
     * Stays null for a new order. It is set only when the intent carries a positive order id.
     */
    private PurchaseOrder purchaseOrder = null;


    /**
     * refViews must run first because initList and setListeners use the fields it fills. The order
     * is loaded here but the list is filled later in onActivityCreated, once the adapter exists.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        RelativeLayout layout = (RelativeLayout) inflater.inflate(R.layout.activity_new_purchaseorder_product_list, container, false);

        refViews(layout);
        initList();
        setListeners();
        setPurchaseOrderFromIntent();
        hideKeyboard();
        return layout;
    }

    private void refViews(View view) {
        listView = (ListView) view.findViewById(R.id.new_purchaseorder_product_list);
        emptyList = (TextView) view.findViewById(R.id.new_purchaseorder_product_list_empty);
        add = (Button) view.findViewById(R.id.new_purchaseorder_product_add_button);
        taxWrapper = (LinearLayout) view.findViewById(R.id.new_purchaseorder_product_totals_tax_wrapper);
        taxLabel = (TextView) view.findViewById(R.id.new_purchaseorder_product_totals_tax_label);
        subtotal = (TextView) view.findViewById(R.id.new_purchaseorder_product_totals_subtotal);
        tax = (TextView) view.findViewById((R.id.new_purchaseorder_product_totals_tax));
        deliveryWrapper = (LinearLayout) view.findViewById(R.id.new_purchaseorder_product_totals_delivery_wrapper);
        delivery = (TextView) view.findViewById(R.id.new_purchaseorder_product_totals_delivery);
        total = (TextView) view.findViewById(R.id.new_purchaseorder_product_totals_total);
    }

    private void initList() {
        listView.setEmptyView(emptyList);
    }

    private void setListeners() {
        add.setOnClickListener(new ButtonClicked());
    }

    /**
     * A missing extra defaults to 0 and fails the id > 0 test, so purchaseOrder stays null and the
     * list starts empty. For example, an id of 7 loads order 7.
     */
    private void setPurchaseOrderFromIntent() {
        long id = getActivity().getIntent().getLongExtra("purchaseOrderId", 0);
        if (id > 0) {
            purchaseOrder = DBPurchaseOrder.querySingle(getActivity(), id);
        }
    }

    private void hideKeyboard() {
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    /**
     * initAdapter must come before setValues, because setValues ends in refreshListView, which
     * calls notifyDataSetChanged on the adapter.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initAdapter();
        setValues();
        setListView();
    }

    /**
     * Sends the row's current values plus its list position. handleEditProductIntent reads the
     * same extra keys from the result to know which row to replace or delete.
     */
    private void launchAddProductActivity(int listViewPosition, PurchaseOrderProduct product) {
        Intent intent = new Intent(getActivity(), NewPurchaseOrderAddProductActivity.class);
        intent.putExtra("listviewPosition", listViewPosition);
        intent.putExtra("productId", product.getProduct());
        intent.putExtra("productStorageAreaId", product.getProductStorageArea());
        intent.putExtra("productTitle", product.getProductTitle());
        intent.putExtra("unitprice", product.getUnitprice());
        intent.putExtra("quantity", product.getQuantity());
        intent.putExtra("discount", product.getDiscount());
        intent.putExtra("discountInPercent", product.isDiscountInPercent());
        startActivityForResult(intent, INTENT_EDIT_PRODUCT);
    }

    /**
     * Sends no extras, so the result is always handled as a new row to append.
     */
    private void launchAddProductActivity() {
        Intent intent = new Intent(getActivity(), NewPurchaseOrderAddProductActivity.class);
        startActivityForResult(intent, INTENT_ADD_PRODUCT);
    }

    private void initAdapter() {
        adapter = new NewPurchaseOrderProductArrayAdapter(getActivity(), purchaseOrderProducts);
        listView.setAdapter(adapter);
    }

    private void setListView() {
        listView.setOnCreateContextMenuListener(this);
        listView.setOnItemLongClickListener(new ItemLongClickListener());
        listView.setOnItemClickListener(new ItemClickListener());
    }

    /**
     * Clearing first means a repeated call reloads rather than duplicates rows. Without a loaded
     * order the list simply ends up empty, and the totals are still refreshed.
     */
    public void setValues() {
        setEmptyList();
        if (purchaseOrder != null) {
            purchaseOrderProducts.addAll(this.getPurchaseOrderProductsFromPurchaseOrder(purchaseOrder));
        }
        refreshListView();
    }

    public void setEmptyList() {
        purchaseOrderProducts.clear();
    }

    /**
     * Selects the rows whose purchaseorder_nr equals the order's id, sorted by their stored
     * position. For an order with id 7 the argument array is {"7"}.
     */
    private List<PurchaseOrderProduct> getPurchaseOrderProductsFromPurchaseOrder(PurchaseOrder purchaseOrder) {
        String whereClause = "purchaseorder_nr=?";
        String[] whereArgs = {String.valueOf(purchaseOrder.getId())};
        String order = "position ASC";
        return DBPurchaseOrderProduct.query(getActivity(), whereClause, whereArgs, order);
    }

    /**
     * Every change to the list goes through here, so the displayed rows and the totals stay in
     * step.
     */
    private void refreshListView() {
        adapter.notifyDataSetChanged();
        updateTotals();
    }

    /**
     * Passes UNDEFINED as the position, so the new row is appended.
     */
    private void addProductToListView(long id, long productStorageAreaId, String title, float unitprice, float quantity, float discount, boolean discountInPercent) {
        addProductToListView(id, productStorageAreaId, title, unitprice, quantity, discount, discountInPercent, UNDEFINED);
    }

    /**
     * Builds a fresh object from the returned values, with its purchase-order reference set to 0,
     * whether or not an existing order is being edited.
     */
    private void addProductToListView(long id, long productStorageAreaId, String title, float unitprice, float quantity, float discount, boolean discountInPercent, int listViewPosition) {
        PurchaseOrderProduct product = new PurchaseOrderProduct();
        product.setPurchaseorder(0);
        product.setProduct(id);
        product.setProductStorageArea(productStorageAreaId);
        product.setProductTitle(title);
        product.setQuantity(quantity);
        product.setUnitprice(unitprice);
        product.setDiscount(discount);
        product.setDiscountInPercent(discountInPercent);

        // Uses the tax rate worked out for the stored product when the lookup finds one. Otherwise
        // it falls back to the global VAT setting.
        Product productTmp = DBProduct.querySingle(getActivity(),id);
        if(productTmp != null) {
            product.setTaxRate(new ProductSalePriceCalculations(getActivity()).getTaxRateOfProduct(productTmp));
        } else {
            product.setTaxRate(Settings.getTaxVatMwst(getActivity()));
        }

        // Whether tax is included is taken from the settings, not from the product.
        product.setTaxIncluded(Settings.isTaxInSalepriceIncluded(getActivity()));
        // UNDEFINED appends the row; any other value replaces the row at that index. List.set
        // throws if the index is outside the list.
        if (listViewPosition == UNDEFINED) {
            purchaseOrderProducts.add(product);
        } else {
            purchaseOrderProducts.set(listViewPosition, product);
        }
        refreshListView();
    }

    /**
     * Each amount is formatted and followed by a space and the currency setting. The delivery cost
     * comes from the host activity's data fragment, so this only completes when the host is a
     * NewPurchaseOrderFragmentActivity. Because subtotal and tax label are set before that cast, a
     * failure leaves just those two updated.
     */
    public void updateTotals() {
        try {
            subtotal.setText(FormatHelper.getFormattedPrice(PurchaseOrderCalc.getSubtotal(getActivity(), purchaseOrderProducts)) + " " + Settings.getCurrency(getActivity()));
            taxLabel.setText(Settings.getTaxType(getActivity()));
            float deliveryCost = ((NewPurchaseOrderFragmentActivity) getActivity()).getDataFragment().getDeliveryCost();
            delivery.setText(FormatHelper.getFormattedPrice(PurchaseOrderCalc.getDelivery(getActivity(), deliveryCost)) + " " + Settings.getCurrency(getActivity()));
            tax.setText(FormatHelper.getFormattedPrice(PurchaseOrderCalc.getTax(getActivity(), purchaseOrderProducts, deliveryCost)) + " " + Settings.getCurrency(getActivity()));
            total.setText(FormatHelper.getFormattedPrice(PurchaseOrderCalc.getTotal(getActivity(), purchaseOrderProducts, deliveryCost)) + " " + Settings.getCurrency(getActivity()));

            // A delivery cost of 0.00, or below it, hides the delivery row; for example 4.50 shows
            // it.
            if (deliveryCost > 0.00f) {
                deliveryWrapper.setVisibility(View.VISIBLE);
            } else {
                deliveryWrapper.setVisibility(View.GONE);
            }

        } catch (Exception e) {
        }
    }

    /**
     * Results with any other request code are ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case INTENT_ADD_PRODUCT:
                handleAddProductIntent(requestCode, resultCode, data);
                break;
            case INTENT_EDIT_PRODUCT:
                handleEditProductIntent(requestCode, resultCode, data);
                break;
        }
    }

    /**
     * Only RESULT_OK is handled, so a cancelled add changes nothing. Missing extras fall back to
     * 0, and the percent flag falls back to the purchase-order discount setting.
     */
    private void handleAddProductIntent(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {

            long id = data.getLongExtra("productId", 0);
            long productStorageAreaId = data.getLongExtra("productStorageAreaId", 0);
            String title = data.getStringExtra("productTitle");
            float quantity = data.getFloatExtra("quantity", 0);
            float unitprice = data.getFloatExtra("unitprice", 0);
            float discount = data.getFloatExtra("discount", 0);
            boolean discountInPercent = data.getBooleanExtra("discountInPercent", Settings.isPurchaseorderDiscountInPercent(getActivity()));
            addProductToListView(id, productStorageAreaId, title, unitprice, quantity, discount, discountInPercent);

            // In fast-entry mode the add screen reopens at once so several products can be entered
            // in a row. The confirmation toast is shown after that launch.
            if (Settings.isPurchaseOrderProductsFastEntry(getActivity())) {
                launchAddProductActivity();
            }
            ToastHelper.showToastInfo(getActivity(), getString(R.string.product_added));
        }
    }

    /**
     * The returned position points back at the row that was opened for editing. A missing or
     * unknown action matches no case and leaves the list as it is.
     */
    private void handleEditProductIntent(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            int actionId = data.getIntExtra("action", UNDEFINED);
            int position = data.getIntExtra("listviewPosition", UNDEFINED);
            long productId = data.getLongExtra("productId", 0);
            long productStorageAreaId = data.getLongExtra("productStorageAreaId", 0);
            String title = data.getStringExtra("productTitle");
            float unitprice = data.getFloatExtra("unitprice", 0);
            float quantity = data.getFloatExtra("quantity", 0);
            float discount = data.getFloatExtra("discount", 0);
            boolean discountInPercent = data.getBooleanExtra("discountInPercent", Settings.isOfferDiscountInPercent(getActivity()));

            switch (actionId) {
                case PRODUCT_UPDATE:
                    addProductToListView(productId, productStorageAreaId, title, unitprice, quantity, discount, discountInPercent, position);
                    ToastHelper.showToastInfo(getActivity(), R.string.product_was_updated_from_purchase_order);
                    break;
                // remove(int) removes by index. A position of UNDEFINED (-1) throws, the catch
                // absorbs it, and the list, totals and toast are all left untouched.
                case PRODUCT_DELETE:
                    try {
                        purchaseOrderProducts.remove(position);
                        refreshListView();
                        ToastHelper.showToastInfo(getActivity(), R.string.product_was_deleted_from_purchase_order);
                    } catch (Exception e) {
                    }
                    break;
            }
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);
        MenuInflater inflater = getActivity().getMenuInflater();
        inflater.inflate(R.menu.activity_new_purchaseorder_product_list_contextmenu, menu);
    }

    /**
     * The row is found by the menu's adapter position. Rows with a booked transaction number above
     * 0 are refused with an error dialog instead of being removed.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        PurchaseOrderProduct product;
        product = adapter.getItem(menuInfo.position);
        switch (item.getItemId()) {
            case R.id.new_purchaseorder_product_list_contextmenu_delete:
                if(product.getBookedTransactionNr()>0){
                    Dialogs.showError(getActivity(),getString(R.string.an_already_completed_position_cant_be_edited_or_deleted));
                } else {
                    purchaseOrderProducts.remove(menuInfo.position);
                    refreshListView();
                }
                break;
        }
        // Only the delete item is handled here; the superclass result is returned for every item.
        return super.onContextItemSelected(item);
    }

    /**
     * Returns the live list rather than a copy, so callers see later edits. Changes a caller makes
     * appear in the list view and totals only after this fragment refreshes.
     */
    public List<PurchaseOrderProduct> getPurchaseOrderProducts() {
        return purchaseOrderProducts;
    }

    /**
     * Is attached only to the add button, but it still checks the view id before opening the add
     * screen.
     */
    private class ButtonClicked implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.new_purchaseorder_product_add_button:
                    launchAddProductActivity();
                    break;
            }
        }
    }

    /**
     * Opens the context menu explicitly and returns false, so the long click is not marked as
     * consumed.
     */
    private class ItemLongClickListener implements AdapterView.OnItemLongClickListener {
        @Override
        public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long l) {
            listView.showContextMenu();
            return false;
        }
    }

    /**
     * Opens the edit screen with the tapped row's values and position. A null entry at that
     * position shows a "not found" toast instead.
     */
    private class ItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
            PurchaseOrderProduct product = purchaseOrderProducts.get(position);
            if (product != null) {
                launchAddProductActivity(position, product);
            } else {
                ToastHelper.showToast(getActivity(), getString(R.string.product_not_found));
            }
        }
    }
}
