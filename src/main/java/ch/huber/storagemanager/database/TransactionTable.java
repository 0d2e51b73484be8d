/*
 * Defines the transactions table: column-name constants, the creation statement for a new
 * database, and a chain of upgrade steps that reshape rows written under older schema versions.
 * onCreate and onUpgrade are static and work on whatever database they are handed, while an
 * instance only wraps an open database for counting rows. Inside one onUpgrade call the steps run
 * in ascending version order, and later steps read columns that earlier steps add, so their order
 * must be kept. Rows are rewritten by reading each one through a cursor and updating it by its
 * _id.
 */
package ch.huber.storagemanager.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import ch.huber.storagemanager.database.models.Product;
import ch.huber.storagemanager.database.models.Transaction;

public class TransactionTable {

    public static final String TABLE_NAME = "transactions";
    public static final String ID = "_id";
    public static final String PRODUCT = "product";
    public static final String PRODUCT_STORAGE_AREA = "productStorageArea";
    /**
     * The Java name QUANTITY maps to the column quantityNew. The older integer column quantity is
     * still addressed by its literal name in the upgrade steps and is never dropped there.
     */
    public static final String QUANTITY = "quantityNew";
    public static final String TYPE = "type";
    public static final String SUPPLIER = "supplier";
    public static final String CUSTOMER = "customer";
    public static final String ORDER = "order_nr";
    public static final String ORDERPRODUCT = "orderproduct";
    public static final String PURCHASEORDER = "purchaseorder_nr";
    public static final String PURCHASEORDERPRODUCT = "purchaseorderproduct";
    public static final String TIMESTAMP = "timestamp";
    public static final String NOTE = "note";



    /**
     * Database table creation sql statement
     */
    private static final String TABLE_CREATE =
            "create table " + TABLE_NAME + "("+ID+" INTEGER PRIMARY KEY AUTOINCREMENT, " + PRODUCT + " INTEGER, " + QUANTITY + " REAL, " + TYPE + " INTEGER, " + PRODUCT_STORAGE_AREA
                    + " INTEGER, " + SUPPLIER + " INTEGER, " + CUSTOMER + " INTEGER, " + ORDER + " INTEGER, " + ORDERPRODUCT + " INTEGER, " + PURCHASEORDER + " INTEGER, " + PURCHASEORDERPRODUCT + " INTEGER, "
                    + TIMESTAMP + " INTEGER, " + NOTE + " TEXT );";

    /**
     * Never closed by this class; it is only read by countRecords.
     */
    private SQLiteDatabase db;
    private final Context context;

    /**
     * Opens the transactions table on the app's writable database.
     *
     * @param context the Context within which to work
     */

    public TransactionTable(Context context) {
        // Delegates to the two-argument constructor, so both constructors end with the same field
        // setup.
        this(DatabaseOpenHelper.getInstance(context).getWritableDatabase(), context);
    }

    /**
     * Takes a database that is already open, so a caller that holds one does not go through
     * DatabaseOpenHelper again.
     */
    public TransactionTable(SQLiteDatabase database, Context context) {
        this.context = context;
        this.db = database;
    }

    /**
     * Builds the complete current schema in one statement, including quantityNew, note and
     * productStorageArea, so a new database needs none of the onUpgrade steps.
     */
    public static void onCreate(Context context, SQLiteDatabase db) {
       db.execSQL(TABLE_CREATE);
       Log.d("DB-UPDATE","TransactionTable - creation successful");
    }

    /**
     * Each block tests oldVersion < N rather than equality, so an upgrade from version 1 runs
     * every block in turn, while one from version 10 runs only the version 11 and 16 blocks.
     * newVersion and context are not read. The blocks depend on each other: the version 6 block
     * reads customer, added at version 5, and the version 16 block reads quantityNew, added at
     * version 6.
     */
    public static void onUpgrade(Context context, SQLiteDatabase database, int oldVersion, int newVersion){
        //update from 1 to 2
        if(oldVersion < 2){
            // Added as TEXT with an empty-string default; the version 3 block later casts it to an
            // integer when it rebuilds the table.
            database.execSQL("ALTER TABLE "+TABLE_NAME+" ADD COLUMN "+PURCHASEORDER+" TEXT DEFAULT ''");
        }

        //update from 2 to 3
        if(oldVersion < 3){

            //create new scheme
            database.execSQL("CREATE TABLE transaction_helptable (_id INTEGER PRIMARY KEY, product TEXT);");

            //copy productinfo in this table if it has one
            database.execSQL("INSERT INTO transaction_helptable (_id, product) SELECT CAST(number AS INTEGER), "+PRODUCT+" FROM " + TABLE_NAME);

            //create a copy of the old transaction table
            database.execSQL("CREATE TABLE tmp_transactions AS SELECT * FROM " + TABLE_NAME);

            //delete the old table and create the new with the new scheme
            database.execSQL("DROP TABLE IF EXISTS "+TABLE_NAME);
            // The rebuilt table has only eight columns and keeps quantity as INTEGER. The
            // customer, order-product, purchase-order-product, note and storage-area columns come
            // back later through the addColumn calls in the following blocks.
            database.execSQL("CREATE TABLE " + TABLE_NAME + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, " + PRODUCT + " INTEGER, quantity INTEGER, "
                    + TYPE + " INTEGER, " + SUPPLIER + " INTEGER, " + ORDER + " INTEGER, "+PURCHASEORDER+" INTEGER, " + TIMESTAMP + " INTEGER);");

            //copy the contend of the old table in the new one but cast the values of number, supplier and order to integers
            database.execSQL("INSERT INTO " + TABLE_NAME + " SELECT CAST(number AS INTEGER), COALESCE(NULL,0), quantity, " + TYPE + ", CAST(supplier AS INTEGER), " +
                    "CAST(order_nr AS INTEGER), CAST("+PURCHASEORDER+" AS INTEGER), "+TIMESTAMP+" FROM tmp_transactions");
            //delete the old copy
            database.execSQL("DROP TABLE IF EXISTS tmp_transactions");

            //convert the product information to correct id
            Cursor curTransactions = database.query(TABLE_NAME, null, null, null, null, null, null);
            // Walks every rebuilt row. The helper table kept each row's former product text under
            // the same _id, so the lookup by tmpTransaction.getId() pairs each row with its old
            // product value.
            curTransactions.moveToFirst();
            while(!curTransactions.isAfterLast()){
                Transaction tmpTransaction = new Transaction(curTransactions);
                Cursor curProductHelp = database.query("transaction_helptable", null, ID+"="+tmpTransaction.getId(), null, null, null, null);
                curProductHelp.moveToFirst();
                // When a helper row exists, its product text is matched against products.ean_code,
                // and the first matching product's id becomes the transaction's product. With no
                // match the product stays 0, the value that COALESCE(NULL,0) wrote during the
                // copy.
                if(!curProductHelp.isAfterLast()){
                    Cursor curProduct = database.query("products", null, "ean_code = ?", new String[]{String.valueOf(curProductHelp.getString(curProductHelp.getColumnIndex(PRODUCT)))}, null, null, null);
                    curProduct.moveToFirst();
                    if(!curProduct.isAfterLast()){
                        Product tmpProduct = new Product(curProduct);
                        tmpTransaction.setProduct(tmpProduct.getId());
                    }
                    curProduct.close();
                }
                curProductHelp.close();

                // Every row is written back, matched or not, with the values that
                // Transaction.getContentValues builds, keyed by the row's own id.
                database.update(TABLE_NAME,tmpTransaction.getContentValues(),ID+"="+tmpTransaction.getId(),null);
                curTransactions.moveToNext();
            }
            curTransactions.close();

            //delete temporary table
            database.execSQL("DROP TABLE IF EXISTS transaction_helptable");

        }
        //update script form 4 to 5
        if(oldVersion < 5){
            //add column
            addColumn(database, ORDERPRODUCT,"INTEGER","0");
            addColumn(database,PURCHASEORDERPRODUCT,"INTEGER","0");
            addColumn(database, CUSTOMER,"INTEGER","0");

            //if type=2 move supplier to customer
            Cursor cursor = database.query(TABLE_NAME, null,
                    null, null, null, null, null);
            // Existing rows get the default 0 in all three new columns. The loop then rewrites
            // every row, copying most columns unchanged and moving only the supplier value of
            // outgoing transactions.
            cursor.moveToFirst();


            // maintain all entries through a loop
            while (!cursor.isAfterLast()) {
                ContentValues values = new ContentValues();
                values.put(ID,cursor.getLong(cursor.getColumnIndex(ID)));
                values.put(PRODUCT,cursor.getLong(cursor.getColumnIndex(PRODUCT)));
                values.put("quantity",cursor.getInt(cursor.getColumnIndex("quantity")));
                values.put(TYPE,cursor.getInt(cursor.getColumnIndex(TYPE)));
                // Example: a row with type TRANSACTION_OUTGOING and supplier 7 ends with customer
                // 7 and supplier 0, while a row of any other type keeps supplier 7 and gets
                // customer 0.
                if(cursor.getInt(cursor.getColumnIndex(TYPE)) == Transaction.TRANSACTION_OUTGOING){
                    values.put(CUSTOMER,cursor.getLong(cursor.getColumnIndex(SUPPLIER)));
                    values.put(SUPPLIER,(long)0);
                }else{
                    values.put(CUSTOMER, (long)0);
                    values.put(SUPPLIER,cursor.getLong(cursor.getColumnIndex(SUPPLIER)));
                }
                values.put(ORDER,cursor.getLong(cursor.getColumnIndex(ORDER)));
                values.put(ORDERPRODUCT,cursor.getLong(cursor.getColumnIndex(ORDERPRODUCT)));
                values.put(PURCHASEORDER,cursor.getLong(cursor.getColumnIndex(PURCHASEORDER)));
                values.put(PURCHASEORDERPRODUCT,cursor.getLong(cursor.getColumnIndex(PURCHASEORDERPRODUCT)));
                values.put(TIMESTAMP,cursor.getLong(cursor.getColumnIndex(TIMESTAMP)));

                // The where clause uses the _id read from the cursor, so each update touches only
                // its own row. put(ID, ...) writes the id back with its own value.
                database.update(TABLE_NAME, values, ID+"="+cursor.getLong(cursor.getColumnIndex(ID)), null);

                cursor.moveToNext();
            }
            cursor.close();
        }
        //upgrade to 6
        if(oldVersion < 6){
            //change type of quantity to real and write all entries again
            addColumn(database, QUANTITY,"REAL","0.0");

            Cursor cursor = database.query(TABLE_NAME, null,
                    null, null, null, null, null);
            cursor.moveToFirst();


            // maintain all entries through a loop
            while (!cursor.isAfterLast()) {
                ContentValues values = new ContentValues();
                values.put(ID,cursor.getLong(cursor.getColumnIndex(ID)));
                values.put(PRODUCT,cursor.getLong(cursor.getColumnIndex(PRODUCT)));
                // Copies the old integer quantity into the new REAL column. For example, a
                // quantity of 3 becomes 3.0 in quantityNew, and the old quantity column still
                // holds 3.
                values.put(QUANTITY,(float)cursor.getInt(cursor.getColumnIndex("quantity")));
                values.put(TYPE,cursor.getInt(cursor.getColumnIndex(TYPE)));
                values.put(SUPPLIER,cursor.getLong(cursor.getColumnIndex(SUPPLIER)));
                values.put(CUSTOMER,cursor.getLong(cursor.getColumnIndex(CUSTOMER)));
                values.put(ORDER,cursor.getLong(cursor.getColumnIndex(ORDER)));
                values.put(ORDERPRODUCT,cursor.getLong(cursor.getColumnIndex(ORDERPRODUCT)));
                values.put(PURCHASEORDER,cursor.getLong(cursor.getColumnIndex(PURCHASEORDER)));
                values.put(PURCHASEORDERPRODUCT,cursor.getLong(cursor.getColumnIndex(PURCHASEORDERPRODUCT)));
                values.put(TIMESTAMP,cursor.getLong(cursor.getColumnIndex(TIMESTAMP)));

                database.update(TABLE_NAME, values, ID+"="+cursor.getLong(cursor.getColumnIndex(ID)), null);

                cursor.moveToNext();
            }
            cursor.close();
        }
        //upgrade to 11
        if(oldVersion < 11){
            // Any exception from addColumn is swallowed here, not only the one for a duplicate
            // column, and the upgrade then goes on to the version 16 block.
            try {
                addColumn(database, NOTE,"TEXT","''");
            }catch(Exception e){
                //ignore if the column already exists
            }
        }
        //upgrade to 16
        if(oldVersion < 16){
            //link each transaction to the first productStorageArea of its product
            addColumn(database, PRODUCT_STORAGE_AREA,"INTEGER","0");

            Cursor cursor = database.query(TABLE_NAME, null,
                    null, null, null, null, null);
            cursor.moveToFirst();


            // maintain all entries through a loop
            while (!cursor.isAfterLast()) {
                ContentValues values = new ContentValues();
                values.put(ID,cursor.getLong(cursor.getColumnIndex(ID)));
                values.put(PRODUCT,cursor.getLong(cursor.getColumnIndex(PRODUCT)));
                values.put(QUANTITY,cursor.getFloat(cursor.getColumnIndex(QUANTITY)));
                values.put(TYPE,cursor.getInt(cursor.getColumnIndex(TYPE)));
                //get productStorageArea of this product
                Cursor areaCursor = database.query("productStorageArea", null,"productId = ?", new String[]{String.valueOf(cursor.getLong(cursor.getColumnIndex(PRODUCT)))},null,null,null);
                areaCursor.moveToFirst();
                // When the product has no storage area the column is not put, so the row keeps the
                // default 0 from addColumn.
                if(!areaCursor.isAfterLast()){
                    values.put(PRODUCT_STORAGE_AREA,areaCursor.getLong(areaCursor.getColumnIndex("_id")));
                }
                areaCursor.close();

                values.put(SUPPLIER,cursor.getLong(cursor.getColumnIndex(SUPPLIER)));
                values.put(CUSTOMER,cursor.getLong(cursor.getColumnIndex(CUSTOMER)));
                values.put(ORDER,cursor.getLong(cursor.getColumnIndex(ORDER)));
                values.put(ORDERPRODUCT,cursor.getLong(cursor.getColumnIndex(ORDERPRODUCT)));
                values.put(PURCHASEORDER,cursor.getLong(cursor.getColumnIndex(PURCHASEORDER)));
                values.put(PURCHASEORDERPRODUCT,cursor.getLong(cursor.getColumnIndex(PURCHASEORDERPRODUCT)));
                values.put(TIMESTAMP,cursor.getLong(cursor.getColumnIndex(TIMESTAMP)));

                database.update(TABLE_NAME, values, ID+"="+cursor.getLong(cursor.getColumnIndex(ID)), null);

                cursor.moveToNext();
            }
            cursor.close();
        }
        Log.d("DB-UPDATE","TransactionTable - update successful");
    }

    /**
     * The column name, type and defaultVal are spliced into the SQL exactly as written, so
     * defaultVal must already be an SQL literal such as "0", "0.0" or "''" for an empty string.
     * SQLite rejects ALTER TABLE ADD COLUMN for a column that already exists.
     */
    private static void addColumn(SQLiteDatabase database, String columnName, String type,String defaultVal){
        database.execSQL("ALTER TABLE "+TABLE_NAME+" ADD COLUMN "+columnName+" "+type+" DEFAULT "+defaultVal);
    }

    public long countRecords(){
        // Counts all rows of the table on this instance's database, with no filter; an empty table
        // gives 0.
        return DatabaseUtils.queryNumEntries(db, TABLE_NAME);
    }
}
