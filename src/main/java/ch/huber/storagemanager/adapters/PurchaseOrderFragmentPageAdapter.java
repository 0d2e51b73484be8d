/*
 * Supplies the two pages of the purchase order pager: the order data at position 0 and its
 * products at position 1, each titled from a string resource. It also keeps a reference to the
 * current fragment of each page so the hosting screen can reach them through the getters. getItem
 * sets a reference when it creates a page, and instantiateItem sets it again whenever the pager
 * attaches a page, including a fragment the state adapter restores after recreation. A getter
 * returns null until the pager has instantiated its page.
 */
package ch.huber.storagemanager.adapters;

import android.content.Context;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import ch.huber.storagemanager.R;
import ch.huber.storagemanager.activities.purchaseorder.show.PurchaseOrderDataFragment;
import ch.huber.storagemanager.activities.purchaseorder.show.PurchaseOrderProductsFragment;

/**
 * Inflate fragments for use in pager view in purchase order activity
 */
public class PurchaseOrderFragmentPageAdapter extends FragmentStatePagerAdapter {

    //+--------------------------------------------------------------------------------------------+
    //| Variables
    //+--------------------------------------------------------------------------------------------+
    private Context context;
    /**
     * Set by getItem and instantiateItem, so it stays null until the pager has created or restored
     * page 0; the same holds for the products fragment at page 1.
     */
    private PurchaseOrderDataFragment dataFragment;
    private PurchaseOrderProductsFragment productsFragment;

    //+--------------------------------------------------------------------------------------------+
    //| Constructor
    //+--------------------------------------------------------------------------------------------+
    public PurchaseOrderFragmentPageAdapter(FragmentManager fm, Context context) {
        super(fm);
        this.context = context;
    }


    //+--------------------------------------------------------------------------------------------+
    //| Fragment methods
    //+--------------------------------------------------------------------------------------------+

    /**
     * Get fragment at selected position
     *
     * @param position Current tab position from view pager
     * @return Fragment for the position, or null for an unknown position
     */
    @Override
    public Fragment getItem(int position) {
        // The pager asks only for positions below getCount, which is 2, so the cases 0 and 1 cover
        // every page it requests.
        switch (position) {
            case 0:
                dataFragment = new PurchaseOrderDataFragment();
                return dataFragment;
            case 1:
                productsFragment = new PurchaseOrderProductsFragment();
                return productsFragment;
            default:
                return null;
        }
    }

    /**
     * Also runs when the pager restores a page without getItem, so the getters return the page's
     * current fragment.
     */
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The superclass returns either a restored fragment or one created through getItem; the
        // cast for each position relies on the page order being the same as in getItem.
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        switch (position) {
            case 0:
                dataFragment = (PurchaseOrderDataFragment) fragment;
                break;
            case 1:
                productsFragment = (PurchaseOrderProductsFragment) fragment;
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

        // Positions other than 0 and 1 get an empty title instead of null.
        return "";
    }

    public PurchaseOrderDataFragment getDataFragment() {
        return dataFragment;
    }

    public PurchaseOrderProductsFragment getProductsFragment() {
        return productsFragment;
    }

    @Override
    public int getCount() {
        // Must match the cases in getItem, instantiateItem and getPageTitle; a count of 3 with no
        // new case would make getItem return null for position 2.
        return 2;
    }

}
