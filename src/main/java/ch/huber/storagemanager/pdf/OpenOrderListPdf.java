/*
 * Writes a landscape A4 PDF that lists every order whose completed column is 0, sorted ascending
 * by the chosen key, to a fixed file in the lists PDF directory. createPdf drives the run: it
 * queries the orders, attaches a PdfWriter, sets metadata through the base class, and then adds a
 * title and date header, a spacer, a horizontal rule, another spacer and a five-column table.
 * getDataTable adds one gray header row, and getData appends one row per order, looking up each
 * order's customer to fill the address column. The cursor is closed in the finally block, and
 * document.close() still runs after a swallowed writing error.
 */
package ch.huber.storagemanager.pdf;

import android.content.Context;
import android.database.Cursor;

import ch.huber.storagemanager.R;
import ch.huber.storagemanager.database.models.Customer;
import ch.huber.storagemanager.database.models.Order;
import ch.huber.storagemanager.filehandler.FileHandler;
import ch.huber.storagemanager.helper.formats.DateTimeFormatHelper;
import ch.huber.storagemanager.helper.formats.FormatHelper;
import ch.huber.storagemanager.helper.tables.DBCustomer;
import ch.huber.storagemanager.helper.utils.UtilsHelper;
import ch.huber.storagemanager.pdf.sort.SortItem;
import ch.huber.storagemanager.provider.OrderProvider;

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

/**
 * Class to create a PDF for the open/current orders in the orders table.
 */
public class OpenOrderListPdf extends Pdf {

    /**
     * Held here as well because the base class keeps its own copy private, and this class needs it
     * for string resources, queries and the output directory.
     */
    Context context;

    public OpenOrderListPdf(Context context) {
        super(context);
        this.context = context;
    }

    public void createPdf(SortItem sortItem) {

        // The query runs before the document exists, so the cursor is open for the whole run and
        // must be released in the finally block.
        Cursor data = getOrders(sortItem);
        Document document = getDocument();

        try {
            // open document and write data
            setPdfWriter(document);
            addMetaData(document, context.getString(R.string.open_orders));
            document.open();

            document.add(getHeader());
            document.add(new Paragraph(" "));
            document.add(getHorizontalLine());
            document.add(new Paragraph(" "));
            document.add(getDataTable(data));

        } catch (DocumentException | IOException ignore) {

        } finally {
            // Closing in finally frees the cursor even when a DocumentException or IOException
            // stopped the table partway.
            data.close();
        }

        // Runs after a caught exception too, so the file is finished with whatever content was
        // added up to that point.
        document.close();
    }

    private Cursor getOrders(SortItem sortItem) {
        // The argument "0" is bound to "completed=?", so only orders not completed are listed; the
        // sort key is concatenated into the order clause, so a key k yields "k ASC".
        return context.getContentResolver().query(OrderProvider.CONTENT_URI,
                null,
                "completed=?",
                new String[]{String.valueOf(0)},
                sortItem.getKey() + " ASC");
    }

    private Document getDocument() {
        // rotate() swaps the A4 width and height, giving a landscape page for the wide table.
        return new Document(PageSize.A4.rotate());
    }

    private Document setPdfWriter(Document document) throws FileNotFoundException, DocumentException {
        // The file name is fixed, and FileOutputStream truncates an existing file, so each run
        // replaces the previous list; getInstance binds the writer to the document, and its return
        // value is not needed.
        PdfWriter.getInstance(document, new FileOutputStream(
                new File(FileHandler.getListsPdfDirectory(context), "openorderslist.pdf")));
        return document;
    }

    private PdfPTable getHeader() throws DocumentException, IOException {
        PdfPTable table = new PdfPTable(2);
        // Widths are relative weights: 4 and 1 give the title 80% and the date 20% of the full
        // page width.
        table.setWidths(new float[]{4, 1});
        table.setWidthPercentage(100);

        PdfPCell title = getHeaderCell();
        PdfPCell date = getHeaderCell();
        title.addElement(new Paragraph(context.getString(R.string.open_orders), getFontBold(getFontSizeTitle())));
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
        Paragraph date;
        // The timestamp is taken when the PDF is built, not from any order, and is right-aligned
        // in the narrow column.
        date = new Paragraph(DateTimeFormatHelper.getDateTimeLong(System.currentTimeMillis()), getFontNormal());
        date.setAlignment(Element.ALIGN_RIGHT);
        return date;
    }

    private PdfPTable getDataTable(Cursor data) throws DocumentException, IOException {
        PdfPTable table = new PdfPTable(5);
        // The weights sum to 7, so the customer column gets 3/7 (about 43%) and each other column
        // 1/7 (about 14%).
        table.setWidths(new float[]{1, 1, 3, 1, 1});
        table.setWidthPercentage(100);

        return getData(getDataHeaders1(table), data);
    }

    private PdfPTable getDataHeaders1(PdfPTable table) throws IOException, DocumentException {
        PdfPCell cell;

        cell = getDataHeaderCell(context.getString(R.string.number), Element.ALIGN_LEFT);
        table.addCell(cell);
        cell = getDataHeaderCell(context.getString(R.string.date), Element.ALIGN_LEFT);
        table.addCell(cell);
        cell = getDataHeaderCell(context.getString(R.string.customer), Element.ALIGN_LEFT);
        table.addCell(cell);
        cell = getDataHeaderCell(context.getString(R.string.delivery), Element.ALIGN_RIGHT);
        table.addCell(cell);
        cell = getDataHeaderCell(context.getString(R.string.total), Element.ALIGN_RIGHT);
        table.addCell(cell);

        return table;
    }

    private PdfPCell getDataHeaderCell(String text, int align) throws IOException, DocumentException {
        PdfPCell cell = new PdfPCell();
        cell.setBorder(PdfPCell.NO_BORDER);
        cell.setPaddingBottom(10);
        // Gray 0.8 is darker than the 0.9 used for highlighted data cells, so the header row
        // stands apart.
        cell.setGrayFill(0.8f);
        Paragraph paragraph = new Paragraph(text, getFontBold());
        paragraph.setAlignment(align);
        cell.addElement(paragraph);
        return cell;
    }


    private PdfPTable getData(PdfPTable table, Cursor data) throws IOException, DocumentException {
        PdfPCell cell;

        // go through orders
        data.moveToFirst();
        // On an empty cursor moveToFirst leaves it after the last row, so the loop is skipped and
        // the table holds only the header row.
        while (!data.isAfterLast()) {
            Order order = new Order(data);

            // One lookup per order; when no customer is found, the address stays empty and the row
            // is still written.
            Customer customer = DBCustomer.querySingle(context, order.getCustomerId());
            String address = "";
            if (customer != null) address = UtilsHelper.getAddress(", ", customer.getCompanyName(), "", customer.getStreet(), customer.getZipCode(), customer.getCity(), customer.getCountry());
            // Exactly five cells per order fill one row of the five-column table; any other count
            // would shift every following row.
            cell = getDataCell(String.valueOf(order.getOrderNr()), Element.ALIGN_LEFT, true);
            table.addCell(cell);
            cell = getDataCell(DateTimeFormatHelper.getDateTimeLong(order.getDate()), Element.ALIGN_LEFT, true);
            table.addCell(cell);
            cell = getDataCell(address, Element.ALIGN_LEFT, true);
            table.addCell(cell);
            cell = getDataCell(order.getDelivery(), Element.ALIGN_RIGHT, true);
            table.addCell(cell);
            cell = getDataCell(FormatHelper.getFormattedPrice(order.getTotal()) + " " + order.getCurrency(), Element.ALIGN_RIGHT, true);
            table.addCell(cell);
            // Advancing at the end of the body is what ends the loop; without it the same order
            // would be added forever.
            data.moveToNext();

        }

        return table;
    }

    private PdfPCell getDataCell(String text, int align, boolean highlighted)  throws IOException, DocumentException {
        PdfPCell cell = new PdfPCell();
        cell.setBorder(PdfPCell.NO_BORDER);
        cell.setPaddingBottom(5);
        // Only highlighted cells get a fill; the others have no background.
        if (highlighted) cell.setGrayFill(0.9f);
        Paragraph paragraph = new Paragraph(text, getFontNormal());
        paragraph.setAlignment(align);
        cell.addElement(paragraph);
        return cell;
    }

    private LineSeparator getHorizontalLine() {
        // A 1-point black line across 100% of the width, centered, with no vertical offset.
        return new LineSeparator(1f,100,BaseColor.BLACK,Element.ALIGN_CENTER,0);
    }
}
