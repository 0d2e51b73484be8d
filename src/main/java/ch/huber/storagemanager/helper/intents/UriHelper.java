/*
 * Converts file URIs into content URIs for sharing on newer Android versions and reads a
 * document's display name from a content URI.
 */
package ch.huber.storagemanager.helper.intents;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.OpenableColumns;

import java.io.File;

/**
 * Helper for URI handling
 */
public class UriHelper {
    public static Uri getIntentUri(Context context, Uri uri) {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            return getContentUri(context, uri);
        else
            return uri;
    }

    private static Uri getContentUri(Context context, Uri uri) {
        // The path must lie under a directory configured for this provider authority, otherwise
        // getUriForFile throws IllegalArgumentException.
        return FileProvider.getUriForFile(context,
                "ch.huber.storagemanager.free.provider.files",
                new File(uri.getPath()));
    }

    /**
     * Returns "" for non-content schemes or when the query yields no row.
     */
    public static String getFileNameFromContentUri(Context context, Uri uri) {
        String fileName = "";

        // get URI content
        if (uri.getScheme().equals("content")) {
            Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
            try {
                if (cursor != null && cursor.moveToFirst()) {
                    // Reads the DISPLAY_NAME column of the first row only.
                    fileName = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        return fileName;
    }
}
