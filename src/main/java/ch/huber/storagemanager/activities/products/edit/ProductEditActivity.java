package ch.huber.storagemanager.activities.products.edit;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import ch.huber.storagemanager.R;
import ch.huber.storagemanager.helper.tables.DBProduct;

import com.yarolegovich.lovelydialog.LovelyStandardDialog;

/**
 * Screen that hosts ProductEditFragment for the product in the "productId" extra, or a new one.
 * A new product can be started with a scanned EAN in the "ean" extra. It asks before leaving when
 * a new product has unsaved input.
 */
public class ProductEditActivity extends AppCompatActivity {

    private Toolbar toolbar;

    private boolean alreadyExecuted = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_product_edit);

        refViews();
        initToolbar();
    }

    private void refViews() {
        toolbar = findViewById(R.id.product_edit_toolbar);
    }

    private void initToolbar() {
        setSupportActionBar(toolbar);
    }

    /**
     * The flag limits this to one run per activity instance. Later onStart calls, such as when
     * returning from the category or storage area picker, the scanner or the camera, then do not
     * reload the product and overwrite what the user has entered.
     */
    @Override
    protected void onStart() {
        super.onStart();
        if (!alreadyExecuted) {
            ProductEditFragment fragment = (ProductEditFragment) getSupportFragmentManager().findFragmentById(R.id.product_edit_fragment);
            if (fragment != null) {
                // If the query finds nothing (id 0), setProduct starts a new product.
                fragment.setProduct(DBProduct.querySingle(this, getProductIdFromIntent()));
                fragment.setEANValue(getIntent().getStringExtra("ean"));
            }
            alreadyExecuted = true;
        }
    }

    private long getProductIdFromIntent() {
        return getIntent().getLongExtra("productId", 0);
    }

    /**
     * The fragment starts the image picker with this activity, so the picker's results arrive here
     * and are handed on to the fragment, whose default branch passes them to the picker.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        ProductEditFragment fragment = (ProductEditFragment) getSupportFragmentManager().findFragmentById(R.id.product_edit_fragment);
        if (fragment != null) {
            fragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Callers that hand over a new EAN look the product up again by that EAN; NewInventoryActivity
     * only does so with RESULT_OK. A product that has an id by now has been saved.
     */
    @Override
    public void finish() {
        ProductEditFragment fragment = (ProductEditFragment) getSupportFragmentManager().findFragmentById(R.id.product_edit_fragment);
        if (fragment != null && fragment.isEditMode()) {
            setResult(RESULT_OK);
        }
        super.finish();
    }

    @Override
    public void onBackPressed() {
        if (hasSomethingChanged()) {
            showCancelDialog();
        } else {
            super.onBackPressed();
        }
    }

    private void showCancelDialog() {
        // The positive button calls super.onBackPressed directly, so leaving does not go back
        // through the change check here.
        new LovelyStandardDialog(this)
                .setTopColorRes(R.color.primary_dark)
                .setIcon(R.drawable.ic_cancel_white)
                .setTitle(R.string.cancel)
                .setMessage(R.string.do_you_want_to_cancel_processing)
                .setPositiveButton(R.string.yes, view -> super.onBackPressed())
                .setNegativeButton(R.string.no, null)
                .show();
    }

    private boolean hasSomethingChanged() {
        ProductEditFragment fragment = (ProductEditFragment) getSupportFragmentManager().findFragmentById(R.id.product_edit_fragment);
        if (fragment == null || fragment.isEditMode()) {
            // an existing product never counts as changed
            return false;
        }

        // The EAN, unit and storage area are left out because they can be prefilled for a new
        // product and would always count as a change.
        return !(fragment.getTitle().isEmpty()
                && fragment.getDescription().isEmpty()
                && fragment.getArticleNr().isEmpty()
                && fragment.getCustomAttr1().isEmpty()
                && fragment.getCustomAttr2().isEmpty()
                && fragment.getCustomAttr3().isEmpty()
                && fragment.getColor().isEmpty()
                && fragment.getSize().isEmpty()
                && fragment.getPurchasePrice() == 0
                && fragment.getSalePrice() == 0);
    }
}
