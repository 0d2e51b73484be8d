/*
 * Sends a PDF to one external app, named by PACKAGE_NAME, for printing. isAppInstalled lets
 * callers test for that app first. printPdfDocument builds a view intent aimed only at that
 * package, passes the converted URI through PermissionHelper and starts the app; an
 * ActivityNotFoundException becomes an error toast.
 */
package ch.huber.storagemanager.printer;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import ch.huber.storagemanager.R;
import ch.huber.storagemanager.helper.intents.IntentHelper;
import ch.huber.storagemanager.helper.intents.UriHelper;
import ch.huber.storagemanager.helper.permissions.PermissionHelper;
import ch.huber.storagemanager.helper.toasts.ToastHelper;

public class PrintHand {
    private static final String PACKAGE_NAME = "com.dynamixsoftware.printhand.premium";

    /**
     * Asks the package manager for the package's info and discards it; the result depends only on
     * whether the lookup throws NameNotFoundException.
     */
    public static boolean isAppInstalled(Context context) {
        PackageManager packageManager = context.getPackageManager();

        try {
            packageManager.getPackageInfo(PACKAGE_NAME, PackageManager.GET_ACTIVITIES);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
        return true;
    }

    public static void printPdfDocument(Context context, Uri uri) {
        try {
            launchIntent(context, uri);
        } catch (ActivityNotFoundException ex) {
            ToastHelper.showToastError(context, R.string.no_applicable_app_found_to_open_the_file);
        }
    }

    private static void launchIntent(Context context, Uri uri) throws ActivityNotFoundException {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // Setting the package limits resolution to that one app, so when it is absent
        // startActivity throws ActivityNotFoundException instead of showing a chooser.
        intent.setPackage(PACKAGE_NAME);

        Uri intentUri = UriHelper.getIntentUri(context, uri);

        intent.setDataAndType(intentUri, IntentHelper.getMimeType(intentUri.getPath()));
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        PermissionHelper.grantPermissionToOtherApps(context, intent, intentUri);

        context.startActivity(intent);
    }
}
