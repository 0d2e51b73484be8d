/*
 * Reads a product CSV through a content URI and saves each data row as a new or updated product,
 * with one database transaction opened before the file is read and ended after it. startImport
 * skips the header, stores each row in productCsv and calls importProduct. importProduct reads the
 * columns by fixed index through the getters, finds or creates the category and the storage area,
 * matches an existing product by EAN code or, if enabled, by title, validates the values and then
 * inserts or updates the product. It then links the product to its storage area and records a
 * positive stock as an inventory transaction. The first row that fails stops the import with a
 * localized message that carries the reader's line number.
 */
package ch.huber.storagemanager.importexport.import_.csv;

import android.content.Context;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import ch.huber.storagemanager.R;
import ch.huber.storagemanager.database.StorageAreaTable;
import ch.huber.storagemanager.database.StorageTable;
import ch.huber.storagemanager.database.models.Product;
import ch.huber.storagemanager.database.models.ProductCategory;
import ch.huber.storagemanager.database.models.ProductStorageArea;
import ch.huber.storagemanager.database.models.Storage;
import ch.huber.storagemanager.database.models.StorageArea;
import ch.huber.storagemanager.database.models.Transaction;
import ch.huber.storagemanager.helper.formats.FormatHelper;
import ch.huber.storagemanager.helper.product.ProductStockHelper;
import ch.huber.storagemanager.helper.tables.DBProduct;
import ch.huber.storagemanager.helper.tables.DBProductCategory;
import ch.huber.storagemanager.helper.tables.DBProductStorageArea;
import ch.huber.storagemanager.helper.tables.DBStorage;
import ch.huber.storagemanager.helper.tables.DBStorageArea;
import ch.huber.storagemanager.helper.tables.DBTransaction;

import java.io.FileDescriptor;
import java.io.FileReader;
import java.util.List;

import org.supercsv.io.CsvListReader;
import org.supercsv.prefs.CsvPreference;

public class ImportProductsCsv extends ImportCsv {

    /**
     * Holds the current row. The loop in startImport sets it just before each importProduct call,
     * and every getter reads from it, so the getters only give the right values while that row is
     * being imported.
     */
    private List<String> productCsv;

    public ImportProductsCsv(Context context, Uri uri) {
        super(uri, context);
    }

    /**
     * Zero-based column indexes of the CSV layout. The getters for columns up to POS_MINSTOCK
     * throw when the row is too short to hold their column. The getters from POS_STOCK onward
     * return defaults instead. So a row of 11 cells still imports, with stock 0, archive false and
     * empty optional texts.
     */
    private static final int POS_TITLE = 0;
    private static final int POS_DESCRIPTION = 1;
    private static final int POS_EANCODE = 2;
    private static final int POS_UNIT = 3;
    private static final int POS_COLOR = 4;
    private static final int POS_CATEGORY = 5;
    private static final int POS_STORAGE = 6;
    private static final int POS_PURCHASEPRICE = 7;
    private static final int POS_SALEPRICE = 8;
    private static final int POS_TAX = 9;
    private static final int POS_MINSTOCK = 10;
    private static final int POS_STOCK = 11;
    private static final int POS_ARCHIVE = 12;
    private static final int POS_SIZE = 13;
    private static final int POS_ARTICLENR = 14;
    private static final int POS_CUSTOMATTR1 = 15;
    private static final int POS_CUSTOMATTR2 = 16;
    private static final int POS_CUSTOMATTR3 = 17;
    private static final int POS_PICTURENAME = 18;


    /**
     * Imports every data row and returns how many were imported. Any row error is rethrown, so a
     * count is only returned when all rows succeeded. With searchByTitle set, a row whose EAN code
     * matches no product can update a product that has the same title.
     */
    public int startImport(boolean searchByTitle) throws Exception {
        int countSuccess = 0;

        startDBTransaction();
        ParcelFileDescriptor pfd = null;
        FileReader fileReader = null;
        try {
            pfd = context.getContentResolver().openFileDescriptor(uri, "r");
            FileDescriptor fd = pfd.getFileDescriptor();
            fileReader = new FileReader(fd);
            reader = new CsvListReader(fileReader, CsvPreference.STANDARD_PREFERENCE);
            // getHeader(true) reads past the first line so that it is not imported as a product.
            reader.getHeader(true); //skip headline

            // import products
            while ((productCsv = reader.read()) != null) {
                importProduct(searchByTitle);
                countSuccess++;
            }

            // This is reached only when no row threw, so only a complete import marks the
            // transaction successful.
            setDBTransactionSuccessful();

        } catch (Exception e) {
            e.printStackTrace();
            throw e; //pass exception on
        } finally {
            // Each close has its own try block. If opening failed, fileReader or pfd is still null
            // and the NullPointerException is swallowed, so endDBTransaction still runs.
            try {
                fileReader.close();
            } catch (Exception e) {
            }
            try {
                pfd.close();
            } catch (Exception e) {
            }
            endDBTransaction();
        }
        return countSuccess;
    }

    /**
     * Builds one product from productCsv and saves it. The order matters: the category and storage
     * area ids must be resolved before the product is matched and saved. The product must be saved
     * before its id can link it to a storage area and to the inventory transaction.
     */
    private void importProduct(boolean searchByTitle) throws Exception {

        Product product = new Product();
        Transaction transaction = null;
        ProductStorageArea productStorageArea = null;
        product.setTitle(getTitleFromCsv());
        product.setDescription(getDescriptionFromCsv());
        product.setEanCode(getEanCodeFromCsv());
        product.setUnit(getUnitFromCsv());
        product.setColor(getColorFromCsv());

        // category
        ProductCategory category = DBProductCategory.querySingle(context,
                "title=?",
                new String[]{getCategoryFromCsv()}, null);
        // Categories are matched by exact title. An unknown title creates a new category and takes
        // its id from the last segment of the insert URI, so a URI ending in /7 gives category 7.
        if (category != null) {
            product.setCategory(category.getId());
        } else {
            category = new ProductCategory();
            category.setTitle(getCategoryFromCsv());
            Uri insertCategory = DBProductCategory.insert(context, category);
            product.setCategory(Long.parseLong(insertCategory.getLastPathSegment()));
        }

        // 0 means no storage area. It stays 0 when the cell is null, when an empty cell can't be
        // resolved to a single default area, or when a new area is needed but no storage exists.
        product.setStorageArea(0);
        // storage area
        String storageAreaName = getStorageAreaFromCsv();
        if (storageAreaName != null) {
            if (storageAreaName.isEmpty()) {
                // An empty name picks the default area only when exactly one storage and exactly
                // one storage area exist. In that case the unfiltered querySingle can only return
                // that one area.
                if (new StorageTable(context).countRecords() == 1
                        && new StorageAreaTable(context).countRecords() == 1) {
                    // add product always to default storage area
                    // when this is the only storage area available
                    product.setStorageArea(DBStorageArea.querySingle(context, null, null, null).getId());
                }
            } else {
                StorageArea storageArea = DBStorageArea.querySingle(context,
                        "name=?",
                        new String[]{storageAreaName}, null);
                // A name that is not found creates a storage area with that name, placed under
                // whichever storage an unfiltered query returns first.
                if (storageArea != null) {
                    product.setStorageArea(storageArea.getId());
                } else {
                    //add new storage area to first storage
                    Storage storage = DBStorage.querySingle(context, null, null, null);
                    // If there is no storage at all, no area is created and the product keeps area
                    // 0.
                    if (storage != null) {
                        storageArea = new StorageArea();
                        storageArea.setName(storageAreaName);
                        storageArea.setStorageId(storage.getId());
                        Uri insertStorageArea = DBStorageArea.insert(context, storageArea);
                        product.setStorageArea(Long.parseLong(insertStorageArea.getLastPathSegment()));
                    }
                }
            }
        }

        // These numeric getters treat a null cell as 0 and throw, naming the field, on a value
        // that can't be parsed or a missing column.
        product.setPurchasePrice(getPurchasePriceFromCsv());
        product.setSalePrice(getSalePriceFromCsv());
        product.setTax(getTaxFromCsv());
        product.setMinStockLevel(getMinStockLevelFromCsv());
        product.setStock(getStockFromCsv());

        // From here on the getters never throw, so a short row or a bad value gives the default
        // for that field.
        product.setArchive(getArchiveFromCsv());
        product.setSize(getSizeFromCsv());
        product.setArticleNr(getArticleNrFromCsv());
        product.setCustomAttr1(getCustomAttr1FromCsv());
        product.setCustomAttr2(getCustomAttr2FromCsv());
        product.setCustomAttr3(getCustomAttr3FromCsv());
        product.setPictureFileName(getPictureFileNameFromCsv());

        // False exactly when the file gives a positive tax; a missing or zero tax gives true.
        product.setUseDefaultTax(product.getTax() <= 0);

        // product can't be check by ID, we do not know this product at import,
        // so we search by EAN code or Title here
        Product existingProduct = getExistingMatchingProduct(product, searchByTitle);
        // Reusing the matched id turns the save below into an update of that product instead of a
        // new insert.
        if (existingProduct != null) {
            product.setId(existingProduct.getId());
        }

        // Validation runs after the category lookup, so a bad row may already have inserted a new
        // category. The exception still ends the import before the transaction is marked
        // successful.
        validateValues(product);

        // An id above 0 can only come from a matched product. A new product is inserted and then
        // read back by the id in the insert URI, so the later steps work with the stored row and
        // its id.
        if (product.getId() > 0) {
            DBProduct.update(context, product);
        } else {
            Uri insertProduct = DBProduct.insert(context, product);
            product = DBProduct.querySingle(context, Long.parseLong(insertProduct.getLastPathSegment()));
        }

        // add existing product to storageArea (if product exists in devise, just this step is done)
        if (product != null && product.getStorageArea() > 0) {
            // An existing link between this product and this storage area is reused, so importing
            // the same product again does not create a second link.
            productStorageArea = DBProductStorageArea.querySingle(context,
                    "storageAreaId = ? AND productId = ?",
                    new String[]{String.valueOf(product.getStorageArea()), String.valueOf(product.getId())}, null);
            if (productStorageArea == null) {
                productStorageArea = new ProductStorageArea();
                productStorageArea.setProductId(product.getId());
                productStorageArea.setStorageAreaId(product.getStorageArea());
                Uri uri = DBProductStorageArea.insert(context, productStorageArea);
                productStorageArea.setId(Long.parseLong(uri.getLastPathSegment()));
            }
        }

        // Only a stock above 0 together with a storage area link records an inventory transaction.
        // For example, a stock cell of 5 adds one transaction of quantity 5. Every import of such
        // a row adds another transaction, also for products that already existed.
        float stock = getStockFromCsv();
        if (product != null && productStorageArea != null && stock > 0) {
            transaction = new Transaction();
            transaction.setProductStorageArea(productStorageArea.getId());
            transaction.setTimestamp(System.currentTimeMillis());
            transaction.setType(Transaction.TRANSACTION_INVENTORY);
            transaction.setProduct(product.getId());
            transaction.setQuantity(
                    stock);
            DBTransaction.insert(context, transaction);
            // update product stock after transaction
            ProductStockHelper.calculate(context, product);
        }
    }


    /**
     * The EAN code is checked first, and only when it is non-empty; getEanCodeFromCsv never
     * returns null, so isEmpty can be called directly. The title is tried only when there is no
     * EAN match and searchByTitle is set. Returns null when neither matches.
     */
    private Product getExistingMatchingProduct(Product product, boolean searchByTitle) {
        Product existingProduct = null;
        if (!product.getEanCode().isEmpty()) {
            existingProduct = DBProduct.querySingle(context,
                    "ean_code = ?",
                    new String[]{product.getEanCode()}, null);
        }
        if (existingProduct == null && searchByTitle) {
            existingProduct = DBProduct.querySingle(context,
                    "title=?",
                    new String[]{product.getTitle()}, null);
        }
        return existingProduct;
    }

    /**
     * Rejects a null or empty title and a category id of 0 or less. The message includes the
     * reader's current line number.
     */
    private void validateValues(Product product) throws Exception {
        if (product.getTitle() == null || product.getTitle().isEmpty()) {
            throw new Exception(context.getString(R.string.title_cannot_be_empty_line_value,
                    String.valueOf(reader.getLineNumber())
            ));
        }
        if (product.getCategory() <= 0) {
            throw new Exception(context.getString(R.string.category_cannot_be_empty_line_value,
                    String.valueOf(reader.getLineNumber())
            ));
        }
    }

    /**
     * Returns the cell as it is, possibly null; validateValues rejects a missing title later. A
     * row too short for this column makes get throw, which is reported as an invalid title for
     * that line.
     */
    private String getTitleFromCsv() throws Exception {
        try {
            return productCsv.get(POS_TITLE);
        } catch (Exception e) {
            throw new Exception(context.getString(R.string.invalid_title_title_cannot_be_empty_line_value,
                    String.valueOf(reader.getLineNumber())));
        }
    }

    /**
     * This getter and the next three turn a null cell into an empty string, so later code can call
     * string methods on the result. A missing column becomes an exception with the line number.
     */
    private String getDescriptionFromCsv() throws Exception {
        try {
            return (productCsv.get(POS_DESCRIPTION) != null) ? productCsv.get(POS_DESCRIPTION) : "";
        } catch (Exception e) {
            throw new Exception(context.getString(R.string.invalid_description_line_value,
                    String.valueOf(reader.getLineNumber())));
        }
    }

    private String getEanCodeFromCsv() throws Exception {
        try {
            return (productCsv.get(POS_EANCODE) != null) ? productCsv.get(POS_EANCODE) : "";
        } catch (Exception e) {
            throw new Exception(context.getString(R.string.invalid_ean_code_line_value,
                    String.valueOf(reader.getLineNumber())));
        }
    }

    private String getUnitFromCsv() throws Exception {
        try {
            return (productCsv.get(POS_UNIT) != null) ? productCsv.get(POS_UNIT) : "";
        } catch (Exception e) {
            throw new Exception(context.getString(R.string.invalid_unit_line_value,
                    String.valueOf(reader.getLineNumber())));
        }
    }

    private String getColorFromCsv() throws Exception {
        try {
            return (productCsv.get(POS_COLOR) != null) ? productCsv.get(POS_COLOR) : "";
        } catch (Exception e) {
            throw new Exception(context.getString(R.string.invalid_color_line_value,
                    String.valueOf(reader.getLineNumber())));
        }
    }

    /**
     * Returns the cell unchanged, possibly null, so a null category name is passed to the lookup
     * as it is.
     */
    private String getCategoryFromCsv() throws Exception {
        try {
            return productCsv.get(POS_CATEGORY);
        } catch (Exception e) {
            throw new Exception(context.getString(R.string.invalid_category_category_cannot_be_empty_line_value,
                    String.valueOf(reader.getLineNumber())));
        }
    }

    /**
     * Unlike the text getters, this returns null unchanged. importProduct treats null as no
     * storage area and an empty string as the case for the default area.
     */
    private String getStorageAreaFromCsv() throws Exception {
        try {
            return productCsv.get(POS_STORAGE);
        } catch (Exception e) {
            throw new Exception(context.getString(R.string.invalid_storage_line_value,
                    String.valueOf(reader.getLineNumber())));
        }
    }

    /**
     * FormatHelper.parseFloat does the parsing. A null cell gives 0, and a parse failure or a
     * missing column is rethrown with a message for this field.
     */
    private float getPurchasePriceFromCsv() throws Exception {
        try {
            return (productCsv.get(POS_PURCHASEPRICE) != null) ? FormatHelper.parseFloat(productCsv.get(POS_PURCHASEPRICE)) : 0;
        } catch (Exception e) {
            throw new Exception(context.getString(R.string.invalid_purchase_price_line_value,
                    String.valueOf(reader.getLineNumber())));
        }
    }

    private float getSalePriceFromCsv() throws Exception {
        try {
            return (productCsv.get(POS_SALEPRICE) != null) ? FormatHelper.parseFloat(productCsv.get(POS_SALEPRICE)) : 0;
        } catch (Exception e) {
            throw new Exception(context.getString(R.string.invalid_sale_price_line_value,
                    String.valueOf(reader.getLineNumber())));
        }
    }

    private float getTaxFromCsv() throws Exception {
        try {
            return (productCsv.get(POS_TAX) != null) ? FormatHelper.parseFloat(productCsv.get(POS_TAX)) : 0;
        } catch (Exception e) {
            throw new Exception(context.getString(R.string.invalid_tax_line_value,
                    String.valueOf(reader.getLineNumber())));
        }
    }

    /**
     * The error for the minimum stock level uses the message for stock values.
     */
    private float getMinStockLevelFromCsv() throws Exception {
        try {
            return (productCsv.get(POS_MINSTOCK) != null) ? FormatHelper.parseFloat(productCsv.get(POS_MINSTOCK)) : 0;
        } catch (Exception e) {
            throw new Exception(context.getString(R.string.invalid_stock_value_line_value,
                    String.valueOf(reader.getLineNumber())));
        }
    }

    /**
     * Never throws: a missing column or a value that can't be parsed gives 0. importProduct then
     * creates no inventory transaction.
     */
    private float getStockFromCsv() {
        float stock = 0;
        try {
            if(productCsv.get(POS_STOCK) != null) {
                stock = FormatHelper.parseFloat(productCsv.get(POS_STOCK));
            }
        }
        catch (Exception e) {

        }
        return stock;
    }

    /**
     * A missing column also gives false.
     */
    private boolean getArchiveFromCsv() {
        boolean archive = false;
        try{
            if(productCsv.get(POS_ARCHIVE) != null) {
                // The export writes 1 or 0: only an integer above 0 gives true, text gives false.
                archive = Integer.parseInt(productCsv.get(POS_ARCHIVE)) > 0;
            }
        }
        catch (Exception e) {

        }
        return archive;
    }

    /**
     * This getter and the ones after it return an empty string for a null cell, a missing column
     * or any error. Rows that lack these trailing columns therefore still import.
     */
    private String getSizeFromCsv() {
        String size = "";
        try {
            if(productCsv.get(POS_SIZE) != null) {
                size = productCsv.get(POS_SIZE);
            }
        }
        catch (Exception e) {

        }
        return size;
    }

    private String getArticleNrFromCsv() {
        String articleNr = "";
        try {
            if(productCsv.get(POS_ARTICLENR) != null) {
                articleNr = productCsv.get(POS_ARTICLENR);
            }
        }
        catch (Exception e) {

        }
        return articleNr;
    }


    private String getCustomAttr1FromCsv() {
        String customAttr1 = "";
        try {
            if(productCsv.get(POS_CUSTOMATTR1) != null) {
                customAttr1 = productCsv.get(POS_CUSTOMATTR1);
            }
        }
        catch (Exception e) {

        }
        return customAttr1;
    }

    private String getCustomAttr2FromCsv() {
        String customAttr2 = "";
        try {
            if(productCsv.get(POS_CUSTOMATTR2) != null) {
                customAttr2 = productCsv.get(POS_CUSTOMATTR2);
            }
        }
        catch (Exception e) {

        }
        return customAttr2;
    }

    private String getCustomAttr3FromCsv() {
        String customAttr3 = "";
        try {
            if(productCsv.get(POS_CUSTOMATTR3) != null) {
                customAttr3 = productCsv.get(POS_CUSTOMATTR3);
            }
        }
        catch (Exception e) {

        }
        return customAttr3;
    }

    private String getPictureFileNameFromCsv() {
        String pictureFileName = "";
        try {
            if(productCsv.get(POS_PICTURENAME) != null) {
                pictureFileName = productCsv.get(POS_PICTURENAME);
            }
        }
        catch (Exception e) {

        }
        return pictureFileName;
    }
}
