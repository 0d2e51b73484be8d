/*
 * Hosts the supplier edit fragment and gives the screen its toolbar. On the first start, it loads
 * the supplier whose id comes in the "supplierId" intent extra and passes it to the fragment. It
 * also intercepts the back key: for a new supplier whose form holds any text in the checked
 * fields, it asks for confirmation before leaving. For an existing supplier, it leaves at once.
 */
package ch.huber.storagemanager.activities.suppliers.edit;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import ch.huber.storagemanager.R;
import ch.huber.storagemanager.helper.tables.DBSupplier;

import com.yarolegovich.lovelydialog.LovelyStandardDialog;

public class SupplierEditActivity extends AppCompatActivity {

    private Toolbar toolbar;
    /**
     * Stays false until onStart has pushed the database record into the fragment once. It survives
     * stop/start cycles of this instance, so later starts keep the user's edits.
     */
    private boolean supplierLoaded;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_supplier_edit);
        refViews();
        initToolbar();
    }

    private void refViews() {
        toolbar = findViewById(R.id.supplier_edit_toolbar);
    }

    /**
     * sets the toolbar as the actionbar
     */
    private void initToolbar() {
        setSupportActionBar(toolbar);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The form is filled from the database only once, so text typed before leaving the screen
        // is kept when returning.
        SupplierEditFragment supplierEditFragment = (SupplierEditFragment) getSupportFragmentManager().findFragmentById(R.id.supplier_edit_fragment);
        // The fragment is looked up from the layout. If it is absent, nothing is loaded and the
        // flag stays false, so a later onStart tries again.
        if(supplierEditFragment != null && !supplierLoaded){
            supplierEditFragment.setSupplier(DBSupplier.querySingle(this, getSupplierIdFromIntent()));
            supplierLoaded = true;
        }
    }

    private long getSupplierIdFromIntent(){
        // With no extra, the id is 0. The fragment treats any supplier with id 0 or less as a new
        // one.
        return getIntent().getLongExtra("supplierId", 0);
    }

    @Override
    public void onBackPressed() {
        // When there is unsaved input, the dialog decides whether to leave. Otherwise the default
        // back handling closes the screen.
        if(hasSomethingChanged()) {
            showCancelDialog();
        }else{
            super.onBackPressed();
        }
    }

    private void showCancelDialog(){
        new LovelyStandardDialog(this)
                .setTopColorRes(R.color.primary_dark)
                .setIcon(R.drawable.ic_cancel_white)
                .setTitle(R.string.cancel)
                .setMessage(R.string.do_you_want_to_cancel_processing)
                .setPositiveButton(R.string.yes, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Calling the superclass method bypasses this class's onBackPressed, so
                        // the dialog is not shown a second time.
                        SupplierEditActivity.super.onBackPressed();
                    }
                })
                .setNegativeButton(R.string.no, null)
                .show();
    }

    private boolean hasSomethingChanged(){
        boolean somethingHasChanged=false;
        SupplierEditFragment supplierEditFragment = (SupplierEditFragment) getSupportFragmentManager().findFragmentById(R.id.supplier_edit_fragment);
        if(supplierEditFragment != null){
            // An existing supplier never counts as changed, so back leaves without asking.
            if( supplierEditFragment.isEditMode()){
                somethingHasChanged=false;
            }else if(   supplierEditFragment.getName().isEmpty()  &&
                    supplierEditFragment.getStreet().isEmpty()  &&
                    supplierEditFragment.getZip().isEmpty() &&
                    supplierEditFragment.getCity().isEmpty() &&
                    supplierEditFragment.getCountry().isEmpty() &&
                    supplierEditFragment.getPhone1().isEmpty() &&
                    supplierEditFragment.getPhone2().isEmpty() &&
                    supplierEditFragment.getEmail().isEmpty() &&
                    supplierEditFragment.getWebsite().isEmpty() &&
                    supplierEditFragment.getTaxNr().isEmpty() &&
                    supplierEditFragment.getFiscalCode().isEmpty() &&
                    supplierEditFragment.getNote().isEmpty()){
                somethingHasChanged=false;
            }else{
                somethingHasChanged=true;
            }
        }
        return somethingHasChanged;
    }

    /**
     * A dialog button handler that runs the default back handling only for the positive button;
     * other buttons leave the screen open.
     */
    private class FinishListener implements DialogInterface.OnClickListener{

        @Override
        public void onClick(DialogInterface dialog, int which) {
            if(which==DialogInterface.BUTTON_POSITIVE) {
                SupplierEditActivity.super.onBackPressed();
            }
        }
    }
}
