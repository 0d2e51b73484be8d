/*
 * Static create, read, update and delete helpers for storage areas, built on the storage-area
 * content provider. StorageArea models go in as ContentValues and come back out of cursor rows.
 * Single-row reads and updates append the row id to the provider URI, while the other reads pass
 * the caller's selection, arguments and sort order to the base URI. Deleting an area first removes
 * its ProductStorageArea link rows and then the area row.
 */
package ch.huber.storagemanager.helper.tables;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import ch.huber.storagemanager.database.models.ProductStorageArea;
import ch.huber.storagemanager.database.models.StorageArea;
import ch.huber.storagemanager.provider.StorageAreaProvider;

import java.util.ArrayList;
import java.util.List;

public class DBStorageArea {

    /**
     * Returns the URI the provider gives for the new row; the passed area's id is not changed
     * here.
     */
    public static Uri insert(Context context, StorageArea area) {
        return context.getContentResolver().insert(StorageAreaProvider.CONTENT_URI, area.getContentValues());
    }

    /**
     * The row is picked by area.getId(), so the area must already carry its stored id; the result
     * is the provider's count of changed rows.
     */
    public static int update(Context context, StorageArea area) {
        return context.getContentResolver().update(
                ContentUris.withAppendedId(StorageAreaProvider.CONTENT_URI, area.getId()),
                area.getContentValues(),
                null,
                null);
    }

    public static StorageArea querySingle(Context context, long id) {
        Cursor c = context.getContentResolver().query(
                ContentUris.withAppendedId(StorageAreaProvider.CONTENT_URI, id),
                null,
                null,
                null,
                null);

        StorageArea area;
        // On an empty cursor isAfterLast stays true after moveToFirst, so an unknown id yields
        // null.
        c.moveToFirst();
        if (!c.isAfterLast()) {
            area = new StorageArea(c);
        } else {
            area = null;
        }
        c.close();
        return area;
    }

    public static StorageArea querySingle(Context context, String condition, String[] args, String order) {
        Cursor c = context.getContentResolver().query(
                StorageAreaProvider.CONTENT_URI,
                null,
                condition,
                args,
                order);

        StorageArea area;
        c.moveToFirst();
        // Only the first row in the given order becomes a model; further matches are ignored.
        if (!c.isAfterLast()) {
            area = new StorageArea(c);
        } else {
            area = null;
        }
        c.close();
        return area;
    }

    public static List<StorageArea> query(Context context, String condition, String[] args, String order) {
        List<StorageArea> storageAreas = new ArrayList<>();
        Cursor c = context.getContentResolver().query(
                StorageAreaProvider.CONTENT_URI,
                null,
                condition,
                args,
                order);
        c.moveToFirst();
        // An empty result leaves the list empty rather than returning null.
        while (!c.isAfterLast()) {
            storageAreas.add(new StorageArea(c));
            c.moveToNext();
        }
        c.close();
        return storageAreas;
    }

    /**
     * Link rows go first so none are left pointing at a removed area id.
     */
    public static int delete(Context context, StorageArea area) {
        // First delete dependencies of this storage area
        deleteDependencies(context, area);
        // Then, delete the storage area itself
        return delete(context, area.getId());
    }

    private static int delete(Context context, long id){
        // Logs before the delete call, so the message appears whatever count the provider returns.
        Log.d("DB", "StorageArea deleted (id="+id+")");
        return context.getContentResolver().delete(
                ContentUris.withAppendedId(StorageAreaProvider.CONTENT_URI, id),
                null,
                null);
    }

    private static void deleteDependencies(Context context, StorageArea area) {
        // Link rows are matched on the area id bound as a string argument, then deleted one at a
        // time.
        String selection = "storageAreaId = ?";
        String[] selectionArgs = { String.valueOf(area.getId()) };
        List<ProductStorageArea> productStorageAreas = DBProductStorageArea.query(context, selection, selectionArgs, null);
        for (ProductStorageArea productStorageArea: productStorageAreas) {
            DBProductStorageArea.delete(context, productStorageArea);
        }
    }
}
