package ch.huber.storagemanager.activities.localbackup;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.documentfile.provider.DocumentFile;
import androidx.fragment.app.Fragment;

import ch.huber.storagemanager.R;
import ch.huber.storagemanager.helper.backup.Backup;
import ch.huber.storagemanager.helper.documents.DocumentsHelper;
import ch.huber.storagemanager.helper.permissions.PermissionHelper;
import ch.huber.storagemanager.helper.toasts.ToastHelper;

import com.yarolegovich.lovelydialog.LovelyStandardDialog;

import java.io.File;

/**
 * This {@link Fragment} shows the export functions of the local backup
 */
public class LocalBackupExportFragment extends Fragment {

    public static final String TAG = LocalBackupExportFragment.class.getSimpleName();

    /**
     * Request code for the storage permission; onRequestPermissionsResult acts only on this value.
     */
    private static final int PERMISSION_WRITE_EXTERNAL_STORAGE = 1;

    private Button startExport;
    private ProgressBar loadingWheel;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        RelativeLayout view = (RelativeLayout) inflater.inflate(R.layout.activity_local_backup_export, container, false);
        refViews(view);
        setListeners();
        return view;
    }

    /**
     * Set all reference of the views from the layout.
     *
     * @param view The view of the rootlayout
     */
    private void refViews(View view) {
        startExport = (Button) view.findViewById(R.id.local_backup_export_start_export_button);
        loadingWheel = (ProgressBar) view.findViewById(R.id.local_backup_export_loadingwheel_progressbar);
    }

    /**
     * Set all listener on the views from the layout.
     */
    private void setListeners() {
        startExport.setOnClickListener(new ExportClickedListener());
    }

    /**
     * Gets called when a permission request is finished
     *
     * @param requestCode  PERMISSION_WRITE_EXTERNAL_STORAGE
     * @param permissions  must contain WRITE_EXTERNAL_STORAGE
     * @param grantResults Must contain granted or denied
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PERMISSION_WRITE_EXTERNAL_STORAGE) {
            // An empty result array, as when the permission request is cancelled, counts as
            // denied.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                permissionWriteExternalStorageGranted();
            } else {
                permissionWriteExternalStorageDenied();
            }
        }
    }

    /**
     * Gets called when the android.permission.WRITE_EXTERNAL_STORAGE was granted
     */
    private void permissionWriteExternalStorageGranted() {
        launchChooseDocumentDirectoryIntent();
    }

    /**
     * Gets called when the android.permission.WRITE_EXTERNAL_STORAGE was denied
     */
    private void permissionWriteExternalStorageDenied() {
        ToastHelper.showToastError(this.getActivity(), R.string.permission_denied);
    }

    /**
     * Launches the intend for choosing a directory externaly
     */
    private void launchChooseDocumentDirectoryIntent() {
        Intent intent = DocumentsHelper.getChooseDocumentFolderIntent();
        startActivityForResult(intent, DocumentsHelper.DOCUMENT_INTENT_REQUEST_CODE);
    }

    /**
     * Gets called when the intent to choose a document directory exits
     *
     * @param requestCode The id that was used to launch the intent
     * @param resultCode  Code of result
     * @param data        Additional data
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results with any other request code are dropped without calling super.
        if (requestCode == DocumentsHelper.DOCUMENT_INTENT_REQUEST_CODE) {
            handleChooseDirectoryIntentResult(requestCode, resultCode, data);
        }
    }

    /**
     * Handles the result of the intent to choose a directory for the backup
     *
     * @param requestCode The id that was used to launch the intent
     * @param resultCode  Code of result
     * @param data        Additional data
     */
    private void handleChooseDirectoryIntentResult(int requestCode, int resultCode, Intent data) {
        // If the picker is cancelled or returns no URI, nothing happens and no message is shown.
        if (resultCode == Activity.RESULT_OK && data.getData() != null) {
            launchBackupExport(data.getData());
        }
    }

    /**
     * Launches the backup export in an AsyncTask
     *
     * @param data the uri of the document
     */
    private void launchBackupExport(Uri data) {
        // The export runs on a background task, so building and copying the backup does not block
        // the UI thread.
        new ExportThread(data).execute();
    }

    /**
     * Shows a positive result dialog
     */
    private void showResultDialogSuccess(String filename) {
        new LovelyStandardDialog(getActivity())
                .setTopColorRes(R.color.primary_dark)
                .setIcon(R.drawable.ic_import_export_white)
                .setTitle(R.string.backup_export)
                .setMessage(getString(R.string.export_successful) + "\n" + getString(R.string.file) + " " + filename)
                .setPositiveButton(android.R.string.ok, null)
                .show();

    }

    /**
     * Shows a error result dialog
     */
    private void showResultDialogError(Exception e) {
        new LovelyStandardDialog(getActivity())
                .setTopColorRes(R.color.light_red)
                .setIcon(R.drawable.ic_import_export_white)
                .setTitle(R.string.backup_export)
                .setMessage(e.getMessage())
                .setPositiveButton(android.R.string.ok, null)
                .show();

    }

    /**
     * Creates the backupfile and copies it to the selected document location
     *
     * @param documentUri the uri of the document
     * @return the filename of the backup
     */
    private String createBackup(Uri documentUri) throws Exception {
        // The backup is first built as a local file. If this throws, no document is created in the
        // chosen folder.
        File backupFile = Backup.createBackupFile(getActivity());
        String filename = Backup.getUniqueFileName();
        // The target document is created only after the local backup exists, and it is named with
        // a fresh unique name.
        DocumentFile targetBackupFile = DocumentsHelper.createDocument(getActivity(), documentUri, filename);
        // This copies the local backup's content into the new document's URI.
        DocumentsHelper.alterDocument(getActivity(), targetBackupFile.getUri(), backupFile);
        return filename;
    }

    /**
     * Starts the backup export on a background thread
     */
    private class ExportThread extends AsyncTask<Void, Void, Exception> {
        private Uri fileUri;
        /**
         * Written on the background thread and read in onPostExecute. It is meaningful only when
         * no exception occurred.
         */
        private String filename;

        public ExportThread(Uri fileUri) {
            this.fileUri = fileUri;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loadingWheel.setVisibility(View.VISIBLE);
        }

        @Override
        protected Exception doInBackground(Void... params) {
            // The exception is returned instead of thrown, so that onPostExecute can report it on
            // the UI thread. doInBackground must not touch views.
            Exception e = null;
            try {
                filename = createBackup(fileUri);
            } catch (Exception ex) {
                e = ex;
            }
            return e;
        }

        @Override
        protected void onPostExecute(Exception e) {
            super.onPostExecute(e);
            // The wheel is hidden for both success and failure before the result dialog is shown.
            loadingWheel.setVisibility(View.INVISIBLE);
            if (e == null) {
                showResultDialogSuccess(filename);
            } else {
                showResultDialogError(e);
            }
        }
    }

    /**
     * Gets called when the button to export is clicked
     */
    private class ExportClickedListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // Without the permission, the export continues from onRequestPermissionsResult once
            // the user answers. With it, the folder picker opens at once.
            if (!PermissionHelper.hasPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSION_WRITE_EXTERNAL_STORAGE);
            } else {
                permissionWriteExternalStorageGranted();
            }

        }
    }

}
