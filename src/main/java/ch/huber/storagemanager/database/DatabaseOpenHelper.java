/*
 * Opens the app's SQLite file, storagemanager.db, at schema version 29, and hands creation and
 * upgrades to the static hooks of each table class. A fresh file gets every table through
 * onCreate. An older file goes through each table's onUpgrade with the stored and current
 * versions, then through upgradeOthers, which renames product pictures, fills file-name columns
 * and adjusts a setting. One process-wide instance, reached through getInstance, supplies the
 * default database of the table classes.
 */
package ch.huber.storagemanager.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import ch.huber.storagemanager.cloudbackup.CloudBackupService;
import ch.huber.storagemanager.database.models.Company;
import ch.huber.storagemanager.database.models.Product;
import ch.huber.storagemanager.filehandler.FileHandler;
import ch.huber.storagemanager.settings.Settings;

import java.io.File;

public class DatabaseOpenHelper extends SQLiteOpenHelper {

	/**
	 * Raising this number makes SQLiteOpenHelper call onUpgrade on the next open of an older file.
	 * Each schema change needs a new number plus matching version blocks in the table classes.
	 */
	private static final int DATABASE_VERSION = 29;
	public static final String DATABASE_NAME = "storagemanager.db";
	private Context context;
	private static DatabaseOpenHelper dbHelper;

	// this is a singleton pattern ... only one instance of DatabaseOpenHelper
	public static synchronized DatabaseOpenHelper getInstance(Context context) {
		// The first caller's Context is the one kept for the life of the instance; later calls
		// ignore their argument.
		if (dbHelper == null)
			dbHelper = new DatabaseOpenHelper(context);
		return dbHelper;
	}

	private DatabaseOpenHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		this.context = context;
	}

	/**
	 * SQLiteOpenHelper runs this inside one transaction on a file with no version yet. If any
	 * CREATE fails, nothing is kept and creation runs again on the next open.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		ProductCategoryTable.onCreate(context, db);
		StorageTable.onCreate(context, db);
		StorageAreaTable.onCreate(context, db);
		ProductStorageAreaTable.onCreate(context, db);
		ProductTable.onCreate(context, db);
		CompanyTable.onCreate(context, db);
		CustomerTable.onCreate(context, db);
		SupplierTable.onCreate(context, db);
		TransactionTable.onCreate(context, db);
		OfferTable.onCreate(context, db);
		OfferProductTable.onCreate(context, db);
		OrderTable.onCreate(context, db);
		OrderProductTable.onCreate(context, db);
		PurchaseOrderTable.onCreate(context, db);
		PurchaseOrderProductTable.onCreate(context, db);
	}
	

	/**
	 * Each table hook receives both versions and picks its own blocks. Order matters where a hook
	 * reads another table: OfferProductTable reads products after ProductTable has upgraded them.
	 * upgradeOthers comes last so it can write columns the table hooks just added.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.d("UPDATE DATABASE","UPDATE DATABASE FROM "+oldVersion+ " TO "+newVersion);
		ProductCategoryTable.onUpgrade(context, db, oldVersion, newVersion);
		StorageTable.onUpgrade(context, db, oldVersion, newVersion);
		StorageAreaTable.onUpgrade(context, db, oldVersion, newVersion);
		ProductStorageAreaTable.onUpgrade(context, db, oldVersion, newVersion);
		ProductTable.onUpgrade(context, db, oldVersion, newVersion);
		CompanyTable.onUpgrade(context, db, oldVersion, newVersion);
		CustomerTable.onUpgrade(context, db, oldVersion, newVersion);
		SupplierTable.onUpgrade(context, db, oldVersion, newVersion);
		TransactionTable.onUpgrade(context, db, oldVersion, newVersion);
		OfferTable.onUpgrade(context, db, oldVersion, newVersion);
		OfferProductTable.onUpgrade(context, db, oldVersion, newVersion);
		OrderTable.onUpgrade(context, db, oldVersion, newVersion);
		OrderProductTable.onUpgrade(context, db, oldVersion, newVersion);
		PurchaseOrderTable.onUpgrade(context, db, oldVersion, newVersion);
		PurchaseOrderProductTable.onUpgrade(context, db, oldVersion, newVersion);
		
        upgradeOthers(db, oldVersion, newVersion);
	}
	
	/**
	 * onConfigure runs before onCreate, onUpgrade and onOpen, so write-ahead logging is off for
	 * the connection used by all of them.
	 */
	@Override
	public void onConfigure(SQLiteDatabase db) {
	    super.onConfigure(db);
	    db.disableWriteAheadLogging();
	}	
	
	/**
	 * Only logs. Overriding it keeps SQLiteOpenHelper's default, which throws on a lower version,
	 * from running, so a file from a newer schema is opened unchanged.
	 */
	@Override
	public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion){
		Log.d("DOWNGRADE DATABASE","DOWNGRADE DATABASE FROM "+oldVersion+ " TO "+newVersion);
	}

	private void upgradeOthers(SQLiteDatabase db, int oldVersion, int newVersion) {
		// For upgrades from below 3, product pictures in the large and thumbs directories are
		// renamed from the EAN-code name to the id name. A product with EAN code 123 and id 5 gets
		// 123.jpg renamed to 5.jpg. The block is skipped when no product image directory is
		// available.
		if (oldVersion < 3 && FileHandler.getProductImageDirectory(context) != null) {
			// product pictures based on EAN code, change to product.id.jpg
	        Cursor cursor = db.query("products", null, null, null, null, null, null);
	        cursor.moveToFirst();

	        while (!cursor.isAfterLast()) {
	        	Product product = new Product(cursor);
	        	File eanPicture = new File(FileHandler.getProductImageLargeDirectory(context), product.getEanCode()+".jpg");
	        	if (eanPicture.exists()) {
	        		File idPicture = new File(FileHandler.getProductImageLargeDirectory(context), product.getId()+".jpg");
	        		try {
						// renameTo signals failure by returning false, which is not checked, so a
						// picture that can't be renamed keeps its old name and the loop goes on.
						eanPicture.renameTo(idPicture);
					} catch (Exception e) {}
	        	}
	        	
	        	File eanPictureThumb = new File(FileHandler.getProductImageThumbsDirectory(context), product.getEanCode()+".jpg");
	        	if (eanPictureThumb.exists()) {
	        		File idPictureThumb = new File(FileHandler.getProductImageThumbsDirectory(context), product.getId()+".jpg");
	        		try {
						eanPictureThumb.renameTo(idPictureThumb);
					} catch (Exception e) {}
	        	}
	        	
	        	cursor.moveToNext();
	        }
	        cursor.close();
		}
		
        // Each fix has its own try, so a failure in the company step doesn't stop the product
        // step, and neither stops the upgrade.
        if (oldVersion < 9) {
        	try {
	    		// Only the first company row gets "logo.jpg". The logo column it writes was added
	    		// by CompanyTable.onUpgrade earlier in the same pass.
	    		Cursor cursor = db.query(CompanyTable.TABLE_NAME, null, null, null, null, null, null);
	    		cursor.moveToFirst();
	            if (!cursor.isAfterLast()) {
	            	Company company = new Company(cursor);
	            	company.setLogoFileName("logo.jpg");
	            	db.update(CompanyTable.TABLE_NAME, company.getContentValues(), CompanyTable.ID+"=?", new String[]{String.valueOf(company.getId())});
	            }
	            cursor.close();
        	} catch (Exception e) {}
        	
        	try {
        		Cursor cursor = db.query("products", null, null, null, null, null, null);
        		cursor.moveToFirst();
        		while (!cursor.isAfterLast()) {
        			Product product = new Product(cursor);
        			// Product 42 gets the picture name "42.jpg", matching the id-based names
        			// produced by the below-3 rename.
        			product.setPictureFileName(product.getId() +".jpg");
        			db.update("products", product.getContentValues(), "_id=?", new String[]{String.valueOf(product.getId())});
        			cursor.moveToNext();
        		}
        		cursor.close();
        	} catch (Exception e) {}
        }
        
        if (oldVersion < 24) {
        	// Only a service still UNDEFINED is switched to DROPBOX; a choice already stored is
        	// kept.
        	if (Settings.getCloudBackupService(context) == CloudBackupService.UNDEFINED) {
        		Settings.setCloudBackupService(context, CloudBackupService.DROPBOX);
        	}
        }
	}
}
