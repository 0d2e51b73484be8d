/*
 * Hosts the pages supplied by ImportExportFragmentPageAdapter as tabs under a toolbar. It inflates
 * the layout, installs the toolbar as the action bar, gives the pager its adapter, and links the
 * tab strip to the pager.
 */
package ch.huber.storagemanager.activities.importexport;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import ch.huber.storagemanager.R;
import ch.huber.storagemanager.adapters.ImportExportFragmentPageAdapter;

import com.google.android.material.tabs.TabLayout;

public class ImportExportFragmentActivity extends AppCompatActivity {
    private Toolbar toolbar;
    private ViewPager viewPager;
    private TabLayout tabLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_importexport_fragment);

        // This must follow setContentView, because the views looked up here only exist once the
        // layout has been inflated.
        refViews();
        initToolbar();
        initViewPager();
        // This runs after initViewPager, because setupWithViewPager builds the tabs from the
        // pager's adapter and its page titles.
        initTabLayout();
    }

    private void refViews() {
        toolbar = findViewById(R.id.importexport_fragment_toolbar);
        tabLayout = findViewById(R.id.importexport_fragment_tablayout);
        viewPager = findViewById(R.id.importexport_fragment_pager);
    }

    private void initToolbar() {
        setSupportActionBar(toolbar);
    }

    private void initViewPager() {
        viewPager.setAdapter(new ImportExportFragmentPageAdapter(getSupportFragmentManager(), this));
    }

    private void initTabLayout() {
        tabLayout.setupWithViewPager(viewPager);
    }
}
