/*
 * Builds a PDF that lists, for each product and each of its storage areas, the stock before the
 * last inventory, the counted stock and their difference. createPdf queries the products through
 * the content provider and creates an A4 document, portrait or landscape according to the
 * settings. It binds a writer to a fixed file in the lists directory, then adds a title-and-date
 * header, a horizontal line and the data table. The column widths, header cells and row cells are
 * each chosen from the same list-column settings, so all three must add columns in the same order
 * and under the same conditions, or cells slide into the wrong columns.
 */
package ch.huber.storagemanager.pdf;

import android.content.Context;
import android.database.Cursor;

import ch.huber.storagemanager.R;
import ch.huber.storagemanager.database.models.Product;
import ch.huber.storagemanager.database.models.ProductCategory;
import ch.huber.storagemanager.database.models.ProductStorageArea;
import ch.huber.storagemanager.database.models.Transaction;
import ch.huber.storagemanager.filehandler.FileHandler;
import ch.huber.storagemanager.helper.formats.DateTimeFormatHelper;
import ch.huber.storagemanager.helper.formats.FormatHelper;
import ch.huber.storagemanager.helper.product.ProductHelper;
import ch.huber.storagemanager.helper.product.ProductStockHelper;
import ch.huber.storagemanager.helper.tables.DBTransaction;
import ch.huber.storagemanager.pdf.sort.SortItem;
import ch.huber.storagemanager.provider.ProductProvider;
import ch.huber.storagemanager.settings.Settings;

import com.itextpdf.text.BadElementException;
import com.itextpdf.text.BaseColor;
import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Element;
import com.itextpdf.text.Image;
import com.itextpdf.text.PageSize;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;
import com.itextpdf.text.pdf.draw.LineSeparator;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class InventoryDifferenceListPdf extends Pdf {

    /**
     * Used for string resources, settings lookups, the content resolver and the database helpers
     * throughout the build.
     */
    Context context;

    /**
     * The same context is handed to the base class, which supplies the fonts and metadata helpers
     * used here, and is also kept locally.
     */
    public InventoryDifferenceListPdf(Context context) {
        super(context);
        this.context = context;
    }

    /**
     * The category filter, sort key and archive flag only shape the product query; the columns
     * shown come from the settings.
     */
    public void createPdf(ProductCategory productCategory, SortItem sortItem, boolean showArchivedItems) {

        // The cursor is opened before the try block so that the finally clause can close it
        // whether or not building the document fails.
        Cursor products = getProducts(productCategory, sortItem, showArchivedItems);

        Document pdf = getDocument();
        try {
            // add meta data to the document
            setPdfWriter(pdf);
            addMetaData(pdf, context.getString(R.string.inventory_differences));

            // The writer must be attached by setPdfWriter before open; content added earlier would
            // not reach the file.
            pdf.open();
            pdf.add(getHeader());
            // A paragraph holding a single space acts as vertical spacing between the header, the
            // line and the table.
            pdf.add(new Paragraph(" "));
            pdf.add(getHorizontalLine());
            pdf.add(new Paragraph(" "));
            pdf.add(getDataTable(products));
        } catch (DocumentException e) {
        } catch (IOException e) {
        } finally {
            products.close();
        }
        // close runs after the try, so it is reached even when a DocumentException or IOException
        // was caught above.
        pdf.close();
    }

    /**
     * Picks one of four queries from two choices: filter by the category id or not, and include
     * archived products or only those with archive = 0. Every branch sorts case-insensitively
     * ascending on the sort item's key, which is placed directly into the ORDER BY text.
     */
    private Cursor getProducts(ProductCategory productCategory, SortItem sortItem, boolean showArchivedItems) {
        if (productCategory == null) {
            if (showArchivedItems) {
                return context.getContentResolver().query(
                        ProductProvider.CONTENT_URI, null, null, null,
                        sortItem.getKey() + " COLLATE NOCASE ASC");
            } else {
                return context.getContentResolver().query(ProductProvider.CONTENT_URI, null,
                        "archive = ? ",
                        new String[] { String.valueOf(0) },
                        sortItem.getKey() + " COLLATE NOCASE ASC");
            }

        } else {

            if (showArchivedItems) {
                return context.getContentResolver().query(ProductProvider.CONTENT_URI, null,
                        "category = ? ",
                        new String[] { String.valueOf(productCategory.getId()) },
                        sortItem.getKey() + " COLLATE NOCASE ASC");
            } else {
                return context.getContentResolver().query(ProductProvider.CONTENT_URI, null,
                        "category = ? AND archive = ? ",
                        new String[] { String.valueOf(productCategory.getId()), String.valueOf(0) },
                        sortItem.getKey() + " COLLATE NOCASE ASC");
            }
        }
    }

    /**
     * With portrait mode off, A4.rotate() swaps width and height to give a landscape page.
     */
    private Document getDocument() {
        if(Settings.isListsPortraitMode(context)) {
            return new Document(PageSize.A4);
        } else {
            return new Document(PageSize.A4.rotate());
        }
    }

    /**
     * Binds a writer to the document that streams into inventorydifferenceslist.pdf;
     * FileOutputStream truncates any earlier file of that name, so each run replaces the previous
     * list.
     */
    private Document setPdfWriter(Document document) throws FileNotFoundException, DocumentException {
        PdfWriter.getInstance(document, new FileOutputStream(new File(FileHandler.getListsPdfDirectory(context),
                "inventorydifferenceslist.pdf")));
        return document;
    }

    /**
     * Two borderless cells with relative widths 4 and 1, so the bold title gets 80% of the page
     * width and the right-aligned date gets 20%.
     */
    private PdfPTable getHeader() throws DocumentException, IOException {
        PdfPTable header = new PdfPTable(2);
        header.setWidths(new float[] {4, 1 });
        header.setWidthPercentage(100f);
        PdfPCell headerCell1 = getHeaderCell();
        PdfPCell headerCell2 = getHeaderCell();

        headerCell1.addElement(new Paragraph(context.getString(R.string.inventory_differences),
                getFontBold(getFontSizeTitle())));
        headerCell2.addElement(getDate());

        header.addCell(headerCell1);
        header.addCell(headerCell2);

        return header;

    }

    private PdfPCell getHeaderCell() {
        PdfPCell headerCell = new PdfPCell();
        headerCell.setBorder(Rectangle.NO_BORDER);
        return headerCell;
    }

    /**
     * Formats the current time with the long date-time format, so the header shows when the list
     * was generated, not when stock was counted.
     */
    private Paragraph getDate() throws IOException, DocumentException {
        Paragraph date = new Paragraph(DateTimeFormatHelper.getDateTimeLong(new java.util.Date().getTime()), getFontNormal());
        date.setAlignment(Element.ALIGN_RIGHT);
        return date;
    }

    /**
     * Column widths are relative: the picture gets 0.8, the combined title/description column 3,
     * the storage area 2 and all others 1. For example, with only the picture and title enabled
     * the widths are 0.8, 3, 1, 1, 1, 1, a table of six columns.
     */
    private PdfPTable getDataTable(Cursor cursor) throws DocumentException, IOException {

        //Add the columns to the table
        ArrayList<Float> widthList = new ArrayList<>();
        if (Settings.isListsShowColumnPicture(context))
            widthList.add(0.8f);
        // Title and description share a single column, so either setting adds only one width;
        // getDataHeaders and getData must also add exactly one cell for it.
        if (Settings.isListsShowColumnTitle(context) ||
                Settings.isListsShowColumnDescription(context))
            widthList.add(3f);
        if (Settings.isListsShowColumnEan(context))
            widthList.add(1f);
        if (Settings.isListsShowColumnArticleNr(context))
            widthList.add(1f);
        if (Settings.isListsShowColumnCustomAttr1(context))
            widthList.add(1f);
        if (Settings.isListsShowColumnCustomAttr2(context))
            widthList.add(1f);
        if (Settings.isListsShowColumnCustomAttr3(context))
            widthList.add(1f);
        if (Settings.isListsShowColumnUnit(context))
            widthList.add(1f);
        if (Settings.isListsShowColumnColor(context))
            widthList.add(1f);
        if (Settings.isListsShowColumnSize(context))
            widthList.add(1f);
        if (Settings.isListsShowColumnCategory(context))
            widthList.add(1f);
        if (Settings.isListsShowColumnStorageArea(context))
            widthList.add(2f);
        if (Settings.isListsShowColumnPurchasePrice(context))
            widthList.add(1f);
        if (Settings.isListsShowColumnSalePrice(context))
            widthList.add(1f);
        if (Settings.isListsShowColumnTaxRate(context))
            widthList.add(1f);

        if (Settings.isListsShowColumnMinStock(context))
            widthList.add(1f);

        // These four widths are always present and belong to the last-inventory date, the stock
        // before inventory, the counted stock and the difference.
        widthList.add(1f);
        widthList.add(1f);
        widthList.add(1f);
        widthList.add(1f);

        // PdfPTable needs a primitive float array, so the boxed list is copied element by element.
        float[] widthArray = new float[widthList.size()];
        for (int i = 0; i < widthList.size(); i++)
            widthArray[i] = widthList.get(i);

        PdfPTable data = new PdfPTable(widthArray);
        data.setWidthPercentage(100f);

        // Header cells are added first so that they fill the first row, then one row per product
        // storage area follows.
        return getData(getDataHeaders(data), cursor);
    }

    private PdfPTable getDataHeaders(PdfPTable data) throws IOException, DocumentException {

        // add the column names
        if (Settings.isListsShowColumnPicture(context))
            data.addCell(getDataHeaderCell(" ", Element.ALIGN_LEFT));
        // When both title and description are shown, the header reads only the title, yet the data
        // cell below holds both texts on two lines.
        if (Settings.isListsShowColumnTitle(context))
            data.addCell(getDataHeaderCell(context.getString(R.string.title), Element.ALIGN_LEFT));
        else if (Settings.isListsShowColumnDescription(context))
            data.addCell(getDataHeaderCell(context.getString(R.string.description), Element.ALIGN_LEFT));
        if (Settings.isListsShowColumnEan(context))
            data.addCell(getDataHeaderCell(context.getString(R.string.ean_code), Element.ALIGN_LEFT));
        if (Settings.isListsShowColumnArticleNr(context))
            data.addCell(getDataHeaderCell(context.getString(R.string.article_nr), Element.ALIGN_LEFT));
        if (Settings.isListsShowColumnCustomAttr1(context))
            data.addCell(getDataHeaderCell(Settings.getProductCustomAttr1Name(context), Element.ALIGN_LEFT));
        if (Settings.isListsShowColumnCustomAttr2(context))
            data.addCell(getDataHeaderCell(Settings.getProductCustomAttr2Name(context), Element.ALIGN_LEFT));
        if (Settings.isListsShowColumnCustomAttr3(context))
            data.addCell(getDataHeaderCell(Settings.getProductCustomAttr3Name(context), Element.ALIGN_LEFT));
        if (Settings.isListsShowColumnUnit(context))
            data.addCell(getDataHeaderCell(context.getString(R.string.unit), Element.ALIGN_LEFT));
        if (Settings.isListsShowColumnColor(context))
            data.addCell(getDataHeaderCell(context.getString(R.string.color), Element.ALIGN_LEFT));
        if (Settings.isListsShowColumnSize(context))
            data.addCell(getDataHeaderCell(context.getString(R.string.size), Element.ALIGN_LEFT));
        if (Settings.isListsShowColumnCategory(context))
            data.addCell(getDataHeaderCell(context.getString(R.string.category), Element.ALIGN_LEFT));
        if (Settings.isListsShowColumnStorageArea(context))
            data.addCell(getDataHeaderCell(context.getString(R.string.storagearea), Element.ALIGN_LEFT));
        if (Settings.isListsShowColumnPurchasePrice(context))
            data.addCell(getDataHeaderCell(context.getString(R.string.purchase_price) + " (" +
                    Settings.getCurrency(context) + ")", Element.ALIGN_RIGHT));
        if (Settings.isListsShowColumnSalePrice(context))
            data.addCell(getDataHeaderCell(context.getString(R.string.sale_price) + " (" +
                    Settings.getCurrency(context) + ")", Element.ALIGN_RIGHT));
        if (Settings.isListsShowColumnTaxRate(context))
            data.addCell(getDataHeaderCell(context.getString(R.string.tax) + " (%)", Element.ALIGN_RIGHT));

        if (Settings.isListsShowColumnMinStock(context))
            data.addCell(getDataHeaderCell(context.getString(R.string.min_stock), Element.ALIGN_RIGHT));

        // These four headers are added unconditionally to match the four fixed widths added at the
        // end of getDataTable.
        data.addCell(getDataHeaderCell(context.getString(R.string.last_inventory), Element.ALIGN_RIGHT));
        data.addCell(getDataHeaderCell(context.getString(R.string.before_inventory), Element.ALIGN_RIGHT));
        data.addCell(getDataHeaderCell(context.getString(R.string.inventory), Element.ALIGN_RIGHT));
        data.addCell(getDataHeaderCell(context.getString(R.string.difference), Element.ALIGN_RIGHT));

        return data;
    }

    /**
     * Header cells are always grey-filled at 0.8 with bold text and 10 points of bottom padding,
     * which sets them apart from data cells.
     */
    private PdfPCell getDataHeaderCell(String text, int alignment) throws IOException, DocumentException {
        PdfPCell dataHeaderCell = new PdfPCell();
        dataHeaderCell.setBorder(Rectangle.NO_BORDER);
        dataHeaderCell.setPaddingBottom(10f);
        dataHeaderCell.setGrayFill(0.8f);
        Paragraph para =  new Paragraph(text, getFontBold());
        para.setAlignment(alignment);
        dataHeaderCell.addElement( para);
        return dataHeaderCell;
    }

    /**
     * currentPosition counts products, not table rows, so every storage-area row of one product
     * shares the same grey or white fill. A product with no storage areas adds no cells at all,
     * yet still advances the counter and so shifts the alternation.
     */
    private PdfPTable getData(PdfPTable data, Cursor cursor) throws IOException, DocumentException {

        // Starting at 1 means the first product is unfilled and the second is grey, since only
        // even positions get greyFill.
        int currentPosition = 1;
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {

            Product currentProduct = new Product(cursor);

            // Product-wide fields are written only on the first storage-area row of a product;
            // later rows get empty strings so those values appear once per product.
            boolean firstEntry = true;
            for (ProductStorageArea productStorageArea : ProductHelper.getProductStorageAreas(context, currentProduct)) {
                // Any failure while loading the picture, including a null image, is routed to the
                // catch block, which adds a blank cell so the row keeps its column count. With the
                // picture column turned off, nothing is thrown and no cell is added.
                try {
                    if (Settings.isListsShowColumnPicture(context)) {
                        Image picture = getProductImage(currentProduct);
                        if (picture == null)
                            throw new Exception();

                        picture.setBorder(Rectangle.NO_BORDER);
                        // The true argument scales the image to fit the cell width, which here is
                        // the 0.8 share of the table.
                        PdfPCell cell = new PdfPCell(picture, true);
                        cell.setPaddingBottom(1);
                        cell.setPaddingRight(2f);
                        cell.setBorder(Rectangle.NO_BORDER);
                        if (currentPosition % 2 == 0)
                            cell.setGrayFill(0.8f);

                        data.addCell(cell);
                    }
                } catch (Exception e) {
                    data.addCell(getDataCell(" ", Element.ALIGN_LEFT, currentPosition%2 == 0));
                }

                // The three branches mirror the single title/description width, with both texts
                // joined by a line break when both columns are enabled.
                if (Settings.isListsShowColumnTitle(context) &&
                        Settings.isListsShowColumnDescription(context)) {
                    data.addCell(getDataCell(firstEntry ? currentProduct.getTitle() + "\n" +
                            currentProduct.getDescription() : "", Element.ALIGN_LEFT, currentPosition%2 == 0));
                }
                else if (Settings.isListsShowColumnTitle(context))
                    data.addCell(getDataCell(firstEntry ? currentProduct.getTitle() : "", Element.ALIGN_LEFT, currentPosition%2 == 0));
                else if (Settings.isListsShowColumnDescription(context)) {
                    data.addCell(getDataCell(firstEntry ? currentProduct.getDescription() : "", Element.ALIGN_LEFT, currentPosition%2 == 0));
                }
                if (Settings.isListsShowColumnEan(context))
                    data.addCell(getDataCell(firstEntry ? currentProduct.getEanCode() : "", Element.ALIGN_LEFT, currentPosition%2 == 0));
                if (Settings.isListsShowColumnArticleNr(context))
                    data.addCell(getDataCell(firstEntry ? currentProduct.getArticleNr() : "", Element.ALIGN_LEFT, currentPosition%2 == 0));
                // The custom attribute cells ignore firstEntry, so unlike most product fields they
                // are repeated on every storage-area row.
                if (Settings.isListsShowColumnCustomAttr1(context))
                    data.addCell(getDataCell(currentProduct.getCustomAttr1(), Element.ALIGN_LEFT, currentPosition%2 == 0));
                if (Settings.isListsShowColumnCustomAttr2(context))
                    data.addCell(getDataCell(currentProduct.getCustomAttr2(), Element.ALIGN_LEFT, currentPosition%2 == 0));
                if (Settings.isListsShowColumnCustomAttr3(context))
                    data.addCell(getDataCell(currentProduct.getCustomAttr3(), Element.ALIGN_LEFT, currentPosition%2 == 0));
                if (Settings.isListsShowColumnUnit(context))
                    data.addCell(getDataCell(firstEntry ? currentProduct.getUnit() : "", Element.ALIGN_LEFT, currentPosition%2 == 0));
                if (Settings.isListsShowColumnColor(context))
                    data.addCell(getDataCell(firstEntry ? currentProduct.getColor() : "", Element.ALIGN_LEFT, currentPosition%2 == 0));
                if (Settings.isListsShowColumnSize(context))
                    data.addCell(getDataCell(firstEntry ? currentProduct.getSize() : "", Element.ALIGN_LEFT, currentPosition%2 == 0));
                if (Settings.isListsShowColumnCategory(context))
                    data.addCell(getDataCell(firstEntry ? ProductHelper.getCategoryAsText(context, currentProduct) : "", Element.ALIGN_LEFT, currentPosition%2 == 0));
                // The storage area is the only product-side column that differs per row, since it
                // comes from the loop variable rather than the product.
                if (Settings.isListsShowColumnStorageArea(context))
                    data.addCell(getDataCell(ProductHelper.getProductStorageAreaAsText(context, productStorageArea), Element.ALIGN_LEFT, currentPosition%2 == 0));
                if (Settings.isListsShowColumnPurchasePrice(context))
                    data.addCell(getDataCell(firstEntry ? FormatHelper.getFormattedPrice(currentProduct.getPurchasePrice()) : "", Element.ALIGN_RIGHT, currentPosition%2 == 0));
                if (Settings.isListsShowColumnSalePrice(context))
                    data.addCell(getDataCell(firstEntry ? FormatHelper.getFormattedPrice(currentProduct.getSalePrice()) : "", Element.ALIGN_RIGHT, currentPosition%2 == 0));
                // The tax column shows the global rate from the settings when the product uses the
                // default, otherwise the product's own rate; both go through the price formatter.
                if (Settings.isListsShowColumnTaxRate(context)) {
                    if (currentProduct.isUseDefaultTax()) {
                        data.addCell(getDataCell(firstEntry ?  FormatHelper.getFormattedPrice(Settings.getTaxVatMwst(context) ) : "", Element.ALIGN_RIGHT, currentPosition%2 == 0));
                    } else {
                        data.addCell(getDataCell(firstEntry ?  FormatHelper.getFormattedPrice(currentProduct.getTax() ) : "", Element.ALIGN_RIGHT, currentPosition%2 == 0));
                    }
                }
                if (Settings.isListsShowColumnMinStock(context))
                    data.addCell(getDataCell(firstEntry ? FormatHelper.getFormattedQuantity(context, currentProduct.getMinStockLevel()) : "", Element.ALIGN_RIGHT, currentPosition%2 == 0));

                // get last inventory transaction
                Transaction transaction = DBTransaction.querySingle(context, "productStorageArea = ? AND type = ?",
                        new String[] {String.valueOf(productStorageArea.getId()),
                        String.valueOf(3)}, "timestamp DESC");

                // With such a transaction, the difference is counted stock minus stock before the
                // count. For example, 12 before and 10 counted shows -2 followed by the product's
                // unit.
                if (transaction != null) {
                    data.addCell(getDataCell(DateTimeFormatHelper.getDateTimeLong(transaction.getTimestamp()),
                            Element.ALIGN_RIGHT, currentPosition%2 == 0));
                    float stockBefore = ProductStockHelper.getStockBeforeLastInventory(context,
                            productStorageArea);
                    float inventoryStock = ProductStockHelper.getStockOfLastInventory(context,
                            productStorageArea);

                    data.addCell(getDataCell(FormatHelper.getFormattedQuantity(context, stockBefore)
                            + " " + currentProduct.getUnit(), Element.ALIGN_RIGHT, currentPosition%2 == 0));
                    data.addCell(getDataCell(FormatHelper.getFormattedQuantity(context, inventoryStock) + " " +
                            currentProduct.getUnit(), Element.ALIGN_RIGHT, currentPosition%2 == 0));
                    data.addCell(getDataCell(FormatHelper.getFormattedQuantity(context,
                            (inventoryStock - stockBefore)) + " " + currentProduct.getUnit(), Element.ALIGN_RIGHT, currentPosition%2 == 0));
                } else {
                    data.addCell(getDataCell(context.getString(R.string.no_inventory), Element.ALIGN_RIGHT, currentPosition % 2 == 0));
                    data.addCell(getDataCell(FormatHelper.getFormattedQuantity(context, ProductStockHelper.get(context, productStorageArea)) + " " + currentProduct.getUnit(), Element.ALIGN_RIGHT, currentPosition % 2 == 0));
                    data.addCell(getDataCell(" ", Element.ALIGN_RIGHT, currentPosition % 2 == 0));
                    data.addCell(getDataCell(" ", Element.ALIGN_RIGHT, currentPosition % 2 == 0));
                }
                // Cleared after the first storage area so the product-wide columns stay empty on
                // later rows of the same product.
                firstEntry = false;
            }

            currentPosition++;
            // Advancing the cursor last keeps the counter and the product in step; isAfterLast
            // then ends the loop after the final product.
            cursor.moveToNext();
        }

        return data;
    }

    /**
     * Reads the large picture file fully into a buffer sized by its length and lets iText detect
     * the image format from the bytes. An IOException or an unsupported format gives null, which
     * getData treats as a missing picture.
     */
    private Image getProductImage(Product currentProduct) {
        Image picture;

        //retrieve file
        File pictureFile = currentProduct.getPictureLarge(context);

        // The file length is cast to int for the array size, so the whole file is held in memory
        // before decoding.
        byte[] pictureBuffer = new byte[(int)pictureFile.length()];
        try {
            DataInputStream inputStream = new DataInputStream(new FileInputStream(pictureFile));
            inputStream.readFully(pictureBuffer);
            inputStream.close();
            //convert to image
            picture = Image.getInstance(pictureBuffer);
        } catch (IOException|BadElementException e) {
            picture = null;
        }

        return picture;
    }

    /**
     * Data cells use 5 points of bottom padding and the normal font; greyFill sets the same 0.8
     * grey as the header, which produces the striping.
     */
    private PdfPCell getDataCell(String text, int alignment, boolean greyFill) throws IOException, DocumentException {
        PdfPCell dataCell = new PdfPCell();
        dataCell.setBorder(Rectangle.NO_BORDER);
        dataCell.setPaddingBottom(5f);
        if (greyFill)
            dataCell.setGrayFill(0.8f);
        Paragraph para = new Paragraph(text, getFontNormal());
        para.setAlignment(alignment);
        dataCell.addElement(para);
        return dataCell;
    }

    private LineSeparator getHorizontalLine() {
        return new LineSeparator(1f,100f, BaseColor.BLACK, Element.ALIGN_LEFT, 0f);
    }
}
