/*
 * Static helpers for purchase-order-product rows at PurchaseorderproductProvider.CONTENT_URI,
 * reading cursor rows into PurchaseOrderProduct objects. Deleting a line removes every transaction
 * whose purchaseorderproduct column holds the line's id, recalculates the stock of each affected
 * product, and only then deletes the line row. DBPurchaseOrder calls this for each line of a
 * purchase order it deletes, and DBProduct reaches it through that path.
 */
package ch.huber.storagemanager.helper.tables;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import ch.huber.storagemanager.database.models.Product;
import ch.huber.storagemanager.database.models.PurchaseOrderProduct;
import ch.huber.storagemanager.database.models.Transaction;
import ch.huber.storagemanager.helper.product.ProductStockHelper;
import ch.huber.storagemanager.provider.PurchaseorderproductProvider;

import java.util.ArrayList;
import java.util.List;

public class DBPurchaseOrderProduct
{
    /**
     * Returns the URI the provider gives the new row; the columns come from getContentValues.
     */
    public static Uri insert(Context context, PurchaseOrderProduct e)
    {
        ContentResolver cr = context.getContentResolver();

        return cr.insert(PurchaseorderproductProvider.CONTENT_URI, e.getContentValues());
    }

    /**
     * Addresses the row by e.getId(); the return value is the count of rows the provider reports
     * as updated.
     */
    public static int update(Context context, PurchaseOrderProduct e)
    {
        ContentResolver cr = context.getContentResolver();
        Uri uri = ContentUris.withAppendedId(PurchaseorderproductProvider.CONTENT_URI, e.getId());

        return cr.update(uri, e.getContentValues(), null, null);
    }

    /**
     * Reads only the first row because of the break; an id with no row yields null.
     */
    public static PurchaseOrderProduct querySingle(Context context, long id)
    {
        ContentResolver cr = context.getContentResolver();
        Uri uri = ContentUris.withAppendedId(PurchaseorderproductProvider.CONTENT_URI, id);
        PurchaseOrderProduct e = null;

        Cursor c = cr.query(uri, null, null, null, null);
        c.moveToFirst();

        while (c.isAfterLast() == false)
        {
            e = new PurchaseOrderProduct(c);
            break;
        }

        c.close();

        return e;
    }

    /**
     * Same first-row rule over the whole table, filtered by where and args; with several matches,
     * order picks the one returned.
     */
    public static PurchaseOrderProduct querySingle(Context context, String where, String[] args, String order)
    {
        ContentResolver cr = context.getContentResolver();
        Uri uri = PurchaseorderproductProvider.CONTENT_URI;
        PurchaseOrderProduct e = null;

        Cursor c = cr.query(uri, null, where, args, order);
        c.moveToFirst();

        while (c.isAfterLast() == false)
        {
            e = new PurchaseOrderProduct(c);
            break;
        }

        c.close();

        return e;
    }

    public static List<PurchaseOrderProduct> query(Context context, String selection, String[] whereSelectionArgs, String orderBy)
    {
        List<PurchaseOrderProduct> re = new ArrayList<PurchaseOrderProduct>();
        ContentResolver cr = context.getContentResolver();

        Cursor c = cr.query(PurchaseorderproductProvider.CONTENT_URI, null, selection, whereSelectionArgs, orderBy);
        c.moveToFirst();

        // Adds one object per row until the cursor passes the last row; no match gives an empty
        // list.
        while (c.isAfterLast() == false)
        {
            re.add(new PurchaseOrderProduct(c));
            c.moveToNext();
        }

        c.close();

        return re;
    }

    /**
     * Transactions are deleted before the line so that none still references it once the row is
     * removed.
     */
    public static int delete(Context context, PurchaseOrderProduct purchaseOrderProduct)
    {
        deleteDependencies(context, purchaseOrderProduct);

        return delete(context, purchaseOrderProduct.getId());
    }

    private static int delete(Context context, long purchaseOrderProductId)
    {
        Log.d("DB", "PurchaseOrderProduct deleted (id=" + purchaseOrderProductId + ")");

        ContentResolver cr = context.getContentResolver();
        Uri uri = ContentUris.withAppendedId(PurchaseorderproductProvider.CONTENT_URI, purchaseOrderProductId);

        return cr.delete(uri, null, null);
    }

    private static void deleteDependencies(Context context, PurchaseOrderProduct purchaseOrderProduct)
    {
        // fix foreign key constraint dependencies
        // Transactions
        List<Transaction> transactionsToDelete = DBTransaction.query(context, "purchaseorderproduct=?", new String[]{String.valueOf(purchaseOrderProduct.getId())}, null);
        // Each transaction is deleted before its product is reloaded, so the recalculation no
        // longer counts the removed movement. A product id without a row is skipped, and a product
        // named by several transactions is recalculated once for each of them.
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
