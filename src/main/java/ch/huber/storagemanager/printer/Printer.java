/*
 * Prints a PDF through PrintHand when its package is installed, and otherwise hands the request to
 * PrinterShare.
 */
package ch.huber.storagemanager.printer;

import android.app.Activity;
import android.net.Uri;

public class Printer {

    public static void printPdfDocument(Activity activity, Uri uri) {
        if (PrintHand.isAppInstalled(activity)) {
            PrintHand.printPdfDocument(activity, uri);
        } else {
            PrinterShare.printPdfDocument(activity, uri);
        }
    }
}
