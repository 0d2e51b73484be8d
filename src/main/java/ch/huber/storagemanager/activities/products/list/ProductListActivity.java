package ch.huber.storagemanager.activities.products.list;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import ch.huber.storagemanager.R;
import ch.huber.storagemanager.activities.products.edit.ProductEditActivity;
import ch.huber.storagemanager.activities.products.edit.ProductEditFragment;
import ch.huber.storagemanager.database.models.Product;

/**
 * Host of the product list. In the two-pane layout a selection is shown in the edit pane;
 * otherwise it opens ProductEditActivity. When started with the "pickProduct" extra, a selection
 * is returned to the caller instead.
 */
public class ProductListActivity extends AppCompatActivity implements ProductListFragment.OnProductSelectedListener {

    private Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_product_list);

        refViews();
        initToolbar();
    }

    private void refViews() {
        toolbar = findViewById(R.id.product_list_toolbar);
    }

    private void initToolbar() {
        setSupportActionBar(toolbar);
    }

    /**
     * The edit fragment is only found when the layout holds it next to the list. In that case the
     * list gets a grey background to set the two apart.
     */
    @Override
    protected void onStart() {
        super.onStart();

        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.product_edit_fragment);
        if (fragment != null && fragment instanceof ProductEditFragment) {
            Fragment fragmentList = getSupportFragmentManager().findFragmentById(R.id.product_list_fragment);
            if (fragmentList != null && fragmentList instanceof ProductListFragment) {
                fragmentList.getView().setBackgroundColor(Color.LTGRAY);
            }
        }
    }

    /**
     * Interface method. Called when a product is selected from the list, or with null from the
     * add button.
     */
    @Override
    public void onProductSelected(Product product) {

        // Only a real product is returned to the caller. The add button passes null, which falls
        // through to the edit path even in pick mode.
        if (isLaunchedToPickProduct() && product != null) {
            setResultIntent(product);
            finish();
            return;
        }

        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.product_edit_fragment);
        if (fragment != null && fragment instanceof ProductEditFragment) {
            ((ProductEditFragment) fragment).setProduct(product);
        } else {
            // A null product comes from the add button; the id sent is then 0, a new product.
            Intent intent = new Intent(this, ProductEditActivity.class);
            intent.putExtra("productId", product != null ? product.getId() : 0L);
            startActivity(intent);
        }
    }

    private boolean isLaunchedToPickProduct() {
        return getIntent().getBooleanExtra("pickProduct", false);
    }

    /**
     * The callers read the chosen product's id from "productId" together with RESULT_OK.
     */
    private void setResultIntent(Product product) {
        Intent intent = new Intent();
        intent.putExtra("productId", product.getId());
        setResult(RESULT_OK, intent);
    }
}
