/*
 * Shows one customer's data in editable views, copies the input back into a Customer model, and
 * saves it through DBCustomer; the options menu also offers delete and archive. The held customer
 * decides the mode. An id above 0 means edit mode, which shows the offers/orders/transactions
 * shortcuts, the call/mail/web buttons and the delete/archive menu items. Any other id means a
 * new-customer form prefilled with the next customer number. setCustomer is the one path that
 * replaces the model, refills the views, updates visibility and rebuilds the menu, and the host
 * activity calls it as well. After a save or delete, the activity is closed when no customer list
 * fragment shares the screen; otherwise the form resets to a new customer.
 */
package ch.huber.storagemanager.activities.customers.edit;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import ch.huber.storagemanager.R;
import ch.huber.storagemanager.activities.offer.list.OfferListActivity;
import ch.huber.storagemanager.activities.order.list.OrderListActivity;
import ch.huber.storagemanager.activities.transactions.TransactionListActivity;
import ch.huber.storagemanager.database.CustomerTable;
import ch.huber.storagemanager.database.models.Customer;
import ch.huber.storagemanager.database.models.Order;
import ch.huber.storagemanager.database.models.Transaction;
import ch.huber.storagemanager.dialogs.Dialogs;
import ch.huber.storagemanager.helper.formats.FormatHelper;
import ch.huber.storagemanager.helper.intents.IntentHelper;
import ch.huber.storagemanager.helper.tables.DBCustomer;
import ch.huber.storagemanager.helper.tables.DBOrder;
import ch.huber.storagemanager.helper.tables.DBTransaction;
import ch.huber.storagemanager.helper.toasts.ToastHelper;
import ch.huber.storagemanager.helper.versions.VersionHelper;

import com.google.android.material.textfield.TextInputEditText;
import com.yarolegovich.lovelydialog.LovelyStandardDialog;

import java.text.ParseException;

public class CustomerEditFragment extends Fragment {
	
	/**
	 * Assigned by every setCustomer call and never set to null there. isEditMode and the launch
	 * methods dereference it, so setCustomer must have run first; initViews ensures this while the
	 * view is created.
	 */
	private Customer customer;
	private LinearLayout imageViewsContainer;
	private ImageView showOffers;
	private ImageView showOrders;
	private ImageView showTransactions;
	private TextInputEditText nr;
	private TextInputEditText name;
	private TextInputEditText addressAddition;
	private TextInputEditText street;
	private TextInputEditText zip;
	private TextInputEditText city;
	private TextInputEditText country;
	private TextInputEditText phone1;
	private ImageButton phone1Button;
	private TextInputEditText phone2;
	private ImageButton phone2Button;
	private TextInputEditText fax;
	private ImageButton faxButton;
	private TextInputEditText email;
	private ImageButton emailButton;
	private TextInputEditText website;
	private ImageButton websiteButton;
	private TextInputEditText taxNr;
	private TextInputEditText fiscalCode;
	private TextInputEditText note;
	private TextInputEditText discount;
	private CheckBox discountInPercent;
	
	/* ****************************************************************************************************************
	 * METHODS Fragment
	* **************************************************************************************************************** */
	
	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_customer_edit, container, false);
		initViews(view);
		return view;
	}
	
	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without this the fragment's onCreateOptionsMenu and onOptionsItemSelected are not
		// called, so save, delete and archive would be unreachable.
		setHasOptionsMenu(true);
	}
	
	/**
	 * refViews must come first, because both the listeners and the fill step in setCustomer use
	 * the found views.
	 */
	private void initViews(View view) {
		refViews(view);
		setListeners();
		// Fills the form as soon as the view exists, before the host activity's own one-time load
		// in onStart replaces the customer.
		setCustomer(DBCustomer.querySingle(getActivity(), getCustomerIdFromIntent()));
		setVisibility();
	}
	
	private long getCustomerIdFromIntent() {
		// A missing extra yields 0.
		return getActivity().getIntent().getLongExtra("customerId", 0);
	}
	
	private void refViews(View view) {
		imageViewsContainer = view.findViewById(R.id.new_customer_imageviews_container_linearlayout);
		showOffers = view.findViewById(R.id.new_customer_imageviews_offers_imageview);
		showOrders = view.findViewById(R.id.new_customer_imageviews_orders_imageview);
		showTransactions = view.findViewById(R.id.new_customer_imageviews_transactions_imageview);
		
		nr = view.findViewById(R.id.new_customer_number_edittext);
		name = view.findViewById(R.id.new_customer_name_edittext);
		addressAddition = view.findViewById(R.id.new_customer_address_addition_edittext);
		street = view.findViewById(R.id.new_customer_street_edittext);
		zip = view.findViewById(R.id.new_customer_zip_edittext);
		city = view.findViewById(R.id.new_customer_city_edittext);
		country = view.findViewById(R.id.new_customer_country_edittext);
		phone1 = view.findViewById(R.id.new_customer_phone1_edittext);
		phone1Button = view.findViewById(R.id.new_customer_phone1_button);
		phone2 = view.findViewById(R.id.new_customer_phone2_edittext);
		phone2Button = view.findViewById(R.id.new_customer_phone2_button);
		fax = view.findViewById(R.id.new_customer_fax_edittext);
		faxButton = view.findViewById(R.id.new_customer_fax_button);
		email = view.findViewById(R.id.new_customer_email_edittext);
		emailButton = view.findViewById(R.id.new_customer_email_button);
		website = view.findViewById(R.id.new_customer_website_edittext);
		websiteButton = view.findViewById(R.id.new_customer_website_button);
		taxNr = view.findViewById(R.id.new_customer_tax_edittext);
		fiscalCode = view.findViewById(R.id.new_customer_fiscalcode_edittext);
		note = view.findViewById(R.id.new_customer_additionaltext_edittext);
		discount = view.findViewById(R.id.new_customer_discount_edittext);
		discountInPercent = view.findViewById(R.id.new_customer_discount_in_percent_checkbox);
	}
	
	/**
	 * Each view gets its own listener instance; the two listener classes tell the views apart by
	 * id.
	 */
	private void setListeners() {
		showOffers.setOnClickListener(new ItemClicked());
		showOrders.setOnClickListener(new ItemClicked());
		showTransactions.setOnClickListener(new ItemClicked());
		phone1Button.setOnClickListener(new ButtonClicked());
		phone2Button.setOnClickListener(new ButtonClicked());
		faxButton.setOnClickListener(new ButtonClicked());
		emailButton.setOnClickListener(new ButtonClicked());
		websiteButton.setOnClickListener(new ButtonClicked());
	}
	
	/**
	 * Called from initViews and setCustomer, so the shown views follow the current customer.
	 */
	private void setVisibility() {
		if(isEditMode()) {
			imageViewsContainer.setVisibility(View.VISIBLE);
			phone1Button.setVisibility(View.VISIBLE);
			phone2Button.setVisibility(View.VISIBLE);
			faxButton.setVisibility(View.VISIBLE);
			emailButton.setVisibility(View.VISIBLE);
			websiteButton.setVisibility(View.VISIBLE);
		} else {
			imageViewsContainer.setVisibility(View.GONE);
			phone1Button.setVisibility(View.GONE);
			phone2Button.setVisibility(View.GONE);
			faxButton.setVisibility(View.GONE);
			emailButton.setVisibility(View.GONE);
			websiteButton.setVisibility(View.GONE);
		}
	}
	
	/* ****************************************************************************************************************
	 * CLASS OnClickListeners for the imageViews and (small) buttons
	* **************************************************************************************************************** */
	
	private class ItemClicked implements View.OnClickListener {
		
		@Override
		public void onClick(View view) {
			// These shortcuts are only visible in edit mode, so the customer id passed on is
			// always above 0.
			switch(view.getId()) {
				case R.id.new_customer_imageviews_offers_imageview:
					launchOfferListActivity();
					break;
				case R.id.new_customer_imageviews_orders_imageview:
					launchOrderListActivity();
					break;
				case R.id.new_customer_imageviews_transactions_imageview:
					launchTransactionListActivity();
					break;
			}
		}
	}
	
	private class ButtonClicked implements View.OnClickListener {
		
		@Override
		public void onClick(View view) {
			// Each button reads its field's current text, not the saved model, so unsaved edits
			// are used. An empty field makes the press do nothing.
			switch(view.getId()) {
				case R.id.new_customer_phone1_button:
					if(!getPhone1().isEmpty()) {
						IntentHelper.launchPhoneIntent(getActivity(), getPhone1());
					}
					break;
				case R.id.new_customer_phone2_button:
					if(!getPhone2().isEmpty()) {
						IntentHelper.launchPhoneIntent(getActivity(), getPhone2());
					}
					break;
				case R.id.new_customer_fax_button:
					if(!getFax().isEmpty()) {
						// The fax number is dialled through the same phone intent as the two phone
						// fields.
						IntentHelper.launchPhoneIntent(getActivity(), getFax());
					}
					break;
				case R.id.new_customer_email_button:
					if(!getEmail().isEmpty()) {
						IntentHelper.launchEmailIntent(getActivity(), getEmail(), "", "");
					}
					break;
				case R.id.new_customer_website_button:
					if(!getWebsite().isEmpty()) {
						IntentHelper.launchWebBrowserIntent(getActivity(), getWebsite());
					}
					break;
			}
		}
	}
	
	private void launchOfferListActivity() {
		Intent intent = new Intent(getActivity(), OfferListActivity.class);
		// Uses the same "customerId" extra key that the edit screens read.
		intent.putExtra("customerId", customer.getId());
		startActivity(intent);
	}
	
	private void launchOrderListActivity() {
		Intent intent = new Intent(getActivity(), OrderListActivity.class);
		intent.putExtra("customerId", customer.getId());
		startActivity(intent);
	}
	
	private void launchTransactionListActivity() {
		Intent intent = new Intent(getActivity(), TransactionListActivity.class);
		intent.putExtra("customerId", customer.getId());
		startActivity(intent);
	}
	
	/* ****************************************************************************************************************
	 * CUSTOMER INSTANCE
	* **************************************************************************************************************** */
	
	public void setCustomer(Customer customer) {
		// Null stands for "start a new customer". Save and delete pass null to clear the form in
		// the list layout.
		if(customer != null) {
			this.customer = customer;
		} else {
			this.customer = getNewCustomer();
		}
		// fillCustomerToView reads this.customer rather than its argument, so the assignment above
		// must happen first or the views would show the previous customer.
		fillCustomerToView(customer);
		setVisibility();
		// Rebuilds the options menu so the delete and archive items follow the new mode.
		getActivity().invalidateOptionsMenu();
	}
	
	/**
	 * Loads a customer by id without changing the one held or shown.
	 */
	public Customer getCustomer(Long id) throws NullPointerException {
		return DBCustomer.querySingle(getActivity(), id);
	}
	
	public Customer getNewCustomer() {
		return new Customer();
	}
	
	private void fillCustomerToView(Customer customer) {
		
		// In EditMode use customer nr from db, else use next number
		if(isEditMode()) {
			setNr(this.customer.getCustomerNr());
		} else {
			// A new customer gets the next number from CustomerTable, so the number field is never
			// blank on a new form.
			setNr(new CustomerTable(getActivity()).getNextCustomerNumber());
		}
		
		setName(this.customer.getCompanyName());
		setAddressAddition(this.customer.getAddressAddition());
		setStreet(this.customer.getStreet());
		setZip(this.customer.getZipCode());
		setCity(this.customer.getCity());
		setCountry(this.customer.getCountry());
		setPhone1(this.customer.getPhone1());
		setPhone2(this.customer.getPhone2());
		setFax(this.customer.getFax());
		setEmail(this.customer.getEmail());
		setWebsite(this.customer.getWebsite());
		setTaxNr(this.customer.getTaxNr());
		setFiscalCode(this.customer.getFiscalCode());
		setNote(this.customer.getAdditionalText());
		setDiscount(this.customer.getDiscount());
		setDiscountInPercent(this.customer.isDiscountInPercent());
	}
	
	/**
	 * Copies every view into the held model, including the number. An unparsable number becomes 0
	 * and an unparsable discount becomes 0, through the getters below.
	 */
	private void fillValuesToCustomer() {
		customer.setCustomerNr(getNr());
		customer.setCompanyName(getName());
		customer.setAddressAddition(getAddressAddition());
		customer.setStreet(getStreet());
		customer.setZipCode(getZip());
		customer.setCity(getCity());
		customer.setCountry(getCountry());
		customer.setPhone1(getPhone1());
		customer.setPhone2(getPhone2());
		customer.setFax(getFax());
		customer.setEmail(getEmail());
		customer.setWebsite(getWebsite());
		customer.setTaxNr(getTaxNr());
		customer.setFiscalCode(getFiscalCode());
		customer.setAdditionalText(getNote());
		customer.setDiscount(getDiscount());
		customer.setDiscountInPercent(isDiscountInPercent());
	}
	
	/* ****************************************************************************************************************
	 * METHODS SAVE
	* **************************************************************************************************************** */
	
	private boolean save() {
		
		// Validation runs before anything is copied or written. A failed check has already shown
		// its own dialog, and the form stays as typed.
		if(!isValid()) {
			return false;
		}
		
		fillValuesToCustomer();
		// saveCustomer decides between insert and update from the model's id, so the fill above
		// must precede it.
		saveCustomer();
		
		// if fragment is displayed standalone (without listfragment)
		// close activity if insert went ok, else reset and continue next customer
		if(getFragmentManager().findFragmentById(R.id.customer_list_fragment) == null) {
			getActivity().finish();
		} else {
			// Clears the form for the next entry because the list fragment stays visible beside
			// it.
			setCustomer(null);
		}
		
		return true;
	}
	
	private boolean isValid() {
		
		// Checked first, so a free-version user adding a customer sees the upgrade dialog instead
		// of any field error.
		if(isLimitOfFreeVersionReached()) {
			showDownloadDialogPaidVersion();
			return false;
		}
		
		
		if(getName().isEmpty()) {
			Dialogs.showError(getActivity(), getString(R.string.company_name_is_required));
			return false;
		}
		
		// Zero also covers an empty or non-numeric number field, because getNr maps those to 0.
		if(getNr() <= 0) {
			Dialogs.showError(getActivity(), getString(R.string.customer_with_the_given_number_already_exists));
			return false;
		}
		
		// Looks for any stored customer already using the entered number. A new customer (id 0)
		// entering 5 while customer id 7 has 5 is rejected. Editing customer 7 and keeping 5
		// passes, since the ids match. Editing customer 8 to 5 is rejected.
		Customer customerWithGivenNumber = DBCustomer.querySingle(getActivity(), "customer_number=?", new String[]{String.valueOf(getNr())}, null);
		if(customerWithGivenNumber != null) {
			if(customer.getId() <= 0) {
				Dialogs.showError(getActivity(), getString(R.string.customer_with_the_given_number_already_exists));
				return false;
			} else {
				if(customer.getId() != customerWithGivenNumber.getId()) {
					Dialogs.showError(getActivity(), getString(R.string.customer_with_the_given_number_already_exists));
					return false;
				}
			}
		}
		
		return true;
	}
	
	private void showDownloadDialogPaidVersion() {
		String title = "";
		String message = "";
		
		// The "3" is a format argument and matches the record count that
		// isLimitOfFreeVersionReached compares against.
		title = getString(R.string.the_maximum_of_value_customers_is_reached, "3") + " ";
		message += getString(R.string.for_no_restrictions_buy_the_full_version);
		
		VersionHelper.showDownloadDialog(getActivity(), title + message);
	}
	
	/**
	 * Paid versions and edits of existing customers are never limited. For a new customer, the
	 * limit applies when CustomerTable counts exactly 3 records; for example, adding a fourth
	 * customer then returns true.
	 */
	private boolean isLimitOfFreeVersionReached() {
		if(VersionHelper.isPaidVersion()) {
			return false;
		}
		
		if(isEditMode()) {
			return false;
		}
		
		CustomerTable table = new CustomerTable(getActivity());
		if(table.countRecords() == 3) {
			return true;
		}
		
		return false;
	}
	
	/**
	 * Insert or update is chosen from the id, and the toast kind differs between the two.
	 */
	private void saveCustomer() {
		if(isEditMode()) {
			DBCustomer.update(getActivity(), customer);
			ToastHelper.showToastInfo(getActivity(), R.string.customer_updated);
		} else {
			DBCustomer.insert(getActivity(), customer);
			ToastHelper.showToastSuccess(getActivity(), R.string.customer_saved);
		}
	}
	
	public boolean isEditMode() {
		// Every mode-dependent branch in this class goes through this check on the held customer's
		// id.
		return customer.getId() > 0;
	}
	
	/* ****************************************************************************************************************
	 * OPTIONSMENU
	* **************************************************************************************************************** */
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.fragment_customer_edit, menu);
		
		MenuItem itemSave = menu.findItem(R.id.customer_edit_optionsmenu_save);
		MenuItem itemDelete = menu.findItem(R.id.customer_edit_optionsmenu_delete);
		MenuItem itemArchive = menu.findItem(R.id.customer_edit_optionsmenu_archive);
		
		// Delete and archive only make sense for a stored customer. Save stays visible in both
		// modes.
		itemDelete.setVisible(isEditMode());
		itemArchive.setVisible(isEditMode());
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
			case R.id.customer_edit_optionsmenu_save:
				save();
				break;
			
			case R.id.customer_edit_optionsmenu_delete:
				showCustomerDeleteDialog(customer);
				break;
			
			case R.id.customer_edit_optionsmenu_archive:
				handleArchive();
				break;
		}
		// The handled items still fall through to the superclass, and its result is returned.
		return super.onOptionsItemSelected(item);
	}
	
	private void handleArchive() {
		// Toggles the flag and writes it at once, without validating or copying the form. Unsaved
		// field edits are therefore not stored by archiving.
		customer.setArchive(!customer.isArchive());
		
		if(customer.isArchive()) {
			ToastHelper.showToast(getActivity(), R.string.moved_to_the_archive);
		} else {
			ToastHelper.showToast(getActivity(), R.string.no_longer_archived);
		}
		
		DBCustomer.update(getActivity(), customer);
		
		// if fragment is displayed standalone (without listfragment)
		// close activity if updated
		if(getFragmentManager().findFragmentById(R.id.customer_list_fragment) == null) {
			// In the list layout the fragment keeps the toggled model, so archiving again toggles
			// it back.
			getActivity().finish();
		}
	}
	
	private void showCustomerDeleteDialog(Customer customer) {
		
		new LovelyStandardDialog(getActivity())
				.setTopColorRes(R.color.primary_dark)
				.setIcon(R.drawable.ic_delete_white)
				.setTitle(R.string.delete)
				.setMessage(getDeleteMessage())
				.setPositiveButton(android.R.string.yes, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Deletes the customer passed in when the dialog was built, which is the
						// one held at that moment.
						DBCustomer.delete(getActivity(), customer);
						ToastHelper.showToastInfo(getActivity(), R.string.customer_deleted);
						
						// if fragment is displayed standalone (without listfragment)
						// close activity if deleted, else reset to a new customer
						if(getFragmentManager().findFragmentById(R.id.customer_list_fragment) == null) {
							getActivity().finish();
						} else {
							setCustomer(null);
						}
					}
				})
				.setNegativeButton(android.R.string.no, null)
				.show();
	}
	
	/**
	 * Each query fetches one matching row only to test whether any exist. If both an order and a
	 * transaction exist, the message is the header, then " - orders" and " - transactions" lines,
	 * a blank line, and the question. If neither exists, it is just a newline followed by the
	 * question.
	 */
	private String getDeleteMessage() {
		String message = "";
		
		Order order = DBOrder.querySingle(getActivity(), "customer=?", new String[]{String.valueOf(customer.getId())}, null);
		Transaction transaction = DBTransaction.querySingle(getActivity(), "customer=?", new String[]{String.valueOf(customer.getId())}, null);
		
		if(order != null || transaction != null) {
			message = getString(R.string.dependencies_are_also_deleted) + ":\n\n";
		}
		
		if(order != null) message += " - " + getString(R.string.orders) + "\n";
		if(transaction != null) message += " - " + getString(R.string.transactions) + "\n";
		
		message += "\n" + getString(R.string.really_delete_this_customer);
		
		return message;
	}
	
	/* ****************************************************************************************************************
	 * SETTER for views
	* **************************************************************************************************************** */
	
	private void setNr(long nr) {
		this.nr.setText(String.valueOf(nr));
	}
	
	private void setName(String name) {
		this.name.setText(name);
	}
	
	private void setAddressAddition(String addressAddition) {
		this.addressAddition.setText(addressAddition);
	}
	
	private void setStreet(String street) {
		this.street.setText(street);
	}
	
	private void setZip(String zipCode) {
		this.zip.setText(zipCode);
	}
	
	private void setCity(String city) {
		this.city.setText(city);
	}
	
	private void setCountry(String country) {
		this.country.setText(country);
	}
	
	private void setPhone1(String phone) {
		this.phone1.setText(phone);
	}
	
	private void setPhone2(String phone2) {
		this.phone2.setText(phone2);
	}
	
	private void setFax(String fax) {
		this.fax.setText(fax);
	}
	
	private void setEmail(String email) {
		this.email.setText(email);
	}
	
	private void setWebsite(String website) {
		this.website.setText(website);
	}
	
	private void setTaxNr(String taxNr) {
		this.taxNr.setText(taxNr);
	}
	
	private void setFiscalCode(String fiscalCode) {
		this.fiscalCode.setText(fiscalCode);
	}
	
	private void setNote(String note) {
		this.note.setText(note);
	}
	
	private void setDiscount(float discount) {
		// Formatted with the price formatter, so the discount reads the same way prices do;
		// getDiscount parses it back through FormatHelper.
		this.discount.setText(FormatHelper.getFormattedPrice(discount));
	}
	
	private void setDiscountInPercent(boolean isInPercent) {
		this.discountInPercent.setChecked(isInPercent);
	}
	
	/* ****************************************************************************************************************
	 * GETTER for views
	* **************************************************************************************************************** */
	
	public long getNr() {
		try {
			// Empty, non-numeric or out-of-range text throws NumberFormatException and yields 0,
			// which isValid rejects.
			return Long.parseLong(nr.getText().toString());
		} catch(NumberFormatException e) {
			return 0;
		}
	}
	
	public String getName() {
		return name.getText().toString();
	}
	
	public String getAddressAddition() {
		return addressAddition.getText().toString();
	}
	
	public String getStreet() {
		return street.getText().toString();
	}
	
	public String getZip() {
		return zip.getText().toString();
	}
	
	public String getCity() {
		return city.getText().toString();
	}
	
	public String getCountry() {
		return country.getText().toString();
	}
	
	public String getPhone1() {
		return phone1.getText().toString();
	}
	
	public String getPhone2() {
		return phone2.getText().toString();
	}
	
	public String getFax() {
		return fax.getText().toString();
	}
	
	public String getEmail() {
		return email.getText().toString();
	}
	
	public String getWebsite() {
		return website.getText().toString();
	}
	
	public String getTaxNr() {
		return taxNr.getText().toString();
	}
	
	public String getFiscalCode() {
		return fiscalCode.getText().toString();
	}
	
	public String getNote() {
		return note.getText().toString();
	}
	
	private float getDiscount() {
		try {
			// A ParseException yields 0, so an unparsable discount is saved as no discount.
			return FormatHelper.parseFloat(discount.getText().toString());
		} catch(ParseException e) {
			return 0;
		}
	}
	
	private boolean isDiscountInPercent() {
		return discountInPercent.isChecked();
	}
}
