/*
 * Supplies the two tabs of the import/export screen to a pager. getCount bounds the positions,
 * getItem creates the fragment for a position, and getPageTitle gives its tab text from string
 * resources. FragmentStatePagerAdapter saves the state of pages it drops and calls getItem again
 * when such a page has to be shown.
 */
package ch.huber.storagemanager.adapters;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import ch.huber.storagemanager.R;
import ch.huber.storagemanager.activities.importexport.ExportFragment;
import ch.huber.storagemanager.activities.importexport.ImportFragment;

/**
 * Pages of the import/export screen: export first, then import.
 */
public class ImportExportFragmentPageAdapter extends FragmentStatePagerAdapter {

    /**
     * Used only to look up the tab titles in string resources.
     */
    private Context context;

    public ImportExportFragmentPageAdapter(FragmentManager fragmentManager, Context context) {
        super(fragmentManager);
        this.context = context;
    }

    @Override
    public Fragment getItem(int position) {
        // Positions 0 and 1 match getCount and getPageTitle.
        switch (position) {
            case 0:
                // A new instance on each call, so no fragment is shared between pages; the base
                // adapter puts any saved page state back.
                return new ExportFragment();
            case 1:
                return new ImportFragment();
            default:
                return null;
        }
    }

    @Override
    public CharSequence getPageTitle(int position) {
        switch (position) {
            case 0:
                return context.getString(R.string.export);
            case 1:
                return context.getString(R.string.import_);
            default:
                return "";
        }
    }

    @Override
    public int getCount() {
        return 2;
    }
}
