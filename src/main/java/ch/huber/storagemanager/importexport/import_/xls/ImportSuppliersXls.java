/*
 * Reads suppliers from the first sheet of a .xls document and writes each data row into the
 * supplier table inside one database transaction. startImport rejects sheets whose header marks
 * customer or product data, then calls importSupplier for each row after the header.
 * importSupplier maps fixed columns onto a Supplier, reuses the id of an existing supplier with
 * the same number, validates the result and then updates or inserts it. The transaction is marked
 * successful only after every row is written, and the first failing row rethrows its exception.
 */
package ch.huber.storagemanager.importexport.import_.xls;

import android.content.Context;
import android.net.Uri;

import ch.huber.storagemanager.R;
import ch.huber.storagemanager.database.models.Supplier;
import ch.huber.storagemanager.helper.documents.DocumentsHelper;
import ch.huber.storagemanager.helper.tables.DBSupplier;

import java.io.InputStream;

import jxl.Sheet;
import jxl.Workbook;

/**
Imports Suppliers from a .xls file
 */
public class ImportSuppliersXls extends ImportXls {

    /**
     * Zero-based column indices of the supplier sheet; row 0 holds the headers, and the columns
     * from POS_FAX on are read through helpers with defaults.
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

    public ImportSuppliersXls(Context context, Uri uri) {
        super(context, uri);
    }

    /**
     * Returns the number of data rows written; a sheet with a header and 5 suppliers returns 5.
     * Any row that throws aborts the import, and the exception is logged and rethrown instead.
     */
    public int startImport() throws Exception {
        startDBTransaction();

        InputStream inputStream = null;
        Workbook workbook = null;
        int nrOfImportedSuppliers = 0;
        try {
            inputStream = DocumentsHelper.getInputStreamFromDocument(context, uri);
            workbook = Workbook.getWorkbook(inputStream, getWorkbookSettings());
            Sheet sheet = workbook.getSheet(0);
            validateFile(sheet);
            // Starts at 1 to skip the header row, which getRows also counts.
            for(int i = 1; i < sheet.getRows(); i++) {
                importSupplier(sheet, i);
                nrOfImportedSuppliers++;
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
        return nrOfImportedSuppliers;
    }

    /**
     * Looks only at header cell A1: the customer-number label or the title label means a customer
     * or product sheet was chosen, and nothing is imported.
     */
    private void validateFile(Sheet sheet) throws Exception {
        if(sheet.getCell(0, 0).getContents().contains(context.getString(R.string.customer_nr))) {
            throw new Exception(context.getString(R.string.wrong_data) + ": " + context.getString(R.string.customers_found));
        }
        if(sheet.getCell(0, 0).getContents().contains(context.getString(R.string.title))) {
            throw new Exception(context.getString(R.string.wrong_data) + ": " + context.getString(R.string.products_found));
        }
    }

    private void importSupplier(Sheet sheet, int row) throws Exception {
        Supplier newSupplier = new Supplier();
        // Long.parseLong throws on an empty or non-numeric number cell and aborts the whole
        // import; "0" parses but is rejected by validateValues.
        newSupplier.setSupplierNr(Long.parseLong(sheet.getCell(POS_NR, row).getContents()));
        newSupplier.setCompanyName(sheet.getCell(POS_NAME, row).getContents());
        newSupplier.setStreet(sheet.getCell(POS_STREET, row).getContents());
        newSupplier.setZipCode(sheet.getCell(POS_ZIP, row).getContents());
        newSupplier.setCity(sheet.getCell(POS_CITY, row).getContents());
        newSupplier.setCountry(sheet.getCell(POS_COUNTRY, row).getContents());
        newSupplier.setPhone1(sheet.getCell(POS_PHONE1, row).getContents());
        newSupplier.setPhone2(sheet.getCell(POS_PHONE2, row).getContents());
        newSupplier.setEmail(sheet.getCell(POS_EMAIL, row).getContents());
        newSupplier.setTaxNr(sheet.getCell(POS_TAXNR, row).getContents());
        newSupplier.setFiscalCode(sheet.getCell(POS_FISCALCODE, row).getContents());
        newSupplier.setWebsite(sheet.getCell(POS_WEBSITE, row).getContents());
        newSupplier.setAdditionalText(sheet.getCell(POS_ADDITIONALTEXT, row).getContents());
        // Trailing columns come from helpers that return a default on any exception, so a sheet
        // lacking them or holding unreadable values there still imports.
        newSupplier.setFax(getFaxFromXls(sheet, row));
        newSupplier.setArchive(getArchiveFromXls(sheet, row));
        newSupplier.setAddressAddition(getAddressAdditionFromXls(sheet, row));
        // Matching is by supplier number only; a row with an existing number overwrites that
        // supplier's fields instead of adding a second supplier.
        Supplier existingSupplier = getExistingMatchingSupplier(newSupplier);
        if(existingSupplier != null) {
            newSupplier.setId(existingSupplier.getId());
        }
        // Runs before the write, so an invalid row throws before this supplier reaches the
        // database.
        validateValues(newSupplier, row);
        if(newSupplier.getId() > 0) {
            DBSupplier.update(context, newSupplier);
        }else {
            DBSupplier.insert(context, newSupplier);
        }
    }


    private Supplier getExistingMatchingSupplier(Supplier supplierToImport) {
        return DBSupplier.querySingle(context, "supplier_number=?",
                new String[] {String.valueOf(supplierToImport.getSupplierNr())}, null);
    }

    private void validateValues(Supplier supplier, int row) throws Exception {
        if(supplier.getSupplierNr() <= 0) {
            throw new Exception(context.getString(R.string.number_is_required) + " (" +
                    context.getString(R.string.line_placeholder, String.valueOf(row + 1)) + ")");
        }
        if(supplier.getCompanyName().isEmpty()) {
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
            // Any positive integer marks the supplier archived: "1" gives true, while "0", empty
            // text or "1.0" leaves false.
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
}
