/*
 * Creates, upgrades and counts the SQLite table that holds the product lines of purchase orders.
 * onCreate builds the current schema in one statement, while onUpgrade runs a series of
 * independent version checks in ascending order, so a database at any older version passes through
 * every later step, and later steps read columns that earlier steps added. Most steps after
 * version 5 add a column with addColumn, then walk every row with a cursor and write it back with
 * values carried over or derived from legacy columns or other tables. An instance only wraps a
 * database handle and a context for countRecords.
 */
package ch.huber.storagemanager.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import ch.huber.storagemanager.database.models.Product;
import ch.huber.storagemanager.database.models.PurchaseOrderProduct;
import ch.huber.storagemanager.settings.Settings;

/**
 * Static members handle schema lifecycle and need the database passed in; instance members use the
 * handle chosen at construction.
 */
public class PurchaseOrderProductTable {

    public static final String ID = "_id";
    public static final String POSITION = "position";
    public static final String PURCHASEORDER = "purchaseorder_nr";
    public static final String PRODUCT = "product";
    public static final String PRODUCT_TITLE = "productTitle";
    public static final String PRODUCT_STORAGE_AREA = "productStorageArea";
    /**
     * Maps to "quantityNew" because version 6 added a REAL column next to the old integer
     * "quantity" column, which upgraded databases still contain.
     */
    public static final String QUANTITY = "quantityNew";
    public static final String BOOKED_TRANSACTION_NR = "booked_transaction_nr";
    public static final String UNITPRICE = "unitprice";
    public static final String DISCOUNT = "discount";
    public static final String DISCOUNT_IN_PERCENT = "discountInPercent";
    public static final String TAX_RATE = "taxRate";
    public static final String TAX_INCLUDED = "taxIncluded";

    public static final String TABLE_NAME = "purchaseorder_products";

    /**
     * Holds only the current columns; legacy columns such as "quantity", "tax" or
     * "price_without_tax" exist only in upgraded databases, so code reading them belongs in
     * onUpgrade.
     */
    private static final String TABLE_CREATE =
            "create table " + TABLE_NAME + "(" +
                    ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    POSITION + " INTEGER, " +
                    PURCHASEORDER + " INTEGER, " +
                    PRODUCT + " INTEGER, " +
                    PRODUCT_STORAGE_AREA + " INTEGER, " +
                    PRODUCT_TITLE + " TEXT, " +
                    QUANTITY + " REAL, " +
                    BOOKED_TRANSACTION_NR + " INTEGER, " +
                    UNITPRICE + " REAL, " +
                    DISCOUNT + " REAL, " +
                    DISCOUNT_IN_PERCENT + " INTEGER, " +
                    TAX_RATE + " REAL, " +
                    TAX_INCLUDED + " INTEGER );";

    private final Context context;
    /**
     * Supplied by the constructor and used by countRecords for its query.
     */
    private SQLiteDatabase db;

    /**
     * Delegates to the two-argument constructor with the writable database from
     * DatabaseOpenHelper.getInstance.
     */
    public PurchaseOrderProductTable(Context context) {
        this(DatabaseOpenHelper.getInstance(context).getWritableDatabase(), context);
    }

    /**
     * Accepts an already-open database instead of asking the helper for one.
     */
    public PurchaseOrderProductTable(SQLiteDatabase database, Context context) {
        this.context = context;
        db = database;
    }

    /**
     * creates the table
     */
    public static void onCreate(Context context, SQLiteDatabase db) {
        // Has no IF NOT EXISTS clause, so it throws if the table is already present.
        db.execSQL(TABLE_CREATE);

        Log.d("DB-UPDATE", "PurchaseOrderProductTable - creation successful");
    }

    /**
     * upgrades the table step by step from the old version
     */
    public static void onUpgrade(Context context, SQLiteDatabase db, int oldVersion, int newVersion) {

        // added PurchaseOrderProduct
        if (oldVersion < 2) {
            // First schema: product and booked transaction number are TEXT, quantity is INTEGER
            // and prices are stored in four precomputed REAL columns.
            db.execSQL("CREATE TABLE purchaseorderproduct ("
                    + PurchaseOrderProductTable.ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + PURCHASEORDER + " INTEGER NOT NULL, "
                    + PRODUCT + " TEXT, " // change from String to INTEGER in version 3
                    + "quantity INTEGER, "
                    + BOOKED_TRANSACTION_NR + " TEXT, " // change from String to INTEGER in version 3
                    + "tax REAL, "
                    + "price_without_tax REAL, "
                    + "price_with_tax REAL, "
                    + "total_price_without_tax REAL, "
                    + "total_price_with_tax REAL);");
        }

        // changed "product" column from TEXT to INTEGER
        // and
        // save booked_transaction_nr as number
        if (oldVersion < 3) {
            // Saves each row's old TEXT product value keyed by _id, because the rebuilt table
            // below receives product 0 and the real id has to be looked up afterwards from this
            // copy.
            db.execSQL("CREATE TABLE purchaseorderproduct_helptable (_id INTEGER PRIMARY KEY, product TEXT);");
            db.execSQL("INSERT INTO purchaseorderproduct_helptable (_id, product) SELECT _id, product FROM " + TABLE_NAME);

            // create an copy of table
            db.execSQL("CREATE TABLE tmp_purchaseorder_products AS SELECT * FROM " + TABLE_NAME);

            // remove table
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
            // create new table
            db.execSQL("CREATE TABLE " + TABLE_NAME + " (" + PurchaseOrderProductTable.ID
                    + " INTEGER PRIMARY KEY AUTOINCREMENT, " + PURCHASEORDER + " INTEGER, "
                    + PRODUCT + " INTEGER, "
                    + "quantity INTEGER, "
                    + BOOKED_TRANSACTION_NR + " INTEGER, "
                    + "tax REAL, "
                    + "price_without_tax REAL, "
                    + "price_with_tax REAL, "
                    + "total_price_without_tax REAL, "
                    + "total_price_with_tax REAL);");
            // copy data from tmp-table to new table
            db.execSQL("INSERT INTO " + TABLE_NAME
                    + " SELECT _id, "
                    + "CAST(purchaseorder_nr AS INTEGER), "
                    // the product is set to a dummy value of 0 here and updated from the help-table below
                    + "COALESCE(NULL,0), "
                    + "quantity, "
                    + "CAST(booked_transaction_nr AS INTEGER), "
                    + "tax, "
                    + "price_without_tax, "
                    + "price_with_tax, "
                    + "total_price_without_tax, "
                    + "total_price_with_tax "
                    + "FROM tmp_purchaseorder_products");

            // remove temp-table
            db.execSQL("DROP TABLE IF EXISTS tmp_purchaseorder_products");


            // update the new product-column
            Cursor c = db.query(TABLE_NAME, null, null, null, null, null, null);
            // For each row, the saved text is looked up in the help table, treated as an ean_code
            // and matched against products; when a product matches, its _id becomes the row's
            // product, otherwise product stays 0. Example: row _id 7 saved "4001234", products row
            // with that ean_code has _id 12, so row 7 gets product 12.
            c.moveToFirst();
            while (!c.isAfterLast()) {
                // The model is filled from the current cursor row and its getContentValues
                // supplies the values written back by the update further down.
                PurchaseOrderProduct pop = new PurchaseOrderProduct(c);

                // The id is a number, so concatenating it into the selection yields a plain
                // equality test on _id.
                Cursor cc = db.query("purchaseorderproduct_helptable", null, PurchaseOrderProductTable.ID + "=" + pop.getId(), null, null, null, null);
                cc.moveToFirst();
                if (!cc.isAfterLast()) {
                    String eanCode = cc.getString(cc.getColumnIndex("product"));
                    // When the saved value is null, String.valueOf returns the text "null", which
                    // is then bound as the ean_code argument.
                    Cursor ccc = db.query("products", null, "ean_code = ?", new String[]{String.valueOf(eanCode)}, null, null, null);
                    ccc.moveToFirst();
                    if (!ccc.isAfterLast()) {
                        Product p = new Product(ccc);
                        pop.setProduct(p.getId());
                    }
                    ccc.close();
                }
                cc.close();
                // Runs for every row, matched or not, so unmatched rows keep the product value 0
                // set during the copy.
                db.update(TABLE_NAME, pop.getContentValues(), PurchaseOrderProductTable.ID + "=" + pop.getId(), null);
                c.moveToNext();
            }
            // Closed before the help table is dropped below.
            c.close();

            // remove help-table
            db.execSQL("DROP TABLE IF EXISTS purchaseorderproduct_helptable");

        }

        // Existing rows receive position 0 through the column default.
        if (oldVersion < 5) {
            // add position
            db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + POSITION + " INTEGER DEFAULT 0");

        }

        // quantity-column from int to float changed -> create new column and copy old values
        if (oldVersion < 6) {

            // The old integer column is kept; this step only adds the REAL column and copies
            // values across.
            addColumn(db, QUANTITY, "REAL", "0.0");

            // Each row's integer quantity is cast to float and written to quantityNew, while the
            // other columns are written back with their own values. Example: quantity 3 becomes
            // quantityNew 3.0.
            Cursor c = db.query(TABLE_NAME, null, null, null, null, null, null);
            c.moveToFirst();
            while (!c.isAfterLast()) {
                ContentValues cv = new ContentValues();
                cv.put(PurchaseOrderProductTable.ID, c.getLong(c.getColumnIndex(PurchaseOrderProductTable.ID)));
                cv.put(POSITION, c.getInt(c.getColumnIndex(POSITION)));
                cv.put(PURCHASEORDER, c.getLong(c.getColumnIndex(PURCHASEORDER)));
                cv.put(PRODUCT, c.getLong(c.getColumnIndex(PRODUCT)));
                // migrate the old value of quantity to new quantityNew-column
                cv.put(PurchaseOrderProductTable.QUANTITY, (float) c.getInt(c.getColumnIndex("quantity")));

                cv.put(BOOKED_TRANSACTION_NR, c.getLong(c.getColumnIndex(BOOKED_TRANSACTION_NR)));
                cv.put("tax", c.getFloat(c.getColumnIndex("tax")));
                cv.put("price_without_tax", c.getFloat(c.getColumnIndex("price_without_tax")));
                cv.put("price_with_tax", c.getFloat(c.getColumnIndex("price_with_tax")));
                cv.put("total_price_without_tax", c.getFloat(c.getColumnIndex("total_price_without_tax")));
                cv.put("total_price_with_tax", c.getFloat(c.getColumnIndex("total_price_with_tax")));

                // Updates by the row's own _id, so each row is rewritten exactly once per pass.
                db.update(TABLE_NAME, cv, PurchaseOrderProductTable.ID + "=" + c.getLong(c.getColumnIndex(PurchaseOrderProductTable.ID)), null);
                c.moveToNext();
            }
            c.close();
        }

        // add unit price, discount and tax columns
        if(oldVersion < 10) {
            // add new column
            addColumn(db, UNITPRICE, "REAL", "0.0");
            // All five columns must exist before the loop below reads DISCOUNT and writes the
            // others.
            addColumn(db, DISCOUNT, "REAL", "0.0");
            addColumn(db, DISCOUNT_IN_PERCENT, "INTEGER", "0");
            addColumn(db, TAX_RATE, "REAL", "0.0");
            addColumn(db, TAX_INCLUDED, "INTEGER", "0");

            // Derives the new pricing columns from the legacy ones: unitprice takes
            // price_without_tax and taxRate takes tax. Example: price_without_tax 12.5 and tax 7.7
            // give unitprice 12.5 and taxRate 7.7. DISCOUNT is read from the column just added, so
            // it carries its default 0.0.
            Cursor c = db.query(TABLE_NAME, null, null, null, null, null, null);
            c.moveToFirst();
            while (!c.isAfterLast()) {
                ContentValues cv = new ContentValues();
                cv.put(PurchaseOrderProductTable.ID, c.getLong(c.getColumnIndex(PurchaseOrderProductTable.ID)));
                cv.put(POSITION, c.getInt(c.getColumnIndex(POSITION)));
                cv.put(PURCHASEORDER, c.getLong(c.getColumnIndex(PURCHASEORDER)));
                cv.put(PRODUCT, c.getLong(c.getColumnIndex(PRODUCT)));
                cv.put(QUANTITY, c.getFloat(c.getColumnIndex(QUANTITY)));
                cv.put(UNITPRICE, c.getFloat(c.getColumnIndex("price_without_tax")));
                cv.put(DISCOUNT, c.getFloat(c.getColumnIndex(DISCOUNT)));
                // ContentValues stores the Boolean false as integer 0 in SQLite, matching the
                // INTEGER column.
                cv.put(DISCOUNT_IN_PERCENT, false);
                cv.put(TAX_RATE, c.getFloat(c.getColumnIndex("tax")));
                // Reads the setting through the context passed to onUpgrade; every row receives
                // the same flag value.
                cv.put(TAX_INCLUDED, Settings.isTaxInSalepriceIncluded(context));

                db.update(TABLE_NAME, cv, PurchaseOrderProductTable.ID + "=" + c.getLong(c.getColumnIndex(PurchaseOrderProductTable.ID)), null);
                c.moveToNext();
            }
            c.close();
        }

        // add column for the product storage area
        if(oldVersion < 16) {
            // Rows get 0 by default; the loop below replaces it with a storage area id where one
            // exists.
            addColumn(db, PRODUCT_STORAGE_AREA, "INTEGER", "0");

            Cursor cPurchaseOrderProduct = db.query(TABLE_NAME, null, null, null, null, null, null);
            cPurchaseOrderProduct.moveToFirst();
            while (!cPurchaseOrderProduct.isAfterLast()) {
                ContentValues cv = new ContentValues();
                cv.put(ID, cPurchaseOrderProduct.getLong(cPurchaseOrderProduct.getColumnIndex(ID)));
                cv.put(POSITION, cPurchaseOrderProduct.getInt(cPurchaseOrderProduct.getColumnIndex(POSITION)));
                cv.put(PURCHASEORDER, cPurchaseOrderProduct.getLong(cPurchaseOrderProduct.getColumnIndex(PURCHASEORDER)));
                long productId = cPurchaseOrderProduct.getLong(cPurchaseOrderProduct.getColumnIndex(PRODUCT));
                cv.put(PRODUCT, productId);

                // Looks up storage areas whose productId equals this row's product; without ORDER
                // BY, "first" means the first row SQLite returns.
                Cursor cProductStorageArea = db.query("productStorageArea", null, "productId = ?", new String[]{String.valueOf(productId)}, null, null, null);
                cProductStorageArea.moveToFirst();
                // Example: product 12 with storage area rows _id 5 and _id 9 returned in that
                // order stores 5; a product with none stores 0.
                if (!cProductStorageArea.isAfterLast()) {
                    // we store the first productstoragearea
                    cv.put(PRODUCT_STORAGE_AREA, cProductStorageArea.getLong(cProductStorageArea.getColumnIndex("_id")));
                } else {
                    // no storage area found for the product
                    cv.put(PRODUCT_STORAGE_AREA, 0L);
                }
                // Closed on each iteration so that one cursor per row does not stay open.
                cProductStorageArea.close();

                // The remaining columns are written back unchanged so the update leaves them as
                // they were.
                cv.put(QUANTITY, cPurchaseOrderProduct.getFloat(cPurchaseOrderProduct.getColumnIndex(QUANTITY)));
                cv.put(BOOKED_TRANSACTION_NR, cPurchaseOrderProduct.getLong(cPurchaseOrderProduct.getColumnIndex(BOOKED_TRANSACTION_NR)));
                cv.put(UNITPRICE, cPurchaseOrderProduct.getFloat(cPurchaseOrderProduct.getColumnIndex(UNITPRICE)));
                cv.put(DISCOUNT, cPurchaseOrderProduct.getFloat(cPurchaseOrderProduct.getColumnIndex(DISCOUNT)));
                cv.put(DISCOUNT_IN_PERCENT, cPurchaseOrderProduct.getInt(cPurchaseOrderProduct.getColumnIndex(DISCOUNT_IN_PERCENT)));
                cv.put(TAX_RATE, cPurchaseOrderProduct.getFloat(cPurchaseOrderProduct.getColumnIndex(TAX_RATE)));
                cv.put(TAX_INCLUDED, cPurchaseOrderProduct.getInt(cPurchaseOrderProduct.getColumnIndex(TAX_INCLUDED)));

                db.update(TABLE_NAME, cv, ID + "=" + cPurchaseOrderProduct.getLong(cPurchaseOrderProduct.getColumnIndex(ID)), null);
                cPurchaseOrderProduct.moveToNext();
            }
            cPurchaseOrderProduct.close();
        }

        // product-title added
        if(oldVersion < 25) {
            // The default is given as the SQL literal '' because addColumn inserts the value text
            // directly after DEFAULT.
            addColumn(db, PRODUCT_TITLE, "TEXT", "''");

            // Copies each product's current title into the row, so the stored title is a snapshot
            // taken at migration time.
            Cursor cPurchaseOrderProduct = db.query(TABLE_NAME, null, null, null, null, null, null);
            cPurchaseOrderProduct.moveToFirst();
            while (!cPurchaseOrderProduct.isAfterLast()) {
                ContentValues cv = new ContentValues();
                cv.put(ID, cPurchaseOrderProduct.getLong(cPurchaseOrderProduct.getColumnIndex(ID)));
                cv.put(POSITION, cPurchaseOrderProduct.getInt(cPurchaseOrderProduct.getColumnIndex(POSITION)));
                cv.put(PURCHASEORDER, cPurchaseOrderProduct.getLong(cPurchaseOrderProduct.getColumnIndex(PURCHASEORDER)));
                long productId = cPurchaseOrderProduct.getLong(cPurchaseOrderProduct.getColumnIndex(PRODUCT));
                cv.put(PRODUCT, productId);

                // get product to get productTitle
                Cursor cProduct = db.query("products", null, "_id = ?", new String[]{String.valueOf(productId)}, null, null, null);
                // An id with no products row, such as the 0 left by the version 3 step, takes the
                // empty-title branch.
                cProduct.moveToFirst();
                if (!cProduct.isAfterLast()) {
                    cv.put(PRODUCT_TITLE, cProduct.getString(cProduct.getColumnIndex("title")));
                } else {
                    // the product is not registered -> empty title
                    cv.put(PRODUCT_TITLE, "");
                }
                cProduct.close();

                // Carries the storage area set by the version 16 step forward unchanged.
                cv.put(PRODUCT_STORAGE_AREA, cPurchaseOrderProduct.getLong(cPurchaseOrderProduct.getColumnIndex(PRODUCT_STORAGE_AREA)));
                cv.put(QUANTITY, cPurchaseOrderProduct.getFloat(cPurchaseOrderProduct.getColumnIndex(QUANTITY)));
                cv.put(BOOKED_TRANSACTION_NR, cPurchaseOrderProduct.getLong(cPurchaseOrderProduct.getColumnIndex(BOOKED_TRANSACTION_NR)));
                cv.put(UNITPRICE, cPurchaseOrderProduct.getFloat(cPurchaseOrderProduct.getColumnIndex(UNITPRICE)));
                cv.put(DISCOUNT, cPurchaseOrderProduct.getFloat(cPurchaseOrderProduct.getColumnIndex(DISCOUNT)));
                cv.put(DISCOUNT_IN_PERCENT, cPurchaseOrderProduct.getInt(cPurchaseOrderProduct.getColumnIndex(DISCOUNT_IN_PERCENT)));
                cv.put(TAX_RATE, cPurchaseOrderProduct.getFloat(cPurchaseOrderProduct.getColumnIndex(TAX_RATE)));
                cv.put(TAX_INCLUDED, cPurchaseOrderProduct.getInt(cPurchaseOrderProduct.getColumnIndex(TAX_INCLUDED)));

                // Same pattern as earlier steps: the whole row is rewritten by its _id.
                db.update(TABLE_NAME, cv, ID + "=" + cPurchaseOrderProduct.getLong(cPurchaseOrderProduct.getColumnIndex(ID)), null);
                cPurchaseOrderProduct.moveToNext();
            }
            cPurchaseOrderProduct.close();
        }

        // Logged only after every applicable step has run without throwing.
        Log.d("DB-UPDATE", "PurchaseOrderProductTable - update successful");
    }

    /**
     * Builds the statement by plain concatenation, so value must already be a valid SQL literal;
     * it always targets TABLE_NAME.
     */
    private static void addColumn(SQLiteDatabase db, String column, String type, String value){
        db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + column + " "+type + " DEFAULT "+ value);
    }

    /**
     * Returns the number of rows, 0 for an empty table, using DatabaseUtils.queryNumEntries on the
     * instance's database.
     */
    public long countRecords() {
        return DatabaseUtils.queryNumEntries(db, TABLE_NAME);
    }

}
