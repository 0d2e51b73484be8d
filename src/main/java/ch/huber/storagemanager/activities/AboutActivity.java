package ch.huber.storagemanager.activities;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import ch.huber.storagemanager.R;
import ch.huber.storagemanager.helper.formats.DateTimeFormatHelper;

/**
 * Activity for the about-page.
 */
public class AboutActivity extends AppCompatActivity {

    private Toolbar toolbar;
    private TextView version;
    private TextView copyright;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        refViews();
        initToolbar();

        // The placeholder stays in effect when the package lookup throws NameNotFoundException, so
        // the version line then shows "undefined" inside the version_value string.
        String versionName = "undefined";
        try {
            versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // ignored
        }
        version.setText(getString(R.string.version_value, versionName));
        // The year comes from the device clock on each creation, so it follows the current date
        // rather than a fixed year.
        copyright.setText(getString(R.string.copyright_value_michael_huber, DateTimeFormatHelper.getMillisAsCustomString(System.currentTimeMillis(), "yyyy")));
    }

    /**
     * Initializes every reference to a view.
     */
    private void refViews() {
        toolbar = findViewById(R.id.about_toolbar);
        version = findViewById(R.id.activity_about_version);
        copyright = findViewById(R.id.activity_about_copyright);
    }

    /**
     * Initializes the toolbar view.
     */
    private void initToolbar() {
        setSupportActionBar(toolbar);
    }
}
