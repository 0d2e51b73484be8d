package ch.huber.storagemanager.helper.intents;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import ch.huber.storagemanager.R;
import ch.huber.storagemanager.helper.permissions.PermissionHelper;
import ch.huber.storagemanager.helper.toasts.ToastHelper;

/**
 * Helper to hand files, phone numbers, mail addresses and web addresses to other apps
 */
public class IntentHelper {

    /**
     * Takes the MIME type from the file extension of the path, e.g. "application/pdf" for a .pdf
     * file. Returns null for an unknown extension.
     */
    public static String getMimeType(String path) {
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(path.toLowerCase()));
    }

    /**
     * true only means a viewer was launched. If no app can open the file, it shows a toast and
     * returns false.
     */
    public static boolean launchOpenFileIntent(Context context, Uri uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW);

        // grant other app access
        Uri intentUri = UriHelper.getIntentUri(context, uri);
        intent.setDataAndType(intentUri, getMimeType(intentUri.getPath()));
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        PermissionHelper.grantPermissionToOtherApps(context, intent, intentUri);

        try {
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            ToastHelper.showToastError(context, R.string.no_applicable_app_found_to_open_the_file);
            return false;
        }
    }

    /**
     * Opens the dialer with the number filled in; the user still has to start the call.
     */
    public static void launchPhoneIntent(Context context, String phoneNumber) {
        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phoneNumber));

        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            ToastHelper.showToastError(context, R.string.no_applicable_app_found_to_open_the_file);
        }
    }

    /**
     * Opens a new mail to one address without attachment. Mails with an attachment go through
     * EmailHelper.
     */
    public static void launchEmailIntent(Context context, String emailAddress, String emailSubject, String emailText) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", emailAddress, null));
        intent.putExtra(Intent.EXTRA_SUBJECT, emailSubject);
        intent.putExtra(Intent.EXTRA_TEXT, emailText);

        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            ToastHelper.showToastError(context, R.string.no_mail_app_found);
        }
    }

    /**
     * An address typed without scheme, e.g. "www.example.com", gets "http://" in front, since a
     * browser only answers to http and https.
     */
    public static void launchWebBrowserIntent(Context context, String url) {
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            url = "http://" + url;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));

        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            ToastHelper.showToastError(context, R.string.no_applicable_app_found_to_open_the_file);
        }
    }

    /**
     * Opens this app's page in the store app. Returns false, without a message, if no store app
     * is installed; the caller shows its own.
     */
    public static boolean openPlayStoreWithCurrentApp(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getPackageName()));

        try {
            activity.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }
}
