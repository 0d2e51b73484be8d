package ch.huber.storagemanager.pdf;

import android.content.Context;

import ch.huber.storagemanager.R;
import ch.huber.storagemanager.database.models.Customer;
import ch.huber.storagemanager.filehandler.FileHandler;
import ch.huber.storagemanager.helper.formats.DateTimeFormatHelper;
import ch.huber.storagemanager.helper.tables.DBCustomer;
import ch.huber.storagemanager.pdf.sort.SortItem;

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
import java.util.List;

/**
 * Create a hole customer list pdf report
 *
 */
public class CustomerListPdf  extends Pdf {

    private Context context;

    /**
     * Constructor for the {@link CustomerListPdf} class
     * @param context   The application context
     */
    public CustomerListPdf(Context context) {
        super(context);

        this.context = context;
    }

    /**
     * Create the customer list pdf file
     * @param sortItem  To sort the list
     * @param includeInactiveCustomers  Show the inactive customer also
     */
    public void createPdf(SortItem sortItem, boolean includeInactiveCustomers){
        Document document = getDocument();

        try {
            // The writer must be bound before open(). The metadata is also added before opening.
            setPdfWriter(document);
            addMetaData(document, context.getString(R.string.customer_list));
            document.open();
            document.add(getHeader());
            document.add(new Paragraph(" "));
            document.add(getHorizontalLine());
            document.add(new Paragraph(" "));
            document.add(getDataTable(sortItem, includeInactiveCustomers));
        } catch (DocumentException | IOException e) {
        }

        // Closing the document finishes writing customerlist.pdf. The name is fixed, so each run
        // overwrites the previous list.
        document.close();
    }

    /**
     * Get a list of the customers
     * @return  List of the customers
     */
    private List<Customer> getCustomers(SortItem sortItem){
        // The sort key is inserted as-is into ORDER BY, so it must be a column name. All customers
        // are fetched here, and inactive ones are filtered later in getData.
        return DBCustomer.query(context, null, null, sortItem.getKey() + " COLLATE NOCASE ASC");
    }

    /**
     * Get the Pdf main document
     * @return  Pdf main document
     */
    private Document getDocument(){
        return new Document(PageSize.A4.rotate());
    }

    /**
     * Define the Pdf Writer
     * @param document  The hole Pdf document
     * @return  Pdf writer
     * @throws FileNotFoundException    Exception if the file cannot be find
     * @throws DocumentException    Exception if the document cannot be open
     */
    private PdfWriter setPdfWriter(Document document) throws FileNotFoundException, DocumentException {
        return PdfWriter.getInstance(document, new FileOutputStream(new File(FileHandler.getListsPdfDirectory(context), "customerlist.pdf")));
    }

    /**
     * Define the pdf header
     * @return  Pdf Header
     * @throws DocumentException    Exception if the document cannot be open
     * @throws IOException  Exception if an Input Error occurred
     */
    private PdfPTable getHeader() throws DocumentException, IOException {
        PdfPTable header = new PdfPTable(2);
        header.setWidths(new float[]{4, 1});
        header.setWidthPercentage(100); //%

        PdfPCell headerTitle = getHeaderCell();
        PdfPCell headerDate = getHeaderCell();
        headerTitle.addElement(new Paragraph(context.getString(R.string.customer_list), getFontBold(getFontSizeTitle())));
        headerDate.addElement(getDate());

        header.addCell(headerTitle);
        header.addCell(headerDate);

        return header;
    }

    /**
     * Get the header cell
     * @return  Header cell
     */
    private PdfPCell getHeaderCell(){
        PdfPCell headerCell = new PdfPCell();
        headerCell.setBorder(Rectangle.NO_BORDER);
        return headerCell;
    }

    /**
     * Get the date of now
     * @return  Date of now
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
     * Get the main data table
     * @param sortItem  To sort the list
     * @param includeInactiveCustomer  Show the inactive customer also
     * @return  Main data table which contains the customer list
     * @throws DocumentException    Exception if the document cannot be open
     * @throws IOException  Exception if an Input Error occurred
     */
    private PdfPTable getDataTable(SortItem sortItem, boolean includeInactiveCustomer) throws DocumentException, IOException {
        // The column count of 8 must match the 8 header cells and the 8 cells added per customer,
        // or rows shift. The widths sum to 7.5, so the number column gets about 6.7% and each
        // other column about 13.3%.
        PdfPTable dataTable = new PdfPTable(8);
        dataTable.setWidths(new float[]{0.5f, 1, 1, 1, 1, 1, 1, 1});
        dataTable.setWidthPercentage(100); //%
        dataTable = getDataHeaders(dataTable);

        return getData(dataTable, sortItem, includeInactiveCustomer);
    }

    /**
     * Get the headers as column
     * @param dataTable The existing main data table
     * @return  The main data table with header
     * @throws IOException  Exception if an Input Error occurred
     * @throws DocumentException    Exception if the document cannot be open
     */
    private PdfPTable getDataHeaders(PdfPTable dataTable) throws IOException, DocumentException{
        dataTable.addCell(getDataHeaderCell(context.getString(R.string.number), Element.ALIGN_LEFT));
        dataTable.addCell(getDataHeaderCell(context.getString(R.string.company_name), Element.ALIGN_LEFT));
        dataTable.addCell(getDataHeaderCell(context.getString(R.string.street), Element.ALIGN_LEFT));
        dataTable.addCell(getDataHeaderCell(context.getString(R.string.zip_city), Element.ALIGN_LEFT));
        dataTable.addCell(getDataHeaderCell(context.getString(R.string.country), Element.ALIGN_LEFT));
        dataTable.addCell(getDataHeaderCell(context.getString(R.string.phone_1), Element.ALIGN_LEFT));
        dataTable.addCell(getDataHeaderCell(context.getString(R.string.email), Element.ALIGN_LEFT));
        dataTable.addCell(getDataHeaderCell(context.getString(R.string.website), Element.ALIGN_LEFT));

        return dataTable;
    }

    /**
     * Header of the data table
     * @param value The value string
     * @param alignment The alignment of the cell
     * @return  Data header
     * @throws IOException  Exception if an Input Error occurred
     * @throws DocumentException    Exception if the document cannot be open
     */
    private PdfPCell getDataHeaderCell(String value, int alignment) throws IOException, DocumentException{
        PdfPCell dataHeaderCell = new PdfPCell();
        dataHeaderCell.setBorder(Rectangle.NO_BORDER);
        dataHeaderCell.setPaddingBottom(10);
        dataHeaderCell.setGrayFill(0.8f);
        Paragraph header = new Paragraph(value, getFontBold());
        header.setAlignment(alignment);
        dataHeaderCell.addElement(header);
        return dataHeaderCell;
    }

    /**
     * Get data in rows
     * @param dataTable The data table
     * @param sortItem  To sort the list
     * @param includeInactiveCustomer  Show the inactive customer also
     * @return  Data table filled with customer data
     * @throws IOException  Exception if an Input Error occurred
     * @throws DocumentException    Exception if the document cannot be open
     */
    private PdfPTable getData(PdfPTable dataTable, SortItem sortItem, boolean includeInactiveCustomer) throws IOException, DocumentException{
        // Counting starts at 1, so the first listed row has no fill. The counter grows only for
        // rows that are added, so skipped customers do not break the stripe pattern.
        int rowCount = 1;
        // Even rows get a gray background
        boolean gray;

        for(Customer customer : getCustomers(sortItem)){
            // When the customer is inactive, so don't add them to the data table
            if(!includeInactiveCustomer && customer.isArchive())   continue;

            // For example, rowCount 1 gives no fill, 2 gives gray, and 3 gives no fill again.
            gray = (rowCount++ % 2) == 0;
            String customerNr = String.valueOf(customer.getCustomerNr());

            dataTable.addCell(getDataCell(customerNr, Element.ALIGN_LEFT, gray));
            dataTable.addCell(getDataCell(customer.getCompanyName(), Element.ALIGN_LEFT, gray));
            dataTable.addCell(getDataCell(customer.getStreet(), Element.ALIGN_LEFT, gray));
            // Zip code and city share one cell, matching the single zip_city header.
            dataTable.addCell(getDataCell(customer.getZipCode() + " " + customer.getCity(), Element.ALIGN_LEFT, gray));
            dataTable.addCell(getDataCell(customer.getCountry(), Element.ALIGN_LEFT, gray));
            dataTable.addCell(getDataCell(customer.getPhone1(), Element.ALIGN_LEFT, gray));
            dataTable.addCell(getDataCell(customer.getEmail(), Element.ALIGN_LEFT, gray));
            dataTable.addCell(getDataCell(customer.getWebsite(), Element.ALIGN_LEFT, gray));
        }

        return dataTable;
    }

    /**
     * Each row in each column
     * @param value The value
     * @param alignment The alignment for the cell
     * @param gray  Is it gray/even or not
     * @return  Data cell with value in column
     * @throws IOException  Exception if an Input Error occurred
     * @throws DocumentException    Exception if the document cannot be open
     */
    private PdfPCell getDataCell(String value, int alignment, boolean gray) throws IOException, DocumentException{
        PdfPCell dataCell = new PdfPCell();
        dataCell.setBorder(Rectangle.NO_BORDER);
        dataCell.setPaddingBottom(5);
        // Fill 0.8 is the same light gray as the header row, applied to even rows only.
        if(gray)    dataCell.setGrayFill(0.8f);
        Paragraph dataHeader = new Paragraph(value, getFontNormal());
        dataHeader.setAlignment(alignment);
        dataCell.addElement(dataHeader);
        return dataCell;
    }

    /**
     * Set the horizontal line
     * @return  Horizontal line
     */
    private LineSeparator getHorizontalLine(){
        return new LineSeparator(1f, 100, BaseColor.BLACK, Element.ALIGN_CENTER, 0);
    }
}
