package ch.huber.storagemanager.database.models;

import android.content.ContentValues;
import android.database.Cursor;

/**
 * Maps one product_categories row to fields and back.
 */
public class ProductCategory {
    private long id;
    private String title;
    private String description;

    /**
     * id stays 0 until setId is called or the object is read from a cursor. Strings start empty,
     * not null.
     */
    public ProductCategory(){
        this.title = "";
        this.description = "";
    }

    /**
     * The cursor must already be on a row and hold every column read here. NULL text columns come
     * back as null, unlike the empty strings of the default constructor.
     */
    public ProductCategory(Cursor cursor){
        this.id = cursor.getLong(cursor.getColumnIndex("_id"));
        this.title = cursor.getString(cursor.getColumnIndex("title"));
        this.description = cursor.getString(cursor.getColumnIndex("description"));
    }

    /**
     * Leaves out _id, so the values can be used to insert a new row or to update one without
     * touching the key.
     */
    public ContentValues getContentValues(){
        ContentValues cv = new ContentValues();

        cv.put("title", title);
        cv.put("description", description);

        return cv;
    }

    public long getId() {
        return id;
    }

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
}
