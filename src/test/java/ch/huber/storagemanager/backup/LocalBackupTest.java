/*
 * Exercises the local backup screens: exporting into a folder the user picks, importing a chosen
 * zip file, the storage permission step, and the refusal of a backup from a newer database
 * version. The folder and file choosers are answered through receiveResult with document URIs
 * built on the tree from documentsTree. Files exported into that tree show up under the app's
 * files directory in documents/backups. Work done in the background is awaited through waitFor
 * until the expected dialog appears, and the database content is then compared with the data
 * strings of BackupTestCase.
 */
package ch.huber.storagemanager.backup;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.DocumentsContract;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import org.apache.commons.io.FileUtils;

import ch.huber.storagemanager.R;
import ch.huber.storagemanager.activities.localbackup.LocalBackupExportFragment;
import ch.huber.storagemanager.activities.localbackup.LocalBackupFragmentActivity;
import ch.huber.storagemanager.activities.localbackup.LocalBackupImportFragment;
import ch.huber.storagemanager.database.DatabaseOpenHelper;
import ch.huber.storagemanager.helper.backup.Backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LocalBackupTest extends BackupTestCase {

    /**
     * Export of the original data, a change, then an import of that export, which must bring the
     * original data back.
     */
    @Test
    public void exportedBackupImportsTheOldDataBack() throws Exception {
        // With the permission already granted, the export button goes straight to the folder
        // chooser without asking.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Uri tree = documentsTree("backups");
        addTwoProductsAndACustomer();
        LocalBackupFragmentActivity activity = Robolectric.buildActivity(LocalBackupFragmentActivity.class).setup().visible().get();

        page(activity, LocalBackupExportFragment.class).getView().findViewById(R.id.local_backup_export_start_export_button).performClick();
        ShadowActivity.IntentForResult folderChooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, folderChooser.intent.getAction());
        // The chooser's answer carries the tree URI as its data, as a picked folder would.
        shadowOf(activity).receiveResult(folderChooser.intent, Activity.RESULT_OK, new Intent().setData(tree));
        // The export runs in the background, and its result dialog marks the end.
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        String[] files = new File(context.getFilesDir(), "documents/backups").list();
        // Exactly one file lands in the picked folder; its name is checked in the dialog and
        // reused for the import.
        assertEquals(1, files.length);
        // dialogText joins the dialog's texts with newlines, so the message line and the file line
        // follow each other.
        assertTrue(dialogText(ShadowDialog.getLatestDialog()).contains("Export successful\nFile " + files[0]));

        changeTheData();
        assertEquals("Screw, Other Ltd", dataNow());

        page(activity, LocalBackupImportFragment.class).getView().findViewById(R.id.local_backup_import_choose_file_button).performClick();
        ShadowActivity.IntentForResult fileChooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, fileChooser.intent.getAction());
        // The file chooser only offers zip files.
        assertEquals("application/zip", fileChooser.intent.getType());
        // The export dialog is kept so that the wait below only ends on a newer dialog; otherwise
        // it would return at once.
        Dialog exportDialog = ShadowDialog.getLatestDialog();
        shadowOf(activity).receiveResult(fileChooser.intent, Activity.RESULT_OK,
                new Intent().setData(DocumentsContract.buildDocumentUriUsingTree(tree, "backups/" + files[0])));
        waitFor(() -> ShadowDialog.getLatestDialog() != exportDialog);

        assertTrue(dialogText(ShadowDialog.getLatestDialog()).contains("Import was successful"));
        // The product and customer removed or renamed by changeTheData are back as they were.
        assertEquals("Nail, Screw, Muster AG", dataNow());
    }

    /**
     * Without a granted permission, the export button first asks for the write permission and only
     * continues once it is granted.
     */
    @Test
    public void exportGoesOnToTheFolderChooserOnceThePermissionIsGranted() {
        LocalBackupFragmentActivity activity = Robolectric.buildActivity(LocalBackupFragmentActivity.class).setup().visible().get();

        page(activity, LocalBackupExportFragment.class).getView().findViewById(R.id.local_backup_export_start_export_button).performClick();
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, asked.requestedPermissions[0]);
        // Hands a granted result to the activity, as the system does after the user allows it.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});

        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
    }

    /**
     * A backup made while the database version is one higher must lead to the update question and
     * leave both the data and the version unchanged.
     */
    @Test
    public void backupFromANewerDatabaseVersionAsksForTheUpdateAndImportsNothing() throws Exception {
        addTwoProductsAndACustomer();
        SQLiteDatabase db = DatabaseOpenHelper.getInstance(context).getWritableDatabase();
        int version = db.getVersion();
        db.setVersion(version + 1);
        // The file is created while the version is raised, and the version is set back right
        // after, so only the file carries the higher number.
        File newer = Backup.createBackupFile(context);
        db.setVersion(version);
        Uri tree = documentsTree("backups");
        FileUtils.copyFile(newer, new File(context.getFilesDir(), "documents/backups/newer.zip"));
        changeTheData();
        LocalBackupFragmentActivity activity = Robolectric.buildActivity(LocalBackupFragmentActivity.class).setup().visible().get();

        page(activity, LocalBackupImportFragment.class).getView().findViewById(R.id.local_backup_import_choose_file_button).performClick();
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(DocumentsContract.buildDocumentUriUsingTree(tree, "backups/newer.zip")));
        // The import ends with two dialogs shown.
        waitFor(() -> ShadowDialog.getShownDialogs().size() == 2);

        // The texts of both dialogs are joined, so the check does not depend on which one holds
        // the update question.
        String shown = dialogText(ShadowDialog.getShownDialogs().get(0)) + dialogText(ShadowDialog.getShownDialogs().get(1));
        assertTrue(shown.contains("Different versions\nYou must first upgrade your app to the latest version. Would you like to update now\n"));
        // Nothing was imported: the data is still in its changed state.
        assertEquals("Screw, Other Ltd", dataNow());
        // The version matches the one read before the raise, so the import did not change it.
        assertEquals(version, DatabaseOpenHelper.getInstance(context).getReadableDatabase().getVersion());
    }

    /**
     * Returns the attached fragment of the given class, or fails the test with that class's name
     * when none is shown.
     */
    private static Fragment page(Activity activity, Class<? extends Fragment> type) {
        for (Fragment fragment : ((LocalBackupFragmentActivity) activity).getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) return fragment;
        }
        throw new AssertionError(type.getSimpleName() + " not shown");
    }
}
