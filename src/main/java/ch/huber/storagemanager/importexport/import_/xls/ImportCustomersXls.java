/*
 * Reads customers from the first sheet of a .xls document and writes each data row into the
 * customer table inside one database transaction. startImport opens the document through
 * DocumentsHelper, parses it with jxl, rejects sheets whose header cell marks supplier or product
 * data, and then calls importCustomer for each row after the header. importCustomer maps fixed
 * column positions onto a Customer, looks for an existing customer with the same number, validates
 * the result and then updates or inserts it. The transaction is marked successful only after every
 * row has been written; the first failing row ends the import with its exception.
 */
package ch.huber.storagemanager.importexport.import_.xls;

import android.content.Context;
import android.net.Uri;

import ch.huber.storagemanager.R;
import ch.huber.storagemanager.database.models.Customer;
import ch.huber.storagemanager.helper.documents.DocumentsHelper;
import ch.huber.storagemanager.helper.formats.FormatHelper;
import ch.huber.storagemanager.helper.tables.DBCustomer;

import java.io.InputStream;

import jxl.Sheet;
import jxl.Workbook;

/**
 * Imports Customers from a .xls file
 */
public class ImportCustomersXls extends ImportXls {

    /**
     * Zero-based column indices of the customer sheet; row 0 holds the headers, and the columns
     * from POS_FAX on are read through helpers that supply defaults.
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


    public ImportCustomersXls(Context context, Uri uri) {
        super(context, uri);
    }

    /**
     * Returns the number of data rows written; a sheet with 4 rows (header plus 3 customers)
     * returns 3. When any row throws, the exception is logged and rethrown, so no count is
     * returned.
     */
    public int startImport() throws Exception {
        // Started before the try so that the endDBTransaction in the finally block pairs with it
        // on every exit from the try.
        startDBTransaction();

        InputStream inputStream = null;
        Workbook workbook = null;
        int nrOfImportedCustomers = 0;
        try {
            inputStream = DocumentsHelper.getInputStreamFromDocument(context, uri);
            workbook = Workbook.getWorkbook(inputStream, getWorkbookSettings());
            Sheet sheet = workbook.getSheet(0);
            validateFile(sheet);
            // Starts at 1 to skip the header row, which getRows also counts.
            for(int i = 1; i < sheet.getRows(); i++) {
                importCustomer(sheet, i);
                nrOfImportedCustomers++;
            }
            // Reached only when the header check and every row passed without an exception.
            setDBTransactionSuccessful();
        }catch (Exception e) {
            e.printStackTrace();
            throw e;
        }finally {
            // Close failures are swallowed, including the null stream or workbook left when
            // opening failed, so endDBTransaction is still reached.
            try {
                inputStream.close();
            }catch (Exception e) {
                //ignore
            }
            try {
                workbook.close();
            }catch (Exception e) {
                //ignore
            }
            endDBTransaction();
        }
        return nrOfImportedCustomers;
    }

    /**
     * Looks only at header cell A1: a header containing the supplier-number label or the title
     * label means a supplier or product sheet was chosen, and the import stops before any row is
     * written.
     */
    private void validateFile(Sheet sheet) throws Exception {
        if(sheet.getCell(0, 0).getContents().contains(context.getString(R.string.supplier_nr))) {
            throw new Exception(context.getString(R.string.wrong_data) + ": " + context.getString(R.string.suppliers_found));
        }
        if(sheet.getCell(0, 0).getContents().contains(context.getString(R.string.title))) {
            throw new Exception(context.getString(R.string.wrong_data) + ": " + context.getString(R.string.products_found));
        }
    }

    private void importCustomer(Sheet sheet, int row) throws Exception {
        Customer newCustomer = new Customer();
        // Long.parseLong throws on an empty or non-numeric number cell, which aborts the whole
        // import; a value like "0" parses and is rejected later by validateValues.
        newCustomer.setCustomerNr(Long.parseLong(sheet.getCell(POS_NR, row).getContents()));
        newCustomer.setCompanyName(sheet.getCell(POS_NAME, row).getContents());
        newCustomer.setStreet(sheet.getCell(POS_STREET, row).getContents());
        newCustomer.setZipCode(sheet.getCell(POS_ZIP, row).getContents());
        newCustomer.setCity(sheet.getCell(POS_CITY, row).getContents());
        newCustomer.setCountry(sheet.getCell(POS_COUNTRY, row).getContents());
        newCustomer.setPhone1(sheet.getCell(POS_PHONE1, row).getContents());
        newCustomer.setPhone2(sheet.getCell(POS_PHONE2, row).getContents());
        newCustomer.setEmail(sheet.getCell(POS_EMAIL, row).getContents());
        newCustomer.setTaxNr(sheet.getCell(POS_TAXNR, row).getContents());
        newCustomer.setFiscalCode(sheet.getCell(POS_FISCALCODE, row).getContents());
        newCustomer.setWebsite(sheet.getCell(POS_WEBSITE, row).getContents());
        newCustomer.setAdditionalText(sheet.getCell(POS_ADDITIONALTEXT, row).getContents());
        // Trailing columns use helpers that return a default on any exception, so a sheet lacking
        // these columns or holding unparsable values there still imports.
        newCustomer.setFax(getFaxFromXls(sheet, row));
        newCustomer.setArchive(getArchiveFromXls(sheet, row));
        newCustomer.setAddressAddition(getAddressAdditionFromXls(sheet, row));
        newCustomer.setDiscount(getDiscountFromXls(sheet, row));
        newCustomer.setDiscountInPercent(getDiscountInPercentFromXls(sheet, row));
        // Matching is by customer number only, so a row whose number already exists overwrites
        // that customer's fields instead of adding a second customer.
        Customer existingCustomer = getExistingMatchingCustomer(newCustomer);
        if(existingCustomer != null) {
            newCustomer.setId(existingCustomer.getId());
        }
        // Runs after matching and before the write, so an invalid row throws before this customer
        // reaches the database.
        validateValues(newCustomer, row);
        if(newCustomer.getId() > 0) {
            DBCustomer.update(context, newCustomer);
        }else {
            DBCustomer.insert(context, newCustomer);
        }
    }

    private Customer getExistingMatchingCustomer(Customer customerToImport) {
        return DBCustomer.querySingle(context, "customer_number=?",
                new String[] {String.valueOf(customerToImport.getCustomerNr())}, null);
    }

    private void validateValues(Customer customer, int row) throws Exception {
        if(customer.getCustomerNr() <= 0) {
            throw new Exception(context.getString(R.string.number_is_required) + " (" +
                    context.getString(R.string.line_placeholder, String.valueOf(row + 1)) + ")");
        }
        if(customer.getCompanyName().isEmpty()) {
            throw new Exception(context.getString(R.string.company_name_is_required) + " (" +
                    context.getString(R.string.line_placeholder, String.valueOf(row + 1)) + ")");
        }
    }

    private String getFaxFromXls(Sheet sheet, int row) {
        String fax = "";
        try {
            fax = sheet.getCell(POS_FAX, row).getContents();
        }catch (Exception e) {
            //ignore
        }
        return fax;
    }

    private boolean getArchiveFromXls(Sheet sheet, int row) {
        boolean archive = false;
        try {
            // Any positive integer marks the customer archived: "1" gives true, while "0", empty
            // text or "1.0" fails the check or the parse and leaves false.
            int archiveNr = Integer.parseInt(sheet.getCell(POS_ARCHIVE, row).getContents());
            if(archiveNr > 0)
                archive = true;
        }catch (Exception e) {
            //ignore
        }
        return archive;
    }

    private String getAddressAdditionFromXls(Sheet sheet, int row) {
        String addressAddition = "";
        try {
            addressAddition = sheet.getCell(POS_ADDRESSADDITION, row).getContents();
        }catch (Exception e) {
            //ignore
        }
        return addressAddition;
    }

    private float getDiscountFromXls(Sheet sheet, int row) {
        float discount = 0;
        try {
            // Falls back to 0 when the cell cannot be read or FormatHelper.parseFloat throws.
            discount = FormatHelper.parseFloat(sheet.getCell(POS_DISCOUNT, row).getContents());
        }catch (Exception e) {
            //ignore
        }
        return discount;
    }

    private boolean getDiscountInPercentFromXls(Sheet sheet, int row) {
        boolean discountInPercent = false;
        try {
            // Same rule as the archive flag: a positive integer means the discount is a
            // percentage, anything else leaves false.
            int percent = Integer.parseInt(sheet.getCell(POS_DISCOUNTINPERCENT, row).getContents());
            if(percent > 0)
                discountInPercent = true;
        }catch (Exception e){
            //ignore
        }
        return discountInPercent;
    }
}
