/*
 * Defines the storage-area table, whose rows belong to a storage through STORAGE_ID, and migrates
 * older databases to it. onCreate creates the table and at once inserts a default area, passing
 * the new row id to Settings. onUpgrade applies its version blocks cumulatively. The version-21
 * block points areas at a storage that exists by reading StorageTable's rows, so StorageTable's
 * own version-21 step, which guarantees at least one storage, needs to run first. Otherwise the
 * areas fall back to id 1. Instances count rows and compute the next area number.
 */
package ch.huber.storagemanager.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import ch.huber.storagemanager.R;
import ch.huber.storagemanager.database.models.StorageArea;
import ch.huber.storagemanager.settings.Settings;

public class StorageAreaTable {

    // StorageArea table
    public static final String TABLE_NAME = "storage_area";

    // ID - integer
    // unique id of the storageArea that is also PK of the database
    public static final String ID = "_id";

    /**
     * Holds the _id of the owning StorageTable row; added at version 16 with default 1.
     */
    public static final String STORAGE_ID = "storageId";

    // NR - integer
    public static final String NR = "nr";

    // NAME - string
    public static final String NAME = "name";

    /**
     * Text column added at version 16; existing rows and default areas get an empty string.
     */
    public static final String BARCODE = "barcode";



    // Database creation SQL statement
    private static final String TABLE_CREATE =
            "create table " + TABLE_NAME + "("
                    + ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + STORAGE_ID + " INTEGER, "
                    + NR + " INTEGER, "
                    + NAME + " TEXT, "
                    + BARCODE + " TEXT "
                    + ");";


    // Variables
    private final Context context;
    /**
     * Handle used by countRecords and getNextNumber; the static methods use the database passed to
     * them.
     */
    private SQLiteDatabase db;


    /**
     * Delegates to the two-argument constructor with the writable database from the shared
     * DatabaseOpenHelper.
     */
    public StorageAreaTable(Context context) {
        this(DatabaseOpenHelper.getInstance(context).getWritableDatabase(), context);
    }

    public StorageAreaTable(SQLiteDatabase db, Context context) {
        this.context = context;
        this.db = db;
    }

    public static void onCreate(Context context, SQLiteDatabase database) {
        // Database creation
        database.execSQL(TABLE_CREATE);
        Log.d("DB-UPDATE", "StorageAreaTable - creation successful");
        // Runs right after the CREATE, so a new database starts with one storage area numbered 1.
        createDefaultStorageArea(context, database);
    }

    /**
     * Each threshold is checked separately, so oldVersion 15 runs the 16 and 21 blocks but not 12.
     */
    public static void onUpgrade(Context context, SQLiteDatabase database, int oldVersion, int newVersion) {

        // Version 12
        if(oldVersion < 12){
            // storage areas need to be added
            String sql = "create table " + TABLE_NAME + " ( "
                    + ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + NR + " INTEGER, "
                    + NAME + " TEXT "
                    + ");";
            // Database creation
            database.execSQL(sql);
        }

        // The new columns give every existing area storage 1 and an empty barcode. A further
        // default area is then added, numbered one above the current maximum.
        if (oldVersion < 16) {
            addColumn(database, STORAGE_ID, "INTEGER", "1");
            addColumn(database, BARCODE, "TEXT", "''");
            createDefaultStorageArea(context, database);
        }

        // Version 21 walks every area and changes only those whose storage id matches no row in
        // the storage table.
        if(oldVersion < 21){
            // storage areas whose storage does not exist get the first available storage
            Cursor cursor = database.query(TABLE_NAME, null, null, null, null, null, null);
            ContentValues contentValues;
            Cursor sc;
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {

                contentValues = new ContentValues();
                contentValues.put(ID, cursor.getLong(cursor.getColumnIndex(ID)));

                // Looks the area's storage id up in the storage table, with LIMIT 1.
                sc = database.query(StorageTable.TABLE_NAME, null, StorageTable.ID + " = ?",
                        new String[]{String.valueOf(cursor.getLong(cursor.getColumnIndex(STORAGE_ID)))}, null, null, null, "1");
                sc.moveToFirst();


                // When no storage matches, the first row the unordered query returns is used. If
                // the storage table is empty, the id is set to 1.
                if (sc.isAfterLast()) {
                    sc.close();
                    // set the first storage available as default
                    sc = database.query(StorageTable.TABLE_NAME, null, null, null, null, null, null, "1");
                    sc.moveToFirst();

                    if (!sc.isAfterLast()) {
                        contentValues.put(STORAGE_ID, sc.getLong(sc.getColumnIndex(StorageTable.ID)));
                    } else {
                        contentValues.put(STORAGE_ID, 1L);
                    }

                    sc.close();
                    // The other columns are written back unchanged, so only STORAGE_ID moves. For
                    // example, an area pointing at missing storage 5 with storage 2 present ends
                    // up with storageId 2.
                    contentValues.put(NR, cursor.getLong(cursor.getColumnIndex(NR)));
                    contentValues.put(NAME, cursor.getString(cursor.getColumnIndex(NAME)));
                    contentValues.put(BARCODE, cursor.getString(cursor.getColumnIndex(BARCODE)));

                    database.update(TABLE_NAME, contentValues, ID + " = ?",
                            new String[]{String.valueOf(cursor.getLong(cursor.getColumnIndex(ID)))});

                } else {
                    // The storage exists, so the area row is left as it is.
                    sc.close();
                }

                cursor.moveToNext();
            }
            cursor.close();
        }

        Log.d("DB-UPDATE", "StorageAreaTable - update successful");
    }

    /**
     * The default is inserted verbatim into the SQL, so text defaults are passed already quoted.
     */
    private static void addColumn(SQLiteDatabase database, String columnName, String columnType, String defaultValue) {
        String sql = "ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + columnName + " " + columnType + " DEFAULT " + defaultValue;
        database.execSQL(sql);
    }

    /**
     * Builds an area under storage 1 with NR one above the current maximum. For example, a highest
     * NR of 3 gives 4, and an empty table gives 1. The name comes from the app's string resources.
     */
    private static void createDefaultStorageArea(Context context, SQLiteDatabase database) {
        ContentValues contentValues = new ContentValues();

        // put some default values
        contentValues.put(STORAGE_ID, 1L);
        Cursor mCursor = database.query(TABLE_NAME, null, null, null, null, null, NR + " DESC", "1");
        long nextNumber = 1;
        mCursor.moveToFirst();
        if (!mCursor.isAfterLast()) {
            nextNumber = mCursor.getLong(mCursor.getColumnIndex(NR));
            nextNumber++;
        }
        mCursor.close();
        contentValues.put(NR, nextNumber);
        // Read from resources through the passed context, so the stored name follows the locale
        // active when the row is created.
        contentValues.put(NAME, context.getString(R.string.default_storageArea));
        contentValues.put(BARCODE, "");

        // insert the default storageArea
        long newStorageAreaId = database.insert(TABLE_NAME, null, contentValues);

        // store the id for later use
        Settings.setTmpDefaultStorageAreaId(context, newStorageAreaId);

        // Logged after Settings has received the id returned by insert.
        Log.d("DB-UPDATE", "StorageAreaTable - Default StorageArea created");
    }


    /* SELECT statement to get overall count
         * of all stored records */
    public long countRecords() {
        // SELECT COUNT(_id) FROM storage_area
        long numRows = DatabaseUtils.queryNumEntries(
                db,
                TABLE_NAME);
        // Counts every area row, because no selection is given to queryNumEntries.
        return numRows;
    }

    /** Returns the next number */
    public long getNextNumber(){
        // Same rule as createDefaultStorageArea, but the row is read through the StorageArea
        // model: highest NR plus one, or 1 for an empty table.
        Cursor mCursor = db.query(TABLE_NAME, null, null, null, null, null, NR + " DESC", "1");

        long nextNumber = 1;
        mCursor.moveToFirst();
        if (!mCursor.isAfterLast()) {
            StorageArea storageArea = new StorageArea(mCursor);
            nextNumber = storageArea.getNr();
            nextNumber++;
        }
        mCursor.close();
        return nextNumber;
    }
}
