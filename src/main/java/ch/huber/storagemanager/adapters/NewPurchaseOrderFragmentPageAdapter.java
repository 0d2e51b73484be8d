/*
 * Supplies a two-tab pager for a new purchase order: position 0 is the data fragment and position
 * 1 is the products fragment, each titled from a string resource. The adapter keeps references to
 * the current fragment of each page, refreshed in both getItem and instantiateItem, so callers can
 * reach them through the getters. A getter returns null until the pager has instantiated that
 * page.
 */
package ch.huber.storagemanager.adapters;

import android.content.Context;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import ch.huber.storagemanager.R;
import ch.huber.storagemanager.activities.purchaseorder.edit.NewPurchaseOrderDataFragment;
import ch.huber.storagemanager.activities.purchaseorder.edit.NewPurchaseOrderProductsFragment;

/**
 * Fragment Page Adapter used for new purchase order and products (tab).
 *
 */

public class NewPurchaseOrderFragmentPageAdapter extends FragmentStatePagerAdapter {

    private Context context;
    private NewPurchaseOrderDataFragment dataFragment;
    private NewPurchaseOrderProductsFragment productsFragment;

    public NewPurchaseOrderFragmentPageAdapter(FragmentManager fragmentManager, Context context) {
        super(fragmentManager);

        this.context = context;
    }

    @Override
    public Fragment getItem(int position) {
        switch (position) {
            case 0:
                // A new fragment is created each time getItem runs, and the field is repointed to
                // it.
                dataFragment = new NewPurchaseOrderDataFragment();
                return dataFragment;
            case 1:
                productsFragment = new NewPurchaseOrderProductsFragment();
                return  productsFragment;
        }

        // Only positions 0 and 1 are valid, because getCount returns 2; any other position yields
        // null here and an empty title below.
        return null;
    }

    /**
     * Also runs when the pager restores a page without getItem, so the getters return the page's
     * current fragment.
     */
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        switch (position) {
            case 0:
                dataFragment = (NewPurchaseOrderDataFragment) fragment;
                break;
            case 1:
                productsFragment = (NewPurchaseOrderProductsFragment) fragment;
                break;
        }
        return fragment;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        switch (position) {
            case 0:
                return context.getString(R.string.data);
            case 1:
                return context.getString(R.string.products);
        }

        return "";
    }

    /**
     * Both getters return null until the matching page has been instantiated at least once.
     */
    public NewPurchaseOrderDataFragment getDataFragment() { return dataFragment; }

    public NewPurchaseOrderProductsFragment getProductsFragment() {
        return productsFragment;
    }

    @Override
    public int getCount() {
        return 2;
    }
}
