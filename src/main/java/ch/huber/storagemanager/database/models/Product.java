/*
 * Maps one product row between a database cursor and ContentValues. The row carries descriptive
 * text, codes, three free-text attributes, category and storage area references, prices and tax
 * settings, a minimum stock level, a picture file name, an archive flag and the current stock. The
 * Cursor constructor reads each column by name, and getContentValues writes the same columns back
 * except _id. The two picture methods join the stored file name to directories supplied by
 * FileHandler and return a File only when one exists there. The large image and the thumbnail are
 * looked up under the same file name.
 */
package ch.huber.storagemanager.database.models;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import ch.huber.storagemanager.filehandler.FileHandler;

import java.io.File;

public class Product {
		
	private long id;
	
	private String title;
	private String description;
	private String unit;
	
	private String eanCode;
	private String articleNr;
	private String color;
	private String size;
	
	private String customAttr1;
	private String customAttr2;
	private String customAttr3;
	
	/**
	 * References to a category row and a storage area row, stored in the category and storagearea
	 * columns.
	 */
	private long category;
	private long storageArea;
	
	private float purchasePrice;
	private float salePrice;
	/**
	 * The only flag that starts true in the no-argument constructor; it is stored in
	 * use_default_tax next to the tax value.
	 */
	private boolean useDefaultTax;
	private float tax;
	private float minStockLevel;
	
	private String pictureFileName;
	private boolean archive;
	
	/**
	 * Stock is a column of the product row itself, so it is read and written together with every
	 * other field.
	 */
	private float stock;
	
	/**
	 * Every text field starts as an empty string, which the picture methods rely on: an empty
	 * pictureFileName makes them return null without touching the file system. useDefaultTax
	 * starts true, all other numbers and flags start at 0 or false, and id is left at 0.
	 */
	public Product()
	{
		this.title = "";
		this.description = "";
		this.unit = "";

		this.eanCode = "";
		this.articleNr = "";
		this.color = "";
		this.size = "";
		
		this.customAttr1 = "";
		this.customAttr2 = "";
		this.customAttr3 = "";
		
		this.category = 0;
		this.storageArea = 0;
		
		this.purchasePrice = 0;
		this.salePrice = 0;
		this.useDefaultTax = true;
		this.tax = 0;
		this.minStockLevel = 0;
		
		this.pictureFileName = "";
		this.archive = false;		
		
		this.stock = 0;
	}
	
	/**
	 * Reads the current row of c by column name, so the cursor needs every column below, stock
	 * included. The two flags use different tests. use_default_tax counts any non-zero value as
	 * true, while archive needs a value above zero. A stored -1 therefore gives useDefaultTax true
	 * but archive false.
	 */
	public Product(Cursor c)
	{
		this.id = c.getLong(c.getColumnIndex("_id"));
		this.title = c.getString(c.getColumnIndex("title"));
		this.description = c.getString(c.getColumnIndex("description"));
		this.unit = c.getString(c.getColumnIndex("unit"));
		
		this.eanCode = c.getString(c.getColumnIndex("ean_code"));
		this.articleNr = c.getString(c.getColumnIndex("articleNr"));
		this.color = c.getString(c.getColumnIndex("color"));
		this.size = c.getString(c.getColumnIndex("size"));
		
		this.customAttr1 = c.getString(c.getColumnIndex("customAttr1"));
		this.customAttr2 = c.getString(c.getColumnIndex("customAttr2"));
		this.customAttr3 = c.getString(c.getColumnIndex("customAttr3"));
		
		this.category = c.getLong(c.getColumnIndex("category"));
		this.storageArea = c.getLong(c.getColumnIndex("storagearea"));
		
		this.purchasePrice = c.getFloat(c.getColumnIndex("purchase_price"));
		this.salePrice = c.getFloat(c.getColumnIndex("sale_price"));
		this.useDefaultTax = c.getInt(c.getColumnIndex("use_default_tax")) != 0;
		this.tax = c.getFloat(c.getColumnIndex("tax"));
		this.minStockLevel = c.getFloat(c.getColumnIndex("minStockLevel"));
		
		this.pictureFileName = c.getString(c.getColumnIndex("picture_file_name"));
		
		this.archive = c.getInt(c.getColumnIndex("archive")) > 0;
		
		this.stock = c.getFloat(c.getColumnIndex("stock"));
	}

	/**
	 * Builds ContentValues for every field except id. Stock is included, so writing a Product back
	 * also overwrites the stored stock with this object's value.
	 */
	public ContentValues getContentValues()
	{
		ContentValues initialValues = new ContentValues();
		initialValues.put("title", title);
		initialValues.put("description", description);
	    initialValues.put("unit", unit);
	    
	    initialValues.put("ean_code", eanCode);
	    initialValues.put("articleNr", articleNr);
	    initialValues.put("color", color);
	    initialValues.put("size", size);
	    
	    initialValues.put("customAttr1", customAttr1);
	    initialValues.put("customAttr2", customAttr2);
	    initialValues.put("customAttr3", customAttr3);
	    
	    initialValues.put("category", category);
	    initialValues.put("storagearea", storageArea);
		
	    initialValues.put("purchase_price", purchasePrice);
	    initialValues.put("sale_price", salePrice);
	    initialValues.put("use_default_tax", useDefaultTax);
	    initialValues.put("tax", tax);
	    initialValues.put("minStockLevel", minStockLevel);
	    
	    initialValues.put("picture_file_name", pictureFileName);
	    
	    initialValues.put("archive", archive);

	    initialValues.put("stock", stock);
	    
	    return initialValues;
	}
	
	/**
	 * @return the id
	 */
	public long getId() {
		return id;
	}
	/**
	 * @param id the id to set
	 */
	public void setId(long id) {
		this.id = id;
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	
	public String getUnit() {
		return unit;
	}

	public void setUnit(String unit) {
		this.unit = unit;
	}
	
	public String getEanCode() {
		return eanCode;
	}

	public void setEanCode(String eanCode) {
		this.eanCode = eanCode;
	}
	
	public String getArticleNr() {
		return articleNr;
	}

	public void setArticleNr(String articleNr) {
		this.articleNr = articleNr;
	}
	
	public String getColor() {
		return color;
	}

	public void setColor(String color) {
		this.color = color;
	}
	
	public String getSize() {
		return size;
	}

	public void setSize(String size) {
		this.size = size;
	}
	
	public String getCustomAttr1() {
		return customAttr1;
	}

	public void setCustomAttr1(String customAttr1) {
		this.customAttr1 = customAttr1;
	}
	
	public String getCustomAttr2() {
		return customAttr2;
	}

	public void setCustomAttr2(String customAttr2) {
		this.customAttr2 = customAttr2;
	}
	
	public String getCustomAttr3() {
		return customAttr3;
	}

	public void setCustomAttr3(String customAttr3) {
		this.customAttr3 = customAttr3;
	}
	
	public long getCategory() {
		return category;
	}
	public void setCategory(long category) {
		this.category = category;
	}

	public long getStorageArea() {
		return storageArea;
	}

	public void setStorageArea(long storageArea) {
		this.storageArea = storageArea;
	}
	
	public float getPurchasePrice() {
		return purchasePrice;
	}

	public void setPurchasePrice(float purchasePrice) {
		this.purchasePrice = purchasePrice;
	}
	
	public float getSalePrice() {
		return salePrice;
	}

	public void setSalePrice(float salePrice) {
		this.salePrice = salePrice;
	}
	
	public boolean isUseDefaultTax() {
		return useDefaultTax;
	}

	public void setUseDefaultTax(boolean useDefaultTax) {
		this.useDefaultTax = useDefaultTax;
	}
	
	public float getTax() {
		return tax;
	}

	public void setTax(float tax) {
		this.tax = tax;
	}
	
	public float getMinStockLevel() {
		return minStockLevel;
	}

	public void setMinStockLevel(float minStockLevel) {
		this.minStockLevel = minStockLevel;
	}

	public String getPictureFileName() {
		return pictureFileName;
	}

	public void setPictureFileName(String fileName) {
		this.pictureFileName = fileName;
	}

	public boolean isArchive() {
		return archive;
	}

	public void setArchive(boolean archive) {
		this.archive = archive;
	}

	public float getStock() {
		return stock;
	}
	public void setStock(float stock) {
		this.stock = stock;
	}
	
	/**
	 * Returns null when FileHandler gives no directory, when no file name is set, or when no file
	 * of that name exists in the directory. Otherwise it returns that existing File. Example: with
	 * the name "a.jpg" and a directory present but no such file in it, the result is null.
	 */
	public File getPictureLarge(Context context) {
		File dir = FileHandler.getProductImageLargeDirectory(context);
		if((dir != null) && (!getPictureFileName().isEmpty()))
		{
			File file = new File(dir, getPictureFileName());
			if(file.exists())
				return file;
		}
		return null;
	}
	
	/**
	 * Same lookup as getPictureLarge, but in the thumbnail directory. Because both use one file
	 * name, a product whose large image exists but whose thumbnail does not gets null here.
	 */
	public File getPictureThumb(Context context) {
		File dir = FileHandler.getProductImageThumbsDirectory(context);
		if((dir != null) && (!getPictureFileName().isEmpty()))
		{
			File file = new File(dir, getPictureFileName());
			if(file.exists())
				return file;
		}
		return null;
	}
}
