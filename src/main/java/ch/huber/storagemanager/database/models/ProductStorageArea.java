/*
 * Maps a row linking one product id to one storage area id between a cursor and ContentValues. The
 * Cursor constructor also reads _id, while getContentValues writes only the two ids.
 */
package ch.huber.storagemanager.database.models;

import android.content.ContentValues;
import android.database.Cursor;

public class ProductStorageArea {
	
	private long id;
	private long storageAreaId;
	private long productId;
	
	public ProductStorageArea()
	{
		this.storageAreaId = 0;
		this.productId = 0;
	}
	
	/**
	 * The cursor must be on a row that has the _id, storageAreaId and productId columns.
	 */
	public ProductStorageArea(Cursor c)
	{
		this.id = c.getLong(c.getColumnIndex("_id"));
		this.storageAreaId = c.getLong(c.getColumnIndex("storageAreaId"));
		this.productId = c.getLong(c.getColumnIndex("productId"));

	}

	public ContentValues getContentValues()
	{
		ContentValues initialValues = new ContentValues();
		initialValues.put("storageAreaId", storageAreaId);
		initialValues.put("productId", productId);
	    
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

	public long getStorageAreaId() {
		return storageAreaId;
	}

	public void setStorageAreaId(long storageAreaId) {
		this.storageAreaId = storageAreaId;
	}

	public long getProductId() {
		return productId;
	}

	public void setProductId(long productId) {
		this.productId = productId;
	}
}
