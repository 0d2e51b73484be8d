/*
 * Reads customers from a CSV document, skips its header row, and inserts or updates each customer
 * inside one database transaction, returning the number of rows imported. startImport opens the
 * file and loops over the rows. For each row, importCustomer reads every column through its
 * getter, reuses the id of a customer with the same number, checks the company name and writes the
 * record. Columns 0 to 11 raise a localized error naming the line when the row is too short, which
 * rolls back the whole import; later columns fall back to empty, false or 0.
 */
package ch.huber.storagemanager.importexport.import_.csv;

import android.content.Context;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import ch.huber.storagemanager.R;
import ch.huber.storagemanager.database.models.Customer;
import ch.huber.storagemanager.helper.formats.FormatHelper;
import ch.huber.storagemanager.helper.tables.DBCustomer;

import java.io.FileReader;
import java.util.List;

import org.supercsv.io.CsvListReader;
import org.supercsv.prefs.CsvPreference;

public class ImportCustomersCsv extends ImportCsv {

    /**
     * Zero-based column positions in a CSV row. A row needs at least columns 0 to 11 to pass the
     * strict getters, while columns 12 to 17 may be missing.
     */
    private static final int POS_NR = 0;
    private static final int POS_NAME = 1;
    private static final int POS_STREET = 2;
    private static final int POS_ZIP = 3;
    private static final int POS_CITY = 4;
    private static final int POS_COUNTRY = 5;
    private static final int POS_PHONE1 = 6;
    private static final int POS_PHONE2 = 7;
    private static final int POS_EMAIL = 8;
    private static final int POS_TAXNR = 9;
    private static final int POS_FISCALCODE = 10;
    private static final int POS_WEBSITE = 11;
    private static final int POS_ADDITIONALTEXT = 12;
    private static final int POS_FAX = 13;
    private static final int POS_ARCHIVE = 14;
    private static final int POS_ADDRESSADDITION = 15;
    private static final int POS_DISCOUNT = 16;
    private static final int POS_DISCOUNTINPERCENT = 17;
    /**
     * The current row: set by the read loop in startImport and read by every getter; it becomes
     * null after the last row.
     */
    private List<String> customerCsv;


    public ImportCustomersCsv(Context context, Uri uri) {
        super(uri, context);
    }

    public int startImport() throws Exception {
        int result = 0;
        ParcelFileDescriptor pfd = null;
        FileReader fileReader = null;

        // The transaction starts before the file is opened, so endDBTransaction in finally always
        // has a transaction to end, even if opening the file fails.
        startDBTransaction();
        try {
            pfd = context.getContentResolver().openFileDescriptor(uri, "r");
            // FileReader reads straight from the descriptor and decodes with the platform default
            // charset.
            fileReader = new FileReader(pfd.getFileDescriptor());
            reader = new CsvListReader(fileReader, CsvPreference.STANDARD_PREFERENCE);
            // getHeader(true) consumes the first line as the header so it is not imported. An
            // empty file makes read() return null at once, and the method returns 0.
            reader.getHeader(true);
            // The count grows only after importCustomer returns, so result counts completed rows
            // only.
            while ((customerCsv = reader.read()) != null) {
                importCustomer();
                result++;
            }

            // This is reached only when every row imported. Any exception skips it, so
            // endDBTransaction rolls back all rows, not just the failing one.
            setDBTransactionSuccessful();
            return result;
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            // The reader is closed before the descriptor it reads from. Each close has its own
            // try, so one failure neither blocks the other nor hides the original exception.
            try { if (fileReader != null) { fileReader.close(); } } catch (Exception ignored) {}
            try { if (pfd != null) { pfd.close(); } } catch (Exception ignored) {}

            // Ending the transaction last, after the file is closed, commits or rolls back however
            // the try block exits.
            endDBTransaction();
        }
    }

    /**
     * Builds a Customer from the current row in column order; an exception from a strict getter
     * stops the row before the database is touched. If a customer with the same number exists, its
     * id is copied, which makes the id check choose update over insert.
     */
    private void importCustomer() throws Exception {
        Customer customer = new Customer();
        customer.setCustomerNr(getNrFromCsv());
        customer.setCompanyName(getNameFromCsv());
        customer.setStreet(getStreetFromCsv());
        customer.setZipCode(getZipFromCsv());
        customer.setCity(getCityFromCsv());
        customer.setCountry(getCountryFromCsv());
        customer.setPhone1(getPhone1FromCsv());
        customer.setPhone2(getPhone2FromCsv());
        customer.setEmail(getEmailFromCsv());
        customer.setTaxNr(getTaxNrFromCsv());
        customer.setFiscalCode(getFiscalCodeFromCsv());
        customer.setWebsite(getWebsiteFromCsv());
        customer.setAdditionalText(getAdditionalTextFromCsv());
        customer.setFax(getFaxFromCsv());
        customer.setArchive(getArchiveFromCsv());
        customer.setAddressAddition(getAddressAdditionFromCsv());
        customer.setDiscount(getDiscountFromCsv());
        customer.setDiscountInPercent(getDiscountInPercentFromCsv());


        Customer existingCustomer = getExistingMatchingCustomer(customer);
        if (existingCustomer != null) { customer.setId(existingCustomer.getId()); }

        // Validation runs after the lookup but before the write. An empty company name therefore
        // fails the row, and with it the whole transaction, even when the row would update an
        // existing customer.
        validateValues(customer);
        if (customer.getId() > 0) {
            DBCustomer.update(context, customer);
        } else {
            DBCustomer.insert(context, customer);
        }
    }

    /**
     * Matches on the customer_number column alone and passes the parsed number as a bound
     * selection argument.
     */
    private Customer getExistingMatchingCustomer(Customer customer) {
        return DBCustomer.querySingle(context, "customer_number=?", new String[] { String.valueOf(customer.getCustomerNr()) }, null);
    }

    private void validateValues(Customer customer) throws Exception {
        // Both a null name and an empty name fail here. The message carries reader.getLineNumber()
        // so the user can locate the row.
        if (customer.getCompanyName() == null || customer.getCompanyName().isEmpty()) { throw new Exception(context.getString(R.string.company_name_cannot_be_empty_line_value, String.valueOf(reader.getLineNumber()))); }
    }

    /**
     * Parses column 0 as a long. A missing column, a null cell or text such as 12a all end in the
     * invalid customer number error.
     */
    private long getNrFromCsv() throws Exception {
        long result;
        try {
            result = Long.parseLong(customerCsv.get(POS_NR));
        } catch (Exception e) {
            throw new Exception(context.getString(R.string.invalid_customer_nr_line_value, String.valueOf(reader.getLineNumber())));
        }
        return result;
    }

    /**
     * Unlike the other text getters, this one does not turn null into an empty string; a null name
     * passes through so validateValues can report it.
     */
    private String getNameFromCsv() throws Exception {
        String result;
        try {
            result = customerCsv.get(POS_NAME);
        } catch (Exception e) {
            throw new Exception(context.getString(R.string.invalid_company_name_line_value, String.valueOf(reader.getLineNumber())));
        }
        return result;
    }

    /**
     * A null cell becomes an empty string, and only a row too short to have this column raises the
     * error. The getters down to the website column follow the same pattern.
     */
    private String getStreetFromCsv() throws Exception {
        String result;
        try {
            result = customerCsv.get(POS_STREET) != null ? customerCsv.get(POS_STREET) : "";
        } catch (Exception e) {
            throw new Exception(context.getString(R.string.invalid_street_line_value, String.valueOf(reader.getLineNumber())));
        }
        return result;
    }

    private String getZipFromCsv() throws Exception {
        String result;
        try {
            result = customerCsv.get(POS_ZIP) != null ? customerCsv.get(POS_ZIP) : "";
        } catch (Exception e) {
            throw new Exception(context.getString(R.string.invalid_zip_code_line_value, String.valueOf(reader.getLineNumber())));
        }
        return result;
    }

    private String getCityFromCsv() throws Exception {
        String result;
        try {
            result = customerCsv.get(POS_CITY) != null ? customerCsv.get(POS_CITY) : "";
        } catch (Exception e) {
            throw new Exception(context.getString(R.string.invalid_city_line_value, String.valueOf(reader.getLineNumber())));
        }
        return result;
    }

    private String getCountryFromCsv() throws Exception {
        String result;
        try {
            result = customerCsv.get(POS_COUNTRY) != null ? customerCsv.get(POS_COUNTRY) : "";
        } catch (Exception e) {
            throw new Exception(context.getString(R.string.invalid_country_line_value, String.valueOf(reader.getLineNumber())));
        }
        return result;
    }

    private String getPhone1FromCsv() throws Exception {
        String result;
        try {
            result = customerCsv.get(POS_PHONE1) != null ? customerCsv.get(POS_PHONE1) : "";
        } catch (Exception e) {
            throw new Exception(context.getString(R.string.invalid_phone1_line_value, String.valueOf(reader.getLineNumber())));
        }
        return result;
    }

    private String getPhone2FromCsv() throws Exception {
        String result;
        try {
            result = customerCsv.get(POS_PHONE2) != null ? customerCsv.get(POS_PHONE2) : "";
        } catch (Exception e) {
            throw new Exception(context.getString(R.string.invalid_phone2_line_value, String.valueOf(reader.getLineNumber())));
        }
        return result;
    }

    private String getEmailFromCsv() throws Exception {
        String result;
        try {
            result = customerCsv.get(POS_EMAIL) != null ? customerCsv.get(POS_EMAIL) : "";
        } catch (Exception e) {
            throw new Exception(context.getString(R.string.invalid_email_line_value, String.valueOf(reader.getLineNumber())));
        }
        return result;
    }

    private String getTaxNrFromCsv() throws Exception {
        String result;
        try {
            result = customerCsv.get(POS_TAXNR) != null ? customerCsv.get(POS_TAXNR) : "";
        } catch (Exception e) {
            throw new Exception(context.getString(R.string.invalid_tax_nr_line_value, String.valueOf(reader.getLineNumber())));
        }
        return result;
    }

    private String getFiscalCodeFromCsv() throws Exception {
        String result;
        try {
            result = customerCsv.get(POS_FISCALCODE) != null ? customerCsv.get(POS_FISCALCODE) : "";
        } catch (Exception e) {
            throw new Exception(context.getString(R.string.invalid_fiscal_code_line_value, String.valueOf(reader.getLineNumber())));
        }
        return result;
    }

    private String getWebsiteFromCsv() throws Exception {
        String result;
        try {
            result = customerCsv.get(POS_WEBSITE) != null ? customerCsv.get(POS_WEBSITE) : "";
        } catch (Exception e) {
            throw new Exception(context.getString(R.string.invalid_website_line_value, String.valueOf(reader.getLineNumber())));
        }
        return result;
    }

    /**
     * From here on the getters are lenient: a missing column or a parse failure leaves the
     * default, so rows with only the first 12 columns still import.
     */
    private String getAdditionalTextFromCsv() {
        String result = "";
        try {
            result = customerCsv.get(POS_ADDITIONALTEXT) != null ? customerCsv.get(POS_ADDITIONALTEXT) : "";
        } catch (Exception e) { }
        return result;
    }

    private String getFaxFromCsv() {
        String result = "";
        try {
            result = customerCsv.get(POS_FAX) != null ? customerCsv.get(POS_FAX) : "";
        } catch (Exception e) { }
        return result;
    }

    private boolean getArchiveFromCsv() {
        boolean result = false;
        try {
            // The export writes 1 or 0: only an integer above 0 gives true, text gives false.
            result = customerCsv.get(POS_ARCHIVE) != null ? Integer.parseInt(customerCsv.get(POS_ARCHIVE)) > 0 : false;
        } catch (Exception e) { }
        return result;
    }

    private String getAddressAdditionFromCsv() {
        String result = "";
        try {
            result = customerCsv.get(POS_ADDRESSADDITION) != null ? customerCsv.get(POS_ADDRESSADDITION) : "";
        } catch (Exception e) { }
        return result;
    }

    /**
     * Parses the discount through FormatHelper.parseFloat; a null cell or any exception from
     * parsing gives 0.
     */
    private float getDiscountFromCsv() {
        float result = 0f;
        try {
            result = customerCsv.get(POS_DISCOUNT) != null ? FormatHelper.parseFloat(customerCsv.get(POS_DISCOUNT)) : 0f;
        } catch (Exception e) { }
        return result;
    }

    /**
     * Follows the same integer rule as the archive flag. A value of 1 or more marks the discount
     * as a percentage, while 0, negative numbers, empty cells or text such as true give false.
     */
    private boolean getDiscountInPercentFromCsv() {
        boolean result = false;
        try {
            result = customerCsv.get(POS_DISCOUNTINPERCENT) != null ? Integer.parseInt(customerCsv.get(POS_DISCOUNTINPERCENT)) > 0 : false;
        } catch (Exception e) { }
        return result;
    }
}
