/*
 * Builds a PDF procurement list of the products whose stock is at or below their minimum stock
 * level, and writes it to a fixed file in the lists PDF directory. createPdf queries products
 * through the content provider, creates a portrait or landscape A4 document, binds a writer to it,
 * and then adds a header, a horizontal rule and the data table. getDataTable, getDataHeaders and
 * getData each consult the same column settings in the same order, so the width array, the header
 * cells and the cells of each row line up. Rows are shaded alternately, and picture cells fall
 * back to a blank cell when the image cannot be read.
 */
package ch.huber.storagemanager.pdf;

import android.content.Context;
import android.database.Cursor;

import ch.huber.storagemanager.R;
import ch.huber.storagemanager.database.models.Product;
import ch.huber.storagemanager.database.models.ProductCategory;
import ch.huber.storagemanager.filehandler.FileHandler;
import ch.huber.storagemanager.helper.formats.DateTimeFormatHelper;
import ch.huber.storagemanager.helper.formats.FormatHelper;
import ch.huber.storagemanager.helper.product.ProductHelper;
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
import java.util.List;

public class ProcurementListPdf extends Pdf {

    /**
     * Used to read every setting, string resource and content resolver query, and to locate the
     * output directory and product pictures.
     */
    Context context;

    public ProcurementListPdf(Context context) {
        super(context);
        this.context = context;
    }

    /**
     * The writer must be bound and the metadata added before document.open(), and content is only
     * added after it. The cursor is closed in finally so it is released even when building the PDF
     * throws. document.close() then finishes the file with whatever was added up to that point.
     */
    public void createPdf(ProductCategory category, SortItem sortItem, boolean belowMinStock,
                          boolean includeArchived) {
        Cursor cursor = getProducts(category, sortItem, includeArchived);
        Document document = getDocument();
        try {
            setPdfWriter(document);
            addMetaData(document, context.getString(R.string.procurement_list));
            document.open();
            document.add(getHeader());
            document.add(new Paragraph(" "));
            document.add(getHorizontalLine());
            document.add(new Paragraph(" "));
            document.add(getDataTable(cursor, belowMinStock));
        } catch (DocumentException | IOException e) {
        } finally {
            cursor.close();
        }
        document.close();
    }

    /**
     * Selects one of four queries from two choices: all categories or a single category, and with
     * or without archived products. Archived rows are excluded by matching archive = 0. The sort
     * key is placed straight into the ORDER BY clause with a case-insensitive ascending collation,
     * so "apple" and "Banana" sort as a, b.
     */
    private Cursor getProducts(ProductCategory category, SortItem sortItem, boolean includeArchived) {
        Cursor cursor;
        if (category == null) {
            if (includeArchived) {
                cursor = context.getContentResolver().query(ProductProvider.CONTENT_URI, null, null,
                        null, sortItem.getKey() + " COLLATE NOCASE ASC");
            } else {
                cursor = context.getContentResolver().query(ProductProvider.CONTENT_URI, null,
                        "archive = ? ", new String[]{String.valueOf(0)},
                        sortItem.getKey() + " COLLATE NOCASE ASC");
            }
        } else {
            if (includeArchived) {
                cursor = context.getContentResolver().query(ProductProvider.CONTENT_URI, null,
                        "category = ? ", new String[]{String.valueOf(category.getId())},
                        sortItem.getKey() + " COLLATE NOCASE ASC");
            } else {
                cursor = context.getContentResolver().query(ProductProvider.CONTENT_URI, null,
                        "category = ? AND archive = ? ", new String[]{String.valueOf(category.getId()),
                                String.valueOf(0)}, sortItem.getKey() + " COLLATE NOCASE ASC");
            }
        }
        return cursor;
    }

    /**
     * Landscape is the A4 rectangle rotated, which gives more room to lists with many enabled
     * columns.
     */
    private Document getDocument() {
        if (Settings.isListsPortraitMode(context)) {
            return new Document(PageSize.A4);
        } else {
            return new Document(PageSize.A4.rotate());
        }
    }

    /**
     * Attaches a PdfWriter that streams to procurementlist.pdf. A FileOutputStream truncates an
     * existing file, so each run replaces the previous list. This must run before the document is
     * opened.
     */
    private Document setPdfWriter(Document document) throws FileNotFoundException, DocumentException {
        PdfWriter.getInstance(document, new FileOutputStream(new File(
                FileHandler.getListsPdfDirectory(context), "procurementlist.pdf")));
        return document;
    }

    /**
     * A borderless two-column row with relative widths 4:1, so the bold title takes 80% of the
     * page width and the date takes the remaining 20%.
     */
    private PdfPTable getHeader() throws DocumentException, IOException {
        PdfPTable header = new PdfPTable(2);
        header.setWidths(new float[]{4, 1});
        header.setWidthPercentage(100);
        PdfPCell cellTitle = getHeaderCell();
        PdfPCell cellDate = getHeaderCell();
        cellTitle.addElement(new Paragraph(context.getString(R.string.procurement_list),
                getFontBold(getFontSizeTitle())));
        cellDate.addElement(getDate());
        header.addCell(cellTitle);
        header.addCell(cellDate);
        return header;
    }

    private PdfPCell getHeaderCell() {
        PdfPCell headerCell = new PdfPCell();
        headerCell.setBorder(Rectangle.NO_BORDER);
        return headerCell;
    }

    /**
     * Stamps the current time when the PDF is generated, aligned right so it sits against the page
     * edge in the narrow header column.
     */
    private Paragraph getDate() throws IOException, DocumentException {
        Paragraph date = new Paragraph(
                DateTimeFormatHelper.getDateTimeLong(System.currentTimeMillis()), getFontNormal());
        date.setAlignment(Element.ALIGN_RIGHT);
        return date;
    }

    /**
     * The weights must match, in count and order, the cells that getDataHeaders and getData add.
     * Otherwise iText wraps cells into the wrong columns. For example, with only the picture,
     * title and EAN enabled, the weights are 0.8, 3, 1, 1, 1, 1 (sum 7.8), so the title column
     * gets 3/7.8, about 38% of the width.
     */
    private PdfPTable getDataTable(Cursor productCursor, boolean belowMinStock)
            throws DocumentException, IOException {
        List<Float> columnWeights = new ArrayList<>();
        if (Settings.isListsShowColumnPicture(context)) {
            columnWeights.add(0.8f);
        }
        // Title and description share a single column, which exists when either one is enabled.
        if (Settings.isListsShowColumnTitle(context) || Settings.isListsShowColumnDescription(context)) {
            columnWeights.add(3f);
        }
        if (Settings.isListsShowColumnEan(context)) {
            columnWeights.add(1f);
        }
        if (Settings.isListsShowColumnArticleNr(context)) {
            columnWeights.add(1f);
        }
        if (Settings.isListsShowColumnCustomAttr1(context)) {
            columnWeights.add(1f);
        }
        if (Settings.isListsShowColumnCustomAttr2(context)) {
            columnWeights.add(1f);
        }
        if (Settings.isListsShowColumnCustomAttr3(context)) {
            columnWeights.add(1f);
        }
        if (Settings.isListsShowColumnUnit(context)) {
            columnWeights.add(1f);
        }
        if (Settings.isListsShowColumnColor(context)) {
            columnWeights.add(1f);
        }
        if (Settings.isListsShowColumnSize(context)) {
            columnWeights.add(1f);
        }
        if (Settings.isListsShowColumnCategory(context)) {
            columnWeights.add(1f);
        }
        if (Settings.isListsShowColumnStorageArea(context)) {
            columnWeights.add(2f);
        }
        if (Settings.isListsShowColumnPurchasePrice(context)) {
            columnWeights.add(1f);
        }
        if (Settings.isListsShowColumnSalePrice(context)) {
            columnWeights.add(1f);
        }
        if (Settings.isListsShowColumnTaxRate(context)) {
            columnWeights.add(1f);
        }
        // Three fixed columns that are always present: minimum stock, stock and difference.
        columnWeights.add(1f);
        columnWeights.add(1f);
        columnWeights.add(1f);
        // PdfPTable takes a primitive float array, so the boxed list is copied into one.
        float[] relativeWidths = new float[columnWeights.size()];
        for (int index = 0; index < columnWeights.size(); index++) {
            relativeWidths[index] = columnWeights.get(index);
        }
        PdfPTable dataTable = new PdfPTable(relativeWidths);
        dataTable.setWidthPercentage(100);
        return getData(getDataHeaders(dataTable), productCursor, belowMinStock);
    }

    /**
     * Adds one header cell per enabled column, in the same order as the weights in getDataTable.
     * It returns the same table so getData can append the rows.
     */
    private PdfPTable getDataHeaders(PdfPTable dataTable) throws IOException, DocumentException {
        if (Settings.isListsShowColumnPicture(context)) {
            dataTable.addCell(getDataHeaderCell(" ", Element.ALIGN_LEFT));
        }
        // Only one header is used for the shared title/description column. When both are enabled,
        // the title label wins.
        if (Settings.isListsShowColumnTitle(context)) {
            dataTable.addCell(getDataHeaderCell(context.getString(R.string.title), Element.ALIGN_LEFT));
        } else if (Settings.isListsShowColumnDescription(context)) {
            dataTable.addCell(getDataHeaderCell(
                    context.getString(R.string.description), Element.ALIGN_LEFT));
        }
        if (Settings.isListsShowColumnEan(context)) {
            dataTable.addCell(getDataHeaderCell(
                    context.getString(R.string.ean_code), Element.ALIGN_LEFT));
        }
        if (Settings.isListsShowColumnArticleNr(context)) {
            dataTable.addCell(getDataHeaderCell(
                    context.getString(R.string.article_nr), Element.ALIGN_LEFT));
        }
        if (Settings.isListsShowColumnCustomAttr1(context)) {
            dataTable.addCell(getDataHeaderCell(
                    Settings.getProductCustomAttr1Name(context), Element.ALIGN_LEFT));
        }
        if (Settings.isListsShowColumnCustomAttr2(context)) {
            dataTable.addCell(getDataHeaderCell(
                    Settings.getProductCustomAttr2Name(context), Element.ALIGN_LEFT));
        }
        if (Settings.isListsShowColumnCustomAttr3(context)) {
            dataTable.addCell(getDataHeaderCell(
                    Settings.getProductCustomAttr3Name(context), Element.ALIGN_LEFT));
        }
        if (Settings.isListsShowColumnUnit(context)) {
            dataTable.addCell(getDataHeaderCell(context.getString(R.string.unit), Element.ALIGN_LEFT));
        }
        if (Settings.isListsShowColumnColor(context)) {
            dataTable.addCell(getDataHeaderCell(context.getString(R.string.color), Element.ALIGN_LEFT));
        }
        if (Settings.isListsShowColumnSize(context)) {
            dataTable.addCell(getDataHeaderCell(context.getString(R.string.size), Element.ALIGN_LEFT));
        }
        if (Settings.isListsShowColumnCategory(context)) {
            dataTable.addCell(getDataHeaderCell(
                    context.getString(R.string.category), Element.ALIGN_LEFT));
        }
        if (Settings.isListsShowColumnStorageArea(context)) {
            dataTable.addCell(getDataHeaderCell(
                    context.getString(R.string.storagearea), Element.ALIGN_LEFT));
        }
        // Price headers carry the configured currency in parentheses and are right-aligned to
        // match the numeric cells below them.
        if (Settings.isListsShowColumnPurchasePrice(context)) {
            dataTable.addCell(getDataHeaderCell((
                    context.getString(R.string.purchase_price)) + " (" + Settings.getCurrency(context) + ")",
                    Element.ALIGN_RIGHT));
        }
        if (Settings.isListsShowColumnSalePrice(context)) {
            dataTable.addCell(getDataHeaderCell((
                    context.getString(R.string.sale_price)) + " (" + Settings.getCurrency(context) + ")",
                    Element.ALIGN_RIGHT));
        }
        if (Settings.isListsShowColumnTaxRate(context)) {
            dataTable.addCell(getDataHeaderCell((
                    context.getString(R.string.tax)) + " (%)",
                    Element.ALIGN_RIGHT));
        }
        dataTable.addCell(getDataHeaderCell(context.getString(R.string.min_stock), Element.ALIGN_RIGHT));
        dataTable.addCell(getDataHeaderCell(context.getString(R.string.stock), Element.ALIGN_RIGHT));
        dataTable.addCell(getDataHeaderCell(context.getString(R.string.difference), Element.ALIGN_RIGHT));
        return dataTable;
    }

    /**
     * A borderless, bold, gray-filled cell. Its bottom padding of 10 separates the header row from
     * the first data row.
     */
    private PdfPCell getDataHeaderCell(String text, int alignment) throws IOException, DocumentException {
        PdfPCell dataHeaderCell = new PdfPCell();
        dataHeaderCell.setBorder(Rectangle.NO_BORDER);
        dataHeaderCell.setPaddingBottom(10);
        dataHeaderCell.setGrayFill(0.8f);
        Paragraph dataHeaderParagraph = new Paragraph(text, getFontBold());
        dataHeaderParagraph.setAlignment(alignment);
        dataHeaderCell.addElement(dataHeaderParagraph);
        return dataHeaderCell;
    }

    /**
     * Walks the cursor once and appends one row for each product that needs restocking. rowCount
     * counts only printed rows, starting at 1, so the printed rows 2, 4, 6 and so on are shaded
     * even when skipped products fall in between.
     */
    private PdfPTable getData(PdfPTable table, Cursor cursor, boolean belowMinStock)
            throws IOException, DocumentException {
        int rowCount = 1;
        // On an empty cursor, moveToFirst leaves it after the last row, so the loop does not run
        // and only the header row is output.
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            Product product = new Product(cursor);
            // Products above their minimum are never listed. For example, with a minimum of 5, a
            // stock of 6 is skipped.
            if (product.getMinStockLevel() < product.getStock()) {
                cursor.moveToNext();
                continue;
            }
            // With belowMinStock set, products exactly at their minimum are dropped as well. A
            // minimum of 5 with a stock of 5 is then skipped, while a stock of 4 is still listed.
            if (belowMinStock && product.getMinStockLevel() == product.getStock()) {
                cursor.moveToNext();
                continue;
            }
            // When the picture column is disabled, this block adds nothing and no cell is added
            // for the picture. When it is enabled, any failure ends in the catch, which fills the
            // column with a blank shaded-as-needed cell so the row keeps its column count.
            try {
                if (Settings.isListsShowColumnPicture(context)) {
                    Image image = getProductImage(product);
                    // Without a readable picture an empty cell is added instead
                    if (image == null) {
                        throw new Exception();
                    }
                    image.setBorder(Rectangle.NO_BORDER);
                    // The true argument makes the image scale to fit the cell width instead of
                    // keeping its natural size.
                    PdfPCell cell = new PdfPCell(image, true);
                    cell.setPaddingBottom(1);
                    cell.setPaddingRight(2);
                    cell.setBorder(Rectangle.NO_BORDER);
                    if (rowCount % 2 == 0) {
                        cell.setGrayFill(0.8f);
                    }
                    table.addCell(cell);
                }
            } catch (Exception e) {
                table.addCell(getDataCell(" ", Element.ALIGN_LEFT, rowCount % 2 == 0));
            }
            // Both enabled: the title and description are stacked in one cell, separated by a line
            // break.
            if (Settings.isListsShowColumnTitle(context) && Settings.isListsShowColumnDescription(context)) {
                table.addCell(getDataCell(product.getTitle() + "\n" + product.getDescription(), Element.ALIGN_LEFT, rowCount % 2 == 0));
            } else if (Settings.isListsShowColumnTitle(context)) {
                table.addCell(getDataCell(product.getTitle(), Element.ALIGN_LEFT, rowCount % 2 == 0));
            } else if (Settings.isListsShowColumnDescription(context)) {
                table.addCell(getDataCell(product.getDescription(), Element.ALIGN_LEFT, rowCount % 2 == 0));
            }
            if (Settings.isListsShowColumnEan(context)) {
                table.addCell(getDataCell(product.getEanCode(), Element.ALIGN_LEFT, rowCount % 2 == 0));
            }
            if (Settings.isListsShowColumnArticleNr(context)) {
                table.addCell(getDataCell(product.getArticleNr(), Element.ALIGN_LEFT, rowCount % 2 == 0));
            }
            if (Settings.isListsShowColumnCustomAttr1(context)) {
                table.addCell(getDataCell(product.getCustomAttr1(), Element.ALIGN_LEFT, rowCount % 2 == 0));
            }
            if (Settings.isListsShowColumnCustomAttr2(context)) {
                table.addCell(getDataCell(product.getCustomAttr2(), Element.ALIGN_LEFT, rowCount % 2 == 0));
            }
            if (Settings.isListsShowColumnCustomAttr3(context)) {
                table.addCell(getDataCell(product.getCustomAttr3(), Element.ALIGN_LEFT, rowCount % 2 == 0));
            }
            if (Settings.isListsShowColumnUnit(context)) {
                table.addCell(getDataCell(product.getUnit(), Element.ALIGN_LEFT, rowCount % 2 == 0));
            }
            if (Settings.isListsShowColumnColor(context)) {
                table.addCell(getDataCell(product.getColor(), Element.ALIGN_LEFT, rowCount % 2 == 0));
            }
            if (Settings.isListsShowColumnSize(context)) {
                table.addCell(getDataCell(product.getSize(), Element.ALIGN_LEFT, rowCount % 2 == 0));
            }
            if (Settings.isListsShowColumnCategory(context)) {
                table.addCell(getDataCell(
                        ProductHelper.getCategoryAsText(context, product), Element.ALIGN_LEFT, rowCount % 2 == 0));
            }
            if (Settings.isListsShowColumnStorageArea(context)) {
                table.addCell(getDataCell(
                        ProductHelper.getProductStorageAreasAsText(context, product), Element.ALIGN_LEFT, rowCount % 2 == 0));
            }
            if (Settings.isListsShowColumnPurchasePrice(context)) {
                table.addCell(getDataCell(
                        FormatHelper.getFormattedPrice(product.getPurchasePrice()), Element.ALIGN_RIGHT, rowCount % 2 == 0));
            }
            if (Settings.isListsShowColumnSalePrice(context)) {
                table.addCell(getDataCell(
                        FormatHelper.getFormattedPrice(product.getSalePrice()), Element.ALIGN_RIGHT, rowCount % 2 == 0));
            }
            if (Settings.isListsShowColumnTaxRate(context)) {
                // Products that use the default tax show the rate from the settings instead of
                // their own stored rate. Both are formatted with the price formatter.
                if (product.isUseDefaultTax()) {
                    table.addCell(getDataCell(
                            FormatHelper.getFormattedPrice(Settings.getTaxVatMwst(context)), Element.ALIGN_RIGHT, rowCount % 2 == 0));
                } else {
                    table.addCell(getDataCell(
                            FormatHelper.getFormattedPrice(product.getTax()), Element.ALIGN_RIGHT, rowCount % 2 == 0));
                }
            }
            // The minimum stock is printed by plain string concatenation, while the stock and the
            // difference go through the quantity formatter.
            table.addCell(getDataCell(product.getMinStockLevel() + " "
                            + product.getUnit(), Element.ALIGN_RIGHT,
                    rowCount % 2 == 0));
            table.addCell(getDataCell(FormatHelper.getFormattedQuantity(context, product.getStock()) + " "
                            + product.getUnit(), Element.ALIGN_RIGHT,
                    rowCount % 2 == 0));
            // The difference is the minimum minus the stock. Because of the filter above, it is
            // zero or positive for every printed row. For example, a minimum of 10 and a stock of
            // 4 give 6.
            table.addCell(getDataCell(FormatHelper.getFormattedQuantity(context,
                            product.getMinStockLevel() - product.getStock()) + " "
                            + product.getUnit(), Element.ALIGN_RIGHT,
                    rowCount % 2 == 0));
            // The row counter and the cursor only advance after all cells of the row are added,
            // which keeps the shading in step with the printed rows.
            rowCount++;
            cursor.moveToNext();
        }
        return table;
    }

    /**
     * Reads the whole large picture file into a buffer sized to the file's length, and lets iText
     * detect the image format from the bytes. If the file is missing or cannot be read, or the
     * bytes are not a supported image, it returns null, and getData turns that into a blank cell.
     */
    private Image getProductImage(Product product) {
        Image image;
        File imageFile = product.getPictureLarge(context);
        byte[] imageByte = new byte[(int) imageFile.length()];
        try {
            DataInputStream imageStream = new DataInputStream(new FileInputStream(imageFile));
            imageStream.readFully(imageByte);
            imageStream.close();
            image = Image.getInstance(imageByte);
        } catch (IOException | BadElementException e) {
            image = null;
        }
        return image;
    }

    /**
     * A borderless body cell with bottom padding of 5. isEvenLine applies the same 0.8 gray fill
     * as the header, producing the alternating stripes.
     */
    private PdfPCell getDataCell(String text, int alignment, boolean isEvenLine)
            throws IOException, DocumentException {
        PdfPCell cell = new PdfPCell();
        cell.setBorder(Rectangle.NO_BORDER);
        cell.setPaddingBottom(5);
        if (isEvenLine) {
            cell.setGrayFill(0.8f);
        }
        Paragraph cellParagraph = new Paragraph(text, getFontNormal());
        cellParagraph.setAlignment(alignment);
        cell.addElement(cellParagraph);
        return cell;
    }

    /**
     * A 1-point black rule spanning 100% of the usable width, centered, with no vertical offset.
     * It separates the header from the data table.
     */
    private LineSeparator getHorizontalLine() {
        return new LineSeparator(1f, 100, BaseColor.BLACK, Element.ALIGN_CENTER, 0);
    }
}
