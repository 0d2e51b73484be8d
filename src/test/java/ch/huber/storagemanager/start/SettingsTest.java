/*
 * Robolectric tests of the settings screen and its effects elsewhere. open() launches the settings
 * activity and returns its preference fragment. Each test then changes a preference and checks the
 * stored value, the summary shown, and either another screen's behaviour or the intents started
 * for the backup folder and cloud sign-in. The controller field keeps the activity from the last
 * open(), so tests can read its started intents and feed results back to it.
 */
package ch.huber.storagemanager.start;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;

import androidx.preference.CheckBoxPreference;
import androidx.preference.EditTextPreference;
import androidx.preference.Preference;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import ch.huber.storagemanager.AppTestCase;
import ch.huber.storagemanager.R;
import ch.huber.storagemanager.activities.MainActivity;
import ch.huber.storagemanager.activities.order.edit.NewOrderAddProductActivity;
import ch.huber.storagemanager.activities.settings.SettingsActivity;
import ch.huber.storagemanager.activities.settings.SettingsFragment;
import ch.huber.storagemanager.cloudbackup.CloudBackupActionActivity;
import ch.huber.storagemanager.settings.Settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

public class SettingsTest extends AppTestCase {

    private ActivityController<SettingsActivity> controller;

    private SettingsFragment open() {
        // The looper is idled so the fragment is attached before it is looked up; if the id is not
        // found, the result is null.
        controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return (SettingsFragment) controller.get().getSupportFragmentManager().findFragmentById(R.id.settings_fragment);
    }

    @Test
    public void changedPreferencesAreStoredShownAndTakeEffect() {
        SettingsFragment fragment = open();
        CheckBoxPreference offers = fragment.findPreference("visibility_offers");
        EditTextPreference tax = fragment.findPreference("tax_vat_mwst");
        assertEquals(true, offers.isChecked());

        // The click toggles and stores the checkbox, and setText stores the tax. Both summaries
        // follow the stored values, so 7.7 is shown with two decimals as 7.70 %.
        offers.performClick();
        tax.setText("7.7");

        assertFalse(Settings.isVisibilityOffers(context));
        assertEquals("Disabled", offers.getSummary().toString());
        assertEquals(7.7f, Settings.getTaxVatMwst(context), 0.001);
        assertEquals("Current tax: 7.70 %", tax.getSummary().toString());

        // A freshly built start screen reads the stored setting, so the offers entry is gone
        // there.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(View.GONE, main.findViewById(R.id.main_entry_offers).getVisibility());
    }

    @Test
    public void orderDiscountModeIsTheDefaultOfANewOrderLineWithoutCustomer() {
        // With no customer chosen, a new order line takes its discount-in-percent checkbox state
        // from this setting, so false leaves it unchecked.
        Settings.setOrderDiscountInPercent(context, false);
        NewOrderAddProductActivity line = Robolectric.buildActivity(NewOrderAddProductActivity.class).setup().get();
        assertFalse(((CheckBox) line.findViewById(R.id.new_order_add_product_discount_in_percent)).isChecked());
    }

    @Test
    public void backupPathComesFromTheFolderChooser() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        SettingsFragment fragment = open();
        Preference path = fragment.findPreference("backup_path");

        path.performClick();
        // Clicking the path opens the system folder chooser for a result.
        ShadowActivity.IntentForResult chooser = shadowOf(controller.get()).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, chooser.intent.getAction());

        Uri tree = Uri.parse("content://ch.huber.storagemanager.test.documents/tree/backups");
        // The chosen tree URI comes back as RESULT_OK. After pause and resume, both the stored
        // backup path and the summary equal the URI string.
        shadowOf(controller.get()).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(tree));
        controller.pause().resume();

        assertEquals(tree.toString(), Settings.getBackupPath(context));
        assertEquals(tree.toString(), path.getSummary().toString());
    }

    @Test
    public void cloudSignInAndOutStartTheCloudBackup() {
        SettingsFragment fragment = open();
        // Sign-in starts the cloud backup action screen with action 3, and sign-out starts it with
        // action 4.
        fragment.findPreference("cloud_backup_login").performClick();
        Intent login = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(CloudBackupActionActivity.class.getName(), login.getComponent().getClassName());
        assertEquals(3, login.getIntExtra("action", 0));

        fragment.findPreference("cloud_backup_logout").performClick();
        assertEquals(4, shadowOf(controller.get()).getNextStartedActivity().getIntExtra("action", 0));
    }
}
