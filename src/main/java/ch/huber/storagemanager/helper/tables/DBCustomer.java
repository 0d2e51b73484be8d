/*
 * Reads and writes customer rows through the customer content provider. Insert and update send
 * ContentValues, and queries map Cursor rows to Customer objects. Before a customer row is
 * removed, its orders are deleted and its remaining transactions are detached. As a result, the
 * customer's orders are gone while transactions not tied to those orders remain.
 */
package ch.huber.storagemanager.helper.tables;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import ch.huber.storagemanager.database.models.Customer;
import ch.huber.storagemanager.database.models.Order;
import ch.huber.storagemanager.database.models.Transaction;
import ch.huber.storagemanager.provider.CustomerProvider;

import java.util.ArrayList;
import java.util.List;

public class DBCustomer {

    public static Uri insert(Context context, Customer customer) {
        ContentResolver contentResolver = context.getContentResolver();
        ContentValues values = customer.getContentValues();
        return contentResolver.insert(CustomerProvider.CONTENT_URI, values);
    }

    public static int update(Context context, Customer customer) {
        ContentResolver contentResolver = context.getContentResolver();
        ContentValues values = customer.getContentValues();
        return contentResolver.update(ContentUris.withAppendedId(CustomerProvider.CONTENT_URI, customer.getId()), values, null, null);
    }

    /**
     * Looks the customer up through the item URI for this id. Returns null if the cursor has no
     * row.
     */
    public static Customer querySingle(Context context, long id) {
        ContentResolver contentResolver = context.getContentResolver();
        Cursor cursor = contentResolver.query(ContentUris.withAppendedId(CustomerProvider.CONTENT_URI, id), null, null, null, null);

        Customer customer = null;
        cursor.moveToFirst();
        if (!cursor.isAfterLast()) {
            customer = new Customer(cursor);
        }
        cursor.close();
        return customer;
    }

    /**
     * Reads only the first row of the filtered, ordered result, or returns null.
     */
    public static Customer querySingle(Context context, String whereClause, String[] whereArgs, String orderBy) {
        ContentResolver contentResolver = context.getContentResolver();
        Cursor cursor = contentResolver.query(CustomerProvider.CONTENT_URI, null, whereClause, whereArgs, orderBy);

        Customer customer = null;
        cursor.moveToFirst();
        if (!cursor.isAfterLast()) {
            customer = new Customer(cursor);
        }
        cursor.close();
        return customer;
    }

    /**
     * Collects every matching row into a list, which is empty when nothing matches. The cursor is
     * closed afterwards.
     */
    public static List<Customer> query(Context context, String whereClause, String[] whereArgs, String orderBy) {
        List<Customer> customers = new ArrayList<>();
        ContentResolver contentResolver = context.getContentResolver();
        Cursor cursor = contentResolver.query(CustomerProvider.CONTENT_URI, null, whereClause, whereArgs, orderBy);

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            Customer customer = new Customer(cursor);
            customers.add(customer);
            cursor.moveToNext();
        }
        cursor.close();
        return customers;
    }

    /**
     * Returns the number of customer rows the provider deleted.
     */
    public static int delete(Context context, Customer customer) {
        DBCustomer.deleteDependencies(context, customer);
        return DBCustomer.delete(context, customer.getId());
    }

    private static int delete(Context context, long id) {
        Log.d("DB", "Customer deleted (id=" + id + ")");
        return context.getContentResolver().delete(ContentUris.withAppendedId(CustomerProvider.CONTENT_URI, id), null, null);
    }

    private static void deleteDependencies(Context context, Customer customer) {
        // Orders
        List<Order> orders = DBOrder.query(context, "customer=?", new String[]{String.valueOf(customer.getId())}, null);
        // Each order goes through DBOrder.delete. That call also deletes the order's products and
        // transactions and recalculates stock for the affected products.
        for (Order order : orders) {
            DBOrder.delete(context, order);
        }

        // Transactions
        List<Transaction> transactions = DBTransaction.query(context, "customer=?", new String[]{String.valueOf(customer.getId())}, null);
        // This runs after the orders are gone, so it only finds transactions that were not deleted
        // with an order. Setting customer to 0 keeps them but removes the link.
        for (Transaction transaction : transactions) {
            transaction.setCustomer(0);
            DBTransaction.update(context, transaction);
        }
    }
}
