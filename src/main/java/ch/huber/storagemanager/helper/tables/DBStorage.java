/*
 * Static helpers for storage rows at StorageProvider.CONTENT_URI. Deleting a storage first deletes
 * each of its storage areas through DBStorageArea.delete. It then deletes every product whose
 * storagearea column points at one of those areas through DBProduct.delete, and finally removes
 * the storage row. The area list is read once and reused for the product lookup, so the area ids
 * are still known after the area rows are gone.
 */
package ch.huber.storagemanager.helper.tables;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import ch.huber.storagemanager.database.models.Product;
import ch.huber.storagemanager.database.models.Storage;
import ch.huber.storagemanager.database.models.StorageArea;
import ch.huber.storagemanager.provider.StorageProvider;

import java.util.ArrayList;
import java.util.List;

public class DBStorage
{
    /**
     * Returns the provider's URI for the inserted row, built from getContentValues.
     */
    public static Uri insert(Context context, Storage e)
    {
        ContentResolver cr = context.getContentResolver();

        return cr.insert(StorageProvider.CONTENT_URI, e.getContentValues());
    }

    public static int update(Context context, Storage e)
    {
        ContentResolver cr = context.getContentResolver();
        Uri uri = ContentUris.withAppendedId(StorageProvider.CONTENT_URI, e.getId());

        return cr.update(uri, e.getContentValues(), null, null);
    }

    /**
     * Returns the first row for the id, or null when the cursor is empty, because the break makes
     * the loop act as an if.
     */
    public static Storage querySingle(Context context, long id)
    {
        ContentResolver cr = context.getContentResolver();
        Uri uri = ContentUris.withAppendedId(StorageProvider.CONTENT_URI, id);
        Storage e = null;

        Cursor c = cr.query(uri, null, null, null, null);
        c.moveToFirst();

        while (c.isAfterLast() == false)
        {
            e = new Storage(c);
            break;
        }

        c.close();

        return e;
    }

    /**
     * Filtered single lookup; the caller's order decides which of several matching rows is
     * returned.
     */
    public static Storage querySingle(Context context, String where, String[] args, String order)
    {
        ContentResolver cr = context.getContentResolver();
        Uri uri = StorageProvider.CONTENT_URI;
        Storage e = null;

        Cursor c = cr.query(uri, null, where, args, order);
        c.moveToFirst();

        while (c.isAfterLast() == false)
        {
            e = new Storage(c);
            break;
        }

        c.close();

        return e;
    }

    public static List<Storage> query(Context context, String selection, String[] whereSelectionArgs, String orderBy)
    {
        List<Storage> re = new ArrayList<Storage>();
        ContentResolver cr = context.getContentResolver();

        Cursor c = cr.query(StorageProvider.CONTENT_URI, null, selection, whereSelectionArgs, orderBy);
        c.moveToFirst();

        // Gathers all matching rows in order; no match gives an empty list.
        while (c.isAfterLast() == false)
        {
            re.add(new Storage(c));
            c.moveToNext();
        }

        c.close();

        return re;
    }

    /**
     * All areas and their products are removed before the storage row, so nothing still points at
     * it afterwards.
     */
    public static int delete(Context context, Storage storage)
    {
        deleteDependencies(context, storage);

        return delete(context, storage.getId());
    }

    private static int delete(Context context, long storageId)
    {
        Log.d("DB", "Storage deleted (id=" + storageId + ")");

        ContentResolver cr = context.getContentResolver();
        Uri uri = ContentUris.withAppendedId(StorageProvider.CONTENT_URI, storageId);

        return cr.delete(uri, null, null);
    }

    private static void deleteDependencies(Context context, Storage storage)
    {
        // Storage Areas
        List<StorageArea> storageAreas = DBStorageArea.query(context, "storageId=?", new String[]{String.valueOf(storage.getId())}, null);
        // Areas are matched on storageId; this list is kept in memory for the product step below.
        for (StorageArea sa : storageAreas)
        {
            // delete sa
            DBStorageArea.delete(context, sa);
        }

        // Product with StorageArea
        List<Product> products = new ArrayList<Product>();
        // Products from all areas are gathered first and deleted afterwards. The lookup uses the
        // area ids held in the list, because the area rows were already deleted above.
        for (StorageArea sa : storageAreas)
        {
            products.addAll(DBProduct.query(context, "storagearea=?", new String[]{String.valueOf(sa.getId())}, null));
        }
        // Each product goes through the full product cascade, so its offers, orders, purchase
        // orders, transactions, storage links and pictures are removed as well.
        for (Product p : products)
        {
            // delete Product
            DBProduct.delete(context, p);
        }
    }
}
