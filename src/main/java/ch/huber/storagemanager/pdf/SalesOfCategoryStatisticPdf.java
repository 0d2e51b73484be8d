package ch.huber.storagemanager.pdf;

import android.content.Context;
import android.database.Cursor;

import ch.huber.storagemanager.R;
import ch.huber.storagemanager.database.models.Customer;
import ch.huber.storagemanager.database.models.Order;
import ch.huber.storagemanager.database.models.OrderProduct;
import ch.huber.storagemanager.database.models.Product;
import ch.huber.storagemanager.database.models.ProductCategory;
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
 * Creates a pdf file that contains the statistic sales of a product category.
 *
 */

public class SalesOfCategoryStatisticPdf extends Pdf {

    private Context context;
    /**
     * These are set by createPdf and read by getData for the date filter, so they must be assigned
     * before the data table is built.
     */
    private long fromDate;
    private long toDate;

    /**
     * Constructor.
     *
     * @param context The context.
     */
    public SalesOfCategoryStatisticPdf(Context context)
    {
        super(context);
        this.context = context;
    }

    /**
     * Creates the pdf file.
     *
     * @param productCategory The product category of the statistics.
     * @param fromDate The date from which the statistics is created. [ms]
     * @param toDate The date to which the statistics is created. [ms]
     */
    public void createPdf(ProductCategory productCategory, long fromDate, long toDate)
    {
        this.fromDate  = fromDate;
        this.toDate    = toDate;

        // The cursor is fetched before the try block so the finally block can close it even when
        // building the document fails.
        Cursor cursor = getOrderProducts();
        Document document = getDocument();
        try {
            // The writer has to be attached before open(). The fixed file name means each run
            // replaces the previous category report.
            setPdfWriter(document);
            addMetaData(document, context.getString(R.string.sales_of_productcategory));
            document.open();
            document.add(getHeader());
            document.add(new Paragraph(" "));
            // The category line is followed directly by the date range, with no spacer in between.
            document.add(getProductCategoryAttributes(productCategory));
            document.add(getDateRange(fromDate, toDate));
            document.add(new Paragraph(" "));
            document.add(getHorizontalLine());
            document.add(new Paragraph(" "));
            document.add(getDataTable(cursor, productCategory));
        } catch (DocumentException e) {
        } catch (IOException e) {
        } finally {
            // The order-product cursor is closed on every path. The document is closed after the
            // try block, and that close writes out the file.
            cursor.close();
        }
        document.close();
    }

    /**
     * Gets all orderProducts.
     *
     * @return The cursor that contains all orderProducts, null if failed.
     */
    private Cursor getOrderProducts()
    {
        // All order products are loaded unfiltered. Category and date filtering happen row by row
        // in getData, with up to three further lookups per row.
        return context.getContentResolver().query(OrderproductProvider.CONTENT_URI, null, null, null, null);
    }

    /**
     * Creates a document and sets the page size.
     *
     * @return A document with a set pagesize.
     */
    private Document getDocument()
    {
        // Landscape A4, which gives the six-column table room.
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
        return PdfWriter.getInstance(document, new FileOutputStream(new File(FileHandler.getStatisticsPdfDirectory(context), "salesofproductcategorystatistic.pdf")));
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
        leftCell.addElement(new Paragraph(context.getString(R.string.sales_of_productcategory), getFontBold(getFontSizeTitle())));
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
     * Creates a paragraph with the title and description of the product category.
     *
     * @param productCategory The product category.
     * @return The paragraph with the product category attributes.
     * @throws IOException
     * @throws DocumentException
     */
    private Paragraph getProductCategoryAttributes(ProductCategory productCategory) throws IOException, DocumentException
    {
        // A null category prints only the label. getData then adds no rows, because its filter
        // requires a non-null category.
        if(productCategory == null)
        {
            return new Paragraph(context.getString(R.string.category) + ": ", getFontNormal());
        }
        // The description is appended only when non-empty, so there is no dangling ", ".
        return new Paragraph(context.getString(R.string.category) + ": " + productCategory.getTitle() +
                (productCategory.getDescription().isEmpty() ? "" : ", " + productCategory.getDescription()), getFontNormal());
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
     * @param cursor Cursor containing the order products.
     * @param productCategory The product category of the statistics.
     * @return The table with all data.
     * @throws DocumentException
     * @throws IOException
     */
    private PdfPTable getDataTable(Cursor cursor, ProductCategory productCategory) throws DocumentException, IOException
    {
        PdfPTable table = new PdfPTable(6);
        // Relative widths 1,2,1,2,1,1 (sum 8) give customer and product 25% each and the other
        // four columns 12.5% each.
        table.setWidths(new float[] { 1, 2, 1, 2, 1, 1 });
        table.setWidthPercentage(100);
        // Headers must be added before the data so they form the first row.
        table = getDataHeaders(table);
        table = getData(table, cursor, productCategory);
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
        table.addCell(getDataHeaderCell(context.getString(R.string.customer), Element.ALIGN_LEFT));
        table.addCell(getDataHeaderCell(context.getString(R.string.order), Element.ALIGN_LEFT));
        table.addCell(getDataHeaderCell(context.getString(R.string.product), Element.ALIGN_LEFT));
        table.addCell(getDataHeaderCell(context.getString(R.string.quantity), Element.ALIGN_RIGHT));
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
     * @param cursor Cursor containing the order products.
     * @param productCategory The product category of the statistics.
     * @return The filled table.
     * @throws IOException
     * @throws DocumentException
     */
    private PdfPTable getData(PdfPTable table, Cursor cursor, ProductCategory productCategory) throws IOException, DocumentException
    {
        // Quantities are summed across all matching products regardless of their unit.
        float quantity = 0.0f;
        float totalPrice = 0.0f;
        // The counter only advances for printed rows, so shading alternates on the rows that pass
        // the filters, not on cursor positions.
        int count = 1;

        cursor.moveToFirst();
        while(!cursor.isAfterLast())
        {
            OrderProduct orderProduct = new OrderProduct(cursor);
            Product product = DBProduct.querySingle(context, orderProduct.getProduct());
            // Only rows whose product exists and belongs to the given category are kept.
            if(product != null && productCategory != null && product.getCategory() == productCategory.getId())
            {

                Order order = DBOrder.querySingle(context, orderProduct.getOrder());
                // The date filter is inclusive on both ends, in milliseconds, and matches the
                // range used by the all-sales report.
                if(order != null && order.getDate() >= fromDate && order.getDate() <= toDate)
                {
                    Customer customer = DBCustomer.querySingle(context, order.getCustomerId());
                    // A row without a matching customer is skipped entirely and left out of both
                    // sums. The all-sales report instead keeps such rows with a blank customer.
                    if(customer != null)
                    {
                        String date = DateTimeFormatHelper.getDateTimeLong(order.getDate());
                        table.addCell(getDataCell(date, Element.ALIGN_LEFT, count % 2 == 0));
                        table.addCell(getDataCell(getCustomerAttributes(customer), Element.ALIGN_LEFT, count % 2 == 0));
                        table.addCell(getDataCell("" + order.getOrderNr(), Element.ALIGN_LEFT, count % 2 == 0));

                        // The EAN code is appended only when non-empty.
                        String product_ = product.getTitle() + (product.getEanCode().isEmpty() ? "" : ", " + product.getEanCode());
                        table.addCell(getDataCell(product_, Element.ALIGN_LEFT, count % 2 == 0));

                        String quantity_ = FormatHelper.getFormattedQuantity(context, orderProduct.getQuantity()) + " " + (product == null ? "" : product.getUnit());
                        table.addCell(getDataCell(quantity_, Element.ALIGN_RIGHT, count % 2 == 0));

                        String total = FormatHelper.getFormattedPrice(OrderProductCalc.getTotal(context, orderProduct)) + " " + Settings.getCurrency(context);
                        table.addCell(getDataCell(total, Element.ALIGN_RIGHT, count % 2 == 0));

                        quantity += orderProduct.getQuantity();
                        // The row total is computed again here for the sum. The printed total is
                        // formatted from this float sum, not from the rounded row values.
                        totalPrice += OrderProductCalc.getTotal(context, orderProduct);
                        count++;
                    }
                }
            }
            cursor.moveToNext();
        }
        // With no matching rows, the table holds only the header, a blank row and totals of 0.
        table = getTotalLines(table, quantity, totalPrice);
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
            // Number and company name are always written, even when empty.
            text += ", " + customer.getCompanyName();
            if(!customer.getStreet().isEmpty())
            {
                text += ", " + customer.getStreet();
            }
            if(!customer.getZipCode().isEmpty())
            {
                // The zip code and city share one segment separated by a space. Without a zip code
                // only the city is written.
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
     * @param totalQuantity The total quantity of the report.
     * @param totalPrice The total price of the report.
     * @return The table with the total lines.
     * @throws IOException
     * @throws DocumentException
     */
    private PdfPTable getTotalLines(PdfPTable table, float totalQuantity, float totalPrice) throws IOException, DocumentException
    {
        // Adds one full row of blank bold cells, one per column, as a gap between the data and the
        // total row.
        for(int i=0 ; i<table.getNumberOfColumns() ; i++)
        {
            table.addCell(getTotalDataCell(" "));
        }

        // Three blanks place the label under the product column, the quantity under quantity and
        // the amount under total. The six cells must match the table's columns.
        table.addCell(getTotalDataCell(" "));
        table.addCell(getTotalDataCell(" "));
        table.addCell(getTotalDataCell(" "));
        table.addCell(getTotalDataCell(context.getString(R.string.total)));
        // The summed quantity is printed without a unit, since the rows may use different units.
        table.addCell(getTotalDataCell("" + FormatHelper.getFormattedQuantity(context, totalQuantity)));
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
