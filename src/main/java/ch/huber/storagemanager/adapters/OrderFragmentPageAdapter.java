/*
 * Feeds a pager the two tabs of an order, the data page and the products page. getCount gives two,
 * getItem makes a new fragment for position 0 or 1, and getPageTitle returns the label for the
 * same position from string resources. FragmentStatePagerAdapter saves the state of pages it
 * removes and asks getItem again when they come back.
 */
package ch.huber.storagemanager.adapters;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import ch.huber.storagemanager.R;
import ch.huber.storagemanager.activities.order.show.OrderDataFragment;
import ch.huber.storagemanager.activities.order.show.OrderProductsFragment;

/**
 * Pages of the order screen: the order data first, then its products.
 */
public class OrderFragmentPageAdapter extends FragmentStatePagerAdapter {

    /**
     * Kept only so getPageTitle can read string resources.
     */
    private Context context;

    public OrderFragmentPageAdapter(FragmentManager fragmentManager, Context context) {
        super(fragmentManager);
        this.context = context;
    }

    @Override
    public Fragment getItem(int position) {
        // Positions 0 and 1 match getCount and getPageTitle.
        switch (position) {
            case 0:
                return new OrderDataFragment();
            case 1:
                return new OrderProductsFragment();
            default:
                return null;
        }
    }

    @Override
    public CharSequence getPageTitle(int position) {
        switch (position) {
            case 0:
                return context.getString(R.string.data);
            case 1:
                return context.getString(R.string.products);
            default:
                return "";
        }
    }

    @Override
    public int getCount() {
        // Adding a page means adding a case to both getItem and getPageTitle as well.
        return 2;
    }
}
