/*
 * Static helpers for product-category rows at ProductcategoryProvider.CONTENT_URI, following the
 * same insert, update, query and delete pattern as the other table helpers. Deleting a category
 * deletes every product filed under it through DBProduct.delete before the category row is
 * removed. Each of those deletes in turn removes the product's offers, orders, purchase orders,
 * transactions, storage links and picture files.
 */
package ch.huber.storagemanager.helper.tables;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import ch.huber.storagemanager.database.models.Product;
import ch.huber.storagemanager.database.models.ProductCategory;
import ch.huber.storagemanager.provider.ProductcategoryProvider;

import java.util.ArrayList;
import java.util.List;

public class DBProductCategory
{
    public static Uri insert(Context context, ProductCategory e)
    {
        ContentResolver cr = context.getContentResolver();

        return cr.insert(ProductcategoryProvider.CONTENT_URI, e.getContentValues());
    }

    /**
     * Addresses the row by e.getId(); the return value is the number of rows the provider reports
     * as updated.
     */
    public static int update(Context context, ProductCategory e)
    {
        ContentResolver cr = context.getContentResolver();
        Uri uri = ContentUris.withAppendedId(ProductcategoryProvider.CONTENT_URI, e.getId());

        return cr.update(uri, e.getContentValues(), null, null);
    }

    /**
     * Returns the first row for the id, or null when the cursor is empty, because the break makes
     * the loop act as an if.
     */
    public static ProductCategory querySingle(Context context, long id)
    {
        ContentResolver cr = context.getContentResolver();
        Uri uri = ContentUris.withAppendedId(ProductcategoryProvider.CONTENT_URI, id);
        ProductCategory e = null;

        Cursor c = cr.query(uri, null, null, null, null);
        c.moveToFirst();

        while (c.isAfterLast() == false)
        {
            e = new ProductCategory(c);
            break;
        }

        c.close();

        return e;
    }

    /**
     * In this filtered variant, where and args go to the provider unchanged, and with several
     * matches, order picks the returned row.
     */
    public static ProductCategory querySingle(Context context, String where, String[] args, String order)
    {
        ContentResolver cr = context.getContentResolver();
        Uri uri = ProductcategoryProvider.CONTENT_URI;
        ProductCategory e = null;

        Cursor c = cr.query(uri, null, where, args, order);
        c.moveToFirst();

        while (c.isAfterLast() == false)
        {
            e = new ProductCategory(c);
            break;
        }

        c.close();

        return e;
    }

    public static List<ProductCategory> query(Context context, String selection, String[] whereSelectionArgs, String orderBy)
    {
        List<ProductCategory> re = new ArrayList<ProductCategory>();
        ContentResolver cr = context.getContentResolver();

        Cursor c = cr.query(ProductcategoryProvider.CONTENT_URI, null, selection, whereSelectionArgs, orderBy);
        c.moveToFirst();

        // Collects every row in order; when nothing matches, the result is an empty list.
        while (c.isAfterLast() == false)
        {
            re.add(new ProductCategory(c));
            c.moveToNext();
        }

        c.close();

        return re;
    }

    public static int delete(Context context, ProductCategory productCategory)
    {
        // if there are products with this category, delete them too
        deleteDependencies(context, productCategory);
        // The private id-based delete runs only after all products are gone, so no product is left
        // referring to the removed category.
        return delete(context, productCategory.getId());
    }

    private static int delete(Context context, long productCategoryId)
    {
        Log.d("DB", "ProductCategory deleted (id=" + productCategoryId + ")");

        ContentResolver cr = context.getContentResolver();
        Uri uri = ContentUris.withAppendedId(ProductcategoryProvider.CONTENT_URI, productCategoryId);

        return cr.delete(uri, null, null);
    }

    private static void deleteDependencies(Context context, ProductCategory productCategory)
    {
        // delete all products with this category
        List<Product> productList = DBProduct.query(context, "category=?", new String[]{String.valueOf(productCategory.getId())}, null);

        // Each product runs the full product cascade, so one category delete can also remove
        // orders and offers that merely share a product with it.
        for (Product p : productList)
        {
            DBProduct.delete(context, p);
        }
    }
}
