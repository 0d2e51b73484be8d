/*
 * Produces a landscape PDF of every order line for one product whose order date falls in a range,
 * with quantity and price totals. The content query filters only by product. The date range is
 * applied row by row in getData against the fromDate and toDate fields, which createPdf must set
 * before building the table. For each order line, getData looks up the product, the order and the
 * customer, and writes a five-column row only when the order exists, is in range and has a
 * customer. It sums quantities and OrderProductCalc totals for getTotalLines. Output goes to a
 * fixed file in the statistics PDF directory.
 */
package ch.huber.storagemanager.pdf;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import ch.huber.storagemanager.R;
import ch.huber.storagemanager.database.models.Customer;
import ch.huber.storagemanager.database.models.Order;
import ch.huber.storagemanager.database.models.OrderProduct;
import ch.huber.storagemanager.database.models.Product;
import ch.huber.storagemanager.filehandler.FileHandler;
import ch.huber.storagemanager.helper.calculations.OrderProductCalc;
import ch.huber.storagemanager.helper.formats.DateTimeFormatHelper;
import ch.huber.storagemanager.helper.formats.FormatHelper;
import ch.huber.storagemanager.helper.tables.DBCustomer;
import ch.huber.storagemanager.helper.tables.DBOrder;
import ch.huber.storagemanager.helper.tables.DBProduct;
import ch.huber.storagemanager.provider.OrderproductProvider;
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

public class SalesOfProductStatisticPdf extends Pdf {
    //<editor-fold desc="global variables">

    private long fromDate;
    /**
     * Inclusive range bounds shared with getData's per-row filter. They hold the previous call's
     * values until createPdf reassigns them.
     */
    private long toDate;
    /**
     * Used for resources, content and database lookups, the output directory and the currency
     * setting.
     */
    private Context context;

    //</editor-fold>
    //<editor-fold desc="constructor">

    public SalesOfProductStatisticPdf(Context context) {
        super(context);
        this.context = context;
    }

    //</editor-fold>
    //<editor-fold desc="public methods">

    public void createPdf(Product product, long fromDate, long toDate) {
        // Assigned before getDataTable runs, since getData reads the range from these fields
        // rather than from parameters.
        this.fromDate = fromDate;
        this.toDate = toDate;
        // Returns all lines for the product regardless of date; range filtering happens later
        // while rendering.
        Cursor orderProducts = getOrderProducts(product);
        Document document = getDocument();
        try {
            // The writer has to be registered before open() so iText has somewhere to write the
            // content.
            setPdfWriter(document);
            addMetaData(document, context.getString(R.string.sales_of_product));
            document.open();
            {
                document.add(getHeader());
                document.add(new Paragraph(" "));
                document.add(getProductAttributes(product));
                document.add(getDateRange(fromDate, toDate));
                document.add(new Paragraph(" "));
                document.add(getHorizontalLine());
                document.add(new Paragraph(" "));
                document.add(getDataTable(orderProducts));
            }
        } catch (DocumentException | IOException e) {

        } finally {
            // Closed in finally so the cursor is released even if rendering throws.
            orderProducts.close();
        }
        // Closing the document finishes and flushes the PDF file.
        document.close();
    }

    //</editor-fold>
    //<editor-fold desc="private methods">

    private Cursor getOrderProducts(Product product) {
        Uri uri = OrderproductProvider.CONTENT_URI;
        // No sort order is passed, so row order is left to the provider and the table is not
        // necessarily chronological.
        String where = "product=" + product.getId();
        return context.getContentResolver().query(uri, null, where, null, null);
    }

    private Document getDocument() {
        // Rotated A4 gives landscape width for the five columns, including the wide customer
        // column.
        return new Document(PageSize.A4.rotate());
    }

    private PdfWriter setPdfWriter(Document document) throws FileNotFoundException, DocumentException {
        // A fixed file name, so every run overwrites the previous report.
        File file = new File(FileHandler.getStatisticsPdfDirectory(context), "salesofproductstatistic.pdf");
        return PdfWriter.getInstance(document, new FileOutputStream(file));
    }

    private PdfPTable getHeader() throws DocumentException, IOException {
        PdfPTable table = new PdfPTable(2);
        table.setWidths(new float[]{4, 1});
        table.setWidthPercentage(100);
        PdfPCell title = getHeaderCell();
        PdfPCell date = getHeaderCell();
        title.addElement(new Paragraph(context.getString(R.string.sales_of_product), getFontBold(getFontSizeTitle())));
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
        Paragraph paragraph = new Paragraph(DateTimeFormatHelper.getDateTimeLong(System.currentTimeMillis()), getFontNormal());
        paragraph.setAlignment(Paragraph.ALIGN_RIGHT);
        return paragraph;
    }

    /**
     * The title is always shown, with the description and EAN code appended only when non-empty. A
     * null product prints the not-found text instead of attributes.
     */
    private Paragraph getProductAttributes(Product product) throws IOException, DocumentException {
        if (product != null) {
            String attributes = product.getTitle() + "";
            if (!product.getDescription().isEmpty()) {
                attributes += ", " + product.getDescription();
            }
            if (!product.getEanCode().isEmpty()) {
                attributes += ", " + product.getEanCode();
            }
            return new Paragraph(context.getString(R.string.product) + ": " + attributes, getFontNormal());
        } else {
            return new Paragraph(context.getString(R.string.product) + ": " + context.getString(R.string.product_not_found) + "!", getFontNormal());
        }
    }

    private Paragraph getDateRange(long fromDate, long toDate) throws IOException, DocumentException {
        String dateRange = context.getString(R.string.date) + ": ";
        dateRange += DateTimeFormatHelper.getDate(fromDate) + " - " + DateTimeFormatHelper.getDate(toDate);
        return new Paragraph(dateRange, getFontNormal());
    }

    private PdfPTable getDataTable(Cursor orderProducts) throws DocumentException, IOException {
        PdfPTable table = new PdfPTable(5);
        // The weights 1,2,1,1,1 give the customer column 2/6 of the width and every other column
        // 1/6.
        table.setWidths(new float[]{1, 2, 1, 1, 1});
        table.setWidthPercentage(100);
        table = getDataHeaders(table);
        table = getData(table, orderProducts);
        return table;
    }

    private PdfPTable getDataHeaders(PdfPTable table) throws IOException, DocumentException {
        table.addCell(getDataHeaderCell(context.getString(R.string.date), Paragraph.ALIGN_LEFT));
        table.addCell(getDataHeaderCell(context.getString(R.string.customer), Paragraph.ALIGN_LEFT));
        table.addCell(getDataHeaderCell(context.getString(R.string.order), Paragraph.ALIGN_LEFT));
        table.addCell(getDataHeaderCell(context.getString(R.string.quantity), Paragraph.ALIGN_RIGHT));
        table.addCell(getDataHeaderCell(context.getString(R.string.total), Paragraph.ALIGN_RIGHT));
        return table;
    }

    private PdfPCell getDataHeaderCell(String text, int alignment) throws IOException, DocumentException {
        PdfPCell cell = new PdfPCell();
        cell.setBorder(PdfPCell.NO_BORDER);
        cell.setPaddingBottom(10);
        cell.setGrayFill(0.8f);
        Paragraph paragraph = new Paragraph(text, getFontBold());
        paragraph.setAlignment(alignment);
        cell.addElement(paragraph);
        return cell;
    }

    private PdfPTable getData(PdfPTable table, Cursor orderProducts) throws IOException, DocumentException {
        // For an empty cursor isAfterLast() is immediately true, so only the header and total rows
        // appear.
        orderProducts.moveToFirst();
        float quantity = 0;
        float total = 0;
        // row counter for alternating shading, advanced only for rows actually written
        int i = 1;
        while (!orderProducts.isAfterLast()) {
            OrderProduct orderProduct = new OrderProduct(orderProducts);
            // The product is fetched per row only for its unit; when it is null the quantity is
            // printed without a unit.
            Product product = DBProduct.querySingle(context, orderProduct.getProduct());
            Order order = DBOrder.querySingle(context, orderProduct.getOrder());
            // The order date must lie within both inclusive bounds, e.g. range 1000–2000 keeps
            // dates 1000 and 2000 and skips 2001. Lines whose order is missing are skipped too.
            if (order != null && order.getDate() >= fromDate && order.getDate() <= toDate) {
                Customer customer = DBCustomer.querySingle(context, order.getCustomerId());
                // Lines whose customer cannot be found are left out of the table and out of both
                // sums.
                if (customer != null) {
                    table.addCell(getDataCell(DateTimeFormatHelper.getDateTimeLong(order.getDate()), Paragraph.ALIGN_LEFT, i % 2 == 0));
                    table.addCell(getDataCell(getCustomerAttributes(customer), Paragraph.ALIGN_LEFT, i % 2 == 0));
                    table.addCell(getDataCell(order.getOrderNr() + "", Paragraph.ALIGN_LEFT, i % 2 == 0));
                    table.addCell(getDataCell(FormatHelper.getFormattedQuantity(context, orderProduct.getQuantity()) + " " + (product != null ? product.getUnit() : ""), Paragraph.ALIGN_RIGHT, i % 2 == 0));
                    // The line total is computed here for display and computed again below for the
                    // running sum.
                    table.addCell(getDataCell(FormatHelper.getFormattedPrice(OrderProductCalc.getTotal(context, orderProduct)) + " " + Settings.getCurrency(context), Paragraph.ALIGN_RIGHT, i % 2 == 0));
                    quantity += orderProduct.getQuantity();
                    total += OrderProductCalc.getTotal(context, orderProduct);
                    // Incrementing only here keeps the shading alternating across the written rows
                    // even when cursor rows are skipped.
                    i++;
                }
            }
            // The cursor advances outside the filter so skipped rows still move it forward;
            // otherwise the loop would never reach the end.
            orderProducts.moveToNext();
        }
        table = getTotalLines(table, quantity, total);
        return table;
    }

    /**
     * Uses the same comma-joined format as the customer report's header line, and returns an empty
     * string for a null customer.
     */
    private String getCustomerAttributes(Customer customer) {
        String attributes = "";
        if (customer != null) {
            attributes = customer.getCustomerNr() + "";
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
            return attributes;
        }
        return attributes;
    }

    private PdfPTable getTotalLines(PdfPTable table, float quantity, float total) throws IOException, DocumentException {
        // A full row of blank cells (five here) acts as a spacer. The following five cells put the
        // label under the order column and the sums under quantity and total.
        for (int i = 0; i < table.getNumberOfColumns(); i++) {
            table.addCell(getTotalDataCell(" "));
        }
        table.addCell(getTotalDataCell(" "));
        table.addCell(getTotalDataCell(" "));
        table.addCell(getTotalDataCell(context.getString(R.string.total)));
        // The summed quantity carries no unit suffix, unlike the per-row quantities.
        table.addCell(getTotalDataCell(FormatHelper.getFormattedQuantity(context, quantity) + ""));
        table.addCell(getTotalDataCell(FormatHelper.getFormattedPrice(total) + " " + Settings.getCurrency(context)));
        return table;
    }

    /**
     * Shaded rows use the same 0.8 gray fill as the header; unshaded rows have no fill.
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
     * All total-row cells, including the blank spacer cells, are bold and right-aligned.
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
        // A 1-point black rule across the full width, centered, with zero vertical offset.
        return new LineSeparator(1f, 100, BaseColor.BLACK, Element.ALIGN_CENTER, 0f);
    }

    //</editor-fold>
}
