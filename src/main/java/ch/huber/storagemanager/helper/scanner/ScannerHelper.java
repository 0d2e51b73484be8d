/*
 * Starts the ZXing barcode scanner from an activity or a fragment, with the same settings in both
 * cases: locked orientation, a scan prompt, and a beep that follows the app setting.
 */
package ch.huber.storagemanager.helper.scanner;

import android.app.Activity;
import android.content.Context;

import androidx.fragment.app.Fragment;

import ch.huber.storagemanager.R;
import ch.huber.storagemanager.settings.Settings;

import com.google.zxing.integration.android.IntentIntegrator;

public class ScannerHelper {

    /**
     * Exposed so result handlers can recognize the scanner's reply in onActivityResult.
     */
    public static final int REQUEST_CODE = IntentIntegrator.REQUEST_CODE;

    public static void launchScanner(Activity activity) {
        IntentIntegrator intentIntegrator = new IntentIntegrator(activity);
        launchScanner(activity, intentIntegrator);
    }

    public static void launchScannerFromFragment(Fragment fragment) {
        // forSupportFragment sends the result to the fragment. Its activity supplies strings and
        // settings, so the fragment must be attached.
        IntentIntegrator intentIntegrator = IntentIntegrator.forSupportFragment(fragment);
        launchScanner(fragment.getActivity(), intentIntegrator);
    }

    private static void launchScanner(Context context, IntentIntegrator intentIntegrator) {
        intentIntegrator.setOrientationLocked(true);
        intentIntegrator.setPrompt(context.getString(R.string.scan));
        intentIntegrator.setBeepEnabled(Settings.isScanBeepSound(context));
        intentIntegrator.initiateScan();
    }
}
