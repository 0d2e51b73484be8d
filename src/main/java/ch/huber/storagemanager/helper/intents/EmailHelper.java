/*
 * Opens a chooser to send an email with one attachment, turning the attachment URI into one that
 * other apps can read and granting them access. Failure to find a mail app is reported by a toast
 * and a false result rather than an exception.
 */
package ch.huber.storagemanager.helper.intents;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import ch.huber.storagemanager.R;
import ch.huber.storagemanager.helper.permissions.PermissionHelper;
import ch.huber.storagemanager.helper.toasts.ToastHelper;

import java.util.List;

/**
 * Helper to send emails
 */

public class EmailHelper {
    /**
     * Returns true once the chooser has been started; this does not mean the mail was sent.
     */
    public static boolean send(Context context,
                               List<String> recipientEmailAddresses,
                               String emailSubject,
                               String emailText,
                               Uri attachmentUri) {
        try {
            launchIntent(context, recipientEmailAddresses, emailSubject, emailText, attachmentUri);
            return true;
        } catch (ActivityNotFoundException e) {
            ToastHelper.showToastError(context, R.string.no_mail_app_found);
            return false;
        }
    }

    private static void launchIntent(Context context,
                                     List<String> recipientEmailAddresses,
                                     String emailSubject,
                                     String emailText,
                                     Uri attachmentUri) {
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        // attachmentUri must be non-null, because its path decides the MIME type.
        emailIntent.setType(IntentHelper.getMimeType(attachmentUri.getPath()));
        // EXTRA_EMAIL expects a String array, so the list is copied into one of matching size.
        emailIntent.putExtra(Intent.EXTRA_EMAIL, recipientEmailAddresses.toArray(new String[recipientEmailAddresses.size()]));
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, emailSubject);
        emailIntent.putExtra(Intent.EXTRA_TEXT, emailText);

        // grant other app access
        Uri intentUri = UriHelper.getIntentUri(context, attachmentUri);
        emailIntent.putExtra(Intent.EXTRA_STREAM, intentUri);
        emailIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // Grants read access on the converted URI, which is the one placed in EXTRA_STREAM.
        PermissionHelper.grantPermissionToOtherApps(context, emailIntent, intentUri);
        context.startActivity(Intent.createChooser(emailIntent, "Send email..."));
    }
}
