/*
 * Hosts the purchase order screens as tabs of a ViewPager and handles the options menu: edit,
 * toggle archive and delete. Every menu action reads the order from the data fragment on page 0,
 * which the pager adapter returns through instantiateItem. Archiving, deleting and editing each
 * close this activity once done, so the user never stays on a screen showing outdated order data.
 */
package ch.huber.storagemanager.activities.purchaseorder.show;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import ch.huber.storagemanager.R;
import ch.huber.storagemanager.activities.purchaseorder.edit.NewPurchaseOrderFragmentActivity;
import ch.huber.storagemanager.adapters.PurchaseOrderFragmentPageAdapter;
import ch.huber.storagemanager.database.models.PurchaseOrder;
import ch.huber.storagemanager.helper.tables.DBPurchaseOrder;
import ch.huber.storagemanager.helper.toasts.ToastHelper;

import com.google.android.material.tabs.TabLayout;
import com.yarolegovich.lovelydialog.LovelyStandardDialog;

public class PurchaseOrderFragmentActivity extends AppCompatActivity {

    private Toolbar toolbar;
    private TabLayout tabLayout;
    private ViewPager viewPager;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_purchaseorder_fragment);

        refViews();

        initToolbar();
        initViewPager();
        initTabLayout();
    }

    private void refViews() {
        toolbar = (Toolbar) findViewById(R.id.purchaseorder_fragment_toolbar);
        tabLayout = (TabLayout) findViewById(R.id.purchaseorder_fragment_tablayout);
        viewPager = (ViewPager) findViewById(R.id.purchaseorder_fragment_pager);
    }

    private void initToolbar() {
        setSupportActionBar(toolbar);
    }

    private void initViewPager() {
        // The adapter is given the support fragment manager and this activity as context.
        final PurchaseOrderFragmentPageAdapter pageAdapter = new PurchaseOrderFragmentPageAdapter(getSupportFragmentManager(),this);
        viewPager.setAdapter(pageAdapter);
    }

    private void initTabLayout() {
        // Tabs are linked after the adapter is set, because setupWithViewPager builds its tabs
        // from the pager's current adapter.
        tabLayout.setupWithViewPager(viewPager);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_purchaseorder, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns true for every item, including ids not handled here.
        switch (item.getItemId()) {
            case R.id.purchaseorder_optionsmenu_edit: launchNewPurchaseOrderActivity(); break;
            case R.id.purchaseorder_optionsmenu_archive: handleArchive(); break;
            case R.id.purchaseorder_optionsmenu_delete:
                // Delete checks for a missing order and shows a toast, while edit calls getId
                // without that check.
                PurchaseOrder purchaseOrder = getDataFragment().getPurchaseOrder();
                if (purchaseOrder != null) {
                    showPurchaseOrderDeleteDialog(purchaseOrder);
                } else {
                    ToastHelper.showToast(this, R.string.purchaseorder_not_found);
                }
                break;
        }
        return true;
    }

    private void handleArchive() {
        PurchaseOrder purchaseOrder = getDataFragment().getPurchaseOrder();
        if (purchaseOrder != null) {
            // Flips the flag and stores it right away; for example, an archived order becomes
            // unarchived and gets the "no longer archived" toast.
            purchaseOrder.setArchive(!purchaseOrder.isArchive());
            DBPurchaseOrder.update(this, purchaseOrder);
            if (purchaseOrder.isArchive()) {
                ToastHelper.showToast(this, R.string.moved_to_the_archive);
            } else {
                ToastHelper.showToast(this, R.string.no_longer_archived);
            }
            finish();
        }
    }

    private void showPurchaseOrderDeleteDialog(final PurchaseOrder purchaseOrder) {
        // Only the positive button deletes; the negative button has no listener and just closes
        // the dialog.
        new LovelyStandardDialog(this)
                .setTopColorRes(R.color.primary_dark)
                .setIcon(R.drawable.ic_delete_white)
                .setTitle(R.string.delete)
                .setMessage(R.string.are_you_sure_you_want_to_delete_this_purchase_order)
                .setPositiveButton(android.R.string.yes, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        DBPurchaseOrder.delete(PurchaseOrderFragmentActivity.this, purchaseOrder);
                        ToastHelper.showToastInfo(PurchaseOrderFragmentActivity.this, R.string.purchase_order_has_been_successfully_deleted);
                        PurchaseOrderFragmentActivity.this.finish();
                    }
                })
                .setNegativeButton(android.R.string.no, null)
                .show();
    }

    private void launchNewPurchaseOrderActivity() {
        Intent intent = new Intent(this, NewPurchaseOrderFragmentActivity.class);
        // The id goes under the same "purchaseOrderId" key the data fragment reads, and this
        // screen is finished so it does not stay behind the editor.
        intent.putExtra("purchaseOrderId", getDataFragment().getPurchaseOrder().getId());
        startActivity(intent);
        finish();
    }

    private PurchaseOrderDataFragment getDataFragment() {
        // The cast relies on page 0 always being the data fragment.
        return (PurchaseOrderDataFragment) viewPager.getAdapter().instantiateItem(viewPager, 0);
    }
}
