/*
 * Handles the full-version upsell. It reports whether the running build is the paid edition and
 * shows a dialog that offers to open the paid package's store listing through a market URI.
 */
package ch.huber.storagemanager.helper.versions;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import ch.huber.storagemanager.R;
import ch.huber.storagemanager.dialogs.Dialogs;

import com.yarolegovich.lovelydialog.LovelyStandardDialog;

public class VersionHelper {
    /**
     * The package id used to build the store listing URI.
     */
    private static final String PAIDVERSION_PACKAGE_NAME = "ch.huber.storagemanager";

    public static boolean isPaidVersion() {
        // Returns a constant false.
        return false;
    }

    /**
     * Yes opens the store listing; No just closes the dialog. The description text is shown as the
     * dialog message.
     */
    public static void showDownloadDialog(final Activity activity, String description) {
        new LovelyStandardDialog(activity)
                .setTopColorRes(R.color.primary_dark)
                .setIcon(R.drawable.ic_file_download_white)
                .setTitle(R.string.full_version)
                .setMessage(description)
                .setPositiveButton(R.string.yes, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The market scheme needs an installed store app to handle it.
                        Uri uri = Uri.parse("market://details?id="+PAIDVERSION_PACKAGE_NAME);
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        try {
                            activity.startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            Dialogs.showError(activity, activity.getString(R.string.play_store_not_found));
                        }
                    }
                })
                .setNegativeButton(R.string.no, null)
                .show();
    }
}
