/*
 * Keeps an editable, in-memory list of offer line items and shows it in a ListView with subtotal,
 * tax, delivery and total below it. onCreateView binds the views and loads the offer named by the
 * host intent. onActivityCreated then builds the adapter over the shared offerProducts list and
 * fills that list from the database. Adding and editing run through NewOfferAddProductActivity via
 * startActivityForResult, and onActivityResult writes the returned values back into the list.
 * Every change to the list goes through refreshListView, which notifies the adapter and
 * recalculates the totals.
 */
package ch.huber.storagemanager.activities.offer.edit;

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

import androidx.fragment.app.Fragment;

import ch.huber.storagemanager.R;
import ch.huber.storagemanager.adapters.NewOfferProductArrayAdapter;
import ch.huber.storagemanager.database.models.Customer;
import ch.huber.storagemanager.database.models.Offer;
import ch.huber.storagemanager.database.models.OfferProduct;
import ch.huber.storagemanager.database.models.Product;
import ch.huber.storagemanager.helper.calculations.OfferCalc;
import ch.huber.storagemanager.helper.calculations.ProductSalePriceCalculations;
import ch.huber.storagemanager.helper.formats.FormatHelper;
import ch.huber.storagemanager.helper.tables.DBOffer;
import ch.huber.storagemanager.helper.tables.DBOfferProduct;
import ch.huber.storagemanager.helper.tables.DBProduct;
import ch.huber.storagemanager.helper.toasts.ToastHelper;
import ch.huber.storagemanager.settings.Settings;

import java.util.ArrayList;
import java.util.List;

public class NewOfferProductsFragment extends Fragment {

    // Debug
    public static final String TAG = NewOfferProductsFragment.class.getSimpleName();

    private TextView emptyList;
    private ListView listView;
    private Button add;
    private LinearLayout taxWrapper;
    private TextView taxLabel;
    private TextView subtotal;
    private TextView tax;
    private LinearLayout deliveryWrapper;
    private TextView delivery;
    private TextView total;

    /**
     * The same list object is handed to the adapter in initAdapter and returned by
     * getOfferProducts. It is only changed in place (clear, addAll, add, set, remove), never
     * reassigned, and each change is followed by refreshListView.
     */
    private List<OfferProduct> offerProducts = new ArrayList<OfferProduct>();
    /**
     * Stays null when the intent carries no positive offerId, so a new offer starts with an empty
     * list.
     */
    private Offer offer = null;
    private NewOfferProductArrayAdapter adapter;

    // CONSTANTS
    private static final int INTENT_ADD_PRODUCT = 1;
    /**
     * Request codes used by onActivityResult to tell an add result apart from an edit result.
     */
    private static final int INTENT_EDIT_PRODUCT = 2;

    public static final int PRODUCT_DELETE = 0;
    /**
     * Values expected in the "action" extra of an edit result; any other value, including
     * UNDEFINED, matches neither case in handleEditProductIntent.
     */
    public static final int PRODUCT_UPDATE = 1;
    /**
     * UNDEFINED also means "append" in addProductToListView().
     */
    public static final int UNDEFINED = -1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        RelativeLayout main = (RelativeLayout) inflater.inflate(R.layout.activity_new_offer_product_list,
                container, false);

        // The view fields must be bound first, because the next calls use emptyList, listView and
        // add.
        refViews(main);
        initList();
        setListeners();
        // The offer has to be loaded here, before onActivityCreated runs setValues, which reads
        // the offer field.
        setOfferFromIntent();
        hideKeyboard();

        return main;
    }

    private void refViews(View main) {

        // ListView
        listView = (ListView)main.findViewById(R.id.new_offer_product_list);
        emptyList = (TextView)main.findViewById(R.id.new_offer_product_list_empty);

        // Others
        add = (Button)main.findViewById(R.id.new_offer_product_add_button);

        // Tax + Totals
        taxWrapper = (LinearLayout)main.findViewById(R.id.new_offer_product_totals_tax_wrapper);
        taxLabel = (TextView)main.findViewById(R.id.new_offer_product_totals_tax_label);
        subtotal = (TextView)main.findViewById(R.id.new_offer_product_totals_subtotal);
        tax = (TextView)main.findViewById(R.id.new_offer_product_totals_tax);
        // Delivery
        deliveryWrapper = (LinearLayout)main.findViewById(R.id.new_offer_product_totals_delivery_wrapper);
        delivery = (TextView)main.findViewById(R.id.new_offer_product_totals_delivery);
        // Totals
        total = (TextView)main.findViewById(R.id.new_offer_product_totals_total);

    }

    private void initList() {

        // Set listview empty view
        listView.setEmptyView(emptyList);

    }

    private void setListeners() {

        add.setOnClickListener(new ButtonClicked());

    }

    private void setOfferFromIntent() {

        // Get offer from database
        long offerId = getActivity().getIntent().getLongExtra("offerId", 0);
        // The extra defaults to 0, so a missing id or any id of 0 or below is treated as a new
        // offer and no database query is made.
        if (offerId > 0) {
            offer = DBOffer.querySingle(getActivity(), offerId);
        }
    }

    private void hideKeyboard() {
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The adapter must exist before setValues, because setValues ends in refreshListView,
        // which calls adapter.notifyDataSetChanged and would fail on a null adapter.
        initAdapter();
        setValues();
        setListView();
    }


    /**
     * Edit path: sends the row's current values and its list position under request code
     * INTENT_EDIT_PRODUCT, so handleEditProductIntent can replace the row at that position.
     */
    private void launchAddProductActivity(int listviewPosition, OfferProduct product) {

        Intent intent = new Intent(getActivity(), NewOfferAddProductActivity.class);
        intent.putExtra("listviewPosition", listviewPosition);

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
     * Add path: sends no row data, only the customer id when one is set. The cast requires the
     * host activity to be a NewOfferFragmentActivity.
     */
    private void launchAddProductActivity() {
        Intent intent = new Intent(this.getActivity(), NewOfferAddProductActivity.class);

        // Get current active customer
        Customer customer = ((NewOfferFragmentActivity)getActivity()).getCustomer();
        // With no customer chosen, the customerId extra is left out entirely.
        if (customer != null) {
            intent.putExtra("customerId", customer.getId());
        }

        startActivityForResult(intent, INTENT_ADD_PRODUCT);
    }


    private void initAdapter() {
        adapter = new NewOfferProductArrayAdapter(getActivity(), offerProducts);
        listView.setAdapter(adapter);
    }

    private void setListView() {
        listView.setOnCreateContextMenuListener(this);
        listView.setOnItemLongClickListener(new ItemLongClickListener());
        listView.setOnItemClickListener(new ItemClickListener());
    }

    /**
     * Clears the list before reloading it, so calling this again does not duplicate rows.
     */
    public void setValues() {
        setEmptyList();

        if (offer != null) {
            offerProducts.addAll(getOfferproductsFromOffer(offer));
        }
        refreshListView();
    }

    private List<OfferProduct> getOfferproductsFromOffer(Offer offer) {
        // Filters on this.offer rather than the parameter, and orders rows by their stored
        // position so the list keeps the saved order.
        return DBOfferProduct.query(getActivity(), "offer=?",
                new String[] {String.valueOf(this.offer.getId())}, "position ASC");
    }

    public void setEmptyList() {
        offerProducts.clear();
    }

    private void refreshListView() {
        adapter.notifyDataSetChanged();
        updateTotals();
    }


    private void addProductToListView(long productID, long productStorageAreaId, String title, float unitprice, float quantity, float discount, boolean discountInPercent) {
        // Append overload: passes UNDEFINED as the position, so the new row goes to the end of the
        // list.
        addProductToListView(productID, productStorageAreaId, title, unitprice, quantity, discount, discountInPercent, UNDEFINED);
    }

    /**
     * Builds a fresh OfferProduct from the given values. A row at listviewPosition 2 is replaced
     * with this object, and any other values of the old row are dropped.
     */
    private void addProductToListView(long productID, long productStorageAreaId, String title, float unitprice, float quantity, float discount, boolean discountInPercent, int listviewPosition) {
        OfferProduct product = new OfferProduct();
        // Offer id 0 marks the row as not yet attached to a saved offer.
        product.setOffer(0); // no offer for product
        product.setProduct(productID);
        product.setProductStorageArea(productStorageAreaId);
        product.setProductTitle(title);
        product.setQuantity(quantity);
        product.setUnitprice(unitprice);
        product.setDiscount(discount);
        product.setDiscountInPercent(discountInPercent);

        // If the product still exists in the database, the row takes that product's tax rate.
        // Otherwise it falls back to the global VAT setting, for example when the id is 0 because
        // the extra was missing.
        Product p = DBProduct.querySingle(getActivity(), productID);
        if (p != null) {
            ProductSalePriceCalculations productPriceCalculator = new ProductSalePriceCalculations(getActivity());
            float taxRate =  productPriceCalculator.getTaxRateOfProduct(p);
            product.setTaxRate(taxRate);
        }
        else {
            product.setTaxRate(Settings.getTaxVatMwst(getActivity()));
        }


        // Whether tax is included comes from the current setting for every row, not from the
        // product.
        product.setTaxIncluded(Settings.isTaxInSalepriceIncluded(getActivity()));


        // position -1 = not updating existing
        // >= 0 is update
        if (listviewPosition == UNDEFINED) {
            offerProducts.add(product);
        }
        else {
            // Replaces the row in place. A position outside 0 to size-1 throws
            // IndexOutOfBoundsException, which nothing in this method catches.
            offerProducts.set(listviewPosition, product);
        }

        refreshListView();
    }

    /**
     * Recomputes every figure from the whole list each time, in the order subtotal, delivery, tax,
     * total. Any exception stops the update and leaves the remaining labels with their previous
     * text.
     */
    public void updateTotals() {
        // Calculate the total price and add to text
        try {
            // SUBTOTAL
            subtotal.setText(FormatHelper.getFormattedPrice(OfferCalc.getSubtotal(getActivity(), offerProducts)) + " " + Settings.getCurrency(getActivity()));

            // TAX (SUBTOTAL + TAX = TOTAL)
            // Adjust tax label
            taxLabel.setText(Settings.getTaxType(getActivity()));

            // cost for delivery
            float totalDelivery = ((NewOfferFragmentActivity)getActivity()).getDataFragment().getDeliveryCost();
            delivery.setText(FormatHelper.getFormattedPrice(OfferCalc.getDelivery(getActivity(), totalDelivery)) + " " + Settings.getCurrency(getActivity()));
            tax.setText(FormatHelper.getFormattedPrice(OfferCalc.getTax(getActivity(), offerProducts, totalDelivery)) + " " + Settings.getCurrency(getActivity()));

            // TOTAL
            total.setText(FormatHelper.getFormattedPrice(OfferCalc.getTotal(getActivity(), offerProducts, totalDelivery)) + " " + Settings.getCurrency(getActivity()));

            // Show delivery information if cost > 0
            if (totalDelivery > 0) deliveryWrapper.setVisibility(View.VISIBLE);
            else deliveryWrapper.setVisibility(View.GONE);

        }
        catch (Exception e)
        {
            // nothing to do
            // do not(!) show any error messages
        }
    }


    //region ON ACTIVATED RESULT CALLED FROM INTENTS
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Unknown request codes are ignored, and each handler ignores any result other than
        // RESULT_OK, such as a cancel.
        switch (requestCode) {
            case INTENT_ADD_PRODUCT:
                handleAddProductIntent(requestCode, resultCode, data);
                break;
            case INTENT_EDIT_PRODUCT:
                handleEditProductIntent(requestCode, resultCode, data);
                break;
        }
    }

    private void handleAddProductIntent(int requestCode, int resultCode, Intent data) {

        if (resultCode == Activity.RESULT_OK) {
            // Missing numeric extras become 0, and a missing title becomes null.
            long productId = data.getLongExtra("productId", 0);
            long productStorageAreaId = data.getLongExtra("productStorageAreaId", 0);
            String productTitle = data.getStringExtra("productTitle");
            float quantity = data.getFloatExtra("quantity", 0);
            float unitprice = data.getFloatExtra("unitprice", 0);
            float discount = data.getFloatExtra("discount", 0);
            // When the result does not say, the percent/absolute discount mode falls back to the
            // offer discount setting.
            boolean discountInPercent = data.getBooleanExtra("discountInPercent", Settings.isOfferDiscountInPercent(getActivity()));

            // Add new product directly to listview
            addProductToListView(productId, productStorageAreaId, productTitle,
                    unitprice, quantity, discount, discountInPercent);

            // Lauch product adding - fast entry of products when setting is active
            if (Settings.isOfferProductsFastEntry(getActivity())) {
                launchAddProductActivity();
            }

            // Hint: no "refreshListView here"
            // Happens in addProductToListView() method already
            ToastHelper.showToastInfo(getActivity(), getString(R.string.product_added));
        }
    }


    private void handleEditProductIntent(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            // A missing action defaults to UNDEFINED, so no row is changed and no toast is shown.
            int action = data.getIntExtra("action", NewOfferProductsFragment.UNDEFINED);

            // Get more information from intent for update
            int listviewPosition = data.getIntExtra("listviewPosition", UNDEFINED);
            long productId = data.getLongExtra("productId", 0);
            long productStorageAreaId = data.getLongExtra("productStorageAreaId", 0);
            String productTitle = data.getStringExtra("productTitle");
            float unitprice = data.getFloatExtra("unitprice", 0);
            float quantity = data.getFloatExtra("quantity", 0);
            float discount = data.getFloatExtra("discount", 0);
            boolean discountInPercent = data.getBooleanExtra("discountInPercent", Settings.isOfferDiscountInPercent(getActivity()));

            switch (action) {
                case NewOfferProductsFragment.PRODUCT_UPDATE :
                    addProductToListView(productId, productStorageAreaId, productTitle, unitprice, quantity, discount, discountInPercent, listviewPosition);
                    ToastHelper.showToastInfo(getActivity(), R.string.product_was_updated_from_offer);
                    break;

                case NewOfferProductsFragment.PRODUCT_DELETE :
                    // With an invalid position, for example UNDEFINED, remove throws. The
                    // exception is swallowed, so no refresh and no toast follow.
                    try {
                        // Just delete from adapter
                        // Database and offer saving is done separately
                        offerProducts.remove(listviewPosition);
                        refreshListView();
                        ToastHelper.showToastInfo(getActivity(), R.string.product_was_deleted_from_offer);
                    }
                    catch (Exception e) {
                    }
                    break;
            }
        }

    }
    //endregion


    //region CONTEXTMENU
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        MenuInflater inflater = getActivity().getMenuInflater();
        inflater.inflate(R.menu.activity_new_offer_product_list_contextmenu, menu);
    }


    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // get information about selected item
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        // info.position is the index into the adapter, which matches the index into offerProducts
        // because the adapter was built over that list.
        final OfferProduct product = adapter.getItem(info.position);
        // called inside switch
        final int selectedProductPos = info.position;

        // Switch context menu action
        switch (item.getItemId()) {
            case R.id.new_offer_product_list_contextmenu_delete:

                // Removes the row only from the in-memory list; nothing is deleted in the database
                // here.
                offerProducts.remove(selectedProductPos);
                refreshListView();

                break;

        }


        // The super result is returned whether or not the delete case ran.
        return super.onContextItemSelected(item);
    }
    //endregion

    //region LISTENER
    private class ItemLongClickListener implements ListView.OnItemLongClickListener {

        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

            // Opens the context menu registered for the list in setListView, whose delete entry is
            // handled in onContextItemSelected.
            listView.showContextMenu();

            return false;
        }
    }

    private class ItemClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            // The position indexes offerProducts directly. The null check only covers a null
            // element, not an out-of-range position.
            OfferProduct offerProduct = offerProducts.get(position);
            if (offerProduct != null) {
                launchAddProductActivity(position, offerProduct);
            } else {
                ToastHelper.showToast(getActivity(), getString(R.string.product_not_found));
            }
        }
    }

    private class ButtonClicked implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // This listener is only attached to the add button, so the id check passes for every
            // click it receives.
            if (v.getId() == R.id.new_offer_product_add_button) {
                launchAddProductActivity();
            }
        }
    }
    //endregion

    //region HELPER
    public List<OfferProduct> getOfferProducts() {
        // Returns the live list, not a copy. Callers see the same rows the adapter shows, and any
        // change they make also shows in the list view.
        return offerProducts;
    }

    //endregion
}
