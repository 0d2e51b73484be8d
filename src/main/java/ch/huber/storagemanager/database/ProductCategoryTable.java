/*
 * Defines the product categories table, its columns and schema, and makes sure at least one
 * category exists. A default category is inserted both when the table is first created and when a
 * database older than version 16 is upgraded, but only if the table holds no rows. Instances wrap
 * an open database and report the row count.
 */
package ch.huber.storagemanager.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import ch.huber.storagemanager.R;

public class ProductCategoryTable {
    public static final String TABLE_NAME = "product_categories";
    private final Context context;
    private SQLiteDatabase db;

    // Table Fields
    public static final String ID = "_id";
    public static final String TITLE = "title";
    public static final String DESCRIPTION = "description";

    private static final String TABLE_CREATE =
            "create table " + TABLE_NAME + "(" +
                    ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    TITLE + " TEXT, " +
                    DESCRIPTION + " TEXT " +
                    ");";

    /**
     * Uses the writable database obtained through DatabaseOpenHelper.getInstance(context).
     */
    public ProductCategoryTable(Context context) {
        this(DatabaseOpenHelper.getInstance(context).getWritableDatabase(), context);
    }

    public ProductCategoryTable(SQLiteDatabase db, Context context) {
        this.context = context;
        this.db = db;
    }

    /**
     * The default category is inserted right after the table is created, so a new database always
     * starts with one row.
     */
    public static void onCreate(Context context, SQLiteDatabase db) {
        db.execSQL(TABLE_CREATE);
        Log.d("DB-UPDATE", "ProductCategoryTable - creation successful");
        // create default product category
        createDefaultProductCategory(context, db);
    }

    // Handle Upgrades
    public static void onUpgrade(Context context, SQLiteDatabase db, int oldVersion, int newVersion) {
        // Version 16
        // Create default product category
        if (oldVersion < 16) {
            // Databases from before version 16 get the default category here; an existing row
            // prevents the insert.
            createDefaultProductCategory(context, db);
        }

        Log.d("DB-UPDATE", "ProductCategoryTable - update successful");
    }

    // Helper Functions
    private static void addColumn(SQLiteDatabase db, String name, String type, String defaultContent) {
        // add new column
        db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + name + " " + type + " DEFAULT " + defaultContent);
    }

    private static void createDefaultProductCategory(Context context, SQLiteDatabase db) {
        // Inserts only when the table is empty, so repeated calls never add a second default row.
        if (DatabaseUtils.queryNumEntries(db, TABLE_NAME) <= 0) {
            ContentValues cv = new ContentValues();
            // The title comes from the string resource, so it follows the device language at
            // insert time.
            cv.put(TITLE, context.getString(R.string.default_category));
            cv.put(DESCRIPTION, "");
            db.insert(TABLE_NAME, null, cv);
            Log.d("DB-UPDATE", "ProductCategoryTable - Default ProductCategory created");
        }
    }

    /**
     * Counts every row in the table with no filter.
     */
    public long countRecords() {
        return DatabaseUtils.queryNumEntries(db, TABLE_NAME);
    }
}
