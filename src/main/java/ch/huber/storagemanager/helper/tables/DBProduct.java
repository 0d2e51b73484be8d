/*
 * Static helpers that map Product rows to and from ProductProvider.CONTENT_URI, plus the widest
 * delete cascade among these table helpers. Deleting a product first removes every offer, order
 * and purchase order that contains it, then its remaining transactions and storage-area links,
 * then its two picture files, and only then the product row. DBProductCategory and DBStorage call
 * delete for each product they remove, so each of their deletes runs this whole cascade once per
 * product.
 */
package ch.huber.storagemanager.helper.tables;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import ch.huber.storagemanager.database.models.Offer;
import ch.huber.storagemanager.database.models.OfferProduct;
import ch.huber.storagemanager.database.models.Order;
import ch.huber.storagemanager.database.models.OrderProduct;
import ch.huber.storagemanager.database.models.Product;
import ch.huber.storagemanager.database.models.ProductStorageArea;
import ch.huber.storagemanager.database.models.PurchaseOrder;
import ch.huber.storagemanager.database.models.PurchaseOrderProduct;
import ch.huber.storagemanager.database.models.Transaction;
import ch.huber.storagemanager.provider.ProductProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DBProduct
{
    /**
     * The URI returned by the provider identifies the new row; getContentValues supplies the
     * columns.
     */
    public static Uri insert(Context context, Product e)
    {
        ContentResolver cr = context.getContentResolver();

        return cr.insert(ProductProvider.CONTENT_URI, e.getContentValues());
    }

    /**
     * Addresses the row by e.getId() and returns how many rows the provider reports as updated.
     */
    public static int update(Context context, Product e)
    {
        ContentResolver cr = context.getContentResolver();
        Uri uri = ContentUris.withAppendedId(ProductProvider.CONTENT_URI, e.getId());

        return cr.update(uri, e.getContentValues(), null, null);
    }

    /**
     * Loads by appending id to the base URI, and the break stops after the first row. An id with
     * no row returns null, which the recalculation steps in the other helpers check for before
     * using the product.
     */
    public static Product querySingle(Context context, long id)
    {
        ContentResolver cr = context.getContentResolver();
        Uri uri = ContentUris.withAppendedId(ProductProvider.CONTENT_URI, id);
        Product e = null;

        Cursor c = cr.query(uri, null, null, null, null);
        c.moveToFirst();

        while (c.isAfterLast() == false)
        {
            e = new Product(c);
            break;
        }

        c.close();

        return e;
    }

    /**
     * Works like the id lookup but filters with the caller's where clause and args; with several
     * matches, only the first in the given order is returned.
     */
    public static Product querySingle(Context context, String where, String[] args, String order)
    {
        ContentResolver cr = context.getContentResolver();
        Uri uri = ProductProvider.CONTENT_URI;
        Product e = null;

        Cursor c = cr.query(uri, null, where, args, order);
        c.moveToFirst();

        while (c.isAfterLast() == false)
        {
            e = new Product(c);
            break;
        }

        c.close();

        return e;
    }

    public static List<Product> query(Context context, String selection, String[] whereSelectionArgs, String orderBy)
    {
        List<Product> re = new ArrayList<Product>();
        ContentResolver cr = context.getContentResolver();

        Cursor c = cr.query(ProductProvider.CONTENT_URI, null, selection, whereSelectionArgs, orderBy);
        c.moveToFirst();

        // Builds one Product per row in cursor order; no matches gives an empty list.
        while (c.isAfterLast() == false)
        {
            re.add(new Product(c));
            c.moveToNext();
        }

        c.close();

        return re;
    }

    /**
     * Order matters here. Related rows are deleted while the product row still exists, so cascaded
     * stock recalculations that look this product up by id still find it. The picture files are
     * removed next, and the row goes last.
     */
    public static int delete(Context context, Product product)
    {
        deleteDependencies(context, product);
        deleteFileDependencies(context, product);
        return delete(context, product.getId());
    }

    private static int delete(Context context, long productId)
    {
        Log.d("DB", "Product deleted (id=" + productId + ")");

        ContentResolver cr = context.getContentResolver();
        Uri uri = ContentUris.withAppendedId(ProductProvider.CONTENT_URI, productId);


        return cr.delete(uri, null, null);
    }

    private static void deleteDependencies(Context context, Product product)
    {
        // fix foreign key constraint dependencies

        // Offerproducts
        List<OfferProduct> offerProductsToDelete = DBOfferProduct.query(context, "product=?", new String[]{String.valueOf(product.getId())}, null);
        // The whole offer holding this product is deleted, not just the offer line; an offer id
        // without a row is skipped.
        for (OfferProduct offerProduct : offerProductsToDelete)
        {
            // delete offer
            Offer offer = DBOffer.querySingle(context, offerProduct.getOffer());
            if (offer != null)
            {
                DBOffer.delete(context, offer);
            }
        }

        // Orderproducts
        List<OrderProduct> orderProductToDelete = DBOrderProduct.query(context, "product=?", new String[]{String.valueOf(product.getId())}, null);
        // Orders are handled the same way: every order with a line for this product is deleted as
        // a whole.
        for (OrderProduct orderProduct : orderProductToDelete)
        {
            // delete order
            Order order = DBOrder.querySingle(context, orderProduct.getOrder());
            if (order != null)
            {
                DBOrder.delete(context, order);
            }
        }

        // PurchaseOrderProduct
        List<PurchaseOrderProduct> purchaseOrderProductToDelete = DBPurchaseOrderProduct.query(context, "product=?", new String[]{String.valueOf(product.getId())}, null);
        // Purchase orders go through DBPurchaseOrder.delete, which removes their lines and
        // transactions and recalculates stock for each product those transactions named.
        for (PurchaseOrderProduct purchaseOrderProduct : purchaseOrderProductToDelete)
        {
            // delete purchase order
            PurchaseOrder purchaseOrder = DBPurchaseOrder.querySingle(context, purchaseOrderProduct.getPurchaseorder());
            if (purchaseOrder != null)
            {
                DBPurchaseOrder.delete(context, purchaseOrder);
            }
        }

        // Transactions
        List<Transaction> transactionsToDelete = DBTransaction.query(context, "product=?", new String[]{String.valueOf(product.getId())}, null);
        // Transactions that still point at the product after the cascades above are deleted
        // directly, without a stock recalculation, because this product's row is removed next.
        for (Transaction t : transactionsToDelete)
        {
            // delete transaction
            DBTransaction.delete(context, t);
        }

        // Product Storage Area
        List<ProductStorageArea> productStorageAreas = DBProductStorageArea.query(context, "productId=?", new String[]{String.valueOf(product.getId())}, null);
        // Storage-area links are matched on the productId column, unlike the product column used
        // above. Each delete also removes the transactions tied to that link and recalculates
        // stock for their products.
        for (ProductStorageArea psa : productStorageAreas)
        {
            // delete psa
            DBProductStorageArea.delete(context, psa);
        }
    }

    /**
     * The large picture and the thumbnail are each removed only when their File is non-null. The
     * results of File.delete are ignored, so a file that cannot be deleted does not stop the row
     * deletion.
     */
    private static void deleteFileDependencies(Context context, Product product)
    {
        File file = product.getPictureLarge(context);
        if(file != null)
        {
            file.delete();
        }

        File file2 = product.getPictureThumb(context);
        if(file2 != null)
        {
            file2.delete();
        }
    }
}
