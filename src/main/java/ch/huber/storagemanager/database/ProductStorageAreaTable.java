/*
 * Defines the link table that pairs product ids with storage area ids. Each row holds one pair,
 * and a product can appear in many rows, one per storage area, and the reverse. New databases get
 * the table in onCreate; databases upgraded from below version 16 get it in onUpgrade. Instances
 * wrap an open database and report the row count.
 */
package ch.huber.storagemanager.database;

import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

// This class represents the m:n relationship between product and storageAreas
public class ProductStorageAreaTable {
    public static final String TABLE_NAME = "productStorageArea";
    private final Context context;
    private SQLiteDatabase db;

    // Table Fields
    public static final String ID = "_id";
    public static final String STORAGEAREA_ID = "storageAreaId";
    public static final String PRODUCT_ID = "productId";

    /**
     * Both id columns are plain INTEGER with no foreign key or unique constraint in this schema.
     */
    private static final String TABLE_CREATE =
            "create table " + TABLE_NAME + "(" +
                    ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    STORAGEAREA_ID + " INTEGER, " +
                    PRODUCT_ID + " INTEGER " +
                    ");";

    /**
     * Uses the writable database obtained through DatabaseOpenHelper.getInstance(context).
     */
    public ProductStorageAreaTable(Context context) {
        this(DatabaseOpenHelper.getInstance(context).getWritableDatabase(), context);
    }

    public ProductStorageAreaTable(SQLiteDatabase db, Context context) {
        this.context = context;
        this.db = db;
    }

    public static void onCreate(Context context, SQLiteDatabase db) {
        db.execSQL(TABLE_CREATE);
        Log.d("DB-UPDATE", "ProductStorageAreaTable - creation successful");
    }

    // Handle Upgrades
    public static void onUpgrade(Context context, SQLiteDatabase db, int oldVersion, int newVersion) {
        // Version 16
        // create table
        if(oldVersion < 16) {
            // Same columns as the onCreate schema, so upgraded and new databases end with the same
            // layout.
            String TABLE_CREATE =
                    "create table " + TABLE_NAME + " ( " +
                            ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                            STORAGEAREA_ID + " INTEGER, " +
                            PRODUCT_ID + " INTEGER " +
                            ");";
            db.execSQL(TABLE_CREATE);
        }

        Log.d("DB-UPDATE", "ProductStorageAreaTable - update successful");
    }

    // Helper Functions
    private static void addColumn(SQLiteDatabase db, String name, String type, String defaultContent) {
        // add new column
        db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + name + " " + type + " DEFAULT " + defaultContent);
    }

    /**
     * Counts every pairing row in the table with no filter.
     */
    public long countRecords() {
        return DatabaseUtils.queryNumEntries(db, TABLE_NAME);
    }
}
