/*
 * Hosts the order screen: a toolbar and a tab strip bound to a ViewPager whose pages come from
 * OrderFragmentPageAdapter. The options menu acts on the order named by the intent's "orderId"
 * extra: delete after confirmation, edit in NewOrderFragmentActivity, toggle the archive flag, or
 * mark it completed. Archiving and completion take the order held by the data fragment at page 0
 * and write it back with DBOrder.update, while deletion and the menu setup reload it by id. Once a
 * change is made, the activity is closed.
 */
package ch.huber.storagemanager.activities.order.show;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import ch.huber.storagemanager.R;
import ch.huber.storagemanager.activities.order.edit.NewOrderFragmentActivity;
import ch.huber.storagemanager.adapters.OrderFragmentPageAdapter;
import ch.huber.storagemanager.database.models.Order;
import ch.huber.storagemanager.helper.tables.DBOrder;
import ch.huber.storagemanager.helper.toasts.ToastHelper;

import com.google.android.material.tabs.TabLayout;
import com.yarolegovich.lovelydialog.LovelyStandardDialog;

public class OrderFragmentActivity extends AppCompatActivity {

    private Toolbar toolbar;
    private TabLayout tabLayout;
    private ViewPager viewPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_fragment);

        refViews();
        initToolbar();
        initViewPager();
        initTabLayout();
    }

    private void refViews() {
        toolbar = (Toolbar) findViewById(R.id.order_fragment_toolbar);
        tabLayout = (TabLayout) findViewById(R.id.order_fragment_tablayout);
        viewPager = (ViewPager) findViewById(R.id.order_fragment_pager);
    }

    private void initToolbar() {
        setSupportActionBar(toolbar);
    }

    private void initViewPager() {
        viewPager.setAdapter(new OrderFragmentPageAdapter(getSupportFragmentManager(), this));
    }

    private void initTabLayout() {
        tabLayout.setupWithViewPager(viewPager);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_order, menu);

        // hide already completed
        Order order = DBOrder.querySingle(this, getOrderIdFromIntent());
        // A completed order has nothing left to mark, so the completed item is hidden; when the
        // order is not found the item stays visible.
        if(order != null && order.isCompleted()) {
            MenuItem completedItem = menu.findItem(R.id.order_optionsmenu_completed);
            completedItem.setVisible(false);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case R.id.order_optionsmenu_delete:
                // Reloads the order by id; the dialog's confirm handler passes this same object to
                // DBOrder.delete.
                showOrderDeleteDialog(DBOrder.querySingle(this, getOrderIdFromIntent()));
                break;

            case R.id.order_optionsmenu_edit:
                launchNewOrderActivity();
                break;

            case R.id.order_optionsmenu_archive:
                handleArchive();
                break;

            case R.id.order_optionsmenu_completed:
                markAsCompleted();
                break;
        }
        return true;
    }

    private void handleArchive() {
        // Uses the fragment's copy, which an invoice action may have refreshed, instead of
        // reloading by id; nothing happens when the fragment holds no order.
        Order order = getDataFragment().getOrder();
        if(order != null) {
            // Flips the flag, so the same item archives an active order and restores an archived
            // one; the toast reports the new state.
            order.setArchive(!order.isArchive());
            DBOrder.update(this, order);
            if(order.isArchive()) {
                ToastHelper.showToast(this, R.string.moved_to_the_archive);
            }
            else {
                ToastHelper.showToast(this, R.string.no_longer_archived);
            }
            finish();
        }
    }

    private void markAsCompleted() {
        Order order = getDataFragment().getOrder();
        if(order != null) {
            order.setCompleted(true);
            DBOrder.update(this, order);
            ToastHelper.showToastSuccess(this, R.string.order_completed);
            finish();
        }
    }

    private void showOrderDeleteDialog(final Order order) {
        new LovelyStandardDialog(this)
                .setTopColorRes(R.color.primary_dark)
                .setIcon(R.drawable.ic_delete_white)
                .setTitle(R.string.delete)
                .setMessage(R.string.are_you_sure_you_want_to_delete_this_order)
                .setPositiveButton(android.R.string.yes, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        DBOrder.delete(OrderFragmentActivity.this, order);
                        ToastHelper.showToastInfo(OrderFragmentActivity.this, R.string.the_order_has_been_successfully_deleted);
                        finish();
                    }
                })
                .setNegativeButton(android.R.string.no, null)
                .show();
    }

    private void launchNewOrderActivity() {
        Intent i = new Intent(this, NewOrderFragmentActivity.class);
        i.putExtra("orderId", getOrderIdFromIntent());
        startActivity(i);
        // This screen is closed once the editor starts, so it is not left in the back stack.
        finish();
    }

    private long getOrderIdFromIntent() {
        // A missing extra gives 0, the same default OrderDataFragment uses, so both look up the
        // same order.
        return getIntent().getLongExtra("orderId", 0);
    }

    private OrderDataFragment getDataFragment() {
        // Asks the adapter for the fragment at position 0 and casts it, so page 0 must be an
        // OrderDataFragment or the cast fails.
        return (OrderDataFragment) viewPager.getAdapter().instantiateItem(viewPager, 0);
    }
}
