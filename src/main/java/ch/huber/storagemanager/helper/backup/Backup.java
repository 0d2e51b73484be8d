/*
 * Packs the app's SQLite database, an exported settings file and the pictures folder into one zip
 * in the external files directory, and restores a device from such a zip. Both directions report
 * each step through Event.fireCloudBackupStateEvent with the RUNNING state and a localized step
 * text. Restoring unpacks every entry into the external files directory. It refuses to replace the
 * local database when the backup's SQLite user version is higher. It also carries four
 * device-specific settings across the settings import. getUniqueFileName builds timestamped
 * archive names, and showAppDownloadDialog offers an app update on the UI thread.
 */
package ch.huber.storagemanager.helper.backup;

import android.app.Activity;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;

import ch.huber.storagemanager.R;
import ch.huber.storagemanager.database.DatabaseOpenHelper;
import ch.huber.storagemanager.events.CloudBackupStateEvent;
import ch.huber.storagemanager.events.Event;
import ch.huber.storagemanager.filehandler.FileHandler;
import ch.huber.storagemanager.helper.intents.IntentHelper;
import ch.huber.storagemanager.helper.toasts.ToastHelper;
import ch.huber.storagemanager.settings.Settings;

import com.yarolegovich.lovelydialog.LovelyStandardDialog;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.FileHeader;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.util.Zip4jConstants;

import org.apache.commons.io.FileUtils;

public class Backup {

    /**
     * The earlier archive is deleted first so that the zip4j ZipFile below starts a new archive
     * instead of adding entries to a leftover one; the fixed ZIP_FILE_NAME path means each call
     * replaces the previous backup.
     */
    public static File createBackupFile(Context context) throws ZipException {
        //Delete old files
        FileUtils.deleteQuietly(new File(FileHandler.getExternalFilesDir(context), ZIP_FILE_NAME));

        //Zip file parameters
        File zipFile = new File(FileHandler.getExternalFilesDir(context), ZIP_FILE_NAME);
        ZipFile zip = new ZipFile(zipFile);
        ZipParameters parameters = new ZipParameters();
        parameters.setCompressionMethod(Zip4jConstants.COMP_DEFLATE); // set comp method to deflate
        parameters.setCompressionLevel(Zip4jConstants.DEFLATE_LEVEL_NORMAL); // set compression level to normal

        //Database file
        Event.fireCloudBackupStateEvent(CloudBackupStateEvent.CloudBackupState.RUNNING, context.getString(R.string.add_database));
        // The live database is stored under its own name, storagemanager.db, which is the name
        // putBackupFile looks for after extraction.
        zip.addFile(context.getDatabasePath("storagemanager.db"), parameters);

        //Settings file
        Event.fireCloudBackupStateEvent(CloudBackupStateEvent.CloudBackupState.RUNNING, context.getString(R.string.add_settings));
        File settingsFile = new File(FileHandler.getExternalFilesDir(context), SETTINGS_FILE_NAME);
        // Settings go through a temporary file that is written only if settingsExport reports
        // success; after failure the backup continues without settings, and after success the
        // temporary file is removed once it is zipped.
        if(Settings.settingsExport(context, settingsFile)){
            zip.addFile(settingsFile, parameters);
            FileUtils.deleteQuietly(settingsFile);
        }

        //Images folder
        Event.fireCloudBackupStateEvent(CloudBackupStateEvent.CloudBackupState.RUNNING, context.getString(R.string.add_pictures));
        // The whole pictures directory is added as a folder with its contents, so a restore
        // extracts it below the external files directory together with the other entries.
        zip.addFolder(FileHandler.getPicturesDirectory(context), parameters);

        return zipFile;
    }

    /**
     * Copy the database back to the local device
     *
     * @param context Context
     * @return boolean
     */
    public static boolean putBackupFile(Context context, File backupFile) throws ZipException, IOException {

        //Unzip
        ZipFile zipFile = new ZipFile(backupFile);
        String extractPath = FileHandler.getExternalFilesDir(context).getAbsolutePath();
        // Every entry name is resolved to a canonical path and must equal the extract directory or
        // start with its path plus a separator. Example: with /x/files, the entry "../y" becomes
        // /x/y and is rejected, and "/x/files2/z" fails because of the separator suffix. One
        // rejected entry aborts the restore with ZipException, but entries extracted before it
        // stay on disk.
        File extractDir = new File(extractPath).getCanonicalFile();
        for (Object header : zipFile.getFileHeaders()) {
            FileHeader fileHeader = (FileHeader) header;
            File target = new File(extractDir, fileHeader.getFileName()).getCanonicalFile();
            if (!target.equals(extractDir) && !target.getPath().startsWith(extractDir.getPath() + File.separator)) {
                throw new ZipException("Entry is outside of the target directory: " + fileHeader.getFileName());
            }
            zipFile.extractFile(fileHeader, extractPath);
        }

        //Recover database
        File downloadedDBFile =  new File(FileHandler.getExternalFilesDir(context), "storagemanager.db");
        // A backup whose user version is higher than the local database is not applied at all: the
        // database is not copied, settings are not imported, and false is returned. The extracted
        // file stays in the external files directory.
        if(downloadedDBFile.exists() && isRemoteDbNewerThanLocalDb(context, downloadedDBFile.getAbsolutePath())){
            return false;
        }
        Event.fireCloudBackupStateEvent(CloudBackupStateEvent.CloudBackupState.RUNNING, context.getString(R.string.import_database));
        File downloadedFile = new File(FileHandler.getExternalFilesDir(context), "storagemanager.db");
        // If the zip held no database, this import is skipped, but settings are still restored and
        // true is returned.
        if (downloadedFile.exists()) {
            //close database handle
            File downloadedDBFiled = new File(FileHandler.getExternalFilesDir(context), "storagemanager.db");
            // The shared helper's connection is closed before the local database file is
            // overwritten by the copy.
            DatabaseOpenHelper.getInstance(context).close();
            //destination
            File destination = context.getDatabasePath("storagemanager.db");
            //get direcory to destination
            destination.mkdirs();
            //move file
            FileUtils.copyFile(downloadedDBFiled, destination);
            //delete old file
            FileUtils.deleteQuietly(downloadedDBFiled);
            //reopen database
            SQLiteDatabase db = DatabaseOpenHelper.getInstance(context).getWritableDatabase();
            // Opening a writable database right after the copy lets SQLiteOpenHelper compare the
            // restored file's version with the app's schema and upgrade an older backup; the
            // handle is closed again at once.
            db.close();
        }

        //Recover settings
        Event.fireCloudBackupStateEvent(CloudBackupStateEvent.CloudBackupState.RUNNING, context.getString(R.string.import_settings));
        // These four values are read before the import and written back after it, so the device
        // keeps its own last-upload time, stock recalculation flag and startup/exit cloud sync
        // flags whatever the imported file contains.
        long lastUplaod = Settings.getCloudBackupLastUpload(context);
        boolean recalculateStock =  Settings.isRecalculateStock(context);
        boolean downloadAtStartup = Settings.isCloudBackupDownloadAtStartup(context);
        boolean uploadAtExit = Settings.isCloudBackupUploadAtExit(context);
        File settingsFile = new File(FileHandler.getExternalFilesDir(context), SETTINGS_FILE_NAME);
        if(settingsFile.exists()){
            Settings.settingsImport(context, settingsFile);
            FileUtils.deleteQuietly(settingsFile);
        }
        Settings.setCloudBackupLastUpload(context, lastUplaod);
        Settings.setRecalculateStock(context, recalculateStock);
        Settings.setCloudBackupDownloadAtStartup(context, downloadAtStartup);
        Settings.setCloudBackupUploadAtExit(context, uploadAtExit);

        return true;
    }

    /**
     * ZIP_FILE_NAME is the local archive path used for both creating and restoring;
     * SETTINGS_FILE_NAME is both the temporary export/import file and its entry name inside the
     * zip.
     */
    public static final String ZIP_FILE_NAME =  "StorageManager.zip";
    public static final String SETTINGS_FILE_NAME = "settings";
    public static final String BACKUP_FILE_EXPRESSION = ".zip";

    /**
     * Create a unique Filename
     * @return String
     */
    public static String getUniqueFileName(){
        // The name is "backup", fourteen timestamp digits and ".zip"; calls within the same second
        // give the same name.
        return "backup" + new SimpleDateFormat("yyyyMMddHHmmss").format(Calendar.getInstance().getTime()) + BACKUP_FILE_EXPRESSION;
    }

    /**
     * Check if the downloaded database has a newer version than the local database
     * @return boolean
     */
    private static boolean isRemoteDbNewerThanLocalDb(Context context, String downloadedDBFileName){

        //Local Database
        SQLiteDatabase local = DatabaseOpenHelper.getInstance(context).getReadableDatabase();
        // The local handle comes from the shared helper and is left open; only the backup copy
        // opened below is closed here.
        int localSqlVersion = local.getVersion();

        //Backup Database
        SQLiteDatabase remoteDb = SQLiteDatabase.openDatabase(downloadedDBFileName, null, SQLiteDatabase.OPEN_READWRITE);
        int remoteSqlLiteVersion = remoteDb.getVersion();
        remoteDb.close();

        // Equal versions count as not newer, so a backup with the same schema version is restored.
        return remoteSqlLiteVersion > localSqlVersion;
    }

    /**
     * Show dialog on app download
     */
    public static void showAppDownloadDialog(final Activity activity){
        // The dialog is built inside runOnUiThread, so this method can also be called from a
        // non-UI thread.
        activity.runOnUiThread(new Runnable() {
            public void run() {
                new LovelyStandardDialog(activity)
                        .setTopColorRes(R.color.primary_dark)
                        .setIcon(R.drawable.ic_file_download_white)
                        .setTitle(R.string.different_versions)
                        .setMessage(activity.getString(R.string.you_must_first_upgrade_your_app_to_the_latest_version) + ". " + activity.getString(R.string.would_you_like_to_update_now))
                        .setPositiveButton(R.string.yes, new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // The activity closes only when no store could be opened, after an
                                // error toast; if the store opens, the activity stays.
                                boolean playStoreFound = IntentHelper.openPlayStoreWithCurrentApp(activity);
                                if (!playStoreFound){
                                    ToastHelper.showToastError(activity, activity.getString(R.string.play_store_not_found));
                                    activity.finish();
                                }
                            }
                        })
                        .setNegativeButton(R.string.no, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Declining also shows an error toast and finishes the activity.
                                ToastHelper.showToastError(activity, activity.getString(R.string.failed));
                                activity.finish();
                            }
                        })
                        .show();
            }
        });
    }
}
