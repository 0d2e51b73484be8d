/*
 * Static helpers that read and write order-product rows through the content resolver at
 * OrderproductProvider.CONTENT_URI, building one OrderProduct from each cursor row. Id lookups
 * append the id to the base URI, and list lookups pass the caller's selection and sort order
 * through unchanged. Deleting runs in a fixed order: first the transactions tied to the
 * order-product, then a stock recalculation for each product those transactions named, and last
 * the order-product row itself.
 */
package ch.huber.storagemanager.helper.tables;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import ch.huber.storagemanager.database.models.OrderProduct;
import ch.huber.storagemanager.database.models.Product;
import ch.huber.storagemanager.database.models.Transaction;
import ch.huber.storagemanager.helper.product.ProductStockHelper;
import ch.huber.storagemanager.provider.OrderproductProvider;

import java.util.ArrayList;
import java.util.List;

public class DBOrderProduct
{
    /**
     * Returns the URI the provider hands back for the new row; getContentValues on the model
     * supplies every column written.
     */
    public static Uri insert(Context context, OrderProduct e)
    {
        ContentResolver cr = context.getContentResolver();

        return cr.insert(OrderproductProvider.CONTENT_URI, e.getContentValues());
    }

    /**
     * Targets the row by e.getId(), so e must carry an id from an earlier insert or query; the
     * result is the row count the provider reports as changed.
     */
    public static int update(Context context, OrderProduct e)
    {
        ContentResolver cr = context.getContentResolver();
        Uri uri = ContentUris.withAppendedId(OrderproductProvider.CONTENT_URI, e.getId());

        return cr.update(uri, e.getContentValues(), null, null);
    }

    public static OrderProduct querySingle(Context context, long id)
    {
        ContentResolver cr = context.getContentResolver();
        Uri uri = ContentUris.withAppendedId(OrderproductProvider.CONTENT_URI, id);
        OrderProduct e = null;

        Cursor c = cr.query(uri, null, null, null, null);
        c.moveToFirst();

        // The break makes this loop run at most once, so it acts as an if. On an empty cursor,
        // moveToFirst lands on no row, isAfterLast is true, and null is returned.
        while (c.isAfterLast() == false)
        {
            e = new OrderProduct(c);
            break;
        }

        c.close();

        return e;
    }

    /**
     * Uses the same first-row logic against the whole table with the caller's where clause; when
     * several rows match, order decides which one is returned.
     */
    public static OrderProduct querySingle(Context context, String where, String[] args, String order)
    {
        ContentResolver cr = context.getContentResolver();
        Uri uri = OrderproductProvider.CONTENT_URI;
        OrderProduct e = null;

        Cursor c = cr.query(uri, null, where, args, order);
        c.moveToFirst();

        while (c.isAfterLast() == false)
        {
            e = new OrderProduct(c);
            break;
        }

        c.close();

        return e;
    }

    public static List<OrderProduct> query(Context context, String selection, String[] whereSelectionArgs, String orderBy)
    {
        List<OrderProduct> re = new ArrayList<OrderProduct>();
        ContentResolver cr = context.getContentResolver();

        Cursor c = cr.query(OrderproductProvider.CONTENT_URI, null, selection, whereSelectionArgs, orderBy);
        c.moveToFirst();

        // Walks every row from first to last, so an empty result gives an empty list, not null.
        while (c.isAfterLast() == false)
        {
            re.add(new OrderProduct(c));
            c.moveToNext();
        }

        c.close();

        return re;
    }

    /**
     * Dependencies go first so that no transaction still points at this row when the row is
     * removed.
     */
    public static int delete(Context context, OrderProduct orderProduct)
    {
        deleteDependencies(context, orderProduct);

        return delete(context, orderProduct.getId());
    }

    private static int delete(Context context, long orderProductId)
    {
        Log.d("DB", "OrderProduct deleted (id=" + orderProductId + ")");

        ContentResolver cr = context.getContentResolver();
        Uri uri = ContentUris.withAppendedId(OrderproductProvider.CONTENT_URI, orderProductId);

        return cr.delete(uri, null, null);
    }

    /**
     * Each transaction linked through the orderproduct column is deleted, and then its product is
     * reloaded. If that product still exists, its stock is recalculated so the removed movement no
     * longer counts. A product id with no row is skipped.
     */
    private static void deleteDependencies(Context context, OrderProduct orderProduct)
    {
        // delete dependencies
        List<Transaction> transactionsToDelete = DBTransaction.query(context, "orderproduct=?", new String[]{String.valueOf(orderProduct.getId())}, null);
        for (Transaction t : transactionsToDelete)
        {
            DBTransaction.delete(context, t);
            // recalc
            Product product = DBProduct.querySingle(context, t.getProduct());
            if(product != null)
            {
                ProductStockHelper.calculate(context, product);
            }
        }
    }
}
