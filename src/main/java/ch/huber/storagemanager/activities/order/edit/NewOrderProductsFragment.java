/*
 * Fragment that lists the product lines of an order being created or edited, and shows subtotal,
 * delivery, tax and total below them. All lines live in one list that the adapter shares. The list
 * is filled from an existing order (the "orderId" extra) and then from an offer (the "offerId"
 * extra). Rows are added or edited by starting NewOrderAddProductActivity for a result, and the
 * returned extras replace, append or delete entries. Every change calls refreshListView, which
 * redraws the list and recalculates the totals. The host activity reads the live list through
 * getOrderProducts.
 */
package ch.huber.storagemanager.activities.order.edit;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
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
import ch.huber.storagemanager.adapters.NewOrderProductArrayAdapter;
import ch.huber.storagemanager.database.models.Customer;
import ch.huber.storagemanager.database.models.Offer;
import ch.huber.storagemanager.database.models.OfferProduct;
import ch.huber.storagemanager.database.models.Order;
import ch.huber.storagemanager.database.models.OrderProduct;
import ch.huber.storagemanager.database.models.Product;
import ch.huber.storagemanager.helper.calculations.OrderCalc;
import ch.huber.storagemanager.helper.calculations.ProductSalePriceCalculations;
import ch.huber.storagemanager.helper.formats.FormatHelper;
import ch.huber.storagemanager.helper.tables.DBOffer;
import ch.huber.storagemanager.helper.tables.DBOfferProduct;
import ch.huber.storagemanager.helper.tables.DBOrder;
import ch.huber.storagemanager.helper.tables.DBOrderProduct;
import ch.huber.storagemanager.helper.tables.DBProduct;
import ch.huber.storagemanager.helper.toasts.ToastHelper;
import ch.huber.storagemanager.settings.Settings;

import java.util.ArrayList;
import java.util.List;

public class NewOrderProductsFragment extends Fragment {

	/**
	 * Request codes that let onActivityResult tell a new-product result from a result for an
	 * edited row.
	 */
	private static final int INTENT_ADD_PRODUCT = 1;
	private static final int INTENT_EDIT_PRODUCT = 2;

	public static final String TAG = NewOrderProductsFragment.class.getSimpleName();
	/**
	 * Action codes read from the "action" extra of an edit result. UNDEFINED is also the default
	 * for missing extras and the position value that makes addProductToListView append instead of
	 * replace.
	 */
	public static final int PRODUCT_DELETE = 0;
	public static final int PRODUCT_UPDATE = 1;
	public static final int UNDEFINED = -1;

	private ListView listView;
	private NewOrderProductArrayAdapter adapter;
	private TextView emptyList;
	private Button add;
	private TextView taxLabel;
	private TextView subtotal;
	private TextView delivery;
	private TextView tax;
	private TextView total;
	private LinearLayout deliveryWrapper;
	private LinearLayout taxWrapper;

	/**
	 * The adapter holds this same instance, so the list is only ever mutated (clear, add, set,
	 * remove) and never reassigned. A new list would leave the adapter showing stale data.
	 */
	private List<OrderProduct> orderProducts = new ArrayList<OrderProduct>();

	/**
	 * Stays null when the intent carries no positive order id, meaning a new order.
	 */
	private Order order = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		RelativeLayout v = (RelativeLayout) inflater.inflate(R.layout.activity_new_order_product_list,container, false);
		// refViews must run first because the later steps use the view fields. setOrderFromIntent
		// must run before onActivityCreated, where setValues reads the order.
		refViews(v);
		initList();
		setListeners();
		setOrderFromIntent();
		hideKeyboard();
		return v;
	}

	private void refViews(View v) {
		listView = (ListView) v.findViewById(R.id.new_order_product_list);
		emptyList = (TextView) v.findViewById(R.id.new_order_product_list_empty);

		add = (Button) v.findViewById(R.id.new_order_product_add_button);

		taxWrapper = (LinearLayout) v.findViewById(R.id.new_order_product_totals_tax_wrapper);
		taxLabel = (TextView) v.findViewById(R.id.new_order_product_totals_tax_label);

		subtotal = (TextView) v.findViewById(R.id.new_order_product_totals_subtotal);
		tax = (TextView) v.findViewById(R.id.new_order_product_totals_tax);

		deliveryWrapper = (LinearLayout) v.findViewById(R.id.new_order_product_totals_delivery_wrapper);
		delivery = (TextView) v.findViewById(R.id.new_order_product_totals_delivery);

		total = (TextView) v.findViewById(R.id.new_order_product_totals_total);
	}

	private void initList() {
		listView.setEmptyView(emptyList);
	}

	private void setListeners() {
		add.setOnClickListener(new ButtonClicked());
	}

	private void setOrderFromIntent() {
		long oId = getActivity().getIntent().getLongExtra("orderId", 0);
		// getLongExtra falls back to 0 when the extra is absent, so only positive ids trigger a
		// database lookup.
		if (oId > 0) {
			order = DBOrder.querySingle(getActivity(), oId);
		}
	}

	private void hideKeyboard() {
		getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The adapter must exist before setValues, because refreshListView calls
		// adapter.notifyDataSetChanged.
		initAdapter();
		setValues();
		setListView();

		// Runs after setValues because setValues clears the list. Loading the offer earlier would
		// wipe its lines, while loading it here appends them after any order lines.
		setValuesFromOffer();
	}

	private void setValuesFromOffer() {
		Offer offer = DBOffer.querySingle(getActivity(), getOfferIdFromIntent());
		// When no offer is returned, the list keeps only what setValues loaded.
		if (offer != null) {
			List<OfferProduct> offerProducts = DBOfferProduct.query(getActivity(), "offer=?", new String[]{String.valueOf(offer.getId())}, null);
			for (OfferProduct op : offerProducts) {
				// Each offer line is appended through the UNDEFINED overload, which refreshes the
				// list and totals once per line.
				addProductToListView(op.getProduct(), op.getProductStorageArea(), op.getProductTitle(), op.getUnitprice(), op.getQuantity(), op.getDiscount(), op.isDiscountInPercent());
			}
		}
	}

	private long getOfferIdFromIntent() {
		return getActivity().getIntent().getLongExtra("offerId", 0);
	}

	private void launchAddProductActivity(int listviewPosition, OrderProduct product) {
		Intent addProductIntent = new Intent(getActivity(), NewOrderAddProductActivity.class);
		// The row index goes out with the request and comes back in the result, so
		// handleEditProductIntent knows which entry to replace or remove.
		addProductIntent.putExtra("listviewPosition", listviewPosition);
		addProductIntent.putExtra("productId", product.getProduct());
		addProductIntent.putExtra("productStorageAreaId", product.getProductStorageArea());
		addProductIntent.putExtra("productTitle", product.getProductTitle());
		addProductIntent.putExtra("unitprice", product.getUnitprice());
		addProductIntent.putExtra("quantity", product.getQuantity());
		addProductIntent.putExtra("discount", product.getDiscount());
		addProductIntent.putExtra("discountInPercent", product.isDiscountInPercent());
		startActivityForResult(addProductIntent, INTENT_EDIT_PRODUCT);
	}

	private void launchAddProductActivity() {
		Intent addProductIntent = new Intent(getActivity(), NewOrderAddProductActivity.class);
		// Assumes the host is NewOrderFragmentActivity. The customer id is only sent when the host
		// already has a customer.
		Customer customer = ((NewOrderFragmentActivity)getActivity()).getCustomer();
		if (customer != null) {
			addProductIntent.putExtra("customerId", customer.getId());
		}
		startActivityForResult(addProductIntent, INTENT_ADD_PRODUCT);
	}

	private void initAdapter() {
		adapter = new NewOrderProductArrayAdapter(getActivity(), orderProducts);
		listView.setAdapter(adapter);
	}

	private void setListView() {
		listView.setOnCreateContextMenuListener(this);
		listView.setOnItemLongClickListener(new ItemLongClickListener());
		listView.setOnItemClickListener(new ItemClickListener());
	}

	/**
	 * Clears before loading, so repeated calls rebuild the list instead of adding duplicate order
	 * lines.
	 */
	public void setValues() {
		setEmptyList();
		if (order != null) {
			orderProducts.addAll(getOrderproductsFromOrder(order));
		}
		refreshListView();
	}

	private List<OrderProduct> getOrderproductsFromOrder(Order order) {
		// Rows are ordered by their stored position, so list indexes follow the saved order of
		// lines.
		return DBOrderProduct.query(getActivity(),
									"order_nr=?",
									new String[]{String.valueOf(order.getId())},
									"position ASC");
	}

	public void setEmptyList() {
		orderProducts.clear();
	}

	private void refreshListView() {
		adapter.notifyDataSetChanged();
		updateTotals();
	}

	private void addProductToListView(long productId, long productStorageAreaId, String productTitle, float unitprice, float quantity, float discount, boolean discountInPercent) {
		// UNDEFINED as position means the new row is appended.
		addProductToListView(productId, productStorageAreaId, productTitle, unitprice, quantity, discount, discountInPercent, UNDEFINED);
	}

	private void addProductToListView(long productId, long productStorageAreaId, String productTitle, float unitprice, float quantity, float discount, boolean discountInPercent, int position) {
		OrderProduct product = new OrderProduct();
		// Order 0 leaves the row unattached to any stored order.
		product.setOrder(0);
		product.setProduct(productId);
		product.setProductStorageArea(productStorageAreaId);
		product.setProductTitle(productTitle);
		product.setQuantity(quantity);
		product.setUnitprice(unitprice);
		product.setDiscount(discount);
		product.setDiscountInPercent(discountInPercent);

		// The tax rate comes from the stored product through ProductSalePriceCalculations. If no
		// product is found for the id, the global tax setting is used instead.
		Product p = DBProduct.querySingle(getActivity(), productId);
		if (p != null) {
			product.setTaxRate(new ProductSalePriceCalculations(getActivity()).getTaxRateOfProduct(p));
		} else {
			product.setTaxRate(Settings.getTaxVatMwst(getActivity()));
		}
		product.setTaxIncluded(Settings.isTaxInSalepriceIncluded(getActivity()));

		// A real position replaces that entry in place. For example, editing row 2 of 4 keeps the
		// count at 4. A position outside the list makes set throw.
		if (position == UNDEFINED) {
			orderProducts.add(product);
		} else {
			orderProducts.set(position, product);
		}
		refreshListView();
	}

	public void updateTotals() {
		// An exception at any step ends the update and leaves the remaining labels with their
		// previous text. The cast to NewOrderFragmentActivity and its data fragment are part of
		// this block.
		try {
			subtotal.setText(FormatHelper.getFormattedPrice(OrderCalc.getSubtotal(getActivity(), orderProducts)) + " " + Settings.getCurrency(getActivity()));
			taxLabel.setText(Settings.getTaxType(getActivity()));

			// Delivery cost is read from the sibling data fragment on every refresh, so the totals
			// follow its current value.
			float deliveryCost = ((NewOrderFragmentActivity)getActivity()).getDataFragment().getDeliveryCost();
			delivery.setText(FormatHelper.getFormattedPrice(OrderCalc.getDelivery(getActivity(), deliveryCost)) + " " + Settings.getCurrency(getActivity()));

			tax.setText(FormatHelper.getFormattedPrice(OrderCalc.getTax(getActivity(), orderProducts, deliveryCost)) + " " + Settings.getCurrency(getActivity()));
			total.setText(FormatHelper.getFormattedPrice(OrderCalc.getTotal(getActivity(),orderProducts, deliveryCost)) + " " + Settings.getCurrency(getActivity()));

			// The delivery row is shown only for a positive cost. A cost of 0 hides it, although
			// the total still uses the cost from the data fragment.
			if (deliveryCost > 0) {
				deliveryWrapper.setVisibility(View.VISIBLE);
			} else {
				deliveryWrapper.setVisibility(View.GONE);
			}
		} catch (Exception e) {}
	}

	//******************************************************************************
	//listener classes
	private class ButtonClicked implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// The add button is the only view given this listener.
			switch (v.getId()) {
				case R.id.new_order_product_add_button:launchAddProductActivity();break;
			}
		}
	}

	private class ItemClickListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Because the adapter wraps this same list, the clicked position is also the index
			// into orderProducts.
			OrderProduct orderProduct = orderProducts.get(position);
			if (orderProduct != null) {
				launchAddProductActivity(position, orderProduct);
			} else {
				ToastHelper.showToast(getActivity(), getString(R.string.product_not_found));
			}
		}
	}

	private class ItemLongClickListener implements AdapterView.OnItemLongClickListener {
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
			// Opens the context menu that onCreateContextMenu inflates.
			listView.showContextMenu();
			return false;
		}
	}

	//******************************************************************************
	//Intent handlers
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results for other request codes are ignored.
		switch (requestCode) {
			case INTENT_ADD_PRODUCT:handleAddProductIntent(requestCode, resultCode, data);break;
			case INTENT_EDIT_PRODUCT:handleEditProductIntent(requestCode, resultCode, data);break;
		}
	}

	private void handleAddProductIntent(int requestCode, int resultCode, Intent data) {
		// Only RESULT_OK is handled, so a cancelled add leaves the list unchanged.
		switch (resultCode) {
			case Activity.RESULT_OK:{
				long productId = data.getLongExtra("productId", 0);
				long productStorageAreaId = data.getLongExtra("productStorageAreaId", 0);
				String productTitle = data.getStringExtra("productTitle");
				float quantity = data.getFloatExtra("quantity", 0);
				float unitprice = data.getFloatExtra("unitprice", 0);
				float discount = data.getFloatExtra("discount", 0);
				// When the result has no discount-mode extra, the default order discount mode from
				// settings is used.
				boolean discountInPercent = data.getBooleanExtra("discountInPercent", Settings.isOrderDiscountInPercent(getActivity()));
				addProductToListView(productId, productStorageAreaId, productTitle, unitprice, quantity, discount, discountInPercent);

				//if fast entry is enabled launch activity again
				if (Settings.isOrderProductsFastEntry(getActivity())) {
					launchAddProductActivity();
				}
				ToastHelper.showToastInfo(getActivity(), getString(R.string.product_added));
				break;
			}
		}
	}

	private void handleEditProductIntent(int requestCode, int resultCode, Intent data) {
		switch (resultCode) {
			case Activity.RESULT_OK:{
				// A missing action matches neither case below, so nothing changes. A missing
				// position becomes UNDEFINED (-1).
				int action = data.getIntExtra("action", UNDEFINED);
				int listviewPosition = data.getIntExtra("listviewPosition", UNDEFINED);
				long productId = data.getLongExtra("productId", 0);
				long productStorageAreaId = data.getLongExtra("productStorageAreaId", 0);
				String productTitle = data.getStringExtra("productTitle");
				float unitprice = data.getFloatExtra("unitprice", 0);
				float quantity = data.getFloatExtra("quantity", 0);
				float discount = data.getFloatExtra("discount", 0);
				boolean discountInPercent = data.getBooleanExtra("discountInPercent", Settings.isOrderDiscountInPercent(getActivity()));

				switch (action) {
					case PRODUCT_UPDATE:
						// Replaces the row at listviewPosition with a freshly built entry, so tax
						// rate and tax-included are looked up again.
						addProductToListView(productId, productStorageAreaId, productTitle, unitprice, quantity, discount, discountInPercent, listviewPosition);
						ToastHelper.showToastInfo(getActivity(), R.string.product_was_updated_from_order);
						break;

					case PRODUCT_DELETE:
						try {
							// Removes by index, not by object. If removal throws, for example with
							// -1 from a missing position, the catch skips the refresh and the
							// toast.
							orderProducts.remove(listviewPosition);
							refreshListView();
							ToastHelper.showToastInfo(getActivity(), R.string.product_was_deleted_from_order);
						} catch (Exception e) {}
						break;
				}
				break;
			}
		}
	}

	//******************************************************************************
	//contextMenu handlers
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		getActivity().getMenuInflater().inflate(R.menu.activity_new_order_product_list_contextmenu, menu);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// info.position is the index of the long-pressed row, which matches the index in
		// orderProducts.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		OrderProduct orderProduct = adapter.getItem(info.position);
		switch (item.getItemId()) {
			case R.id.new_order_product_list_contextmenu_delete:
				// Removing from the shared list and then refreshing updates both the rows and the
				// totals.
				orderProducts.remove(info.position);
				refreshListView();
				break;
		}
		return super.onContextItemSelected(item);
	}

	//******************************************************************************
	//getter and setter
	public List<OrderProduct> getOrderProducts() {
		// Returns the live list, not a copy, so a caller's changes show up in this fragment's
		// rows.
		return orderProducts;
	}
}
