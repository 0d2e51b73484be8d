/*
 * Static helpers for product-storage-area rows at ProductStorageAreaProvider.CONTENT_URI, turning
 * cursor rows into ProductStorageArea objects. Deleting an entry first deletes the transactions
 * that reference it and recalculates the stock of each product those transactions named, then
 * removes the row itself. DBProduct calls this delete for every storage-area link of a product it
 * is removing, while that product's row still exists.
 */
package ch.huber.storagemanager.helper.tables;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import ch.huber.storagemanager.database.models.Product;
import ch.huber.storagemanager.database.models.ProductStorageArea;
import ch.huber.storagemanager.database.models.Transaction;
import ch.huber.storagemanager.helper.product.ProductStockHelper;
import ch.huber.storagemanager.provider.ProductStorageAreaProvider;

import java.util.ArrayList;
import java.util.List;

public class DBProductStorageArea
{
    /**
     * Returns the provider's URI for the inserted row; the column values come from
     * getContentValues.
     */
    public static Uri insert(Context context, ProductStorageArea e)
    {
        ContentResolver cr = context.getContentResolver();

        return cr.insert(ProductStorageAreaProvider.CONTENT_URI, e.getContentValues());
    }

    /**
     * Addresses the row by e.getId(), so the entity must already have an id; the result is the
     * updated row count.
     */
    public static int update(Context context, ProductStorageArea e)
    {
        ContentResolver cr = context.getContentResolver();
        Uri uri = ContentUris.withAppendedId(ProductStorageAreaProvider.CONTENT_URI, e.getId());

        return cr.update(uri, e.getContentValues(), null, null);
    }

    /**
     * Reads only the first row; an id with no row yields null.
     */
    public static ProductStorageArea querySingle(Context context, long id)
    {
        ContentResolver cr = context.getContentResolver();
        Uri uri = ContentUris.withAppendedId(ProductStorageAreaProvider.CONTENT_URI, id);
        ProductStorageArea e = null;

        Cursor c = cr.query(uri, null, null, null, null);
        c.moveToFirst();

        while (c.isAfterLast() == false)
        {
            e = new ProductStorageArea(c);
            break;
        }

        c.close();

        return e;
    }

    /**
     * Matches with the caller's where clause instead of an id; with several matches, order decides
     * which row is returned, and no match gives null.
     */
    public static ProductStorageArea querySingle(Context context, String where, String[] args, String order)
    {
        ContentResolver cr = context.getContentResolver();
        Uri uri = ProductStorageAreaProvider.CONTENT_URI;
        ProductStorageArea e = null;

        Cursor c = cr.query(uri, null, where, args, order);
        c.moveToFirst();

        while (c.isAfterLast() == false)
        {
            e = new ProductStorageArea(c);
            break;
        }

        c.close();

        return e;
    }

    public static List<ProductStorageArea> query(Context context, String selection, String[] whereSelectionArgs, String orderBy)
    {
        List<ProductStorageArea> re = new ArrayList<ProductStorageArea>();
        ContentResolver cr = context.getContentResolver();

        Cursor c = cr.query(ProductStorageAreaProvider.CONTENT_URI, null, selection, whereSelectionArgs, orderBy);
        c.moveToFirst();

        // Collects every matching row in order, so no match gives an empty list.
        while (c.isAfterLast() == false)
        {
            re.add(new ProductStorageArea(c));
            c.moveToNext();
        }

        c.close();

        return re;
    }

    /**
     * Transactions are deleted first so that none still points at this entry once its row is gone.
     */
    public static int delete(Context context, ProductStorageArea productStorageArea)
    {
        deleteDependencies(context, productStorageArea);

        return delete(context, productStorageArea.getId());
    }

    private static int delete(Context context, long storageAreaId)
    {
        Log.d("DB", "StorageArea deleted (id=" + storageAreaId + ")");

        ContentResolver cr = context.getContentResolver();
        Uri uri = ContentUris.withAppendedId(ProductStorageAreaProvider.CONTENT_URI, storageAreaId);

        return cr.delete(uri, null, null);
    }

    private static void deleteDependencies(Context context, ProductStorageArea productStorageArea)
    {
        // fix foreign key constraint dependencies
        // Transactions
        List<Transaction> transactionsToDelete = DBTransaction.query(context, "productStorageArea = ?", new String[]{String.valueOf(productStorageArea.getId())}, null);
        // Transactions are matched on the productStorageArea column. After each one is removed,
        // the product it named is reloaded; if that product row exists,
        // ProductStockHelper.calculate runs with the transaction already gone, and a missing
        // product is skipped. A product with three such transactions is recalculated three times,
        // once per transaction.
        for (Transaction t : transactionsToDelete)
        {
            // delete transaction
            DBTransaction.delete(context, t);
            // recalc
            Product product = DBProduct.querySingle(context, t.getProduct());
            if (product != null)
            {
                ProductStockHelper.calculate(context, product);
            }
        }
    }
}
