package ch.huber.storagemanager.database.models;

import android.content.ContentValues;
import android.database.Cursor;

/**
 * Maps one storage_area row to fields and back. storageId is the _id of the storage the area
 * belongs to; nr is the number shown to the user.
 */
public class StorageArea {
    private long id;
    private long storageId;
    private long nr;
    private String name;
    private String barcode;

    /**
     * id stays 0 until setId is called or the object is read from a cursor. Strings start empty,
     * not null.
     */
    public StorageArea(){
        this.storageId = 0;
        this.nr = 0;
        this.name = "";
        this.barcode = "";
    }

    /**
     * The cursor must already be on a row and hold every column read here. NULL text columns come
     * back as null, unlike the empty strings of the default constructor.
     */
    public StorageArea(Cursor cursor){
        this.id = cursor.getLong(cursor.getColumnIndex("_id"));
        this.storageId = cursor.getLong(cursor.getColumnIndex("storageId"));
        this.nr = cursor.getLong(cursor.getColumnIndex("nr"));
        this.name = cursor.getString(cursor.getColumnIndex("name"));
        this.barcode = cursor.getString(cursor.getColumnIndex("barcode"));
    }

    /**
     * Leaves out _id, so the values can be used to insert a new row or to update one without
     * touching the key.
     */
    public ContentValues getContentValues(){
        ContentValues cv = new ContentValues();

        cv.put("storageId", storageId);
        cv.put("nr", nr);
        cv.put("name", name);
        cv.put("barcode", barcode);

        return cv;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getStorageId() {
        return storageId;
    }

    public void setStorageId(long storageId) {
        this.storageId = storageId;
    }

    public long getNr() {
        return nr;
    }

    public void setNr(long nr) {
        this.nr = nr;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getBarcode() {
        return barcode;
    }

    public void setBarcode(String barcode) {
        this.barcode = barcode;
    }
}
