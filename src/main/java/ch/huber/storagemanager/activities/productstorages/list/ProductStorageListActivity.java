package ch.huber.storagemanager.activities.productstorages.list;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import ch.huber.storagemanager.R;

/**
 * Activity providing a fragment which displays a list of available product storages
 *
 * This activity allows the following methods of execution:
 *
 *   1. For normal action views, no special keys are given
 *   2. For actions to choose a product storage for further processing.
 *      In this case the parameter pickProductStorage must be set to true.
 *      Then you will find the product storage id in result data in field productStorageId
 */
public class ProductStorageListActivity  extends AppCompatActivity
        implements ProductStorageListFragment.OnProductStorageSelectedListener {

    private Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_productstorage_list);

        refViews();
        initToolbar();

        // The title joins the two resource strings, for example "<product> - <storage areas>".
        setTitle(getString(R.string.product) + " - " + getString(R.string.storageareas));
    }

    /**
     * Grab required views
     */
    private void refViews() {
        toolbar = (Toolbar) findViewById(R.id.productstorage_list_toolbar);
    }

    private void initToolbar() {
        setSupportActionBar(toolbar);
    }

    @Override
    public void onProductStorageSelected(long productStorageId) {

        // handle pick product storage intent and finish activity, return product storage id as result
        if (productStorageId > 0 && isLaunchToPickProductStorage()) {

            // The result is only returned in pick mode and only for a positive id. In normal mode
            // a selection does nothing here.
            setResultIntent(productStorageId);
            finish();
        }
    }

    /**
     * @return true if activity has been launched to choose a product storage
     */
    private boolean isLaunchToPickProductStorage() {
        // If the extra is missing, the activity runs as a normal view.
        return getIntent().getBooleanExtra("pickProductStorage", false);
    }

    /**
     * Sets the result intent with the given product storage id
     */
    private void setResultIntent(long productStorageId) {
        Intent productIntent = new Intent();
        // Callers read the picked id from the "productStorageId" extra.
        productIntent.putExtra("productStorageId", productStorageId);
        setResult(Activity.RESULT_OK, productIntent);
    }

    @Override
    public void onBackPressed() {

        // Set 0 as result id if user released back button -> No product storage selected
        setResultIntent(0);

        // The result must be set before super finishes the activity. Callers get RESULT_OK with id
        // 0 and must treat an id of 0 or less as "nothing picked".
        super.onBackPressed();
    }
}
