/*
 * Defines the supplier table and migrates older databases to its current columns. onCreate creates
 * the full layout directly. onUpgrade runs each version block above oldVersion in turn: the
 * version-3 block rebuilds the table to turn the supplier number into an integer, and the later
 * blocks each add one column. PurchaseOrderTable's version-22 upgrade reads the address columns
 * defined here, including ADDRESS_ADDITION added in this class's own version-22 block. Instances
 * compute the next supplier number and count rows.
 */
package ch.huber.storagemanager.database;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import ch.huber.storagemanager.database.models.Supplier;

public class SupplierTable {

    public static final String TABLE_NAME = "suppliers";
    /**
     * Primary key; purchase orders store this value in their supplier column.
     */
    public static final String ID = "_id";
    public static final String SUPPLIER_NR = "supplier_number";
    public static final String COMPANY_NAME = "company_name";
    public static final String ADDRESS_ADDITION = "address_addition";
    public static final String STREET = "street";
    public static final String ZIP_CODE = "zip";
    public static final String CITY = "city";
    public static final String COUNTRY = "country";
    public static final String PHONE_1 = "phone1";
    public static final String PHONE_2 = "phone2";
    public static final String FAX = "fax";
    public static final String EMAIL = "email";
    public static final String TAX_NR = "tax_vat_mwst_nr";
    public static final String FISCAL_CODE = "fiscal_code";
    public static final String WEBSITE = "website";
    public static final String ADDITIONAL_TEXT = "additional_text";
    /**
     * Integer flag added at version 15; rows that existed before that step get 0.
     */
    public static final String ARCHIVE = "archive";


    // Database creation SQL statement
    private static final String TABLE_CREATE =
            "create table " + TABLE_NAME + "("
                    + ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + SUPPLIER_NR + " INTEGER, "
                    + COMPANY_NAME + " TEXT, "
                    + ADDRESS_ADDITION + " TEXT, "
                    + STREET + " TEXT, "
                    + ZIP_CODE + " TEXT, "
                    + CITY + " TEXT, "
                    + COUNTRY + " TEXT, "
                    + PHONE_1 + " TEXT, "
                    + PHONE_2 + " TEXT, "
                    + FAX + " TEXT, "
                    + EMAIL + " TEXT, "
                    + TAX_NR + " TEXT, "
                    + FISCAL_CODE + " TEXT, "
                    + WEBSITE + " TEXT, "
                    + ADDITIONAL_TEXT + " TEXT, "
                    + ARCHIVE + " INTEGER"
                    + " );";


    // Variables
    private final Context context;
    /**
     * Handle for the instance queries; static methods use the database passed in.
     */
    private SQLiteDatabase db;

    /**
     * Delegates to the two-argument constructor with the writable database from
     * DatabaseOpenHelper.
     */
    public SupplierTable(Context context) {
        this(DatabaseOpenHelper.getInstance(context).getWritableDatabase(), context);
    }

    public SupplierTable(SQLiteDatabase db, Context context) {
        this.context = context;
        this.db = db;
    }

    public static void onCreate(Context context, SQLiteDatabase database) {
        // Database creation
        database.execSQL(TABLE_CREATE);
        Log.d("DB-UPDATE", "SupplierTable - creation successful");
    }


    /**
     * Blocks accumulate; for example, oldVersion 9 runs the 10, 15 and 22 steps.
     */
    public static void onUpgrade(Context context, SQLiteDatabase database, int oldVersion, int newVersion) {
        String sql;
        // SQLite cannot change column types in place, so the rows are copied to a temporary table,
        // the table is dropped, recreated with an INTEGER supplier_number, and refilled.
        if (oldVersion < 3) {
            // create a temporary table and move all data into it
            sql = "CREATE TABLE tmp_" + TABLE_NAME
                    + " AS SELECT * FROM " + TABLE_NAME;
            database.execSQL(sql);

            // drop the original table
            sql = "DROP TABLE IF EXISTS " + TABLE_NAME;
            database.execSQL(sql);

            // recreate the table
            sql = "CREATE TABLE " + TABLE_NAME + " ("
                    + ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + SUPPLIER_NR + " INTEGER, "
                    + COMPANY_NAME + " TEXT, "
                    + STREET + " TEXT, "
                    + ZIP_CODE + " TEXT, "
                    + CITY + " TEXT, "
                    + COUNTRY + " TEXT, "
                    + PHONE_1 + " TEXT, "
                    + PHONE_2 + " TEXT, "
                    + EMAIL + " TEXT, "
                    + TAX_NR + " TEXT, "
                    + FISCAL_CODE + " TEXT, "
                    + WEBSITE + " TEXT"
                    + ");";
            // The recreated layout has 13 columns, and the positional INSERT below must match
            // their order.
            database.execSQL(sql);

            sql = "INSERT INTO " + TABLE_NAME + " SELECT CAST(number AS INTEGER), "
                    + "COALESCE(NULL,0), "
                    + COMPANY_NAME + ", "
                    + STREET + ", "
                    + ZIP_CODE + ", "
                    + CITY + ", "
                    + COUNTRY + ", "
                    + PHONE_1 + ", "
                    + PHONE_2 + ", "
                    + EMAIL + ", "
                    + TAX_NR + ", "
                    + FISCAL_CODE + ", "
                    + WEBSITE
                    + " FROM tmp_" + TABLE_NAME;
            // Values are assigned by position. The cast old number goes into _id, COALESCE(NULL,0)
            // writes 0 to supplier_number, and the other 11 columns map by name.
            database.execSQL(sql);

            // delete the temporary table
            sql = "DROP TABLE IF EXISTS tmp_" + TABLE_NAME;
            // Removed only after the INSERT has copied its rows back.
            database.execSQL(sql);

            // the old supplier-nr were strings, the new ones are
            // integers taken from the id

            // get all suppliers
            Cursor cursor = database.query(TABLE_NAME, null, null, null, null, null, null);
            cursor.moveToFirst();
            // Sets each supplier number to the row's id; for example, _id 12 gets supplier_number
            // 12. The Supplier model reads the row and writes it back through getContentValues.
            while (!cursor.isAfterLast()) {
                Supplier supplier = new Supplier(cursor);
                supplier.setSupplierNr(supplier.getId());
                database.update(TABLE_NAME, supplier.getContentValues(), ID + "=" + supplier.getId(), null);

                cursor.moveToNext();
            }
            cursor.close();

        }

        if (oldVersion < 4) {
            // Each of these steps is one ALTER with an empty-text or 0 default, so existing
            // suppliers need no row updates.
            addColumn(database, ADDITIONAL_TEXT, "TEXT", "''");
        }

        if (oldVersion < 10) {
            addColumn(database, FAX, "TEXT", "''");
        }

        if (oldVersion < 15) {
            //add support for archiving suppliers
            addColumn(database, ARCHIVE, "INTEGER", "0");
        }

        if (oldVersion < 22){
            // Needed before PurchaseOrderTable's version-22 step, which copies this column into
            // the orders.
            addColumn(database, ADDRESS_ADDITION, "TEXT", "''");
        }


        Log.d("DB-UPDATE", "SupplierTable - update successful");

    }

    /**
     * The default is concatenated verbatim, so text defaults are passed as "''".
     */
    private static void addColumn(SQLiteDatabase database, String columnName, String columnType, String columnDefauleValue) {
        String sql = "ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + columnName + " " + columnType + " DEFAULT " + columnDefauleValue;
        database.execSQL(sql);
    }


    /**
     * Reads the supplier with the highest number using DESC ordering and LIMIT 1, then adds one.
     * For example, 17 gives 18, and an empty table gives 1.
     */
    public long getNextSupplierNumber() {

        Cursor mCursor = db.query(TABLE_NAME, null, null, null, null, null, SUPPLIER_NR + " DESC", "1");

        long nextSupplierNr = 1;
        mCursor.moveToFirst();
        if (!mCursor.isAfterLast()) {
            Supplier supplier = new Supplier(mCursor);
            nextSupplierNr = supplier.getSupplierNr();
            nextSupplierNr++;
        }
        mCursor.close();

        return nextSupplierNr;
    }


    /* SELECT statement to get overall count
         * of all stored records */
    public long countRecords() {
        // SELECT COUNT(_id) FROM suppliers
        long numRows = DatabaseUtils.queryNumEntries(
                db,
                TABLE_NAME);
        // Counts every supplier, archived ones included, since there is no selection.
        return numRows;
    }

}
