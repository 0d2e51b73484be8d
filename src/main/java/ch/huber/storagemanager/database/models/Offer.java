/*
 * Holds one offer row in memory and converts it in both directions. The cursor constructor reads
 * every column of the current row into fields, and getContentValues writes them back under the
 * same column names. The customer's name and address are kept as plain text next to the customer
 * id, so the offer carries its own copy of them. Money values are stored as floats, and nothing
 * here derives total from subtotal, tax or deliveryCost; each holds whatever was set.
 */
package ch.huber.storagemanager.database.models;

import android.content.ContentValues;
import android.database.Cursor;

public class Offer {
    /**
     * Left at 0 by the no-argument constructor and never put into getContentValues, so only the
     * cursor constructor or setId gives it a value.
     */
    private long id;
    private long offerNr;
    private long orderId;
    private long date;
    private long customerId;
    private String customerName;
    private String customerAddressAddition;
    private String customerStreet;
    private String customerZip;
    private String customerCity;
    private String customerCountry;
    private String delivery;
    private float deliveryCost;
    private String currency;
    private float subtotal;
    private float tax;
    private float total;
    private String note;
    private boolean archive;

    /**
     * Fills every text field with an empty string and every number with 0, so values built from a
     * new offer contain no nulls unless a setter stores one later.
     */
    public Offer(){
        this.offerNr = 0;
        this.orderId = 0;
        this.date = 0;
        this.customerId = 0;
        this.customerName = "";
        this.customerAddressAddition = "";
        this.customerStreet = "";
        this.customerZip = "";
        this.customerCity = "";
        this.customerCountry = "";
        this.delivery = "";
        this.deliveryCost = 0;
        this.currency = "";
        this.subtotal = 0;
        this.tax = 0;
        this.total = 0;
        this.note = "";
        this.archive = false;
    }

    /**
     * The cursor must sit on a row that has every column named below. Several column names differ
     * from the field names (offer_number, order_id, delivery_cost, customer), so renaming a column
     * means changing it both here and in getContentValues.
     */
    public Offer(Cursor cursor){
        this.id = cursor.getLong(cursor.getColumnIndex("_id"));
        this.offerNr = cursor.getLong(cursor.getColumnIndex("offer_number"));
        this.orderId = cursor.getLong(cursor.getColumnIndex("order_id"));
        this.date = cursor.getLong(cursor.getColumnIndex("date"));
        this.customerId = cursor.getLong(cursor.getColumnIndex("customer"));
        this.customerName = cursor.getString(cursor.getColumnIndex("customerName"));
        this.customerAddressAddition = cursor.getString(cursor.getColumnIndex("customerAddressAddition"));
        this.customerStreet = cursor.getString(cursor.getColumnIndex("customerStreet"));
        this.customerZip = cursor.getString(cursor.getColumnIndex("customerZip"));
        this.customerCity = cursor.getString(cursor.getColumnIndex("customerCity"));
        this.customerCountry = cursor.getString(cursor.getColumnIndex("customerCountry"));
        this.delivery = cursor.getString(cursor.getColumnIndex("delivery"));
        this.deliveryCost = cursor.getFloat(cursor.getColumnIndex("delivery_cost"));
        this.currency = cursor.getString(cursor.getColumnIndex("currency"));
        this.subtotal = cursor.getFloat(cursor.getColumnIndex("subtotal"));
        this.tax = cursor.getFloat(cursor.getColumnIndex("tax"));
        this.total = cursor.getFloat(cursor.getColumnIndex("total"));
        this.note = cursor.getString(cursor.getColumnIndex("note"));
        // Any stored value above 0 reads as true; 0 and negative values read as false.
        this.archive = cursor.getInt(cursor.getColumnIndex("archive"))>0 ? true:false;
    }

    /**
     * Puts every field except id under the same column names that the cursor constructor reads, so
     * an offer that is read and then written back keeps its values.
     */
    public ContentValues getContentValues(){
        ContentValues cv = new ContentValues();

        cv.put("offer_number", offerNr);
        cv.put("order_id", orderId);
        cv.put("date", date);
        cv.put("customer", customerId);
        cv.put("customerName", customerName);
        cv.put("customerAddressAddition", customerAddressAddition);
        cv.put("customerStreet", customerStreet);
        cv.put("customerZip", customerZip);
        cv.put("customerCity", customerCity);
        cv.put("customerCountry", customerCountry);
        cv.put("delivery", delivery);
        cv.put("delivery_cost",deliveryCost);
        cv.put("currency", currency);
        cv.put("subtotal", subtotal);
        cv.put("tax",tax);
        cv.put("total",total);
        cv.put("note", note);
        // A boolean put into ContentValues reaches SQLite as 1 or 0, which the cursor constructor
        // turns back into true or false through its > 0 test.
        cv.put("archive", archive);

        return cv;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getOfferNr() {
        return offerNr;
    }

    public void setOfferNr(long offerNr) {
        this.offerNr = offerNr;
    }

    public long getOrderId() {
        return orderId;
    }

    public void setOrderId(long orderId) {
        this.orderId = orderId;
    }

    public long getDate() {
        return date;
    }

    public void setDate(long date) {
        this.date = date;
    }

    public long getCustomerId() {
        return customerId;
    }

    public void setCustomerId(long customerId) {
        this.customerId = customerId;
    }

    public String getCustomerName() {
        return customerName;
    }

    public void setCustomerName(String customerName) {
        this.customerName = customerName;
    }

    public String getCustomerAddressAddition() {
        return customerAddressAddition;
    }

    public void setCustomerAddressAddition(String customerAddressAddition) {
        this.customerAddressAddition = customerAddressAddition;
    }

    public String getCustomerStreet() {
        return customerStreet;
    }

    public void setCustomerStreet(String customerStreet) {
        this.customerStreet = customerStreet;
    }

    public String getCustomerZip() {
        return customerZip;
    }

    public void setCustomerZip(String customerZip) {
        this.customerZip = customerZip;
    }

    public String getCustomerCity() {
        return customerCity;
    }

    public void setCustomerCity(String customerCity) {
        this.customerCity = customerCity;
    }

    public String getCustomerCountry() {
        return customerCountry;
    }

    public void setCustomerCountry(String customerCountry) {
        this.customerCountry = customerCountry;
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

    public void setArchive(boolean archive) {
        this.archive = archive;
    }
}
