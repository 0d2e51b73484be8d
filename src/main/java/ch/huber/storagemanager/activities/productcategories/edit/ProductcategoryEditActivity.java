/*
 * Hosts the category edit fragment and, on its first start, tells that fragment which category to
 * load. The category id comes from the launching intent's long extra. onCreate inflates the layout
 * and installs the toolbar as the action bar. onStart then looks the fragment up by its layout id.
 * A flag makes sure the fragment is initialised only once per activity instance, so later starts
 * do not reload the record over text the user has typed.
 */
package ch.huber.storagemanager.activities.productcategories.edit;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import ch.huber.storagemanager.R;

public class ProductcategoryEditActivity extends AppCompatActivity {
    /**
     * Extra key for the category id; the list activity uses it when it opens this screen in
     * single-pane layouts.
     */
    public static final String INTENT_PRODUCTCATEGORY_ID = "productcategory_id";

    private Toolbar toolbar;
    /**
     * Cleared on the first onStart that finds the fragment.
     */
    private boolean productCategoryInitPending = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_productcategory_edit);
        refViews();
        initToolbar();
    }

    private void refViews() {
        toolbar = (Toolbar) findViewById(R.id.product_category_edit_toolbar);
    }

    private void initToolbar() {
        setSupportActionBar(toolbar);
    }

    @Override
    protected void onStart() {
        super.onStart();

        ProductcategoryEditFragment productCategoryEditFragment = (ProductcategoryEditFragment) getSupportFragmentManager().findFragmentById(R.id.productcategory_edit_fragment);

        // The fragment has already shown a blank form from its own onCreateView; this call
        // replaces that with the requested record.
        if (productCategoryEditFragment != null && productCategoryInitPending) {
            productCategoryInitPending = false;
            // A missing extra defaults to 0. For example, id 7 loads record 7, while 0 or a
            // negative id passes null and leaves a blank new category.
            long productCategoryId = getIntent().getLongExtra(INTENT_PRODUCTCATEGORY_ID, 0);
            if (productCategoryId > 0) {
                productCategoryEditFragment.initProductCategory(productCategoryId);
            } else {
                productCategoryEditFragment.initProductCategory(null);
            }
        }
    }
}
