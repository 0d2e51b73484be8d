/*
 * Shows short messages through the Toasty library in four styles: success, error, info and plain,
 * plus a long-duration plain variant. Each style has a resource-id overload that resolves the
 * string with context.getString and forwards to the String version. Only the String versions build
 * and show the toast.
 */
package ch.huber.storagemanager.helper.toasts;

import android.content.Context;
import android.widget.Toast;

import es.dmoral.toasty.Toasty;

public class ToastHelper {

    public static void showToastSuccess(Context context, int resId) {
        // An id that does not name a string resource makes getString throw before any toast is
        // built.
        showToastSuccess(context, context.getString(resId));
    }

    public static void showToastSuccess(Context context, String message) {
        Toasty.success(context, message).show();
    }

    public static void showToastError(Context context, int resId) {
        showToastError(context, context.getString(resId));
    }

    public static void showToastError(Context context, String message) {
        Toasty.error(context, message).show();
    }

    public static void showToastInfo(Context context, int resId) {
        showToastInfo(context, context.getString(resId));
    }

    public static void showToastInfo(Context context, String message) {
        Toasty.info(context, message).show();
    }

    public static void showToast(Context context, int resId) {
        showToast(context, context.getString(resId));
    }

    public static void showToast(Context context, String message) {
        // Uses the library's default duration; showToastLong is the only variant here that passes
        // an explicit duration.
        Toasty.normal(context, message).show();
    }

    public static void showToastLong(Context context, int resId) {
        showToastLong(context, context.getString(resId));
    }

    public static void showToastLong(Context context, String message) {
        // Differs from showToast only in passing Toast.LENGTH_LONG.
        Toasty.normal(context, message, Toast.LENGTH_LONG).show();
    }
}
