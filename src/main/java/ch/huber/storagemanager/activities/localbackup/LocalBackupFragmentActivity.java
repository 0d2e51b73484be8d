package ch.huber.storagemanager.activities.localbackup;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import ch.huber.storagemanager.R;
import ch.huber.storagemanager.adapters.BackupFragmentPageAdapter;

import com.google.android.material.tabs.TabLayout;

/**
 * Activity that contains and displays the import/export local backup Fragments
 */
public class LocalBackupFragmentActivity extends AppCompatActivity {
    private Toolbar toolbar;
    private TabLayout tabLayout;
    private ViewPager viewPager;

    /**
     * Gets called when the activity is first created
     * @param savedInstanceState the previously saved state, if any
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_local_backup_fragment);

        // Views must be referenced before the init steps, since each step uses these fields.
        refViews();
        initToolbar();
        // The adapter must be set before the tab layout is set up, because setupWithViewPager
        // builds its tabs from the adapter's pages.
        initViewPager();
        initTabLayout();
    }

    /**
     * Gets the references to the views of the layout of this activity
     */
    private void refViews() {
        toolbar = (Toolbar) findViewById(R.id.local_backup_fragment_toolbar);
        tabLayout = (TabLayout) findViewById(R.id.local_backup_fragment_tablayout);
        viewPager = (ViewPager) findViewById(R.id.local_backup_fragment_pager);
    }

    /**
     * Sets up the toolbar
     */
    private void initToolbar() {
        setSupportActionBar(toolbar);
    }

    /**
     * Sets up the viewpager
     */
    private void initViewPager() {
        // The adapter gets the fragment manager so it can supply the import and export fragments
        // as pages.
        viewPager.setAdapter(new BackupFragmentPageAdapter(getSupportFragmentManager(), this));
    }

    /**
     * Sets up the TabLayout
     */
    private void initTabLayout() {
        tabLayout.setupWithViewPager(viewPager);
    }

}
