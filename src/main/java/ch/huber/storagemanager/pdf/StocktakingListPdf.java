/*
 * Builds a stocktaking list as a PDF and writes it to stocktakinglist.pdf in the lists directory.
 * It queries the product content provider, optionally filtered by category and archive flag and
 * sorted by a chosen key, then lays out an A4 page with a title and date header, a rule, and a
 * product table. The list settings switch each table column on or off. createPdf drives every step
 * and sets the document and writer fields, and getBarcodeImage reads writer, so table rows can
 * only be built after the writer exists. Column widths, header cells and data cells each run the
 * same chain of setting checks in the same order, which keeps every row's cell count equal to the
 * table's column count.
 */
package ch.huber.storagemanager.pdf;

import android.content.Context;
import android.database.Cursor;

import ch.huber.storagemanager.R;
import ch.huber.storagemanager.database.models.Product;
import ch.huber.storagemanager.database.models.ProductCategory;
import ch.huber.storagemanager.database.models.ProductStorageArea;
import ch.huber.storagemanager.filehandler.FileHandler;
import ch.huber.storagemanager.helper.formats.DateTimeFormatHelper;
import ch.huber.storagemanager.helper.formats.FormatHelper;
import ch.huber.storagemanager.helper.product.ProductHelper;
import ch.huber.storagemanager.helper.product.ProductStockHelper;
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
import com.itextpdf.text.pdf.Barcode128;
import com.itextpdf.text.pdf.BarcodeEAN;
import com.itextpdf.text.pdf.PdfContentByte;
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
import java.util.List;

/**
 * Relies on the inherited Pdf helpers addMetaData, getFontBold, getFontNormal, getFontSizeTitle
 * and getFontSizeSmall for metadata and fonts; everything table-specific is built here.
 */
public class StocktakingListPdf extends Pdf {

    /**
     * Context used for settings lookups, string resources, the content resolver and the output
     * directory.
     */
    private Context c;
    private Document document;
    /**
     * Kept as a field because barcode images are drawn through this writer's direct content; it
     * stays null until createPdf attaches it.
     */
    private PdfWriter writer;


    public StocktakingListPdf(Context context) {
        super(context);
        c = context;
    }

    /**
     * Any DocumentException or IOException while building is swallowed, so the method returns
     * normally even if the table was never added. The cursor is closed in the finally block
     * whether or not building succeeded.
     */
    public void createPdf(ProductCategory category, SortItem sortItem, boolean skipEmpty, boolean showArchivedProducts) {
        Cursor productCursor = getProducts(category, sortItem, showArchivedProducts);

        document = getDocument();
        try {
            // The writer has to be attached before document.open(), because iText only writes the
            // pages of a document that a writer listens to.
            writer = setPdfWriter(document);
            addMetaData(document, c.getString(R.string.stocktaking_list));

            document.open();
            document.add(getHeader());
            // The blank paragraphs act as vertical spacers above and below the horizontal rule.
            document.add(new Paragraph(" "));
            document.add(getHorizontalLine());
            document.add(new Paragraph(" "));
            document.add(getDataTable(productCursor, skipEmpty));
        } catch (DocumentException | IOException ignored) {
        } finally {
            productCursor.close();
        }

        // Closing the document finishes the PDF. It sits after the try, so it still runs when one
        // of the caught exceptions was ignored.
        document.close();
    }

    /**
     * A null category means every category. When archived products are hidden, the selection adds
     * archive = 0. All four branches append " COLLATE NOCASE ASC" to the sort key, so a key k
     * becomes the order clause "k COLLATE NOCASE ASC": ascending and case-insensitive.
     */
    private Cursor getProducts(ProductCategory category, SortItem sortItem, boolean showarchivedProducts) {
        Cursor productCursor;
        if(category == null) {
            if (showarchivedProducts) {
                productCursor = c.getContentResolver().query(ProductProvider.CONTENT_URI, null, null, null, sortItem.getKey() + " COLLATE NOCASE ASC");
            } else {
                productCursor = c.getContentResolver().query(ProductProvider.CONTENT_URI, null, "archive = ? ", new String[]{String.valueOf(0)}, sortItem.getKey() + " COLLATE NOCASE ASC");
            }
        } else {
            if (showarchivedProducts) {
                productCursor = c.getContentResolver().query(ProductProvider.CONTENT_URI, null, "category = ? ", new String[]{String.valueOf(category.getId())}, sortItem.getKey() + " COLLATE NOCASE ASC");
            } else {
                productCursor = c.getContentResolver().query(ProductProvider.CONTENT_URI, null, "category = ? AND archive = ? ", new String[]{String.valueOf(category.getId()), String.valueOf(0)}, sortItem.getKey() + " COLLATE NOCASE ASC");
            }
        }
        return productCursor;
    }

    /**
     * The portrait setting picks plain A4; otherwise A4 is rotated to landscape.
     */
    private Document getDocument() {
        if(Settings.isListsPortraitMode(c)) {
            return new Document(PageSize.A4);
        } else {
            return new Document(PageSize.A4.rotate());
        }
    }

    /**
     * The file name is fixed, and FileOutputStream truncates an existing file, so each run
     * replaces the previous list. A missing directory surfaces as FileNotFoundException, which
     * createPdf ignores.
     */
    private PdfWriter setPdfWriter(Document document) throws FileNotFoundException, DocumentException {
        return PdfWriter.getInstance(document, new FileOutputStream(new File(FileHandler.getListsPdfDirectory(c), "stocktakinglist.pdf")));
    }

    /**
     * Two borderless columns weighted 4:1 give the title 80% of the page width and the date the
     * remaining 20%.
     */
    private PdfPTable getHeader() throws DocumentException, IOException {
        PdfPTable table = new PdfPTable(2);
        table.setWidths(new float[]{4, 1});
        table.setWidthPercentage(100);

        PdfPCell cellTitle = getHeaderCell();
        PdfPCell cellDate  = getHeaderCell();

        cellTitle.addElement(new Paragraph(c.getString(R.string.stocktaking_list), getFontBold(getFontSizeTitle())));
        cellDate.addElement(getDate());

        table.addCell(cellTitle);
        table.addCell(cellDate);

        return table;
    }

    private PdfPCell getHeaderCell(){
        PdfPCell cell = new PdfPCell();
        cell.setBorder(PdfPCell.NO_BORDER);
        return cell;
    }

    /**
     * Stamps the moment of creation, not any stock date, right-aligned so it hugs the page margin.
     */
    private Paragraph getDate() throws IOException, DocumentException {
        Paragraph date = new Paragraph(DateTimeFormatHelper.getDateTimeLong(System.currentTimeMillis()), getFontNormal());
        date.setAlignment(Element.ALIGN_RIGHT);
        return date;
    }

    /**
     * Widths are relative weights, and their order must match getDataHeaders and getData exactly.
     * With only picture and title enabled, the list is {0.8, 3, 1.5, 1, 1}, a total of 7.3, so the
     * title column gets 3/7.3, about 41% of the width.
     */
    private PdfPTable getDataTable(Cursor cursor, boolean skipEmptyStock) throws DocumentException, IOException {
        List<Float> columns = new ArrayList<>();
        if (Settings.isListsShowColumnPicture(c)) columns.add(0.8f);
        // Title and description share one column, so enabling both still adds a single weight of
        // 3.
        if (Settings.isListsShowColumnTitle(c) || Settings.isListsShowColumnDescription(c)) columns.add(3f);
        if (Settings.isListsShowColumnEan(c)) columns.add(1f);
        if (Settings.isListsShowColumnArticleNr(c)) columns.add(1f);
        if (Settings.isListsShowColumnCustomAttr1(c)) columns.add(1f);
        if (Settings.isListsShowColumnCustomAttr2(c)) columns.add(1f);
        if (Settings.isListsShowColumnCustomAttr3(c)) columns.add(1f);
        if (Settings.isListsShowColumnUnit(c)) columns.add(1f);
        if (Settings.isListsShowColumnColor(c)) columns.add(1f);
        if (Settings.isListsShowColumnSize(c)) columns.add(1f);
        if (Settings.isListsShowColumnCategory(c)) columns.add(1f);
        if (Settings.isListsShowColumnPurchasePrice(c)) columns.add(1f);
        if (Settings.isListsShowColumnSalePrice(c)) columns.add(1f);
        if (Settings.isListsShowColumnTaxRate(c)) columns.add(1f);
        if (Settings.isListsShowColumnMinStock(c)) columns.add(1f);
        // The barcode column is unconditional, weighted 1.5.
        columns.add(1.5f);
        if (Settings.isListsShowColumnStorageArea(c)) columns.add(2f);
        // The last two weights are the stock and count columns, which are always present.
        columns.add(1f);
        columns.add(1f);

        // PdfPTable takes a primitive float array, so the boxed list is copied element by element.
        float[] widths = new float[columns.size()];
        for (int i = 0; i < columns.size(); i++) {
            widths[i] = columns.get(i);
        }

        PdfPTable table = new PdfPTable(widths);
        table.setWidthPercentage(100);

        table = getDataHeaders(table);
        table = getData(table, cursor, skipEmptyStock);
        return table;
    }

    /**
     * Emits one header cell per column in the same order as the widths. When title and description
     * are both enabled, only the title label is shown, even though data rows print both.
     */
    private PdfPTable getDataHeaders(PdfPTable table) throws IOException, DocumentException {
        // Header
        if (Settings.isListsShowColumnPicture(c)) table.addCell(getDataHeaderCell(" ", Element.ALIGN_LEFT));
        if (Settings.isListsShowColumnTitle(c)) {
            table.addCell(getDataHeaderCell(c.getString(R.string.title), Element.ALIGN_LEFT));
        } else if (Settings.isListsShowColumnDescription(c)) {
            table.addCell(getDataHeaderCell(c.getString(R.string.description), Element.ALIGN_LEFT));
        }
        if (Settings.isListsShowColumnEan(c)) table.addCell(getDataHeaderCell(c.getString(R.string.ean_code), Element.ALIGN_LEFT));
        if (Settings.isListsShowColumnArticleNr(c)) table.addCell(getDataHeaderCell(c.getString(R.string.article_nr), Element.ALIGN_LEFT));
        if (Settings.isListsShowColumnCustomAttr1(c)) table.addCell(getDataHeaderCell(Settings.getProductCustomAttr1Name(c), Element.ALIGN_LEFT));
        if (Settings.isListsShowColumnCustomAttr2(c)) table.addCell(getDataHeaderCell(Settings.getProductCustomAttr2Name(c), Element.ALIGN_LEFT));
        if (Settings.isListsShowColumnCustomAttr3(c)) table.addCell(getDataHeaderCell(Settings.getProductCustomAttr3Name(c), Element.ALIGN_LEFT));
        if (Settings.isListsShowColumnUnit(c)) table.addCell(getDataHeaderCell(c.getString(R.string.unit), Element.ALIGN_LEFT));
        if (Settings.isListsShowColumnColor(c)) table.addCell(getDataHeaderCell(c.getString(R.string.color), Element.ALIGN_LEFT));
        if (Settings.isListsShowColumnSize(c)) table.addCell(getDataHeaderCell(c.getString(R.string.size), Element.ALIGN_LEFT));
        if (Settings.isListsShowColumnCategory(c)) table.addCell(getDataHeaderCell(c.getString(R.string.category), Element.ALIGN_LEFT));
        if (Settings.isListsShowColumnPurchasePrice(c)) table.addCell(getDataHeaderCell(c.getString(R.string.purchase_price) + " (" + Settings.getCurrency(c) + ")", Element.ALIGN_RIGHT));
        if (Settings.isListsShowColumnSalePrice(c)) table.addCell(getDataHeaderCell(c.getString(R.string.sale_price) + " (" + Settings.getCurrency(c) + ")", Element.ALIGN_RIGHT));
        if (Settings.isListsShowColumnTaxRate(c)) table.addCell(getDataHeaderCell(c.getString(R.string.tax) + " (%)", Element.ALIGN_RIGHT));
        if (Settings.isListsShowColumnMinStock(c)) table.addCell(getDataHeaderCell(c.getString(R.string.min_stock), Element.ALIGN_RIGHT));
        table.addCell(getDataHeaderCell(c.getString(R.string.barcode), Element.ALIGN_CENTER));
        if (Settings.isListsShowColumnStorageArea(c)) table.addCell(getDataHeaderCell(c.getString(R.string.storagearea), Element.ALIGN_LEFT));
        table.addCell(getDataHeaderCell(c.getString(R.string.stock), Element.ALIGN_RIGHT));
        table.addCell(getDataHeaderCell(c.getString(R.string.count_stock), Element.ALIGN_RIGHT));
        return table;
    }

    /**
     * Header cells get a 0.8 gray fill and 10pt bottom padding. Data rows use the same gray, so
     * even rows match the header shade.
     */
    private PdfPCell getDataHeaderCell(String text, int alignment) throws IOException, DocumentException {
        PdfPCell cell = new PdfPCell();
        cell.setBorder(PdfPCell.NO_BORDER);
        cell.setPaddingBottom(10f);
        cell.setGrayFill(0.8f);

        Paragraph p = new Paragraph(text, getFontBold());
        p.setAlignment(alignment);
        cell.addElement(p);
        return cell;
    }

    /**
     * PdfPTable wraps to a new row after as many cells as it has columns, so each pass must add
     * exactly one cell per column. On an empty cursor, moveToFirst fails and isAfterLast is true,
     * leaving only the header row. The counter i counts printed rows from 1: odd rows stay white,
     * even rows get gray.
     */
    private PdfPTable getData(PdfPTable table, Cursor cursor, boolean skipEmptyStock) throws IOException, DocumentException {
        cursor.moveToFirst();
        int i = 1;
        while(!cursor.isAfterLast()) {
            Product product = new Product(cursor);

            // Both branches must advance the cursor or the loop never ends. The test is <= 0, so
            // negative stock is skipped too.
            if(skipEmptyStock && product.getStock() <= 0) {
                cursor.moveToNext();
            } else {
                // Any failure here, including a null image turned into an exception, falls back to
                // a blank cell so the picture column still gets exactly one cell. When the picture
                // column is off, nothing is added and no exception occurs.
                try {
                    if (Settings.isListsShowColumnPicture(c)) {
                        Image image = getProductImage(product);
                        if (image == null) throw new Exception();
                        image.setBorder(Rectangle.NO_BORDER);
                        PdfPCell cellImage = new PdfPCell(image, true);
                        cellImage.setPaddingBottom(1f);
                        cellImage.setPaddingRight(2f);
                        cellImage.setBorder(Rectangle.NO_BORDER);
                        if (i%2==0) cellImage.setGrayFill(0.8f);
                        table.addCell(cellImage);
                    }
                } catch (Exception ignore) {
                    table.addCell(getDataCell(" ", Element.ALIGN_LEFT, i%2==0));
                }

                // With both title and description on, they share one cell separated by a line
                // break, matching the single width reserved for them.
                if (Settings.isListsShowColumnTitle(c) && Settings.isListsShowColumnDescription(c)) {
                    table.addCell(getDataCell(product.getTitle() + "\n" + product.getDescription(), Element.ALIGN_LEFT, i%2==0));
                } else if (Settings.isListsShowColumnTitle(c)) {
                    table.addCell(getDataCell(product.getTitle(), Element.ALIGN_LEFT, i%2==0));
                } else if (Settings.isListsShowColumnDescription(c)) {
                    table.addCell(getDataCell(product.getDescription(), Element.ALIGN_LEFT, i%2==0));
                }

                if (Settings.isListsShowColumnEan(c)) table.addCell(getDataCell(product.getEanCode(), Element.ALIGN_LEFT, i%2==0));
                if (Settings.isListsShowColumnArticleNr(c)) table.addCell(getDataCell(product.getArticleNr(), Element.ALIGN_LEFT, i%2==0));
                if (Settings.isListsShowColumnCustomAttr1(c)) table.addCell(getDataCell(product.getCustomAttr1(), Element.ALIGN_LEFT, i%2==0));
                if (Settings.isListsShowColumnCustomAttr2(c)) table.addCell(getDataCell(product.getCustomAttr2(), Element.ALIGN_LEFT, i%2==0));
                if (Settings.isListsShowColumnCustomAttr3(c)) table.addCell(getDataCell(product.getCustomAttr3(), Element.ALIGN_LEFT, i%2==0));
                if (Settings.isListsShowColumnUnit(c)) table.addCell(getDataCell(product.getUnit(), Element.ALIGN_LEFT, i%2==0));
                if (Settings.isListsShowColumnColor(c)) table.addCell(getDataCell(product.getColor(), Element.ALIGN_LEFT, i%2==0));
                if (Settings.isListsShowColumnSize(c)) table.addCell(getDataCell(product.getSize(), Element.ALIGN_LEFT, i%2==0));
                if (Settings.isListsShowColumnCategory(c)) table.addCell(getDataCell(ProductHelper.getCategoryAsText(c, product), Element.ALIGN_LEFT, i%2==0));
                if (Settings.isListsShowColumnPurchasePrice(c)) table.addCell(getDataCell(FormatHelper.getFormattedPrice(product.getPurchasePrice()), Element.ALIGN_RIGHT, i%2==0));
                if (Settings.isListsShowColumnSalePrice(c)) table.addCell(getDataCell(FormatHelper.getFormattedPrice(product.getSalePrice()), Element.ALIGN_RIGHT, i%2==0));
                // Products flagged for the default tax show the rate from settings instead of
                // their own. Both go through the price formatter, so the rate gets the same number
                // formatting as prices.
                if (Settings.isListsShowColumnTaxRate(c)) {
                    if (product.isUseDefaultTax()) {
                        table.addCell(getDataCell(FormatHelper.getFormattedPrice(Settings.getTaxVatMwst(c)), Element.ALIGN_RIGHT, i%2==0));
                    } else {
                        table.addCell(getDataCell(FormatHelper.getFormattedPrice(product.getTax()), Element.ALIGN_RIGHT, i%2==0));
                    }
                }
                if (Settings.isListsShowColumnMinStock(c)) table.addCell(getDataCell(FormatHelper.getFormattedQuantity(c, product.getMinStockLevel()), Element.ALIGN_RIGHT, i%2==0));

                //Barcode
                if (product.getEanCode().isEmpty()) {
                    // An empty EAN still yields a blank cell to keep the column count intact.
                    table.addCell(getDataCell(" ", Element.ALIGN_CENTER, i%2==0));
                } else {
                    // The EAN string is rendered with Code 128 symbology, not as an EAN barcode.
                    // If image creation throws, the raw code is printed as text instead.
                    try {
                        table.addCell(getBarcodeCell(product.getEanCode(), Barcode128.CODE128, Element.ALIGN_CENTER, i%2==0));
                    } catch (Exception ignore) {
                        table.addCell(getDataCell(product.getEanCode(), Element.ALIGN_CENTER, i%2==0));
                    }
                }

                // Loaded for every printed product, even when the storage area column is hidden;
                // the list size decides whether per-area sub-rows follow.
                List<ProductStorageArea> productStorageAreas = ProductHelper.getProductStorageAreas(c, product);
                if (Settings.isListsShowColumnStorageArea(c)) table.addCell(getDataCell(ProductHelper.getProductStorageAreasAsText(c, product), Element.ALIGN_LEFT, i%2==0));
                // Total stock is concatenated raw with the unit, unlike the per-area quantities
                // below, which go through getFormattedQuantity.
                table.addCell(getDataCell(product.getStock() + " " + product.getUnit(), Element.ALIGN_RIGHT, i%2==0));
                String emptyText = " ";
                // The count column is filled with a blank cell.
                table.addCell(getDataCell(emptyText, Element.ALIGN_RIGHT, i%2==0));

                // Sub-rows appear only when the storage area column is shown and the product has
                // more than one area; a single area is already covered by the main row. Each
                // sub-row adds one cell per column: with picture and title on, that is picture,
                // title and barcode blanks plus area, quantity and count, six cells for six
                // columns.
                if(Settings.isListsShowColumnStorageArea(c) && productStorageAreas.size() > 1) {
                    for (ProductStorageArea productStorageArea : productStorageAreas) {
                        if(Settings.isListsShowColumnPicture(c)) table.addCell(getDataCellSmall(" ", Element.ALIGN_LEFT, i%2==0));
                        if(Settings.isListsShowColumnTitle(c) || Settings.isListsShowColumnDescription(c)) table.addCell(getDataCellSmall(" ", Element.ALIGN_LEFT, i%2==0));
                        if(Settings.isListsShowColumnEan(c)) table.addCell(getDataCellSmall(" ", Element.ALIGN_LEFT, i%2==0));
                        if(Settings.isListsShowColumnArticleNr(c)) table.addCell(getDataCellSmall(" ", Element.ALIGN_LEFT, i%2==0));
                        if(Settings.isListsShowColumnCustomAttr1(c)) table.addCell(getDataCellSmall(" ", Element.ALIGN_LEFT, i%2==0));
                        if(Settings.isListsShowColumnCustomAttr2(c)) table.addCell(getDataCellSmall(" ", Element.ALIGN_LEFT, i%2==0));
                        if(Settings.isListsShowColumnCustomAttr3(c)) table.addCell(getDataCellSmall(" ", Element.ALIGN_LEFT, i%2==0));
                        if(Settings.isListsShowColumnUnit(c)) table.addCell(getDataCellSmall(" ", Element.ALIGN_LEFT, i%2==0));
                        if(Settings.isListsShowColumnColor(c)) table.addCell(getDataCellSmall(" ", Element.ALIGN_LEFT, i%2==0));
                        if(Settings.isListsShowColumnSize(c)) table.addCell(getDataCellSmall(" ", Element.ALIGN_LEFT, i%2==0));
                        if(Settings.isListsShowColumnCategory(c)) table.addCell(getDataCellSmall(" ", Element.ALIGN_LEFT, i%2==0));
                        if(Settings.isListsShowColumnPurchasePrice(c)) table.addCell(getDataCellSmall(" ", Element.ALIGN_RIGHT, i%2==0));
                        if(Settings.isListsShowColumnSalePrice(c)) table.addCell(getDataCellSmall(" ", Element.ALIGN_RIGHT, i%2==0));
                        if(Settings.isListsShowColumnTaxRate(c)) table.addCell(getDataCellSmall(" ", Element.ALIGN_RIGHT, i%2==0));
                        if(Settings.isListsShowColumnMinStock(c)) table.addCell(getDataCellSmall(" ", Element.ALIGN_RIGHT, i%2==0));
                        // Blank under the always-present barcode column.
                        table.addCell(getDataCellSmall(" ", Element.ALIGN_CENTER, i%2==0));

                        // The area name sits under the storage area column, and its own stock
                        // comes from ProductStockHelper for that area.
                        if(Settings.isListsShowColumnStorageArea(c)) table.addCell(getDataCellSmall(ProductHelper.getProductStorageAreaAsText(c, productStorageArea), Element.ALIGN_LEFT, i%2==0));
                        table.addCell(getDataCellSmall(FormatHelper.getFormattedQuantity(c, ProductStockHelper.get(c, productStorageArea)) + " " + product.getUnit(), Element.ALIGN_RIGHT, i%2==0));
                        // Each sub-row ends with a blank count cell, so the row's cell count
                        // matches the column count.
                        table.addCell(getDataCellSmall(emptyText, Element.ALIGN_RIGHT, i%2==0));
                    }
                }

                // Incremented only for printed products, so skipped products do not break the
                // alternating shading.
                i++;
                cursor.moveToNext();
            }
        }
        return table;
    }

    /**
     * Reads the thumbnail file fully into a buffer sized from File.length(), then lets iText
     * decode it. A missing file gives length 0, and FileInputStream then throws
     * FileNotFoundException, so the method returns null. The caller turns null into a blank cell.
     */
    private Image getProductImage(Product product) {
        final File image = product.getPictureThumb(c);
        int size = (int) image.length();
        byte[] bytes = new byte[size];
        DataInputStream dis;
        try {
            dis = new DataInputStream(new FileInputStream(image));
            dis.readFully(bytes);
            dis.close();
            return Image.getInstance(bytes);
        } catch (IOException | BadElementException ignore) {
            return null;
        }
    }

    /**
     * Standard data cell: normal font, 5pt bottom padding, and the 0.8 gray fill on striped rows.
     */
    private PdfPCell getDataCell(String text, int alignment, boolean is_gray) throws IOException, DocumentException {
        PdfPCell cell = new PdfPCell();
        cell.setBorder(PdfPCell.NO_BORDER);
        cell.setPaddingBottom(5f);
        if(is_gray) cell.setGrayFill(0.8f);

        Paragraph p = new Paragraph(text, getFontNormal());
        p.setAlignment(alignment);
        cell.addElement(p);
        return cell;
    }

    /**
     * Identical to getDataCell except for the small font size, used for storage area sub-rows.
     */
    private PdfPCell getDataCellSmall(String text, int alignment, boolean is_gray) throws IOException, DocumentException {
        PdfPCell cell = new PdfPCell();
        cell.setBorder(PdfPCell.NO_BORDER);
        cell.setPaddingBottom(5f);
        if(is_gray) cell.setGrayFill(0.8f);

        Paragraph p = new Paragraph(text, getFontNormal(getFontSizeSmall()));
        p.setAlignment(alignment);
        cell.addElement(p);
        return cell;
    }

    /**
     * Exceptions from barcode generation are not caught here; getData catches them and falls back
     * to a text cell.
     */
    private PdfPCell getBarcodeCell(String code, int type, int alignment, boolean is_gray) throws Exception {
        PdfPCell cell = new PdfPCell();
        cell.setBorder(PdfPCell.NO_BORDER);
        cell.setPaddingBottom(5f);
        if(is_gray) cell.setGrayFill(0.8f);

        Image image = getBarcodeImage(code, type);
        cell.addElement(image);
        return cell;
    }

    /**
     * Needs writer to have been set by createPdf, since the image is built against its direct
     * content. Code 128 and EAN-8/EAN-13 are handled, and any other type yields null. This class
     * only calls it with Code 128.
     */
    private Image getBarcodeImage(String code, int type) throws Exception {
        PdfContentByte cb = writer.getDirectContent();
        Image image;

        if(type == Barcode128.CODE128) {
            Barcode128 code128 = new Barcode128();
            code128.setCode(code);
            code128.setCodeType(type);
            image = code128.createImageWithBarcode(cb, null, null);
        } else if (type == BarcodeEAN.EAN8 || type == BarcodeEAN.EAN13) {
            BarcodeEAN barcodeEan = new BarcodeEAN();
            barcodeEan.setCode(code);
            barcodeEan.setCodeType(type);
            image = barcodeEan.createImageWithBarcode(cb, null, null);
        } else {
            image = null;
        }

        return image;
    }

    /**
     * A black rule 1pt thick, spanning 100% of the width, centered, with zero vertical offset.
     */
    private LineSeparator getHorizontalLine() {
        return new LineSeparator(1f, 100f, BaseColor.BLACK, Element.ALIGN_CENTER, 0f);
    }
}
