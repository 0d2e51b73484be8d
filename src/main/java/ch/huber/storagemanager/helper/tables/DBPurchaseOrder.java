/*
 * Static helpers for purchase-order rows at PurchaseorderProvider.CONTENT_URI. Deleting a purchase
 * order runs a two-stage cascade before removing its row. First, each of its purchase-order
 * products is deleted through DBPurchaseOrderProduct.delete, which clears their own transactions
 * and recalculates stock. Then any transactions linked to the purchase order directly are deleted,
 * again with a stock recalculation. DBProduct uses this delete when a product that appears on a
 * purchase order is removed.
 */
package ch.huber.storagemanager.helper.tables;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import ch.huber.storagemanager.database.models.Product;
import ch.huber.storagemanager.database.models.PurchaseOrder;
import ch.huber.storagemanager.database.models.PurchaseOrderProduct;
import ch.huber.storagemanager.database.models.Transaction;
import ch.huber.storagemanager.helper.product.ProductStockHelper;
import ch.huber.storagemanager.provider.PurchaseorderProvider;

import java.util.ArrayList;
import java.util.List;

public class DBPurchaseOrder
{
    /**
     * Returns the URI the provider assigns to the new row, built from getContentValues.
     */
    public static Uri insert(Context context, PurchaseOrder e)
    {
        ContentResolver cr = context.getContentResolver();

        return cr.insert(PurchaseorderProvider.CONTENT_URI, e.getContentValues());
    }

    /**
     * Addresses the row by e.getId() and returns the number of rows the provider reports as
     * changed.
     */
    public static int update(Context context, PurchaseOrder e)
    {
        ContentResolver cr = context.getContentResolver();
        Uri uri = ContentUris.withAppendedId(PurchaseorderProvider.CONTENT_URI, e.getId());

        return cr.update(uri, e.getContentValues(), null, null);
    }

    /**
     * The break limits this to the first row; an id with no row returns null.
     */
    public static PurchaseOrder querySingle(Context context, long id)
    {
        ContentResolver cr = context.getContentResolver();
        Uri uri = ContentUris.withAppendedId(PurchaseorderProvider.CONTENT_URI, id);
        PurchaseOrder e = null;

        Cursor c = cr.query(uri, null, null, null, null);
        c.moveToFirst();

        while (c.isAfterLast() == false)
        {
            e = new PurchaseOrder(c);
            break;
        }

        c.close();

        return e;
    }

    /**
     * Filtered single lookup; when several rows match, the order argument decides which one is
     * returned, and no match gives null.
     */
    public static PurchaseOrder querySingle(Context context, String where, String[] args, String order)
    {
        ContentResolver cr = context.getContentResolver();
        Uri uri = PurchaseorderProvider.CONTENT_URI;
        PurchaseOrder e = null;

        Cursor c = cr.query(uri, null, where, args, order);
        c.moveToFirst();

        while (c.isAfterLast() == false)
        {
            e = new PurchaseOrder(c);
            break;
        }

        c.close();

        return e;
    }

    public static List<PurchaseOrder> query(Context context, String selection, String[] whereSelectionArgs, String orderBy)
    {
        List<PurchaseOrder> re = new ArrayList<PurchaseOrder>();
        ContentResolver cr = context.getContentResolver();

        Cursor c = cr.query(PurchaseorderProvider.CONTENT_URI, null, selection, whereSelectionArgs, orderBy);
        c.moveToFirst();

        // Reads every row in cursor order into the list; an empty result stays an empty list.
        while (c.isAfterLast() == false)
        {
            re.add(new PurchaseOrder(c));
            c.moveToNext();
        }

        c.close();

        return re;
    }

    /**
     * Dependencies go first so that neither lines nor transactions still reference the purchase
     * order when its row is deleted.
     */
    public static int delete(Context context, PurchaseOrder purchaseOrder)
    {
        deleteDependencies(context, purchaseOrder);

        return delete(context, purchaseOrder.getId());
    }

    private static int delete(Context context, long purchaseOrderId)
    {
        Log.d("DB", "PurchaseOrder deleted (id=" + purchaseOrderId + ")");

        ContentResolver cr = context.getContentResolver();
        Uri uri = ContentUris.withAppendedId(PurchaseorderProvider.CONTENT_URI, purchaseOrderId);

        return cr.delete(uri, null, null);
    }

    private static void deleteDependencies(Context context, PurchaseOrder purchaseOrder)
    {
        // fix foreign key constraint dependencies
        // Purchase Order Product
        List<PurchaseOrderProduct> purchaseOrderProductsToDelete = DBPurchaseOrderProduct.query(context, "purchaseorder_nr=?", new String[]{String.valueOf(purchaseOrder.getId())}, null);
        // Lines are matched on purchaseorder_nr. Each goes through the public delete, so its
        // transactions and stock figures are handled too.
        for (PurchaseOrderProduct purchaseOrderProduct : purchaseOrderProductsToDelete)
        {
            // delete purchase order product
            DBPurchaseOrderProduct.delete(context, purchaseOrderProduct);
        }

        // Transactions
        List<Transaction> transactionsToDelete = DBTransaction.query(context, "purchaseorder_nr=?", new String[]{String.valueOf(purchaseOrder.getId())}, null);
        // This second pass catches transactions tied directly to the purchase order by
        // purchaseorder_nr. A transaction already deleted in the line loop is not found again,
        // because this query runs afterwards. The stock of each named product is recalculated, and
        // missing products are skipped.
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
