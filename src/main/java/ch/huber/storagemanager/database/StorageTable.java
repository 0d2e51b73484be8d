/*
 * Defines the storage table and keeps at least one storage row present. onCreate and the
 * version-16 upgrade each create the table and insert a default storage numbered 1. The version-21
 * upgrade inserts that default only when the table is empty. StorageAreaTable's version-21 step
 * relies on this when it reassigns areas. Instances count rows and compute the next storage
 * number.
 */
package ch.huber.storagemanager.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import ch.huber.storagemanager.R;
import ch.huber.storagemanager.database.models.Storage;

public class StorageTable {

    // Storages table
    public static final String TABLE_NAME = "storage";

    // ID - integer
    // unique id of the storage that is also PK of the database
    public static final String ID = "_id";

    // NR - integer
    public static final String NR = "nr";

    // NAME - string
    public static final String NAME = "name";

    // DESCRIPTION - string
    public static final String DESCRIPTION = "description";


    // Database creation SQL statement
    private static final String TABLE_CREATE =
            "create table " + TABLE_NAME + "("
                    + ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + NR + " INTEGER, "
                    + NAME + " TEXT, "
                    + DESCRIPTION + " TEXT "
                    + ");";


    // Variables
    private final Context context;
    /**
     * Handle for the instance queries; static methods work on the database they are given.
     */
    private SQLiteDatabase db;


    /**
     * Delegates to the two-argument constructor with the writable database from
     * DatabaseOpenHelper.
     */
    public StorageTable(Context context) {
        this(DatabaseOpenHelper.getInstance(context).getWritableDatabase(), context);
    }

    public StorageTable(SQLiteDatabase db, Context context) {
        this.context = context;
        this.db = db;
    }

    public static void onCreate(Context context, SQLiteDatabase database) {
        // Database creation
        database.execSQL(TABLE_CREATE);
        Log.d("DB-UPDATE", "StorageTable - creation successful");
        // Inserted right after creation, so a new database has a storage to match the default
        // area's STORAGE_ID of 1.
        createDefaultStorage(context, database);
    }

    public static void onUpgrade(Context context, SQLiteDatabase database, int oldVersion, int newVersion) {

        // The table did not exist before version 16, so it is created with its full layout here
        // and seeded with storage number 1.
        if (oldVersion < 16) {
            String sql = "create table " + TABLE_NAME + " ( "
                    + ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + NR + " INTEGER, "
                    + NAME + " TEXT, "
                    + DESCRIPTION + " TEXT "
                    + ");";
            // Database creation
            database.execSQL(sql);

            // Same values as createDefaultStorage; on a fresh table the AUTOINCREMENT _id of this
            // row is 1.
            ContentValues contentValues = new ContentValues();
            // put some default values
            contentValues.put(NR, 1);
            contentValues.put(NAME, context.getString(R.string.default_storage));
            contentValues.put(DESCRIPTION, "");

            // insert the initial storage
            database.insert(TABLE_NAME, null, contentValues);
            Log.d("DB-UPDATE", "StorageTable - Default Storage created");
        }

        // need to ensure that at least one storage is available
        if(oldVersion < 21){
            // if no storage available - create the default one
            if(DatabaseUtils.queryNumEntries(database, TABLE_NAME) <= 0){
                // Runs only when the count is zero, so databases that already have storages are
                // left untouched by this block.
                ContentValues contentValues = new ContentValues();
                // put some default values
                contentValues.put(NR, 1);
                contentValues.put(NAME, context.getString(R.string.default_storage));
                contentValues.put(DESCRIPTION, "");

                // insert the initial storage
                database.insert(TABLE_NAME, null, contentValues);
                Log.d("DB-UPDATE", "StorageTable - Default Storage created");
            }
        }

        Log.d("DB-UPDATE", "StorageTable - update successful");
    }

    /**
     * Appends a column with its default pasted verbatim into the ALTER statement, so text defaults
     * need their own quotes.
     */
    private static void addColumn(SQLiteDatabase database, String columnName, String columnType, String defaultValue) {
        String sql = "ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + columnName + " " + columnType + " DEFAULT " + defaultValue;
        database.execSQL(sql);
    }

    /**
     * NR is fixed at 1 rather than computed; this is called only from onCreate, right after the
     * table is created empty.
     */
    private static void createDefaultStorage(Context context, SQLiteDatabase database) {
        ContentValues contentValues = new ContentValues();

        // put some default values
        contentValues.put(NR, 1);
        contentValues.put(NAME, context.getString(R.string.default_storage));
        contentValues.put(DESCRIPTION, "");

        // insert the default storage
        database.insert(TABLE_NAME, null, contentValues);
        Log.d("DB-UPDATE", "StorageTable - Default Storage created");
    }


    /* SELECT statement to get overall count
         * of all stored records */
    public long countRecords() {
        // SELECT COUNT(_id) FROM storage
        long numRows = DatabaseUtils.queryNumEntries(
                db,
                TABLE_NAME);
        // Counts every storage row, since no selection is passed.
        return numRows;
    }

    /** Returns the next storage-nr */
    public long getNextNumber(){
        // Takes the row with the highest NR and adds one. For example, NR 3 gives 4, and an empty
        // table gives 1.
        Cursor mCursor = db.query(TABLE_NAME, null, null, null, null, null, NR + " DESC", "1");

        long nextNumber = 1;
        mCursor.moveToFirst();
        if (!mCursor.isAfterLast()) {
            Storage storage = new Storage(mCursor);
            nextNumber = storage.getNr();
            nextNumber++;
        }
        mCursor.close();
        return nextNumber;
    }


}
