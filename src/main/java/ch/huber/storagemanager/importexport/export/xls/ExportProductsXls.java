/*
 * Exports all products as a single-sheet XLS workbook in a new document under the chosen directory
 * and returns the file name. startExport builds the workbook, writes the header row with
 * addHeader, and adds one row per product with addProduct, sorted by title. addProduct also runs
 * extra queries for each product, while the product cursor is still open, to turn the category id
 * into a title and the storage-area link into a name. The header and the row writer address the
 * same 19 columns, 0 through 18, by index, so they must change together. Failures are printed and
 * rethrown, and the workbook and stream are closed in every case.
 */
package ch.huber.storagemanager.importexport.export.xls;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import androidx.documentfile.provider.DocumentFile;

import ch.huber.storagemanager.R;
import ch.huber.storagemanager.database.models.Product;
import ch.huber.storagemanager.database.models.ProductCategory;
import ch.huber.storagemanager.database.models.ProductStorageArea;
import ch.huber.storagemanager.database.models.StorageArea;
import ch.huber.storagemanager.helper.documents.DocumentsHelper;
import ch.huber.storagemanager.helper.product.ProductHelper;
import ch.huber.storagemanager.helper.tables.DBProductCategory;
import ch.huber.storagemanager.helper.tables.DBStorageArea;
import ch.huber.storagemanager.provider.ProductProvider;
import ch.huber.storagemanager.settings.Settings;

import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

import jxl.Workbook;
import jxl.WorkbookSettings;
import jxl.write.Label;
import jxl.write.WritableCellFormat;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;
import jxl.write.WriteException;

public class ExportProductsXls extends ExportXls {
    /**
     * The constructor stores context and directoryUri directly in the inherited fields, as well as
     * passing them to the superclass. The export methods read them from those fields.
     */
    public ExportProductsXls(Context context, Uri directoryUri) {
        super(context, directoryUri);
        this.context = context;
        this.directoryUri = directoryUri;
    }

    /**
     * Returns the generated file name only after the workbook has been written. Any exception is
     * printed and rethrown, and no name is returned.
     */
    @Override
    public String startExport() throws Exception {
        WritableWorkbook workbook = null;
        OutputStream outputStream = null;
        try {
            WorkbookSettings ws = getWorkbookSettings();
            String filename = getExportFileName();
            DocumentFile docFile = DocumentsHelper.createDocument(context, directoryUri, filename);
            outputStream = DocumentsHelper.getOutputStreamFromDocument(context, docFile.getUri(), "w");
            // The workbook writes into the new document's output stream using the superclass
            // settings. Its only sheet, named after the localized products string, sits at index
            // 0.
            workbook = Workbook.createWorkbook(outputStream, ws);
            //Create a first Sheet
            WritableSheet sheet = workbook.createSheet(context.getString(R.string.products), 0);
            addHeader(sheet);
            // Products are ordered by title ignoring case, so sheet rows follow that order.
            Cursor csr = context.getContentResolver().query(ProductProvider.CONTENT_URI, null, null, null,
                    "title COLLATE NOCASE ASC");
            try {
                csr.moveToFirst();

                // With no products the cursor is already after last, so no data rows are added and
                // the sheet keeps only the header.
                if (!csr.isAfterLast()) {
                    do {
                        addProduct(sheet, csr);
                    } while(csr.moveToNext());
                }
            } finally {
                csr.close();
            }

            // Cell data reaches the stream only in workbook.write(). The stream flush before it
            // has nothing from the sheet yet.
            outputStream.flush();

            workbook.write();

            return filename;

        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            if (workbook != null) {
                try {
                    workbook.close();
                } catch (Exception e) {
                    // We can not handle this.
                }
            }
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (Exception e) {
                    // We can not handle this.
                }
            }
        }
    }

    /**
     * Writes row 0. Columns 15 to 17 use the user's custom attribute names when these are set.
     */
    private void addHeader(WritableSheet sheet) throws WriteException {
        WritableCellFormat headerFormat = new WritableCellFormat(getFont());
        Label label = new Label(0, 0, context.getString(R.string.title), headerFormat);
        sheet.addCell(label);
        label = new Label(1, 0, context.getString(R.string.description), headerFormat);
        sheet.addCell(label);
        label = new Label(2, 0, context.getString(R.string.ean_code), headerFormat);
        sheet.addCell(label);
        label = new Label(3, 0, context.getString(R.string.unit), headerFormat);
        sheet.addCell(label);
        label = new Label(4, 0, context.getString(R.string.color), headerFormat);
        sheet.addCell(label);
        label = new Label(5, 0, context.getString(R.string.category), headerFormat);
        sheet.addCell(label);
        label = new Label(6, 0, context.getString(R.string.storagearea), headerFormat);
        sheet.addCell(label);
        label = new Label(7, 0, context.getString(R.string.purchase_price), headerFormat);
        sheet.addCell(label);
        label = new Label(8, 0, context.getString(R.string.sale_price), headerFormat);
        sheet.addCell(label);
        label = new Label(9, 0, context.getString(R.string.tax), headerFormat);
        sheet.addCell(label);
        label = new Label(10, 0, context.getString(R.string.minimum_stock), headerFormat);
        sheet.addCell(label);
        label = new Label(11, 0, context.getString(R.string.stock), headerFormat);
        sheet.addCell(label);
        label = new Label(12, 0, context.getString(R.string.archive), headerFormat);
        sheet.addCell(label);
        label = new Label(13, 0, context.getString(R.string.size), headerFormat);
        sheet.addCell(label);
        label = new Label(14, 0, context.getString(R.string.article_nr), headerFormat);
        sheet.addCell(label);
        // Falls back to the generic resource label when the custom attribute name is empty. For
        // example, an unset first attribute is labelled with R.string.attribute_1, while a set
        // name is used as it is.
        String attribute1 = Settings.getProductCustomAttr1Name(context).isEmpty()?
                context.getString(R.string.attribute_1) :
                Settings.getProductCustomAttr1Name(context);
        label = new Label(15, 0, attribute1, headerFormat);
        sheet.addCell(label);
        String attribute2 = Settings.getProductCustomAttr2Name(context).isEmpty()?
                context.getString(R.string.attribute_2) :
                Settings.getProductCustomAttr2Name(context);
        label = new Label(16, 0, attribute2, headerFormat);
        sheet.addCell(label);
        String attribute3 = Settings.getProductCustomAttr3Name(context).isEmpty()?
                context.getString(R.string.attribute_3) :
                Settings.getProductCustomAttr3Name(context);
        label = new Label(17, 0, attribute3, headerFormat);
        sheet.addCell(label);
        // The last column holds the product's picture file name, not the image itself.
        label = new Label(18, 0, context.getString(R.string.imagename), headerFormat);
        sheet.addCell(label);
    }

    /**
     * Fills the sheet row for the cursor's current product. It resolves the category and storage
     * area through separate database queries for each product.
     */
    private void addProduct(WritableSheet sheet, Cursor csr) throws WriteException {
        Product product = new Product(csr);
        // The category is looked up by the product's category id. If no row matches, the category
        // cell is written empty.
        ProductCategory category = DBProductCategory.querySingle(context, "_id=?",
                new String[]{String.valueOf(product.getCategory())}, null);
        // A storage-area name is written only when the product has exactly one storage-area link.
        // With none, or with two or more, the cell stays empty, and it also stays empty if the
        // linked area no longer exists.
        List<ProductStorageArea> productStorageAreas = ProductHelper.getProductStorageAreas(context, product);
        String storageArea = "";
        if (productStorageAreas.size() == 1) {
            StorageArea area = DBStorageArea.querySingle(context, productStorageAreas.get(0).getStorageAreaId());
            if (area != null) {
                storageArea = area.getName();
            }
        }

        // Row 0 is the header, so cursor position 0 lands in sheet row 1.
        int row = csr.getPosition() + 1;
        Label productValue = new Label(0, row, product.getTitle());
        sheet.addCell(productValue);
        productValue = new Label(1, row, product.getDescription());
        sheet.addCell(productValue);
        productValue = new Label(2, row, product.getEanCode());
        sheet.addCell(productValue);
        productValue = new Label(3, row, product.getUnit());
        sheet.addCell(productValue);
        productValue = new Label(4, row, product.getColor());
        sheet.addCell(productValue);
        String cat = category != null ? category.getTitle() : "";
        productValue = new Label(5, row, cat);
        sheet.addCell(productValue);
        productValue = new Label(6, row, storageArea);
        sheet.addCell(productValue);
        // Prices, tax, minimum stock and stock go into numeric cells, columns 7 to 11, so they
        // stay usable as numbers in a spreadsheet.
        jxl.write.Number productValueD = new jxl.write.Number(7, row, product.getPurchasePrice());
        sheet.addCell(productValueD);
        productValueD = new jxl.write.Number(8, row, product.getSalePrice());
        sheet.addCell(productValueD);
        productValueD = new jxl.write.Number(9, row, product.getTax());
        sheet.addCell(productValueD);
        productValueD = new jxl.write.Number(10, row, product.getMinStockLevel());
        sheet.addCell(productValueD);
        productValueD = new jxl.write.Number(11, row, product.getStock());
        sheet.addCell(productValueD);
        // The archive flag is written as the number 1 or 0.
        productValueD = new jxl.write.Number(12, row, product.isArchive() ? 1 : 0);
        sheet.addCell(productValueD);
        productValue = new Label(13, row, product.getSize());
        sheet.addCell(productValue);
        productValue = new Label(14, row, product.getArticleNr());
        sheet.addCell(productValue);
        productValue = new Label(15, row, product.getCustomAttr1());
        sheet.addCell(productValue);
        productValue = new Label(16, row, product.getCustomAttr2());
        sheet.addCell(productValue);
        productValue = new Label(17, row, product.getCustomAttr3());
        sheet.addCell(productValue);
        productValue = new Label(18, row, product.getPictureFileName());
        sheet.addCell(productValue);
    }

    /**
     * The name is the localized products string, a 14-digit local timestamp down to the second,
     * and ".xls". Two exports started within the same second produce the same name.
     */
    private String getExportFileName() {
        SimpleDateFormat simpleDate=new SimpleDateFormat("yyyyMMddHHmmss");
        Calendar calendar = Calendar.getInstance();
        return context.getString(R.string.products) + simpleDate.format(calendar.getTime()) + ".xls";
    }
}
