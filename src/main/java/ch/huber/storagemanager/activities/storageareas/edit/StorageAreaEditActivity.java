/*
 * Hosts a StorageAreaEditFragment from its layout and sets up the toolbar. On the first onStart
 * only, it passes the storage area id and the storage id from the launching intent to that
 * fragment.
 */
package ch.huber.storagemanager.activities.storageareas.edit;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import ch.huber.storagemanager.R;

public class StorageAreaEditActivity extends AppCompatActivity {

    // region Views
    private Toolbar toolbar;
    // endregion Views

    // region Variables
    private boolean alreadyExecuted = false;
    // endregion Variables

    // region Constructors
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_storagearea_edit);
        refViews();
        initToolbar();
    }
    // endregion Constructors

    // region Methods
    private void refViews() {
        toolbar = findViewById(R.id.storagearea_edit_toolbar);
    }

    private void initToolbar() {
        setSupportActionBar(toolbar);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The flag limits this to the first start; a later onStart, such as on return from the
        // storage picker, would otherwise reload the area and overwrite unsaved field edits.
        if (!alreadyExecuted) {
            StorageAreaEditFragment fragment = (StorageAreaEditFragment) getSupportFragmentManager().findFragmentById(R.id.storagearea_edit_fragment);
            if (fragment != null) {
                // An id of 0, the default when the extra is absent, means a new area, so null is
                // passed instead.
                if (getStorageAreaIdFromIntent() > 0) {
                    fragment.setStorageArea(getStorageAreaIdFromIntent(), getStorageIdFromIntent());
                } else {
                    fragment.setStorageArea(null, getStorageIdFromIntent());
                }
            }
            alreadyExecuted = true;
        }
    }

    private long getStorageAreaIdFromIntent() {
        return getIntent().getLongExtra("storageAreaId", 0);
    }

    private long getStorageIdFromIntent(){
        return getIntent().getLongExtra("storageId", 0);
    }
    // endregion Methods
}
