/*
 * Backs the header part of a purchase order form: order number, date, supplier details, delivery
 * type and cost, and a note. When the view is created it binds the widgets, loads the existing
 * order if the activity intent carries a positive purchaseOrderId, and attaches listeners; once
 * the activity exists it fills the fields either from that order or from defaults. The supplier
 * block can be filled from the stored order, from the supplier list picker's result, or by typing
 * a supplier number that is looked up in the database. The enclosing activity reads the entered
 * values through the public getters, and every delivery cost edit makes the products fragment
 * recompute its totals.
 */
package ch.huber.storagemanager.activities.purchaseorder.edit;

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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import ch.huber.storagemanager.R;
import ch.huber.storagemanager.activities.suppliers.list.SupplierListActivity;
import ch.huber.storagemanager.database.PurchaseOrderTable;
import ch.huber.storagemanager.database.models.PurchaseOrder;
import ch.huber.storagemanager.database.models.Supplier;
import ch.huber.storagemanager.helper.formats.FormatHelper;
import ch.huber.storagemanager.helper.tables.DBPurchaseOrder;
import ch.huber.storagemanager.helper.tables.DBSupplier;
import ch.huber.storagemanager.helper.views.DateTimePicker;
import ch.huber.storagemanager.settings.Settings;

import com.google.android.material.textfield.TextInputEditText;

import java.text.ParseException;

public class NewPurchaseOrderDataFragment extends Fragment {

    public static final String TAG = NewPurchaseOrderDataFragment.class.getSimpleName();
    /**
     * Request code that onActivityResult matches to recognise the supplier picker's result.
     */
    private static final int REQUEST_INTENT_CHOOSE_SUPPLIER = 1;

    //Views
    private DateTimePicker dateTimePicker;
    private TextInputEditText nr;
    private TextInputEditText date;
    private ImageView supplierChoose;
    private TextInputEditText supplierNr;
    private TextInputEditText supplierName;
    private TextInputEditText supplierAddressAddition;
    private TextInputEditText supplierStreet;
    private TextInputEditText supplierZip;
    private TextInputEditText supplierCity;
    private TextInputEditText supplierCountry;
    private TextView supplierNote;
    private TextInputEditText delivery;
    private TextInputEditText deliveryCost;
    private TextInputEditText note;

    //Text Watcher
    private TextWatcher supplierNrTextWatcher = new SupplierNrTextWatcher();

    //Values
    private PurchaseOrder purchaseOrder = null;


    /**
     * Order matters here: refViews must run before setListeners, because the listeners attach to
     * the found views. initPurchaseOrder loads the order now so that setValues in
     * onActivityCreated can read it.
     */
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ScrollView view = (ScrollView) inflater.inflate(R.layout.activity_new_purchaseorder_data, container, false);

        refViews(view);
        initPurchaseOrder();
        setListeners();

        return view;
    }

    /**
     * Filling the fields is deferred to this point and relies on purchaseOrder having been loaded
     * in onCreateView.
     */
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setValues();
    }

    private void refViews(ScrollView view) {
        nr = view.findViewById(R.id.new_purchaseorder_data_number);
        date = view.findViewById(R.id.new_purchaseorder_data_date);
        supplierChoose =  view.findViewById(R.id.new_purchaseorder_data_supplier_choose);
        supplierNr =  view.findViewById(R.id.new_purchaseorder_data_supplier_nr);
        supplierName =  view.findViewById(R.id.new_purchaseorder_data_supplier_name);
        supplierAddressAddition =  view.findViewById(R.id.new_purchaseorder_data_supplier_addressaddition);
        supplierStreet =  view.findViewById(R.id.new_purchaseorder_data_supplier_street);
        supplierZip =  view.findViewById(R.id.new_purchaseorder_data_supplier_zip);
        supplierCity =  view.findViewById(R.id.new_purchaseorder_data_supplier_city);
        supplierCountry =  view.findViewById(R.id.new_purchaseorder_data_supplier_country);
        supplierNote =  view.findViewById(R.id.new_purchaseorder_data_supplier_note);
        delivery =  view.findViewById(R.id.new_purchaseorder_data_delivery);
        deliveryCost =  view.findViewById(R.id.new_purchaseorder_data_delivery_cost);
        note =  view.findViewById(R.id.new_purchaseorder_data_note_edittext);
    }

    private void initPurchaseOrder() {
        // An absent extra yields 0, and any id of 0 or below leaves purchaseOrder null, so the
        // form opens in new mode.
        long purchaseOrderId = getPurchaseOrderIdFromIntent();
        if(purchaseOrderId > 0) {
            purchaseOrder = DBPurchaseOrder.querySingle(getActivity(), purchaseOrderId);
        }
    }

    private long getPurchaseOrderIdFromIntent() {
        return getActivity().getIntent().getLongExtra("purchaseOrderId", 0);
    }

    private void setListeners() {
        supplierChoose.setOnClickListener(new ButtonClicked());
        // Removing before adding keeps the same watcher instance from being registered twice on
        // the field.
        supplierNr.removeTextChangedListener(supplierNrTextWatcher);
        supplierNr.addTextChangedListener(supplierNrTextWatcher);
        deliveryCost.addTextChangedListener(new DeliveryCostTextWatcher());
    }

    private boolean isEditMode() {
        // A positive id is also required, so a load that returned null or an unsaved order falls
        // back to the default values.
        return purchaseOrder != null && purchaseOrder.getId() > 0;
    }

    private void setValues() {
        if(isEditMode())
            setExistValues();
        else
            setDefaultValues();
    }

    public void setDefaultValues() {
        //Nr
        PurchaseOrderTable purchaseOrderTable = new PurchaseOrderTable(getActivity());
        // Proposes the next number from the table; the user may change it, and getNr turns
        // unparsable text into 0.
        nr.setText(String.valueOf(purchaseOrderTable.getNextPurchaseorderNumber()));

        //Date
        dateTimePicker = new DateTimePicker(getActivity(), date, null);

        //Supplier
        setSupplierToView(null, false);

        //Delivery
        delivery.setText(Settings.getPurchaseorderDefaultDeliveryType(getActivity()));
        // Writing this text fires DeliveryCostTextWatcher, so totals are recomputed as soon as the
        // defaults are in place.
        deliveryCost.setText(FormatHelper.getFormattedPrice(0));

        //Note
        note.setText("");
    }

    public void setExistValues() {
        //Nr
        nr.setText(String.valueOf(purchaseOrder.getPurchaseorderNr()));

        //Date
        dateTimePicker = new DateTimePicker(getActivity(), date, null, purchaseOrder.getDate());

        //Supplier
        Supplier supplier = DBSupplier.querySingle(getActivity(), purchaseOrder.getSupplierId());
        // The supplier's current master record is shown first. Then the name and address fields
        // are overwritten with the copy stored on the order, so the order keeps the address it was
        // saved with. Only the supplier number and supplier note come from the master record. If
        // no supplier is found, those two stay blank.
        setSupplierToView(supplier, false);
        supplierName.setText(purchaseOrder.getSupplierName());
        supplierAddressAddition.setText(purchaseOrder.getSupplierAddressAddition());
        supplierStreet.setText(purchaseOrder.getSupplierStreet());
        supplierZip.setText(purchaseOrder.getSupplierZip());
        supplierCity.setText(purchaseOrder.getSupplierCity());
        supplierCountry.setText(purchaseOrder.getSupplierCountry());

        //Delivery
        delivery.setText(purchaseOrder.getDelivery());
        // As with the defaults, setting this text triggers a totals update in the products
        // fragment.
        deliveryCost.setText(FormatHelper.getFormattedPrice(purchaseOrder.getDeliveryCost()));

        //Note
        note.setText(purchaseOrder.getNote());
    }

    private void setSupplierToView(Supplier supplier, boolean fromTextWatcher) {
        // Called from the watcher, the number field is what the user is typing, so it is left
        // untouched. A null supplier clears every other supplier field to an empty string.
        if(!fromTextWatcher)
            setSupplierNrToViewWithoutListener(supplier != null ? String.valueOf(supplier.getSupplierNr()) : "");
        supplierName.setText(supplier != null ? supplier.getCompanyName() : "");
        supplierAddressAddition.setText(supplier != null ? supplier.getAddressAddition() : "");
        supplierStreet.setText(supplier != null ? supplier.getStreet() : "");
        supplierZip.setText(supplier != null ? supplier.getZipCode() : "");
        supplierCity.setText(supplier != null ? supplier.getCity() : "");
        supplierCountry.setText(supplier != null ? supplier.getCountry() : "");
        supplierNote.setText(supplier != null ? supplier.getAdditionalText() : "");
        // Must follow the note's setText, since visibility is derived from the note's current
        // text.
        setSupplierVisibility();
    }

    private void setSupplierNrToViewWithoutListener(String nr) {
        // Detaching the watcher keeps this programmatic write from starting a lookup. Otherwise,
        // writing "" would query supplier number 0, find nothing, and blank the fields that were
        // just filled.
        supplierNr.removeTextChangedListener(supplierNrTextWatcher);
        supplierNr.setText(nr);
        supplierNr.addTextChangedListener(supplierNrTextWatcher);
    }

    private void setSupplierVisibility() {
        // An empty note removes the view from the layout with GONE instead of leaving blank space.
        supplierNote.setVisibility(supplierNote.getText().toString().isEmpty() ? View.GONE : View.VISIBLE);
    }

    /**
     * Reacts to every change, including programmatic setText calls. It casts the host to
     * NewPurchaseOrderFragmentActivity, so this fragment only works inside that activity.
     */
    private class DeliveryCostTextWatcher implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        @Override
        public void afterTextChanged(Editable editable) {
            ((NewPurchaseOrderFragmentActivity) getActivity()).getProductsFragment().updateTotals();
        }
    }

    private class SupplierNrTextWatcher implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        @Override
        public void afterTextChanged(Editable editable) {
            // Runs a database lookup after each edit. Text that does not parse becomes 0 through
            // getSupplierNr. For example, typing "12" queries supplier_number "12"; with no match
            // the supplier is null, and the name, address and note are cleared while the typed
            // number stays.
            Supplier supplier = DBSupplier.querySingle(getActivity(), "supplier_number=?", new String[]{String.valueOf(getSupplierNr())}, null);
            setSupplierToView(supplier, true);
        }
    }

    private void launchPickSupplierActivity() {
        Intent intent = new Intent(getActivity(), SupplierListActivity.class);
        intent.putExtra("pickSupplier", true);
        // Started from the fragment, so the result is delivered to this fragment's
        // onActivityResult.
        startActivityForResult(intent, REQUEST_INTENT_CHOOSE_SUPPLIER);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == REQUEST_INTENT_CHOOSE_SUPPLIER)
            handleChooseSupplierIntent(requestCode, resultCode, data);
    }

    private void handleChooseSupplierIntent(int requestCode, int resultCode, Intent data) {
        // Any result other than OK, such as a cancelled pick, leaves the current supplier fields
        // unchanged. A missing supplierId extra is read as 0.
        if(resultCode == Activity.RESULT_OK){
            long supplierId = data.getLongExtra("supplierId", 0);
            Supplier supplier = DBSupplier.querySingle(getActivity(), supplierId);
            // Passing false also writes the picked supplier's number, without triggering a second
            // lookup through the watcher.
            setSupplierToView(supplier, false);
        }
    }

    private class ButtonClicked implements View.OnClickListener {

        public void onClick(View v) {
            // The id is checked even though this listener is only attached to the supplier choose
            // icon.
            if(v.getId() == R.id.new_purchaseorder_data_supplier_choose) {
                launchPickSupplierActivity();
            }
        }
    }

    /**
     * Empty or non-numeric text returns 0; for example, both "" and "A12" give 0.
     */
    public long getNr() {
        try {
            return Long.parseLong(nr.getText().toString());
        } catch (NumberFormatException ex) {
            return 0;
        }
    }

    /**
     * Null until setValues has run in onActivityCreated.
     */
    public DateTimePicker getDateTimePicker() {
        return dateTimePicker;
    }

    /**
     * Same fallback as getNr: unparsable text, including an empty field, yields 0, which the
     * watcher then uses as the lookup key.
     */
    public long getSupplierNr() {
        try {
            return Long.parseLong(supplierNr.getText().toString());
        } catch (NumberFormatException ex) {
            return 0;
        }
    }

    public String getSupplierName() {
        return supplierName.getText().toString();
    }

    public String getSupplierAddressAddition() {
        return supplierAddressAddition.getText().toString();
    }

    public String getSupplierStreet() {
        return supplierStreet.getText().toString();
    }

    public String getSupplierZip() {
        return supplierZip.getText().toString();
    }

    public String getSupplierCity() {
        return supplierCity.getText().toString();
    }

    public String getSupplierCountry() {
        return supplierCountry.getText().toString();
    }

    public String getDelivery() {
        return delivery.getText().toString();
    }

    /**
     * Parsing goes through FormatHelper, which can read the formatted price text it wrote. Text it
     * cannot parse counts as a cost of 0.0f.
     */
    public float getDeliveryCost() {
        try {
            return FormatHelper.parseFloat(deliveryCost.getText().toString());
        } catch (ParseException e) {
            return 0.0f;
        }
    }

    public String getNote() {
        return note.getText().toString();
    }
}
