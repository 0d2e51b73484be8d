/*
 * Holds one line of an offer: the offer and product it belongs to, a storage area, the product
 * title as text, the quantity, unit price, discount and tax settings, and its position. The cursor
 * constructor and getContentValues map the same column names in both directions, so a row that is
 * read and then written back keeps its values. Nothing here computes a line total from quantity,
 * price, discount or tax; each value is stored as set.
 */
package ch.huber.storagemanager.database.models;

import android.content.ContentValues;
import android.database.Cursor;

public class OfferProduct {
    /**
     * Not set by the no-argument constructor and not written by getContentValues, so it gets a
     * value only from the cursor or from setId.
     */
    private long id;
    private int position;
    private long offer;
    private long product;
    private long productStorageArea;
    private String productTitle;
    private float quantity;
    private float unitprice;
    private float discount;
    private boolean discountInPercent;
    private float taxRate;
    private boolean taxIncluded;

    /**
     * Starts with an empty title, zero numbers and both flags false, so values built from a new
     * line contain no nulls.
     */
    public OfferProduct(){
        this.position = 0;
        this.offer = 0;
        this.product = 0;
        this.productStorageArea = 0;
        this.productTitle = "";
        this.quantity = 0;
        this.unitprice = 0;
        this.discount = 0;
        this.discountInPercent = false;
        this.taxRate = 0;
        this.taxIncluded = false;
    }

    public OfferProduct(Cursor cursor){
        this.id = cursor.getLong(cursor.getColumnIndex("_id"));
        this.position = cursor.getInt(cursor.getColumnIndex("position"));
        this.offer = cursor.getLong(cursor.getColumnIndex("offer"));
        this.product = cursor.getLong(cursor.getColumnIndex("product"));
        this.productStorageArea = cursor.getLong(cursor.getColumnIndex("productStorageArea"));
        this.productTitle = cursor.getString(cursor.getColumnIndex("productTitle"));
        // Reads the quantity from the column quantityNew, the same column name that the
        // transactions table uses for its REAL quantity.
        this.quantity = cursor.getFloat(cursor.getColumnIndex("quantityNew"));
        this.unitprice = cursor.getFloat(cursor.getColumnIndex("unitprice"));
        this.discount = cursor.getFloat(cursor.getColumnIndex("discount"));
        // Both flags are stored as integers; any value above 0 reads as true.
        this.discountInPercent = cursor.getInt(cursor.getColumnIndex("discountInPercent"))>0;
        this.taxRate = cursor.getFloat(cursor.getColumnIndex("taxRate"));
        this.taxIncluded = cursor.getInt(cursor.getColumnIndex("taxIncluded"))>0 ? true:false;
    }

    public ContentValues getContentValues(){
        ContentValues cv = new ContentValues();
        cv.put("position", position);
        cv.put("offer", offer);
        cv.put("product", product);
        cv.put("productStorageArea", productStorageArea);
        cv.put("productTitle", productTitle);
        // Written back to quantityNew, so the column read by the cursor constructor and the one
        // written here stay the same; the two booleans below reach SQLite as 1 or 0.
        cv.put("quantityNew", quantity);
        cv.put("unitprice", unitprice);
        cv.put("discount", discount);
        cv.put("discountInPercent", discountInPercent);
        cv.put("taxRate", taxRate);
        cv.put("taxIncluded",taxIncluded);
        return cv;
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

    public long getOffer() {
        return offer;
    }

    public void setOffer(long offer) {
        this.offer = offer;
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

    public float getUnitprice() {
        return unitprice;
    }

    public void setUnitprice(float unitprice) {
        this.unitprice = unitprice;
    }

    public boolean isDiscountInPercent() {
        return discountInPercent;
    }

    public void setDiscountInPercent(boolean discountInPercent) {
        this.discountInPercent = discountInPercent;
    }

    public float getDiscount() {
        return discount;
    }

    public void setDiscount(float discount) {
        this.discount = discount;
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
