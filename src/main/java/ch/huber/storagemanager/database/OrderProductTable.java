/*
 * Defines the SQLite table that holds order positions and moves older layouts of it up to the
 * current one. Each position row references an order and a product, with quantity, return, price,
 * discount, tax and flag fields. The static onCreate runs the create statement. The static
 * onUpgrade runs version-gated steps in ascending order: the first rebuilds the table completely,
 * and the later ones add columns and backfill each row from a full-table cursor, sometimes looking
 * values up in the products or productStorageArea tables. Later steps read columns that earlier
 * steps created. For example, the version-10 step reads saleprice_without_tax and tax from the
 * version-3 rebuild. An instance holds one database handle used by countRecords.
 */
package ch.huber.storagemanager.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import ch.huber.storagemanager.database.models.OrderProduct;
import ch.huber.storagemanager.database.models.Product;
import ch.huber.storagemanager.settings.Settings;

/**
 * Column name constants are public so queries elsewhere use the same strings as TABLE_CREATE and
 * the migrations.
 */
public class OrderProductTable {	
	// table name
	public static final String TABLE_NAME = "order_products";
	
	// table attributes
	public static final String ID = "_id";
	public static final String POSITION = "position";
	public static final String ORDER = "order_nr";
	public static final String PRODUCT = "product";
	public static final String PRODUCT_STORAGE_AREA = "productStorageArea";
	public static final String PRODUCT_TITLE = "productTitle";
	/**
	 * The column is named quantityNew, apart from the older integer quantity column, which the
	 * version-6 step copies into it as REAL.
	 */
	public static final String QUANTITY = "quantityNew";
	public static final String QUANTITY_RETURN = "quantityReturn";
	public static final String TRANSACTION = "transaction_id";
	public static final String TRANSACTION_RETURN = "transactionReturn";
	public static final String UNITPRICE = "unitprice";
	public static final String DISCOUNT = "discount";
	public static final String DISCOUNT_IN_PERCENT = "discountInPercent";
	public static final String TAX_RATE = "taxRate";
	public static final String TAX_INCLUDED = "taxIncluded";
	public static final String MARKED = "marked";
		
	// table create String
	private static final String TABLE_CREATE = "create table " + TABLE_NAME 
	+ "(" + ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
	+ POSITION + " INTEGER, "
	+ ORDER + " INTEGER, " 
	+ PRODUCT + " INTEGER, "
	+ PRODUCT_STORAGE_AREA +" INTEGER, "
	+ PRODUCT_TITLE + " TEXT, "
	+ QUANTITY + " REAL, "
	+ QUANTITY_RETURN + " REAL, "
	+ TRANSACTION + " INTEGER, "
	+ TRANSACTION_RETURN + " INTEGER, "
	+ UNITPRICE + " REAL, "
	+ DISCOUNT + " REAL, "
	+ DISCOUNT_IN_PERCENT + " INTEGER, "
	+ TAX_RATE + " REAL, "
	+ TAX_INCLUDED + " INTEGER, "
	+ MARKED + " INTEGER );";
	
	// the database used
	private SQLiteDatabase db;
	
	// context
	private final Context context;
	
	/**
	 * Takes the writable database from the shared open helper.
	 */
	public OrderProductTable (Context ctx){
		this.db = DatabaseOpenHelper.getInstance(ctx).getWritableDatabase();
		context = ctx;
	}
	
	/**
	 * Lets a caller that already holds an open database use it directly.
	 */
	public OrderProductTable (SQLiteDatabase database, Context ctx){
		this.context = ctx;
		this.db = database;
	}

	/**
	 * Static so the open helper can call it during creation, before any instance exists.
	 */
	public static void onCreate(Context context, SQLiteDatabase database){
		database.execSQL(TABLE_CREATE);
		Log.d("DB-UPDATE", "OrderProductTable - creation successful");
	}
	
	/**
	 * Unlike OfferTable, no step here recreates the table from TABLE_CREATE, so every block
	 * assumes the table already exists. Blocks run in ascending order of their thresholds.
	 */
	public static void onUpgrade(Context context, SQLiteDatabase database, int oldVersion, int newVersion){
		
		//------------------------------------------
	    // Old Version
	    //------------------------------------------
		
		if (oldVersion < 3){
			// Saves each row's _id together with its old product value, read as an EAN text,
			// because the rebuilt table first sets product to 0 and the loop below needs the EAN
			// to find the product id.
			database.execSQL("CREATE TABLE orderproduct_helptable (ID INTEGER PRIMARY KEY, PRODUCT_EAN TEXT);");
			database.execSQL("INSERT INTO orderproduct_helptable (ID, PRODUCT_EAN) SELECT _id, product FROM " + OrderProductTable.TABLE_NAME );	
			// Copies all rows into a temporary table so the original can be dropped and recreated
			// with the new column layout.
			database.execSQL("CREATE TABLE tmp_order_products AS SELECT * FROM " + OrderProductTable.TABLE_NAME);
			database.execSQL("DROP TABLE IF EXISTS " + OrderProductTable.TABLE_NAME);
			
			database.execSQL("CREATE TABLE " + OrderProductTable.TABLE_NAME +
					" (" + OrderProductTable.ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
					OrderProductTable.ORDER + " INTEGER, " +
					OrderProductTable.PRODUCT + " INTEGER, " +
					"quantity INTEGER, " +
					"tax REAL, " +
					"saleprice_without_tax REAL, " +
					"saleprice_with_tax REAL, "  +
					"total_saleprice_without_tax REAL, " +
					"total_saleprice_with_tax REAL);");
			
			// The INSERT has no column list, so the SELECT must list values in the new table's
			// column order. COALESCE(NULL,0) always yields 0, leaving product at 0 until the loop
			// below restores it.
			database.execSQL("INSERT INTO " + OrderProductTable.TABLE_NAME + " SELECT _id, CAST(order_nr AS INTEGER), COALESCE(NULL,0), quantity, tax, saleprice_without_tax, saleprice_with_tax, total_saleprice_without_tax, total_saleprice_with_tax FROM tmp_order_products");
			
			database.execSQL("DROP TABLE IF EXISTS tmp_order_products");
			
			// For each row, finds its saved EAN, looks up the product whose ean_code matches, and
			// stores that product's id. Rows with no helper entry or no matching product keep
			// product 0.
			Cursor cursor = database.query(OrderProductTable.TABLE_NAME, null,	null, null, null, null,	null);
			cursor.moveToFirst();
			while(!cursor.isAfterLast()){
				OrderProduct o = new OrderProduct(cursor);
				Cursor c1 = database.query("orderproduct_helptable", null,	"ID="+o.getId(), null, null, null,	null);
				c1.moveToFirst();
				if (!c1.isAfterLast()){
					String ean = c1.getString(c1.getColumnIndex("PRODUCT_EAN"));
					Cursor c2 = database.query("products", null, "ean_code = ?", new String [] {String.valueOf(ean)}, null, null,	null);
					c2.moveToFirst();
					if (!c2.isAfterLast()){
						Product p = new Product(c2);
						o.setProduct(p.getId());
					}
					c2.close();
				}
				c1.close();
				
				// Writes the row back through the content values of the OrderProduct model,
				// matched by its _id.
				database.update(OrderProductTable.TABLE_NAME, o.getContentValues(), ID + "=" + o.getId(), null);
			    cursor.moveToNext();
			}
			cursor.close();
			// The helper table is dropped only after every row has been processed, since the loop
			// reads from it.
			database.execSQL("DROP TABLE IF EXISTS orderproduct_helptable");
		}
		if (oldVersion < 5){
			// Existing rows get position 0 and transaction 0 through the column defaults.
			addColumn(database, OrderProductTable.POSITION, "INTEGER", "0");
			addColumn(database, OrderProductTable.TRANSACTION, "INTEGER", "0");
			
		}
		if (oldVersion < 6){
			// Adds the REAL quantity column and fills it from the old integer quantity column, so
			// a stored 3 becomes 3.0. The old column stays in the table.
			addColumn(database, OrderProductTable.QUANTITY, "REAL", "0.0");
			Cursor cursor = database.query(OrderProductTable.TABLE_NAME, null,	null, null, null, null,	null);
			cursor.moveToFirst();
			while(!cursor.isAfterLast()){
				ContentValues values = new ContentValues();
				values.put(OrderProductTable.ID, cursor.getLong(cursor.getColumnIndex(OrderProductTable.ID)));
				values.put(OrderProductTable.POSITION, cursor.getInt(cursor.getColumnIndex(OrderProductTable.POSITION)));
				values.put(OrderProductTable.ORDER, cursor.getLong(cursor.getColumnIndex(OrderProductTable.ORDER)));
				values.put(OrderProductTable.PRODUCT, cursor.getLong(cursor.getColumnIndex(OrderProductTable.PRODUCT)));
				values.put(OrderProductTable.QUANTITY, (float) cursor.getInt(cursor.getColumnIndex("quantity")));
				values.put(OrderProductTable.TRANSACTION, cursor.getLong(cursor.getColumnIndex(OrderProductTable.TRANSACTION)));
				values.put("tax", cursor.getFloat(cursor.getColumnIndex("tax")));
				values.put("saleprice_without_tax", cursor.getFloat(cursor.getColumnIndex("saleprice_without_tax")));
				values.put("saleprice_with_tax", cursor.getFloat(cursor.getColumnIndex("saleprice_with_tax")));
				values.put("total_saleprice_without_tax", cursor.getFloat(cursor.getColumnIndex("total_saleprice_without_tax")));
				values.put("total_saleprice_with_tax", cursor.getFloat(cursor.getColumnIndex("total_saleprice_with_tax")));
				database.update(OrderProductTable.TABLE_NAME, values, ID + "=" + cursor.getLong(cursor.getColumnIndex(ID)), null);
			    cursor.moveToNext();
			}
			cursor.close();
		}
		
		// Adds the new price fields and fills them from the old columns: unitprice comes from
		// saleprice_without_tax and taxRate from tax.
		if (oldVersion < 10){
			addColumn(database, OrderProductTable.UNITPRICE, "REAL", "0.0");
			addColumn(database, OrderProductTable.DISCOUNT, "REAL", "0.0");
			addColumn(database, OrderProductTable.DISCOUNT_IN_PERCENT, "INTEGER", "0");
			addColumn(database, OrderProductTable.TAX_RATE, "REAL", "0.0");
			addColumn(database, OrderProductTable.TAX_INCLUDED, "INTEGER", "0");
			
			Cursor cursor = database.query(OrderProductTable.TABLE_NAME, null,	null, null, null, null,	null);
			cursor.moveToFirst();
			while(!cursor.isAfterLast()){
				ContentValues values = new ContentValues();
				values.put(OrderProductTable.ID, cursor.getLong(cursor.getColumnIndex(OrderProductTable.ID)));
				values.put(OrderProductTable.POSITION, cursor.getInt(cursor.getColumnIndex(OrderProductTable.POSITION)));
				values.put(OrderProductTable.ORDER, cursor.getLong(cursor.getColumnIndex(OrderProductTable.ORDER)));
				values.put(OrderProductTable.PRODUCT, cursor.getLong(cursor.getColumnIndex(OrderProductTable.PRODUCT)));
				values.put(OrderProductTable.QUANTITY, cursor.getFloat(cursor.getColumnIndex(OrderProductTable.QUANTITY)));
				values.put(OrderProductTable.UNITPRICE, cursor.getFloat(cursor.getColumnIndex("saleprice_without_tax")));
				// DISCOUNT is read from the column added a few lines above, so it still holds its
				// default 0.0.
				values.put(OrderProductTable.DISCOUNT, cursor.getFloat(cursor.getColumnIndex(OrderProductTable.DISCOUNT)));
				// The Boolean false is stored as 0, so discounts on migrated rows are read as
				// amounts, not percentages.
				values.put(OrderProductTable.DISCOUNT_IN_PERCENT, false);
				values.put(OrderProductTable.TAX_RATE, cursor.getFloat(cursor.getColumnIndex("tax")));
				// Every migrated row takes the same taxIncluded value, taken from the app setting
				// current at upgrade time. This is the only use of the context parameter.
				values.put(OrderProductTable.TAX_INCLUDED, Settings.isTaxInSalepriceIncluded(context));
				database.update(OrderProductTable.TABLE_NAME, values, ID + "=" + cursor.getLong(cursor.getColumnIndex(ID)), null);
			    cursor.moveToNext();
			}
			cursor.close();
		}
		
		if (oldVersion < 14){
			// Existing rows start with a return quantity of 0.0 and a return transaction of 0.
			addColumn(database, QUANTITY_RETURN, "REAL", "0.0");
			addColumn(database, TRANSACTION_RETURN, "INTEGER", "0");
		}
		
		// Backfills the storage area with the _id of the first productStorageArea row whose
		// productId matches the row's product. A product with no such row gets 0.
		if (oldVersion < 16){
			addColumn(database, PRODUCT_STORAGE_AREA, "INTEGER", "0");
			
			Cursor cursor = database.query(OrderProductTable.TABLE_NAME, null,	null, null, null, null,	null);
			cursor.moveToFirst();
			while(!cursor.isAfterLast()){
				ContentValues values = new ContentValues();
				values.put(OrderProductTable.ID, cursor.getLong(cursor.getColumnIndex(OrderProductTable.ID)));
				values.put(OrderProductTable.POSITION, cursor.getInt(cursor.getColumnIndex(OrderProductTable.POSITION)));
				values.put(OrderProductTable.ORDER, cursor.getLong(cursor.getColumnIndex(OrderProductTable.ORDER)));
				long productId = cursor.getLong(cursor.getColumnIndex(OrderProductTable.PRODUCT)); 
				values.put(OrderProductTable.PRODUCT, productId);
				
				// The product id is passed as a bound string argument, and only the first matching
				// row is used.
				Cursor productStorageAreaCursor = database.query("productStorageArea", null, "productId = ?", new String [] {String.valueOf(productId)}, null, null, null);
				productStorageAreaCursor.moveToFirst();
			    if (!productStorageAreaCursor.isAfterLast()){
			    	values.put(OrderProductTable.PRODUCT_STORAGE_AREA, productStorageAreaCursor.getLong(productStorageAreaCursor.getColumnIndex("_id")));	
			    } else{
			    	values.put(OrderProductTable.PRODUCT_STORAGE_AREA, 0L);
			    }
				productStorageAreaCursor.close();
				
				values.put(OrderProductTable.QUANTITY, cursor.getFloat(cursor.getColumnIndex(OrderProductTable.QUANTITY)));
				values.put(OrderProductTable.QUANTITY_RETURN, cursor.getFloat(cursor.getColumnIndex(OrderProductTable.QUANTITY_RETURN)));
				values.put(OrderProductTable.TRANSACTION, cursor.getLong(cursor.getColumnIndex(OrderProductTable.TRANSACTION)));
				values.put(OrderProductTable.TRANSACTION_RETURN, cursor.getLong(cursor.getColumnIndex(OrderProductTable.TRANSACTION_RETURN)));
				values.put(OrderProductTable.UNITPRICE, cursor.getFloat(cursor.getColumnIndex(OrderProductTable.UNITPRICE)));
				values.put(OrderProductTable.DISCOUNT, cursor.getFloat(cursor.getColumnIndex(OrderProductTable.DISCOUNT)));
				values.put(OrderProductTable.DISCOUNT_IN_PERCENT, cursor.getInt(cursor.getColumnIndex(OrderProductTable.DISCOUNT_IN_PERCENT)));
				values.put(OrderProductTable.TAX_RATE, cursor.getFloat(cursor.getColumnIndex(OrderProductTable.TAX_RATE)));
				values.put(OrderProductTable.TAX_INCLUDED, cursor.getInt(cursor.getColumnIndex(OrderProductTable.TAX_INCLUDED)));
				database.update(OrderProductTable.TABLE_NAME, values, ID + "=" + cursor.getLong(cursor.getColumnIndex(ID)), null);
			    cursor.moveToNext();
			}
			cursor.close();
		}
		
		if (oldVersion < 20){
			// Existing rows start unmarked, with 0.
			addColumn(database, MARKED, "INTEGER", "0");
		}
		
		// Copies each product's title from the products table into the row, matched by _id. A
		// product that no longer exists leaves an empty title.
		if (oldVersion < 25){
			addColumn(database, PRODUCT_TITLE, "TEXT", "''");
			
			Cursor cursor = database.query(OrderProductTable.TABLE_NAME, null,	null, null, null, null,	null);
			cursor.moveToFirst();
			while(!cursor.isAfterLast()){
				ContentValues values = new ContentValues();
				values.put(ID, cursor.getLong(cursor.getColumnIndex(ID)));
				values.put(POSITION, cursor.getInt(cursor.getColumnIndex(POSITION)));
				values.put(ORDER, cursor.getLong(cursor.getColumnIndex(ORDER)));
				long productId = cursor.getLong(cursor.getColumnIndex(PRODUCT)); 
				values.put(PRODUCT, productId);
				
				Cursor productCursor = database.query("products", null, "_id = ?", new String [] {String.valueOf(productId)}, null, null, null);
				productCursor.moveToFirst();
			    if (!productCursor.isAfterLast()){
			    	values.put(PRODUCT_TITLE, productCursor.getString(productCursor.getColumnIndex("title")));	
			    } else{
			    	values.put(PRODUCT_TITLE, "");
			    }
				productCursor.close();
				
				values.put(PRODUCT_STORAGE_AREA, cursor.getLong(cursor.getColumnIndex(PRODUCT_STORAGE_AREA)));
				values.put(QUANTITY, cursor.getFloat(cursor.getColumnIndex(QUANTITY)));
				values.put(QUANTITY_RETURN, cursor.getFloat(cursor.getColumnIndex(QUANTITY_RETURN)));
				values.put(TRANSACTION, cursor.getLong(cursor.getColumnIndex(TRANSACTION)));
				values.put(TRANSACTION_RETURN, cursor.getLong(cursor.getColumnIndex(TRANSACTION_RETURN)));
				values.put(UNITPRICE, cursor.getFloat(cursor.getColumnIndex(UNITPRICE)));
				values.put(DISCOUNT, cursor.getFloat(cursor.getColumnIndex(DISCOUNT)));
				values.put(DISCOUNT_IN_PERCENT, cursor.getInt(cursor.getColumnIndex(DISCOUNT_IN_PERCENT)));
				values.put(TAX_RATE, cursor.getFloat(cursor.getColumnIndex(TAX_RATE)));
				values.put(TAX_INCLUDED, cursor.getInt(cursor.getColumnIndex(TAX_INCLUDED)));
				values.put(MARKED, cursor.getInt(cursor.getColumnIndex(MARKED)));
				// All other columns are written back with the values the cursor just read, so only
				// productTitle actually changes.
				database.update(TABLE_NAME, values, ID + "=" + cursor.getLong(cursor.getColumnIndex(ID)), null);
			    cursor.moveToNext();
			}
			cursor.close();
		}
		
		
		// Logged once, after every applicable step has run.
		Log.d("DB-UPDATE", "OrderProductTable - update successful");
	}
	
	/**
	 * defaultValue is inserted into the SQL as written, so text defaults need their own quotes, as
	 * "''" does. Existing rows take this default.
	 */
	private static void addColumn(SQLiteDatabase database, String columnName, String type, String defaultValue){
		database.execSQL("ALTER TABLE "+ OrderProductTable.TABLE_NAME + " ADD COLUMN " +columnName + " " + type + " DEFAULT " + defaultValue);
	}
	
	/**
	 * Counts every row in the table through DatabaseUtils.queryNumEntries, with no filter.
	 */
	public long countRecords(){
		return DatabaseUtils.queryNumEntries(db, OrderProductTable.TABLE_NAME);
	}
}
