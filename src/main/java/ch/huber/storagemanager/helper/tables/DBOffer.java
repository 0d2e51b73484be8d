/*
 * Reads and writes offer rows through the offer content provider. Single and list queries map
 * Cursor rows to Offer objects, returning null or an empty list when nothing matches. Insert and
 * update convert the offer to ContentValues. Deleting an offer first deletes each of its offer
 * products through DBOfferProduct, then the offer row.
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
import ch.huber.storagemanager.database.models.OfferProduct;
import ch.huber.storagemanager.provider.OfferProvider;

import java.util.ArrayList;
import java.util.List;

public class DBOffer {

    public static Uri insert(Context context, Offer offer) {
        ContentResolver contentResolver = context.getContentResolver();
        ContentValues values = offer.getContentValues();
        return contentResolver.insert(OfferProvider.CONTENT_URI, values);
    }

    public static int update(Context context, Offer offer) {
        ContentResolver contentResolver = context.getContentResolver();
        ContentValues values = offer.getContentValues();
        // Targets the row by appending the offer id to the URI. Returns the number of rows
        // changed.
        return contentResolver.update(ContentUris.withAppendedId(OfferProvider.CONTENT_URI, offer.getId()), values, null, null);
    }

    /**
     * Returns null when no offer has this id. The cursor is closed in both cases.
     */
    public static Offer querySingle(Context context, long id) {
        ContentResolver contentResolver = context.getContentResolver();
        Cursor cursor = contentResolver.query(ContentUris.withAppendedId(OfferProvider.CONTENT_URI, id), null, null, null, null);

        Offer offer = null;
        cursor.moveToFirst();
        if (!cursor.isAfterLast()) {
            offer = new Offer(cursor);
        }
        cursor.close();
        return offer;
    }

    /**
     * Uses the caller's filter and order, and reads only the first row of the result.
     */
    public static Offer querySingle(Context context, String whereClause, String[] whereArgs, String orderBy) {
        ContentResolver contentResolver = context.getContentResolver();
        Cursor cursor = contentResolver.query(OfferProvider.CONTENT_URI, null, whereClause, whereArgs, orderBy);

        Offer offer = null;
        cursor.moveToFirst();
        if (!cursor.isAfterLast()) {
            offer = new Offer(cursor);
        }
        cursor.close();
        return offer;
    }

    public static List<Offer> query(Context context, String whereClause, String[] whereArgs, String orderBy) {
        List<Offer> offers = new ArrayList<>();
        ContentResolver contentResolver = context.getContentResolver();
        Cursor cursor = contentResolver.query(OfferProvider.CONTENT_URI, null, whereClause, whereArgs, orderBy);

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            Offer offer = new Offer(cursor);
            offers.add(offer);
            cursor.moveToNext();
        }
        cursor.close();
        return offers;
    }

    /**
     * Returns the provider's count of deleted offer rows. Offer products are removed before that.
     */
    public static int delete(Context context, Offer offer) {
        DBOffer.deleteDependencies(context, offer);
        return DBOffer.delete(context, offer.getId());
    }

    private static int delete(Context context, long id) {
        Log.d("DB", "Offer deleted (id=" + id + ")");
        return context.getContentResolver().delete(ContentUris.withAppendedId(OfferProvider.CONTENT_URI, id), null, null);
    }

    private static void deleteDependencies(Context context, Offer offer) {
        // Delete Offer Products
        List<OfferProduct> offerProductList = DBOfferProduct.query(context, "offer=?", new String[]{String.valueOf(offer.getId())}, null);
        // Offer products reference their offer through the offer column. Each is deleted one at a
        // time, so DBOfferProduct's own delete steps run.
        for (OfferProduct product : offerProductList) {
            DBOfferProduct.delete(context, product);
        }
    }
}
