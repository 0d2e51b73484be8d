/*
 * Lets the user export one of three lists (products, customers or suppliers) as CSV or XLS into a
 * folder they choose. A button click records the format and then checks the storage permission,
 * requesting it if it is missing. Once the permission is granted, the system folder chooser opens,
 * and its result starts an AsyncTask that runs the matching exporter off the main thread. The
 * chosen format is kept in a field that is saved across recreation, because it has to survive both
 * the permission dialog and the chooser round trip. The list to export is read from the spinner
 * just before the background work starts, and the outcome is shown in a dialog with either the
 * file name or the error message.
 */
package ch.huber.storagemanager.activities.importexport;

import android.Manifest;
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
import android.widget.Spinner;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import ch.huber.storagemanager.R;
import ch.huber.storagemanager.helper.documents.DocumentsHelper;
import ch.huber.storagemanager.helper.permissions.PermissionHelper;
import ch.huber.storagemanager.helper.toasts.ToastHelper;
import ch.huber.storagemanager.importexport.export.csv.ExportCustomersCsv;
import ch.huber.storagemanager.importexport.export.csv.ExportProductsCsv;
import ch.huber.storagemanager.importexport.export.csv.ExportSuppliersCsv;
import ch.huber.storagemanager.importexport.export.xls.ExportCustomersXls;
import ch.huber.storagemanager.importexport.export.xls.ExportProductsXls;
import ch.huber.storagemanager.importexport.export.xls.ExportSuppliersXls;

import com.yarolegovich.lovelydialog.LovelyStandardDialog;

import static android.app.Activity.RESULT_OK;

public class ExportFragment extends Fragment {
    /**
     * Represents the type of a format.
     */
    private enum FileType {
        CSV,
        XLS
    }

    // UI
    private Button
            startExportCsv,
            startExportXls;

    // other
    private Spinner listSpinner;
    private ProgressBar loadingWheel;
    /**
     * These values are compared against the spinner's selected position, so each one has to equal
     * the index of the matching spinner entry.
     */
    private static final int
            LISTTYPE_PRODUCTS = 0,
            LISTTYPE_CUSTOMERS = 1,
            LISTTYPE_SUPPLIERS = 2;

    public static final String TAG = ExportFragment.class.getSimpleName();

    /**
     * Set by the button click and read only when the folder chooser returns, so the format is
     * remembered across the permission request and the chooser, and kept in the saved state.
     */
    private FileType selectedFileType;
    /**
     * Bundle key under which selectedFileType is written in onSaveInstanceState and read back in
     * onCreate.
     */
    private static final String STATE_SELECTED_FILE_TYPE = "selectedFileType";
    /**
     * Request code that comes back in onRequestPermissionsResult and tells this permission request
     * apart from others.
     */
    private static final int PERMISSION_WRITE_EXTERNAL_STORAGE = 1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The bundle is null on first creation, so selectedFileType stays null until a button is
        // clicked.
        if (savedInstanceState != null) {
            selectedFileType = (FileType) savedInstanceState.getSerializable(STATE_SELECTED_FILE_TYPE);
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Enums are Serializable, so the format fits directly into the bundle; a null value is
        // stored as null.
        outState.putSerializable(STATE_SELECTED_FILE_TYPE, selectedFileType);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // inflate
        final RelativeLayout constraintLayout = (RelativeLayout) inflater.inflate(R.layout.activity_importexport_export, container, false);

        // refViews must run before setListeners, because the listeners are attached to the buttons
        // that refViews looks up.
        refViews(constraintLayout);
        setListeners();

        return constraintLayout;
    }

    private void refViews(View v) {
        listSpinner = v.findViewById(R.id.importexport_export_spinner);
        startExportCsv = v.findViewById(R.id.importexport_export_start_export_csv_button);
        startExportXls = v.findViewById(R.id.importexport_export_start_export_xls_button);
        loadingWheel = v.findViewById(R.id.import_export_export_loadingwheel_progressbar);
    }

    private void setListeners() {
        // Both buttons share one listener class, and the clicked view's id tells which format was
        // asked for.
        startExportCsv.setOnClickListener(new ExportFileClickedListener());
        startExportXls.setOnClickListener(new ExportFileClickedListener());
    }

    /**
     * Listener for the export buttons
     */
    private class ExportFileClickedListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // set which type of export to execute
            switch (view.getId()) {
                case R.id.importexport_export_start_export_csv_button:
                    selectedFileType = FileType.CSV;
                    break;
                case R.id.importexport_export_start_export_xls_button:
                    selectedFileType = FileType.XLS;
                    break;
                // An id that belongs to neither button leaves the previously chosen format in
                // place.
                default:
                    break;
            }

            // check and request permission, if necessary
            if (!PermissionHelper.hasPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // The fragment's own requestPermissions is used, so the answer is delivered to
                // this fragment's onRequestPermissionsResult rather than only to the activity.
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSION_WRITE_EXTERNAL_STORAGE);
            } else {
                permissionWriteExternalStorageGranted();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case PERMISSION_WRITE_EXTERNAL_STORAGE: {
                // An empty grantResults array, which occurs when the request is interrupted, is
                // treated the same as a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    permissionWriteExternalStorageGranted();
                } else {
                    permissionWriteExternalStorageDenied();
                }
            }
        }
    }

    private void permissionWriteExternalStorageGranted() {
        launchChooseDocumentDirectoryIntent();
    }

    private void permissionWriteExternalStorageDenied() {
        ToastHelper.showToastError(getActivity(), R.string.permission_denied);
    }

    /**
     * Launches an intent to choose the directory where to store the new file.
     */
    private void launchChooseDocumentDirectoryIntent() {
        // The request code lets onActivityResult recognise the chooser's answer among other
        // results.
        startActivityForResult(DocumentsHelper.getChooseDocumentFolderIntent(), DocumentsHelper.DOCUMENT_INTENT_REQUEST_CODE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results for any other request code are ignored.
        if (requestCode == DocumentsHelper.DOCUMENT_INTENT_REQUEST_CODE) {
            handleChooseDirectoryIntentResult(requestCode, resultCode, data);
        }
    }

    private void handleChooseDirectoryIntentResult(int requestCode, int resultCode, Intent data) {
        // check if user has returned a folder
        if (resultCode == RESULT_OK && data.getData() != null) {
            final Uri chosenFile = data.getData();

            // The format stored at click time, or restored from the saved state, picks the
            // exporter.
            switch (selectedFileType) {
                case CSV:
                    launchCsvExport(chosenFile);
                    break;
                case XLS:
                    launchXlsExport(chosenFile);
                    break;
                default:
                    showResultDialogError(new Exception(getString(R.string.no_file_found)));
                    break;
            }
        }
    }

    private void launchCsvExport(Uri fileUri) {
        // The format is handed to the task, so a later button click cannot change an export that
        // is already running.
        new ExportThread(fileUri, FileType.CSV).execute();
    }

    private void launchXlsExport(Uri fileUri) {
        new ExportThread(fileUri, FileType.XLS).execute();
    }

    private void showResultDialogSuccess(String exportedFile) {
        // The message is the success text, then a line with the file name that the exporter
        // returned.
        new LovelyStandardDialog(getActivity())
                .setTopColorRes(R.color.primary_dark)
                .setIcon(R.drawable.ic_import_export_white)
                .setTitle(R.string.export)
                .setMessage(
                        getString(R.string.export_successful) + "\n" +
                                getString(R.string.file) + " " + exportedFile)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    private void showResultDialogError(Exception e) {
        new LovelyStandardDialog(getActivity())
                .setTopColorRes(R.color.light_red)
                .setIcon(R.drawable.ic_import_export_white)
                .setTitle(R.string.export)
                .setMessage(e.getMessage())
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    /**
     * onPreExecute and onPostExecute run on the UI thread and doInBackground runs on a worker
     * thread; the result is the exception thrown by the exporter, or null on success.
     */
    private class ExportThread extends AsyncTask<Void, Void, Exception> {
        /**
         * Set by whichever exporter ran, and read only in onPostExecute for the success dialog.
         */
        private String filename;
        private Uri fileUri;
        private FileType fileType;

        /**
         * Captured on the UI thread, so the background thread never has to read the spinner.
         */
        private int selectedItemPosition;

        public ExportThread(Uri fileUri, FileType fileType) {
            this.fileUri = fileUri;
            this.fileType = fileType;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // This snapshot fixes the list for this run, even if the user changes the spinner
            // while the export is in progress.
            selectedItemPosition = listSpinner.getSelectedItemPosition();
            loadingWheel.setVisibility(View.VISIBLE);
        }

        @Override
        protected Exception doInBackground(Void... params) {
            // start exporting the selected list
            switch (selectedItemPosition) {
                case LISTTYPE_PRODUCTS:
                    try {
                        switch (fileType) {
                            case CSV:
                                // startExport writes to the chosen folder URI and returns the name
                                // of the file it wrote.
                                filename = new ExportProductsCsv(getActivity(), fileUri).startExport();
                                break;
                            case XLS:
                                filename = new ExportProductsXls(getActivity(), fileUri).startExport();
                                break;
                        }
                    } catch (Exception e) {
                        // The exception is returned instead of thrown, so onPostExecute can show
                        // its message on the UI thread.
                        return e;
                    }
                    break;

                case LISTTYPE_CUSTOMERS:
                    try {
                        switch (fileType) {
                            case CSV:
                                filename = new ExportCustomersCsv(getActivity(), fileUri).startExport();
                                break;
                            case XLS:
                                filename = new ExportCustomersXls(getActivity(), fileUri).startExport();
                                break;
                        }
                    } catch (Exception e) {
                        return e;
                    }
                    break;

                case LISTTYPE_SUPPLIERS:
                    try {
                        switch (fileType) {
                            case CSV:
                                filename = new ExportSuppliersCsv(getActivity(), fileUri).startExport();
                                break;
                            case XLS:
                                filename = new ExportSuppliersXls(getActivity(), fileUri).startExport();
                                break;
                        }
                    } catch (Exception e) {
                        return e;
                    }
                    break;
            }

            // Null signals success to onPostExecute.
            return null;
        }

        @Override
        protected void onPostExecute(Exception exportException) {
            super.onPostExecute(exportException);
            // The screen was left before the export ended: there is nothing left to show it in.
            if (!isAdded()) {
                return;
            }

            // The loading wheel is hidden before the dialog opens, whatever the outcome.
            loadingWheel.setVisibility(View.INVISIBLE);

            if (exportException == null) {
                showResultDialogSuccess(filename);
            } else {
                showResultDialogError(exportException);
            }
        }
    }
}
