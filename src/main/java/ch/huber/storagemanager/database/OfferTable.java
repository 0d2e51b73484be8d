/*
 * Defines the SQLite table that stores offers and moves older offer tables up to the current
 * column layout. It also answers two queries against the live table. The static onCreate runs the
 * create statement. The static onUpgrade runs version-gated steps in ascending order: each adds
 * columns through addColumn, and some rewrite every row from a full-table cursor. Later steps read
 * columns that earlier steps added, so their order must be kept. Instances hold one database
 * handle, used by getNextOfferNumber and countRecords.
 */
package ch.huber.storagemanager.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import ch.huber.storagemanager.database.models.Offer;

/**
 * Column name constants are public so other code can build queries and ContentValues with the same
 * strings that TABLE_CREATE and the migrations use.
 */
public class OfferTable {	
	// table name
	public static final String TABLE_NAME = "offers";
	
	// table attributes
	public static final String ID = "_id";
	public static final String OFFER_NR = "offer_number";
	public static final String ORDER_ID = "order_id";
	public static final String DATE = "date";
	public static final String CUSTOMER_ID = "customer";
	/**
	 * The six customer columns hold a copy of the customer's name and address on the offer row.
	 * The upgrade step for versions below 22 fills them from the customers table.
	 */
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
	/**
	 * Integer flag column, which the upgrade gives a default of 0 on rows that existed before it
	 * was added.
	 */
	public static final String ARCHIVE = "archive";
		
	// table create String
	private static final String TABLE_CREATE = "create table " + TABLE_NAME 
	+ "(" + ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
	+ OFFER_NR + " INTEGER, "
	+ ORDER_ID + " INTEGER, "
	+ DATE + " INTEGER, "
	+ CUSTOMER_ID + " INTEGER, "
	+ CUSTOMER_NAME + " TEXT, "
	+ CUSTOMER_ADDRESS_ADDITION + " TEXT, "
	+ CUSTOMER_STREET + " TEXT, "
	+ CUSTOMER_ZIP + " TEXT, "
	+ CUSTOMER_CITY + " TEXT, "
	+ CUSTOMER_COUNTRY + " TEXT, "
	+ DELIVERY + " TEXT, "
	+ DELIVERY_COST + " REAL, "
	+ CURRENCY + " TEXT, "
	+ SUBTOTAL + " REAL, "
	+ TAX + " REAL, "
	+ TOTAL + " REAL, "
	+ NOTE + " TEXT, "
	+ ARCHIVE + " INTEGER );";
	
	// the database used
	private SQLiteDatabase db;
	
	// context
	private final Context context;
	
	/**
	 * Takes its handle from the shared open helper's writable database, so every table object
	 * built this way works on the same connection.
	 */
	public OfferTable (Context ctx){
		this.db = DatabaseOpenHelper.getInstance(ctx).getWritableDatabase();
		context = ctx;
	}
	
	/**
	 * Lets a caller that already holds an open database use it directly instead of asking the
	 * shared helper for one.
	 */
	public OfferTable (SQLiteDatabase database, Context ctx){
		this.context = ctx;
		this.db = database;
	}

	/**
	 * Static so the open helper can call it while creating the database, before any OfferTable
	 * instance exists.
	 */
	public static void onCreate(Context context, SQLiteDatabase database){
		database.execSQL(TABLE_CREATE);
		Log.d("DB-UPDATE", "OfferTable - creation successful");
	}
	
	/**
	 * Each block runs when oldVersion is below its threshold, so a database at version 8 runs the
	 * blocks for 10, 15 and 22 in that order.
	 */
	public static void onUpgrade(Context context, SQLiteDatabase database, int oldVersion, int newVersion){
		// Below version 7 the table is built from the current create statement and the method
		// returns at once, since that statement already includes every column the later steps
		// would add.
		if (oldVersion < 7){
			onCreate(context, database);
			return;
		}
		// Adds SUBTOTAL and TAX, then copies each row's values from the older columns
		// sub_total_saleprice and total_tax into them. The other fields are written back
		// unchanged.
		if (oldVersion < 10){
			addColumn(database, OfferTable.SUBTOTAL, "REAL", "0.0");
			addColumn(database, OfferTable.TAX, "REAL", "0.0");
			Cursor cursor = database.query(OfferTable.TABLE_NAME, null,	null, null, null, null,	null);
			// On an empty table moveToFirst leaves the cursor after the last row, so the loop body
			// never runs.
			cursor.moveToFirst();
			while(!cursor.isAfterLast()){
				ContentValues values = new ContentValues();
				values.put(OfferTable.ID, cursor.getLong(cursor.getColumnIndex(OfferTable.ID)));
				values.put(OfferTable.OFFER_NR, cursor.getInt(cursor.getColumnIndex(OfferTable.OFFER_NR)));
				values.put(OfferTable.ORDER_ID, cursor.getLong(cursor.getColumnIndex(OfferTable.ORDER_ID)));
				values.put(OfferTable.DATE, cursor.getLong(cursor.getColumnIndex(OfferTable.DATE)));
				values.put(OfferTable.CUSTOMER_ID, cursor.getLong(cursor.getColumnIndex(OfferTable.CUSTOMER_ID)));
				values.put(OfferTable.DELIVERY, cursor.getString(cursor.getColumnIndex(OfferTable.DELIVERY)));
				// Money values pass through getFloat, so a stored REAL is narrowed to float
				// precision before it is written back.
				values.put(OfferTable.DELIVERY_COST, cursor.getFloat(cursor.getColumnIndex(OfferTable.DELIVERY_COST)));
				values.put(OfferTable.CURRENCY, cursor.getString(cursor.getColumnIndex(OfferTable.CURRENCY)));
				values.put(OfferTable.SUBTOTAL, cursor.getFloat(cursor.getColumnIndex("sub_total_saleprice")));
				values.put(OfferTable.TAX, cursor.getFloat(cursor.getColumnIndex("total_tax")));
				values.put(OfferTable.TOTAL, cursor.getFloat(cursor.getColumnIndex(OfferTable.TOTAL)));
				values.put(OfferTable.NOTE, cursor.getString(cursor.getColumnIndex(OfferTable.NOTE)));
				// Matches the row by its own _id, so each pass of the loop updates exactly the row
				// the cursor is on.
				database.update(OfferTable.TABLE_NAME, values, ID + "=" + cursor.getLong(cursor.getColumnIndex(OfferTable.ID)), null);
			    cursor.moveToNext();
			}
			cursor.close();
		}
		if (oldVersion < 15){
			// ALTER TABLE with DEFAULT 0 makes every existing row read 0 in the new column.
			addColumn(database, OfferTable.ARCHIVE, "INTEGER", "0");
		}
		
		if (oldVersion < 22){
			// The default is the SQL literal '' with its quotes, so existing rows start with an
			// empty string rather than NULL.
			addColumn(database, CUSTOMER_NAME, "TEXT", "''");
			addColumn(database, CUSTOMER_ADDRESS_ADDITION, "TEXT", "''");
			addColumn(database, CUSTOMER_STREET, "TEXT", "''");
			addColumn(database, CUSTOMER_ZIP, "TEXT", "''");
			addColumn(database, CUSTOMER_CITY, "TEXT", "''");
			addColumn(database, CUSTOMER_COUNTRY, "TEXT", "''");
			
			// Any exception raised while copying customer data is caught and dropped. The method
			// then goes on to log success, and the rows not yet copied keep the '' defaults.
			try{
				Cursor cursor = database.query(OfferTable.TABLE_NAME, null, null, null, null, null, null);
				cursor.moveToFirst();
				while(!cursor.isAfterLast()){
					ContentValues values = new ContentValues();
					values.put(ID, cursor.getLong(cursor.getColumnIndex(ID)));
					values.put(OFFER_NR, cursor.getInt(cursor.getColumnIndex(OFFER_NR)));
					values.put(ORDER_ID, cursor.getLong(cursor.getColumnIndex(ORDER_ID)));
					values.put(DATE, cursor.getLong(cursor.getColumnIndex(DATE)));
					values.put(CUSTOMER_ID, cursor.getLong(cursor.getColumnIndex(CUSTOMER_ID)));
					
					// Looks up the customer whose _id equals the offer's stored customer id,
					// passed as a bound string argument.
					Cursor customerCursor = database.query("customers", null, "_id = ?", new String [] {String.valueOf(cursor.getLong(cursor.getColumnIndex(CUSTOMER_ID)))}, null, null, null);
					customerCursor.moveToFirst();
				    // Only the first matching customer row is read. When no customer matches, all
				    // six fields are set to empty strings.
				    if (!customerCursor.isAfterLast()){
				    	values.put(CUSTOMER_NAME, customerCursor.getString(customerCursor.getColumnIndex("company_name")));
				    	values.put(CUSTOMER_ADDRESS_ADDITION, customerCursor.getString(customerCursor.getColumnIndex("address_addition")));
				    	values.put(CUSTOMER_STREET, customerCursor.getString(customerCursor.getColumnIndex("street")));
				    	values.put(CUSTOMER_ZIP, customerCursor.getString(customerCursor.getColumnIndex("zip")));
				    	values.put(CUSTOMER_CITY, customerCursor.getString(customerCursor.getColumnIndex("city")));
				    	values.put(CUSTOMER_COUNTRY, customerCursor.getString(customerCursor.getColumnIndex("country")));
				    } else {
				    	values.put(CUSTOMER_NAME, "");
				    	values.put(CUSTOMER_ADDRESS_ADDITION, "");
				    	values.put(CUSTOMER_STREET, "");
				    	values.put(CUSTOMER_ZIP, "");
				    	values.put(CUSTOMER_CITY, "");
				    	values.put(CUSTOMER_COUNTRY,"");
				    }
					customerCursor.close();
					
					values.put(DELIVERY, cursor.getString(cursor.getColumnIndex(DELIVERY)));
					values.put(DELIVERY_COST, cursor.getFloat(cursor.getColumnIndex(DELIVERY_COST)));
					values.put(CURRENCY, cursor.getString(cursor.getColumnIndex(CURRENCY)));
					values.put(SUBTOTAL, cursor.getFloat(cursor.getColumnIndex(SUBTOTAL)));
					values.put(TAX, cursor.getFloat(cursor.getColumnIndex(TAX)));
					values.put(TOTAL, cursor.getFloat(cursor.getColumnIndex(TOTAL)));
					values.put(NOTE, cursor.getString(cursor.getColumnIndex(NOTE)));
					values.put(ARCHIVE, cursor.getInt(cursor.getColumnIndex(ARCHIVE)));
					
					
					database.update(TABLE_NAME, values, ID + "=" + cursor.getLong(cursor.getColumnIndex(ID)), null);
				    cursor.moveToNext();
				}
				cursor.close();
			} catch (Exception e){
				
			}
		}
		
		// Logged after every step that applied has finished, including when the customer copy
		// failed inside the try block.
		Log.d("DB-UPDATE", "OfferTable - update successful");
	}
	
	/**
	 * defaultValue is pasted into the SQL unchanged, so a text default must carry its own quotes,
	 * as "''" does. Existing rows take this default.
	 */
	private static void addColumn(SQLiteDatabase database, String columnName, String type, String defaultValue){
		database.execSQL("ALTER TABLE "+ OfferTable.TABLE_NAME + " ADD COLUMN " +columnName + " " + type + " DEFAULT " + defaultValue);
	}
	
	/**
	 * Sorts by OFFER_NR descending with a limit of "1", so the loop sees at most one row. The
	 * result is the highest offer number plus 1, or 1 on an empty table. For example, with stored
	 * numbers 3, 7 and 5 it returns 8.
	 */
	public long getNextOfferNumber(){
		long num = 1;
		
		Cursor cursor = db.query(TABLE_NAME, null, null, null, null, null, OFFER_NR + " DESC", "1");
		
		cursor.moveToFirst();
		while(!cursor.isAfterLast()){
			// Reads the number through an Offer built from the current cursor row.
			num = (new Offer(cursor).getOfferNr() + 1);
		    cursor.moveToNext();
		}
		cursor.close();
		
		return num;
	}
	
	/**
	 * Counts every row in the table, archived ones included, since no selection is passed.
	 */
	public long countRecords(){
		return DatabaseUtils.queryNumEntries(db, OfferTable.TABLE_NAME);
	}
}
