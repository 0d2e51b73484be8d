/*
 * Lets the user import products, customers or suppliers from a CSV or XLS file they pick. Picking
 * a list in the spinner updates the help text and shows the overwrite-by-title checkbox only for
 * products. The import button checks the storage permission, requesting it if needed, and then
 * opens the system file picker. The extension of the picked file decides the format, and an
 * AsyncTask runs the matching importer off the main thread, passing the checkbox state along for
 * product imports. The number of inserted rows, or the error message, is shown in a dialog.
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
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import ch.huber.storagemanager.R;
import ch.huber.storagemanager.helper.documents.DocumentsHelper;
import ch.huber.storagemanager.helper.intents.UriHelper;
import ch.huber.storagemanager.helper.permissions.PermissionHelper;
import ch.huber.storagemanager.helper.toasts.ToastHelper;
import ch.huber.storagemanager.importexport.import_.csv.ImportCustomersCsv;
import ch.huber.storagemanager.importexport.import_.csv.ImportProductsCsv;
import ch.huber.storagemanager.importexport.import_.csv.ImportSuppliersCsv;
import ch.huber.storagemanager.importexport.import_.xls.ImportCustomersXls;
import ch.huber.storagemanager.importexport.import_.xls.ImportProductsXls;
import ch.huber.storagemanager.importexport.import_.xls.ImportSuppliersXls;

import com.yarolegovich.lovelydialog.LovelyStandardDialog;

import static android.app.Activity.RESULT_OK;

public class ImportFragment extends Fragment {
    // UI
    private Button chooseFile;
    private TextView info;
    private CheckBox overwriteProductWithSameTitle;
    private RelativeLayout overwriteProductWithSameTitleWrapper;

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

    public static final String TAG = ImportFragment.class.getSimpleName();

    /**
     * Request code that comes back in onRequestPermissionsResult to identify this permission
     * request.
     */
    private static final int PERMISSION_WRITE_EXTERNAL_STORAGE = 1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // inflate
        final RelativeLayout constraintLayout = (RelativeLayout) inflater.inflate(R.layout.activity_importexport_import, container, false);

        refViews(constraintLayout);
        setListeners();

        return constraintLayout;
    }

    private void refViews(View v) {
        listSpinner = v.findViewById(R.id.importexport_import_spinner);
        overwriteProductWithSameTitleWrapper = v.findViewById(R.id.importexport_import_overwrite_products_with_same_title_wrapper);
        overwriteProductWithSameTitle = v.findViewById(R.id.importexport_import_overwrite_products_with_same_title);
        chooseFile = v.findViewById(R.id.import_export_import_file);
        info = v.findViewById(R.id.import_export_import_message);
        loadingWheel = v.findViewById(R.id.import_export_import_loadingwheel_progressbar);
    }

    private void setListeners() {
        // The spinner listener keeps the help text and the checkbox row in step with the chosen
        // list.
        listSpinner.setOnItemSelectedListener(new ListItemSelected());
        chooseFile.setOnClickListener(new ImportFileClicked());
    }

    private class ListItemSelected implements AdapterView.OnItemSelectedListener {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, final int position, long id) {
            // set info
            switch (listSpinner.getSelectedItemPosition()) {
                case LISTTYPE_PRODUCTS:
                    // Only product imports take the overwrite option, so the checkbox row appears
                    // only here; GONE in the other cases also frees the row's space.
                    overwriteProductWithSameTitleWrapper.setVisibility(View.VISIBLE);
                    // Two messages are joined with a blank line between them.
                    info.setText(getString(R.string.product_import_message_ean_code_act_as_a_primary_key) + "\n\n" +
                            getString(R.string.product_import_message_title_option));
                    break;
                case LISTTYPE_CUSTOMERS:
                    overwriteProductWithSameTitleWrapper.setVisibility(View.GONE);
                    info.setText(getString(R.string.customer_import_message_nr_act_as_a_primary_key));
                    break;
                case LISTTYPE_SUPPLIERS:
                    overwriteProductWithSameTitleWrapper.setVisibility(View.GONE);
                    info.setText(getString(R.string.supplier_import_message_nr_act_as_a_primary_key));
                    break;
            }
        }

        /**
         * When nothing is selected, the help text and checkbox stay as they were.
         */
        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    }

    private class ImportFileClicked implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // When the permission is missing, the flow continues in onRequestPermissionsResult;
            // otherwise the file picker opens straight away.
            if ( ! PermissionHelper.hasPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSION_WRITE_EXTERNAL_STORAGE);
            } else {
                permissionWriteExternalStorageGranted();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case PERMISSION_WRITE_EXTERNAL_STORAGE:
                // An empty grantResults array, from an interrupted request, counts as a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    permissionWriteExternalStorageGranted();
                } else {
                    permissionWriteExternalStorageDenied();
                }
                break;
        }
    }

    private void permissionWriteExternalStorageGranted() {
        // launch choose file intent
        launchChooseFileIntent();
    }

    private void permissionWriteExternalStorageDenied() {
        ToastHelper.showToastError(getActivity(), R.string.permission_denied);
    }

    /**
     * Launches an intent to choose the file to import.
     */
    private void launchChooseFileIntent() {
        Intent intent = DocumentsHelper.getChooseDocumentIntent();
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        startActivityForResult(intent, DocumentsHelper.DOCUMENT_INTENT_REQUEST_CODE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Results for other request codes are ignored.
        if (requestCode == DocumentsHelper.DOCUMENT_INTENT_REQUEST_CODE) {
            handleChooseFileIntentResult(requestCode, resultCode, data);
        }
    }

    private void handleChooseFileIntentResult(int requestCode, int resultCode, Intent data) {
        // check if user has returned a file
        if (resultCode == RESULT_OK && data.getData() != null) {
            // get the file the user selected and check its file extension
            final Uri selectedFile = data.getData();
            // The file name is used only for its extension.
            final String filename = UriHelper.getFileNameFromContentUri(getActivity(), data.getData());

            // endsWith is case-sensitive, so a name such as "list.CSV", or one ending in ".xlsx",
            // matches neither test and starts no import.
            if (filename.endsWith(".csv")) {
                launchCsvImport(selectedFile);
            }

            if (filename.endsWith(".xls")) {
                launchXlsImport(selectedFile);
            }
        }
    }

    private void launchCsvImport(Uri fileUri) {
        // The checkbox is read here on the UI thread, so the background task gets a plain boolean
        // instead of touching the view.
        new ImportThread(fileUri, FileType.CSV, overwriteProductWithSameTitle.isChecked()).execute();
    }

    private void launchXlsImport(Uri fileUri) {
        new ImportThread(fileUri, FileType.XLS, overwriteProductWithSameTitle.isChecked()).execute();
    }

    private void showResultDialogSuccess(int rowsInserted) {
        // The message is the success text, then a line such as "…: 12" giving the number of rows
        // the importer reported.
        new LovelyStandardDialog(getActivity())
                .setTopColorRes(R.color.primary_dark)
                .setIcon(R.drawable.ic_import_export_white)
                .setTitle(R.string.import_)
                .setMessage(
                        getString(R.string.import_was_successful) + "\n" +
                                getString(R.string.rows_inserted) + ": " + rowsInserted)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    private void showResultDialogError(Exception e) {
        // The exception's message is followed by the note that nothing was imported.
        new LovelyStandardDialog(getActivity())
                .setTopColorRes(R.color.light_red)
                .setIcon(R.drawable.ic_import_export_white)
                .setTitle(R.string.import_)
                .setMessage(e.getMessage() + "\n" + getString(R.string.nothing_was_imported))
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    /**
     * Uses the same thread split as the export task: onPreExecute and onPostExecute run on the UI
     * thread and doInBackground on a worker; it returns the thrown exception, or null on success.
     */
    private class ImportThread extends AsyncTask<Void, Void, Exception> {
        /**
         * Stays 0 unless an importer returns a count.
         */
        private int rowsInserted = 0;
        private Uri fileUri;
        private FileType fileType;

        private int selectedItemPosition;
        private boolean isOverwriteProductWithSameTitle;

        public ImportThread(Uri fileUri, FileType fileType, boolean isOverwriteProductWithSameTitle) {
            this.fileUri = fileUri;
            this.fileType = fileType;
            this.isOverwriteProductWithSameTitle = isOverwriteProductWithSameTitle;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // This snapshot fixes the list for this run, even if the spinner changes while the
            // import is in progress.
            selectedItemPosition = listSpinner.getSelectedItemPosition();
            loadingWheel.setVisibility(View.VISIBLE);
        }

        @Override
        protected Exception doInBackground(Void... params) {
            // start importing the selected list
            switch (selectedItemPosition) {
                case LISTTYPE_PRODUCTS:
                    try {
                        switch (fileType) {
                            case CSV:
                                // Only the product importers take the overwrite flag; the customer
                                // and supplier importers are called without arguments.
                                rowsInserted = new ImportProductsCsv(getActivity(), fileUri).startImport(isOverwriteProductWithSameTitle);
                                break;
                            case XLS:
                                rowsInserted = new ImportProductsXls(getActivity(), fileUri).startImport(isOverwriteProductWithSameTitle);
                                break;
                        }
                    } catch (Exception e) {
                        // The exception is returned rather than thrown, so onPostExecute can show
                        // its message on the UI thread.
                        return e;
                    }
                    break;

                case LISTTYPE_CUSTOMERS:
                    try {
                        switch (fileType) {
                            case CSV:
                                rowsInserted = new ImportCustomersCsv(getActivity(), fileUri).startImport();
                                break;
                            case XLS:
                                rowsInserted = new ImportCustomersXls(getActivity(), fileUri).startImport();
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
                                rowsInserted = new ImportSuppliersCsv(getActivity(), fileUri).startImport();
                                break;
                            case XLS:
                                rowsInserted = new ImportSuppliersXls(getActivity(), fileUri).startImport();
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
        protected void onPostExecute(Exception importException) {
            super.onPostExecute(importException);
            // The screen was left before the import ended: there is nothing left to show it in.
            if (!isAdded()) {
                return;
            }

            // The loading wheel is hidden before either dialog opens.
            loadingWheel.setVisibility(View.INVISIBLE);

            if (importException == null) {
                showResultDialogSuccess(rowsInserted);
            } else {
                showResultDialogError(importException);
            }
        }
    }

    /**
     * This enum is private to this fragment and is separate from the one in ExportFragment.
     */
    private enum FileType {
        CSV,
        XLS
    }
}
