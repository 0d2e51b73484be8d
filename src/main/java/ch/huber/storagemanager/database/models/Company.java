/*
 * Holds the user's own company data and maps it to and from one database row. A new record starts
 * from the no-argument constructor with empty strings; an existing one comes from the cursor
 * constructor. getContentValues writes the same columns the cursor constructor reads, except _id,
 * so a read-modify-write keeps every column. getLogo turns the stored logo file name into a file
 * in the company image directory, if there is one.
 */
package ch.huber.storagemanager.database.models;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import ch.huber.storagemanager.filehandler.FileHandler;

import java.io.File;

/**
 * Maps the company row (the user's own company data) to fields and back.
 */
public class Company {
    /**
     * Row key; not written by getContentValues, so it never changes through an update built from
     * this object.
     */
    private long id;
    private String companyName;
    private String addressAddition;
    private String street;
    /**
     * Stored in the zip column.
     */
    private String zipCode;
    private String city;
    private String country;
    private String phone1;
    private String phone2;
    private String fax;
    private String email;
    /**
     * Stored in the tax_vat_mwst_nr column.
     */
    private String taxNr;
    private String fiscalCode;
    private String website;
    private String bankName;
    private String ibanCode;
    private String bicCode;
    /**
     * This field and the next three use camelCase column names, unlike the snake_case columns of
     * the other fields.
     */
    private String accountNumber;
    private String accountHolder;
    private String branchCode;
    private String reference;
    /**
     * A bare file name, not a path; getLogo joins it with the company image directory.
     */
    private String logoFileName;

    /**
     * id stays 0 until setId is called or the object is read from a cursor. Strings start empty,
     * not null.
     */
    public Company(){
        this.companyName = "";
        this.addressAddition = "";
        this.street = "";
        this.zipCode = "";
        this.city = "";
        this.country = "";
        this.phone1 = "";
        this.phone2 = "";
        this.fax = "";
        this.email = "";
        this.taxNr = "";
        this.fiscalCode = "";
        this.website = "";
        this.bankName = "";
        this.ibanCode = "";
        this.bicCode = "";
        this.accountNumber = "";
        this.accountHolder = "";
        this.branchCode = "";
        this.reference = "";
        this.logoFileName = "";
    }

    /**
     * The cursor must already be on a row and hold every column read here. NULL text columns come
     * back as null, unlike the empty strings of the default constructor.
     */
    public Company(Cursor cursor){
        // Columns are looked up by name, so the order of the query's columns does not matter, only
        // their names.
        this.id = cursor.getLong(cursor.getColumnIndex("_id"));
        this.companyName = cursor.getString(cursor.getColumnIndex("company_name"));
        this.addressAddition = cursor.getString(cursor.getColumnIndex("address_addition"));
        this.street = cursor.getString(cursor.getColumnIndex("street"));
        // The column is zip, not zipCode.
        this.zipCode = cursor.getString(cursor.getColumnIndex("zip"));
        this.city = cursor.getString(cursor.getColumnIndex("city"));
        this.country = cursor.getString(cursor.getColumnIndex("country"));
        this.phone1 = cursor.getString(cursor.getColumnIndex("phone1"));
        this.phone2 = cursor.getString(cursor.getColumnIndex("phone2"));
        this.fax = cursor.getString(cursor.getColumnIndex("fax"));
        this.email = cursor.getString(cursor.getColumnIndex("email"));
        // The column tax_vat_mwst_nr backs taxNr.
        this.taxNr = cursor.getString(cursor.getColumnIndex("tax_vat_mwst_nr"));
        this.fiscalCode = cursor.getString(cursor.getColumnIndex("fiscal_code"));
        this.website = cursor.getString(cursor.getColumnIndex("website"));
        this.bankName = cursor.getString(cursor.getColumnIndex("bank_name"));
        this.ibanCode = cursor.getString(cursor.getColumnIndex("iban_code"));
        this.bicCode = cursor.getString(cursor.getColumnIndex("bic_code"));
        // Mixed naming: these four columns are camelCase, so a query must select them with exactly
        // these names.
        this.accountNumber = cursor.getString(cursor.getColumnIndex("accountNumber"));
        this.accountHolder = cursor.getString(cursor.getColumnIndex("accountHolder"));
        this.branchCode = cursor.getString(cursor.getColumnIndex("branchCode"));
        this.reference = cursor.getString(cursor.getColumnIndex("reference"));
        // Read as plain text; whether the file exists is checked only in getLogo.
        this.logoFileName = cursor.getString(cursor.getColumnIndex("logo_file_name"));
    }

    /**
     * Leaves out _id, so the values can be used to insert a new row or to update one without
     * touching the key.
     */
    public ContentValues getContentValues(){
        // A null field is stored as a null value, so the column gets SQL NULL on insert or update.
        ContentValues cv = new ContentValues();

        cv.put("company_name", companyName);
        cv.put("address_addition", addressAddition);
        cv.put("street", street);
        // Field zipCode goes to the zip column, matching what the cursor constructor reads.
        cv.put("zip", zipCode);
        cv.put("city", city);
        cv.put("country", country);
        cv.put("phone1", phone1);
        cv.put("phone2", phone2);
        cv.put("fax", fax);
        cv.put("email", email);
        // Same column as the cursor constructor reads for taxNr.
        cv.put("tax_vat_mwst_nr", taxNr);
        cv.put("fiscal_code", fiscalCode);
        cv.put("website", website);
        cv.put("bank_name", bankName);
        cv.put("iban_code", ibanCode);
        cv.put("bic_code", bicCode);
        // The camelCase column names must match those read in the cursor constructor, or a value
        // would be lost on the way back.
        cv.put("accountNumber", accountNumber);
        cv.put("accountHolder", accountHolder);
        cv.put("branchCode", branchCode);
        cv.put("reference", reference);
        // Only the name is stored; the image itself stays in the company image directory.
        cv.put("logo_file_name", logoFileName);

        return cv;
    }

    public long getId() {
        return id;
    }

    /**
     * The only field outside getContentValues, so setting it changes nothing that is written.
     */
    public void setId(long id) {
        this.id = id;
    }

    public String getCompanyName() {
        return companyName;
    }

    public void setCompanyName(String companyName) {
        this.companyName = companyName;
    }

    public String getAddressAddition() {
        return addressAddition;
    }

    public void setAddressAddition(String addressAddition) {
        this.addressAddition = addressAddition;
    }

    public String getStreet() {
        return street;
    }

    public void setStreet(String street) {
        this.street = street;
    }

    public String getZipCode() {
        return zipCode;
    }

    public void setZipCode(String zipCode) {
        this.zipCode = zipCode;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getPhone1() {
        return phone1;
    }

    public void setPhone1(String phone1) {
        this.phone1 = phone1;
    }

    public String getPhone2() {
        return phone2;
    }

    public void setPhone2(String phone2) {
        this.phone2 = phone2;
    }

    public String getFax() {
        return fax;
    }

    public void setFax(String fax) {
        this.fax = fax;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getTaxNr() {
        return taxNr;
    }

    public void setTaxNr(String taxNr) {
        this.taxNr = taxNr;
    }

    public String getFiscalCode() {
        return fiscalCode;
    }

    public void setFiscalCode(String fiscalCode) {
        this.fiscalCode = fiscalCode;
    }

    public String getWebsite() {
        return website;
    }

    public void setWebsite(String website) {
        this.website = website;
    }

    public String getBankName() {
        return bankName;
    }

    public void setBankName(String bankName) {
        this.bankName = bankName;
    }

    public String getIbanCode() {
        return ibanCode;
    }

    public void setIbanCode(String ibanCode) {
        this.ibanCode = ibanCode;
    }

    public String getBicCode() {
        return bicCode;
    }

    public void setBicCode(String bicCode) {
        this.bicCode = bicCode;
    }

    public String getAccountNumber() {
        return accountNumber;
    }

    public void setAccountNumber(String accountNumber) {
        this.accountNumber = accountNumber;
    }

    public String getAccountHolder() {
        return accountHolder;
    }

    public void setAccountHolder(String accountHolder) {
        this.accountHolder = accountHolder;
    }

    public String getBranchCode() {
        return branchCode;
    }

    public void setBranchCode(String branchCode) {
        this.branchCode = branchCode;
    }

    public String getReference() {
        return reference;
    }

    public void setReference(String reference) {
        this.reference = reference;
    }

    public String getLogoFileName() {
        return logoFileName;
    }

    /**
     * Null or empty makes getLogo return null.
     */
    public void setLogoFileName(String logoFileName) {
        this.logoFileName = logoFileName;
    }

    /**
     * Returns the logo file in the company image directory only if the directory is available, the
     * name is non-empty and the file exists on disk. Otherwise it returns null.
     */
    public File getLogo(Context context) {
        File dir = FileHandler.getCompanyImageDirectory(context);
        // The null check covers objects read from a cursor, where a NULL column gives null instead
        // of "".
        if ((dir != null) && (logoFileName != null) && (!logoFileName.isEmpty())) {
            File file = new File(dir, logoFileName);
            // Checked on each call, so a file deleted from disk gives null even while the name is
            // still set.
            if (file.exists())
                return file;
        }
        return null;
    }
}
