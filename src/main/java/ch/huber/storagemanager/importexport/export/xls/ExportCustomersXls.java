/*
 * Exports all customers as a single-sheet XLS workbook, written with the jxl library into a new
 * document under the chosen directory, and returns the file name. startExport creates the document
 * and workbook, writes the header row through addHeader, then writes one row per cursor record
 * through addCustomer. addHeader and addCustomer address cells by explicit column index, 0 through
 * 17, and must agree column for column. Row indices come from the cursor position, offset by one
 * to leave room for the header. Errors are printed and rethrown; the workbook and output stream
 * are closed in every case.
 */
package ch.huber.storagemanager.importexport.export.xls;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import androidx.documentfile.provider.DocumentFile;

import ch.huber.storagemanager.R;
import ch.huber.storagemanager.database.models.Customer;
import ch.huber.storagemanager.helper.documents.DocumentsHelper;
import ch.huber.storagemanager.provider.CustomerProvider;

import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import jxl.Workbook;
import jxl.WorkbookSettings;
import jxl.write.Label;
import jxl.write.WritableCellFormat;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;
import jxl.write.WriteException;

public class ExportCustomersXls extends ExportXls {

    /**
     * Besides passing them to the superclass, the constructor also assigns context and
     * directoryUri to the inherited fields directly. All later methods read them from those
     * fields.
     */
    public ExportCustomersXls(Context context, Uri directoryUri) {
        super(context, directoryUri);
        this.context = context;
        this.directoryUri = directoryUri;
    }

    /**
     * Returns the generated file name once the workbook has been written. Any exception is printed
     * and rethrown, and the caller gets no file name.
     */
    @Override
    public String startExport() throws Exception {
        WritableWorkbook workbook = null;
        OutputStream outputStream = null;

        try {
            WorkbookSettings ws = getWorkbookSettings();
            String filename = getExportFileName();
            DocumentFile docFile = DocumentsHelper.createDocument(context, directoryUri, filename);
            outputStream = DocumentsHelper.getOutputStreamFromDocument(context, docFile.getUri(), "w");

            // The workbook writes into the document's output stream using the settings supplied by
            // the superclass. The single sheet is placed at index 0.
            workbook = Workbook.createWorkbook(outputStream, ws);
            //Create a first Sheet
            WritableSheet sheet = workbook.createSheet(context.getString(R.string.customers), 0);
            addHeader(sheet);
            // The query runs only after the header is in place. Customers are sorted by company
            // name ignoring case, and that sort decides the sheet's row order.
            Cursor csr = context.getContentResolver().query(CustomerProvider.CONTENT_URI, null, null, null,
                    "company_name COLLATE NOCASE ASC");
            try {
                csr.moveToFirst();

                // The emptiness check keeps the do-while from reading an empty cursor. With no
                // customers the sheet holds only the header row.
                if (!csr.isAfterLast()) {
                    do {
                        addCustomer(sheet, csr);
                    } while (csr.moveToNext());
                }
            } finally {
                // The inner finally closes the cursor even if adding a cell throws. The exception
                // still reaches the outer catch.
                csr.close();
            }

            outputStream.flush();

            // In jxl, write() is what puts the built sheet into the stream. If it is skipped, the
            // document stays without workbook data even though cells were added.
            workbook.write();

            return filename;
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            if (workbook != null) {
                try {
                    workbook.close();
                } catch (Exception e) {
                    // We can not handle this.
                }
            }
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (Exception e) {
                    // We can not handle this.
                }
            }
        }
    }

    /**
     * Every header cell shares one format built from the superclass font. Row 0 is reserved for
     * these labels.
     */
    private void addHeader(WritableSheet sheet) throws WriteException {
        WritableCellFormat headerFormat = new WritableCellFormat(getFont());
        Label label = new Label(0, 0, context.getString(R.string.customer_nr), headerFormat);
        sheet.addCell(label);
        label = new Label(1, 0, context.getString(R.string.company_name), headerFormat);
        sheet.addCell(label);
        label = new Label(2, 0, context.getString(R.string.street), headerFormat);
        sheet.addCell(label);
        label = new Label(3, 0, context.getString(R.string.zip_code), headerFormat);
        sheet.addCell(label);
        label = new Label(4, 0, context.getString(R.string.city), headerFormat);
        sheet.addCell(label);
        label = new Label(5, 0, context.getString(R.string.country), headerFormat);
        sheet.addCell(label);
        label = new Label(6, 0, context.getString(R.string.phone1), headerFormat);
        sheet.addCell(label);
        label = new Label(7, 0, context.getString(R.string.phone2), headerFormat);
        sheet.addCell(label);
        label = new Label(8, 0, context.getString(R.string.email), headerFormat);
        sheet.addCell(label);
        label = new Label(9, 0, context.getString(R.string.tax_nr), headerFormat);
        sheet.addCell(label);
        label = new Label(10, 0, context.getString(R.string.fiscal_code), headerFormat);
        sheet.addCell(label);
        label = new Label(11, 0, context.getString(R.string.website), headerFormat);
        sheet.addCell(label);
        label = new Label(12, 0, context.getString(R.string.additional_text), headerFormat);
        sheet.addCell(label);
        label = new Label(13, 0, context.getString(R.string.fax), headerFormat);
        sheet.addCell(label);
        label = new Label(14, 0, context.getString(R.string.archive), headerFormat);
        sheet.addCell(label);
        label = new Label(15, 0, context.getString(R.string.address_addition), headerFormat);
        sheet.addCell(label);
        label = new Label(16, 0, context.getString(R.string.discount), headerFormat);
        sheet.addCell(label);
        label = new Label(17, 0, context.getString(R.string.discount_in_percent), headerFormat);
        sheet.addCell(label);
    }

    /**
     * Called once per cursor record. It writes that record into the row matching the cursor's
     * current position, so it depends on being called in cursor order without skipping.
     */
    private void addCustomer(WritableSheet sheet, Cursor csr) throws WriteException {
        Customer customer = new Customer(csr);
        // Row 0 holds the header, so cursor position 0 goes to sheet row 1, position 1 to row 2,
        // and so on.
        int row = csr.getPosition() + 1;
        // The customer number goes into a numeric cell rather than a text label, so spreadsheet
        // sorting and formulas treat it as a number.
        jxl.write.Number number = new jxl.write.Number(0, row, customer.getCustomerNr());
        sheet.addCell(number);
        Label label = new Label(1, row, customer.getCompanyName());
        sheet.addCell(label);
        label = new Label(2, row, customer.getStreet());
        sheet.addCell(label);
        label = new Label(3, row, customer.getZipCode());
        sheet.addCell(label);
        label = new Label(4, row, customer.getCity());
        sheet.addCell(label);
        label = new Label(5, row, customer.getCountry());
        sheet.addCell(label);
        label = new Label(6, row, customer.getPhone1());
        sheet.addCell(label);
        label = new Label(7, row, customer.getPhone2());
        sheet.addCell(label);
        label = new Label(8, row, customer.getEmail());
        sheet.addCell(label);
        label = new Label(9, row, customer.getTaxNr());
        sheet.addCell(label);
        label = new Label(10, row, customer.getFiscalCode());
        sheet.addCell(label);
        label = new Label(11, row, customer.getWebsite());
        sheet.addCell(label);
        label = new Label(12, row, customer.getAdditionalText());
        sheet.addCell(label);
        label = new Label(13, row, customer.getFax());
        sheet.addCell(label);
        // The archive flag is stored as the number 1 or 0 under the archive header.
        number = new jxl.write.Number(14, row, customer.isArchive() ? 1 : 0);
        sheet.addCell(number);
        label = new Label(15, row, customer.getAddressAddition());
        sheet.addCell(label);
        // The discount is written as its numeric value. The next column tells whether that value
        // is a percentage (1) or not (0).
        jxl.write.Number discount = new jxl.write.Number(16, row, customer.getDiscount());
        sheet.addCell(discount);
        jxl.write.Number discountInPercent = new jxl.write.Number(17, row, customer.isDiscountInPercent() ? 1 : 0);
        sheet.addCell(discountInPercent);
    }

    /**
     * Same naming scheme as the other exports: the localized customers string, a 14-digit local
     * timestamp down to the second, and ".xls".
     */
    private String getExportFileName() {
        SimpleDateFormat simpleDate = new SimpleDateFormat("yyyyMMddHHmmss");
        Calendar calendar = Calendar.getInstance();
        return context.getString(R.string.customers) + simpleDate.format(calendar.getTime()) + ".xls";
    }
}
