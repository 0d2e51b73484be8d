/*
 * Resolves the folders the app keeps files in and creates them on demand, and adds small file
 * helpers that turn IOExceptions or missing files into boolean results. Picture, PDF and
 * StorageManager folders sit under the first app-specific external files directory. The
 * import/export and backup folders sit under the shared external storage root. Each directory
 * getter returns null when its base directory is unavailable; otherwise it calls
 * makeDirectoryIfNotExists before returning, so callers get an existing folder without a separate
 * create step.
 */
package ch.huber.storagemanager.filehandler;

import android.content.Context;
import android.os.Environment;

import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

public class FileHandler {
    /**
     * Root folder name. Only the BACKUP and IMPORTEXPORT paths are prefixed with it; the picture
     * and PDF paths are not.
     */
    public static final String STORAGEMANAGER = "/StorageManager";

    public static final String BACKUP = STORAGEMANAGER+"/backup";
    public static final String BACKUP_IMPORT = STORAGEMANAGER+"/backup/import";
    public static final String BACKUP_EXPORT = STORAGEMANAGER+"/backup/export";
    /**
     * These relative paths are appended directly to the app-specific directory: for example, base
     * X gives X/pictures/company.
     */
    public static final String COMPANY_IMAGE = "/pictures/company";
    public static final String PRODUCT_IMAGE = "/pictures/products";
    public static final String PRODUCT_IMAGE_LARGE = "/pictures/products/large";
    public static final String PRODUCT_IMAGE_THUMBS = "/pictures/products/thumbs";
    public static final String PICTURES = "/pictures";
    public static final String PDF = "/pdf";
    public static final String OFFERS = "/pdf/offers";
    public static final String ORDERS = "/pdf/orders";
    public static final String PURCHASEORDERS = "/pdf/purchaseorders";
    public static final String LISTS = "/pdf/lists";
    public static final String STATISTICS = "/pdf/statistics";

    //public file paths
    public static final String IMPORTEXPORT = STORAGEMANAGER+"/importexport";
    /**
     * Only these two are read by the import and export getters; IMPORTEXPORT itself has no getter
     * here.
     */
    public static final String IMPORTEXPORT_IMPORT = STORAGEMANAGER+"/importexport/import";
    public static final String IMPORTEXPORT_EXPORT = STORAGEMANAGER+"/importexport/export";

    //fileformats
    public static final String PICTURE_FILE_EXTENSION = ".jpg";

    /**
     * Private constructor, because every member is static.
     */
    private FileHandler(){}

    /**
     * Get the first app-specific external files directory, or null if there is none
     */
    public static File getExternalFilesDir(Context context){
        // The array holds one entry per external storage volume, primary first. An entry can be
        // null when that volume is unavailable, and that null is returned as is.
        File[] dirs = ContextCompat.getExternalFilesDirs(context, null);

        // An empty array also yields null, which the context-based getters below treat as no
        // storage.
        if(dirs.length>0){
            return dirs[0];
        }

        return null;
    }

    /**
     * True only when a primary app-specific external directory resolves. It says nothing about the
     * shared root used by the import/export and backup getters.
     */
    public static boolean isExternalStorageAvailable(Context context){
        return getExternalFilesDir(context) != null;
    }

    public static File getStorageManagerDirectory(Context context){
        File dir = getExternalFilesDir(context);

        if(dir!=null) {
            // String concatenation works because each constant starts with a slash: for example, X
            // plus "/StorageManager" gives X/StorageManager.
            dir = new File(dir + STORAGEMANAGER);

            //create if not exists
            makeDirectoryIfNotExists(dir);

            return dir;
        }

        return null;
    }

    public static File getCompanyImageDirectory(Context context){
        File dir = getExternalFilesDir(context);

        if(dir!=null) {
            dir = new File(dir + COMPANY_IMAGE);

            //create if not exists
            makeDirectoryIfNotExists(dir);

            return dir;
        }

        return null;
    }

    public static File getPicturesDirectory(Context context){
        File dir = getExternalFilesDir(context);

        if(dir!=null) {
            dir = new File(dir + PICTURES);

            //create if not exists
            makeDirectoryIfNotExists(dir);

            return dir;
        }

        return null;
    }

    public static File getProductImageDirectory(Context context){
        File dir = getExternalFilesDir(context);

        if(dir!=null) {
            dir = new File(dir + PRODUCT_IMAGE);

            //create if not exists
            makeDirectoryIfNotExists(dir);

            return dir;
        }

        return null;
    }

    public static File getProductImageLargeDirectory(Context context){
        File dir = getExternalFilesDir(context);

        if(dir!=null) {
            dir = new File(dir + PRODUCT_IMAGE_LARGE);

            //create if not exists
            makeDirectoryIfNotExists(dir);

            return dir;
        }

        return null;
    }

    public static File getProductImageThumbsDirectory(Context context){
        File dir = getExternalFilesDir(context);

        if(dir!=null) {
            dir = new File(dir + PRODUCT_IMAGE_THUMBS);

            //create if not exists
            makeDirectoryIfNotExists(dir);

            return dir;
        }

        return null;
    }

    public static File getPdfDirectory(Context context){
        //private storage (e.g. for reports
        File dir = getExternalFilesDir(context);

        if(dir!=null) {
            dir = new File(dir + PDF);

            //create if not exists
            makeDirectoryIfNotExists(dir);

            return dir;
        }

        return null;
    }
    public static File getOffersPdfDirectory(Context context) {
        //private storage (e.g. for reports
        File dir = getExternalFilesDir(context);

        if(dir!=null) {
            // mkdirs creates the parent /pdf together with /pdf/offers, so getPdfDirectory need
            // not be called first. The same holds for the other PDF subfolders.
            dir = new File(dir + OFFERS);

            //create if not exists
            makeDirectoryIfNotExists(dir);

            return dir;
        }

        return null;
    }
    public static File getOrdersPdfDirectory(Context context) {
        //private storage (e.g. for reports
        File dir = getExternalFilesDir(context);

        if(dir!=null) {
            dir = new File(dir + ORDERS);

            //create if not exists
            makeDirectoryIfNotExists(dir);

            return dir;
        }

        return null;
    }

    public static File getPurchaseOrdersPdfDirectory(Context context) {
        //private storage (e.g. for reports
        File dir = getExternalFilesDir(context);

        if(dir!=null) {
            dir = new File(dir + PURCHASEORDERS);

            //create if not exists
            makeDirectoryIfNotExists(dir);

            return dir;
        }

        return null;
    }

    public static File getListsPdfDirectory(Context context) {
        //private storage (e.g. for reports
        File dir = getExternalFilesDir(context);

        if(dir!=null) {
            dir = new File(dir + LISTS);

            //create if not exists
            makeDirectoryIfNotExists(dir);

            return dir;
        }

        return null;
    }

    public static File getStatisticsPdfDirectory(Context context) {
        //private storage (e.g. for reports
        File dir = getExternalFilesDir(context);

        if(dir!=null) {
            dir = new File(dir + STATISTICS);

            //create if not exists
            makeDirectoryIfNotExists(dir);

            return dir;
        }

        return null;
    }

    public static File getExportDirectory(){
        File dir = Environment.getExternalStorageDirectory();

        if(dir!=null) {
            // Joins the shared external storage root R with the relative path via new File(parent,
            // child), giving R/StorageManager/importexport/export.
            dir = new File(dir, IMPORTEXPORT_EXPORT);

            //create if not exists
            makeDirectoryIfNotExists(dir);

            return dir;
        }

        return null;
    }

    public static File getImportDirectory(){
        File dir = Environment.getExternalStorageDirectory();

        if(dir!=null) {
            dir = new File(dir, IMPORTEXPORT_IMPORT);

            //create if not exists
            makeDirectoryIfNotExists(dir);

            return dir;
        }

        return null;
    }

    public static File getBackupImportDirectory(){
        File dir = Environment.getExternalStorageDirectory();

        if(dir!=null) {
            // Same pattern for the backup folders: R/StorageManager/backup/import here, and
            // R/StorageManager/backup/export in the next getter.
            dir = new File(dir, BACKUP_IMPORT);

            //create if not exists
            makeDirectoryIfNotExists(dir);

            return dir;
        }

        return null;
    }

    public static File getBackupExportDirectory(){
        File dir = Environment.getExternalStorageDirectory();

        if(dir!=null) {
            dir = new File(dir, BACKUP_EXPORT);

            //create if not exists
            makeDirectoryIfNotExists(dir);

            return dir;
        }

        return null;
    }

    public static File getSQLitePath(Context context) {
        // Only resolves the path of the app's storagemanager.db file; nothing is created or
        // opened.
        File dir = context.getDatabasePath("storagemanager.db");

        if (dir != null) {
            return dir;
        }

        return null;
    }

    public static boolean copyFile(File source, File dest) {
        try {
            // Delegates to Commons IO. Any IOException is swallowed and reported as false, so
            // callers never learn the cause.
            FileUtils.copyFile(source, dest);
            return true;
        } catch (IOException e) {}

        return false;
    }

    public static boolean makeDirectoryIfNotExists(File directory) {
        // Returns true when the directory was absent beforehand, whether or not mkdirs then
        // succeeded, and false when it already existed. The directory getters ignore this result.
        if (!directory.exists()) {
            directory.mkdirs();
            return true;
        }
        return false;
    }

    public static boolean deleteFile(File directory, String filename) {
        File file = new File(directory, filename);
        // The result reflects whether the file existed before the delete, not whether the delete
        // succeeded; a missing file gives false.
        if (file.exists()) {
            file.delete();
            return true;
        } else {
            return false;
        }
    }

    public static boolean renameFile(File oldFile, File newFile) {
        // Likewise, true means only that oldFile existed, not that renameTo succeeded.
        if (oldFile.exists()) {
            oldFile.renameTo(newFile);
            return true;
        }
        else {
            return false;
        }
    }
}
