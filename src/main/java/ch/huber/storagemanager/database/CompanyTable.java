/*
 * Defines the company table's column names and creation SQL, creates the table on a fresh database
 * and adds the columns an older database lacks. DatabaseOpenHelper calls the static onCreate and
 * onUpgrade hooks during its own create and upgrade passes. An instance only wraps an open
 * database, by default the helper singleton's writable one, and counts the table's rows.
 */
package ch.huber.storagemanager.database;

import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;
import android.util.Log;

public class CompanyTable {

    private SQLiteDatabase db;
	private final Context context;
	
	public static final String TABLE_NAME 		= "company";
	
	/**
	 * BaseColumns._ID is "_id", the same name TABLE_CREATE writes literally for the autoincrement
	 * key.
	 */
	public static final String ID 				= BaseColumns._ID;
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
	public static final String WEBSITE 			= "website";
	public static final String TAX_NR			= "tax_vat_mwst_nr";
	public static final String FISCAL_CODE		= "fiscal_code";
	public static final String BANK_NAME 		= "bank_name";
	public static final String IBAN_CODE 		= "iban_code";
	public static final String BIC_CODE			= "bic_code";
	public static final String ACCOUNT_NUMBER	= "accountNumber";
	public static final String ACCOUNT_HOLDER	= "accountHolder";
	public static final String BRANCH_CODE		= "branchCode";
	public static final String REFERENCE		= "reference";
	public static final String LOGO_FILE_NAME	= "logo_file_name";
	
	/**
	 * A fresh database gets every column here at once. A new column therefore needs both an entry
	 * here and a version block in onUpgrade, or either new installs or upgraded databases lack it.
	 */
	private static final String TABLE_CREATE =
			"create table company(_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
			COMPANY_NAME 	+ " TEXT, " +
			ADDRESS_ADDITION	+ " TEXT, " +
			STREET 			+ " TEXT, " +
			ZIP_CODE 		+ " TEXT, " +
			CITY 			+ " TEXT, " +
			COUNTRY 		+ " TEXT, " +
			PHONE_1 		+ " TEXT, " + 
			PHONE_2 		+ " TEXT, " +
			FAX 			+ " TEXT, " +
			EMAIL 			+ " TEXT, " +
			WEBSITE 		+ " TEXT, " +
			TAX_NR			+ " TEXT, " +
			FISCAL_CODE		+ " TEXT, " +
			BANK_NAME 		+ " TEXT, " +
			IBAN_CODE 		+ " TEXT, " +
			BIC_CODE		+ " TEXT, " +
			ACCOUNT_NUMBER	+ " TEXT, " + 
			ACCOUNT_HOLDER	+ " TEXT, " +
			BRANCH_CODE		+ " TEXT, " +
			REFERENCE		+ " TEXT, " +
			LOGO_FILE_NAME	+ " TEXT );";

	
	/**
	 * Takes the writable database of the DatabaseOpenHelper singleton; its first open can run
	 * onCreate or onUpgrade.
	 */
	public CompanyTable(Context context) {
		this(DatabaseOpenHelper.getInstance(context).getWritableDatabase(), context);
	}
	
	public CompanyTable(SQLiteDatabase db, Context context) {
		super();
		this.context 	= context;
		this.db 		= db;
	}

	public static void onCreate(Context context, SQLiteDatabase db) {
		db.execSQL(TABLE_CREATE);
		Log.d("DB-UPDATE", "CompanyTable - creation successful");
	}

	
	/**
	 * A block runs when oldVersion is below its threshold. An upgrade from 8 runs all five blocks;
	 * one from 27 adds only bic_code. newVersion is not read.
	 */
	public static void onUpgrade(Context context, SQLiteDatabase db, int oldVersion, int newVersion) {
		if (oldVersion < 9)
            addColumn(db, LOGO_FILE_NAME,  "TEXT", "''");
        if (oldVersion < 10)
            addColumn(db, FAX,  "TEXT", "''");
        if (oldVersion < 16) {
        	addColumn(db, ACCOUNT_NUMBER,  "TEXT", "''");
        	addColumn(db, ACCOUNT_HOLDER,  "TEXT", "''");
        	addColumn(db, BRANCH_CODE,  "TEXT", "''");
        	addColumn(db, REFERENCE,  "TEXT", "''");
        }
        if (oldVersion < 26)
        	addColumn(db, ADDRESS_ADDITION,  "TEXT", "''");
        if (oldVersion < 28)
        	addColumn(db, BIC_CODE,  "TEXT", "''");

        Log.d("DB-UPDATE", "CompanyTable - update successful");
	}
	
	/**
	 * defaultValue is pasted in as raw SQL, so text defaults carry their own quotes. addColumn(db,
	 * FAX, "TEXT", "''") runs ALTER TABLE company ADD COLUMN fax TEXT DEFAULT '', and existing
	 * rows then read ''. SQLite rejects adding a column that already exists.
	 */
	private static void addColumn(SQLiteDatabase db, String columnName, String columnType, String defaultValue) {
		String ALTER_TBL = "ALTER TABLE "+TABLE_NAME+ " ADD COLUMN "+columnName+ " "+columnType+ " DEFAULT "+defaultValue;
		db.execSQL(ALTER_TBL);
	}
	
	/**
	 * Counts every row through DatabaseUtils.queryNumEntries, with no filter.
	 */
	public long countRecords() {
		return DatabaseUtils.queryNumEntries(db, TABLE_NAME);
	}

}
