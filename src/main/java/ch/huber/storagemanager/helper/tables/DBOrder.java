/*
 * Reads and writes order rows through the order content provider, and has the largest delete
 * cascade of the table helpers. Removing an order first deletes its order products. It then
 * deletes its transactions and recalculates stock for each affected product. It also clears the
 * order link on an offer that points to it, and only then deletes the order row. Queries and
 * updates use the same Cursor and ContentValues pattern as the other DB helpers.
 */
package ch.huber.storagemanager.helper.tables;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import ch.huber.storagemanager.database.models.Offer;
import ch.huber.storagemanager.database.models.Order;
import ch.huber.storagemanager.database.models.OrderProduct;
import ch.huber.storagemanager.database.models.Product;
import ch.huber.storagemanager.database.models.Transaction;
import ch.huber.storagemanager.helper.product.ProductStockHelper;
import ch.huber.storagemanager.provider.OrderProvider;

import java.util.ArrayList;
import java.util.List;

public class DBOrder {

    public static Uri insert(Context context, Order order) {
        ContentResolver contentResolver = context.getContentResolver();
        ContentValues values = order.getContentValues();
        return contentResolver.insert(OrderProvider.CONTENT_URI, values);
    }

    public static int update(Context context, Order order) {
        ContentResolver contentResolver = context.getContentResolver();
        ContentValues values = order.getContentValues();
        // Returns the number of rows changed for the order's id.
        return contentResolver.update(ContentUris.withAppendedId(OrderProvider.CONTENT_URI, order.getId()), values, null, null);
    }

    /**
     * Returns null when no order has this id.
     */
    public static Order querySingle(Context context, long id) {
        ContentResolver contentResolver = context.getContentResolver();
        Cursor cursor = contentResolver.query(ContentUris.withAppendedId(OrderProvider.CONTENT_URI, id), null, null, null, null);

        Order order = null;
        cursor.moveToFirst();
        if (!cursor.isAfterLast()) {
            order = new Order(cursor);
        }
        cursor.close();
        return order;
    }

    public static Order querySingle(Context context, String whereClause, String[] whereArgs, String orderBy) {
        ContentResolver contentResolver = context.getContentResolver();
        Cursor cursor = contentResolver.query(OrderProvider.CONTENT_URI, null, whereClause, whereArgs, orderBy);

        Order order = null;
        cursor.moveToFirst();
        if (!cursor.isAfterLast()) {
            order = new Order(cursor);
        }
        cursor.close();
        return order;
    }

    public static List<Order> query(Context context, String whereClause, String[] whereArgs, String orderBy) {
        List<Order> orders = new ArrayList<>();
        ContentResolver contentResolver = context.getContentResolver();
        Cursor cursor = contentResolver.query(OrderProvider.CONTENT_URI, null, whereClause, whereArgs, orderBy);

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            Order order = new Order(cursor);
            orders.add(order);
            cursor.moveToNext();
        }
        cursor.close();
        return orders;
    }

    /**
     * A null order returns -1 instead of a row count, and nothing is deleted.
     */
    public static int delete(Context context, Order order) {
        if (order != null) {
            DBOrder.deleteDependencies(context, order);
            return DBOrder.delete(context, order.getId());
        } else {
            return -1;
        }
    }

    private static int delete(Context context, long id) {
        Log.d("DB", "Order deleted (id=" + id + ")");
        return context.getContentResolver().delete(ContentUris.withAppendedId(OrderProvider.CONTENT_URI, id), null, null);
    }

    /**
     * Order products and transactions link to the order through the order_nr column, and offers
     * link through order_id.
     */
    private static void deleteDependencies(Context context, Order order) {
        // Order products
        List<OrderProduct> orderProductList = DBOrderProduct.query(context, "order_nr=?",
                new String[]{String.valueOf(order.getId())}, null);
        for (OrderProduct orderProduct : orderProductList) {
            DBOrderProduct.delete(context, orderProduct);
        }

        // Transactions
        List<Transaction> transactionList = DBTransaction.query(context, "order_nr=?",
                new String[]{String.valueOf(order.getId())}, null);
        for (Transaction transaction : transactionList) {
            // The transaction is deleted before the stock recalculation, so
            // ProductStockHelper.calculate replays history without it. A product whose row is gone
            // is skipped. A product with several transactions in this order is recalculated once
            // per transaction.
            DBTransaction.delete(context, transaction);

            Product product = DBProduct.querySingle(context, transaction.getProduct());
            if (product != null) {
                ProductStockHelper.calculate(context, product);
            }
        }

        // Offer order id
        Offer offer = DBOffer.querySingle(context, "order_id=?",
                new String[]{String.valueOf(order.getId())}, null);
        // querySingle returned only the first offer with this order_id. Setting it to 0 keeps the
        // offer but removes the link.
        if (offer != null) {
            offer.setOrderId(0);
            DBOffer.update(context, offer);
        }
    }
}
