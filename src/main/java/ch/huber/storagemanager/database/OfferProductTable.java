/*
 * Defines the offer_products table: lines keyed by offer id and position, each carrying a product,
 * its storage area, a title, quantity, unit price, discount and tax data. onCreate builds it
 * whole. onUpgrade creates it for databases older than version 7, and otherwise adds columns in
 * stages. After each stage it rewrites every row to fill the new column from older columns,
 * another table or the app settings. Instances only count rows.
 */
package ch.huber.storagemanager.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;
import android.util.Log;

import ch.huber.storagemanager.settings.Settings;

public class OfferProductTable {
	
    private SQLiteDatabase db;
	private final Context context;
	
	public static final String TABLE_NAME  	 	= "offer_products";

	public static final String ID 				= BaseColumns._ID;
	public static final String POSITION 		= "position";
	public static final String OFFER 			= "offer";
	public static final String PRODUCT 			= "product";
	public static final String PRODUCT_STORAGE_AREA	= "productStorageArea";
	public static final String PRODUCT_TITLE 	= "productTitle";
	/**
	 * The constant's name and column name differ. The rewrite loops read and write through the
	 * constant, so they use the quantityNew column.
	 */
	public static final String QUANTITY 		= "quantityNew";
	public static final String UNITPRICE 		= "unitprice";
	public static final String DISCOUNT 		= "discount";
	public static final String DISCOUNT_IN_PERCENT = "discountInPercent";
	public static final String TAX_RATE 		= "taxRate";
	public static final String TAX_INCLUDED 	= "taxIncluded";

	private static final String TABLE_CREATE =
			"create table offer_products(_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
			POSITION 			+ " INTEGER, " +
			OFFER 				+ " INTEGER, " +
			PRODUCT 			+ " INTEGER, " +
			PRODUCT_STORAGE_AREA	+ " INTEGER, " +
			PRODUCT_TITLE		+ " TEXT, " +
			QUANTITY 			+ " REAL, " +
			UNITPRICE 			+ " REAL, " +
			DISCOUNT 			+ " REAL, " +
			DISCOUNT_IN_PERCENT + " INTEGER, " +
			TAX_RATE 			+ " REAL, " +
			TAX_INCLUDED 		+ " INTEGER );";

	
	public OfferProductTable(Context context) {
		this(DatabaseOpenHelper.getInstance(context).getWritableDatabase(), context);
	}
	
	public OfferProductTable(SQLiteDatabase db, Context context) {
		super();
		this.context 	= context;
		this.db 		= db;
	}

	public static void onCreate(Context context, SQLiteDatabase db) {
		db.execSQL(TABLE_CREATE);
        Log.d("DB-UPDATE", "OfferProductTable - creation successful");
	}
	

	
	/**
	 * Later blocks read and rewrite columns that earlier blocks added, so the blocks have to keep
	 * this order. Below version 7 the table is created whole and nothing else runs; otherwise each
	 * block runs when oldVersion is below its number.
	 */
	public static void onUpgrade(Context context, SQLiteDatabase db, int oldVersion, int newVersion) {
		
		// The early return matters: the table just created already has every column, and the ALTER
		// TABLE calls below would fail on them.
		if (oldVersion < 7) {
			onCreate(context, db);
			return;
		}
		
		// For upgrades from 7 to 9, adds the five pricing columns, then rewrites each row from the
		// former columns. A row with saleprice_without_tax 12.5 and tax 8.0 ends with unitprice
		// 12.5, taxRate 8.0, discount 0.0 and discountInPercent false.
		if (oldVersion < 10) {
			addColumn(db, UNITPRICE,  "REAL", "0.0");
			addColumn(db, DISCOUNT,  "REAL", "0.0");
			addColumn(db, DISCOUNT_IN_PERCENT,  "INTEGER", "0");
			addColumn(db, TAX_RATE,  "REAL", "0.0");
			addColumn(db, TAX_INCLUDED,  "INTEGER", "0");

			//copy the unit price from the former saleprice_without_tax column
			Cursor cursor = db.query(TABLE_NAME, null, null, null, null, null, null);
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				ContentValues cv = new ContentValues();
				cv.put(ID,  			cursor.getLong(cursor.getColumnIndex(ID)));
				cv.put(POSITION,  		cursor.getInt(cursor.getColumnIndex(POSITION)));
				cv.put(OFFER,  			cursor.getLong(cursor.getColumnIndex(OFFER)));
				cv.put(PRODUCT,  		cursor.getLong(cursor.getColumnIndex(PRODUCT)));
				cv.put(QUANTITY,  		cursor.getFloat(cursor.getColumnIndex(QUANTITY)));
				cv.put(UNITPRICE,  		cursor.getFloat(cursor.getColumnIndex("saleprice_without_tax")));
				// discount was added a few lines earlier in this block, so this read returns its
				// default 0.0.
				cv.put(DISCOUNT,  		cursor.getFloat(cursor.getColumnIndex(DISCOUNT)));
				cv.put(DISCOUNT_IN_PERCENT, false);
				cv.put(TAX_RATE,  		cursor.getFloat(cursor.getColumnIndex("tax")));
				// Every row migrated in one pass gets the same tax-included flag, taken from the
				// current setting rather than from the row.
				cv.put(TAX_INCLUDED, 	Settings.isTaxInSalepriceIncluded(context));
				// UPDATE leaves columns absent from cv unchanged, so the old saleprice_without_tax
				// and tax columns keep their values.
				db.update(TABLE_NAME, cv, ID+"="+cursor.getLong(cursor.getColumnIndex(ID)), null);
				cursor.moveToNext();
			}
			cursor.close();
		}
		
		// For upgrades from below 16, adds productStorageArea and fills it per row, writing the
		// other columns back with the values just read.
		if (oldVersion < 16) {
			addColumn(db, PRODUCT_STORAGE_AREA, "INTEGER", "0");
			Cursor cursor = db.query(TABLE_NAME, null, null, null, null, null, null);
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				ContentValues cv = new ContentValues();
				cv.put(ID,  				cursor.getLong(cursor.getColumnIndex(ID)));
				cv.put(POSITION,  			cursor.getInt(cursor.getColumnIndex(POSITION)));
				cv.put(OFFER,  				cursor.getLong(cursor.getColumnIndex(OFFER)));
				long productId = cursor.getLong(cursor.getColumnIndex(PRODUCT));
				cv.put(PRODUCT,  			productId);
				// Looks up the first row whose productId matches, in the table named by
				// PRODUCT_STORAGE_AREA, "productStorageArea", and stores its _id. With no match,
				// the line gets 0.
				Cursor productStorageAreaCursor = db.query(OfferProductTable.PRODUCT_STORAGE_AREA, null, "productId = ?", new String[]{String.valueOf(productId)}, null, null, null);
				productStorageAreaCursor.moveToFirst();
				if (!productStorageAreaCursor.isAfterLast()) {
					cv.put(PRODUCT_STORAGE_AREA,  		productStorageAreaCursor.getLong(productStorageAreaCursor.getColumnIndex("_id")));
				}
				else {
					cv.put(PRODUCT_STORAGE_AREA, 		0L);
				}
				productStorageAreaCursor.close();
				cv.put(QUANTITY,  			cursor.getFloat(cursor.getColumnIndex(QUANTITY)));
				cv.put(UNITPRICE,  			cursor.getFloat(cursor.getColumnIndex(UNITPRICE)));
				cv.put(DISCOUNT,  			cursor.getFloat(cursor.getColumnIndex(DISCOUNT)));
				cv.put(DISCOUNT_IN_PERCENT, cursor.getInt(cursor.getColumnIndex(DISCOUNT_IN_PERCENT)));
				cv.put(TAX_RATE,  			cursor.getFloat(cursor.getColumnIndex(TAX_RATE)));
				cv.put(TAX_INCLUDED, 		cursor.getInt(cursor.getColumnIndex(TAX_INCLUDED)));
				db.update(TABLE_NAME, cv, ID+"="+cursor.getLong(cursor.getColumnIndex(ID)), null);
				cursor.moveToNext();
			}
			cursor.close();
		}
		
		// For upgrades from below 25, adds productTitle and fills it with the title of the
		// products row with the same _id. DatabaseOpenHelper upgrades the products table earlier
		// in the same pass. A line whose product no longer exists gets "".
		if (oldVersion < 25) {
			addColumn(db, PRODUCT_TITLE,  "TEXT", "''");
			Cursor cursor = db.query(TABLE_NAME, null, null, null, null, null, null);
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				ContentValues cv = new ContentValues();
				cv.put(ID,  				cursor.getLong(cursor.getColumnIndex(ID)));
				cv.put(POSITION,  			cursor.getInt(cursor.getColumnIndex(POSITION)));
				cv.put(OFFER,  				cursor.getLong(cursor.getColumnIndex(OFFER)));
				long productId = cursor.getLong(cursor.getColumnIndex(PRODUCT));
				cv.put(PRODUCT,  			productId);
				Cursor productCursor = db.query("products", null, "_id = ?", new String[]{String.valueOf(productId)}, null, null, null);
				productCursor.moveToFirst();
				if (!productCursor.isAfterLast()) {
					cv.put(PRODUCT_TITLE,  		productCursor.getString(productCursor.getColumnIndex("title")));
				}
				else {
					cv.put(PRODUCT_TITLE, 		"");
				}
				productCursor.close();
				// Carries forward the storage area that the previous block filled, so a database
				// passing through both blocks keeps it.
				cv.put(PRODUCT_STORAGE_AREA,  			cursor.getLong(cursor.getColumnIndex(PRODUCT_STORAGE_AREA)));
				cv.put(QUANTITY,  			cursor.getFloat(cursor.getColumnIndex(QUANTITY)));
				cv.put(UNITPRICE,  			cursor.getFloat(cursor.getColumnIndex(UNITPRICE)));
				cv.put(DISCOUNT,  			cursor.getFloat(cursor.getColumnIndex(DISCOUNT)));
				cv.put(DISCOUNT_IN_PERCENT, cursor.getInt(cursor.getColumnIndex(DISCOUNT_IN_PERCENT)));
				cv.put(TAX_RATE,  			cursor.getFloat(cursor.getColumnIndex(TAX_RATE)));
				cv.put(TAX_INCLUDED, 		cursor.getInt(cursor.getColumnIndex(TAX_INCLUDED)));
				db.update(TABLE_NAME, cv, ID+"="+cursor.getLong(cursor.getColumnIndex(ID)), null);
				cursor.moveToNext();
			}
			cursor.close();
		}
        Log.d("DB-UPDATE", "OfferProductTable - update successful");
	}
	
	/**
	 * defaultValue is raw SQL text, such as "0.0" for REAL columns or "''" for TEXT. Existing rows
	 * read that default until a rewrite loop replaces it.
	 */
	private static void addColumn(SQLiteDatabase db, String columnName, String columnType, String defaultValue) {
		String ALTER_TBL = "ALTER TABLE "+TABLE_NAME+ " ADD COLUMN "+columnName+ " "+columnType+ " DEFAULT "+defaultValue;
		db.execSQL(ALTER_TBL);
	}
	/**
	 * Counts the lines of all offers together, since no offer filter is passed.
	 */
	public long countRecords() {
		return DatabaseUtils.queryNumEntries(db, TABLE_NAME);
	}
}
