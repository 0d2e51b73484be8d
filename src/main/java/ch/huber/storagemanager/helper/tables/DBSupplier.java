/*
 * Static create, read, update and delete helpers for suppliers, routed through the supplier
 * content provider. Each helper converts Supplier models to ContentValues on writes and back from
 * cursor rows on reads. Id-based calls append the supplier id to the provider URI; condition-based
 * reads pass the caller's selection, arguments and order unchanged. Deleting a supplier first
 * deletes its purchase orders and rewrites its transactions, and only then removes the supplier
 * row.
 */
package ch.huber.storagemanager.helper.tables;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import ch.huber.storagemanager.database.models.PurchaseOrder;
import ch.huber.storagemanager.database.models.Supplier;
import ch.huber.storagemanager.database.models.Transaction;
import ch.huber.storagemanager.provider.SupplierProvider;

import java.util.ArrayList;
import java.util.List;

public class DBSupplier {
    /**
     * Returns the URI the provider reports for the inserted row.
     */
    public static Uri insert(Context context, Supplier supplier) {
        return context.getContentResolver().insert(SupplierProvider.CONTENT_URI, supplier.getContentValues());
    }

    public static int update(Context context, Supplier supplier) {
        // Addresses the row by supplier.getId(), so the supplier must have been loaded or inserted
        // first.
        return context.getContentResolver().update(
                ContentUris.withAppendedId(SupplierProvider.CONTENT_URI, supplier.getId()),
                supplier.getContentValues(),
                null,
                null);
    }

    public static Supplier querySingle(Context context, long id) {
        Cursor c = context.getContentResolver().query(
                ContentUris.withAppendedId(SupplierProvider.CONTENT_URI, id),
                null,
                null,
                null,
                null);

        Supplier supplier;
        // With no matching row, isAfterLast is true right after moveToFirst and the method returns
        // null.
        c.moveToFirst();
        if (!c.isAfterLast()) {
            supplier = new Supplier(c);
        } else {
            supplier = null;
        }
        c.close();
        return supplier;
    }

    public static Supplier querySingle(Context context, String condition, String[] args, String order) {
        Cursor c = context.getContentResolver().query(
                SupplierProvider.CONTENT_URI,
                null,
                condition,
                args,
                order);

        Supplier supplier;
        // Only the first row under the given sort order is used, so pass an order when several
        // suppliers can match.
        c.moveToFirst();
        if (!c.isAfterLast()) {
            supplier = new Supplier(c);
        } else {
            supplier = null;
        }
        c.close();
        return supplier;
    }

    public static List<Supplier> query(Context context, String condition, String[] args, String order) {
        List<Supplier> suppliers = new ArrayList<>();
        Cursor c = context.getContentResolver().query(
                SupplierProvider.CONTENT_URI,
                null,
                condition,
                args,
                order);
        c.moveToFirst();
        // Builds one Supplier per row in cursor order; no rows gives an empty list.
        while (!c.isAfterLast()) {
            suppliers.add(new Supplier(c));
            c.moveToNext();
        }
        c.close();
        return suppliers;
    }

    public static int delete(Context context, Supplier supplier) {
        // First delete dependencies of this supplier
        deleteDependencies(context, supplier);
        // Then, delete the supplier itself
        return delete(context, supplier.getId());
    }

    private static int delete(Context context, long id){
        // The log line is written before the provider call and does not reflect how many rows were
        // removed.
        Log.d("DB", "Supplier deleted (id="+id+")");
        return context.getContentResolver().delete(
                ContentUris.withAppendedId(SupplierProvider.CONTENT_URI, id),
                null,
                null);
    }

    private static void deleteDependencies(Context context, Supplier supplier) {
        // Purchase orders that name this supplier are deleted one by one through
        // DBPurchaseOrder.delete.
        String purchaseOrderSelection = "supplier=?";
        String[] purchaseOrderSelectionArgs = { String.valueOf(supplier.getId()) };
        List<PurchaseOrder> purchaseOrders = DBPurchaseOrder.query(context, purchaseOrderSelection, purchaseOrderSelectionArgs, null);
        for (PurchaseOrder purchaseOrder : purchaseOrders) {
            DBPurchaseOrder.delete(context, purchaseOrder);
        }

        String transactionSelection = "supplier=?";
        String[] transactionSelectionArgs = { String.valueOf(supplier.getId()) };
        List<Transaction> transactions = DBTransaction.query(context, transactionSelection, transactionSelectionArgs, null);
        for (Transaction transaction : transactions) {
            // Transactions are kept rather than deleted; their supplier field is overwritten with
            // 0 and each is written back by id.
            transaction.setSupplier(0L);
            DBTransaction.update(context, transaction);
        }
    }
}
