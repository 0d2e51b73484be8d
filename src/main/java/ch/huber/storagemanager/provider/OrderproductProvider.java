/*
 * Maps content URIs onto the "order_products" table, with one URI for the whole table and that URI
 * plus a numeric id for a single row. Every operation first classifies the URI with the static
 * matcher, which is built once when the class loads and shared by all instances. It then combines
 * an "_id=" filter with the caller's selection where an id is present, and runs the statement on
 * the database from DatabaseOpenHelper.getInstance. Writes announce themselves with notifyChange
 * on the request URI, and query registers the same URI on its cursor. Unmatched URIs, and item
 * URIs passed to insert, end in IllegalArgumentException.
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

public class OrderproductProvider extends ContentProvider {
    private static final String AUTHORITY = "ch.huber.storagemanager.free.provider.orderproduct";
    private static final String ORDERPRODUCT_TABLE = "order_products";
    public static final Uri CONTENT_URI = Uri.parse("content://"+ AUTHORITY + "/" + ORDERPRODUCT_TABLE);

    /**
     * These are the match results used by every switch below; UriMatcher.NO_MATCH, given to
     * unknown URIs, falls through to the default branches.
     */
    private static final int ORDERPRODUCTS = 1;
    private static final int ORDERPRODUCT_ID = 2;
    private static final UriMatcher sUriMatcher;

    static {
        sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        sUriMatcher.addURI(AUTHORITY, ORDERPRODUCT_TABLE, ORDERPRODUCTS);
        // "#" matches only an all-digit segment, so idStr in the ORDERPRODUCT_ID branches is always
        // a number.
        sUriMatcher.addURI(AUTHORITY, ORDERPRODUCT_TABLE + "/#", ORDERPRODUCT_ID);
    }

    /**
     * Name of the key column used to select one row from an item URI.
     */
    public static final String ID ="_id";

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = DatabaseOpenHelper.getInstance(getContext()).getWritableDatabase();
        int delCount;
        switch(sUriMatcher.match(uri)){
            case ORDERPRODUCTS:
                // A null or empty selection deletes every order product row.
                delCount = db.delete(ORDERPRODUCT_TABLE, selection, selectionArgs);
                break;
            case ORDERPRODUCT_ID:
                String idStr = uri.getLastPathSegment();
                // For example, ".../order_products/4" with selection "y>?" and args {"2"} yields
                // "_id=4 AND (y>?)" bound to "2". Row 4 is removed only if it also passes the
                // selection.
                String where = ID +"=" +idStr;
                if(!TextUtils.isEmpty(selection)){
                    where += " AND (" + selection + ")";
                    delCount = db.delete(ORDERPRODUCT_TABLE, where, selectionArgs);
                }else {
                    // The bare id clause has no "?" placeholders, so no arguments are passed.
                    delCount = db.delete(ORDERPRODUCT_TABLE, where, null);
                }
                break;
            default:
                // Reached by any URI outside the two registered patterns, such as a different
                // table name or a non-numeric id segment.
                throw new  IllegalArgumentException("Unknown URI: " + uri);
        }
        // Runs after either delete branch, even when delCount is 0, so that observing cursors
        // refresh.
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
            case ORDERPRODUCTS:
                id = db.insert(ORDERPRODUCT_TABLE, null, values);
                break;
            // Only the collection URI can insert; an item URI is rejected here, before the
            // database is touched.
            default:
                throw new  IllegalArgumentException("Unknown URI: " + uri);
        }

        getContext().getContentResolver().notifyChange(uri, null);
        // Item URI under CONTENT_URI, e.g. id 12 gives ".../order_products/12"; a failed
        // insert returns -1 and gives ".../order_products/-1".
        return Uri.withAppendedPath(CONTENT_URI, String.valueOf(id));
    }

    @Override
    public boolean onCreate() {
        // No work happens at creation, because each call obtains the database from the helper on
        // demand.
        return false;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        queryBuilder.setTables(ORDERPRODUCT_TABLE);
        switch (sUriMatcher.match(uri)) {
            case ORDERPRODUCTS:
                break;
            case ORDERPRODUCT_ID:
                String idStr = uri.getLastPathSegment();
                // The builder keeps this clause apart from the caller's selection and joins them
                // with AND, so filters and sort order still apply inside the single row.
                queryBuilder.appendWhere(ID + "=" + idStr);
                break;
            default:
                throw new  IllegalArgumentException("Unknown URI: " + uri);
        }

        SQLiteDatabase db = DatabaseOpenHelper.getInstance(getContext()).getReadableDatabase();
        // Group-by and having are null, so the cursor holds each matching row once, ordered by
        // sortOrder, or in the order SQLite chooses when sortOrder is null.
        Cursor cursor = queryBuilder.query(db, projection, selection, selectionArgs, null, null, sortOrder);
        // Registers the request URI so that later notifyChange calls on it reach this cursor's
        // observers.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        SQLiteDatabase db = DatabaseOpenHelper.getInstance(getContext()).getWritableDatabase();
        int updateCount = 0;

        switch(sUriMatcher.match(uri)){
            case ORDERPRODUCTS:
                // A null or empty selection updates every order product row.
                updateCount = db.update(ORDERPRODUCT_TABLE, values, selection, selectionArgs);
                break;
            case ORDERPRODUCT_ID:
                String idStr = uri.getLastPathSegment();
                // Same clause as in delete: the id filter always applies, and the selection with
                // its args is added only when it is non-empty.
                String where = ID + "="+ idStr;
                if(!TextUtils.isEmpty(selection)){
                    where += " AND (" + selection + ")";
                    updateCount = db.update(ORDERPRODUCT_TABLE, values, where, selectionArgs);
                }else {
                    updateCount = db.update(ORDERPRODUCT_TABLE, values, where, null);
                }
                break;
            default:
                throw new  IllegalArgumentException("Unknown URI: " + uri);
        }

        // Notifies the URI as given, the collection URI or an item URI, whatever the count.
        getContext().getContentResolver().notifyChange(uri, null);
        return updateCount;
    }
}
