package ch.huber.storagemanager.pdf;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;

import ch.huber.storagemanager.R;
import ch.huber.storagemanager.database.models.Customer;
import ch.huber.storagemanager.database.models.Order;
import ch.huber.storagemanager.filehandler.FileHandler;
import ch.huber.storagemanager.helper.formats.DateTimeFormatHelper;
import ch.huber.storagemanager.helper.formats.FormatHelper;
import ch.huber.storagemanager.provider.CustomerProvider;
import ch.huber.storagemanager.provider.OrderProvider;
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

/**
 * Creates a pdf file that contains the statistic sales of all orders.
 *
 */

public class SalesOfAllStatisticPdf extends Pdf {

    private Context context;

    /**
     * Constructor.
     *
     * @param context The context.
     */
    public SalesOfAllStatisticPdf(Context context)
    {
        super(context);
        this.context = context;
    }

    /**
     * Creates the pdf file.
     *
     * @param fromDate The date from which the statistics is created. [ms]
     * @param toDate The date to which the statistics is created. [ms]
     */
    public void createPdf(long fromDate, long toDate)
    {
        // The cursor is fetched before the try block so the finally block can close it even when
        // building the document fails.
        Cursor cursor = getOrders(fromDate, toDate);
        Document document = getDocument();
        try {
            // The writer has to be attached before open(). The file name is fixed, so each run
            // replaces the previous all-sales report in the statistics directory.
            setPdfWriter(document);
            // Metadata is added before open(), together with the writer setup.
            addMetaData(document, context.getString(R.string.all_sales));
            document.open();
            document.add(getHeader());
            // An empty paragraph is used as vertical spacing between blocks.
            document.add(new Paragraph(" "));
            document.add(getDateRange(fromDate, toDate));
            document.add(new Paragraph(" "));
            document.add(getHorizontalLine());
            document.add(new Paragraph(" "));
            document.add(getDataTable(cursor));
        } catch (DocumentException e) {
        } catch (IOException e) {
        } finally {
            // The order cursor is closed on every path. The document itself is closed after the
            // try block, and that close writes out the file.
            cursor.close();
        }
        document.close();
    }

    /**
     * Gets all orders within a given timeframe.
     *
     * @param fromDate  The start date [ms]
     * @param toDate    The end date [ms]
     * @return The cursor that contains all orders, null if failed.
     */
    private Cursor getOrders(long fromDate, long toDate)
    {
            // Both bounds are inclusive and compared in milliseconds. A toDate at midnight
            // therefore excludes orders later that same day. Rows are sorted by date ascending, so
            // the table is chronological.
            return context.getContentResolver().query(OrderProvider.CONTENT_URI, null, "date>=" + fromDate + " AND date<=" + toDate, null, "date ASC");
    }

    /**
     * Creates a document and sets the page size.
     *
     * @return A document with a set pagesize.
     */
    private Document getDocument()
    {
        // Landscape A4, which gives the table its width.
        return new Document(PageSize.A4.rotate());
    }

    /**
     * Sets the pdf writer for a document.
     *
     * @param document The document to which the writer is set.
     * @throws FileNotFoundException
     * @throws DocumentException
     */
    private PdfWriter setPdfWriter(Document document) throws FileNotFoundException, DocumentException
    {
        return PdfWriter.getInstance(document, new FileOutputStream(new File(FileHandler.getStatisticsPdfDirectory(context), "salesofallstatistic.pdf")));
    }

    /**
     * Creates the header.
     *
     * @return The header.
     * @throws DocumentException
     * @throws IOException
     */
    private PdfPTable getHeader() throws DocumentException, IOException
    {
        PdfPTable table = new PdfPTable(2);
        // Relative widths 4:1 give the title 80% of the page width and the print date 20%.
        table.setWidths(new float[] { 4, 1 });
        table.setWidthPercentage(100);
        PdfPCell leftCell = getHeaderCell();
        PdfPCell rightCell = getHeaderCell();
        leftCell.addElement(new Paragraph(context.getString(R.string.all_sales), getFontBold(getFontSizeTitle())));
        rightCell.addElement(getDate());
        table.addCell(leftCell);
        table.addCell(rightCell);
        return table;
    }

    /**
     * Creates the header cell.
     *
     * @return The header cell.
     */
    private PdfPCell getHeaderCell()
    {
        PdfPCell cell = new PdfPCell();
        cell.setBorder(Rectangle.NO_BORDER);
        return cell;
    }

    /**
     * Creates the paragraph with the date of this day.
     *
     * @return The paragraph with the date of today.
     * @throws IOException
     * @throws DocumentException
     */
    private Paragraph getDate() throws IOException, DocumentException
    {
        // This is the time the report is generated, not part of the reported range.
        Paragraph paragraph = new Paragraph(DateTimeFormatHelper.getDateTimeLong(System.currentTimeMillis()), getFontNormal());
        paragraph.setAlignment(Element.ALIGN_RIGHT);
        return paragraph;
    }

    /**
     * Creates a paragraph with the date range of this report.
     *
     * @param fromDate  The start date [ms]
     * @param toDate    The end date [ms]
     * @return The paragraph with the set date range.
     * @throws IOException
     * @throws DocumentException
     */
    private Paragraph getDateRange(long fromDate, long toDate) throws IOException, DocumentException
    {
        return new Paragraph(context.getString(R.string.date) + ": " + DateTimeFormatHelper.getDate(fromDate) + " - " +  DateTimeFormatHelper.getDate(toDate), getFontNormal());
    }

    /**
     * Creates the data table.
     *
     * @param cursor Cursor containing the orders.
     * @return The table with all data.
     * @throws DocumentException
     * @throws IOException
     */
    private PdfPTable getDataTable(Cursor cursor) throws DocumentException, IOException
    {
        PdfPTable table = new PdfPTable(4);
        // Relative widths 1:1:2:1 (sum 5) give the customer column 40% of the width and each other
        // column 20%.
        table.setWidths(new float[] { 1, 1, 2, 1 });
        table.setWidthPercentage(100);
        // Headers must be added before the data so they form the first row.
        table = getDataHeaders(table);
        table = getData(table, cursor);
        return table;
    }

    /**
     * Creates the headers of the data table.
     *
     * @param table The table to which the headers are added.
     * @return The table including the headers.
     * @throws IOException
     * @throws DocumentException
     */
    private PdfPTable getDataHeaders(PdfPTable table) throws IOException, DocumentException
    {
        table.addCell(getDataHeaderCell(context.getString(R.string.date), Element.ALIGN_LEFT));
        table.addCell(getDataHeaderCell(context.getString(R.string.order), Element.ALIGN_LEFT));
        table.addCell(getDataHeaderCell(context.getString(R.string.customer), Element.ALIGN_LEFT));
        table.addCell(getDataHeaderCell(context.getString(R.string.total), Element.ALIGN_RIGHT));
        return table;
    }

    /**
     * Creates a data header cell.
     *
     * @param text      The text to be set in the cell.
     * @param alignment The alignment of the text.
     * @return The header cell.
     * @throws IOException
     * @throws DocumentException
     */
    private PdfPCell getDataHeaderCell(String text, int alignment) throws IOException, DocumentException
    {
        PdfPCell cell = new PdfPCell();
        cell.setBorder(Rectangle.NO_BORDER);
        cell.setPaddingBottom(10);
        cell.setGrayFill(0.8f);
        Paragraph paragraph = new Paragraph(text, getFontBold());
        paragraph.setAlignment(alignment);
        cell.addElement(paragraph);
        return cell;
    }

    /**
     * Creates all data cells (uses cursor as a reference).
     *
     * @param table The table to which the data cells are added.
     * @param cursor Cursor containing the orders.
     * @return The filled table.
     * @throws IOException
     * @throws DocumentException
     */
    private PdfPTable getData(PdfPTable table, Cursor cursor) throws IOException, DocumentException
    {
        // Starting at 1 leaves the first data row white (1 % 2 != 0) and shades every second row
        // in the same grey as the header.
        int count = 1;
        float totalPrice = 0.0f;
        // On an empty cursor isAfterLast() is already true, so the loop is skipped. The table then
        // holds only the header, a blank row and a total of 0.
        cursor.moveToFirst();
        while(!cursor.isAfterLast())
        {
            Order order = new Order(cursor);
            String date = DateTimeFormatHelper.getDateTimeLong(order.getDate());
            table.addCell(getDataCell(date, Element.ALIGN_LEFT, count % 2 == 0));
            table.addCell(getDataCell("" + order.getOrderNr(), Element.ALIGN_LEFT, count % 2 == 0));

            // One extra provider query runs per order to look up its customer by id.
            Cursor customerCursor = context.getContentResolver().query(ContentUris.withAppendedId(CustomerProvider.CONTENT_URI, order.getCustomerId()), null, null, null, null);
            customerCursor.moveToFirst();
            // When no customer matches, a blank cell is still added. This keeps exactly four cells
            // per row so the following columns do not shift.
            if(!customerCursor.isAfterLast())
            {
                String customer = getCustomerAttributes(new Customer(customerCursor));
                table.addCell(getDataCell(customer, Element.ALIGN_LEFT, count % 2 == 0));
            } else {
                table.addCell(getDataCell(" ", Element.ALIGN_LEFT, count % 2 == 0));
            }
            // Each customer cursor is closed inside the loop, so only one is open at a time.
            customerCursor.close();

            // The same currency from Settings is appended to every row and to the total.
            String total = FormatHelper.getFormattedPrice(order.getTotal()) + " " + Settings.getCurrency(context);
            table.addCell(getDataCell(total, Element.ALIGN_RIGHT, count % 2 == 0));
            // The sum is kept as a float of the raw order totals. The printed total is formatted
            // from this sum, not from the rounded row values.
            totalPrice += order.getTotal();
            count++;
            cursor.moveToNext();
        }

        table = getTotalLines(table, totalPrice);
        return table;
    }

    /**
     * Creates a string with all customer attributes that should be printed.
     *
     * @param customer The customer.
     * @return A string with all customer atributes that should be printed.
     */
    private String getCustomerAttributes(Customer customer)
    {
        // A null customer yields an empty string.
        String text = "";
        if(customer != null)
        {
            text += customer.getCustomerNr();
            // Number and company name are always written, even when empty. For example, an empty
            // company name still leaves ", " after the number.
            text += ", " + customer.getCompanyName();
            if(!customer.getStreet().isEmpty())
            {
                text += ", " + customer.getStreet();
            }
            if(!customer.getZipCode().isEmpty())
            {
                // The zip code and city share one segment separated by a space. Without a zip code
                // only the city is written, and an empty city still adds ", ".
                text += ", " + customer.getZipCode() + " " + customer.getCity();
            } else {
                text += ", " + customer.getCity();
            }
            if(!customer.getCountry().isEmpty())
            {
                text += ", " + customer.getCountry();
            }
        }
        return text;
    }

    /**
     * Creates the total lines to the table.
     *
     * @param table The table to which the total lines are added.
     * @param totalPrice The total price of the report.
     * @return The table with the total lines.
     * @throws IOException
     * @throws DocumentException
     */
    private PdfPTable getTotalLines(PdfPTable table, float totalPrice) throws IOException, DocumentException
    {
        // Adds one full row of blank bold cells, one per column, as a gap between the data and the
        // total row.
        for(int i=0 ; i<table.getNumberOfColumns() ; i++)
        {
            table.addCell(getTotalDataCell(" "));
        }

        // Two blanks place the label in the third column and the amount in the fourth. The cell
        // count here must match the table's four columns, or the row wraps.
        table.addCell(getTotalDataCell(" "));
        table.addCell(getTotalDataCell(" "));
        table.addCell(getTotalDataCell(context.getString(R.string.total)));
        table.addCell(getTotalDataCell(FormatHelper.getFormattedPrice(totalPrice) + " " + Settings.getCurrency(context)));

        return table;
    }

    /**
     * Creates a data cell.
     *
     * @param text      The text which will be added to the cell
     * @param alignment The alignment of the text in the cell.
     * @param fill      If true the cell will be grey, if false it will be white colored.
     * @return  The created cell.
     * @throws IOException
     * @throws DocumentException
     */
    private PdfPCell getDataCell(String text, int alignment, boolean fill) throws IOException, DocumentException
    {
        PdfPCell cell = new PdfPCell();
        cell.setBorder(Rectangle.NO_BORDER);
        cell.setPaddingBottom(5);
        if(fill)
        {
            cell.setGrayFill(0.8f);
        }
        Paragraph paragraph = new Paragraph(text, getFontNormal());
        paragraph.setAlignment(alignment);
        cell.addElement(paragraph);
        return cell;
    }

    /**
     * Creates a total data cell (right aligned, bold).
     *
     * @param text The text that is added to the cell.
     * @return The created total data cell.
     * @throws IOException
     * @throws DocumentException
     */
    private PdfPCell getTotalDataCell(String text) throws IOException, DocumentException
    {
        PdfPCell cell = new PdfPCell();
        cell.setBorder(Rectangle.NO_BORDER);
        cell.setPaddingBottom(5);
        Paragraph paragraph = new Paragraph(text, getFontBold());
        paragraph.setAlignment(Element.ALIGN_RIGHT);
        cell.addElement(paragraph);
        return cell;
    }

    /**
     * Creates a horizontal line (separator).
     *
     * @return The horizontal line.
     */
    private LineSeparator getHorizontalLine()
    {
        // A 1pt black line spanning 100% of the width, centred, with no vertical offset.
        return new LineSeparator(1,100, BaseColor.BLACK, Element.ALIGN_CENTER,0);
    }
}
