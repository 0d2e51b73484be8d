/*
 * Holds one purchase order in memory and converts it to and from its database row. A new order
 * starts from the no-arg constructor with zero numbers, empty strings and archive off. An existing
 * order is rebuilt from a Cursor row by column name. getContentValues maps the same fields back
 * onto the same column names for an insert or update, but leaves out _id, which moves only through
 * setId and getId. The supplier's name and address are stored as separate columns next to
 * supplierId, so the row keeps them exactly as they were set here.
 */
package ch.huber.storagemanager.database.models;

import android.content.ContentValues;
import android.database.Cursor;

public class PurchaseOrder {

    /**
     * Row key read from _id; it stays 0 after the no-arg constructor, and getContentValues never
     * writes it.
     */
    private long        id;
    private long        purchaseorderNr;            // purchaseorder number
    /**
     * Taken and stored as a raw long; the class applies no unit or range check.
     */
    private long        date;
    private long        supplierId;                 // supplier id
    /**
     * The supplier's name and address fields are copies kept on the order itself, apart from
     * supplierId, so changing the supplier's own record does not change them here.
     */
    private String      supplierName;               // supplier name
    private String      supplierAddressAddition;    // supplier address addition
    private String      supplierStreet;             // supplier street and number
    private String      supplierZip;                // supplier city post code
    private String      supplierCity;               // supplier city name
    private String      supplierCountry;            // supplier country
    private String      delivery;                   // delivery information
    private float       deliveryCost;               // delivery cost
    private String      currency;                   // currency;
    /**
     * subtotal, tax and total are independent stored values; nothing in this class derives total
     * from subtotal, tax or deliveryCost, so keeping them consistent is left to whoever sets them.
     */
    private float       subtotal;
    private float       tax;
    private float       total;                      // total of purchase order
    private String      note;
    /**
     * Written as a Boolean through ContentValues and read back as an integer, so the flag
     * round-trips as 1 or 0.
     */
    private boolean     archive;


    /**
     * Gives every string field "" and every number 0, so getContentValues never writes NULL for a
     * field the caller did not set; id keeps Java's default of 0.
     */
    public PurchaseOrder() {
        purchaseorderNr = 0;
        date = 0;
        supplierId = 0;
        supplierName = "";
        supplierAddressAddition = "";
        supplierStreet = "";
        supplierZip = "";
        supplierCity = "";
        supplierCountry = "";
        delivery = "";
        deliveryCost = 0;
        currency = "";
        subtotal = 0;
        tax = 0;
        total = 0;
        note = "";
        archive = false;
    }

    /**
     * Reads the row the cursor currently points at and finds each column by name, so the query
     * must include every column named here, including _id and all supplier copies. String columns
     * come straight from getString, so a NULL column yields null rather than the "" that the
     * no-arg constructor uses.
     */
    public PurchaseOrder(Cursor cursor) {
        id = cursor.getLong(cursor.getColumnIndex("_id"));
        purchaseorderNr = cursor.getLong(cursor.getColumnIndex("purchaseorder_number"));
        date = cursor.getLong(cursor.getColumnIndex("date"));
        supplierId = cursor.getLong(cursor.getColumnIndex("supplier"));
        supplierName = cursor.getString(cursor.getColumnIndex("supplierName"));
        supplierAddressAddition = cursor.getString(cursor.getColumnIndex("supplierAddressAddition"));
        supplierStreet = cursor.getString(cursor.getColumnIndex("supplierStreet"));
        supplierZip = cursor.getString(cursor.getColumnIndex("supplierZip"));
        supplierCity = cursor.getString(cursor.getColumnIndex("supplierCity"));
        supplierCountry = cursor.getString(cursor.getColumnIndex("supplierCountry"));
        delivery = cursor.getString(cursor.getColumnIndex("delivery"));
        deliveryCost = cursor.getFloat(cursor.getColumnIndex("delivery_cost"));
        currency = cursor.getString(cursor.getColumnIndex("currency"));
        subtotal = cursor.getFloat(cursor.getColumnIndex("subtotal"));
        tax = cursor.getFloat(cursor.getColumnIndex("tax"));
        total = cursor.getFloat(cursor.getColumnIndex("total"));
        note = cursor.getString(cursor.getColumnIndex("note"));
        // Any stored value above 0 counts as archived: 1 gives true, while 0 or a negative value
        // gives false.
        archive = cursor.getInt(cursor.getColumnIndex("archive")) > 0;
    }

    /**
     * Builds the column-to-value map using the same column names the Cursor constructor reads, so
     * a renamed column has to change in both places. _id is not included, so writing these values
     * never changes the row key.
     */
    public ContentValues getContentValues () {
        ContentValues values = new ContentValues();
        values.put("purchaseorder_number", purchaseorderNr);
        values.put("date", date);
        values.put("supplier", supplierId);
        values.put("supplierName", supplierName);
        values.put("supplierAddressAddition", supplierAddressAddition);
        values.put("supplierStreet", supplierStreet);
        values.put("supplierZip", supplierZip);
        values.put("supplierCity", supplierCity);
        values.put("supplierCountry", supplierCountry);
        values.put("delivery", delivery);
        values.put("delivery_cost", deliveryCost);
        values.put("currency", currency);
        values.put("subtotal", subtotal);
        values.put("tax", tax);
        values.put("total", total);
        values.put("note", note);
        // SQLite stores this Boolean as 1 or 0, which the > 0 test in the Cursor constructor turns
        // back into true or false.
        values.put("archive", archive);

        return values;
    }

    public long getId() {
        return id;
    }

    /**
     * Outside the Cursor constructor, this is the only way the object gets a row key, because
     * getContentValues never carries _id.
     */
    public void setId(long id) {
        this.id = id;
    }

    public long getPurchaseorderNr() {
        return purchaseorderNr;
    }

    public void setPurchaseorderNr(long purchaseorderNr) {
        this.purchaseorderNr = purchaseorderNr;
    }

    public long getDate() {
        return date;
    }

    public void setDate(long date) {
        this.date = date;
    }

    public long getSupplierId() {
        return supplierId;
    }

    public void setSupplierId(long supplierId) {
        this.supplierId = supplierId;
    }

    public String getSupplierName() {
        return supplierName;
    }

    public void setSupplierName(String supplierName) {
        this.supplierName = supplierName;
    }

    public String getSupplierAddressAddition() {
        return supplierAddressAddition;
    }

    public void setSupplierAddressAddition(String supplierAddressAddition) {
        this.supplierAddressAddition = supplierAddressAddition;
    }

    public String getSupplierStreet() {
        return supplierStreet;
    }

    public void setSupplierStreet(String supplierStreet) {
        this.supplierStreet = supplierStreet;
    }

    public String getSupplierZip() {
        return supplierZip;
    }

    public void setSupplierZip(String supplierZip) {
        this.supplierZip = supplierZip;
    }

    public String getSupplierCity() {
        return supplierCity;
    }

    public void setSupplierCity(String supplierCity) {
        this.supplierCity = supplierCity;
    }

    public String getSupplierCountry() {
        return supplierCountry;
    }

    public void setSupplierCountry(String supplierCountry) {
        this.supplierCountry = supplierCountry;
    }

    public String getDelivery() {
        return delivery;
    }

    public void setDelivery(String delivery) {
        this.delivery = delivery;
    }

    public float getDeliveryCost() {
        return deliveryCost;
    }

    public void setDeliveryCost(float deliveryCost) {
        this.deliveryCost = deliveryCost;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public float getSubtotal() {
        return subtotal;
    }

    public void setSubtotal(float subtotal) {
        this.subtotal = subtotal;
    }

    public float getTax() {
        return tax;
    }

    public void setTax(float tax) {
        this.tax = tax;
    }

    public float getTotal() {
        return total;
    }

    /**
     * Stores the total as given; setSubtotal, setTax and setDeliveryCost leave it unchanged.
     */
    public void setTotal(float total) {
        this.total = total;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public boolean isArchive() {
        return archive;
    }

    /**
     * Changes only this object; the archive column changes only when getContentValues is written
     * again.
     */
    public void setArchive(boolean archive) {
        this.archive = archive;
    }
}
