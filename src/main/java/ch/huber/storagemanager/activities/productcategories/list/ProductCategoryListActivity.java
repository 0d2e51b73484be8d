/*
 * Hosts the category list and, on two-pane layouts, the edit fragment beside it. It receives
 * selection callbacks from the list fragment. In pick mode it returns the chosen id to its caller
 * and closes. Otherwise it loads the selection into the edit fragment on the same screen, or
 * starts the separate edit activity when no edit fragment is present. When both panes are present,
 * onStart greys the list background.
 */
package ch.huber.storagemanager.activities.productcategories.list;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import ch.huber.storagemanager.R;
import ch.huber.storagemanager.activities.productcategories.edit.ProductcategoryEditActivity;
import ch.huber.storagemanager.activities.productcategories.edit.ProductcategoryEditFragment;

public class ProductCategoryListActivity extends AppCompatActivity implements ProductCategoryListFragment.OnProductCategorySelectedListener {

    private Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_productcategory_list);
        refViews();
        initToolbar();
    }

    private void refViews() {
        toolbar = (Toolbar) findViewById(R.id.product_category_list_toolbar);
    }

    private void initToolbar() {
        setSupportActionBar(toolbar);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The edit fragment exists only in the two-pane layout, so its presence is the test for
        // that layout.
        Fragment editProductCategoryFragment = getSupportFragmentManager().findFragmentById(R.id.productcategory_edit_fragment);
        if (editProductCategoryFragment != null && editProductCategoryFragment instanceof ProductcategoryEditFragment) {
            Fragment listProductCategoryFragment = getSupportFragmentManager().findFragmentById(R.id.productcategory_list_fragment);
            if (listProductCategoryFragment != null && listProductCategoryFragment instanceof ProductCategoryListFragment) {
                listProductCategoryFragment.getView().setBackgroundColor(Color.LTGRAY);
            }
        }
    }

    @Override
    public void onProductCategorySelected(long productCategoryId) {

        // The add button reports id 0, which skips picking, so even in pick mode the user can
        // create a category in the editor.
        if (isLaunchToPickCategory() && productCategoryId > 0) {
            setResultIntent(productCategoryId);
            finish();
            return;
        }

        Fragment editProductCategoryFragment = getSupportFragmentManager().findFragmentById(R.id.productcategory_edit_fragment);
        // The id goes to the fragment as is, including 0, unlike the edit activity, which maps ids
        // of 0 or less to null.
        if (editProductCategoryFragment != null && editProductCategoryFragment instanceof ProductcategoryEditFragment) {
            ((ProductcategoryEditFragment) editProductCategoryFragment).initProductCategory(productCategoryId);
        }
        else {
            // On a single-pane layout, the editor opens as its own activity, with the id passed in
            // the extra that activity reads.
            Intent intent = new Intent(this, ProductcategoryEditActivity.class);
            intent.putExtra(ProductcategoryEditActivity.INTENT_PRODUCTCATEGORY_ID, productCategoryId);
            startActivity(intent);
        }
    }

    private boolean isLaunchToPickCategory() {
        // Callers opt into pick mode with this boolean extra; it defaults to false.
        return getIntent().getBooleanExtra("pickProductcategory", false);
    }

    private void setResultIntent(long categoryId) {
        Intent resultIntent = new Intent();
        // The picked id is returned under this key with RESULT_OK.
        resultIntent.putExtra("productcategoryId", categoryId);
        setResult(Activity.RESULT_OK, resultIntent);
    }
}
