/*
 * Static helpers that pop up LovelyDialog info boxes. showInfo takes the caller's title and uses a
 * dark primary header with an info icon, while showError fixes the title to the error string and
 * uses a light red header with an error icon.
 */
package ch.huber.storagemanager.dialogs;

import android.content.Context;

import ch.huber.storagemanager.R;

import com.yarolegovich.lovelydialog.LovelyInfoDialog;

public class Dialogs {
    public static void showInfo(Context context, String title, String message){


        new LovelyInfoDialog(context)
                .setTopColorRes(R.color.primary_dark)
                .setIcon(R.drawable.ic_info_outline_white)
                .setTitle(title)
                .setMessage(message)
                .show();
    }

    public static void showError(Context context, String message){


        new LovelyInfoDialog(context)
                .setTopColorRes(R.color.light_red)
                .setIcon(R.drawable.ic_error_outline_white)
                .setTitle(R.string.error)
                .setMessage(message)
                .show();
    }
}
