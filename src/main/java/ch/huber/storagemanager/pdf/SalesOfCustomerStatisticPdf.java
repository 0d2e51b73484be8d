/*
 * Produces a PDF listing one customer's orders in a date range, with each order's total and a
 * grand total. createPdf drives everything in a fixed order. It queries the orders through the
 * content resolver, sorted by date. It then binds an A4 iText document to a writer for a fixed
 * file in the statistics PDF directory, adds metadata and opens the document. Next come the
 * header, customer line, date range, separator and data table. getData walks the cursor once,
 * shading every second row and summing the totals, then getTotalLines appends a spacer row and a
 * bold total row.
 */
package ch.huber.storagemanager.pdf;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import ch.huber.storagemanager.R;
import ch.huber.storagemanager.database.models.Customer;
import ch.huber.storagemanager.database.models.Order;
import ch.huber.storagemanager.filehandler.FileHandler;
import ch.huber.storagemanager.helper.formats.DateTimeFormatHelper;
import ch.huber.storagemanager.helper.formats.FormatHelper;
import ch.huber.storagemanager.provider.OrderProvider;
import ch.huber.storagemanager.settings.Settings;

import com.itextpdf.text.BaseColor;
import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Element;
import com.itextpdf.text.PageSize;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;
import com.itextpdf.text.pdf.draw.LineSeparator;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class SalesOfCustomerStatisticPdf extends Pdf {
    //<editor-fold desc="global variables">

    private Context context;

    //</editor-fold>
    //<editor-fold desc="constructor">

    public SalesOfCustomerStatisticPdf(Context context) {
        super(context);
        // Kept for string resources, the content resolver, the output directory and the currency
        // setting used throughout the private helpers.
        this.context = context;
    }

    //</editor-fold>
    //<editor-fold desc="public methods">

    public void createPdf(Customer customer, long fromDate, long toDate) {
        // The cursor is obtained before the try so the finally block can close it whatever the
        // rendering does.
        Cursor orders = getOrders(customer, fromDate, toDate);
        Document document = getDocument();
        try {
            // The writer must be attached before document.open(), since iText needs a writer
            // registered to produce any output.
            setPdfWriter(document);
            // Metadata is set before open() so it is part of the document from the start.
            addMetaData(document, context.getString(R.string.sales_of_customer));
            document.open();
            {
                document.add(getHeader());
                // A single-space paragraph serves as a blank line for vertical spacing; the same
                // trick separates later blocks.
                document.add(new Paragraph(" "));
                document.add(getCustomerAttributes(customer));
                document.add(getDateRange(fromDate, toDate));
                document.add(new Paragraph(" "));
                document.add(getHorizontalLine());
                document.add(new Paragraph(" "));
                document.add(getDataTable(orders));
            }
        } catch (DocumentException | IOException e) {

        } finally {
            // Closing here releases the cursor even when building a table or cell throws partway
            // through.
            orders.close();
        }
        // Closing the document finishes and flushes the PDF file.
        document.close();
    }

    //</editor-fold>
    //<editor-fold desc="private methods">

    private Cursor getOrders(Customer customer, long fromDate, long toDate) {
        Uri uri = OrderProvider.CONTENT_URI;
        // Built by string concatenation of numeric values with both bounds inclusive, e.g. id 7,
        // from 1000, to 2000 gives "customer=7 AND date>=1000 AND date<=2000".
        String where = "customer=" + customer.getId()
                + " AND date>=" + fromDate
                + " AND date<=" + toDate;
        // Ascending date order makes the table rows chronological.
        String order = "date ASC";
        return context.getContentResolver().query(uri, null, where, null, order);
    }

    private Document getDocument() {
        return new Document(PageSize.A4);
    }

    private PdfWriter setPdfWriter(Document document) throws FileNotFoundException, DocumentException {
        // The fixed file name means each run overwrites the previous report, because
        // FileOutputStream truncates an existing file.
        File file = new File(FileHandler.getStatisticsPdfDirectory(context), "salesofcustomerstatistic.pdf");
        return PdfWriter.getInstance(document, new FileOutputStream(file));
    }

    private PdfPTable getHeader() throws DocumentException, IOException {
        PdfPTable table = new PdfPTable(2);
        // A 4:1 width ratio gives the title 80% of the row and the generation timestamp 20%.
        table.setWidths(new float[]{4, 1});
        table.setWidthPercentage(100);
        PdfPCell title = getHeaderCell();
        PdfPCell date = getHeaderCell();
        title.addElement(new Paragraph(context.getString(R.string.sales_of_customer), getFontBold(getFontSizeTitle())));
        date.addElement(getDate());
        table.addCell(title);
        table.addCell(date);
        return table;
    }

    private PdfPCell getHeaderCell() {
        PdfPCell cell = new PdfPCell();
        cell.setBorder(PdfPCell.NO_BORDER);
        return cell;
    }

    private Paragraph getDate() throws IOException, DocumentException {
        // Shows when the report was generated, not the requested range.
        Paragraph paragraph = new Paragraph(DateTimeFormatHelper.getDateTimeLong(System.currentTimeMillis()), getFontNormal());
        paragraph.setAlignment(Paragraph.ALIGN_RIGHT);
        return paragraph;
    }

    /**
     * Joins number, company, street, zip and city, and country with commas, skipping an empty
     * street or country. The city is always appended, with the zip only if present, e.g. empty zip
     * and city Bern gives "..., Bern". A null customer yields a blank paragraph so the layout
     * keeps its line.
     */
    private Paragraph getCustomerAttributes(Customer customer) throws IOException, DocumentException {
        if (customer != null) {
            String attributes = customer.getCustomerNr() + "";
            attributes += ", " + customer.getCompanyName();
            if (!customer.getStreet().isEmpty()) {
                attributes += ", " + customer.getStreet();
            }
            if (!customer.getZipCode().isEmpty()) {
                attributes += ", " + customer.getZipCode() + " " + customer.getCity();
            } else {
                attributes += ", " + customer.getCity();
            }
            if (!customer.getCountry().isEmpty()) {
                attributes += ", " + customer.getCountry();
            }
            return new Paragraph(context.getString(R.string.customer) + ": " + attributes, getFontNormal());
        } else {
            return new Paragraph(" ", getFontNormal());
        }
    }

    private Paragraph getDateRange(long fromDate, long toDate) throws IOException, DocumentException {
        String dateRange = context.getString(R.string.date) + ": ";
        dateRange += DateTimeFormatHelper.getDate(fromDate) + " - " + DateTimeFormatHelper.getDate(toDate);
        return new Paragraph(dateRange, getFontNormal());
    }

    private PdfPTable getDataTable(Cursor orders) throws DocumentException, IOException {
        PdfPTable table = new PdfPTable(3);
        // Three equal columns: date, order number and total.
        table.setWidths(new float[]{1, 1, 1});
        table.setWidthPercentage(100);
        // Header cells must be added first because PdfPTable fills cells left to right, row by
        // row.
        table = getDataHeaders(table);
        table = getData(table, orders);
        return table;
    }

    private PdfPTable getDataHeaders(PdfPTable table) throws IOException, DocumentException {
        table.addCell(getDataHeaderCell(context.getString(R.string.date), Paragraph.ALIGN_LEFT));
        table.addCell(getDataHeaderCell(context.getString(R.string.order), Paragraph.ALIGN_LEFT));
        table.addCell(getDataHeaderCell(context.getString(R.string.total), Paragraph.ALIGN_RIGHT));
        return table;
    }

    private PdfPCell getDataHeaderCell(String text, int alignment) throws IOException, DocumentException {
        PdfPCell cell = new PdfPCell();
        cell.setBorder(PdfPCell.NO_BORDER);
        // Extra padding and a 0.8 gray fill set the header row apart from the data rows.
        cell.setPaddingBottom(10);
        cell.setGrayFill(0.8f);
        Paragraph paragraph = new Paragraph(text, getFontBold());
        paragraph.setAlignment(alignment);
        cell.addElement(paragraph);
        return cell;
    }

    private PdfPTable getData(PdfPTable table, Cursor orders) throws IOException, DocumentException {
        // On an empty cursor isAfterLast() is already true, so no rows are written and the total
        // row shows 0.
        orders.moveToFirst();
        float total = 0;
        // Starting i at 1 leaves the first data row white and shades the second, fourth and so on.
        for (int i = 1; !orders.isAfterLast(); i++) {
            Order order = new Order(orders);
            table.addCell(getDataCell(DateTimeFormatHelper.getDateTimeLong(order.getDate()), Paragraph.ALIGN_LEFT, i % 2 == 0));
            table.addCell(getDataCell(order.getOrderNr() + "", Paragraph.ALIGN_LEFT, i % 2 == 0));
            table.addCell(getDataCell(FormatHelper.getFormattedPrice(order.getTotal()) + " " + Settings.getCurrency(context), Paragraph.ALIGN_RIGHT, i % 2 == 0));
            // The raw total is summed as a float; only the printed values are formatted.
            total += order.getTotal();
            orders.moveToNext();
        }
        table = getTotalLines(table, total);
        return table;
    }

    private PdfPTable getTotalLines(PdfPTable table, float total) throws IOException, DocumentException {
        // One blank cell per column forms a full empty spacer row. The next three cells place the
        // label in the middle column and the sum under the total column.
        for (int i = 0; i < table.getNumberOfColumns(); i++) {
            table.addCell(getTotalDataCell(" "));
        }
        table.addCell(getTotalDataCell(" "));
        table.addCell(getTotalDataCell(context.getString(R.string.total)));
        table.addCell(getTotalDataCell(FormatHelper.getFormattedPrice(total) + " " + Settings.getCurrency(context)));
        return table;
    }

    /**
     * isGrey is passed by getData from the row parity, matching the header's 0.8 gray fill on
     * alternating rows.
     */
    private PdfPCell getDataCell(String text, int alignment, boolean isGrey) throws IOException, DocumentException {
        PdfPCell cell = new PdfPCell();
        cell.setBorder(PdfPCell.NO_BORDER);
        cell.setPaddingBottom(5);
        if (isGrey) {
            cell.setGrayFill(0.8f);
        }
        Paragraph paragraph = new Paragraph(text, getFontNormal());
        paragraph.setAlignment(alignment);
        cell.addElement(paragraph);
        return cell;
    }

    /**
     * Every total cell is bold and right-aligned, including the blank spacer cells.
     */
    private PdfPCell getTotalDataCell(String text) throws IOException, DocumentException {
        PdfPCell cell = new PdfPCell();
        cell.setBorder(PdfPCell.NO_BORDER);
        cell.setPaddingBottom(5);
        Paragraph paragraph = new Paragraph(text, getFontBold());
        paragraph.setAlignment(Paragraph.ALIGN_RIGHT);
        cell.addElement(paragraph);
        return cell;
    }

    private LineSeparator getHorizontalLine() {
        // A 1-point black line spanning 100% of the width, centered, with no vertical offset.
        return new LineSeparator(1f, 100, BaseColor.BLACK, Element.ALIGN_CENTER, 0f);
    }

    //</editor-fold>
}
