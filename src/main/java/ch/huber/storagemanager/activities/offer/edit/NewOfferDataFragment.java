/*
 * Fragment for the header data of an offer: number, date, customer address, delivery and note.
 * onCreateView binds the views, loads the offer named by the host intent's "offerId" extra and
 * attaches listeners. onActivityCreated then fills the fields, either from that offer or with
 * defaults. Typing a customer number or picking a customer from the list copies that customer's
 * address into the fields, and the number field is written with its watcher detached so the lookup
 * does not run twice. The public getters read the fields back for the hosting activity, giving 0
 * where a number cannot be parsed, and editing the delivery cost makes the products fragment
 * recompute its totals.
 */
package ch.huber.storagemanager.activities.offer.edit;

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
import ch.huber.storagemanager.database.OfferTable;
import ch.huber.storagemanager.database.models.Customer;
import ch.huber.storagemanager.database.models.Offer;
import ch.huber.storagemanager.helper.formats.FormatHelper;
import ch.huber.storagemanager.helper.tables.DBCustomer;
import ch.huber.storagemanager.helper.tables.DBOffer;
import ch.huber.storagemanager.helper.views.DateTimePicker;
import ch.huber.storagemanager.settings.Settings;

import com.google.android.material.textfield.TextInputEditText;

import java.text.ParseException;

public class NewOfferDataFragment extends Fragment {

    public static final String TAG = NewOfferDataFragment.class.getSimpleName();

    /**
     * Request code that onActivityResult checks to route the customer-list result to
     * handleChooseCustomerIntent.
     */
    private static final int REQUEST_INTENT_CHOOSE_CUSTOMER = 1;

    /**
     * Created only in setDefaultValues or setExistOfferValues, so it stays null until setValues
     * has run and getDateTimePicker returns it as it is.
     */
    private DateTimePicker dateTimePicker;

    private TextInputEditText nr;
    private TextInputEditText date;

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
     * Stays null when the intent carries no positive "offerId" or the query finds nothing, which
     * makes isEditMode false and sends setValues down the default path.
     */
    private Offer offer = null;
    /**
     * A single shared instance, so the same object can be removed and re-added around programmatic
     * setText calls.
     */
    private TextWatcher customerNrTextWatcher = new CustomerNrTextWatcher();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The views must be bound before initOffer and setListeners, because setListeners attaches
        // watchers to these fields.
        ScrollView view = (ScrollView) inflater.inflate(R.layout.activity_new_offer_data, container, false);
        refViews(view);
        initOffer();
        setListeners();
        return view;
    }

    /**
     * Fields are filled after setListeners has run, so the delivery cost text set here already
     * fires DeliveryCostTextWatcher, while the customer number is written with its watcher
     * detached.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setValues();
    }

    private void refViews(View view) {
        nr = (TextInputEditText) view.findViewById(R.id.new_offer_data_number);
        date = (TextInputEditText) view.findViewById(R.id.new_offer_data_date);
        customerChoose = (ImageView) view.findViewById(R.id.new_offer_data_customer_choose);
        customerNr = (TextInputEditText) view.findViewById(R.id.new_offer_data_customer_nr);
        customerName = (TextInputEditText) view.findViewById(R.id.new_offer_data_customer_name);
        customerAddressAddition = (TextInputEditText) view.findViewById(R.id.new_offer_data_customer_addressaddition);
        customerStreet = (TextInputEditText) view.findViewById(R.id.new_offer_data_customer_street);
        customerZip = (TextInputEditText) view.findViewById(R.id.new_offer_data_customer_zip);
        customerCity = (TextInputEditText) view.findViewById(R.id.new_offer_data_customer_city);
        customerCountry = (TextInputEditText) view.findViewById(R.id.new_offer_data_customer_country);
        customerNote = (TextView) view.findViewById(R.id.new_offer_data_customer_note);
        delivery = (TextInputEditText) view.findViewById(R.id.new_offer_data_delivery);
        deliveryCost = (TextInputEditText) view.findViewById(R.id.new_offer_data_delivery_cost);
        note = (TextInputEditText) view.findViewById(R.id.new_offer_data_note_edittext);
    }

    /**
     * A missing extra reads as 0 and skips the query, leaving offer null.
     */
    private void initOffer() {
        long offerId = getOfferIdFromIntent();
        if (offerId > 0) {
            offer = DBOffer.querySingle(getActivity(), offerId);
        }
    }

    private long getOfferIdFromIntent() {
        return getActivity().getIntent().getLongExtra("offerId", 0);
    }

    private void setListeners() {
        customerChoose.setOnClickListener(new ButtonClicked());

        // Removing before adding keeps only one registration of the shared watcher if setListeners
        // runs again on the same view.
        customerNr.removeTextChangedListener(customerNrTextWatcher);
        customerNr.addTextChangedListener(customerNrTextWatcher);

        deliveryCost.addTextChangedListener(new DeliveryCostTextWatcher());
    }

    /**
     * Needs both a loaded offer and a positive id, so an offer object that was never stored still
     * counts as new.
     */
    private boolean isEditMode() {
        return offer != null && offer.getId() > 0;
    }

    public void setValues() {
        if (isEditMode()) {
            setExistOfferValues();
        } else {
            setDefaultValues();
        }
    }

    /**
     * Public so the activity can reset the form after saving a new offer; the number comes from
     * OfferTable.getNextOfferNumber, the date picker gets no existing date, and
     * setCustomerToView(null, false) empties the customer number and address fields and hides the
     * note.
     */
    public void setDefaultValues() {
        nr.setText(String.valueOf(new OfferTable(getActivity()).getNextOfferNumber()));
        dateTimePicker = new DateTimePicker(getActivity(), date, null);
        setCustomerToView(null, false);
        delivery.setText(Settings.getOfferDefaultDeliveryType(getActivity()));
        deliveryCost.setText(FormatHelper.getFormattedPrice(0.0F));
        note.setText("");
    }

    public void setExistOfferValues() {
        nr.setText(String.valueOf(offer.getOfferNr()));

        dateTimePicker = new DateTimePicker(getActivity(), date, null, offer.getDate());

        //customer
        setCustomerToView(DBCustomer.querySingle(getActivity(), offer.getCustomerId()), false);

        // These overwrite the address that setCustomerToView just loaded from the customer record,
        // so the form shows the address stored with the offer, while the customer number and
        // customer note come from the customer table.
        customerName.setText(offer.getCustomerName());
        customerAddressAddition.setText(offer.getCustomerAddressAddition());
        customerStreet.setText(offer.getCustomerStreet());
        customerZip.setText(offer.getCustomerZip());
        customerCity.setText(offer.getCustomerCity());
        customerCountry.setText(offer.getCustomerCountry());

        delivery.setText(offer.getDelivery());
        deliveryCost.setText(FormatHelper.getFormattedPrice(offer.getDeliveryCost()));
        note.setText(offer.getNote());
    }

    /**
     * When the number watcher is the caller, the number field is left alone: for example, typing
     * "12" with no matching customer gives a null customer, and rewriting the field would replace
     * the typed "12" with "".
     */
    private void setCustomerToView(Customer customer, boolean byCustomerNrTextWatcher) {
        if (!byCustomerNrTextWatcher) {
            setCustomerNrToViewWithoutListener(customer != null ? String.valueOf(customer.getCustomerNr()) : "");
        }

        // A null customer clears each field to an empty string.
        customerName.setText(customer != null ? customer.getCompanyName() : "");
        customerAddressAddition.setText(customer != null ? customer.getAddressAddition() : "");
        customerStreet.setText(customer != null ? customer.getStreet() : "");
        customerZip.setText(customer != null ? customer.getZipCode() : "");
        customerCity.setText(customer != null ? customer.getCity() : "");
        customerCountry.setText(customer != null ? customer.getCountry() : "");
        customerNote.setText(customer != null ? customer.getAdditionalText() : "");

        setCustomerVisibility();
    }

    /**
     * Detaching the watcher for this one setText stops afterTextChanged from querying again and
     * reloading the fields.
     */
    private void setCustomerNrToViewWithoutListener(String customerNr) {
        this.customerNr.removeTextChangedListener(customerNrTextWatcher);
        this.customerNr.setText(customerNr);
        this.customerNr.addTextChangedListener(customerNrTextWatcher);
    }

    private void setCustomerVisibility() {
        // The note row is hidden whenever the text is empty, which includes the case of no
        // customer.
        customerNote.setVisibility(customerNote.getText().toString().isEmpty() ? View.GONE : View.VISIBLE);
    }

    /**
     * Starts the customer list with the "pickCustomer" extra; the chosen customer comes back
     * through onActivityResult under REQUEST_INTENT_CHOOSE_CUSTOMER.
     */
    private void launchPickCustomerActivity() {
        Intent intent = new Intent(getActivity(), CustomerListActivity.class);
        intent.putExtra("pickCustomer", true);
        startActivityForResult(intent, REQUEST_INTENT_CHOOSE_CUSTOMER);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_INTENT_CHOOSE_CUSTOMER) {
            handleChooseCustomerIntent(requestCode, resultCode, data);
        }
    }

    /**
     * Only RESULT_OK is handled, so a cancelled pick leaves the fields as they were; passing false
     * writes the new number with the watcher detached.
     */
    private void handleChooseCustomerIntent(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            long customerId = data.getLongExtra("customerId", 0);
            setCustomerToView(DBCustomer.querySingle(getActivity(), customerId), false);
        }
    }

    /**
     * Empty or non-numeric text yields 0, which the activity's isValid rejects as an invalid
     * number.
     */
    public long getNr() {
        try {
            return Long.parseLong(nr.getText().toString());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public DateTimePicker getDateTimePicker() {
        return dateTimePicker;
    }

    /**
     * Returns 0 for empty or non-numeric text; the activity treats a value above 0 as a sign that
     * the form was changed.
     */
    public long getCustomerNr() {
        try {
            return Long.parseLong(customerNr.getText().toString());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public String getCustomerName() {
        return customerName.getText().toString();
    }

    public String getCustomerAddressAddition() {
        return customerAddressAddition.getText().toString();
    }

    public String getCustomerStreet() {
        return customerStreet.getText().toString();
    }

    public String getCustomerZip() {
        return customerZip.getText().toString();
    }

    public String getCustomerCity() {
        return customerCity.getText().toString();
    }

    public String getCustomerCountry() {
        return customerCountry.getText().toString();
    }

    public String getDelivery() {
        return delivery.getText().toString();
    }

    /**
     * Parsed with FormatHelper.parseFloat, the counterpart of the getFormattedPrice text written
     * into this field; unparsable text counts as 0.
     */
    public float getDeliveryCost() {
        try {
            return FormatHelper.parseFloat(deliveryCost.getText().toString());
        } catch (ParseException e) {
            return 0;
        }
    }

    public String getNote() {
        return note.getText().toString();
    }

    private class CustomerNrTextWatcher implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Runs on every edit, so typing "12" first queries customer number 1 and then 12;
            // non-numeric text makes getCustomerNr return 0, so the query looks for number 0.
            Customer customer = DBCustomer.querySingle(getActivity(),
                    "customer_number = ?", new String[]{String.valueOf(getCustomerNr())}, null
            );
            // Passing true keeps the user's typed text in the number field while the other fields
            // follow the lookup.
            setCustomerToView(customer, true);
        }
    }

    private class DeliveryCostTextWatcher implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // The cast means this fragment works only inside NewOfferFragmentActivity.
            NewOfferFragmentActivity activity = (NewOfferFragmentActivity) getActivity();
            activity.getProductsFragment().updateTotals();
        }
    }

    private class ButtonClicked implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.new_offer_data_customer_choose) {
                launchPickCustomerActivity();
            }
        }
    }
}
