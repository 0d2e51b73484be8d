/*
 * Creates a new purchase order or edits an existing one through two pager tabs: one for the order
 * data (number, supplier, date, delivery, note) and one for the product lines. The save menu item
 * first validates both tabs. It then writes the order and deletes stored lines that are no longer
 * in the list. Last, it writes the remaining lines along with the computed totals. The shared
 * purchaseOrder field carries the record through these steps and holds its database id after an
 * insert. In edit mode the activity closes after saving; in create mode it shows a follow-up
 * dialog and resets both tabs for another order.
 */
package ch.huber.storagemanager.activities.purchaseorder.edit;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import ch.huber.storagemanager.R;
import ch.huber.storagemanager.activities.purchaseorder.show.PurchaseOrderFragmentActivity;
import ch.huber.storagemanager.adapters.NewPurchaseOrderFragmentPageAdapter;
import ch.huber.storagemanager.database.PurchaseOrderTable;
import ch.huber.storagemanager.database.models.PurchaseOrder;
import ch.huber.storagemanager.database.models.PurchaseOrderProduct;
import ch.huber.storagemanager.database.models.Supplier;
import ch.huber.storagemanager.dialogs.Dialogs;
import ch.huber.storagemanager.helper.calculations.PurchaseOrderCalc;
import ch.huber.storagemanager.helper.tables.DBPurchaseOrder;
import ch.huber.storagemanager.helper.tables.DBPurchaseOrderProduct;
import ch.huber.storagemanager.helper.tables.DBSupplier;
import ch.huber.storagemanager.helper.toasts.ToastHelper;
import ch.huber.storagemanager.helper.versions.VersionHelper;
import ch.huber.storagemanager.settings.Settings;

import com.google.android.material.tabs.TabLayout;
import com.yarolegovich.lovelydialog.LovelyCustomDialog;
import com.yarolegovich.lovelydialog.LovelyStandardDialog;

import java.util.List;

public class NewPurchaseOrderFragmentActivity extends AppCompatActivity {
    private Toolbar toolbar;
    private TabLayout tabLayout;
    private ViewPager viewPager;
    /**
     * The order being created or edited. After an insert it is replaced by the re-read record, so
     * later steps and the product lines see the generated id.
     */
    PurchaseOrder purchaseOrder =null;



    //region Init
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Views are looked up first because every later step uses toolbar, tabLayout or viewPager.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_purchaseorder_fragment);
        refViews();
        initToolbar();
        setPurchaseOrder();
        initViewPager();
        initTabLayout();
        addListeners();
    }

    private void refViews(){
        toolbar = findViewById(R.id.new_purchaseorder_fragment_toolbar);
        tabLayout = findViewById(R.id.new_purchaseorder_fragment_tablayout);
        viewPager = findViewById(R.id.new_purchaseorder_fragment_pager);
    }

    private void initToolbar(){
        setSupportActionBar(toolbar);
    }

    private void setPurchaseOrder(){
        // A missing extra gives id 0. When the lookup yields null, a fresh PurchaseOrder is used
        // instead, so the field is never null after this call.
        purchaseOrder = DBPurchaseOrder.querySingle(this,getPurchaseOrderIdFromIntent());
        if(purchaseOrder==null) purchaseOrder = new PurchaseOrder();

    }

    private long getPurchaseOrderIdFromIntent(){
        return getIntent().getLongExtra("purchaseOrderId",0);
    }

    private void initViewPager(){
        viewPager.setAdapter(new NewPurchaseOrderFragmentPageAdapter(getSupportFragmentManager(),this));
    }

    private void initTabLayout(){
        tabLayout.setupWithViewPager(viewPager);
    }

    private void addListeners(){
        viewPager.addOnPageChangeListener(new OnFragmentPageChangeListener());
    }
    //endregion



    //if Intent has a purchaseOrderId-Extra, it is an edit-Mode
    private boolean isEditMode(){
        // A missing extra defaults to 0, so both that and any negative id mean create mode.
        return getPurchaseOrderIdFromIntent()>0;
    }



    //region getFragments
    public NewPurchaseOrderDataFragment getDataFragment(){
        // The casts assume the adapter puts the data fragment at position 0 and the products
        // fragment at position 1; reordering the tabs in the adapter breaks both getters.
        return (NewPurchaseOrderDataFragment) viewPager.getAdapter().instantiateItem(viewPager, 0);
    }

    public NewPurchaseOrderProductsFragment getProductsFragment(){
        return (NewPurchaseOrderProductsFragment) viewPager.getAdapter().instantiateItem(viewPager, 1);
    }
    //endregion



    //region ToolbarMenu
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_new_purchaseorder, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns true for every item, so items other than save are consumed without doing
        // anything.
        if(item.getItemId()==(R.id.new_purchaseorder_optionsmenu_save)){
            save();
        }
        return true;
    }
    //endregion



    //region Save
    private void save() {
        if(isValid()) {
            savePurchaseOrder();

            // In create mode the activity stays open so several orders can be entered one after
            // another.
            if(isEditMode()) { //if in editMode, close Activity after Saving
                finish();
            }
            else{// if in CreateMode
                // The dialog receives the saved order as a parameter, and its click handlers
                // capture that parameter. Reassigning the field in setPurchaseOrder below
                // therefore does not change which id they open.
                showSavedDialog(purchaseOrder);

                //reset all Values to create a new One
                getDataFragment().setDefaultValues();
                getProductsFragment().setValues();
                // Re-reads the intent id, which is not positive in create mode, so the field falls
                // back to a new order when nothing is found. The next save then inserts instead of
                // updating the order just saved.
                setPurchaseOrder();
                viewPager.setCurrentItem(0,true);
            }

        }
    }

    private void showSavedDialog(final PurchaseOrder purchaseOrder){
        final LovelyCustomDialog dialog = new LovelyCustomDialog(this)
                .setView(R.layout.dialog_purchaseorder_finish)
                .setTopColorRes(R.color.primary_dark)
                .setIcon(R.drawable.ic_save_white)
                .setTitle(R.string.purchase_order_saved)
                .setMessage("")
        ;
        // Every icon opens PurchaseOrderFragmentActivity for the saved id and then dismisses the
        // dialog. The pdf, printer and email icons add a flag asking that screen to show, print or
        // email the invoice; the show icon adds no flag.
        dialog.configureView(v -> {
            ImageView pdfImageView = v.findViewById(R.id.dialog_purchaseorder_finish_pdf_imageview);
            ImageView printerImageView = v.findViewById(R.id.dialog_purchaseorder_finish_printer_imageview);
            ImageView showImageView = v.findViewById(R.id.dialog_purchaseorder_finish_show_imageview);
            ImageView emailImageView = v.findViewById(R.id.dialog_purchaseorder_finish_email_imageview);

            pdfImageView.setOnClickListener(onClickedView->{
                Intent intent = new Intent(this,PurchaseOrderFragmentActivity.class);
                intent.putExtra("purchaseOrderId",purchaseOrder.getId());
                intent.putExtra("open_for_show_invoice",true);
                startActivity(intent);
                dialog.dismiss();
            });

            printerImageView.setOnClickListener(onClickedView->{
                Intent intent = new Intent(this,PurchaseOrderFragmentActivity.class);
                intent.putExtra("purchaseOrderId",purchaseOrder.getId());
                intent.putExtra("open_for_print_invoice",true);
                startActivity(intent);
                dialog.dismiss();
            });

            showImageView.setOnClickListener(onClickedView->{
                Intent intent = new Intent(this,PurchaseOrderFragmentActivity.class);
                intent.putExtra("purchaseOrderId",purchaseOrder.getId());
                startActivity(intent);
                dialog.dismiss();
            });

            emailImageView.setOnClickListener(onClickedView->{
                Intent intent = new Intent(this,PurchaseOrderFragmentActivity.class);
                intent.putExtra("purchaseOrderId",purchaseOrder.getId());
                intent.putExtra("open_for_email_invoice",true);
                startActivity(intent);
                dialog.dismiss();
            });
        })
        .show();
    }

    /**
     * Checks run in a fixed order. The first one that fails shows its own message and returns
     * false, so later checks are skipped.
     */
    private boolean isValid() {
        if(isLimitOfFreeVersionReached()){
            showDownloadDialogPaidVersion();
            return false;
        }

        if(getDataFragment().getNr()<=0){
            Dialogs.showError(this, getString(R.string.invalid_number));
            return false;
        }

        // Looks up an existing order by the entered number, not by id, to catch duplicate numbers.
        PurchaseOrder purchaseOrderWithSameNr = DBPurchaseOrder.querySingle(this,
                "purchaseorder_number=?",
                new String[]{String.valueOf(getDataFragment().getNr())},null
        );

        // In create mode any existing order with this number rejects the save.
        if(purchaseOrderWithSameNr!=null&&!isEditMode()){ //if there is found a PurchaseOrder with the same Nr and you are not in edit Mode
            Dialogs.showError(this, getString(R.string.purchase_order_with_this_number_already_exists));
            return false;
        }

        // In edit mode a match is allowed only if it is the record being edited. For example,
        // editing id 5 with number 12 passes when the match has id 5 and fails when it has id 7.
        if(purchaseOrder!=null&& purchaseOrderWithSameNr!=null){
            if(purchaseOrderWithSameNr.getId()!=purchaseOrder.getId()){
                Dialogs.showError(this, getString(R.string.purchase_order_with_this_number_already_exists));
                return false;
            }
        }

        // A date that gives zero or negative milliseconds is reported as a bad format.
        if(getDataFragment().getDateTimePicker().getMillis()<=0){
            Dialogs.showError(this, getString(R.string.date_must_have_a_format_like_this));
            return false;
        }

        if(getProductsFragment().getPurchaseOrderProducts().isEmpty()){
            Dialogs.showError(this,getString(R.string.a_purchase_order_without_products_is_not_allowed));
            return false;
        }

        return true;
    }

    private void showDownloadDialogPaidVersion(){
        // The "3" fills the placeholder in the message and matches the count checked in
        // isLimitOfFreeVersionReached.
        String message = getString(R.string.the_maximum_of_value_purchase_orders_is_reached,"3")+" "
                + getString(R.string.for_no_restrictions_buy_the_full_version);
        VersionHelper.showDownloadDialog(this,message);
    }

    private boolean isLimitOfFreeVersionReached(){
        if(VersionHelper.isPaidVersion()) return false;
        // The free-version limit applies only to creating orders; edits and the paid version
        // always pass.
        if(isEditMode()) return false;
        if(new PurchaseOrderTable(this).countRecords()==3) return true;
        else return false;
    }

    /**
     * Copies every field of the data tab into purchaseOrder, then inserts or updates it, and only
     * then saves the product lines, which need the order's id.
     */
    private void savePurchaseOrder() {
        long purchaseOrderNr = getDataFragment().getNr();

        purchaseOrder.setPurchaseorderNr(purchaseOrderNr);

        //get selected Supplier
        Supplier supplier = DBSupplier.querySingle(this,
                "supplier_number=?",
                new String[]{String.valueOf(getDataFragment().getSupplierNr())},null
        );

        // If no supplier has the entered number, the supplier id keeps whatever it held before.
        // The name and address fields below are still copied from the form.
        if(supplier!=null) {
            purchaseOrder.setSupplierId(supplier.getId());
        }

        purchaseOrder.setSupplierName(getDataFragment().getSupplierName());
        purchaseOrder.setSupplierAddressAddition(getDataFragment().getSupplierAddressAddition());
        purchaseOrder.setSupplierStreet(getDataFragment().getSupplierStreet());
        purchaseOrder.setSupplierZip(getDataFragment().getSupplierZip());
        purchaseOrder.setSupplierCity(getDataFragment().getSupplierCity());
        purchaseOrder.setSupplierCountry(getDataFragment().getSupplierCountry());

        purchaseOrder.setDate(getDataFragment().getDateTimePicker().getMillis());
        purchaseOrder.setDelivery(getDataFragment().getDelivery());
        purchaseOrder.setDeliveryCost(getDataFragment().getDeliveryCost());

        //Currency
        purchaseOrder.setCurrency(Settings.getCurrency(this));

        //Note
        purchaseOrder.setNote(getDataFragment().getNote());

        //insert or update Record in Database
        if(purchaseOrder.getId()>0){ //if there is already a PurchaseOrder with this ID-> update Record
            DBPurchaseOrder.update(this,purchaseOrder);
        }else{ //if there is NO PurchaseOrder with this ID -> insert Record
            Uri idUri = DBPurchaseOrder.insert(this,purchaseOrder);
            long id = Long.parseLong(idUri.getLastPathSegment());
            purchaseOrder = DBPurchaseOrder.querySingle(this,id);
        }

        // Runs before savePurchaseOrderProducts so that only rows stored before this save are
        // compared against the current list.
        removeDeletedOrderProducts(); //remove PurchaseOrderProducts from Db which has been deleted in this Session
        savePurchaseOrderProducts(); // save PurchaseOrdersProducts in Db

        ToastHelper.showToastSuccess(this,R.string.purchase_order_saved);
    }

    private void removeDeletedOrderProducts(){
        List<PurchaseOrderProduct> purchaseOrderProducts= getProductsFragment().getPurchaseOrderProducts();
        // Rows are selected by the order's database id. The same value is written into each line
        // by setPurchaseorder in savePurchaseOrderProducts.
        List<PurchaseOrderProduct> purchaseOrderProductsFromDb = DBPurchaseOrderProduct.query(this,
                "purchaseorder_nr = ?",
                new String[]{String.valueOf(purchaseOrder.getId())},null
        );
        // Each stored row whose id appears nowhere in the list is deleted. For example, stored ids
        // 3, 4 and 5 with list ids 3 and 5 delete row 4.
        for(PurchaseOrderProduct recordFromDb: purchaseOrderProductsFromDb){
            boolean isInList = false;
            for(PurchaseOrderProduct recordInList: purchaseOrderProducts){
                if(recordFromDb.getId()==recordInList.getId())isInList =true;
            }
            if(!isInList) DBPurchaseOrderProduct.delete(this,recordFromDb);

        }

    }

    private void savePurchaseOrderProducts() {
        List<PurchaseOrderProduct> purchaseOrderProducts= getProductsFragment().getPurchaseOrderProducts();

        //Calculate Subtotal of PurchaseOrder and save it
        float subtotal = PurchaseOrderCalc.getSubtotal(this,purchaseOrderProducts);
        purchaseOrder.setSubtotal(subtotal);

        float tax = PurchaseOrderCalc.getTax(this,purchaseOrderProducts,purchaseOrder.getDeliveryCost());
        purchaseOrder.setTax(tax);

        float total = PurchaseOrderCalc.getTotal(this,purchaseOrderProducts,purchaseOrder.getDeliveryCost());
        purchaseOrder.setTotal(total);

        //update PurchaseOrder with Subtotal, Tax and Total
        DBPurchaseOrder.update(this,purchaseOrder);

        //Iterate through each PurchaseOrderProduct and save it
        int position = 0;
        for(PurchaseOrderProduct purchaseOrderProduct:purchaseOrderProducts){
            // Every line is linked to the order id, which is the new one in create mode.
            purchaseOrderProduct.setPurchaseorder(purchaseOrder.getId());
            purchaseOrderProduct.setPosition(position);
            if(purchaseOrderProduct.getId()>0){ //if there is already a PurchaseOrderProduct with this ID-> update Record
                DBPurchaseOrderProduct.update(this,purchaseOrderProduct);
            }else{ //if there is NO PurchaseOrderProduct with this ID -> insert Record
                Uri idUri = DBPurchaseOrderProduct.insert(this,purchaseOrderProduct);
                long id = Long.parseLong(idUri.getLastPathSegment());
                DBPurchaseOrderProduct.querySingle(this,id);
            }
            position++;
        }
    }
    //endregion

    //region OnBackPressed
    @Override
    public void onBackPressed() {
        // The check looks only at values that differ from an empty form, so in edit mode an order
        // with products always asks for confirmation.
        if(hasSomethingChanged()){
            showCancelDialog();
        }
        else super.onBackPressed();
    }

    private void showCancelDialog(){
        new LovelyStandardDialog(this)
        .setTopColorRes(R.color.primary_dark)
        .setIcon(R.drawable.ic_cancel_white)
        .setTitle(R.string.cancel)
        .setMessage(R.string.do_you_want_to_cancel_processing)
        .setPositiveButton(R.string.yes,v->super.onBackPressed())
        .setNegativeButton(R.string.no,null)
        .show();
    }

    private boolean hasSomethingChanged(){
        // A supplier number above 0, a delivery cost above 0, a non-empty note or at least one
        // product line counts as unsaved input.
        if (getDataFragment().getSupplierNr()>0
                ||getDataFragment().getDeliveryCost()>0
                ||!getDataFragment().getNote().isEmpty()
                ||!getProductsFragment().getPurchaseOrderProducts().isEmpty()
                ){
            return true;
        }
        else return false;
    }
    //endregion

    //region OnFragmentPageChangeListener
    private class OnFragmentPageChangeListener implements ViewPager.OnPageChangeListener {
        @Override
        public void onPageScrolled(int i, float v, int i1) {}
        @Override
        public void onPageSelected(int i) {}
        @Override
        public void onPageScrollStateChanged(int i) {
            // Whenever the scroll state changes while the products tab is current, the soft
            // keyboard is hidden using the pager's window token, so a keyboard left open from the
            // data tab does not cover the product list.
            if(viewPager.getCurrentItem()==1){
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(viewPager.getWindowToken(), 0);
            }
        }
    }

    //endregion
}
