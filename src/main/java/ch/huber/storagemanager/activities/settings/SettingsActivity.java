/*
 * Shows the settings screen: the layout's toolbar becomes the action bar, and a SettingsFragment
 * is placed in the settings_fragment container. When a nested preference screen is tapped, the
 * library callback is answered by swapping in a fresh SettingsFragment rooted at that screen and
 * pushing it on the back stack, so Back returns to the parent screen.
 */
package ch.huber.storagemanager.activities.settings;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceScreen;

import ch.huber.storagemanager.R;

public class SettingsActivity extends AppCompatActivity implements PreferenceFragmentCompat.OnPreferenceStartScreenCallback {

    // region Views
    private Toolbar toolbar;
    // endregion Views

    // region Activity Overrides
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        refViews();
        initToolbar();
        // This runs only on first creation; after recreation the fragment manager restores the
        // fragment itself, and replacing it again would drop its state.
        if (savedInstanceState == null) {
            // A fragment already attached to the container is reused, and a new one is created
            // only when none exists.
            Fragment settingsFragment = getSupportFragmentManager().findFragmentById(R.id.settings_fragment);
            if (settingsFragment == null) {
                settingsFragment = new SettingsFragment();
            }
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.settings_fragment, settingsFragment);
            transaction.commit();
        }
    }
    // endregion Activity Overrides

    // region Methods
    private void refViews() {
        toolbar = findViewById(R.id.settings_toolbar);
    }

    private void initToolbar() {
        setSupportActionBar(toolbar);
    }

    // endregion Methods

    // region Interface Implementations
    @Override
    public boolean onPreferenceStartScreen(PreferenceFragmentCompat caller, PreferenceScreen pref) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        SettingsFragment settingsFragment = new SettingsFragment();
        Bundle args = new Bundle();
        // PreferenceFragmentCompat reads this argument as its root key, so the new fragment shows
        // only the tapped nested screen.
        args.putString(PreferenceFragmentCompat.ARG_PREFERENCE_ROOT, pref.getKey());
        settingsFragment.setArguments(args);
        transaction.replace(R.id.settings_fragment, settingsFragment, pref.getKey());
        transaction.addToBackStack(pref.getKey());
        transaction.commit();
        // Returning true tells the preference library that the screen change was handled here.
        return true;
    }
    // endregion Interface Implementations
}
