package ch.huber.storagemanager.pdf;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;

import ch.huber.storagemanager.R;
import ch.huber.storagemanager.database.models.Order;
import ch.huber.storagemanager.database.models.PurchaseOrder;
import ch.huber.storagemanager.filehandler.FileHandler;
import ch.huber.storagemanager.helper.formats.DateTimeFormatHelper;
import ch.huber.storagemanager.helper.formats.FormatHelper;
import ch.huber.storagemanager.provider.OrderProvider;
import ch.huber.storagemanager.provider.PurchaseorderProvider;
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
 * Create Balance Statistic Pdf
 */
public class BalanceStatisticPdf extends Pdf {

    private Context context;

    /**
     * Constructor for the {@link BalanceStatisticPdf} class
     * @param context  The application context
     */
    public BalanceStatisticPdf(Context context){
        super(context);

        this.context = context;
    }

    /**
     * Create the pdf
     * @param startDate The start date
     * @param endDate   The end date
     */
    public void createPdf(long startDate,long endDate){
        // Both cursors are opened before the document and closed in the finally block, whether
        // rendering succeeds or not.
        Cursor orders = getOrders(startDate, endDate);
        Cursor purchaseOrders = getPurchaseOrders(startDate, endDate);

        Document document = getDocument();

        try {
            // The writer must be bound to the document before open(). The metadata is also added
            // before opening.
            setPdfWriter(document);
            addMetaData(document, context.getString(R.string.balance_sheet));
            document.open();
            document.add(getHeader());
            // Paragraphs holding a single space serve as vertical spacing between blocks.
            document.add(new Paragraph(" "));
            document.add(getDateRange(startDate, endDate));
            document.add(new Paragraph(" "));
            document.add(getHorizontalLine());
            document.add(new Paragraph(" "));
            document.add(getDataTable(orders, purchaseOrders));
        } catch (DocumentException | IOException e) {
        } finally {
            orders.close();
            purchaseOrders.close();
        }

        // Closing the document finishes writing balancestatistic.pdf.
        document.close();
    }

    /**
     * Get the orders of a date range
     * @param startDate The start date
     * @param endDate   The end date
     * @return  The filtered orders
     */
    private Cursor getOrders(long startDate, long endDate){
        ContentResolver resolver = context.getContentResolver();
        // Both bounds are inclusive and compared as numbers. For example, start 1000 and end 2000
        // give "date>=1000 AND date<=2000", and rows come back oldest first.
        return resolver.query(OrderProvider.CONTENT_URI, null, "date>=" + startDate + " AND date<=" + endDate, null, "date ASC");
    }

    /**
     * Get the purchase orders of a date range
     * @param startDate The start date
     * @param endDate   The end date
     * @return  The filtered orders
     */
    private Cursor getPurchaseOrders(long startDate, long endDate){
        ContentResolver resolver = context.getContentResolver();
        // This uses the same inclusive range and ordering as the order query, so both totals cover
        // the same period.
        return resolver.query(PurchaseorderProvider.CONTENT_URI, null, "date>=" + startDate + " AND date<=" + endDate, null, "date ASC");
    }

    /**
     * Get the pdf document
     * @return  The pdf document
     */
    private Document getDocument(){
        // The page is A4 rotated to landscape.
        return new Document(PageSize.A4.rotate());
    }

    /**
     * Get the pdf writer
     * @param document  The pdf document
     * @return  The pdf writer
     * @throws FileNotFoundException    Exception if the file was not found
     * @throws DocumentException    Exception if the document cannot be open
     */
    private PdfWriter setPdfWriter(Document document) throws FileNotFoundException, DocumentException {
        // The file name is fixed, so each run overwrites the previous balance statistic in the
        // statistics folder.
        return PdfWriter.getInstance(document, new FileOutputStream(new File(FileHandler.getStatisticsPdfDirectory(context), "balancestatistic.pdf")));
    }

    /**
     * Get the pdf header
     * @return  The pdf header
     * @throws DocumentException    Exception if the document cannot be open
     * @throws IOException  Exception if an Input Error occurred
     */
    private PdfPTable getHeader() throws DocumentException, IOException {
        PdfPTable header = new PdfPTable(2);
        // The 4:1 widths give the title 80% of the row and the date 20%.
        header.setWidths(new float[]{4, 1});
        header.setWidthPercentage(100); //%

        PdfPCell headerTitle = getHeaderCell();
        PdfPCell headerDate = getHeaderCell();
        headerTitle.addElement(new Paragraph(context.getString(R.string.balance_sheet), getFontBold(getFontSizeTitle())));
        headerDate.addElement(getDate());

        header.addCell(headerTitle);
        header.addCell(headerDate);
        return header;
    }

    /**
     * Create the header for the pdf file
     * @return  The header cell
     */
    private PdfPCell getHeaderCell(){
        PdfPCell headerCell = new PdfPCell();
        headerCell.setBorder(Rectangle.NO_BORDER);
        return headerCell;
    }

    /**
     * The date as paragraph
     * @return  Date paragraph
     * @throws IOException  Exception if an Input Error occurred
     * @throws DocumentException    Exception if the document cannot be open
     */
    private Paragraph getDate() throws IOException, DocumentException{
        String date = DateTimeFormatHelper.getDateTimeLong(System.currentTimeMillis());
        Paragraph paragraphDate = new Paragraph(date, getFontNormal());
        paragraphDate.setAlignment(Element.ALIGN_RIGHT);
        return paragraphDate;
    }

    /**
     * The filtered date range
     * @param startDate The start date
     * @param endDate   The end date
     * @return  The date range parameter
     * @throws IOException  Exception if an Input Error occurred
     * @throws DocumentException    Exception if the document cannot be open
     */
    private Paragraph getDateRange(long startDate, long endDate) throws IOException, DocumentException{
        String startDateString = DateTimeFormatHelper.getDate(startDate);
        String endDateString = DateTimeFormatHelper.getDate(endDate);

        return new Paragraph(context.getString(R.string.date) + ": " + startDateString + " - " + endDateString, getFontNormal());
    }

    /**
     * Get the main data table for the pdf file
     * @param orders    List of the orders
     * @param purchaseOrders    List of the purchase orders
     * @return  Main data table
     * @throws DocumentException    Exception if the document cannot be open
     * @throws IOException  Exception if an Input Error occurred
     */
    private PdfPTable getDataTable(Cursor orders, Cursor purchaseOrders) throws DocumentException, IOException {
        PdfPTable dataTable = new PdfPTable(2);
        // There are two equal columns: the label on the left and the amount on the right.
        dataTable.setWidths(new float[]{1, 1});
        dataTable.setWidthPercentage(100); //%

        return getData(dataTable, orders, purchaseOrders);
    }

    /**
     * Get the data headers
     * @param dataTable The existing header table
     * @param header    The title string name
     * @return  The data table with header
     * @throws IOException  Exception if an Input Error occurred
     * @throws DocumentException    Exception if the document cannot be open
     */
    private PdfPTable getDataHeaders(PdfPTable dataTable, String header) throws IOException, DocumentException{
        dataTable.addCell(getDataHeaderCell(header, Element.ALIGN_LEFT));
        // The blank second cell completes the header row. Without it the table would shift every
        // following cell by one column.
        dataTable.addCell(getDataHeaderCell(" ", Element.ALIGN_LEFT));

        return dataTable;
    }

    /**
     * Get a header cell
     * @param value The string value
     * @param alignment The alignment of the cell
     * @return  The header PdfPCell
     * @throws IOException  Exception if an Input Error occurred
     * @throws DocumentException    Exception if the document cannot be open
     */
    private PdfPCell getDataHeaderCell(String value, int alignment) throws IOException, DocumentException{
        PdfPCell dataHeaderCell = new PdfPCell();
        dataHeaderCell.setBorder(Rectangle.NO_BORDER);
        dataHeaderCell.setPaddingBottom(10);
        // Gray fill 0.8 is a light gray, since 0 is black and 1 is white.
        dataHeaderCell.setGrayFill(0.8f);
        Paragraph header = new Paragraph(value, getFontBold());
        header.setAlignment(alignment);
        dataHeaderCell.addElement(header);
        return dataHeaderCell;
    }

    /**
     * Set the data in the row and columns
     * @param dataTable The existing data table
     * @param orders    List of the orders
     * @param purchaseOrders    List of the purchase orders
     * @return  Filled table with data
     * @throws IOException  Exception if an Input Error occurred
     * @throws DocumentException    Exception if the document cannot be open
     */
    private PdfPTable getData(PdfPTable dataTable, Cursor orders, Cursor purchaseOrders) throws IOException, DocumentException{
        dataTable = getDataHeaders(dataTable, context.getString(R.string.revenues));
        // The totals are summed as float across all rows of each cursor.
        float orderTotalSum = 0, purchaseOrderTotalSum = 0;
        // gray is never set to true here, so the data rows of this table get no fill.
        boolean gray = false;

        // Get total order sum
        for(orders.moveToFirst(); !orders.isAfterLast(); orders.moveToNext()) {
            Order order = new Order(orders);
            orderTotalSum += order.getTotal();
        }

        // The count comes from getCount, not from the loop. An empty cursor gives "0" and a sum of
        // 0.
        dataTable.addCell(getDataCell(orders.getCount() + " " + context.getString(R.string.orders), Element.ALIGN_LEFT, gray));
        dataTable.addCell(getDataCell(FormatHelper.getFormattedPrice(orderTotalSum) + " " + Settings.getCurrency(context), Element.ALIGN_RIGHT, gray));

        dataTable = getDataHeaders(dataTable, context.getString(R.string.expenditures));

        // Get total purchase order sum
        for(purchaseOrders.moveToFirst(); !purchaseOrders.isAfterLast(); purchaseOrders.moveToNext()) {
            PurchaseOrder purchaseOrder = new PurchaseOrder(purchaseOrders);
            purchaseOrderTotalSum += purchaseOrder.getTotal();
        }

        // The expenditures block mirrors the revenues block: count in the left cell, formatted sum
        // and currency in the right.
        dataTable.addCell(getDataCell(purchaseOrders.getCount() + " " + context.getString(R.string.purchaseorders), Element.ALIGN_LEFT, gray));
        dataTable.addCell(getDataCell(FormatHelper.getFormattedPrice(purchaseOrderTotalSum) + " " + Settings.getCurrency(context), Element.ALIGN_RIGHT, gray));

        // The profit header is followed by one total line, not by a count row.
        dataTable = getDataHeaders(dataTable, context.getString(R.string.profit));

        // Get the profit sum
        dataTable = getTotalLines(dataTable, orderTotalSum - purchaseOrderTotalSum);

        return dataTable;
    }

    /**
     * Set the last two lines total count and total sum
     * @param dataTable The existing data table
     * @param profit    The profit sum
     * @return  The data table with included sum
     * @throws IOException  Exception if an Input Error occurred
     * @throws DocumentException    Exception if the document cannot be open
     */
    private PdfPTable getTotalLines(PdfPTable dataTable, float profit) throws IOException, DocumentException {
        // A blank left cell puts the profit amount in the right column. With revenues of 1500 and
        // expenditures of 400 it shows 1100, and it is negative when expenditures are higher.
        dataTable.addCell(getTotalDataCell(" "));
        dataTable.addCell(getTotalDataCell(FormatHelper.getFormattedPrice(profit) + " " + Settings.getCurrency(context)));
        return dataTable;
    }

    /**
     * Get a Pdf cell
     * @param value The string value
     * @param alignment The alignment of the cell
     * @param gray  Is it gray or not
     * @return  The filled Pdf cell
     * @throws IOException  Exception if an Input Error occurred
     * @throws DocumentException    Exception if the document cannot be open
     */
    private PdfPCell getDataCell(String value, int alignment, boolean gray) throws IOException, DocumentException{
        PdfPCell dataCell = new PdfPCell();
        dataCell.setBorder(Rectangle.NO_BORDER);
        // Data rows use padding 5, while header cells use 10.
        dataCell.setPaddingBottom(5);
        if(gray)    dataCell.setGrayFill(0.8f);
        Paragraph dataHeader = new Paragraph(value, getFontNormal());
        dataHeader.setAlignment(alignment);
        dataCell.addElement(dataHeader);
        return dataCell;
    }

    /**
     * Get the cell for the last lines as total count and total sum
     * @param value The string value
     * @return  The filled cell with the total value
     * @throws IOException  Exception if an Input Error occurred
     * @throws DocumentException    Exception if the document cannot be open
     */
    private PdfPCell getTotalDataCell(String value) throws IOException, DocumentException{
        PdfPCell dataCell = new PdfPCell();
        dataCell.setBorder(Rectangle.NO_BORDER);
        dataCell.setPaddingBottom(5);
        Paragraph totalLine = new Paragraph(value, getFontBold());
        totalLine.setAlignment(Element.ALIGN_RIGHT);
        dataCell.addElement(totalLine);
        return dataCell;
    }

    /**
     * Set the horizontal line
     * @return  Horizontal line element
     */
    private LineSeparator getHorizontalLine(){
        // The line is 1 unit thick, spans 100% of the width, and has no vertical offset.
        return new LineSeparator(1f, 100, BaseColor.BLACK, Element.ALIGN_CENTER, 0);
    }
}
