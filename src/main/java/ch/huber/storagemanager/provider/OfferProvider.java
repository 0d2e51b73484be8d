/*
 * Serves rows of the offers table to ContentResolver callers. The static UriMatcher decides
 * whether a call targets the whole table or one row by numeric id, and any other URI throws
 * IllegalArgumentException. delete and update narrow an item URI to "_id=<id>" and AND any caller
 * selection onto it, query adds the same id limit through the builder, and insert works only on
 * the table URI. All four operations take the database from the DatabaseOpenHelper singleton. Each
 * matched write calls notifyChange on its URI, and the cursor returned by query watches the URI it
 * was given.
 */
package ch.huber.storagemanager.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import ch.huber.storagemanager.database.DatabaseOpenHelper;

public class OfferProvider extends ContentProvider {
    private static final String AUTHORITY = "ch.huber.storagemanager.free.provider.offer";
    private static final String OFFER_TABLE = "offers";
    public static final Uri CONTENT_URI = Uri.parse("content://"+ AUTHORITY + "/" + OFFER_TABLE);

    private static final int OFFERS = 1;
    private static final int OFFER_ID = 2;
    /**
     * OFFERS covers ".../offers" and OFFER_ID covers ".../offers/<digits>"; any other path, such
     * as ".../offers/3/items", yields NO_MATCH.
     */
    private static final UriMatcher sUriMatcher;

    static {
        sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        sUriMatcher.addURI(AUTHORITY, OFFER_TABLE, OFFERS);
        sUriMatcher.addURI(AUTHORITY, OFFER_TABLE + "/#", OFFER_ID);
    }

    public static final String ID ="_id";
    public static final String OFFER_NR = "offer_number";
    public static final String ARCHIVE = "archive";
    /**
     * This is a column name string, "customer", not a match code; OFFER_ID above is the int code
     * for item URIs.
     */
    public static final String CUSTOMER_ID = "customer";
    /**
     * The customer name and address columns sit on the offer row itself, so queries here read them
     * without touching the customers table.
     */
    public static final String CUSTOMER_NAME = "customerName";
    public static final String CUSTOMER_ADDRESS_ADDITION = "customerAddressAddition";
    public static final String CUSTOMER_STREET = "customerStreet";
    public static final String CUSTOMER_ZIP = "customerZip";
    public static final String CUSTOMER_CITY = "customerCity";
    public static final String CUSTOMER_COUNTRY = "customerCountry";
    public static final String DATE = "date";
    public static final String NOTE = "note";
    public static final String CURRENCY = "currency";
    public static final String SUBTOTAL = "subtotal";
    public static final String TAX = "tax";
    public static final String TOTAL = "total";
    public static final String DELIVERY = "delivery";
    public static final String DELIVERY_COST = "delivery_cost";
    public static final String ORDER_ID = "order_id";

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = DatabaseOpenHelper.getInstance(getContext()).getWritableDatabase();
        int delCount;
        switch(sUriMatcher.match(uri)){
            case OFFERS:
                delCount = db.delete(OFFER_TABLE, selection, selectionArgs);
                break;
            case OFFER_ID:
                String idStr = uri.getLastPathSegment();
                String where = ID +"=" +idStr;
                // For ".../offers/3" the base clause is "_id=3", and a caller filter such as
                // "archive=0" turns it into "_id=3 AND (archive=0)". The parentheses keep any OR
                // in that filter bound to row 3.
                if(!TextUtils.isEmpty(selection)){
                    where += " AND (" + selection + ")";
                    delCount = db.delete(OFFER_TABLE, where, selectionArgs);
                }else {
                    delCount = db.delete(OFFER_TABLE, where, null);
                }
                break;
            default:
                throw new  IllegalArgumentException("Unknown URI: " + uri);
        }
        // Sent for the exact URI passed in, in table or item form, and only after that URI
        // matched.
        getContext().getContentResolver().notifyChange(uri, null);
        return delCount;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        SQLiteDatabase db = DatabaseOpenHelper.getInstance(getContext()).getWritableDatabase();
        long id;
        switch (sUriMatcher.match(uri)) {
            case OFFERS:
                // With null as the null-column hack, an empty ContentValues cannot be inserted,
                // and the call returns -1.
                id = db.insert(OFFER_TABLE, null, values);
                break;
            default:
                throw new  IllegalArgumentException("Unknown URI: " + uri);
        }

        getContext().getContentResolver().notifyChange(uri, null);
        // Item URI under CONTENT_URI, e.g. id 3 gives ".../offers/3"; a failed
        // insert returns -1 and gives ".../offers/-1".
        return Uri.withAppendedPath(CONTENT_URI, String.valueOf(id));
    }

    @Override
    public boolean onCreate() {
        return false;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        queryBuilder.setTables(OFFER_TABLE);
        switch (sUriMatcher.match(uri)) {
            case OFFERS:
                break;
            case OFFER_ID:
                String idStr = uri.getLastPathSegment();
                // The id restriction is set with appendWhere, which leaves selection and
                // selectionArgs to the caller; the builder ANDs the two.
                queryBuilder.appendWhere(ID + "=" + idStr);
                break;
            default:
                throw new  IllegalArgumentException("Unknown URI: " + uri);
        }

        SQLiteDatabase db = DatabaseOpenHelper.getInstance(getContext()).getReadableDatabase();
        Cursor cursor = queryBuilder.query(db, projection, selection, selectionArgs, null, null, sortOrder);
        // Ties the cursor to uri, so a notifyChange on the same URI from this provider's writes
        // reaches it.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        SQLiteDatabase db = DatabaseOpenHelper.getInstance(getContext()).getWritableDatabase();
        int updateCount = 0;

        switch(sUriMatcher.match(uri)){
            case OFFERS:
                updateCount = db.update(OFFER_TABLE, values, selection, selectionArgs);
                break;
            case OFFER_ID:
                String idStr = uri.getLastPathSegment();
                String where = ID + "="+ idStr;
                // Mirrors delete: a non-empty selection gives "_id=<id> AND (selection)" with the
                // caller's args; otherwise the id clause is used alone with null args.
                if(!TextUtils.isEmpty(selection)){
                    where += " AND (" + selection + ")";
                    updateCount = db.update(OFFER_TABLE, values, where, selectionArgs);
                }else {
                    updateCount = db.update(OFFER_TABLE, values, where, null);
                }
                break;
            default:
                throw new  IllegalArgumentException("Unknown URI: " + uri);
        }

        getContext().getContentResolver().notifyChange(uri, null);
        // The count comes from SQLiteDatabase.update and is returned after the change notification
        // has gone out.
        return updateCount;
    }
}
