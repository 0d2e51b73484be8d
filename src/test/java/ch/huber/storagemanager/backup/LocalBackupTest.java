package ch.huber.storagemanager.backup;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.provider.DocumentsContract;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import ch.huber.storagemanager.R;
import ch.huber.storagemanager.activities.localbackup.LocalBackupExportFragment;
import ch.huber.storagemanager.activities.localbackup.LocalBackupFragmentActivity;
import ch.huber.storagemanager.activities.localbackup.LocalBackupImportFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LocalBackupTest extends BackupTestCase {

    @Test
    public void exportedBackupImportsTheOldDataBack() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Uri tree = documentsTree("backups");
        addTwoProductsAndACustomer();
        LocalBackupFragmentActivity activity = Robolectric.buildActivity(LocalBackupFragmentActivity.class).setup().visible().get();

        page(activity, LocalBackupExportFragment.class).getView().findViewById(R.id.local_backup_export_start_export_button).performClick();
        ShadowActivity.IntentForResult folderChooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, folderChooser.intent.getAction());
        shadowOf(activity).receiveResult(folderChooser.intent, Activity.RESULT_OK, new Intent().setData(tree));
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        String[] files = new File(context.getFilesDir(), "documents/backups").list();
        assertEquals(1, files.length);
        assertTrue(dialogText(ShadowDialog.getLatestDialog()).contains("Export successful\nFile " + files[0]));

        changeTheData();
        assertEquals("Screw, Other Ltd", dataNow());

        page(activity, LocalBackupImportFragment.class).getView().findViewById(R.id.local_backup_import_choose_file_button).performClick();
        ShadowActivity.IntentForResult fileChooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, fileChooser.intent.getAction());
        assertEquals("application/zip", fileChooser.intent.getType());
        Dialog exportDialog = ShadowDialog.getLatestDialog();
        shadowOf(activity).receiveResult(fileChooser.intent, Activity.RESULT_OK,
                new Intent().setData(DocumentsContract.buildDocumentUriUsingTree(tree, "backups/" + files[0])));
        waitFor(() -> ShadowDialog.getLatestDialog() != exportDialog);

        assertTrue(dialogText(ShadowDialog.getLatestDialog()).contains("Import was successful"));
        assertEquals("Nail, Screw, Muster AG", dataNow());
    }

    private static Fragment page(Activity activity, Class<? extends Fragment> type) {
        for (Fragment fragment : ((LocalBackupFragmentActivity) activity).getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) return fragment;
        }
        throw new AssertionError(type.getSimpleName() + " not shown");
    }
}
