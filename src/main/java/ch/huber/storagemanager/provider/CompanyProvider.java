/*
 * Exposes the company table of the app database through a ContentProvider at CONTENT_URI. A
 * UriMatcher sorts each incoming URI into either the whole-table form or the form ending in a
 * numeric row id; any other URI throws IllegalArgumentException. Each operation fetches the
 * database from the DatabaseOpenHelper singleton on every call. Each write that matches a URI then
 * calls notifyChange on that URI, and query registers its cursor on the URI it received, so
 * cursors are told of changes made through the same URI. insert accepts only the whole-table form.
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

public class CompanyProvider extends ContentProvider {
    private static final String AUTHORITY = "ch.huber.storagemanager.free.provider.company";
    private static final String COMPANY_TABLE = "company";
    public static final Uri CONTENT_URI = Uri.parse("content://"+ AUTHORITY + "/" + COMPANY_TABLE);

    private static final int COMPANIES = 1;
    private static final int COMPANY_ID = 2;
    /**
     * Maps ".../company" to COMPANIES and ".../company/<digits>" to COMPANY_ID. The # wildcard
     * matches only a numeric segment, so ".../company/abc" returns NO_MATCH and falls to the
     * default branches.
     */
    private static final UriMatcher sUriMatcher;

    static {
        sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        sUriMatcher.addURI(AUTHORITY, COMPANY_TABLE, COMPANIES);
        sUriMatcher.addURI(AUTHORITY, COMPANY_TABLE + "/#", COMPANY_ID);
    }

    /**
     * Column names of the company table, used by callers to build projections and ContentValues;
     * ID uses _id, the column name Android's CursorAdapter requires.
     */
    public static final String ID ="_id";
    public static final String COMPANY_NAME = "company_name";
    public static final String ADDRESS_ADDITION = "address_addition";
    public static final String FISCAL_CODE = "fiscal_code";
    public static final String STREET = "street";
    public static final String ZIP_CODE = "zip";
    public static final String CITY = "city";
    public static final String COUNTRY = "country";
    public static final String PHONE_1 = "phone1";
    public static final String PHONE_2 = "phone2";
    public static final String FAX = "fax";
    public static final String EMAIL = "email";
    public static final String WEBSITE = "website";
    public static final String TAX_NR = "tax_vat_mwst_nr";
    public static final String LOGO_FILE_NAME = "logo_file_name";
    public static final String REFERENCE = "reference";
    public static final String BANK_NAME = "bank_name";
    public static final String ACCOUNT_HOLDER = "accountHolder";
    public static final String ACCOUNT_NUMBER = "accountNumber";
    public static final String BRANCH_CODE = "branchCode";
    public static final String IBAN_CODE = "iban_code";
    public static final String BIC_CODE = "bic_code";

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = DatabaseOpenHelper.getInstance(getContext()).getWritableDatabase();
        int delCount;
        switch(sUriMatcher.match(uri)){
            case COMPANIES:
                delCount = db.delete(COMPANY_TABLE, selection, selectionArgs);
                break;
            case COMPANY_ID:
                String idStr = uri.getLastPathSegment();
                String where = ID +"=" +idStr;
                // A caller's selection is wrapped in parentheses. With ".../company/7" and "city=?
                // OR zip=?" the clause reads "_id=7 AND (city=? OR zip=?)", so the OR cannot reach
                // rows other than 7. selectionArgs are passed only together with a selection,
                // because the id part holds no placeholders.
                if(!TextUtils.isEmpty(selection)){
                    where += " AND (" + selection + ")";
                    delCount = db.delete(COMPANY_TABLE, where, selectionArgs);
                }else {
                    delCount = db.delete(COMPANY_TABLE, where, null);
                }
                break;
            default:
                throw new  IllegalArgumentException("Unknown URI: " + uri);
        }
        // Reached only after a matched delete, even when zero rows were removed; unknown URIs have
        // already thrown.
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
        // Only the whole-table URI is accepted; inserting at an item URI such as ".../company/7"
        // throws.
        switch (sUriMatcher.match(uri)) {
            case COMPANIES:
                id = db.insert(COMPANY_TABLE, null, values);
                break;
            default:
                throw new  IllegalArgumentException("Unknown URI: " + uri);
        }

        getContext().getContentResolver().notifyChange(uri, null);
        // Item URI under CONTENT_URI, e.g. id 7 gives ".../company/7"; a failed
        // insert returns -1 and gives ".../company/-1".
        return Uri.withAppendedPath(CONTENT_URI, String.valueOf(id));
    }

    @Override
    public boolean onCreate() {
        return false;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        queryBuilder.setTables(COMPANY_TABLE);
        switch (sUriMatcher.match(uri)) {
            case COMPANIES:
                break;
            case COMPANY_ID:
                String idStr = uri.getLastPathSegment();
                // The id condition goes into the builder's own where clause, which
                // SQLiteQueryBuilder ANDs with the caller's selection, so both limits apply.
                queryBuilder.appendWhere(ID + "=" + idStr);
                break;
            default:
                throw new  IllegalArgumentException("Unknown URI: " + uri);
        }

        SQLiteDatabase db = DatabaseOpenHelper.getInstance(getContext()).getReadableDatabase();
        Cursor cursor = queryBuilder.query(db, projection, selection, selectionArgs, null, null, sortOrder);
        // Registers the cursor for the URI it was built from, so a later notifyChange on that same
        // URI from delete, insert or update marks the cursor as changed.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        SQLiteDatabase db = DatabaseOpenHelper.getInstance(getContext()).getWritableDatabase();
        int updateCount = 0;

        switch(sUriMatcher.match(uri)){
            case COMPANIES:
                updateCount = db.update(COMPANY_TABLE, values, selection, selectionArgs);
                break;
            case COMPANY_ID:
                String idStr = uri.getLastPathSegment();
                String where = ID + "="+ idStr;
                // Combines the clauses the same way delete does: "_id=<id> AND (selection)" with
                // the caller's selectionArgs, or the bare id clause with null args when selection
                // is empty or null.
                if(!TextUtils.isEmpty(selection)){
                    where += " AND (" + selection + ")";
                    updateCount = db.update(COMPANY_TABLE, values, where, selectionArgs);
                }else {
                    updateCount = db.update(COMPANY_TABLE, values, where, null);
                }
                break;
            default:
                throw new  IllegalArgumentException("Unknown URI: " + uri);
        }

        // Notifies on the URI exactly as given, in item or table form, even if no row was changed.
        getContext().getContentResolver().notifyChange(uri, null);
        return updateCount;
    }
}
