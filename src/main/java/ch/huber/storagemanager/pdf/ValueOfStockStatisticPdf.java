/*
 * Builds a landscape A4 PDF listing every product with its unit price, stock and stock value, and
 * a closing totals row. createPdf drives everything: it queries the products, attaches a writer to
 * a fixed file, writes metadata, then adds a header table, a horizontal rule and the data table.
 * The data table is filled in three steps, in the order of its rows: column headers, one row per
 * product, and the totals. A single flag chooses sale price or purchase price, and it must reach
 * both the header and the row code so that the column label matches the values.
 */
package ch.huber.storagemanager.pdf;

import android.content.Context;
import android.database.Cursor;

import ch.huber.storagemanager.R;
import ch.huber.storagemanager.database.models.Product;
import ch.huber.storagemanager.filehandler.FileHandler;
import ch.huber.storagemanager.helper.formats.DateTimeFormatHelper;
import ch.huber.storagemanager.helper.formats.FormatHelper;
import ch.huber.storagemanager.provider.ProductProvider;
import ch.huber.storagemanager.settings.Settings;

import com.itextpdf.text.BaseColor;
import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Element;
import com.itextpdf.text.PageSize;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;
import com.itextpdf.text.pdf.draw.LineSeparator;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class ValueOfStockStatisticPdf extends Pdf {

    /**
     * Kept so that string resources, settings, the content resolver and the output directory can
     * be reached while the document is built.
     */
    private Context context;

    public ValueOfStockStatisticPdf(Context context) {
        super(context);
        this.context = context;
    }

    /**
     * The cursor is opened before the try so the finally block can close it on every path. Errors
     * while writing are swallowed, so the caller gets no signal that the file is incomplete. The
     * writer has to be attached before open(), because iText only records the content of a
     * document that already has a writer.
     */
    public void createPdf(boolean valueBySalePrice) {
        Cursor products = getProducts();
        Document document = getDocument();
        try {
            setPdfWriter(document);
            addMetaData(document, context.getString(R.string.value_of_stock));
            document.open();
            document.add(getHeader());
            document.add(new Paragraph(" "));
            document.add(getHorizontalLine());
            document.add(new Paragraph(" "));
            document.add(getDataTable(products, valueBySalePrice));
        } catch (DocumentException | IOException ex) {
            // nothing else to do
        } finally {
            products.close();
        }
        document.close();
    }

    private Cursor getProducts() {
        // Orders the rows by title without regard to case, so "apple" and "Banana" sort
        // alphabetically rather than capitals first.
        String sortBy = "title COLLATE NOCASE ASC";
        // A null projection and null selection return all columns of all products.
        return context.getContentResolver().query(ProductProvider.CONTENT_URI, null, null, null, sortBy);
    }

    private Document getDocument() {
        // rotate() turns A4 to landscape, which leaves room for the five columns.
        return new Document(PageSize.A4.rotate());
    }

    private PdfWriter setPdfWriter(Document document) throws FileNotFoundException, DocumentException {
        // The file name is fixed, so each run replaces the previous statistic in the same
        // directory.
        File file = new File(FileHandler.getStatisticsPdfDirectory(context), "valueofstockstatistic.pdf");
        return PdfWriter.getInstance(document, new FileOutputStream(file));
    }

    private PdfPTable getHeader() throws DocumentException, IOException {
        PdfPTable header = new PdfPTable(2);
        // The 4:1 ratio gives the title 80% of the width and the right-aligned timestamp 20%.
        header.setWidths(new float[]{4, 1});
        header.setWidthPercentage(100f);
        PdfPCell titleCell = getHeaderCell();
        PdfPCell dateCell = getHeaderCell();
        titleCell.addElement(new Paragraph(context.getString(R.string.value_of_stock), getFontBold(getFontSizeTitle())));
        dateCell.addElement(getDate());
        header.addCell(titleCell);
        header.addCell(dateCell);
        return header;
    }

    private PdfPCell getHeaderCell(){
        PdfPCell cell = new PdfPCell();
        cell.setBorder(Rectangle.NO_BORDER);
        return cell;
    }

    private Paragraph getDate() throws IOException, DocumentException {
        Paragraph date = new Paragraph(DateTimeFormatHelper.getDateTimeLong(System.currentTimeMillis()), getFontNormal());
        date.setAlignment(Element.ALIGN_RIGHT);
        return date;
    }

    private PdfPTable getDataTable(Cursor products, boolean valueBySalePrice) throws DocumentException, IOException {
        // The widths 2:1:1:1:1 give the title column 2/6, about 33%, and each other column about
        // 17%.
        PdfPTable productTable = new PdfPTable(5);
        productTable.setWidths(new float[]{2, 1, 1, 1, 1});
        productTable.setWidthPercentage(100f);
        // The header cells go into the same table first, so they become its first row ahead of the
        // product rows.
        PdfPTable headerTable = getDataHeaders(productTable, valueBySalePrice);
        return getData(headerTable, products, valueBySalePrice);
    }

    private PdfPTable getDataHeaders(PdfPTable productTable, boolean valueBySalePrice) throws IOException, DocumentException {
        productTable.addCell(getDataHeaderCell(context.getString(R.string.title), Element.ALIGN_LEFT));
        productTable.addCell(getDataHeaderCell(context.getString(R.string.ean_code), Element.ALIGN_LEFT));
        // The price column is labelled with whichever price getData will print, followed by the
        // currency from settings.
        if (valueBySalePrice) {
            productTable.addCell(getDataHeaderCell(context.getString(R.string.sale_price) + " (" + Settings.getCurrency(context) + ")", Element.ALIGN_RIGHT));
        } else {
            productTable.addCell(getDataHeaderCell(context.getString(R.string.purchase_price) + " (" + Settings.getCurrency(context) + ")", Element.ALIGN_RIGHT));
        }
        productTable.addCell(getDataHeaderCell(context.getString(R.string.stock), Element.ALIGN_RIGHT));
        productTable.addCell(getDataHeaderCell(context.getString(R.string.total) + " (" + Settings.getCurrency(context) + ")", Element.ALIGN_RIGHT));
        return productTable;
    }

    private PdfPCell getDataHeaderCell(String title, int alignment) throws IOException, DocumentException {
        PdfPCell cell = new PdfPCell();
        cell.setBorder(Rectangle.NO_BORDER);
        cell.setPaddingBottom(10f);
        cell.setGrayFill((float) 0.8d);
        Paragraph par = new Paragraph(title, getFontBold());
        par.setAlignment(alignment);
        cell.addElement(par);
        return cell;
    }

    private PdfPTable getData(PdfPTable productTable, Cursor products, boolean valueBySalePrice) throws IOException, DocumentException {
        // Starts at 1, so the first product row is unshaded and the even-numbered rows get the
        // gray fill, which alternates the row colours.
        int numberOfRows = 1;
        float sumPrice = 0;
        int sumStock = 0;
        float sumTotal = 0;
        // With an empty cursor the loop is skipped and only the headers and the totals, all zero,
        // are written.
        for (products.moveToFirst(); !products.isAfterLast(); products.moveToNext()) {
            Product product = new Product(products);
            String title = product.getTitle();
            productTable.addCell(getDataCell(title, Element.ALIGN_LEFT, numberOfRows % 2 == 0));
            productTable.addCell(getDataCell(product.getEanCode(), Element.ALIGN_LEFT, numberOfRows % 2 == 0));
            if (valueBySalePrice) {
                productTable.addCell(getDataCell(FormatHelper.getFormattedPrice(product.getSalePrice()), Element.ALIGN_RIGHT, numberOfRows % 2 == 0));
            } else {
                productTable.addCell(getDataCell(FormatHelper.getFormattedPrice(product.getPurchasePrice()), Element.ALIGN_RIGHT, numberOfRows % 2 == 0));
            }
            productTable.addCell(getDataCell(FormatHelper.getFormattedQuantity(context, product.getStock()) + " " + product.getUnit(), Element.ALIGN_RIGHT, numberOfRows % 2 == 0));
            float totalPriceOfProduct;
            // The row total is rounded before it is printed and summed. For example, a price of
            // 2.50 with a stock of 4 gives 10.00, so the grand total equals the sum of the printed
            // row totals.
            if (valueBySalePrice) {
                totalPriceOfProduct = FormatHelper.getPriceRounded(context, product.getSalePrice() * product.getStock());
            } else {
                totalPriceOfProduct = FormatHelper.getPriceRounded(context, product.getPurchasePrice() * product.getStock());
            }
            productTable.addCell(getDataCell(FormatHelper.getFormattedPrice(totalPriceOfProduct), Element.ALIGN_RIGHT, numberOfRows % 2 == 0));
            // Adds the unrounded unit prices, so the total under the price column is a plain sum
            // of prices, not a weighted value.
            sumPrice += valueBySalePrice ? product.getSalePrice() : product.getPurchasePrice();
            sumStock += product.getStock();
            sumTotal += totalPriceOfProduct;
            numberOfRows++;
        }
        getTotalLines(productTable, sumPrice, sumStock, sumTotal);
        return productTable;
    }

    private PdfPTable getTotalLines(PdfPTable productTable, float sumPrice, int sumStock, float sumTotal) throws IOException, DocumentException {
        // Adds one full row of blank cells, one per column, as a gap between the last product and
        // the totals.
        for(int i = 0; i < productTable.getNumberOfColumns(); i++) {
            productTable.addCell(getTotalDataCell(" "));
        }
        // These five cells fill exactly one row: a blank under the title, the label under the EAN
        // column, then the sums under price, stock and total.
        productTable.addCell(getTotalDataCell(" "));
        productTable.addCell(getTotalDataCell(context.getString(R.string.total)));
        productTable.addCell(getTotalDataCell(FormatHelper.getFormattedPrice(sumPrice)));
        productTable.addCell(getTotalDataCell(String.valueOf(sumStock)));
        productTable.addCell(getTotalDataCell(FormatHelper.getFormattedPrice(sumTotal)));
        return productTable;
    }

    private PdfPCell getDataCell(String info, int alignment, boolean shadowed) throws IOException, DocumentException {
        PdfPCell cell = new PdfPCell();
        cell.setBorder(Rectangle.NO_BORDER);
        cell.setPaddingBottom(5f);
        if (shadowed) {
            cell.setGrayFill((float) 0.8d);
        }
        Paragraph par = new Paragraph(info, getFontNormal());
        par.setAlignment(alignment);
        cell.addElement(par);
        return cell;
    }

    private PdfPCell getTotalDataCell(String info) throws IOException, DocumentException {
        PdfPCell cell = new PdfPCell();
        cell.setBorder(Rectangle.NO_BORDER);
        cell.setPaddingBottom(5f);
        Paragraph par = new Paragraph(info, getFontBold());
        par.setAlignment(Element.ALIGN_RIGHT);
        cell.addElement(par);
        return cell;
    }

    private LineSeparator getHorizontalLine() {
        // A 1-point black rule spanning 100% of the available width, centred, with no vertical
        // offset.
        return new LineSeparator(1f, 100f, BaseColor.BLACK, Element.ALIGN_CENTER, 0f);
    }
}
