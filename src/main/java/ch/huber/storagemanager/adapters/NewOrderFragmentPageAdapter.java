/*
 * Supplies the two tabs of a new order, the data page and the products page, to a ViewPager and
 * keeps references to the fragments the pager actually uses. getItem creates a fresh fragment when
 * the pager needs a new page. instantiateItem then records whichever instance the pager returns,
 * whether newly created or restored from saved state, where getItem is not called. The getters
 * return null until the pager has instantiated that page. Positions other than 0 and 1 give a null
 * item and an empty title.
 */
package ch.huber.storagemanager.adapters;

import android.content.Context;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import ch.huber.storagemanager.R;
import ch.huber.storagemanager.activities.order.edit.NewOrderDataFragment;
import ch.huber.storagemanager.activities.order.edit.NewOrderProductsFragment;

/**
 * NewOrderFragmentPageAdapter: Fragment page adapter for the new order tabs
 */

public class NewOrderFragmentPageAdapter extends FragmentStatePagerAdapter {
    // ===== variables =========================================================
    private Context                context;
    // ===== fragments =========================================================
    private NewOrderDataFragment     dataFragment;
    private NewOrderProductsFragment productsFragment;

    /**
     * The context is kept only for resolving the tab titles from string resources.
     */
    public NewOrderFragmentPageAdapter(FragmentManager fragmentManager, Context context) {
        super(fragmentManager);
        this.context = context;
    }

    // ===== get fragment count ================================================
    @Override
    public int getCount() {
        return 2;
    }

    // ===== get fragment item =================================================
    @Override
    public Fragment getItem(int i) {
        switch(i) {
            case 0:
                // These assignments cover newly created pages only. Restored pages are recorded in
                // instantiateItem.
                dataFragment = new NewOrderDataFragment();
                return dataFragment;
            case 1:
                productsFragment = new NewOrderProductsFragment();
                return productsFragment;
            default:
                return null;
        }
    }

    // ===== instantiate item ==================================================
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The superclass may return a fragment restored from saved state instead of calling
        // getItem, so the references are refreshed here to point at the live instance.
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        switch(position) {
            case 0:
                dataFragment = (NewOrderDataFragment) fragment;
                break;
            case 1:
                productsFragment = (NewOrderProductsFragment) fragment;
                break;
        }
        return fragment;
    }

    // ===== page title ========================================================
    @Override
    public CharSequence getPageTitle(int position) {
        switch(position) {
            case 0:
                return context.getString(R.string.data);
            case 1:
                return context.getString(R.string.products);
            default:
                return "";
        }
    }

    // ===== getter ============================================================
    public NewOrderDataFragment getDataFragment() {
        // Null until the pager has instantiated page 0, so callers must check before use.
        return dataFragment;
    }
    public NewOrderProductsFragment getProductsFragment() {
        return productsFragment;
    }
}
