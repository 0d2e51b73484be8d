/*
 * Writes every customer from the customer content provider into a new CSV file in the chosen
 * document directory. startExport queries the rows, creates the file through DocumentsHelper, and
 * writes a header of localized column names. It then writes one row per customer, built by
 * addCustomer and checked by the cell processors, and returns the generated file name. The
 * headers, row values and processors are parallel lists of 18 entries in the same column order. A
 * new column must go into all three, because SuperCSV requires the processor count to match the
 * row length.
 */
package ch.huber.storagemanager.importexport.export.csv;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import androidx.documentfile.provider.DocumentFile;

import ch.huber.storagemanager.R;
import ch.huber.storagemanager.database.models.Customer;
import ch.huber.storagemanager.helper.documents.DocumentsHelper;
import ch.huber.storagemanager.provider.CustomerProvider;

import java.io.FileDescriptor;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.supercsv.cellprocessor.constraint.NotNull;
import org.supercsv.cellprocessor.ift.CellProcessor;
import org.supercsv.io.CsvListWriter;
import org.supercsv.prefs.CsvPreference;

public class ExportCustomersCsv extends ExportCsv {

    public ExportCustomersCsv(Context context, Uri directoryUri){
        super(context, directoryUri);
    }

    public String startExport() throws Exception{
        // COLLATE NOCASE sorts company names without regard to case, so "acme" and "Acme" end up
        // next to each other.
        Cursor cursor = context.getContentResolver().query(CustomerProvider.CONTENT_URI,
                null, null, null, "company_name COLLATE NOCASE ASC");
        // With no customers the cursor is already after the last row, so the loop is skipped and
        // the file holds only the header.
        cursor.moveToFirst();

        ParcelFileDescriptor pfd = null;
        FileWriter fileWriter = null;
        CsvListWriter csvWriter = null;
        String filename = getExportFileName();

        try {

            DocumentFile file = DocumentsHelper.createDocument(context, directoryUri, filename);
            // Opens the new document for writing through a file descriptor, which the FileWriter
            // then wraps.
            pfd = context.getContentResolver().openFileDescriptor(file.getUri(), "w");
            FileDescriptor fd = pfd.getFileDescriptor();

            fileWriter = new FileWriter(fd);
            csvWriter = new CsvListWriter(fileWriter, CsvPreference.STANDARD_PREFERENCE);

            final CellProcessor[] processors = getProcessors();
            final String[] header = getHeaders();

            csvWriter.write(header);

            while(!cursor.isAfterLast()) {
                // NotNull on the customer number makes a row without a number throw. That aborts
                // the export and reaches the caller through the catch below.
                csvWriter.write(addCustomer(cursor), processors);
                cursor.moveToNext();
            }

            // Flushing here pushes the buffered text to the descriptor before the finally block
            // starts closing resources.
            csvWriter.flush();
            fileWriter.flush();
        }
        catch(Exception e){
            // Logs and rethrows, so the caller sees the failure. The partly written document is
            // not removed.
            e.printStackTrace();
            throw e;
        }
        finally {
            // Each close has its own try, so a failing close skips neither the other closes nor
            // the cursor close.
            try{
                if (pfd != null)
                    pfd.close();
            }catch (Exception ignored){}
            try{
                if (fileWriter != null)
                    fileWriter.close();
            }catch (Exception ignored){}
            try {
                if (csvWriter != null)
                    csvWriter.close();
            } catch (Exception ignored) {}
            cursor.close();
        }

        return filename;
    }

    private List<Object> addCustomer(Cursor cursor)
    {
        // Customer reads its fields from the cursor's current row.
        Customer customer = new Customer(cursor);

        // Flags become 1 or 0, so archive and discount-in-percent export as numbers. The order
        // here must match getHeaders and getProcessors.
        return Arrays.asList(customer.getCustomerNr(), customer.getCompanyName(), customer.getStreet(),
                customer.getZipCode(), customer.getCity(), customer.getCountry(), customer.getPhone1(),
                customer.getPhone2(), customer.getEmail(),customer.getTaxNr(), customer.getFiscalCode(),
                customer.getWebsite(), customer.getAdditionalText(), customer.getFax(), customer.isArchive() ? 1 : 0, customer.getAddressAddition(),
                customer.getDiscount(), customer.isDiscountInPercent() ? 1 : 0);
    }

    /**
     * The name is the localized customers string, then the current local time as 14 digits from
     * year to second, then ".csv".
     */
    private String getExportFileName(){
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
        Calendar cal = Calendar.getInstance();

        return context.getString(R.string.customers)
                + dateFormat.format(cal.getTime())
                + CSV_EXPRESSION;
    }

    private CellProcessor[] getProcessors() {

        // Optional lets a null cell through as an empty field, so only the customer number is
        // required.
        final CellProcessor[] processors = new CellProcessor[] {
                new NotNull(), // customerNr
                new org.supercsv.cellprocessor.Optional(), // companyName
                new org.supercsv.cellprocessor.Optional(), // street
                new org.supercsv.cellprocessor.Optional(), // zipCode
                new org.supercsv.cellprocessor.Optional(), // city
                new org.supercsv.cellprocessor.Optional(), // country
                new org.supercsv.cellprocessor.Optional(), // phone 1
                new org.supercsv.cellprocessor.Optional(), // phone 2
                new org.supercsv.cellprocessor.Optional(), // email
                new org.supercsv.cellprocessor.Optional(), // tax nr
                new org.supercsv.cellprocessor.Optional(), // fiscal code
                new org.supercsv.cellprocessor.Optional(), // website
                new org.supercsv.cellprocessor.Optional(), // additional text
                new org.supercsv.cellprocessor.Optional(), // fax
                new org.supercsv.cellprocessor.Optional(), // archive
                new org.supercsv.cellprocessor.Optional(), // address addition
                new org.supercsv.cellprocessor.Optional(), // discount
                new org.supercsv.cellprocessor.Optional()  // is in percent
        };

        return processors;
    }

    /**
     * Column titles come from string resources, so the header language follows the app's active
     * locale.
     */
    private String[] getHeaders(){
        return new String[]{
                context.getString(R.string.customer_nr),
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
                context.getString(R.string.address_addition),
                context.getString(R.string.discount),
                context.getString(R.string.discount_in_percent)
        };
    }
}
