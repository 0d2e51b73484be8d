/*
 * Maps one line item of an order between a database cursor row and ContentValues. Each item holds
 * its position, the order and product it refers to, a copied product title, delivered and returned
 * quantities with a transaction reference for each, price, discount and tax settings, and a marked
 * flag. The Cursor constructor reads each column by name, and getContentValues writes the same
 * columns back except _id, which is only read. Several fields are stored under column names that
 * differ from the field names, so both methods must be kept in step when a column changes.
 */
package ch.huber.storagemanager.database.models;

import android.content.ContentValues;
import android.database.Cursor;

public class OrderProduct {
	private long id;
	private int position;
	/**
	 * Reference to the owning order, held in the order_nr column.
	 */
	private long order;
	private long product;
	private long productStorageArea;
	/**
	 * A title kept in the item's own column beside the product reference, so it is read from the
	 * item row itself.
	 */
	private String productTitle;
	
	/**
	 * Stored in the quantityNew column. quantityReturn sits in its own column, and each of the two
	 * quantities has its own transaction reference (transaction_id and transactionReturn).
	 */
	private float quantity;
	private float quantityReturn;
	private long transaction;
	private long transactionReturn;
	
	/**
	 * Price, discount and tax settings are stored as given; nothing here applies the discount or
	 * tax to work out a line amount.
	 */
	private float unitprice;
	private float discount;
	private boolean discountInPercent;
	private float taxRate;
	private boolean taxIncluded;
	
	private boolean marked;

	
	/**
	 * Numbers and flags start at 0 and false and the title at an empty string; id is not assigned
	 * and stays 0.
	 */
	public OrderProduct()
	{
		this.position = 0;
		this.order = 0;
		this.product = 0;
		this.productStorageArea = 0;
		this.productTitle = "";
		
		this.quantity = 0;
		this.quantityReturn = 0;
		this.transaction = 0;
		this.transactionReturn = 0;
		
		this.unitprice = 0;
		this.discount = 0;
		this.discountInPercent = false;
		this.taxRate = 0;
		this.taxIncluded = false;

		this.marked = false;
	}
	
	/**
	 * The cursor must be on a row and contain every column named below. Each flag is true only for
	 * a stored integer above zero, so 1 gives true while 0 and -1 give false. Note the renamed
	 * columns: quantity comes from quantityNew, transaction from transaction_id and order from
	 * order_nr.
	 */
	public OrderProduct(Cursor c)
	{
		this.id = c.getLong(c.getColumnIndex("_id"));
		this.position = c.getInt(c.getColumnIndex("position"));
		this.order = c.getLong(c.getColumnIndex("order_nr"));
		this.product = c.getLong(c.getColumnIndex("product"));
		this.productStorageArea = c.getLong(c.getColumnIndex("productStorageArea"));
		this.productTitle = c.getString(c.getColumnIndex("productTitle"));
		
		this.quantity = c.getFloat(c.getColumnIndex("quantityNew"));
		this.quantityReturn = c.getFloat(c.getColumnIndex("quantityReturn"));
		this.transaction = c.getLong(c.getColumnIndex("transaction_id"));
		this.transactionReturn = c.getLong(c.getColumnIndex("transactionReturn"));
		
		this.unitprice = c.getFloat(c.getColumnIndex("unitprice"));
		this.discount = c.getFloat(c.getColumnIndex("discount"));
		this.discountInPercent = c.getInt(c.getColumnIndex("discountInPercent")) > 0;
		this.taxRate = c.getFloat(c.getColumnIndex("taxRate"));
		this.taxIncluded = c.getInt(c.getColumnIndex("taxIncluded")) > 0;
		this.marked = c.getInt(c.getColumnIndex("marked")) > 0;

	}

	/**
	 * Writes every field except id under the same column names the Cursor constructor reads, so a
	 * row that is read and written back keeps its values. The booleans are put as Boolean values.
	 */
	public ContentValues getContentValues()
	{
		ContentValues initialValues = new ContentValues();
		initialValues.put("position", position);
	    initialValues.put("order_nr", order);
	    initialValues.put("product", product);
	    initialValues.put("productStorageArea", productStorageArea);
	    initialValues.put("productTitle", productTitle);
	    
	    initialValues.put("quantityNew", quantity);
	    initialValues.put("quantityReturn", quantityReturn);
	    initialValues.put("transaction_id", transaction);
	    initialValues.put("transactionReturn", transactionReturn);
	    
	    initialValues.put("unitprice", unitprice);
	    initialValues.put("discount", discount);
	    initialValues.put("discountInPercent", discountInPercent);
	    initialValues.put("taxRate", taxRate);
	    initialValues.put("taxIncluded", taxIncluded);
	    
	    initialValues.put("marked", marked);
		
	    return initialValues;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public int getPosition() {
		return position;
	}

	public void setPosition(int position) {
		this.position = position;
	}

	public long getOrder() {
		return order;
	}

	public void setOrder(long order) {
		this.order = order;
	}

	public long getProduct() {
		return product;
	}

	public void setProduct(long product) {
		this.product = product;
	}

	public long getProductStorageArea() {
		return productStorageArea;
	}

	public void setProductStorageArea(long productStorageArea) {
		this.productStorageArea = productStorageArea;
	}

	public String getProductTitle() {
		return productTitle;
	}

	public void setProductTitle(String productTitle) {
		this.productTitle = productTitle;
	}

	public float getQuantity() {
		return quantity;
	}

	public void setQuantity(float quantity) {
		this.quantity = quantity;
	}

	public float getQuantityReturn() {
		return quantityReturn;
	}

	public void setQuantityReturn(float quantityReturn) {
		this.quantityReturn = quantityReturn;
	}

	public long getTransaction() {
		return transaction;
	}

	public void setTransaction(long transaction) {
		this.transaction = transaction;
	}

	public long getTransactionReturn() {
		return transactionReturn;
	}

	public void setTransactionReturn(long transactionReturn) {
		this.transactionReturn = transactionReturn;
	}

	public float getUnitprice() {
		return unitprice;
	}

	public void setUnitprice(float unitprice) {
		this.unitprice = unitprice;
	}

	public float getDiscount() {
		return discount;
	}

	public void setDiscount(float discount) {
		this.discount = discount;
	}

	public boolean isDiscountInPercent() {
		return discountInPercent;
	}

	public void setDiscountInPercent(boolean discountInPercent) {
		this.discountInPercent = discountInPercent;
	}

	public float getTaxRate() {
		return taxRate;
	}

	public void setTaxRate(float taxRate) {
		this.taxRate = taxRate;
	}

	public boolean isTaxIncluded() {
		return taxIncluded;
	}

	public void setTaxIncluded(boolean taxIncluded) {
		this.taxIncluded = taxIncluded;
	}

	public boolean isMarked() {
		return marked;
	}

	public void setMarked(boolean marked) {
		this.marked = marked;
	}

}
