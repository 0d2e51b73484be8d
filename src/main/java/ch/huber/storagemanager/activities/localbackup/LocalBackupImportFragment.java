package ch.huber.storagemanager.activities.localbackup;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;

import ch.huber.storagemanager.R;
import ch.huber.storagemanager.events.CloudBackupStateEvent;
import ch.huber.storagemanager.events.Event;
import ch.huber.storagemanager.filehandler.FileHandler;
import ch.huber.storagemanager.helper.backup.Backup;
import ch.huber.storagemanager.helper.documents.DocumentsHelper;

import com.yarolegovich.lovelydialog.LovelyStandardDialog;

import java.io.File;
import java.io.InputStream;

import org.apache.commons.io.FileUtils;

/**
 * This {@link Fragment} shows the import functions of the local backup
 */
public class LocalBackupImportFragment extends Fragment {

    public static final String TAG = LocalBackupImportFragment.class.getSimpleName();

    private Button chooseFile;
    private ProgressBar loadingWheel;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        RelativeLayout view = (RelativeLayout) inflater.inflate(R.layout.activity_local_backup_import, container, false);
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
        chooseFile = (Button) view.findViewById(R.id.local_backup_import_choose_file_button);
        loadingWheel = (ProgressBar) view.findViewById(R.id.local_backup_import_loadingwheel_progressbar);
    }

    /**
     * Set all listener on the views from the layout.
     */
    private void setListeners() {
        chooseFile.setOnClickListener(new ChooseFileClicked());
    }

    /**
     * Launches the intend for choosing a file externaly
     */
    private void launchChooseFileIntent() {
        Intent intent = DocumentsHelper.getChooseDocumentIntent();
        // CATEGORY_OPENABLE limits the picker to documents that can be opened as a stream, which
        // openInputStream in importBackup relies on.
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        // Only documents with the ZIP MIME type are offered.
        intent.setType("application/zip");
        startActivityForResult(intent, DocumentsHelper.DOCUMENT_INTENT_REQUEST_CODE);
    }

    /**
     * Gets called when the intent to choose a file exits
     *
     * @param requestCode The id that was used to launch the intent
     * @param resultCode  Code of result
     * @param data        Additional data
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == DocumentsHelper.DOCUMENT_INTENT_REQUEST_CODE) {
            handleChooseFileIntentResult(requestCode, resultCode, data);
        }
    }

    /**
     * Handles the result of the intent to choose a file for the backup
     *
     * @param requestCode The id that was used to launch the intent
     * @param resultCode  Code of result
     * @param data        Additional data
     */
    private void handleChooseFileIntentResult(int requestCode, int resultCode, Intent data) {
        // If the picker is cancelled or returns no URI, the import is not started and no dialog
        // appears.
        if (resultCode == Activity.RESULT_OK && data.getData() != null) {
            launchBackupImport(data.getData());
        }
    }

    /**
     * Launches the backup import in an AsyncTask
     *
     * @param data the uri of the document
     */
    private void launchBackupImport(Uri data) {
        new ImportThread(data).execute();
    }

    /**
     * Copies the selected backup file to the external files directory and imports it
     *
     * @param uri the uri of the selected backup file
     */
    private void importBackup(Uri uri) throws Exception {
        ContentResolver contentResolver = getActivity().getContentResolver();
        InputStream is = contentResolver.openInputStream(uri);
        // The copy always goes to the same fixed name, so each import overwrites the previous
        // copy.
        File dest = new File(FileHandler.getExternalFilesDir(getActivity()), "StorageManager.zip");
        // Commons IO closes the input stream after copying. If the copy fails, the exception
        // reaches the error dialog.
        FileUtils.copyInputStreamToFile(is, dest);

        // The RUNNING state event is fired before the backup file is handed over, and it carries
        // the copied file's name.
        Event.fireCloudBackupStateEvent(CloudBackupStateEvent.CloudBackupState.RUNNING, getString(R.string.import_pictures) + ": " + dest.getName());
        // A false result is not turned into an exception. The task still ends without an error, so
        // the success dialog is shown after the download dialog.
        if (!Backup.putBackupFile(getActivity(), dest)) {
            Backup.showAppDownloadDialog(getActivity());
        }
    }


    /**
     * Shows a positive result dialog
     */
    private void showResultDialogSuccess() {
        new LovelyStandardDialog(getActivity())
                .setTopColorRes(R.color.primary_dark)
                .setIcon(R.drawable.ic_import_export_white)
                .setTitle(R.string.backup_import)
                .setMessage(getString(R.string.import_was_successful))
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
                .setTitle(R.string.backup_import)
                .setMessage(e.getMessage() + "\n" + getString(R.string.nothing_was_imported))
                .setPositiveButton(android.R.string.ok, null)
                .show();

    }

    /**
     * Starts the backup import on a background thread
     */
    private class ImportThread extends AsyncTask<Void, Void, Exception> {

        private Uri fileUri;

        public ImportThread(Uri fileUri) {
            this.fileUri = fileUri;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loadingWheel.setVisibility(View.VISIBLE);
        }

        @Override
        protected Exception doInBackground(Void... params) {
            // Any failure is captured and returned, so onPostExecute can show it on the UI thread
            // instead of crashing the background thread.
            Exception e = null;
            try {
                importBackup(fileUri);
            } catch (Exception ex) {
                e = ex;
            }

            return e;
        }

        @Override
        protected void onPostExecute(Exception e) {
            super.onPostExecute(e);
            // The wheel is hidden in both outcomes before the result dialog is shown.
            loadingWheel.setVisibility(View.INVISIBLE);
            if (e == null) {
                showResultDialogSuccess();
            } else {
                showResultDialogError(e);
            }
        }
    }

    /**
     * Gets called when the button to choose a file is clicked
     */
    private class ChooseFileClicked implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            launchChooseFileIntent();
        }
    }

}
