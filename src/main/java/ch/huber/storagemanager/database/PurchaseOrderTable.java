/*
 * Defines the purchase-order table, which keeps each order's supplier address as its own columns,
 * and migrates older databases to that layout. onCreate builds the current schema on a fresh
 * database in one statement. onUpgrade runs every version block whose threshold is above
 * oldVersion, in ascending order, so a version-1 database passes through all of them. The
 * version-22 block reads the supplier table through SupplierTable's constants. Instances hold one
 * database handle and use it to find the next order number and count the rows.
 */
package ch.huber.storagemanager.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import ch.huber.storagemanager.database.models.PurchaseOrder;

/**
 * Stores the purchaseorders together with a copy of the supplier address.
 */
public class PurchaseOrderTable {
    /**
     * Every statement in this class is built from this name, and SupplierTable-style callers can
     * reference it for queries of their own.
     */
    public static final String TABLE_NAME = "purchaseorders";

    // Field Names
    public static final String ID = "_id";
    /**
     * Integer sequence number per order; getNextPurchaseorderNumber returns one above its current
     * maximum, and the version-3 migration sets it from the row id.
     */
    public static final String PURCHASEORDER_NR = "purchaseorder_number";
    public static final String NOTE = "note";
    public static final String DATE = "date";
    /**
     * Holds the _id of a row in SupplierTable; the version-22 step looks the supplier up by this
     * value.
     */
    public static final String SUPPLIER_ID = "supplier";
    /**
     * Supplier name and the address columns below are stored on the order itself rather than
     * joined, so each order carries the address values it was given.
     */
    public static final String SUPPLIER_NAME = "supplierName";
    public static final String SUPPLIER_ADDRESS_ADDITION = "supplierAddressAddition";
    public static final String SUPPLIER_STREET = "supplierStreet";
    public static final String SUPPLIER_ZIP = "supplierZip";
    public static final String SUPPLIER_CITY = "supplierCity";
    public static final String SUPPLIER_COUNTRY = "supplierCountry";
    public static final String DELIVERY = "delivery";
    public static final String DELIVERY_COST = "delivery_cost";
    public static final String CURRENCY = "currency";
    public static final String SUBTOTAL = "subtotal";
    public static final String TAX = "tax";
    public static final String TOTAL = "total";
    /**
     * Integer flag added at version 15; rows that existed before that step get 0.
     */
    public static final String ARCHIVE = "archive";


    // Database creation SQL statement
    private static final String TABLE_CREATE =
            "create table " + TABLE_NAME + "("
                    + ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + PURCHASEORDER_NR + " INTEGER, "
                    + DATE + " INTEGER, "
                    + SUPPLIER_ID + " INTEGER, "
                    + SUPPLIER_NAME + " TEXT, "
                    + SUPPLIER_ADDRESS_ADDITION + " TEXT, "
                    + SUPPLIER_STREET + " TEXT, "
                    + SUPPLIER_ZIP + " TEXT, "
                    + SUPPLIER_CITY + " TEXT, "
                    + SUPPLIER_COUNTRY + " TEXT, "
                    + DELIVERY + " TEXT, "
                    + DELIVERY_COST + " REAL, "
                    + CURRENCY + " TEXT, "
                    + SUBTOTAL + " REAL, "
                    + TAX + " REAL, "
                    + TOTAL + " REAL, "
                    + NOTE + " TEXT, "
                    + ARCHIVE + " INTEGER"
                    + " );";


    // Variables
    private final Context context;
    /**
     * Handle used only by the instance queries; the static onCreate and onUpgrade take their
     * database as a parameter instead, because they run while the schema is being built.
     */
    private SQLiteDatabase db;

    /**
     * Delegates to the two-argument constructor with the writable database from the shared
     * DatabaseOpenHelper instance.
     */
    public PurchaseOrderTable(Context context) {
        this(DatabaseOpenHelper.getInstance(context).getWritableDatabase(), context);
    }

    /**
     * Lets a caller that already holds a database handle reuse it instead of fetching one from
     * DatabaseOpenHelper.
     */
    public PurchaseOrderTable(SQLiteDatabase db, Context context) {
        this.context = context;
        this.db = db;
    }

    /**
     * Used only for a new database: TABLE_CREATE already has every current column, so none of the
     * onUpgrade steps apply afterwards.
     */
    public static void onCreate(Context context, SQLiteDatabase database) {
        // Database creation
        database.execSQL(TABLE_CREATE);
        Log.d("DB-UPDATE", "PurchaseOrderTable - creation successful");
    }


    /**
     * The blocks are separate ifs, not an else chain, so they accumulate: oldVersion 9 runs the
     * 10, 15 and 22 blocks and skips 2 and 3. newVersion and context are not read here.
     */
    public static void onUpgrade(Context context, SQLiteDatabase database, int oldVersion, int newVersion) {
        String sql = "";

        // Below version 2 the table did not exist yet, so this creates the first layout, with
        // number and supplier as TEXT and the legacy price column names.
        if (oldVersion < 2) {

            sql = "CREATE TABLE " + TABLE_NAME + " ("
                    + ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    // used as counting number
                    + "number" + " TEXT NOT NULL, "
                    + "date" + " INTEGER, "
                    // used as supplier id
                    + "supplier" + " TEXT, "
                    + "delivery" + " TEXT, "
                    + "delivery_cost" + " REAL, "
                    // used as currency name
                    + "currency" + " REAL, "
                    /**
                     * 1= true
                     * 0= false
                     */
                    + "tax_included" + " INTEGER, "
                    + "sub_total_price" + " REAL, "
                    + "total_tax" + " REAL, "
                    + "total_price" + " REAL, "
                    + "total" + " REAL, "
                    + "note" + " TEXT"
                    + ");";

            database.execSQL(sql);
        }


        // Version 3 turns number and supplier into INTEGER columns. SQLite cannot change a column
        // type in place, so the rows are copied aside, the table is dropped and recreated, and the
        // rows are copied back.
        if (oldVersion < 3) {
            // create a temporary table and move all data into it
            sql = "CREATE TABLE tmp_" + TABLE_NAME
                    + " AS SELECT * FROM " + TABLE_NAME;
            // CREATE TABLE AS SELECT copies the rows but not the primary key or autoincrement,
            // which is why the table is rebuilt below rather than renamed.
            database.execSQL(sql);

            // drop the original table
            sql = "DROP TABLE IF EXISTS " + TABLE_NAME;
            database.execSQL(sql);

            sql = "CREATE TABLE " + TABLE_NAME + " ("
                    + ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    // used as counting number
                    + PURCHASEORDER_NR + " INTEGER, "
                    + DATE + " INTEGER, "
                    // used as supplier id
                    + SUPPLIER_ID + " INTEGER, "
                    + DELIVERY + " TEXT, "
                    + DELIVERY_COST + " REAL, "
                    // used as currency name
                    + CURRENCY + " REAL, "
                    /**
                     * 1= true
                     * 0= false
                     */
                    + "tax_included" + " INTEGER, "
                    + "sub_total_price" + " REAL, "
                    + "total_tax" + " REAL, "
                    + "total_price" + " REAL, "
                    + "total" + " REAL, "
                    + NOTE + " TEXT"
                    + ");";
            // New layout with 13 columns in this exact order; the INSERT below depends on that
            // order.
            database.execSQL(sql);

            // insert modified content because the columns type needs to change
            sql = "INSERT INTO " + TABLE_NAME + " SELECT CAST(number AS INTEGER), "
                    + "COALESCE(NULL,0), "
                    + "date, "
                    + "CAST(supplier AS INTEGER), "
                    + "delivery, "
                    + "delivery_cost, "
                    + "currency, "
                    + "tax_included, "
                    + "sub_total_price, "
                    + "total_tax, "
                    + "total_price, "
                    + "total, "
                    + NOTE
                    + " FROM tmp_" + TABLE_NAME;
            // Without a column list, the INSERT fills columns by position. The cast old number
            // therefore lands in _id, COALESCE(NULL,0) puts 0 into purchaseorder_number, and the
            // remaining 11 values line up one to one.
            database.execSQL(sql);

            // delete the temporary table
            sql = "DROP TABLE IF EXISTS tmp_" + TABLE_NAME;
            // Dropped only after the INSERT has read it, since it holds the only copy of the old
            // rows.
            database.execSQL(sql);

            // the old purchaseorder-nr were strings, the new ones are
            // integers taken from the id

            // get all purchaseorders
            Cursor cursor = database.query(TABLE_NAME, null, null, null, null, null, null);
            // Rewrites every order so its number equals its id. For example, the row with _id 7
            // gets purchaseorder_number 7. PurchaseOrder reads the row and writes all of its
            // values back through getContentValues.
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                PurchaseOrder purchaseorder = new PurchaseOrder(cursor);
                purchaseorder.setPurchaseorderNr(purchaseorder.getId());
                database.update(TABLE_NAME, purchaseorder.getContentValues(), ID + "=" + purchaseorder.getId(), null);

                cursor.moveToNext();
            }
            // Closed once the last row has been updated; the cursor was opened on the recreated
            // table.
            cursor.close();
        }


        // Version 10 adds subtotal and tax with default 0.0, then copies each row's legacy
        // sub_total_price and total_tax into them. The legacy columns remain in the table.
        if (oldVersion < 10) {
            // add fields for the tax and sub-total price
            addColumn(database, SUBTOTAL, "REAL", "0.0");
            addColumn(database, TAX, "REAL", "0.0");

            // get all purchaseorders
            Cursor cursor = database.query(TABLE_NAME, null, null, null, null, null, null);

            ContentValues contentValues;
            cursor.moveToFirst();
            // Each row is rebuilt in a fresh ContentValues and written back by its _id. Columns
            // other than subtotal and tax are rewritten with their current values.
            while (!cursor.isAfterLast()) {

                contentValues = new ContentValues();
                contentValues.put(ID, cursor.getLong(cursor.getColumnIndex(ID)));
                contentValues.put(PURCHASEORDER_NR, cursor.getInt(cursor.getColumnIndex(PURCHASEORDER_NR)));
                contentValues.put(DATE, cursor.getLong(cursor.getColumnIndex(DATE)));
                contentValues.put(SUPPLIER_ID, cursor.getLong(cursor.getColumnIndex(SUPPLIER_ID)));
                contentValues.put(DELIVERY, cursor.getString(cursor.getColumnIndex(DELIVERY)));
                contentValues.put(DELIVERY_COST, cursor.getFloat(cursor.getColumnIndex(DELIVERY_COST)));
                contentValues.put(CURRENCY, cursor.getString(cursor.getColumnIndex(CURRENCY)));
                // copy over the subtotal without tax
                contentValues.put(SUBTOTAL, cursor.getFloat(cursor.getColumnIndex("sub_total_price")));
                // copy over the tax
                contentValues.put(TAX, cursor.getFloat(cursor.getColumnIndex("total_tax")));
                // Numeric columns are read with getFloat, so they pass through a float before
                // being stored again.
                contentValues.put(TOTAL, cursor.getFloat(cursor.getColumnIndex(TOTAL)));
                contentValues.put(NOTE, cursor.getString(cursor.getColumnIndex(NOTE)));

                database.update(TABLE_NAME, contentValues, ID + "=" + cursor.getLong(cursor.getColumnIndex(ID)), null);

                cursor.moveToNext();
            }
            cursor.close();
        }


        // A single ALTER; existing orders receive the default 0 and need no per-row update.
        if (oldVersion < 15) {
            //add support for archiving PurchaseOrders
            addColumn(database, ARCHIVE, "INTEGER", "0");
        }

        // Version 22 adds the six supplier-address columns with empty-text defaults, then fills
        // them from each order's supplier row. That lookup reads SupplierTable.ADDRESS_ADDITION,
        // which SupplierTable.onUpgrade adds in its own version-22 step, so that step has to run
        // before this one.
        if (oldVersion < 22) {

            //store a copy of the supplier address in the PurchaseOrders
            addColumn(database, SUPPLIER_NAME, "TEXT", "''");
            addColumn(database, SUPPLIER_ADDRESS_ADDITION, "TEXT", "''");
            addColumn(database, SUPPLIER_STREET, "TEXT", "''");
            addColumn(database, SUPPLIER_ZIP, "TEXT", "''");
            addColumn(database, SUPPLIER_CITY, "TEXT", "''");
            addColumn(database, SUPPLIER_COUNTRY, "TEXT", "''");

            // Any exception in the copy loop is caught and discarded. Rows updated before the
            // failure keep their values, the rest keep the empty defaults, and the upgrade still
            // reaches the final log.
            try {
                // get all purchaseorders
                Cursor cursor = database.query(TABLE_NAME, null, null, null, null, null, null);

                ContentValues contentValues;
                Cursor supplierCursor;
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {

                    contentValues = new ContentValues();
                    contentValues.put(ID, cursor.getLong(cursor.getColumnIndex(ID)));
                    contentValues.put(PURCHASEORDER_NR, cursor.getInt(cursor.getColumnIndex(PURCHASEORDER_NR)));
                    contentValues.put(DATE, cursor.getLong(cursor.getColumnIndex(DATE)));

                    contentValues.put(SUPPLIER_ID, cursor.getLong(cursor.getColumnIndex(SUPPLIER_ID)));

                    // import supplier information
                    supplierCursor = database.query(SupplierTable.TABLE_NAME, null, SupplierTable.ID + " = ?",
                            new String[]{String.valueOf(cursor.getLong(cursor.getColumnIndex(SUPPLIER_ID)))},
                            null, null, null);
                    // The lookup filters on the supplier's primary key, so it returns at most one
                    // row.
                    supplierCursor.moveToFirst();
                    // A missing supplier leaves the address empty. For example, an order whose
                    // supplier id matches no supplier row gets "" in all six columns.
                    if (!supplierCursor.isAfterLast()) {
                        contentValues.put(SUPPLIER_NAME, supplierCursor.getString(supplierCursor.getColumnIndex(SupplierTable.COMPANY_NAME)));
                        contentValues.put(SUPPLIER_ADDRESS_ADDITION, supplierCursor.getString(supplierCursor.getColumnIndex(SupplierTable.ADDRESS_ADDITION)));
                        contentValues.put(SUPPLIER_STREET, supplierCursor.getString(supplierCursor.getColumnIndex(SupplierTable.STREET)));
                        contentValues.put(SUPPLIER_ZIP, supplierCursor.getString(supplierCursor.getColumnIndex(SupplierTable.ZIP_CODE)));
                        contentValues.put(SUPPLIER_CITY, supplierCursor.getString(supplierCursor.getColumnIndex(SupplierTable.CITY)));
                        contentValues.put(SUPPLIER_COUNTRY, supplierCursor.getString(supplierCursor.getColumnIndex(SupplierTable.COUNTRY)));
                    } else {
                        contentValues.put(SUPPLIER_NAME, "");
                        contentValues.put(SUPPLIER_ADDRESS_ADDITION, "");
                        contentValues.put(SUPPLIER_STREET, "");
                        contentValues.put(SUPPLIER_ZIP, "");
                        contentValues.put(SUPPLIER_CITY, "");
                        contentValues.put(SUPPLIER_COUNTRY, "");
                    }
                    // Closed on each pass, so every order opens and closes exactly one supplier
                    // cursor.
                    supplierCursor.close();


                    contentValues.put(DELIVERY, cursor.getString(cursor.getColumnIndex(DELIVERY)));
                    contentValues.put(DELIVERY_COST, cursor.getFloat(cursor.getColumnIndex(DELIVERY_COST)));
                    contentValues.put(CURRENCY, cursor.getString(cursor.getColumnIndex(CURRENCY)));
                    // copy over the subtotal without tax
                    contentValues.put(SUBTOTAL, cursor.getFloat(cursor.getColumnIndex(SUBTOTAL)));
                    // copy over the tax
                    contentValues.put(TAX, cursor.getFloat(cursor.getColumnIndex(TAX)));
                    contentValues.put(TOTAL, cursor.getFloat(cursor.getColumnIndex(TOTAL)));
                    contentValues.put(NOTE, cursor.getString(cursor.getColumnIndex(NOTE)));

                    // Carries the version-15 archive flag through the full-row update unchanged.
                    contentValues.put(ARCHIVE, cursor.getInt(cursor.getColumnIndex(ARCHIVE)));

                    database.update(TABLE_NAME, contentValues, ID + "=" + cursor.getLong(cursor.getColumnIndex(ID)), null);

                    cursor.moveToNext();
                }
                cursor.close();

            } catch (Exception e) {
            }
        }

        // Logged whenever the method returns, including after the version-22 block has swallowed
        // an exception.
        Log.d("DB-UPDATE", "PurchaseOrderTable - update successful");


    }

    /**
     * Builds ALTER TABLE ADD COLUMN with the default pasted verbatim into the SQL, so text
     * defaults must come already quoted, as "''"; existing rows take that default.
     */
    private static void addColumn(SQLiteDatabase database, String columnName, String columnType, String columnDefauleValue) {
        String sql = "ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + columnName + " " + columnType + " DEFAULT " + columnDefauleValue;
        database.execSQL(sql);
    }


    /**
     * Sorts by order number descending with LIMIT 1 and adds one to the top value. For example, a
     * maximum of 41 gives 42, and an empty table gives 1.
     */
    public long getNextPurchaseorderNumber() {

        Cursor mCursor = db.query(TABLE_NAME, null, null, null, null, null, PURCHASEORDER_NR + " DESC", "1");

        long nextNumber = 1;
        mCursor.moveToFirst();
        if (!mCursor.isAfterLast()) {
            PurchaseOrder purchaseorder = new PurchaseOrder(mCursor);
            nextNumber = purchaseorder.getPurchaseorderNr();
            nextNumber++;
        }
        mCursor.close();

        return nextNumber;
    }


    /* SELECT statement to get overall count
         * of all stored records */
    public long countRecords() {
        // SELECT COUNT(_id) FROM purchaseorders
        long numRows = DatabaseUtils.queryNumEntries(
                db,
                TABLE_NAME);
        // No selection is passed, so every row is counted, archived orders included.
        return numRows;
    }
}
