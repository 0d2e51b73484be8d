/*
 * Maps one order row between an Android database cursor and ContentValues. The row holds the order
 * number, the date, a customer reference with the order's own copy of the customer's name and
 * address, delivery and currency data, the subtotal, tax and total amounts, a note and two flags.
 * The Cursor constructor reads every column by name, and getContentValues writes every one back
 * except _id, which is only read. The no-argument constructor prepares a blank order that callers
 * fill through the setters. Column names appear as string literals in both directions, so a rename
 * must be made in both places.
 */
package ch.huber.storagemanager.database.models;

import android.content.ContentValues;
import android.database.Cursor;

public class Order {
	/**
	 * Row key, set only by the Cursor constructor or setId; the no-argument constructor leaves it
	 * at the Java default of 0.
	 */
	private long id;
	/**
	 * Stored in the order_number column and kept apart from id, the row key.
	 */
	private long orderNr;
	private long date;
	/**
	 * Stored in the customer column. The name and address fields below sit in the order's own
	 * columns, so the Cursor constructor takes them straight from the order row rather than
	 * through this reference.
	 */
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
	
	/**
	 * Stored exactly as set; nothing in this class derives total from subtotal, tax or
	 * deliveryCost, so keeping them consistent is up to the caller.
	 */
	private float subtotal;
	private float tax;
	private float total;
	
	private String note;
	private boolean completed;
	private boolean archive;

	
	/**
	 * Text fields start as empty strings rather than null, so a blank order can go straight into
	 * getContentValues. Numbers and flags start at 0 and false.
	 */
	public Order()
	{
		this.orderNr = 0;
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
		this.completed = false;
		this.archive = false;
	}
	
	/**
	 * Reads the current row of c by column name, so the cursor must already be positioned on a row
	 * and include every listed column, _id as well. Both flags are true only for a stored integer
	 * above zero: 1 gives true, while 0 or -1 gives false. Unlike the no-argument constructor,
	 * this one does not replace a missing text value with an empty string.
	 */
	public Order(Cursor c)
	{
		this.id = c.getLong(c.getColumnIndex("_id"));
		this.orderNr = c.getLong(c.getColumnIndex("order_number"));
		this.date = c.getLong(c.getColumnIndex("date"));
		this.customerId = c.getLong(c.getColumnIndex("customer"));
		this.customerName = c.getString(c.getColumnIndex("customerName"));
		this.customerAddressAddition = c.getString(c.getColumnIndex("customerAddressAddition"));
		this.customerStreet = c.getString(c.getColumnIndex("customerStreet"));
		this.customerZip = c.getString(c.getColumnIndex("customerZip"));
		this.customerCity = c.getString(c.getColumnIndex("customerCity"));
		this.customerCountry = c.getString(c.getColumnIndex("customerCountry"));
		
		this.delivery = c.getString(c.getColumnIndex("delivery"));
		this.deliveryCost = c.getFloat(c.getColumnIndex("delivery_cost"));
		this.currency = c.getString(c.getColumnIndex("currency"));
		
		this.subtotal = c.getFloat(c.getColumnIndex("subtotal"));
		this.tax = c.getFloat(c.getColumnIndex("tax"));
		this.total = c.getFloat(c.getColumnIndex("total"));
		
		this.note = c.getString(c.getColumnIndex("note"));
		this.completed = c.getInt(c.getColumnIndex("completed")) > 0;
		this.archive = c.getInt(c.getColumnIndex("archive")) > 0;
	}

	/**
	 * Builds a fresh ContentValues keyed by the same column names the Cursor constructor reads,
	 * leaving out _id so the values never carry the row key. Choosing which row to update is left
	 * to the caller, for example through getId. The two flags are put as Boolean values.
	 */
	public ContentValues getContentValues()
	{
		ContentValues initialValues = new ContentValues();
	    initialValues.put("order_number", orderNr);
	    initialValues.put("date", date);
	    initialValues.put("customer", customerId);
	    initialValues.put("customerName", customerName);
	    initialValues.put("customerAddressAddition", customerAddressAddition);
	    initialValues.put("customerStreet", customerStreet);
	    initialValues.put("customerZip", customerZip);
	    initialValues.put("customerCity", customerCity);
	    initialValues.put("customerCountry", customerCountry);
	    
	    initialValues.put("delivery", delivery);
	    initialValues.put("delivery_cost", deliveryCost);
	    initialValues.put("currency", currency);
	    
	    initialValues.put("subtotal", subtotal);
	    initialValues.put("tax", tax);
	    initialValues.put("total", total);
	    
	    initialValues.put("note", note);
	    initialValues.put("completed", completed);
	    initialValues.put("archive", archive);
	    
	    return initialValues;

	}

	public long getId() {
		return id;
	}
	public void setId(long id) {
		this.id = id;
	}
	public long getOrderNr() {
		return orderNr;
	}
	public void setOrderNr(long orderNr) {
		this.orderNr = orderNr;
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
	public boolean isCompleted() {
		return completed;
	}
	public void setCompleted(boolean completed) {
		this.completed = completed;
	}
	public boolean isArchive() {
		return archive;
	}
	public void setArchive(boolean archive) {
		this.archive = archive;
	}

}
