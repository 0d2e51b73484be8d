package ch.huber.storagemanager.importexport.import_.xls;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import ch.huber.storagemanager.database.DatabaseOpenHelper;

import java.util.Locale;

import jxl.WorkbookSettings;

/**
 * Abstract helper class to import a xls file
 *
 */
public abstract class ImportXls {

    protected Uri uri;
    protected Context context;

    /**
     * Constructor for the {@link ImportXls} class
     *
     * @param context The application context
     * @param uri The URI to the xls file
     */
    public ImportXls(Context context, Uri uri){
        this.context = context;
        this.uri = uri;
    }

    /**
     * @return The WorkbookSettings
     */
    protected WorkbookSettings getWorkbookSettings() {
        WorkbookSettings workbookSettings = new WorkbookSettings();

        // The locale and the Cp1252 encoding are fixed here, so cell text is decoded the same way
        // whatever the device locale is.
        workbookSettings.setLocale(new Locale("en", "EN"));
        workbookSettings.setEncoding("Cp1252");
        return workbookSettings;
    }

    /**
     * Start the database transaction
     */
    protected void startDBTransaction(){
        // The helper is a shared instance, so all three transaction methods work on the same
        // database. Call begin, set-successful and end in that order on the same thread.
        DatabaseOpenHelper databaseOpenHelper = DatabaseOpenHelper.getInstance(context);
        SQLiteDatabase db = databaseOpenHelper.getWritableDatabase();
        db.beginTransaction();
    }

    /**
     * Set the database transaction successful
     */
    protected void setDBTransactionSuccessful(){
        DatabaseOpenHelper databaseOpenHelper = DatabaseOpenHelper.getInstance(context);
        SQLiteDatabase db = databaseOpenHelper.getWritableDatabase();
        db.setTransactionSuccessful();
    }

    /**
     * End the database transaction
     */
    protected void endDBTransaction(){
        DatabaseOpenHelper databaseOpenHelper = DatabaseOpenHelper.getInstance(context);
        SQLiteDatabase db = databaseOpenHelper.getWritableDatabase();
        // If setDBTransactionSuccessful was not called since the begin, ending the transaction
        // rolls back every change made inside it.
        db.endTransaction();
    }
}
