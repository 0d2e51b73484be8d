/*
 * Reads products from the first sheet of a .xls document and writes each data row into the product
 * tables inside one database transaction. startImport checks that the header does not belong to a
 * customer or supplier sheet and calls importProduct for each row after the header. importProduct
 * resolves the category and storage area by name, creating either when missing, fills the product
 * from fixed columns, matches it to an existing product by EAN code or, when updateByName is set,
 * by title, and then updates or inserts it. Afterwards it links the product to its storage area
 * and records a positive stock value as an inventory transaction.
 */
package ch.huber.storagemanager.importexport.import_.xls;

import android.content.Context;
import android.net.Uri;

import ch.huber.storagemanager.R;
import ch.huber.storagemanager.database.StorageAreaTable;
import ch.huber.storagemanager.database.StorageTable;
import ch.huber.storagemanager.database.models.Product;
import ch.huber.storagemanager.database.models.ProductCategory;
import ch.huber.storagemanager.database.models.ProductStorageArea;
import ch.huber.storagemanager.database.models.Storage;
import ch.huber.storagemanager.database.models.StorageArea;
import ch.huber.storagemanager.database.models.Transaction;
import ch.huber.storagemanager.helper.documents.DocumentsHelper;
import ch.huber.storagemanager.helper.formats.FormatHelper;
import ch.huber.storagemanager.helper.product.ProductStockHelper;
import ch.huber.storagemanager.helper.tables.DBProduct;
import ch.huber.storagemanager.helper.tables.DBProductCategory;
import ch.huber.storagemanager.helper.tables.DBProductStorageArea;
import ch.huber.storagemanager.helper.tables.DBStorage;
import ch.huber.storagemanager.helper.tables.DBStorageArea;
import ch.huber.storagemanager.helper.tables.DBTransaction;

import java.io.InputStream;

import jxl.Sheet;
import jxl.Workbook;

/**
 * Imports Products from a .xls file
 */
public class ImportProductsXls extends ImportXls {

    /**
     * Zero-based column indices; row 0 is the header. Columns from POS_PURCHASEPRICE on are read
     * through helpers that return a default when the cell cannot be read or parsed.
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


    public ImportProductsXls(Context context, Uri uri) {
        super(context, uri);
    }

    /**
     * updateByName lets a row without a matching EAN code update an existing product with the same
     * title instead of inserting a new one. Returns the number of data rows processed; the first
     * failing row rethrows its exception and no count is returned.
     */
    public int startImport(boolean updateByName) throws Exception {
        // Started before the try so that the endDBTransaction in the finally block pairs with it
        // on every exit from the try.
        startDBTransaction();

        InputStream inputStream = null;
        Workbook workbook = null;
        int nrOfImportedProducts = 0;
        try {
            inputStream = DocumentsHelper.getInputStreamFromDocument(context, uri);
            workbook = Workbook.getWorkbook(inputStream, getWorkbookSettings());
            Sheet sheet = workbook.getSheet(0);
            validateFile(sheet);
            // Row 0 is the header, so data starts at index 1.
            for(int i = 1; i < sheet.getRows(); i++) {
                importProduct(sheet, i, updateByName);
                nrOfImportedProducts++;
            }
            // Reached only after every row has been processed without an exception.
            setDBTransactionSuccessful();
        }catch (Exception e) {
            e.printStackTrace();
            throw e;
        }finally {
            // Close failures are swallowed, including a null stream or workbook when opening
            // failed, so endDBTransaction still runs.
            try {
                inputStream.close();
            }catch (Exception e) {
                //ignore
            }
            try {
                workbook.close();
            }catch (Exception e) {
                //ignore
            }
            endDBTransaction();
        }
        return nrOfImportedProducts;
    }

    /**
     * A1 containing the customer-number or supplier-number label means the wrong kind of sheet was
     * chosen; the import stops before any row is processed.
     */
    private void validateFile(Sheet sheet) throws Exception {
        if(sheet.getCell(0, 0).getContents().contains(context.getString(R.string.customer_nr))) {
            throw new Exception(context.getString(R.string.wrong_data) + ": " + context.getString(R.string.customers_found));
        }
        if(sheet.getCell(0, 0).getContents().contains(context.getString(R.string.supplier_nr))) {
            throw new Exception(context.getString(R.string.wrong_data) + ": " + context.getString(R.string.suppliers_found));
        }
    }

    private void importProduct(Sheet sheet, int row, boolean updateByName) throws Exception {
        Product newProduct = new Product();
        newProduct.setTitle(sheet.getCell(POS_TITLE, row).getContents());
        newProduct.setDescription(sheet.getCell(POS_DESCRIPTION, row).getContents());
        newProduct.setEanCode(sheet.getCell(POS_EANCODE, row).getContents());
        newProduct.setUnit(sheet.getCell(POS_UNIT, row).getContents());
        newProduct.setColor(sheet.getCell(POS_COLOR, row).getContents());

        // Categories are matched by exact title; an unknown title, an empty cell included, creates
        // a new category whose id is parsed from the last path segment of the Uri returned by
        // insert. This and the storage-area insert below happen before validateValues runs.
        ProductCategory category = DBProductCategory.querySingle(context, "title=?", new String[] {sheet.getCell(POS_CATEGORY, row).getContents()}, null);
        if(category != null) {
            newProduct.setCategory(category.getId());
        }else {
            category = new ProductCategory();
            category.setTitle(sheet.getCell(POS_CATEGORY, row).getContents());
            category.setId(Long.parseLong(DBProductCategory.insert(context, category).getLastPathSegment()));
            newProduct.setCategory(category.getId());
        }

        String storageName = sheet.getCell(POS_STORAGE, row).getContents();
        // An empty storage cell is resolved only when the database holds exactly one storage and
        // one storage area, so the choice is unambiguous; otherwise the product gets area 0, which
        // later skips the area link and the stock transaction.
        if(storageName.isEmpty()) {
            if(new StorageTable(context).countRecords() == 1 && new StorageAreaTable(context).countRecords() == 1) {
                StorageArea storageArea = DBStorageArea.querySingle(context, null, null, null);
                newProduct.setStorageArea(storageArea.getId());
            }else {
                newProduct.setStorageArea(0);
            }
        }else { //there is a storage name given
            // A named area is looked up by exact name; when none exists, a new area with that name
            // and the number from getNextNumber is created under the storage returned by an
            // unfiltered query, or area 0 is used if there is no storage.
            StorageArea storageArea = DBStorageArea.querySingle(context, "name=?", new String[] {storageName}, null);
            if(storageArea != null) {
                newProduct.setStorageArea(storageArea.getId());
            }else {
                Storage storage = DBStorage.querySingle(context, null, null, null);
                if(storage != null) {
                    StorageArea area = new StorageArea();
                    area.setNr(new StorageAreaTable(context).getNextNumber());
                    area.setName(storageName);
                    area.setStorageId(storage.getId());
                    area.setId(Long.parseLong(DBStorageArea.insert(context, area).getLastPathSegment()));
                    newProduct.setStorageArea(area.getId());
                }else {
                    newProduct.setStorageArea(0);
                }
            }
        }

        newProduct.setPurchasePrice(getPurchasePriceFromXls(sheet, row));
        newProduct.setSalePrice(getSalePriceFromXls(sheet, row));
        newProduct.setTax(getTaxFromXls(sheet, row));
        newProduct.setMinStockLevel(getMinStockFromXls(sheet, row));
        newProduct.setArchive(getArchiveFromXls(sheet, row));
        newProduct.setSize(getSizeFromXls(sheet, row));
        newProduct.setArticleNr(getArticleNrFromXls(sheet, row));
        newProduct.setCustomAttr1(getCustomAttr1FromXls(sheet, row));
        newProduct.setCustomAttr2(getCustomAttr2FromXls(sheet, row));
        newProduct.setCustomAttr3(getCustomAttr3FromXls(sheet, row));
        newProduct.setPictureFileName(getPictureFileNameFromXls(sheet, row));
        // False exactly when the file gives a positive tax; a missing or zero tax gives true.
        newProduct.setUseDefaultTax(newProduct.getTax() <= 0);

        // The EAN code takes precedence over the title; when neither matches, the row is inserted
        // as a new product.
        Product existingProduct = getExistingMatchingProduct(newProduct, updateByName);
        if(existingProduct != null) {
            newProduct.setId(existingProduct.getId());
        }

        // Comes after matching and after the category and area lookups, and before the product
        // write, so a failing row throws before the product itself is stored.
        validateValues(newProduct, row);

        if(newProduct.getId() > 0) {
            DBProduct.update(context, newProduct);
        }else {
            // After an insert the product is re-read by the id taken from the Uri, so newProduct
            // carries its database id for the storage-area link and the transaction below; if that
            // read returns null, both steps are skipped.
            Uri newProductUri = DBProduct.insert(context, newProduct);
            newProduct = DBProduct.querySingle(context, Long.parseLong(newProductUri.getLastPathSegment()));
        }

        ProductStorageArea productStorageArea = null;
        if(newProduct != null) {
            // A storage area of 0 means none was resolved, so no link is made and no stock can be
            // booked.
            if(newProduct.getStorageArea() > 0) {
                // Reuses an existing product/area link, so updating a product does not add a
                // second link to the same area.
                productStorageArea = DBProductStorageArea.querySingle(context, "storageAreaId = ? AND productId = ?",
                        new String[] {String.valueOf(newProduct.getStorageArea()), String.valueOf(newProduct.getId())}, null);
                if(productStorageArea == null) {
                    productStorageArea = new ProductStorageArea();
                    productStorageArea.setProductId(newProduct.getId());
                    productStorageArea.setStorageAreaId(newProduct.getStorageArea());
                    productStorageArea.setId(Long.parseLong(DBProductStorageArea.insert(context, productStorageArea).getLastPathSegment()));
                }
            }
        }

        //if stock is set, then add a transaction
        float stock = getStockFromXls(sheet, row);
        // Zero, negative, missing or unparsable stock books nothing. Each import of a row with
        // positive stock adds another inventory transaction, even when the product already
        // existed.
        if(newProduct != null && productStorageArea != null && stock > 0) {
            Transaction newTransaction = new Transaction();
            newTransaction.setProductStorageArea(productStorageArea.getId());
            newTransaction.setTimestamp(System.currentTimeMillis());
            newTransaction.setType(Transaction.TRANSACTION_INVENTORY);
            newTransaction.setProduct(newProduct.getId());
            newTransaction.setQuantity(stock);
            DBTransaction.insert(context, newTransaction);

            // Passes the product to ProductStockHelper only when a transaction was actually
            // inserted; rows without stock skip the calculation.
            ProductStockHelper.calculate(context, newProduct);
        }
    }

    /**
     * updateByTitle carries startImport's updateByName flag. An empty EAN code is never used for
     * the lookup, so products without a code are not matched to each other by it.
     */
    private Product getExistingMatchingProduct(Product product, boolean updateByTitle) {
        Product existingProduct = null;
        if(!product.getEanCode().isEmpty()) {
            existingProduct = DBProduct.querySingle(context, "ean_code=?", new String[]{product.getEanCode()}, null);
        }

        if(existingProduct == null) {
            if(updateByTitle) {
                existingProduct = DBProduct.querySingle(context, "title=?", new String[]{product.getTitle()}, null);
            }
        }

        return existingProduct;
    }

    private void validateValues(Product product, int row) throws Exception {
        if(product.getTitle().isEmpty()) {
            throw new Exception(context.getString(R.string.title_is_required) + " (" +
                    context.getString(R.string.line_placeholder, String.valueOf(row + 1)) + ")");
        }
        // The category is set by the lookup-or-create step above, so this check only fails if that
        // step left an id of 0 or below.
        if(product.getCategory() <= 0) {
            throw new Exception(context.getString(R.string.category_required) + "(" +
                    context.getString(R.string.line_placeholder, String.valueOf(row + 1)) + ")");
        }
    }

    private float getPurchasePriceFromXls(Sheet sheet, int row) {
        float price = 0;
        try {
            // Falls back to 0 when the cell cannot be read or FormatHelper.parseFloat throws; the
            // other numeric getters below follow the same rule.
            price = FormatHelper.parseFloat(sheet.getCell(POS_PURCHASEPRICE, row).getContents());
        }catch (Exception e) {
            //ignore
        }
        return price;
    }

    private float getSalePriceFromXls(Sheet sheet, int row) {
        float price = 0;
        try {
            price = FormatHelper.parseFloat(sheet.getCell(POS_SALEPRICE, row).getContents());
        }catch (Exception e) {
            //ignore
        }
        return price;
    }

    private float getTaxFromXls(Sheet sheet, int row) {
        float tax = 0;
        try {
            tax = FormatHelper.parseFloat(sheet.getCell(POS_TAX, row).getContents());
        }catch (Exception e) {
            //ignore
        }
        return tax;
    }

    private float getStockFromXls(Sheet sheet, int row) {
        float stock = 0;
        try {
            // Stock is not stored on the product itself; importProduct books a positive value as
            // an inventory transaction.
            stock = FormatHelper.parseFloat(sheet.getCell(POS_STOCK, row).getContents());
        }catch (Exception e) {
            //ignore
        }
        return stock;
    }

    private float getMinStockFromXls(Sheet sheet, int row) {
        float minStock = 0;
        try {
            minStock = FormatHelper.parseFloat(sheet.getCell(POS_MINSTOCK, row).getContents());
        }catch (Exception e) {
            //ignore
        }
        return minStock;
    }

    private boolean getArchiveFromXls(Sheet sheet, int row) {
        boolean archive = false;
        try {
            // Any positive integer marks the product archived: "2" gives true, while "0", empty
            // text or "yes" leaves false.
            int archiveNr = Integer.parseInt(sheet.getCell(POS_ARCHIVE, row).getContents());
            if(archiveNr > 0)
                archive = true;
        }catch (Exception e) {
            //ignore
        }
        return archive;
    }

    private String getSizeFromXls(Sheet sheet, int row) {
        String size = "";
        try {
            // This and the text getters below default to an empty string when the cell cannot be
            // read.
            size = sheet.getCell(POS_SIZE, row).getContents();
        }catch (Exception e) {
            //ignore
        }
        return size;
    }

    private String getArticleNrFromXls(Sheet sheet, int row) {
        String articleNr = "";
        try {
            articleNr = sheet.getCell(POS_ARTICLENR, row).getContents();
        }catch (Exception e) {
            //ignore
        }
        return articleNr;
    }

    private String getCustomAttr1FromXls(Sheet sheet, int row) {
        String attribute1 = "";
        try {
            attribute1 = sheet.getCell(POS_CUSTOMATTR1, row).getContents();
        }catch (Exception e) {
            //ignore
        }
        return attribute1;
    }

    private String getCustomAttr2FromXls(Sheet sheet, int row) {
        String attribute2 = "";
        try {
            attribute2 = sheet.getCell(POS_CUSTOMATTR2, row).getContents();
        }catch (Exception e) {
            //ignore
        }
        return attribute2;
    }

    private String getCustomAttr3FromXls(Sheet sheet, int row) {
        String attribute3 = "";
        try {
            attribute3 = sheet.getCell(POS_CUSTOMATTR3, row).getContents();
        }catch (Exception e) {
            //ignore
        }
        return attribute3;
    }

    private String getPictureFileNameFromXls(Sheet sheet, int row) {
        String pictureFileName = "";
        try {
            // Only the file name text is stored; no picture file is read here.
            pictureFileName = sheet.getCell(POS_PICTURENAME, row).getContents();
        }catch (Exception e) {
            //ignore
        }
        return pictureFileName;
    }
}
