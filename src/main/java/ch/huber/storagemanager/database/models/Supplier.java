/*
 * Holds one supplier row as plain fields and converts it both ways: the cursor constructor reads a
 * row and getContentValues writes the same columns back, minus _id. Several fields differ from
 * their column names (supplierNr is supplier_number, zipCode is zip, taxNr is tax_vat_mwst_nr), so
 * renaming a column means changing both the cursor constructor and getContentValues. The archive
 * flag is a boolean here and an integer column in the row. Objects share no state; each is a
 * standalone copy of one row.
 */
package ch.huber.storagemanager.database.models;

import android.content.ContentValues;
import android.database.Cursor;

/**
 * Maps one supplier row to fields and back. supplier_number is the number shown to the user;
 * _id is the key the other tables refer to.
 */
public class Supplier {
    /**
     * Never written by getContentValues, so changing it on an object does not move or rekey the
     * row; it only matters to whoever uses it to address the row afterwards.
     */
    private long id;
    private long supplierNr;
    private String companyName;
    private String addressAddition;
    private String street;
    private String zipCode;
    /**
     * Kept as text rather than a number so leading zeros survive, e.g. "0123" stays "0123".
     */
    private String city;
    private String country;
    private String phone1;
    private String phone2;
    private String fax;
    private String email;
    private String taxNr;
    private String fiscalCode;
    private String website;
    private String additionalText;
    /**
     * Saved through getContentValues as a Boolean and read back as an int, so the two directions
     * must stay in step.
     */
    private boolean archive;

    /**
     * id stays 0 until setId is called or the object is read from a cursor. Strings start empty,
     * not null.
     */
    public Supplier(){
        this.supplierNr = 0;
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
        this.additionalText = "";
        this.archive = false;
    }

    /**
     * The cursor must already be on a row and hold every column read here. NULL text columns come
     * back as null, unlike the empty strings of the default constructor.
     * Archive is true for any value above 0.
     */
    public Supplier(Cursor cursor){
        this.id = cursor.getLong(cursor.getColumnIndex("_id"));
        // Read as a long into supplierNr; it is separate from the _id read on the line before and
        // may differ from it.
        this.supplierNr = cursor.getLong(cursor.getColumnIndex("supplier_number"));
        this.companyName = cursor.getString(cursor.getColumnIndex("company_name"));
        this.addressAddition = cursor.getString(cursor.getColumnIndex("address_addition"));
        this.street = cursor.getString(cursor.getColumnIndex("street"));
        // Column zip, field zipCode: the name must match the "zip" key in getContentValues.
        this.zipCode = cursor.getString(cursor.getColumnIndex("zip"));
        this.city = cursor.getString(cursor.getColumnIndex("city"));
        this.country = cursor.getString(cursor.getColumnIndex("country"));
        this.phone1 = cursor.getString(cursor.getColumnIndex("phone1"));
        this.phone2 = cursor.getString(cursor.getColumnIndex("phone2"));
        this.fax = cursor.getString(cursor.getColumnIndex("fax"));
        this.email = cursor.getString(cursor.getColumnIndex("email"));
        // Column tax_vat_mwst_nr, field taxNr: the name must match the key used in
        // getContentValues.
        this.taxNr = cursor.getString(cursor.getColumnIndex("tax_vat_mwst_nr"));
        this.fiscalCode = cursor.getString(cursor.getColumnIndex("fiscal_code"));
        this.website = cursor.getString(cursor.getColumnIndex("website"));
        this.additionalText = cursor.getString(cursor.getColumnIndex("additional_text"));
        // Round trip: setArchive(true) is written as 1, and 1 > 0 reads back as true; a stored 0
        // reads back as false.
        this.archive = cursor.getInt(cursor.getColumnIndex("archive"))>0 ? true:false;
    }

    /**
     * Leaves out _id, so the values can be used to insert a new row or to update one without
     * touching the key.
     */
    public ContentValues getContentValues(){
        // A fresh ContentValues each call, so a caller can add or change entries, e.g. put an _id,
        // without altering this object.
        ContentValues cv = new ContentValues();

        cv.put("supplier_number", supplierNr);
        cv.put("company_name", companyName);
        cv.put("address_addition", addressAddition);
        cv.put("street", street);
        cv.put("zip", zipCode);
        cv.put("city", city);
        cv.put("country", country);
        cv.put("phone1", phone1);
        cv.put("phone2", phone2);
        cv.put("fax", fax);
        cv.put("email", email);
        cv.put("tax_vat_mwst_nr", taxNr);
        cv.put("fiscal_code", fiscalCode);
        cv.put("website", website);
        cv.put("additional_text", additionalText);
        // ContentValues keeps the Boolean, and SQLite binds it as 1 or 0, which the cursor
        // constructor turns back into the flag.
        cv.put("archive", archive);

        return cv;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getSupplierNr() {
        return supplierNr;
    }

    public void setSupplierNr(long supplierNr) {
        this.supplierNr = supplierNr;
    }

    public String getCompanyName() {
        return companyName;
    }

    /**
     * Setters take any value, null included; a null string is put into the ContentValues as null
     * and so saved as NULL, and it then comes back as null from the cursor constructor.
     */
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

    public String getAdditionalText() {
        return additionalText;
    }

    public void setAdditionalText(String additionalText) {
        this.additionalText = additionalText;
    }

    public boolean isArchive() {
        return archive;
    }

    public void setArchive(boolean archive) {
        this.archive = archive;
    }
}
