/*
 * Reads a supplier CSV through a content URI and inserts or updates one supplier per data row,
 * with one database transaction opened before the file is read and ended after it. startImport
 * skips the header, puts each row into supplierCsv and calls importSupplier. importSupplier fills
 * a Supplier from fixed column indexes, matches an existing supplier by supplier number, checks
 * the company name, and then updates or inserts. The first row that fails is rethrown with a
 * localized message holding the reader's line number, so the transaction is not marked successful.
 */
package ch.huber.storagemanager.importexport.import_.csv;

import android.content.Context;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import ch.huber.storagemanager.R;
import ch.huber.storagemanager.database.models.Supplier;
import ch.huber.storagemanager.helper.tables.DBSupplier;

import java.io.FileDescriptor;
import java.io.FileReader;
import java.util.List;

import org.supercsv.io.CsvListReader;
import org.supercsv.prefs.CsvPreference;

public class ImportSuppliersCsv extends ImportCsv {
    /**
     * Holds the current row. The loop in startImport sets it right before each importSupplier
     * call, and every getter reads from it.
     */
    private List<String> supplierCsv;

    public ImportSuppliersCsv(Context context, Uri uri) {
        super(uri, context);
    }

    /**
     * Zero-based column indexes. The getters for columns up to POS_WEBSITE throw on a row too
     * short to hold their column. From POS_ADDITIONALTEXT on, a missing column gives a default, so
     * a row of 12 cells imports.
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

    /**
     * Returns the number of imported rows. Any row error is rethrown, so a count is only returned
     * when every row succeeded.
     */
    public int startImport() throws Exception {
        int countSuccess = 0;

        startDBTransaction();
        ParcelFileDescriptor pfd = null;
        FileReader fileReader = null;
        try {
            pfd = context.getContentResolver().openFileDescriptor(uri, "r");
            FileDescriptor fd = pfd.getFileDescriptor();
            fileReader = new FileReader(fd);
            reader = new CsvListReader(fileReader, CsvPreference.STANDARD_PREFERENCE);
            reader.getHeader(true); //skip headline

            //import suppliers
            while ((supplierCsv = reader.read()) != null) {
                importSupplier();
                countSuccess++;
            }

            setDBTransactionSuccessful();

        } catch (Exception e) {
            e.printStackTrace();
            throw e; //pass exception on
        } finally {
            // Each close has its own try block, so a null reader or descriptor left by a failed
            // open does not stop endDBTransaction from running.
            try {
                fileReader.close();
            } catch (Exception e) {
            }
            try {
                pfd.close();
            } catch (Exception e) {
            }
            endDBTransaction();
        }
        return countSuccess;
    }

    /**
     * A new supplier is inserted without being read back, because nothing after the save needs its
     * id.
     */
    private void importSupplier() throws Exception {

        Supplier supplier = new Supplier();

        supplier.setSupplierNr(getNrFromCsv());
        supplier.setCompanyName(getNameFromCsv());
        supplier.setStreet(getStreetFromCsv());
        supplier.setZipCode(getZipFromCsv());
        supplier.setCity(getCityFromCsv());
        supplier.setCountry(getCountryFromCsv());
        supplier.setPhone1(getPhone1FromCsv());
        supplier.setPhone2(getPhone2FromCsv());
        supplier.setEmail(getEmailFromCsv());
        supplier.setTaxNr(getTaxNrFromCsv());
        supplier.setFiscalCode(getFiscalCodeFromCsv());
        supplier.setWebsite(getWebsiteFromCsv());
        supplier.setAdditionalText(getAdditionalTextFromCsv());
        supplier.setFax(getFaxFromCsv());
        supplier.setArchive(getArchiveFromCsv());
        supplier.setAddressAddition(getAddressAdditionFromCsv());

        // Matching uses the supplier number only. A row with the number of an existing supplier
        // overwrites all of that supplier's fields, and text cells that are null are written as
        // empty strings.
        Supplier existingSupplier = getExistingMatchingSupplier(supplier);
        if (existingSupplier != null) {
            supplier.setId(existingSupplier.getId());
        }
        validateValues(supplier);

        if (supplier.getId() > 0) {
            DBSupplier.update(context, supplier);
        } else {
            DBSupplier.insert(context, supplier);
        }
    }

    /**
     * The parsed number is turned back into text for the query. For example, a cell of 0042 is
     * parsed to 42 and queried with the string 42.
     */
    private Supplier getExistingMatchingSupplier(Supplier supplier) {
        return DBSupplier.querySingle(context, "supplier_number=?", new String[]{String.valueOf(supplier.getSupplierNr())}, null);
    }

    /**
     * Only the company name is required. A null name from getNameFromCsv also fails here.
     */
    private void validateValues(Supplier supplier) throws Exception {
		if (supplier.getCompanyName() == null || supplier.getCompanyName().isEmpty()) {
			throw new Exception(context.getString(R.string.company_name_cannot_be_empty_line_value,
					String.valueOf(reader.getLineNumber())
			));
		}
    }

    /**
     * The number is mandatory. A null cell, text, or a value outside the long range makes
     * parseLong throw, and each case is reported as an invalid supplier number.
     */
    private long getNrFromCsv() throws Exception {
        try {
            return Long.parseLong(supplierCsv.get(POS_NR));
        } catch (Exception e) {
            throw new Exception(context.getString(R.string.invalid_supplier_nr_line_value,
                    String.valueOf(reader.getLineNumber())));
        }
    }

    /**
     * Returns the cell unchanged, possibly null, and leaves the empty check to validateValues.
     */
    private String getNameFromCsv() throws Exception {
        try {
            return supplierCsv.get(POS_NAME);
        } catch (Exception e) {
            throw new Exception(context.getString(R.string.invalid_company_name_line_value,
                    String.valueOf(reader.getLineNumber())));
        }
    }

    /**
     * This getter and the text getters up to website turn a null cell into an empty string. A
     * missing column becomes an exception that names the field and the line.
     */
    private String getStreetFromCsv() throws Exception {
        try {
            return (supplierCsv.get(POS_STREET) != null) ? supplierCsv.get(POS_STREET) : "";
        } catch (Exception e) {
            throw new Exception(context.getString(R.string.invalid_street_line_value,
                    String.valueOf(reader.getLineNumber())));
        }
    }

    private String getZipFromCsv() throws Exception {
        try {
            return (supplierCsv.get(POS_ZIP) != null) ? supplierCsv.get(POS_ZIP) : "";
        } catch (Exception e) {
            throw new Exception(context.getString(R.string.invalid_zip_code_line_value,
                    String.valueOf(reader.getLineNumber())));
        }
    }

    private String getCityFromCsv() throws Exception {
        try {
            return (supplierCsv.get(POS_CITY) != null) ? supplierCsv.get(POS_CITY) : "";
        } catch (Exception e) {
            throw new Exception(context.getString(R.string.invalid_city_line_value,
                    String.valueOf(reader.getLineNumber())));
        }
    }

    private String getCountryFromCsv() throws Exception {
        try {
            return (supplierCsv.get(POS_COUNTRY) != null) ? supplierCsv.get(POS_COUNTRY) : "";
        } catch (Exception e) {
            throw new Exception(context.getString(R.string.invalid_country_line_value,
                    String.valueOf(reader.getLineNumber())));
        }
    }

    private String getPhone1FromCsv() throws Exception {
        try {
            return (supplierCsv.get(POS_PHONE1) != null) ? supplierCsv.get(POS_PHONE1) : "";
        } catch (Exception e) {
            throw new Exception(context.getString(R.string.invalid_phone1_line_value,
                    String.valueOf(reader.getLineNumber())));
        }
    }

    private String getPhone2FromCsv() throws Exception {
        try {
            return (supplierCsv.get(POS_PHONE2) != null) ? supplierCsv.get(POS_PHONE2) : "";
        } catch (Exception e) {
            throw new Exception(context.getString(R.string.invalid_phone2_line_value,
                    String.valueOf(reader.getLineNumber())));
        }
    }

    private String getEmailFromCsv() throws Exception {
        try {
            return (supplierCsv.get(POS_EMAIL) != null) ? supplierCsv.get(POS_EMAIL) : "";
        } catch (Exception e) {
            throw new Exception(context.getString(R.string.invalid_email_line_value,
                    String.valueOf(reader.getLineNumber())));
        }
    }

    private String getTaxNrFromCsv() throws Exception {
        try {
            return (supplierCsv.get(POS_TAXNR) != null) ? supplierCsv.get(POS_TAXNR) : "";
        } catch (Exception e) {
            throw new Exception(context.getString(R.string.invalid_tax_nr_line_value,
                    String.valueOf(reader.getLineNumber())));
        }
    }

    private String getFiscalCodeFromCsv() throws Exception {
        try {
            return (supplierCsv.get(POS_FISCALCODE) != null) ? supplierCsv.get(POS_FISCALCODE) : "";
        } catch (Exception e) {
            throw new Exception(context.getString(R.string.invalid_fiscal_code_line_value,
                    String.valueOf(reader.getLineNumber())));
        }
    }

    private String getWebsiteFromCsv() throws Exception {
        try {
            return (supplierCsv.get(POS_WEBSITE) != null) ? supplierCsv.get(POS_WEBSITE) : "";
        } catch (Exception e) {
            throw new Exception(context.getString(R.string.invalid_website_line_value,
                    String.valueOf(reader.getLineNumber())));
        }
    }

    /**
     * From here on the getters never throw: a null cell, a missing column or any error gives the
     * default.
     */
    private String getAdditionalTextFromCsv() {
        String additionalText = "";
        try {
            if (supplierCsv.get(POS_ADDITIONALTEXT) != null) {
                additionalText = supplierCsv.get(POS_ADDITIONALTEXT);
            }
        } catch (Exception e) {
        }
        return additionalText;
    }

    private String getFaxFromCsv() {
        String fax = "";
        try {
            if (supplierCsv.get(POS_FAX) != null) {
                fax = supplierCsv.get(POS_FAX);
            }
        } catch (Exception e) {

        }
        return fax;
    }

    /**
     * A missing column also gives false.
     */
    private boolean getArchiveFromCsv() {
        boolean archive = false;
        try {
            if (supplierCsv.get(POS_ARCHIVE) != null) {
                // The export writes 1 or 0: only an integer above 0 gives true, text gives false.
                archive = Integer.parseInt(supplierCsv.get(POS_ARCHIVE)) > 0;
            }
        } catch (Exception e) {

        }
        return archive;
    }

    private String getAddressAdditionFromCsv() {
        String addressAddition = "";
        try {
            if (supplierCsv.get(POS_ADDRESSADDITION) != null) {
                addressAddition = supplierCsv.get(POS_ADDRESSADDITION);
            }
        } catch (Exception e) {
        }
        return addressAddition;
    }

}
