/*
 * Static create, read, update and delete helpers for transactions, built on the transaction
 * content provider. Models become ContentValues for writes, and cursor rows become Transaction
 * objects on reads. Id-based calls append the transaction id to the provider URI, and
 * condition-based reads pass selection, arguments and order through. Deletion goes through a
 * dependency hook that currently does nothing before the row is removed.
 */
package ch.huber.storagemanager.helper.tables;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import ch.huber.storagemanager.database.models.Transaction;
import ch.huber.storagemanager.provider.TransactionProvider;

import java.util.ArrayList;
import java.util.List;

public class DBTransaction {
    /**
     * Returns the URI the provider gives for the new row.
     */
    public static Uri insert(Context context, Transaction t) {
        return context.getContentResolver().insert(TransactionProvider.CONTENT_URI, t.getContentValues());
    }

    public static int update(Context context, Transaction t) {
        // The row is chosen by t.getId(), so an unsaved transaction has no row to match.
        return context.getContentResolver().update(
                ContentUris.withAppendedId(TransactionProvider.CONTENT_URI, t.getId()),
                t.getContentValues(),
                null,
                null);
    }

    public static Transaction querySingle(Context context, long id) {
        Cursor c = context.getContentResolver().query(
                ContentUris.withAppendedId(TransactionProvider.CONTENT_URI, id),
                null,
                null,
                null,
                null);

        Transaction t;
        // An empty cursor leaves isAfterLast true, so an unknown id returns null.
        c.moveToFirst();
        if (!c.isAfterLast()) {
            t = new Transaction(c);
        } else {
            t = null;
        }
        c.close();
        return t;
    }

    public static Transaction querySingle(Context context, String condition, String[] args, String order) {
        Cursor c = context.getContentResolver().query(
                TransactionProvider.CONTENT_URI,
                null,
                condition,
                args,
                order);

        Transaction t;
        // Takes the first row under the supplied order and ignores any later ones; no match
        // returns null.
        c.moveToFirst();
        if (!c.isAfterLast()) {
            t = new Transaction(c);
        } else {
            t = null;
        }
        c.close();
        return t;
    }

    public static List<Transaction> query(Context context, String condition, String[] args, String order) {
        List<Transaction> transactions = new ArrayList<>();
        Cursor c = context.getContentResolver().query(
                TransactionProvider.CONTENT_URI,
                null,
                condition,
                args,
                order);
        c.moveToFirst();
        // Every row becomes one Transaction, in cursor order; an empty result gives an empty list.
        while (!c.isAfterLast()) {
            transactions.add(new Transaction(c));
            c.moveToNext();
        }
        // The cursor is closed before returning because the models have already been built from
        // it.
        c.close();
        return transactions;
    }

    public static int delete(Context context, Transaction transaction) {
        // Runs the dependency hook before the row delete, the same order the other table helpers
        // use.
        deleteDependencies(context, transaction);
        return delete(context, transaction.getId());
    }

    private static int delete(Context context, long id){
        // Logged before the provider call, so the message does not show whether a row was removed.
        Log.d("DB", "Transaction deleted (id="+id+")");
        return context.getContentResolver().delete(
                ContentUris.withAppendedId(TransactionProvider.CONTENT_URI, id),
                null,
                null);
    }

    /**
     * Kept so that delete has the same two-step shape as the other helpers; any future cleanup of
     * dependent rows belongs here.
     */
    private static void deleteDependencies(Context context, Transaction transaction) {
        // Nothing to do
    }
}
