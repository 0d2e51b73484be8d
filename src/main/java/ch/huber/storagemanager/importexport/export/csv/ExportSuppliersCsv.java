/*
 * Writes every supplier row from SupplierProvider into a new CSV document in the chosen directory
 * and returns the generated file name. startExport opens the document, writes a header row from
 * getHeaders, then converts each cursor row with addSupplier and passes it through the cell
 * processors from getProcessors. These three lists work by position: each one has 16 entries, and
 * entry N of each describes the same column. Adding, removing or reordering a column means
 * changing all three together. Any failure is printed and rethrown to the caller.
 */
package ch.huber.storagemanager.importexport.export.csv;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import androidx.documentfile.provider.DocumentFile;

import ch.huber.storagemanager.R;
import ch.huber.storagemanager.database.models.Supplier;
import ch.huber.storagemanager.helper.documents.DocumentsHelper;
import ch.huber.storagemanager.provider.SupplierProvider;

import java.io.FileDescriptor;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.supercsv.cellprocessor.Optional;
import org.supercsv.cellprocessor.constraint.NotNull;
import org.supercsv.cellprocessor.ift.CellProcessor;
import org.supercsv.io.CsvListWriter;
import org.supercsv.prefs.CsvPreference;

public class ExportSuppliersCsv extends ExportCsv {


    public ExportSuppliersCsv(Context context, Uri directoryUri) {
        super(context, directoryUri);

    }

    /**
     * Returns the file name only after every row has been written and flushed; on any exception
     * nothing is returned and the exception propagates after cleanup.
     */
    public String startExport() throws Exception {
        // Rows come out sorted by company name ignoring case, so the CSV order matches that sort,
        // not insertion order.
        Cursor csr = context.getContentResolver().query(SupplierProvider.CONTENT_URI, null, null, null,
                "company_name COLLATE NOCASE ASC");
        // On an empty table the cursor is immediately after last, so the loop below is skipped and
        // the file contains only the header row.
        csr.moveToFirst();
        String filename = getExportFileName();
        CsvListWriter listWriter = null;
        ParcelFileDescriptor pfd = null;
        FileDescriptor fileDescriptor;
        FileWriter fileWriter = null;

        try {
            // The document is created first, then opened in write mode through the content
            // resolver. The FileWriter and CsvListWriter are layered on its raw file descriptor.
            DocumentFile docFile = DocumentsHelper.createDocument(context, directoryUri, filename);
            pfd = context.getContentResolver().openFileDescriptor(docFile.getUri(), "w");
            fileDescriptor = pfd.getFileDescriptor();
            fileWriter = new FileWriter(fileDescriptor);
            listWriter = new CsvListWriter(fileWriter, CsvPreference.STANDARD_PREFERENCE);

            final CellProcessor[] processors = getProcessors();
            // The header row is written without processors, so the localized strings go out as
            // they are.
            listWriter.write(getHeaders());

            while (!csr.isAfterLast()) {
                // Each row passes through the processors position by position. NotNull makes
                // SuperCSV throw if a supplier number is null, which aborts the whole export.
                listWriter.write(addSupplier(csr), processors);
                csr.moveToNext();
            }
            listWriter.flush();
            fileWriter.flush();

        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            if (pfd != null) {
                try {
                    pfd.close();
                } catch (Exception e) {
                    // We can not handle this.
                }
            }
            if (fileWriter != null) {
                try {
                    fileWriter.close();
                } catch(Exception e) {
                    // We can not handle this.
                }
            }
            if (listWriter != null) {
                try {
                    listWriter.close();
                } catch(Exception e) {
                    // We can not handle this.
                }
            }
            csr.close();

        }
        return filename;
    }

    /**
     * Builds one CSV row in the same column order as getHeaders. The archive flag is written as 1
     * or 0 rather than true or false.
     */
    private List<Object> addSupplier(Cursor csr) {
        Supplier supplier = new Supplier(csr);
        return Arrays.asList(supplier.getSupplierNr(), supplier.getCompanyName(), supplier.getStreet(),
                supplier.getZipCode(), supplier.getCity(), supplier.getCountry(), supplier.getPhone1(),
                supplier.getPhone2(), supplier.getEmail(), supplier.getTaxNr(), supplier.getFiscalCode(),
                supplier.getWebsite(), supplier.getAdditionalText(), supplier.getFax(), supplier.isArchive() ? 1 : 0,
                supplier.getAddressAddition());
    }

    /**
     * The name is the localized suppliers string, then a 14-digit local timestamp (year, month,
     * day, hour, minute, second), then ".csv". Two exports within the same second produce the same
     * name.
     */
    private String getExportFileName() {
        SimpleDateFormat simpleDate = new SimpleDateFormat("yyyyMMddHHmmss");
        Calendar calendar = Calendar.getInstance();
        return context.getString(R.string.suppliers) + simpleDate.format(calendar.getTime()) + ".csv";
    }

    /**
     * The first column must be non-null. The remaining 15 columns are Optional, so null values are
     * written as empty cells instead of failing.
     */
    private CellProcessor[] getProcessors() {
        final CellProcessor[] processors = new CellProcessor[]{
                new NotNull(), // Supplier nr.
                new Optional(),
                new Optional(),
                new Optional(),
                new Optional(),
                new Optional(),
                new Optional(),
                new Optional(),
                new Optional(),
                new Optional(),
                new Optional(),
                new Optional(),
                new Optional(),
                new Optional(),
                new Optional(),
                new Optional(),
        };
        return processors;
    }

    /**
     * Header labels come from string resources, so their text follows the device language while
     * the column order stays fixed.
     */
    private String[] getHeaders() {
        return new String[]{
                context.getString(R.string.supplier_nr),
                context.getString(R.string.company_name),
                context.getString(R.string.street),
                context.getString(R.string.zip_code),
                context.getString(R.string.city),
                context.getString(R.string.country),
                context.getString(R.string.phone1),
                context.getString(R.string.phone2),
                context.getString(R.string.email),
                context.getString(R.string.tax_nr),
                context.getString(R.string.fiscal_code),
                context.getString(R.string.website),
                context.getString(R.string.additional_text),
                context.getString(R.string.fax),
                context.getString(R.string.archive),
                context.getString(R.string.address_addition)
        };
    }
}
