/*
 * Collects the header data of an order (number, date, customer address, delivery and note) inside
 * the order editing activity. When the view is created it binds the fields, loads an existing
 * order if the host intent carries a positive "orderId", and attaches listeners. Once the activity
 * exists it fills the fields from that order or with defaults, then overlays values from an offer
 * named by "offerId" when one is found. Customer fields are filled either by picking from
 * CustomerListActivity or by typing a customer number, which triggers a lookup on every edit. The
 * host reads the entered values back through the public getters, and delivery cost edits make its
 * products fragment recompute totals.
 */
package ch.huber.storagemanager.activities.order.edit;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import ch.huber.storagemanager.R;
import ch.huber.storagemanager.activities.customers.list.CustomerListActivity;
import ch.huber.storagemanager.database.OrderTable;
import ch.huber.storagemanager.database.models.Customer;
import ch.huber.storagemanager.database.models.Offer;
import ch.huber.storagemanager.database.models.Order;
import ch.huber.storagemanager.helper.formats.FormatHelper;
import ch.huber.storagemanager.helper.tables.DBCustomer;
import ch.huber.storagemanager.helper.tables.DBOffer;
import ch.huber.storagemanager.helper.tables.DBOrder;
import ch.huber.storagemanager.helper.views.DateTimePicker;
import ch.huber.storagemanager.settings.Settings;

import com.google.android.material.textfield.TextInputEditText;

import java.text.ParseException;

public class NewOrderDataFragment extends Fragment {

    public static final String TAG = NewOrderDataFragment.class.getSimpleName();

    /**
     * Stays null for a new order; initOrder sets it only when the intent carries a positive id.
     */
    private Order order = null;

    /**
     * Request code that lets onActivityResult tell the customer pick result apart from other
     * results.
     */
    private static final int REQUEST_INTENT_CHOOSE_CUSTOMER = 1;

    private TextInputEditText nr;
    private TextInputEditText date;
    /**
     * Created in setDefaultValues or setExistOrderValues, so it is null until onActivityCreated
     * has run setValues.
     */
    private DateTimePicker dateTimePicker;
    private ImageView customerChoose;
    private TextInputEditText customerNr;
    private TextInputEditText customerName;
    private TextInputEditText customerAddressAddition;
    private TextInputEditText customerStreet;
    private TextInputEditText customerZip;
    private TextInputEditText customerCity;
    private TextInputEditText customerCountry;
    private TextView customerNote;
    private TextInputEditText delivery;
    private TextInputEditText deliveryCost;
    private TextInputEditText note;

    /**
     * One shared instance, so setCustomerNrToViewWithoutListener can detach and reattach exactly
     * this watcher by identity.
     */
    private TextWatcher customerNrTextWatcher = new CustomerNrTextWatcher();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ScrollView view = (ScrollView) inflater.inflate(R.layout.activity_new_order_data, container, false);
        // Views must be bound before setListeners attaches to them; initOrder runs here so that
        // setValues in onActivityCreated can already decide between edit and new mode.
        refViews(view);
        initOrder();
        setListeners();
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setValues();
        // Runs after setValues, so offer data overwrites the customer, delivery and note fields
        // but keeps the order number and date chosen there.
        setValuesFromOffer();
    }

    private void refViews(View view) {
        this.nr = view.findViewById(R.id.new_order_data_number_edittext);
        this.date = view.findViewById(R.id.new_order_data_date);
        this.customerChoose = view.findViewById(R.id.new_order_data_customer_choose);
        this.customerNr = view.findViewById(R.id.new_order_data_customer_nr);
        this.customerName = view.findViewById(R.id.new_order_data_customer_name);
        this.customerAddressAddition = view.findViewById(R.id.new_order_data_customer_addressaddition);
        this.customerStreet = view.findViewById(R.id.new_order_data_customer_street);
        this.customerZip = view.findViewById(R.id.new_order_data_customer_zip);
        this.customerCity = view.findViewById(R.id.new_order_data_customer_city);
        this.customerCountry = view.findViewById(R.id.new_order_data_customer_country);
        this.customerNote = view.findViewById(R.id.new_order_data_customer_note);
        this.delivery = view.findViewById(R.id.new_order_data_delivery);
        this.deliveryCost = view.findViewById(R.id.new_order_data_delivery_cost);
        this.note = view.findViewById(R.id.new_order_data_note_edittext);
    }

    private void initOrder() {
        long orderId = getOrderIdFromIntent();
        // A missing extra reads as 0, so only a positive id triggers a database query.
        if (orderId > 0) {
            this.order = DBOrder.querySingle(getActivity(), orderId);
        }
    }

    private long getOrderIdFromIntent() {
        return getActivity().getIntent().getLongExtra("orderId", 0L);
    }

    private long getOfferIdFromIntent() {
        return getActivity().getIntent().getLongExtra("offerId", 0L);
    }

    private void setListeners() {
        this.customerChoose.setOnClickListener(new ButtonClicked());
        // Removing first keeps at most one registration of this watcher on the field if
        // setListeners runs again.
        this.customerNr.removeTextChangedListener(this.customerNrTextWatcher);
        this.customerNr.addTextChangedListener(this.customerNrTextWatcher);
        this.deliveryCost.addTextChangedListener(new DeliveryCostTextWatcher());
    }

    private boolean isEditMode() {
        // Edit mode needs both a loaded order and a positive id, so an order object with id 0 is
        // still treated as new.
        return this.order != null && this.order.getId() > 0;
    }

    public void setValues() {
        if (isEditMode()) {
            this.setExistOrderValues();
        } else {
            this.setDefaultValues();
        }
    }

    /**
     * Prepares a new order: the next free order number, a picker on the date field, blank customer
     * fields, the configured default delivery type, a formatted zero delivery cost and an empty
     * note. The customer is cleared with setCustomerToView(null, false), so the number field is
     * emptied without starting a lookup.
     */
    public void setDefaultValues() {
        this.nr.setText(String.valueOf(new OrderTable(getActivity()).getNextOrderNumber()));
        this.dateTimePicker = new DateTimePicker(getActivity(), this.date, null);

        // customer
        this.setCustomerToView(null, false);
        this.delivery.setText(Settings.getOrderDefaultDeliveryType(getActivity()));
        this.deliveryCost.setText(FormatHelper.getFormattedPrice(0.0F));
        this.note.setText("");
    }

    public void setExistOrderValues() {
        nr.setText(String.valueOf(this.order.getOrderNr()));
        // Passes the saved date so the picker starts from the order's own date instead of the
        // picker's default.
        this.dateTimePicker = new DateTimePicker(getActivity(), this.date, null, this.order.getDate());

        //customer
        this.setCustomerToView(DBCustomer.querySingle(getActivity(), this.order.getCustomerId()), false);
        // The customer record fills the number and note first; the address copies stored with the
        // order then overwrite the rest. The order therefore shows the address it was saved with,
        // even if the customer record has changed since.
        this.customerName.setText(this.order.getCustomerName());
        this.customerAddressAddition.setText(this.order.getCustomerAddressAddition());
        this.customerStreet.setText(this.order.getCustomerStreet());
        this.customerZip.setText(this.order.getCustomerZip());
        this.customerCity.setText(this.order.getCustomerCity());
        this.customerCountry.setText(this.order.getCustomerCountry());

        this.delivery.setText(this.order.getDelivery());
        this.deliveryCost.setText(FormatHelper.getFormattedPrice(this.order.getDeliveryCost()));
        this.note.setText(this.order.getNote());
    }

    private void setValuesFromOffer() {
        // With no "offerId" extra the lookup uses id 0; the fields change only when an offer comes
        // back.
        Offer offer = DBOffer.querySingle(getActivity(), getOfferIdFromIntent());
        if (offer != null) {
            this.setCustomerToView(DBCustomer.querySingle(getActivity(), offer.getCustomerId()), false);
            this.customerName.setText(offer.getCustomerName());
            this.customerAddressAddition.setText(offer.getCustomerAddressAddition());
            this.customerStreet.setText(offer.getCustomerStreet());
            this.customerZip.setText(offer.getCustomerZip());
            this.customerCity.setText(offer.getCustomerCity());
            this.customerCountry.setText(offer.getCustomerCountry());

            this.delivery.setText(offer.getDelivery());
            this.deliveryCost.setText(FormatHelper.getFormattedPrice(offer.getDeliveryCost()));
            this.note.setText(offer.getNote());
        }
    }

    /**
     * writtenByHand is true when the user typed the number, so the typed text is left alone and
     * not replaced. A null customer blanks every other customer field and hides the note.
     */
    private void setCustomerToView(Customer customer, boolean writtenByHand) {
        if (!writtenByHand) {
            // Written through the detaching helper so that filling the number does not fire
            // another lookup.
            this.setCustomerNrToViewWithoutListener(customer != null ? customer.getCustomerNr() + "" : "");
        }
        this.customerName.setText(customer != null ? customer.getCompanyName() : "");
        this.customerAddressAddition.setText(customer != null ? customer.getAddressAddition() : "");
        this.customerStreet.setText(customer != null ? customer.getStreet() : "");
        this.customerZip.setText(customer != null ? customer.getZipCode() : "");
        this.customerCity.setText(customer != null ? customer.getCity() : "");
        this.customerCountry.setText(customer != null ? customer.getCountry() : "");
        this.customerNote.setText(customer != null ? customer.getAdditionalText() : "");
        setCustomerVisibility();
    }

    private void setCustomerNrToViewWithoutListener(String customerNr) {
        // Without detaching, setText would reach afterTextChanged, which calls setCustomerToView
        // and queries the database again.
        this.customerNr.removeTextChangedListener(this.customerNrTextWatcher);
        this.customerNr.setText(customerNr);
        this.customerNr.addTextChangedListener(this.customerNrTextWatcher);
    }

    private void setCustomerVisibility() {
        // Hides the customer note line entirely when the customer has no additional text.
        this.customerNote.setVisibility(
                this.customerNote.getText().toString().isEmpty() ? View.GONE : View.VISIBLE
        );
    }

    private void launchPickCustomerActivity() {
        Intent intent = new Intent(getActivity(), CustomerListActivity.class);
        intent.putExtra("pickCustomer", true);
        // Started from the fragment, so the result comes back to this fragment's onActivityResult.
        startActivityForResult(intent, REQUEST_INTENT_CHOOSE_CUSTOMER);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_INTENT_CHOOSE_CUSTOMER) {
            handleChooseCustomerIntent(requestCode, resultCode, data);
        }
    }

    private void handleChooseCustomerIntent(int requestCode, int resultCode, Intent data) {
        // A cancelled pick leaves every customer field as it was.
        if (resultCode == Activity.RESULT_OK) {
            long customerId = data.getLongExtra("customerId", 0);
            Customer customer = DBCustomer.querySingle(getActivity(), customerId);
            setCustomerToView(customer, false);
        }
    }

    /**
     * Text that does not parse as a long yields 0; for example "" or "12a" both give 0.
     */
    public long getNr() {
        try {
            return Long.parseLong(nr.getText().toString());
        } catch (NumberFormatException ex) {
            return 0;
        }
    }

    public DateTimePicker getDateTimePicker() {
        return this.dateTimePicker;
    }

    /**
     * An empty or non-numeric customer number gives 0, and the watcher then searches for customer
     * number "0".
     */
    public long getCustomerNr() {
        try {
            return Long.parseLong(customerNr.getText().toString());
        } catch (NumberFormatException ex) {
            return 0;
        }
    }

    public String getCustomerName() {
        return this.customerName.getText().toString();
    }

    public String getCustomerAddressAddition() {
        return this.customerAddressAddition.getText().toString();
    }

    public String getCustomerStreet() {
        return this.customerStreet.getText().toString();
    }

    public String getCustomerZip() {
        return this.customerZip.getText().toString();
    }

    public String getCustomerCity() {
        return this.customerCity.getText().toString();
    }

    public String getCustomerCountry() {
        return this.customerCountry.getText().toString();
    }

    public String getDelivery() {
        return this.delivery.getText().toString();
    }

    /**
     * Parsing goes through FormatHelper, so the field is read in the same format getFormattedPrice
     * writes; unparsable text counts as 0.
     */
    public float getDeliveryCost() {
        try {
            return FormatHelper.parseFloat(this.deliveryCost.getText().toString());
        } catch (ParseException ex) {
            return 0;
        }
    }

    public String getNote() {
        return note.getText().toString();
    }

    private class ButtonClicked implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Only the customer choose icon uses this listener, but the id check keeps other views
            // from launching the picker.
            if (v.getId() == R.id.new_order_data_customer_choose) {
                launchPickCustomerActivity();
            }
        }
    }

    private class DeliveryCostTextWatcher implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        /**
         * This also fires on setText calls made by setValues and setValuesFromOffer, not only on
         * user input, and it requires the host activity to be a NewOrderFragmentActivity.
         */
        @Override
        public void afterTextChanged(Editable s) {
            ((NewOrderFragmentActivity) getActivity()).getProductsFragment().updateTotals();
        }
    }

    private class CustomerNrTextWatcher implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // not needed
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // not needed
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Every edit queries by the parsed number; when no customer matches, the other fields
            // are cleared but the typed number stays in place.
            Customer customer = DBCustomer.querySingle(getActivity(),
                    "customer_number = ?", new String[] { getCustomerNr() + ""}, null);
            setCustomerToView(customer, true);
        }
    }
}
