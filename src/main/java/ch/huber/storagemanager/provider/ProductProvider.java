/*
 * Serves the "products" table to content resolvers through a collection URI and an item URI that
 * ends in a numeric id. Each of delete, insert, query and update runs the URI through the shared
 * static matcher and chooses a WHERE clause from the result. It then executes the statement
 * against the database from DatabaseOpenHelper.getInstance. After each write, notifyChange is sent
 * on the request URI, and cursors from query listen on their own request URI, so the two meet when
 * the URIs match. Insert handles only the collection form, and a URI outside both patterns causes
 * IllegalArgumentException.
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

public class ProductProvider extends ContentProvider {
    /**
     * This authority, together with "/products", makes up CONTENT_URI, which clients use directly
     * for the whole table or with "/id" appended for one row.
     */
    private static final String AUTHORITY = "ch.huber.storagemanager.free.provider.product";
    private static final String PRODUCT_TABLE = "products";
    public static final Uri CONTENT_URI = Uri.parse("content://"+ AUTHORITY + "/" + PRODUCT_TABLE);

    /**
     * sUriMatcher returns one of these two codes for a recognised URI and UriMatcher.NO_MATCH
     * otherwise; every switch below relies on that.
     */
    private static final int PRODUCTS = 1;
    private static final int PRODUCT_ID = 2;
    private static final UriMatcher sUriMatcher;

    static {
        sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        sUriMatcher.addURI(AUTHORITY, PRODUCT_TABLE, PRODUCTS);
        // "#" matches only an all-digit segment, so idStr in the PRODUCT_ID branches is always a
        // number.
        sUriMatcher.addURI(AUTHORITY, PRODUCT_TABLE + "/#", PRODUCT_ID);
    }

    /**
     * Key column compared with the id taken from an item URI.
     */
    public static final String ID ="_id";

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = DatabaseOpenHelper.getInstance(getContext()).getWritableDatabase();
        int delCount;
        switch(sUriMatcher.match(uri)){
            case PRODUCTS:
                // A null or empty selection deletes every product row.
                delCount = db.delete(PRODUCT_TABLE, selection, selectionArgs);
                break;
            case PRODUCT_ID:
                String idStr = uri.getLastPathSegment();
                // The id restricts the statement to one row, and a non-empty selection is appended
                // as "AND (...)" so it can only exclude that row. For example, ".../products/9"
                // plus "z=?" gives "_id=9 AND (z=?)".
                String where = ID +"=" +idStr;
                if(!TextUtils.isEmpty(selection)){
                    where += " AND (" + selection + ")";
                    delCount = db.delete(PRODUCT_TABLE, where, selectionArgs);
                }else {
                    // Args are skipped here, because "_id=9" alone has nothing to bind.
                    delCount = db.delete(PRODUCT_TABLE, where, null);
                }
                break;
            default:
                throw new  IllegalArgumentException("Unknown URI: " + uri);
        }
        // Fired after the delete whatever its count, so cursors registered on this URI can reload.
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
            case PRODUCTS:
                id = db.insert(PRODUCT_TABLE, null, values);
                break;
            default:
                // Item URIs are not accepted for insert; only ".../products" itself reaches
                // db.insert.
                throw new  IllegalArgumentException("Unknown URI: " + uri);
        }

        getContext().getContentResolver().notifyChange(uri, null);
        // Item URI under CONTENT_URI, e.g. id 12 gives ".../products/12"; a failed
        // insert returns -1 and gives ".../products/-1".
        return Uri.withAppendedPath(CONTENT_URI, String.valueOf(id));
    }

    @Override
    public boolean onCreate() {
        // No initialisation happens here; the helper singleton supplies the database on each call.
        return false;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        queryBuilder.setTables(PRODUCT_TABLE);
        switch (sUriMatcher.match(uri)) {
            case PRODUCTS:
                break;
            case PRODUCT_ID:
                String idStr = uri.getLastPathSegment();
                // The builder places this id filter before the caller's selection and joins them
                // with AND, so extra filters and sortOrder still apply.
                queryBuilder.appendWhere(ID + "=" + idStr);
                break;
            default:
                throw new  IllegalArgumentException("Unknown URI: " + uri);
        }

        SQLiteDatabase db = DatabaseOpenHelper.getInstance(getContext()).getReadableDatabase();
        // With no grouping or having clause, the result is the matching rows in sortOrder, or in
        // SQLite's own order when sortOrder is null.
        Cursor cursor = queryBuilder.query(db, projection, selection, selectionArgs, null, null, sortOrder);
        // Lets observers of this cursor hear the notifyChange calls that the write methods send on
        // the same URI.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        SQLiteDatabase db = DatabaseOpenHelper.getInstance(getContext()).getWritableDatabase();
        int updateCount = 0;

        switch(sUriMatcher.match(uri)){
            case PRODUCTS:
                // A null or empty selection updates every product row.
                updateCount = db.update(PRODUCT_TABLE, values, selection, selectionArgs);
                break;
            case PRODUCT_ID:
                String idStr = uri.getLastPathSegment();
                // Built in the same way as in delete, so an update through an item URI touches at
                // most the one row with that id.
                String where = ID + "="+ idStr;
                if(!TextUtils.isEmpty(selection)){
                    where += " AND (" + selection + ")";
                    updateCount = db.update(PRODUCT_TABLE, values, where, selectionArgs);
                }else {
                    updateCount = db.update(PRODUCT_TABLE, values, where, null);
                }
                break;
            default:
                throw new  IllegalArgumentException("Unknown URI: " + uri);
        }

        // Always notifies the request URI, even when nothing was changed.
        getContext().getContentResolver().notifyChange(uri, null);
        return updateCount;
    }
}
