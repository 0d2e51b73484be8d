/*
 * Supplies the local backup screen's pager with two fixed pages. It builds a new export or import
 * fragment for a position and takes each page title from string resources through the context
 * given to the constructor. The adapter returns null for any position other than 0 or 1.
 */
package ch.huber.storagemanager.adapters;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import ch.huber.storagemanager.R;
import ch.huber.storagemanager.activities.localbackup.LocalBackupExportFragment;
import ch.huber.storagemanager.activities.localbackup.LocalBackupImportFragment;

/**
 * Pages of the local backup screen: export first, then import.
 */
public class BackupFragmentPageAdapter extends FragmentStatePagerAdapter {

    /**
     * Used only to resolve the page titles in getPageTitle.
     */
    private Context context;

    public BackupFragmentPageAdapter(FragmentManager fragmentManager, Context context) {
        super(fragmentManager);
        this.context = context;
    }

    @Override
    public Fragment getItem(int position) {
        // Positions 0 and 1 match getCount and getPageTitle.
        switch (position) {
            case 0:
                return new LocalBackupExportFragment();
            case 1:
                return new LocalBackupImportFragment();
            default:
                return null;
        }
    }

    @Override
    public CharSequence getPageTitle(int position) {
        switch (position) {
            case 0:
                return context.getString(R.string.backup_export);
            case 1:
                return context.getString(R.string.backup_import);
            default:
                return "";
        }
    }

    @Override
    public int getCount() {
        // A third page would also need a case in getItem, which otherwise returns null for it, and
        // a case in getPageTitle, which otherwise gives an empty title.
        return 2;
    }
}
