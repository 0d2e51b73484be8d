/*
 * Hosts the supplier list and routes every supplier the list reports. In pick mode a chosen
 * supplier's id is returned to the caller as the result and the activity closes. Otherwise the
 * supplier goes to an edit fragment in the same layout if one is present, or else to a separate
 * SupplierEditActivity started with its id. onStart gives the list a gray background only when
 * both fragments are on screen.
 */
package ch.huber.storagemanager.activities.suppliers.list;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import ch.huber.storagemanager.R;
import ch.huber.storagemanager.activities.suppliers.edit.SupplierEditActivity;
import ch.huber.storagemanager.activities.suppliers.edit.SupplierEditFragment;
import ch.huber.storagemanager.database.models.Supplier;

public class SupplierListActivity extends AppCompatActivity implements SupplierListFragment.OnSupplierSelectedListener {

    private Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_supplier_list);
        refViews();
        initToolbar();
    }

    private void refViews() {
        toolbar = findViewById(R.id.supplier_list_toolbar);
    }

    private void initToolbar() {
        setSupportActionBar(toolbar);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // In the two-pane layout, give the list a light gray background.
        Fragment detailsFragment = getSupportFragmentManager()
                .findFragmentById(R.id.supplier_edit_fragment);
        if (detailsFragment != null && detailsFragment instanceof SupplierEditFragment) {
            Fragment fragment = getSupportFragmentManager()
                    .findFragmentById(R.id.supplier_list_fragment);
            if (fragment != null && fragment instanceof SupplierListFragment) {
                final SupplierListFragment listFragment = ((SupplierListFragment) fragment);
                listFragment.getView().setBackgroundColor(Color.LTGRAY);
            }
        }
    }

    @Override
    public void onSupplierSelected(Supplier supplier) {
        // Pick mode needs a real supplier, so the add button, which reports null, falls through to
        // the normal edit path even when picking.
        if (isLaunchedToPickSupplier() && supplier != null) {
            setResultIntent(supplier);
            finish();
            return;
        }

        Fragment fragment = getSupportFragmentManager()
                .findFragmentById(R.id.supplier_edit_fragment);
        // The edit fragment is found only in the two-pane layout, so it gets the supplier, which
        // may be null, directly instead of a new screen being opened.
        if (fragment != null && fragment instanceof SupplierEditFragment) {
            final SupplierEditFragment supplierEditFragment = (SupplierEditFragment) fragment;
            supplierEditFragment.setSupplier(supplier);
        } else {
            final Intent intent = new Intent(this, SupplierEditActivity.class);
            try {
                intent.putExtra("supplierId", supplier.getId());
            } catch (NullPointerException e) {
                // "Add" was pressed, supplier is null.
                intent.putExtra("supplierId", 0L);
            }
            startActivity(intent);
        }
    }

    private boolean isLaunchedToPickSupplier() {
        // Defaults to false when the extra is missing, so an ordinary launch browses and edits
        // instead of picking.
        return getIntent().getBooleanExtra("pickSupplier", false);
    }

    private void setResultIntent(Supplier supplier) {
        final Intent resultIntent = new Intent();

        // Only the id is returned, under "supplierId"; the caller must load the supplier itself.
        resultIntent.putExtra("supplierId", supplier.getId());
        setResult(RESULT_OK, resultIntent);
    }

}
