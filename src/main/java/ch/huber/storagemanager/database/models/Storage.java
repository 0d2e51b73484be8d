package ch.huber.storagemanager.database.models;

import android.content.ContentValues;
import android.database.Cursor;

/**
 * Maps one storage row to fields and back. nr is the number shown to the user.
 */
public class Storage {
    private long id;
    private long nr;
    private String name;
    private String description;

    /**
     * id stays 0 until setId is called or the object is read from a cursor. Strings start empty,
     * not null.
     */
    public Storage(){
        this.nr = 0;
        this.name = "";
        this.description = "";
    }

    /**
     * The cursor must already be on a row and hold every column read here. NULL text columns come
     * back as null, unlike the empty strings of the default constructor.
     */
    public Storage(Cursor cursor){
        this.id = cursor.getLong(cursor.getColumnIndex("_id"));
        this.nr = cursor.getLong(cursor.getColumnIndex("nr"));
        this.name = cursor.getString(cursor.getColumnIndex("name"));
        this.description = cursor.getString(cursor.getColumnIndex("description"));
    }

    /**
     * Leaves out _id, so the values can be used to insert a new row or to update one without
     * touching the key.
     */
    public ContentValues getContentValues(){
        ContentValues cv = new ContentValues();

        cv.put("nr", nr);
        cv.put("name", name);
        cv.put("description", description);

        return cv;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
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

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
