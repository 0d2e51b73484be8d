/*
 * Defines the customers table's columns and creation SQL, creates it on a fresh database and
 * brings older databases up to the current layout. DatabaseOpenHelper calls the static onCreate
 * and onUpgrade hooks. Instances wrap an open database, by default the helper singleton's writable
 * one, and answer two queries: the row count and the next customer number.
 */
package ch.huber.storagemanager.database;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;
import android.util.Log;

import ch.huber.storagemanager.database.models.Customer;

public class CustomerTable {

	private SQLiteDatabase db;
	private final Context context;
	
	public static final String TABLE_NAME   	 = "customers";
	
	public static final String ID 				= BaseColumns._ID;
	public static final String CUSTOMER_NR		= "customer_number";
	public static final String COMPANY_NAME		= "company_name";
	public static final String ADDRESS_ADDITION	= "address_addition";
	public static final String STREET 			= "street";
	public static final String ZIP_CODE 		= "zip";
	public static final String CITY 			= "city";
	public static final String COUNTRY 			= "country";
	public static final String PHONE_1 			= "phone1";
	public static final String PHONE_2 			= "phone2"; 
	public static final String FAX 				= "fax";
	public static final String EMAIL 			= "email";
	public static final String TAX_NR			= "tax_vat_mwst_nr";
	public static final String FISCAL_CODE		= "fiscal_code";
	public static final String WEBSITE 			= "website";
	public static final String ADDITIONAL_TEXT 	= "additional_text";
	public static final String DISCOUNT			= "discount";
	public static final String DISCOUNT_IN_PERCENT	= "discountInPercent";
	public static final String ARCHIVE			= "archive";

	/**
	 * Unlike the company table, customer_number, discountInPercent and archive are INTEGER columns
	 * and discount is REAL, so upgrade defaults for them are numeric literals rather than quoted
	 * text.
	 */
	private static final String TABLE_CREATE =
			"create table customers(_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
			CUSTOMER_NR		+ " INTEGER, " +
			COMPANY_NAME 	+ " TEXT, " +
			ADDRESS_ADDITION + " TEXT, " +
			STREET 			+ " TEXT, " +
			ZIP_CODE 		+ " TEXT, " +
			CITY 			+ " TEXT, " +
			COUNTRY 		+ " TEXT, " +
			PHONE_1 		+ " TEXT, " + 
			PHONE_2 		+ " TEXT, " +
			FAX 			+ " TEXT, " +
			EMAIL 			+ " TEXT, " +
			TAX_NR			+ " TEXT, " +
			FISCAL_CODE		+ " TEXT, " +
			WEBSITE 		+ " TEXT, " +
			ADDITIONAL_TEXT + " TEXT, " +
			DISCOUNT		+ " REAL, " +
			DISCOUNT_IN_PERCENT	+ " INTEGER, " +
			ARCHIVE			+ " INTEGER );";

	
	public CustomerTable(Context context) {
		this(DatabaseOpenHelper.getInstance(context).getWritableDatabase(), context);
	}
	
	public CustomerTable(SQLiteDatabase db, Context context) {
		super();
		this.context 	= context;
		this.db 		= db;
	}

	public static void onCreate(Context context, SQLiteDatabase db) {
		db.execSQL(TABLE_CREATE);
		Log.d("DB-CREATE", "CustomerTable - creation successful");
	}

	/**
	 * Blocks run in ascending order for every threshold above oldVersion. The below-3 rebuild
	 * recreates the table with only thirteen early columns. All later blocks must therefore follow
	 * it, since they add back additional_text, fax, archive, address_addition and the two discount
	 * columns.
	 */
	public static void onUpgrade(Context context, SQLiteDatabase db, int oldVersion, int newVersion) {
		
		// Rebuilds the table through a temporary copy. The old number column, cast to INTEGER,
		// becomes _id, and customer_number is set to 0. The loop below then copies each _id into
		// customer_number, so a customer stored with number "17" ends with _id 17 and
		// customer_number 17.
		if (oldVersion < 3) {
			db.execSQL("CREATE TABLE tmp_customers AS SELECT * FROM customers");
			db.execSQL("DROP TABLE IF EXISTS customers");
			db.execSQL("CREATE TABLE customers (_id INTEGER PRIMARY KEY AUTOINCREMENT, customer_number INTEGER, company_name TEXT, street TEXT, zip TEXT, city TEXT, country TEXT, phone1 TEXT, phone2 TEXT, email TEXT, tax_vat_mwst_nr TEXT, fiscal_code TEXT, website TEXT);");
			db.execSQL("INSERT INTO customers SELECT CAST(number AS INTEGER), " +
					"COALESCE(NULL,0), company_name, street, zip, city, country, phone1, phone2, email, tax_vat_mwst_nr, fiscal_code, website FROM tmp_customers");
			db.execSQL("DROP TABLE IF EXISTS tmp_customers");
			//the old numbers were moved into the id, so copy the id into the customer number
			Cursor cursor = db.query(CustomerTable.TABLE_NAME, null, null, null, null, null, null);
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				Customer cus = new Customer(cursor);
				cus.setCustomerNr(cus.getId());
				// The update matches on _id alone, so each row is rewritten once, with its
				// customer number equal to its id.
				db.update(CustomerTable.TABLE_NAME, cus.getContentValues(), CustomerTable.ID+"="+cus.getId(), null);
				cursor.moveToNext();
			}
			cursor.close();
			
		}
		if (oldVersion < 4)
			addColumn(db, ADDITIONAL_TEXT,  "TEXT", "''");
		if (oldVersion < 10)
            addColumn(db, FAX,  "TEXT", "''");
		// Existing customers read archive 0 from the default.
		if (oldVersion < 15)
            addColumn(db, ARCHIVE,  "INTEGER", "0");
		if (oldVersion < 22)
			addColumn(db, ADDRESS_ADDITION,  "TEXT", "''");
		// Both discount columns start at 0 for customers that already exist.
		if (oldVersion < 29) {
			addColumn(db, DISCOUNT,  "REAL", "0.0");
			addColumn(db, DISCOUNT_IN_PERCENT,  "INTEGER", "0");
		}
		
		
        Log.d("DB-UPDATE", "CustomerTable - update successful");
	}
	
	private static void addColumn(SQLiteDatabase db, String columnName, String columnType, String defaultValue) {
		String ALTER_TBL = "ALTER TABLE "+TABLE_NAME+ " ADD COLUMN "+columnName+ " "+columnType+ " DEFAULT "+defaultValue;
		db.execSQL(ALTER_TBL);
	}
	
	/**
	 * Reads only the row with the highest customer_number (descending order, limit 1) and returns
	 * that number plus one. If the highest number is 57 the result is 58; an empty table leaves
	 * the starting value 1.
	 */
	public long getNextCustomerNumber() {
		long nextNumber = 1;
		Cursor cursor = db.query(TABLE_NAME, null, null, null, null, null, CUSTOMER_NR + " DESC", "1");
		cursor.moveToFirst();
		if (!cursor.isAfterLast()) {
			Customer customer = new Customer(cursor);
			nextNumber = customer.getCustomerNr()+1;
		}
		cursor.close();
		
		return nextNumber;
	}
	
	/**
	 * Counts every customer row, archived ones included, since no filter is passed.
	 */
	public long countRecords() {
		return DatabaseUtils.queryNumEntries(db, TABLE_NAME);
	}
}
