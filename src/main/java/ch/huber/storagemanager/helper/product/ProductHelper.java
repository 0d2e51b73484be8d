/*
 * Turns product records and their storage links into display text, and answers stock and image
 * questions for the UI. Lookups go through the DB table helpers, either by id or by a where clause
 * on productId or storageAreaId. The text methods chain these lookups, for example from a product
 * to its storage-area links, then to each area and its storage. Stock text takes the current
 * quantity from ProductStockHelper, and images are read from files located through FileHandler.
 */
package ch.huber.storagemanager.helper.product;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import ch.huber.storagemanager.R;
import ch.huber.storagemanager.database.StorageTable;
import ch.huber.storagemanager.database.models.Product;
import ch.huber.storagemanager.database.models.ProductCategory;
import ch.huber.storagemanager.database.models.ProductStorageArea;
import ch.huber.storagemanager.database.models.Storage;
import ch.huber.storagemanager.database.models.StorageArea;
import ch.huber.storagemanager.filehandler.FileHandler;
import ch.huber.storagemanager.helper.formats.FormatHelper;
import ch.huber.storagemanager.helper.intents.IntentHelper;
import ch.huber.storagemanager.helper.tables.DBProduct;
import ch.huber.storagemanager.helper.tables.DBProductCategory;
import ch.huber.storagemanager.helper.tables.DBProductStorageArea;
import ch.huber.storagemanager.helper.tables.DBStorage;
import ch.huber.storagemanager.helper.tables.DBStorageArea;
import ch.huber.storagemanager.settings.Settings;

import java.io.File;
import java.util.List;

public class ProductHelper {

    /**
     * Returns an empty string when the product's category id matches no category row.
     */
    public static String getCategoryAsText(Context context, Product product) {
        ProductCategory category = DBProductCategory.querySingle(context, product.getCategory());
        if (category != null) {
            return category.getTitle();
        } else {
            return "";
        }
    }

    public static List<ProductStorageArea> getProductStorageAreas(Context context, Product product) {
        return DBProductStorageArea.query(context, "productId=?", new String[]{String.valueOf(product.getId())}, null);
    }

    public static List<ProductStorageArea> getProductStorageAreas(Context context, StorageArea storageArea) {
        return DBProductStorageArea.query(context, "storageAreaId=?", new String[]{String.valueOf(storageArea.getId())}, null);
    }

    /**
     * Returns the first link row for this product and area, or null if the product has no link to
     * that area.
     */
    public static ProductStorageArea getProductStorageArea(Context context, Product product, StorageArea storageArea) {
        return DBProductStorageArea.querySingle(context, "productId = ? AND storageAreaId = ?", new String[]{String.valueOf(product.getId()), String.valueOf(storageArea.getId())}, null);
    }

    /**
     * Requires the linked storage area and its storage to exist. With at most one storage record,
     * the storage name is left out, giving e.g. "Shelf A". With two or more it becomes "Cellar /
     * Shelf A".
     */
    public static String getProductStorageAreaAsText(Context context, ProductStorageArea productStorageArea) {
        StorageArea storageArea = DBStorageArea.querySingle(context, productStorageArea.getStorageAreaId());
        Storage storage = DBStorage.querySingle(context, storageArea.getStorageId());

        StorageTable storageTable = new StorageTable(context);
        if (storageTable.countRecords() <= 1) {
            return storageArea.getName();
        } else {
            return storage.getName() + " / " + storageArea.getName();
        }
    }

    /**
     * Applies the same naming rule as getProductStorageAreaAsText, starting from an area that is
     * already loaded.
     */
    public static String getStorageAreaAsText(Context context, StorageArea storageArea) {
        Storage storage = DBStorage.querySingle(context, storageArea.getStorageId());

        StorageTable storageTable = new StorageTable(context);
        if (storageTable.countRecords() <= 1) {
            return storageArea.getName();
        } else {
            return storage.getName() + " / " + storageArea.getName();
        }
    }

    /**
     * Zero links give "", and one link gives that area's text. More links give a count, e.g. three
     * links give "3 " followed by the storageareas string.
     */
    public static String getProductStorageAreasAsText(Context context, Product product) {
        List<ProductStorageArea> productStorageAreas = ProductHelper.getProductStorageAreas(context, product);
        if (productStorageAreas.size() == 0) {
            return "";
        } else if (productStorageAreas.size() == 1) {
            return getProductStorageAreaAsText(context, productStorageAreas.get(0));
        } else {
            return productStorageAreas.size() + " " + context.getString(R.string.storageareas);
        }
    }

    public static String getProductStorageAreaStockAsText(Context context, ProductStorageArea productStorageArea) {
        // The quantity is recomputed from transactions, not read from the product. The unit is
        // appended only if the product row still exists.
        String quantity = FormatHelper.getFormattedQuantity(context, ProductStockHelper.get(context, productStorageArea));
        Product product = DBProduct.querySingle(context, productStorageArea.getProductId());
        if (product != null) {
            return quantity + " " + product.getUnit();
        }
        return quantity;
    }

    /**
     * With the exclude-zero setting on, a product with stock 0 and minimum 0 gives no warning.
     * Otherwise the check is inclusive, so stock 5 with minimum 5 counts as reached.
     */
    public static boolean isMinStockReached(Context context, Product product) {
        if (Settings.isMinStockWarningExcludeZeroValues(context) && product.getStock() == 0 && product.getMinStockLevel() == 0) {
            return false;
        } else {
            return product.getStock() <= product.getMinStockLevel();
        }
    }

    /**
     * Returns null when external storage is unavailable, the product is null, it has no thumbnail
     * file, or BitmapFactory cannot decode the file.
     */
    public static Bitmap getImageThumb(Context context, Product product) {
        Bitmap myBitmap = null;
        if (FileHandler.isExternalStorageAvailable(context) && product != null) {
            File imgFileThumb = product.getPictureThumb(context);

            if (imgFileThumb != null) {
                myBitmap = BitmapFactory.decodeFile(imgFileThumb.getAbsolutePath());
            }
        }

        return myBitmap;
    }

    public static boolean openImageLarge(Context context, Product product) {
        File imgFileLarge = new File(FileHandler.getProductImageLargeDirectory(context), product.getPictureFileName());
        // An empty file name would make the File point at the directory itself, which exists, so
        // the second check is needed. Returns the result of the open-file intent, or false when
        // there is no image.
        if (imgFileLarge.exists() && !product.getPictureFileName().isEmpty()) {
            Uri uri = Uri.fromFile(imgFileLarge);
            return IntentHelper.launchOpenFileIntent(context, uri);
        }

        return false;
    }
}
