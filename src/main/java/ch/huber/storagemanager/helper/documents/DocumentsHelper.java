/*
 * Wraps Android's Storage Access Framework so callers can pick folders or files, create, delete
 * and overwrite documents by URI, and open streams on them. Every method is static and goes
 * through the given Context's ContentResolver or DocumentFile, so no state is kept between calls.
 * The chooser intents return URIs that the other methods then take as input.
 */
package ch.huber.storagemanager.helper.documents;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.webkit.MimeTypeMap;

import androidx.documentfile.provider.DocumentFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

/**
 * Helper for Document access
 */
public class DocumentsHelper {
    /**
     * Shared request code that callers pass when starting either chooser intent and check again
     * when the result comes back.
     */
    public static final int DOCUMENT_INTENT_REQUEST_CODE = 100;

    public static Intent getChooseDocumentFolderIntent() {
        return new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
    }

    public static Intent getChooseDocumentIntent() {
        return new Intent(Intent.ACTION_OPEN_DOCUMENT);
    }

    public static DocumentFile getDocument(Context context, Uri uri) {
        return DocumentFile.fromTreeUri(context, uri);
    }

    /**
     * The MIME type comes from the lower-cased name's extension, so "Backup.CSV" is looked up as
     * "csv"; the display name itself keeps its original case.
     */
    public static DocumentFile createDocument(Context context, Uri parentUri, String fileName) {
        return DocumentFile
                .fromTreeUri(context, parentUri)
                .createFile(
                        MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(fileName.toLowerCase())),
                        fileName);
    }

    public static void deleteDocument(Context context, Uri uri) throws FileNotFoundException {
        DocumentsContract.deleteDocument(context.getContentResolver(), uri);
    }

    public static void alterDocument(Context context, Uri uri, File newDataFile) throws IOException {
        // The descriptor is opened in "w" mode and closed in the finally block, which runs after
        // try-with-resources has already closed both streams.
        ParcelFileDescriptor pfd = context.getContentResolver().openFileDescriptor(uri, "w");

        try (FileOutputStream fileOutputStream = new FileOutputStream(pfd.getFileDescriptor());
             FileInputStream fileInputStream = new FileInputStream(newDataFile)) {
            // If newDataFile cannot be opened, the FileNotFoundException propagates and the
            // descriptor is still closed.
            IOUtils.copy(fileInputStream, fileOutputStream);
        } finally {
            pfd.close();
        }
    }

    public static InputStream getInputStreamFromDocument(Context context, Uri uri) throws FileNotFoundException {
        return context.getContentResolver().openInputStream(uri);
    }

    public static OutputStream getOutputStreamFromDocument(Context context, Uri uri, String fileName) throws FileNotFoundException {
        return context.getContentResolver().openOutputStream(uri);
    }

    /**
     * Returns null if the document could not be opened or the temp file not created, and it may
     * return a partly written file if copying failed midway.
     */
    public static File copyDocumentToTmpFile(Context context, Uri fileToCopyUri) {
        InputStream inputStream = null;
        File tmpBackupFile = null;
        try {
            inputStream = DocumentsHelper.getInputStreamFromDocument(context, fileToCopyUri);
            // The current time in milliseconds serves as the temp-name prefix, and the null suffix
            // gives the default ".tmp" ending.
            tmpBackupFile = File.createTempFile(String.valueOf(System.currentTimeMillis()), null);
            FileUtils.copyInputStreamToFile(inputStream, tmpBackupFile);
        } catch (IOException e) {
            // Ignore, return what was created so far
        } finally {
            try {
                // When opening the document failed, inputStream is still null here, and the catch
                // below absorbs the resulting exception.
                inputStream.close();
            } catch (Exception e) {
                // Ignore
            }
        }
        return tmpBackupFile;
    }
}
