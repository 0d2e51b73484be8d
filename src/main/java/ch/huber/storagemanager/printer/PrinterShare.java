/*
 * Opens a PDF in a second external print app, named by PACKAGE_NAME, or offers to install that
 * app. printPdfDocument first checks whether the package is installed. If it is, printPdfDocument
 * launches a view intent bound to that package, with the MIME type taken from the converted URI's
 * path and PermissionHelper applied before the start. If it is not, printPdfDocument shows a
 * yes/no dialog whose yes button opens the app's store listing.
 */
package ch.huber.storagemanager.printer;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.View;

import ch.huber.storagemanager.R;
import ch.huber.storagemanager.dialogs.Dialogs;
import ch.huber.storagemanager.helper.intents.IntentHelper;
import ch.huber.storagemanager.helper.intents.UriHelper;
import ch.huber.storagemanager.helper.permissions.PermissionHelper;

import com.yarolegovich.lovelydialog.LovelyStandardDialog;

public class PrinterShare {
    private static final String PACKAGE_NAME = "com.dynamixsoftware.printershare";

    /**
     * Private copy of the lookup in PrintHand; the result depends only on whether getPackageInfo
     * throws NameNotFoundException.
     */
    private static boolean isAppInstalled(Context context) {
        PackageManager packageManager = context.getPackageManager();

        try {
            packageManager.getPackageInfo(PACKAGE_NAME, PackageManager.GET_ACTIVITIES);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
        return true;
    }

    public static void printPdfDocument(Activity activity, Uri uri) {
        if (isAppInstalled(activity)) {
            launchIntent(activity, uri);
        } else {
            showPrinterAppDownloadDialog(activity);
        }
    }

    private static void launchIntent(Activity activity, Uri uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setPackage(PACKAGE_NAME);

        Uri intentUri = UriHelper.getIntentUri(activity, uri);

        intent.setDataAndType(intentUri, IntentHelper.getMimeType(intentUri.getPath()));
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // Runs before startActivity so that any access it sets up on intentUri is in place when
        // the target app opens the document.
        PermissionHelper.grantPermissionToOtherApps(activity, intent, intentUri);

        activity.startActivity(intent);
    }

    private static void showPrinterAppDownloadDialog(final Activity activity) {
        new LovelyStandardDialog(activity)
                .setTopColorRes(R.color.primary_dark)
                .setIcon(R.drawable.ic_file_download_white)
                .setTitle(R.string.printershare)
                .setMessage(R.string.the_printershare_app_cant_found_on_the_device_do_you_want_to_install_it)
                .setPositiveButton(R.string.yes, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Uri uri = Uri.parse("market://details?id=" + PACKAGE_NAME);
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        try {
                            activity.startActivity(intent);
                        } catch (ActivityNotFoundException anfe) {
                            Dialogs.showError(activity, activity.getString(R.string.android_market_is_not_installed_printershare_cant_installed));
                        }
                    }
                })
                .setNegativeButton(R.string.no, null)
                .show();
    }
}
