/*
 * Reads and writes company rows through the company content provider. Each method gets the
 * ContentResolver from the given context and builds either the collection URI or an item URI with
 * the id appended. It then converts between Company objects and ContentValues or Cursor rows.
 * Deleting first clears dependent data and then removes the row itself.
 */
package ch.huber.storagemanager.helper.tables;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import ch.huber.storagemanager.database.models.Company;
import ch.huber.storagemanager.provider.CompanyProvider;

import java.util.ArrayList;
import java.util.List;

public class DBCompany {

    public static Uri insert(Context context, Company company) {
        ContentResolver contentResolver = context.getContentResolver();
        ContentValues values = company.getContentValues();
        return contentResolver.insert(CompanyProvider.CONTENT_URI, values);
    }

    public static int update(Context context, Company company) {
        ContentResolver contentResolver = context.getContentResolver();
        ContentValues values = company.getContentValues();
        // The row is addressed by appending the company id to the content URI, so the provider's
        // item path selects the record. Returns the number of rows changed.
        return contentResolver.update(ContentUris.withAppendedId(CompanyProvider.CONTENT_URI, company.getId()), values, null, null);
    }

    public static Company querySingle(Context context, long id) {
        ContentResolver contentResolver = context.getContentResolver();
        Cursor cursor = contentResolver.query(ContentUris.withAppendedId(CompanyProvider.CONTENT_URI, id), null, null, null, null);

        Company company = null;
        // moveToFirst on an empty cursor leaves it after the last row, so the isAfterLast check
        // yields null when no company has this id. The cursor is closed before returning.
        cursor.moveToFirst();
        if (!cursor.isAfterLast()) {
            company = new Company(cursor);
        }
        cursor.close();
        return company;
    }

    public static Company querySingle(Context context, String whereClause, String[] whereArgs, String orderBy) {
        ContentResolver contentResolver = context.getContentResolver();
        Cursor cursor = contentResolver.query(CompanyProvider.CONTENT_URI, null, whereClause, whereArgs, orderBy);

        Company company = null;
        cursor.moveToFirst();
        if (!cursor.isAfterLast()) {
            company = new Company(cursor);
        }
        cursor.close();
        return company;
    }

    /**
     * Returns one Company per row, in the order given by orderBy. Returns an empty list when
     * nothing matches.
     */
    public static List<Company> query(Context context, String whereClause, String[] whereArgs, String orderBy) {
        List<Company> companies = new ArrayList<>();
        ContentResolver contentResolver = context.getContentResolver();
        Cursor cursor = contentResolver.query(CompanyProvider.CONTENT_URI, null, whereClause, whereArgs, orderBy);

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            Company company = new Company(cursor);
            companies.add(company);
            cursor.moveToNext();
        }
        cursor.close();
        return companies;
    }

    /**
     * Dependencies are cleared before the row is removed. Returns the count the provider reports
     * as deleted.
     */
    public static int delete(Context context, Company company) {
        DBCompany.deleteDependencies(context, company);
        return DBCompany.delete(context, company.getId());
    }

    private static int delete(Context context, long id) {
        Log.d("DB", "Company deleted (id=" + id + ")");
        return context.getContentResolver().delete(ContentUris.withAppendedId(CompanyProvider.CONTENT_URI, id), null, null);
    }

    /**
     * Has no body, so deleting a company changes no other table.
     */
    private static void deleteDependencies(Context context, Company company) {

    }
}
