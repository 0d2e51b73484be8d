/*
 * Defines the SQLite orders table: the column names other code uses, the schema a new database
 * gets, and the migration of older databases to that layout. The static onCreate and onUpgrade
 * work on a database handed in by their caller. onUpgrade runs its version blocks in ascending
 * order, each guarded by oldVersion, so a very old database passes through every later block, and
 * later blocks read columns that earlier ones added. Instances wrap one open database and report
 * the next order number and the row count.
 */
package ch.huber.storagemanager.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import ch.huber.storagemanager.database.models.Order;

public class OrderTable {
    public static final String TABLE_NAME = "orders";
    private final Context context;
    /**
     * Database that getNextOrderNumber and countRecords query.
     */
    private SQLiteDatabase db;

    // Table Fields
    public static final String ID = "_id";
    public static final String ORDER_NR = "order_number";
    public static final String DATE = "date";
    public static final String CUSTOMER_ID = "customer";
    public static final String CUSTOMER_NAME = "customerName";
    public static final String CUSTOMER_ADDRESS_ADDITION = "customerAddressAddition";
    public static final String CUSTOMER_STREET = "customerStreet";
    public static final String CUSTOMER_ZIP = "customerZip";
    public static final String CUSTOMER_CITY = "customerCity";
    public static final String CUSTOMER_COUNTRY = "customerCountry";
    public static final String DELIVERY = "delivery";
    public static final String DELIVERY_COST = "delivery_cost";
    public static final String CURRENCY = "currency";
    public static final String SUBTOTAL = "subtotal";
    public static final String TAX = "tax";
    public static final String TOTAL = "total";
    public static final String NOTE = "note";
    public static final String COMPLETED = "completed";
    public static final String ARCHIVE = "archive";

    /**
     * Current schema, run only by onCreate for a new database; the customer address columns hold
     * per-order copies of customer details, which the version 22 upgrade fills from the customers
     * table.
     */
    private static final String TABLE_CREATE =
            "create table " + TABLE_NAME + "(" +
                    ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    ORDER_NR + " INTEGER, " +
                    DATE + " INTEGER, " +
                    CUSTOMER_ID + " INTEGER, " +
                    CUSTOMER_NAME + " TEXT, " +
                    CUSTOMER_ADDRESS_ADDITION + " TEXT, " +
                    CUSTOMER_STREET + " TEXT, " +
                    CUSTOMER_ZIP + " TEXT, " +
                    CUSTOMER_CITY + " TEXT, " +
                    CUSTOMER_COUNTRY + " TEXT, " +
                    DELIVERY + " TEXT, " +
                    DELIVERY_COST + " REAL, " +
                    CURRENCY + " TEXT, " +
                    SUBTOTAL + " REAL, " +
                    TAX + " REAL, " +
                    TOTAL + " REAL, " +
                    NOTE + " TEXT, " +
                    COMPLETED + " INTEGER, " +
                    ARCHIVE + " INTEGER " +
                    ");";

    /**
     * Uses the writable database obtained through DatabaseOpenHelper.getInstance(context).
     */
    public OrderTable(Context context) {
        this(DatabaseOpenHelper.getInstance(context).getWritableDatabase(), context);
    }

    /**
     * Lets a caller that already holds an open database, such as the open helper, pass it in
     * directly.
     */
    public OrderTable(SQLiteDatabase db, Context context) {
        this.context = context;
        this.db = db;
    }

    /**
     * Creates the table at the current schema; no upgrade blocks run for a new database.
     */
    public static void onCreate(Context context, SQLiteDatabase db) {
        db.execSQL(TABLE_CREATE);
        Log.d("DB-UPDATE", "OrderTable - creation successful");
    }

    // Handle Upgrades
    public static void onUpgrade(Context context, SQLiteDatabase db, int oldVersion, int newVersion) {
        // Version 2
        // Fix order numbers
        if (oldVersion < 3) {
            // copy old table
            db.execSQL("CREATE TABLE tmp_orders AS SELECT * FROM orders");

            // The old table is dropped only after its rows are safe in tmp_orders; the layout
            // created next is the base that the later blocks extend with ALTER TABLE.
            db.execSQL("DROP TABLE IF EXISTS orders");
            String TABLE_CREATE =
                    "CREATE TABLE orders (" +
                            ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                            ORDER_NR + " INTEGER, " +
                            DATE + " INTEGER, " +
                            CUSTOMER_ID + " INTEGER, " +
                            DELIVERY + " TEXT, " +
                            DELIVERY_COST + " REAL, " +
                            CURRENCY + " TEXT, " +
                            "tax_included" + " INTEGER, " +
                            "sub_total_saleprice" + " REAL, " +
                            "total_tax" + " REAL, " +
                            "total_saleprice" + " REAL, " +
                            TOTAL + " REAL, " +
                            NOTE + " TEXT" +
                            ");";
            db.execSQL(TABLE_CREATE);

            // Columns are matched by position: the old number column, cast to integer, becomes
            // _id, and order_number gets COALESCE(NULL,0), which is always 0 until the loop below
            // fills it. Example: an old row with number 17 becomes _id 17, order_number 0.
            db.execSQL("INSERT INTO orders SELECT CAST(number AS INTEGER), COALESCE(NULL,0), date, CAST(customer AS INTEGER), delivery, delivery_cost, currency, tax_included, sub_total_saleprice, total_tax, total_saleprice, total, note FROM tmp_orders");

            // old table is not needed anymore
            db.execSQL("DROP TABLE IF EXISTS tmp_orders");

            // read existing values and set new order number
            Cursor cursor = db.query(TABLE_NAME, null, null, null, null, null, null);
            // On an empty table moveToFirst fails and isAfterLast is true, so the loop body never
            // runs.
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                Order order = new Order(cursor);
                // Each order number is set to the row's id, so the example row ends as _id 17,
                // order_number 17; the update finds the row by that same id.
                order.setOrderNr(order.getId());
                db.update(TABLE_NAME, order.getContentValues(), ID + "=" + order.getId(), null);
                cursor.moveToNext();
            }
            cursor.close();
        }

        // Version 8
        // add new column
        if (oldVersion < 8) {
            // ALTER TABLE with a default gives every row already present completed = 0.
            addColumn(db, COMPLETED, "INTEGER", "0");
        }

        // Version 10
        // add new column(s) and values
        if (oldVersion < 10) {
            // Both new columns start at 0.0 in every row; the loop below copies the older totals
            // into them.
            addColumn(db, SUBTOTAL, "REAL", "0.0");
            addColumn(db, TAX, "REAL", "0.0");

            // This pass reads completed, so it must follow the version 8 block that adds that
            // column.
            Cursor cursor = db.query(TABLE_NAME, null, null, null, null, null, null);
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                ContentValues cv = new ContentValues();
                cv.put(ID, cursor.getLong(cursor.getColumnIndex(ID)));
                cv.put(ORDER_NR, cursor.getInt(cursor.getColumnIndex(ORDER_NR)));
                cv.put(DATE, cursor.getLong(cursor.getColumnIndex(DATE)));
                cv.put(CUSTOMER_ID, cursor.getLong(cursor.getColumnIndex(CUSTOMER_ID)));
                cv.put(DELIVERY, cursor.getString(cursor.getColumnIndex(DELIVERY)));
                cv.put(DELIVERY_COST, cursor.getFloat(cursor.getColumnIndex(DELIVERY_COST)));
                cv.put(CURRENCY, cursor.getString(cursor.getColumnIndex(CURRENCY)));
                // Only subtotal and tax change here, taking sub_total_saleprice and total_tax;
                // every other put writes back the value the row already holds.
                cv.put(SUBTOTAL, cursor.getFloat(cursor.getColumnIndex("sub_total_saleprice")));
                cv.put(TAX, cursor.getFloat(cursor.getColumnIndex("total_tax")));
                cv.put(TOTAL, cursor.getFloat(cursor.getColumnIndex(TOTAL)));
                cv.put(NOTE, cursor.getString(cursor.getColumnIndex(NOTE)));
                cv.put(COMPLETED, cursor.getInt(cursor.getColumnIndex(COMPLETED)));

                db.update(TABLE_NAME, cv, "_id=" + cursor.getLong(cursor.getColumnIndex(ID)), null);
                cursor.moveToNext();
            }
            cursor.close();
        }

        // Version 15
        // add new column
        if (oldVersion < 15) {
            // Every existing order starts with archive = 0.
            addColumn(db, ARCHIVE, "INTEGER", "0");
        }

        // Version 22
        // add new column
        if (oldVersion < 22) {
            // Text defaults are given as the SQL literal '' because addColumn splices
            // defaultContent into the statement unquoted.
            addColumn(db, CUSTOMER_NAME, "TEXT", "''");
            addColumn(db, CUSTOMER_ADDRESS_ADDITION, "TEXT", "''");
            addColumn(db, CUSTOMER_STREET, "TEXT", "''");
            addColumn(db, CUSTOMER_ZIP, "TEXT", "''");
            addColumn(db, CUSTOMER_CITY, "TEXT", "''");
            addColumn(db, CUSTOMER_COUNTRY, "TEXT", "''");

            // Any exception inside is caught and ignored, so the upgrade still reaches the log
            // line; rows updated before it keep their copied customer data and the rest keep the
            // '' defaults.
            try {
                Cursor cursor = db.query(TABLE_NAME, null, null, null, null, null, null);
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    ContentValues cv = new ContentValues();
                    cv.put(ID, cursor.getLong(cursor.getColumnIndex(ID)));
                    cv.put(ORDER_NR, cursor.getInt(cursor.getColumnIndex(ORDER_NR)));
                    cv.put(DATE, cursor.getLong(cursor.getColumnIndex(DATE)));
                    cv.put(CUSTOMER_ID, cursor.getLong(cursor.getColumnIndex(CUSTOMER_ID)));

                    // get customer values and write them into cv
                    Cursor customersCursor = db.query("customers", null, "_id = ?", new String[]{String.valueOf(cursor.getLong(cursor.getColumnIndex(CUSTOMER_ID)))}, null, null, null);
                    customersCursor.moveToFirst();
                    // When a customers row with the order's customer id exists, its company_name,
                    // address_addition, street, zip, city and country are copied into the order.
                    if (!customersCursor.isAfterLast()) {
                        cv.put(CUSTOMER_NAME, customersCursor.getString(customersCursor.getColumnIndex("company_name")));
                        cv.put(CUSTOMER_ADDRESS_ADDITION, customersCursor.getString(customersCursor.getColumnIndex("address_addition")));
                        cv.put(CUSTOMER_STREET, customersCursor.getString(customersCursor.getColumnIndex("street")));
                        cv.put(CUSTOMER_ZIP, customersCursor.getString(customersCursor.getColumnIndex("zip")));
                        cv.put(CUSTOMER_CITY, customersCursor.getString(customersCursor.getColumnIndex("city")));
                        cv.put(CUSTOMER_COUNTRY, customersCursor.getString(customersCursor.getColumnIndex("country")));
                    } else {
                        // No customers row has that id, so every address field is written as an
                        // empty string.
                        cv.put(CUSTOMER_NAME, "");
                        cv.put(CUSTOMER_ADDRESS_ADDITION, "");
                        cv.put(CUSTOMER_STREET, "");
                        cv.put(CUSTOMER_ZIP, "");
                        cv.put(CUSTOMER_CITY, "");
                        cv.put(CUSTOMER_COUNTRY, "");
                    }
                    customersCursor.close();

                    cv.put(DELIVERY, cursor.getString(cursor.getColumnIndex(DELIVERY)));
                    cv.put(DELIVERY_COST, cursor.getFloat(cursor.getColumnIndex(DELIVERY_COST)));
                    cv.put(CURRENCY, cursor.getString(cursor.getColumnIndex(CURRENCY)));
                    cv.put(SUBTOTAL, cursor.getFloat(cursor.getColumnIndex(SUBTOTAL)));
                    cv.put(TAX, cursor.getFloat(cursor.getColumnIndex(TAX)));
                    cv.put(TOTAL, cursor.getFloat(cursor.getColumnIndex(TOTAL)));
                    cv.put(NOTE, cursor.getString(cursor.getColumnIndex(NOTE)));
                    cv.put(COMPLETED, cursor.getInt(cursor.getColumnIndex(COMPLETED)));
                    // archive is read here, so this block must run after the version 15 block that
                    // adds it.
                    cv.put(ARCHIVE, cursor.getInt(cursor.getColumnIndex(ARCHIVE)));

                    db.update(TABLE_NAME, cv, "_id=" + cursor.getLong(cursor.getColumnIndex(ID)), null);
                    cursor.moveToNext();
                }
                cursor.close();

            } catch (Exception e) {

            }
        }

        Log.d("DB-UPDATE", "OrderTable - update successful");
    }

    // Helper Functions
    private static void addColumn(SQLiteDatabase db, String name, String type, String defaultContent) {
        // add new column
        db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + name + " " + type + " DEFAULT " + defaultContent);
    }

    /**
     * Returns one more than the highest stored order number, or 1 when the table is empty.
     */
    public long getNextOrderNumber() {
        // Descending sort with limit 1 returns at most the row holding the highest order number.
        Cursor c = db.query(TABLE_NAME, null, null, null, null, null, ORDER_NR + " DESC", "1");
        c.moveToFirst();
        // Stays 1 if no row came back; otherwise, e.g. highest number 41, the result is 42, and
        // gaps below the highest number are not reused.
        long nextOrderNr = 1;
        if (!c.isAfterLast()) {
            long lastOrderNr = new Order(c).getOrderNr();
            nextOrderNr = lastOrderNr + 1;
        }
        c.close();
        return nextOrderNr;
    }

    /**
     * Counts every row in the table with no filter.
     */
    public long countRecords() {
        return DatabaseUtils.queryNumEntries(db, TABLE_NAME);
    }
}
