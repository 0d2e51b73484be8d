/*
 * Base for CSV importers: keeps the source URI, the context and the list reader a subclass opens,
 * and wraps transaction calls on the database from DatabaseOpenHelper.getInstance. Subclasses call
 * startDBTransaction before writing and setDBTransactionSuccessful only after every row succeeds.
 * endDBTransaction belongs in finally; it commits only when the transaction was marked successful
 * and otherwise rolls back.
 */
package ch.huber.storagemanager.importexport.import_.csv;

import android.content.Context;
import android.net.Uri;

import ch.huber.storagemanager.database.DatabaseOpenHelper;

import org.supercsv.io.ICsvListReader;

public abstract class ImportCsv {

    protected Uri uri;
    protected Context context;
    protected ICsvListReader reader;


    protected ImportCsv(Uri uri, Context context) {
        this.uri = uri;
        this.context = context;
    }

    protected void startDBTransaction() {
        DatabaseOpenHelper.getInstance(context).getWritableDatabase().beginTransaction();
    }

    protected void setDBTransactionSuccessful() {
        DatabaseOpenHelper.getInstance(context).getWritableDatabase().setTransactionSuccessful();
    }

    protected void endDBTransaction() {
        DatabaseOpenHelper.getInstance(context).getWritableDatabase().endTransaction();
    }
}
