/*
 * Hosts the storage-area list and sends each selection to one of three places: back to the caller
 * as a result, into an edit pane on the same screen, or to a separate edit activity. The list
 * fragment calls onStorageAreaSelected, where an id of 0 stands for a new area created from the
 * add button. The intent extras "pickStorageArea" and "storageId" steer that routing, and
 * "storageId" is passed on to the editor. Whether the screen is two-pane is decided each time by
 * looking up the edit fragment in the inflated layout.
 */
package ch.huber.storagemanager.activities.storageareas.list;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import ch.huber.storagemanager.R;
import ch.huber.storagemanager.activities.storageareas.edit.StorageAreaEditActivity;
import ch.huber.storagemanager.activities.storageareas.edit.StorageAreaEditFragment;

public class StorageAreaListActivity extends AppCompatActivity implements StorageAreaListFragment.OnStorageAreaSelectedListener {

    private Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_storagearea_list);

        refViews();
        initToolbar();
    }

    private void refViews() {
        toolbar = (Toolbar) findViewById(R.id.storagearea_list_toolbar);
    }

    private void initToolbar() {
        setSupportActionBar(toolbar);
    }

    @Override
    protected void onStart() {
        super.onStart();
        Fragment storageAreaEditFragment = getSupportFragmentManager().findFragmentById(R.id.storagearea_edit_fragment);

        // Only layouts with the edit fragment are two-pane. This check runs on every start, after
        // the fragment views exist, so the list view can be tinted.
        if (storageAreaEditFragment != null && storageAreaEditFragment instanceof StorageAreaEditFragment) {
            Fragment listFragment = getSupportFragmentManager().findFragmentById(R.id.storagearea_list_fragment);
            if (listFragment != null && listFragment instanceof StorageAreaListFragment) {
                StorageAreaListFragment fragment = (StorageAreaListFragment) listFragment;
                // Two-pane layout: set the list apart from the edit pane
                fragment.getView().setBackgroundColor(Color.LTGRAY);
            }
        }
    }

    @Override
    public void onStorageAreaSelected(long storageAreaId) {
        // Picking only returns existing areas. An id of 0 from the add button falls through, so a
        // new area can still be created while picking.
        if (this.isLaunchToPickStorageArea() && storageAreaId > 0) {
            setResultIntent(storageAreaId);
            finish();
            return;
        }

        Fragment storageAreaEditFragment = getSupportFragmentManager().findFragmentById(R.id.storagearea_edit_fragment);

        // In two-pane mode the shown editor is reused in place, with the storage from this
        // activity's intent. Otherwise a new edit activity is started.
        if (storageAreaEditFragment != null && storageAreaEditFragment instanceof StorageAreaEditFragment) {
            ((StorageAreaEditFragment) storageAreaEditFragment).setStorageArea(storageAreaId, getStorageIdFromIntent());
        } else {
            launchEditActivity(storageAreaId);
        }
    }

    private boolean isLaunchToPickStorageArea() {
        return getIntent().getBooleanExtra("pickStorageArea", false);
    }

    private long getStorageIdFromIntent() {
        // A missing extra gives 0, which the loader treats as no storage filter.
        return getIntent().getLongExtra("storageId", 0);
    }

    private void launchEditActivity(long storageAreaId) {
        Intent intent = new Intent(this, StorageAreaEditActivity.class);
        intent.putExtra("storageAreaId", storageAreaId);
        intent.putExtra("storageId", getStorageIdFromIntent());

        startActivity(intent);
    }

    /**
     * The caller reads the chosen id from the "storageAreaId" extra with RESULT_OK.
     */
    private void setResultIntent(long storageAreaId) {
        Intent intent = new Intent();
        intent.putExtra("storageAreaId", storageAreaId);
        setResult(Activity.RESULT_OK, intent);
    }
}
