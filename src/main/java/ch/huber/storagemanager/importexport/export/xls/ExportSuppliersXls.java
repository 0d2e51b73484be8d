/*
 * Writes the supplier rows that the supplier content provider returns into a one-sheet .xls
 * workbook inside a chosen document directory, and returns the generated file name. startExport
 * drives the flow. It takes workbook settings from the base class, creates the document and its
 * output stream, and writes a bold header row through addHeader. It then walks a cursor sorted
 * case-insensitively by company name, calling addSupplier for each row. Data rows are placed at
 * cursor position plus one, so the header keeps row 0. The workbook and stream are closed in a
 * finally block whether the export succeeds or fails.
 */
package ch.huber.storagemanager.importexport.export.xls;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import androidx.documentfile.provider.DocumentFile;

import ch.huber.storagemanager.R;
import ch.huber.storagemanager.database.models.Supplier;
import ch.huber.storagemanager.helper.documents.DocumentsHelper;
import ch.huber.storagemanager.provider.SupplierProvider;

import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import jxl.Workbook;
import jxl.WorkbookSettings;
import jxl.write.Label;
import jxl.write.Number;
import jxl.write.WritableCellFormat;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;
import jxl.write.WriteException;

public class ExportSuppliersXls extends ExportXls {

    /**
     * The context supplies string resources, the content resolver and document access;
     * directoryUri is the directory tree in which the export file is created.
     */
    public ExportSuppliersXls(Context context, Uri directoryUri) {
        super(context, directoryUri);
        this.context = context;
        this.directoryUri = directoryUri;
    }

    /**
     * Returns the created file name on success. Any exception is printed and rethrown after the
     * close attempts in finally, so the caller sees the original failure while errors from closing
     * are swallowed. If a later step fails, the document may already exist in the directory.
     */
    public String startExport() throws Exception {
        WritableWorkbook workbook = null;
        OutputStream outputStream = null;

        try {
            WorkbookSettings workbookSettings = getWorkbookSettings();

            String exportFileName = getExportFileName();
            DocumentFile createdDocument = DocumentsHelper.createDocument(context, directoryUri, exportFileName);
            // The document is opened in "w" mode; the workbook sends its bytes through this
            // stream.
            outputStream = DocumentsHelper.getOutputStreamFromDocument(context, createdDocument.getUri(), "w");
            workbook = Workbook.createWorkbook(outputStream, workbookSettings);
            // The single sheet sits at index 0 and is named with the localized suppliers string,
            // which also starts the file name.
            WritableSheet sheet = workbook.createSheet(context.getString(R.string.suppliers), 0);
            addHeader(sheet);

            // A null projection and null selection ask the provider for all columns and no filter.
            // The sort on company_name ignores case, and the sheet rows follow that order.
            Cursor data = context.getContentResolver().query(SupplierProvider.CONTENT_URI, null, null, null, "company_name COLLATE NOCASE ASC");
            try {
                // On an empty cursor moveToFirst leaves it after the last row, so the isAfterLast
                // check skips the loop and the sheet holds only the header.
                data.moveToFirst();
                if (!data.isAfterLast()) {
                    do {
                        addSupplier(sheet, data);
                    } while (data.moveToNext());
                }
            } finally {
                // Closing in finally releases the cursor even when adding a cell throws a
                // WriteException.
                data.close();
            }

            outputStream.flush();
            // write() serializes the added sheet and cells to the stream; after that, finally
            // closes the workbook.
            workbook.write();

            return exportFileName;
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            // The workbook is closed before the stream it writes to. Each close sits in its own
            // try, so a failure in one still lets the other run and does not replace an exception
            // already thrown.
            try { if (workbook != null) { workbook.close(); } } catch (Exception ignored) {}
            try { if (outputStream != null) { outputStream.close(); } } catch (Exception ignored) {}
        }
    }

    /**
     * Fills row 0 with 16 bold titles in columns 0 to 15, in the same column order that
     * addSupplier uses for data. The two methods must change together or titles and values will no
     * longer line up.
     */
    private void addHeader(WritableSheet sheet) throws WriteException {
        // One format, built from getFont (Arial 12 bold), is shared by every header cell.
        WritableCellFormat cellFormat = new WritableCellFormat(getFont());

        Label nr = new Label(0, 0, context.getString(R.string.supplier_nr), cellFormat);
        sheet.addCell(nr);

        Label companyName = new Label(1, 0, context.getString(R.string.company_name), cellFormat);
        sheet.addCell(companyName);

        Label street = new Label(2, 0, context.getString(R.string.street), cellFormat);
        sheet.addCell(street);

        Label zipCode = new Label(3, 0, context.getString(R.string.zip_code), cellFormat);
        sheet.addCell(zipCode);

        Label city = new Label(4, 0, context.getString(R.string.city), cellFormat);
        sheet.addCell(city);

        Label country = new Label(5, 0, context.getString(R.string.country), cellFormat);
        sheet.addCell(country);

        Label phone1 = new Label(6, 0, context.getString(R.string.phone1), cellFormat);
        sheet.addCell(phone1);

        Label phone2 = new Label(7, 0, context.getString(R.string.phone2), cellFormat);
        sheet.addCell(phone2);

        Label email = new Label(8, 0, context.getString(R.string.email), cellFormat);
        sheet.addCell(email);

        Label taxNr = new Label(9, 0, context.getString(R.string.tax_nr), cellFormat);
        sheet.addCell(taxNr);

        Label fiscalCode = new Label(10, 0, context.getString(R.string.fiscal_code), cellFormat);
        sheet.addCell(fiscalCode);

        Label website = new Label(11, 0, context.getString(R.string.website), cellFormat);
        sheet.addCell(website);

        Label additionalText = new Label(12, 0, context.getString(R.string.additional_text), cellFormat);
        sheet.addCell(additionalText);

        Label fax = new Label(13, 0, context.getString(R.string.fax), cellFormat);
        sheet.addCell(fax);

        Label archive = new Label(14, 0, context.getString(R.string.archive), cellFormat);
        sheet.addCell(archive);

        Label addressAddition = new Label(15, 0, context.getString(R.string.address_addition), cellFormat);
        sheet.addCell(addressAddition);
    }

    /**
     * Maps the cursor's current row to a Supplier and writes it into sheet row position + 1. For
     * example, cursor position 0 lands in sheet row 1, just under the header. Supplier number and
     * archive are numeric cells; the other fields are text.
     */
    private void addSupplier(WritableSheet sheet, Cursor data) throws WriteException {
        Supplier s = new Supplier(data);

        Number nr = new Number(0, data.getPosition() + 1, s.getSupplierNr());
        sheet.addCell(nr);

        Label companyName = new Label(1, data.getPosition() + 1, s.getCompanyName());
        sheet.addCell(companyName);

        Label street = new Label(2, data.getPosition() + 1, s.getStreet());
        sheet.addCell(street);

        Label zipCode = new Label(3, data.getPosition() + 1, s.getZipCode());
        sheet.addCell(zipCode);

        Label city = new Label(4, data.getPosition() + 1, s.getCity());
        sheet.addCell(city);

        Label country = new Label(5, data.getPosition() + 1, s.getCountry());
        sheet.addCell(country);

        Label phone1 = new Label(6, data.getPosition() + 1, s.getPhone1());
        sheet.addCell(phone1);

        Label phone2 = new Label(7, data.getPosition() + 1, s.getPhone2());
        sheet.addCell(phone2);

        Label email = new Label(8, data.getPosition() + 1, s.getEmail());
        sheet.addCell(email);

        Label taxNr = new Label(9, data.getPosition() + 1, s.getTaxNr());
        sheet.addCell(taxNr);

        Label fiscalCode = new Label(10, data.getPosition() + 1, s.getFiscalCode());
        sheet.addCell(fiscalCode);

        Label website = new Label(11, data.getPosition() + 1, s.getWebsite());
        sheet.addCell(website);

        Label additionalText = new Label(12, data.getPosition() + 1, s.getAdditionalText());
        sheet.addCell(additionalText);

        Label fax = new Label(13, data.getPosition() + 1, s.getFax());
        sheet.addCell(fax);

        // The archive flag is written as 1 for true and 0 for false so the column stays numeric.
        Number archive = new Number(14, data.getPosition() + 1, s.isArchive() ? 1 : 0);
        sheet.addCell(archive);

        Label addressAddition = new Label(15, data.getPosition() + 1, s.getAddressAddition());
        sheet.addCell(addressAddition);
    }

    /**
     * The name is the localized suppliers title, then a 14-digit local timestamp from year down to
     * second, then .xls. Two exports in the same second therefore produce the same name.
     */
    private String getExportFileName() {
        SimpleDateFormat f = new SimpleDateFormat("yyyyMMddHHmmss");
        Calendar cal = Calendar.getInstance();
        return context.getString(R.string.suppliers) + f.format(cal.getTime()) + XLS_EXPRESSION;
    }
}
