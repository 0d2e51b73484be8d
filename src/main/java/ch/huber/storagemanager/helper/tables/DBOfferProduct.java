/*
 * Reads and writes offer-product rows through OfferproductProvider. Insert and update convert the
 * object to ContentValues, and an item URI built by appending an id addresses a single row.
 * Queries turn each Cursor row into an OfferProduct. Deletion has no dependent data to clear, so
 * it removes just the row.
 */
package ch.huber.storagemanager.helper.tables;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import ch.huber.storagemanager.database.models.OfferProduct;
import ch.huber.storagemanager.provider.OfferproductProvider;

import java.util.ArrayList;
import java.util.List;

public class DBOfferProduct {

    public static Uri insert(Context context, OfferProduct offerProduct) {
        ContentResolver contentResolver = context.getContentResolver();
        ContentValues values = offerProduct.getContentValues();
        return contentResolver.insert(OfferproductProvider.CONTENT_URI, values);
    }

    public static int update(Context context, OfferProduct offerProduct) {
        ContentResolver contentResolver = context.getContentResolver();
        ContentValues values = offerProduct.getContentValues();
        // Returns the number of rows changed for this id.
        return contentResolver.update(ContentUris.withAppendedId(OfferproductProvider.CONTENT_URI, offerProduct.getId()), values, null, null);
    }

    /**
     * Returns null when the cursor is empty, which moveToFirst followed by isAfterLast detects.
     */
    public static OfferProduct querySingle(Context context, long id) {
        ContentResolver contentResolver = context.getContentResolver();
        Cursor cursor = contentResolver.query(ContentUris.withAppendedId(OfferproductProvider.CONTENT_URI, id), null, null, null, null);

        OfferProduct offer = null;
        cursor.moveToFirst();
        if (!cursor.isAfterLast()) {
            offer = new OfferProduct(cursor);
        }
        cursor.close();
        return offer;
    }

    /**
     * Only the first row of the filtered, ordered result is turned into an object.
     */
    public static OfferProduct querySingle(Context context, String whereClause, String[] whereArgs, String orderBy) {
        ContentResolver contentResolver = context.getContentResolver();
        Cursor cursor = contentResolver.query(OfferproductProvider.CONTENT_URI, null, whereClause, whereArgs, orderBy);

        OfferProduct offerProduct = null;
        cursor.moveToFirst();
        if (!cursor.isAfterLast()) {
            offerProduct = new OfferProduct(cursor);
        }
        cursor.close();
        return offerProduct;
    }

    /**
     * Rows are added in cursor order, so orderBy decides the list order. No match gives an empty
     * list.
     */
    public static List<OfferProduct> query(Context context, String whereClause, String[] whereArgs, String orderBy) {
        List<OfferProduct> offerProductList = new ArrayList<>();
        ContentResolver contentResolver = context.getContentResolver();
        Cursor cursor = contentResolver.query(OfferproductProvider.CONTENT_URI, null, whereClause, whereArgs, orderBy);

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            OfferProduct offerProduct = new OfferProduct(cursor);
            offerProductList.add(offerProduct);
            cursor.moveToNext();
        }
        cursor.close();
        return offerProductList;
    }

    /**
     * DBOffer deletes offer products one at a time through this method when it removes an offer.
     */
    public static int delete(Context context, OfferProduct offerProduct) {
        DBOfferProduct.deleteDependencies(context, offerProduct);
        return DBOfferProduct.delete(context, offerProduct.getId());
    }

    private static int delete(Context context, long id) {
        Log.d("DB", "OfferProduct deleted (id=" + id + ")");
        return context.getContentResolver().delete(ContentUris.withAppendedId(OfferproductProvider.CONTENT_URI, id), null, null);
    }

    /**
     * Has no body, so deletion affects only the offer-product row.
     */
    private static void deleteDependencies(Context context, OfferProduct offerProduct) {
    }
}
