package ch.huber.storagemanager.adapters;

import android.content.Context;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import ch.huber.storagemanager.R;
import ch.huber.storagemanager.activities.offer.edit.NewOfferDataFragment;
import ch.huber.storagemanager.activities.offer.edit.NewOfferProductsFragment;

/**
 * NewOfferFragmentPageAdapter: Fragment page adapter for the new offer tabs
 */
public class NewOfferFragmentPageAdapter extends FragmentStatePagerAdapter {
    // ===== variables =========================================================
    private Context context;
    // ===== fragments =========================================================
    private NewOfferDataFragment     dataFragment;
    /**
     * These hold the fragments last instantiated by the pager, whether newly created or
     * restored. They stay null until the pager instantiates that page.
     */
    private NewOfferProductsFragment productsFragment;

    public NewOfferFragmentPageAdapter(FragmentManager fragmentManager, Context context) {
        super(fragmentManager);
        this.context = context;
    }

    // ===== get fragment count ================================================
    @Override
    public int getCount() {
        // Must match the cases handled in getItem and getPageTitle.
        return 2;
    }

    // ===== get fragment item =================================================
    @Override
    public Fragment getItem(int i) {
        // Each call creates a new fragment and replaces the stored reference, so the getters
        // return the latest instance.
        switch(i) {
            case 0:
                dataFragment = new NewOfferDataFragment();
                return dataFragment;
            case 1:
                productsFragment = new NewOfferProductsFragment();
                return productsFragment;
            default:
                return null;
        }
    }

    // ===== instantiate fragment item ========================================
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        switch(position) {
            case 0:
                dataFragment = (NewOfferDataFragment) fragment;
                break;
            case 1:
                productsFragment = (NewOfferProductsFragment) fragment;
                break;
            default:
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
    public NewOfferDataFragment getDataFragment() {
        // Null until page 0 has been instantiated by the pager.
        return dataFragment;
    }
    /**
     * Null until page 1 has been instantiated by the pager.
     */
    public NewOfferProductsFragment getProductsFragment() {
        return productsFragment;
    }
}
