/*
 * Represents one line of a purchase order and maps it to and from its database row. The no-arg
 * constructor gives an empty line with zero links and both flags off. The Cursor constructor fills
 * every field, including _id, from the current row by column name. getContentValues writes every
 * field except _id back under the same names. The line refers to its order, product and storage
 * area only by ids, and it keeps its own copy of the product title.
 */
package ch.huber.storagemanager.database.models;

import android.content.ContentValues;
import android.database.Cursor;

public class PurchaseOrderProduct {

    private long    id;
    /**
     * Orders the line within its purchase order; the value is stored as given, with no check for
     * gaps or duplicates.
     */
    private int     position;
    private long    purchaseorder;
    private long    product;
    private long    productStorageArea;
    private String  productTitle;           // product name
    private float   quantity;               // stored in column quantityNew
    private long    bookedTransactionNr;    // transaction number where this purchaseorder product has been booked
    private float   unitprice;
    private float   discount;               // discounted in absolute or relative value;
    private boolean discountInPercent;      // if true, discount is in relative value (percent)
    private float   taxRate;
    /**
     * Only stored, together with taxRate, unitprice and discount; this class computes no line
     * amount, discount or tax from them.
     */
    private boolean taxIncluded;

    /**
     * Leaves id at 0 and every link at 0; productTitle gets "" so a fresh object never writes it
     * as NULL.
     */
    public PurchaseOrderProduct() {
        position = 0;
        purchaseorder = 0;
        product = 0;
        productStorageArea = 0;
        productTitle = "";
        quantity = 0;
        bookedTransactionNr = 0;
        unitprice = 0;
        discount = 0;
        discountInPercent = false;
        taxRate = 0;
        taxIncluded = false;
    }

    /**
     * Needs a cursor positioned on a row that has every named column. quantity comes from
     * quantityNew, and both flags are decoded with > 0, so 1 gives true and 0 gives false.
     */
    public PurchaseOrderProduct(Cursor cursor) {
        id = cursor.getLong(cursor.getColumnIndex("_id"));
        position = cursor.getInt(cursor.getColumnIndex("position"));
        purchaseorder = cursor.getLong(cursor.getColumnIndex("purchaseorder_nr"));
        product = cursor.getLong(cursor.getColumnIndex("product"));
        productStorageArea = cursor.getLong(cursor.getColumnIndex("productStorageArea"));
        productTitle = cursor.getString(cursor.getColumnIndex("productTitle"));
        quantity = cursor.getFloat(cursor.getColumnIndex("quantityNew"));
        bookedTransactionNr = cursor.getLong(cursor.getColumnIndex("booked_transaction_nr"));
        unitprice = cursor.getFloat(cursor.getColumnIndex("unitprice"));
        discount = cursor.getFloat(cursor.getColumnIndex("discount"));
        discountInPercent = cursor.getInt(cursor.getColumnIndex("discountInPercent")) > 0;
        taxRate = cursor.getFloat(cursor.getColumnIndex("taxRate"));
        taxIncluded = cursor.getInt(cursor.getColumnIndex("taxIncluded")) > 0;
    }

    /**
     * Writes the fields under the same names the Cursor constructor reads, with quantity again
     * going to quantityNew; _id is left out, so the row key is not touched.
     */
    public ContentValues getContentValues() {
        ContentValues values = new ContentValues();

        values.put("position", position);
        values.put("purchaseorder_nr", purchaseorder);
        values.put("product", product);
        values.put("productStorageArea", productStorageArea);
        values.put("productTitle", productTitle);
        values.put("quantityNew", quantity);
        values.put("booked_transaction_nr", bookedTransactionNr);
        values.put("unitprice", unitprice);
        values.put("discount", discount);
        // SQLite stores both Boolean entries as 1 or 0, which matches the > 0 decoding on read.
        values.put("discountInPercent", discountInPercent);
        values.put("taxRate", taxRate);
        values.put("taxIncluded", taxIncluded);

        return values;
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

    public long getPurchaseorder() {
        return purchaseorder;
    }

    public void setPurchaseorder(long purchaseorder) {
        this.purchaseorder = purchaseorder;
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

    /**
     * Accepts fractional and negative amounts alike; no range check happens here.
     */
    public void setQuantity(float quantity) {
        this.quantity = quantity;
    }

    public long getBookedTransactionNr() {
        return bookedTransactionNr;
    }

    /**
     * Stores the reference as given; this class neither creates the referenced transaction nor
     * checks that it exists.
     */
    public void setBookedTransactionNr(long bookedTransactionNr) {
        this.bookedTransactionNr = bookedTransactionNr;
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
}
