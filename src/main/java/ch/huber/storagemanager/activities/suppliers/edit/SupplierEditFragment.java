/*
 * Shows one supplier in a form, either to create it or to edit it. The form is in edit mode when
 * the held supplier's id is above 0. The supplier comes from the "supplierId" intent extra when
 * the view is built, and the activity can replace it through setSupplier. The options menu saves,
 * deletes or toggles the archive flag, with checks for required name, a positive unique number and
 * a free-version limit. After saving or deleting, it closes the activity when no supplier list
 * fragment is in the layout; otherwise it resets the form to a blank new supplier. Edit mode also
 * shows buttons that dial, mail or browse using the field contents, and links to the supplier's
 * purchase orders and transactions.
 */
package ch.huber.storagemanager.activities.suppliers.edit;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import ch.huber.storagemanager.R;
import ch.huber.storagemanager.activities.purchaseorder.list.PurchaseOrderListActivity;
import ch.huber.storagemanager.activities.transactions.TransactionListActivity;
import ch.huber.storagemanager.database.SupplierTable;
import ch.huber.storagemanager.database.models.PurchaseOrder;
import ch.huber.storagemanager.database.models.Supplier;
import ch.huber.storagemanager.database.models.Transaction;
import ch.huber.storagemanager.dialogs.Dialogs;
import ch.huber.storagemanager.helper.intents.IntentHelper;
import ch.huber.storagemanager.helper.tables.DBPurchaseOrder;
import ch.huber.storagemanager.helper.tables.DBSupplier;
import ch.huber.storagemanager.helper.tables.DBTransaction;
import ch.huber.storagemanager.helper.toasts.ToastHelper;
import ch.huber.storagemanager.helper.versions.VersionHelper;

import com.google.android.material.textfield.TextInputEditText;
import com.yarolegovich.lovelydialog.LovelyStandardDialog;

@SuppressWarnings("FieldCanBeLocal")
public class SupplierEditFragment extends Fragment{

    /**
     * The model behind the form. After setSupplier it is never null, and isEditMode, save, archive
     * and delete all read its id.
     */
    private Supplier supplier;

    private LinearLayout imageViewsContainer;
    private ImageView showPurchaseorders;
    private ImageView showTransactions;

    private TextInputEditText
            nr, name, addressAddition, street, zip, city,
            country, phone1, phone2, fax, email,
            website, taxNr, fiscalCode, note;
    private ImageButton
            phone1Button, phone2Button, faxButton, emailButton, websiteButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_supplier_edit, container, false);
        initViews(view);
        return view;
    }

    /**
     * Views must be looked up before the listeners are attached and before setSupplier writes into
     * them. setSupplier already calls setVisibility, so the last call repeats that work.
     */
    private void initViews(View view){
        refViews(view);
        setListeners();
        setSupplier(DBSupplier.querySingle(getActivity(), getSupplierIdFromIntent()));
        setVisibility();
    }

    private long getSupplierIdFromIntent(){
        return getActivity().getIntent().getLongExtra("supplierId", 0);
    }

    private void refViews(View view) {
        imageViewsContainer = view.findViewById(R.id.new_supplier_imageviews_container_linearlayout);
        showPurchaseorders =  view.findViewById(R.id.new_supplier_imageviews_purchaseorders_imageview);
        showTransactions =  view.findViewById(R.id.new_supplier_imageviews_transactions_imageview);
        nr = view.findViewById(R.id.new_supplier_number_edittext);
        name = view.findViewById(R.id.new_supplier_name_edittext);
        addressAddition =  view.findViewById(R.id.new_supplier_address_addition_edittext);
        street = view.findViewById(R.id.new_supplier_street_edittext);
        zip =  view.findViewById(R.id.new_supplier_zip_edittext);
        city = view.findViewById(R.id.new_supplier_city_edittext);
        country =  view.findViewById(R.id.new_supplier_country_edittext);
        phone1 =  view.findViewById(R.id.new_supplier_phone1_edittext);
        phone1Button = view.findViewById(R.id.new_supplier_phone1_button);
        phone2 =  view.findViewById(R.id.new_supplier_phone2_edittext);
        phone2Button = view.findViewById(R.id.new_supplier_phone2_button);
        fax =  view.findViewById(R.id.new_supplier_fax_edittext);
        faxButton = view.findViewById(R.id.new_supplier_fax_button);
        email = view.findViewById(R.id.new_supplier_email_edittext);
        emailButton = view.findViewById(R.id.new_supplier_email_button);
        website =  view.findViewById(R.id.new_supplier_website_edittext);
        websiteButton = view.findViewById(R.id.new_supplier_website_button);
        taxNr =  view.findViewById(R.id.new_supplier_tax_edittext);
        fiscalCode =  view.findViewById(R.id.new_supplier_fiscalcode_edittext);
        note =  view.findViewById(R.id.new_supplier_additionaltext_edittext);
    }

    private void setListeners() {
        showPurchaseorders.setOnClickListener(new ItemClicked());
        showTransactions.setOnClickListener(new ItemClicked());
        phone1Button.setOnClickListener(new ButtonClicked());
        phone2Button.setOnClickListener(new ButtonClicked());
        faxButton.setOnClickListener(new ButtonClicked());
        emailButton.setOnClickListener(new ButtonClicked());
        websiteButton.setOnClickListener(new ButtonClicked());
    }

    private void setVisibility() {
        if (isEditMode()) {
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

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this flag, onCreateOptionsMenu and onOptionsItemSelected are not called for this
        // fragment.
        setHasOptionsMenu(true);
    }

    //----------------> ItemClicked <----------------
    private class ItemClicked implements View.OnClickListener{
        @Override
        public void onClick(View v) {
            // One listener instance is attached per view; the view id decides which list opens.
            switch(v.getId()){
                case R.id.new_supplier_imageviews_purchaseorders_imageview:
                    launchPurchaseOrderListActivity();
                    break;
                case R.id.new_supplier_imageviews_transactions_imageview:
                    launchTransactionsListActivity();
                    break;
            }
        }
    }

    private void launchPurchaseOrderListActivity(){
        Intent intent = new Intent(getActivity(), PurchaseOrderListActivity.class);
        // The list screens receive the supplier's id under the same "supplierId" key that this
        // screen reads.
        intent.putExtra("supplierId", supplier.getId());
        startActivity(intent);
    }

    private void launchTransactionsListActivity(){
        Intent intent = new Intent(getActivity(), TransactionListActivity.class);
        intent.putExtra("supplierId", supplier.getId());
        startActivity(intent);
    }

    private class ButtonClicked implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.new_supplier_phone1_button:
                    // An empty field does nothing, so no intent is launched without a target. The
                    // same guard applies to each case below.
                    if (!getPhone1().isEmpty())
                        IntentHelper.launchPhoneIntent(getActivity(), getPhone1());
                    break;
                case R.id.new_supplier_phone2_button:
                    if (!getPhone2().isEmpty())
                        IntentHelper.launchPhoneIntent(getActivity(), getPhone2());
                    break;
                case R.id.new_supplier_fax_button:
                    if (!getFax().isEmpty())
                        IntentHelper.launchPhoneIntent(getActivity(), getFax());
                    break;
                case R.id.new_supplier_email_button:
                    if (!getEmail().isEmpty())
                        IntentHelper.launchEmailIntent(getActivity(), getEmail(), "", "");
                    break;
                case R.id.new_supplier_website_button:
                    if (!getWebsite().isEmpty())
                        IntentHelper.launchWebBrowserIntent(getActivity(), getWebsite());
                    break;
            }
        }
    }

    //----------------> Getter and Setter <----------------
    public void setSupplier(Supplier supplier){
        // A null argument stands for "start a new supplier" and gets a fresh Supplier in its
        // place.
        if(supplier != null){
            this.supplier = supplier;
        }else{
            this.supplier = getNewSupplier();
        }
        // fillSupplierToView reads this.supplier rather than its parameter, so a null argument
        // still shows the fresh supplier chosen above.
        fillSupplierToView(supplier);
        setVisibility();
        // This re-runs onCreateOptionsMenu, so the delete and archive items follow the new edit
        // mode.
        getActivity().invalidateOptionsMenu();
    }

    /**
     * Fetches by id straight from the database and does not change the held supplier.
     */
    public Supplier getSupplier(Long id) throws NullPointerException{
        return DBSupplier.querySingle(getActivity(), id);
    }

    public Supplier getNewSupplier(){
        return new Supplier();
    }

    private void fillSupplierToView(Supplier supplier){
        // A new supplier is offered the next number from the supplier table instead of its model
        // value.
        if(isEditMode())
            setNr(this.supplier.getSupplierNr());
        else
            setNr(new SupplierTable(getActivity()).getNextSupplierNumber());
        setName(this.supplier.getCompanyName());
        setAddressAddition(this.supplier.getAddressAddition());
        setStreet(this.supplier.getStreet());
        setZip(this.supplier.getZipCode());
        setCity(this.supplier.getCity());
        setCountry(this.supplier.getCountry());
        setPhone1(this.supplier.getPhone1());
        setPhone2(this.supplier.getPhone2());
        setFax(this.supplier.getFax());
        setEmail(this.supplier.getEmail());
        setWebsite(this.supplier.getWebsite());
        setTaxNr(this.supplier.getTaxNr());
        setFiscalCode(this.supplier.getFiscalCode());
        setNote(this.supplier.getAdditionalText());
    }

    /**
     * Copies every form field into the held supplier. It must run before saveSupplier, which
     * writes that object.
     */
    private void fillValuesToSupplier(){
        supplier.setSupplierNr(getNr());
        supplier.setCompanyName(getName());
        supplier.setAddressAddition(getAddressAddition());
        supplier.setStreet(getStreet());
        supplier.setZipCode(getZip());
        supplier.setCity(getCity());
        supplier.setCountry(getCountry());
        supplier.setPhone1(getPhone1());
        supplier.setPhone2(getPhone2());
        supplier.setFax(getFax());
        supplier.setEmail(getEmail());
        supplier.setWebsite(getWebsite());
        supplier.setTaxNr(getTaxNr());
        supplier.setFiscalCode(getFiscalCode());
        supplier.setAdditionalText(getNote());
    }

    /**
     * Nothing is written when validation fails; the dialog shown by isValid explains why.
     */
    private boolean save(){
        if(!isValid())
            return false;
        fillValuesToSupplier();
        saveSupplier();
        // No list fragment means a single-pane layout, so the screen closes. Otherwise the form
        // clears to a blank new supplier for the next entry.
        if(getFragmentManager().findFragmentById(R.id.supplier_list_fragment)==null)
            getActivity().finish();
        else
            setSupplier(null);
        return true;
    }

    /**
     * The checks run in order and the first failure stops the rest: free-version limit, empty
     * company name, number not above 0, then number uniqueness. For example, editing supplier id 5
     * with number 12 passes when the row holding number 12 has id 5. If that row has id 7, the
     * supplier is rejected.
     */
    private boolean isValid(){
        if(isLimitOfFreeVersionReached()){
            showDownloadDialogPaidVersion();
            return false;
        }else if(getName().isEmpty()){
            Dialogs.showError(getActivity(), getString(R.string.company_name_is_required));
            return false;
        }else if(getNr() <=0){
            Dialogs.showError(getActivity(), getString(R.string.supplier_with_the_given_number_already_exists));
            return false;
        }else if (DBSupplier.querySingle(getActivity(), "supplier_number=?", new String[]{String.valueOf(getNr())}, null) != null) {
            // A new supplier may not reuse any existing number.
            if(!isEditMode()){
                Dialogs.showError(getActivity(), getString(R.string.supplier_with_the_given_number_already_exists));
                return false;
            }else{
                Supplier checkDBSupplier = DBSupplier.querySingle(getActivity(), "supplier_number=?", new String[]{String.valueOf(getNr())}, null);
                if(this.supplier.getId() != checkDBSupplier.getId()){
                    Dialogs.showError(getActivity(), getString(R.string.supplier_with_the_given_number_already_exists));
                    return false;
                }
            }
        }
        return true;
    }

    private void showDownloadDialogPaidVersion(){
        // The literal "3" fills the limit into the message and matches the count tested in
        // isLimitOfFreeVersionReached.
        String message = getString(R.string.the_maximum_of_value_suppliers_is_reached, "3")
                + " "
                + getString(R.string.for_no_restrictions_buy_the_full_version);
       VersionHelper.showDownloadDialog(getActivity(), message);

    }

    private boolean isLimitOfFreeVersionReached(){
        // Applies only to creating a supplier in the free version, and only when the table holds
        // exactly 3 records. With 2 records creation is allowed; editing is never blocked.
        return (!VersionHelper.isPaidVersion()) && !this.isEditMode() && ((new SupplierTable(getActivity()).countRecords()) == 3);
    }

    private void saveSupplier(){
        if(isEditMode()){
            // Edit mode updates the existing row. A new supplier is inserted instead.
            DBSupplier.update(getActivity(), supplier);
            ToastHelper.showToastInfo(getActivity(), R.string.supplier_updated);
        }else{
            DBSupplier.insert(getActivity(), supplier);
            ToastHelper.showToastSuccess(getActivity(), R.string.supplier_saved);
        }
    }

    public boolean isEditMode(){
        // Id 0, which a new Supplier or a missing intent extra leads to, means a new supplier.
        return supplier.getId()>0;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.fragment_supplier_edit, menu);
        menu.findItem(R.id.supplier_edit_optionsmenu_save);
        MenuItem deleteItem = menu.findItem(R.id.supplier_edit_optionsmenu_delete);
        MenuItem archiveItem = menu.findItem(R.id.supplier_edit_optionsmenu_archive);
        // A new supplier cannot be deleted or archived, so both items are hidden until it has an
        // id.
        deleteItem.setVisible(isEditMode());
        archiveItem.setVisible(isEditMode());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()){
            case R.id.supplier_edit_optionsmenu_save:
                save();
                break;
            case R.id.supplier_edit_optionsmenu_delete:
                showSupplierDeleteDialog(supplier);
                break;
            case R.id.supplier_edit_optionsmenu_archive:
                handleArchive();
                break;
        }
        // Every item falls through to the superclass result, whatever the action did.
        return super.onOptionsItemSelected(item);
    }

    private void handleArchive(){
        // The archive flag flips and is written at once, independent of any unsaved form edits.
        supplier.setArchive(!supplier.isArchive());
        if(supplier.isArchive()){
            ToastHelper.showToast(getActivity(), R.string.moved_to_the_archive);
        }else{
            ToastHelper.showToast(getActivity(), R.string.no_longer_archived);
        }
        DBSupplier.update(getActivity(), supplier);
        // In a single-pane layout the screen closes. In two-pane mode the form stays on the
        // archived supplier.
        if(getFragmentManager().findFragmentById(R.id.supplier_list_fragment)==null)
            getActivity().finish();
    }

    //ask for to be sure to delete the Supplier
    private void showSupplierDeleteDialog(final Supplier supplier){
        new LovelyStandardDialog(getActivity())
                .setTopColorRes(R.color.primary_dark)
                .setIcon(R.drawable.ic_delete_white)
                .setTitle(R.string.delete)
                .setMessage(getDeleteMessage())
                .setPositiveButton(android.R.string.yes, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The deletion itself runs only on the positive button. Afterwards, the
                        // screen either closes or resets, following the same single-pane rule as
                        // save.
                        DBSupplier.delete(getActivity(), supplier);
                        ToastHelper.showToastInfo(getActivity(), R.string.supplier_deleted);
                        if(getFragmentManager().findFragmentById(R.id.supplier_list_fragment)==null)
                            getActivity().finish();
                        else
                            setSupplier(null);
                    }
                })
                .setNegativeButton(android.R.string.no, null)
                .show();
    }

    /**
     * Each querySingle only tests whether at least one purchase order or transaction refers to
     * this supplier's id. With only purchase orders found, the message becomes the dependencies
     * line with a colon and blank line, then " - " and the purchase orders label, then a blank
     * line and the confirmation question. With none found, only the blank line and the question
     * remain.
     */
    private String getDeleteMessage(){
        PurchaseOrder purchaseOrder = DBPurchaseOrder.querySingle(getActivity(), "supplier=?", new String[]{String.valueOf(this.supplier.getId())}, null);
        Transaction transaction = DBTransaction.querySingle(getActivity(), "supplier=?", new String[]{String.valueOf(supplier.getId())}, null);

        String message = "";

        if(purchaseOrder != null || transaction != null){
            message = message +  getString(R.string.dependencies_are_also_deleted) + ":\n\n";
        }

        if(purchaseOrder != null)
            message = message + " - " + getString(R.string.purchaseorders) + "\n";

        if(transaction != null)
            message = message + " - " + getString(R.string.transactions) + "\n";

        message = message + "\n" + getString(R.string.really_delete_this_supplier);
        return message;
    }

    //----------------> Setter <----------------
    private void setNr(long text) {
        this.nr.setText(String.valueOf(text));
    }

    private void setName(String text) {
        this.name.setText(text);
    }

    private void setAddressAddition(String text) {
        this.addressAddition.setText(text);
    }

    private void setStreet(String text) {
        this.street.setText(text);
    }

    private void setZip(String text) {
        this.zip.setText(text);
    }

    private void setCity(String text) {
        this.city.setText(text);
    }

    private void setCountry(String text) {
        this.country.setText(text);
    }

    private void setPhone1(String text) {
        this.phone1.setText(text);
    }

    private void setPhone2(String text) {
        this.phone2.setText(text);
    }

    private void setFax(String text) {
        this.fax.setText(text);
    }

    private void setEmail(String text) {
        this.email.setText(text);
    }

    private void setWebsite(String text) {
        this.website.setText(text);
    }

    private void setTaxNr(String text) {
        this.taxNr.setText(text);
    }

    private void setFiscalCode(String text) {
        this.fiscalCode.setText(text);
    }

    private void setNote(String text) {
        this.note.setText(text);
    }

    //----------------> Getter <----------------
    private long getNr(){
        try{
          return Long.parseLong(this.nr.getText().toString());
        }catch(NumberFormatException nfe){
            return 0;
        }
    }

    public String getName(){
        return this.name.getText().toString();
    }

    public String getAddressAddition(){
        return this.addressAddition.getText().toString();
    }

    public String getStreet(){
        return this.street.getText().toString();
    }

    public String getZip(){
        return this.zip.getText().toString();
    }

    public String getCity(){
        return this.city.getText().toString();
    }

    public String getCountry(){
        return this.country.getText().toString();
    }

    public String getPhone1(){
        return this.phone1.getText().toString();
    }

    public String getPhone2(){
        return this.phone2.getText().toString();
    }

    public String getFax(){
        return this.fax.getText().toString();
    }

    public String getEmail(){
        return this.email.getText().toString();
    }

    public String getWebsite(){
        return this.website.getText().toString();
    }

    public String getTaxNr(){
        return this.taxNr.getText().toString();
    }

    public String getFiscalCode(){
        return this.fiscalCode.getText().toString();
    }

    public String getNote(){
        return this.note.getText().toString();
    }
}
