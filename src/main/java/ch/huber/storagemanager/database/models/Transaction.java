/*
 * Records one stock movement of a product in a storage area and maps it to and from its database
 * row. The type field holds the kind of movement as one of the three constants. The supplier,
 * customer, order and purchase-order fields are ids linking the movement to other records, and
 * each starts at 0 after the no-arg constructor. The Cursor constructor reads every field,
 * including _id, from the current row, and getContentValues writes back every field except _id
 * under the same column names.
 */
package ch.huber.storagemanager.database.models;

import android.content.ContentValues;
import android.database.Cursor;

public class Transaction {

    /**
     * Values stored in the type column; the three are distinct, and none equals 0, the type a new
     * Transaction starts with.
     */
    public static final int     TRANSACTION_INCOMING = 1;
    public static final int     TRANSACTION_OUTGOING = 2;
    public static final int     TRANSACTION_INVENTORY = 3;

    private long                id;
    private long                product;
    /**
     * A float, so fractional amounts are possible; the value is stored as given, and the class
     * does not change its sign according to type.
     */
    private float               quantity;          // quantityNew
    private int                 type;
    private long                productStorageArea;
    private long                supplier;
    private long                customer;
    /**
     * Kept in the column order_nr, while the field and its accessors are named order.
     */
    private long                order;
    private long                orderProduct;
    private long                purchaseOrder;
    private long                purchaseOrderProduct;
    /**
     * Taken and stored unchanged; no clock is read here, so a new Transaction has timestamp 0
     * until setTimestamp is called.
     */
    private long                timestamp;
    private String              note;

    /**
     * Sets type to 0, which matches none of the TRANSACTION_ constants, so setType is needed
     * before the row carries a known movement kind.
     */
    public Transaction() {
        product = 0;
        quantity = 0;
        type = 0;
        productStorageArea = 0;
        supplier = 0;
        customer = 0;
        order = 0;
        orderProduct = 0;
        purchaseOrder = 0;
        purchaseOrderProduct = 0;
        timestamp = 0;
        note = "";
    }

    /**
     * Reads the current cursor row by column name. order, orderProduct, purchaseOrder and
     * purchaseOrderProduct come from order_nr, orderproduct, purchaseorder_nr and
     * purchaseorderproduct, and a NULL note comes back as null rather than "".
     */
    public Transaction(Cursor cursor) {
        id = cursor.getLong(cursor.getColumnIndex("_id"));
        product = cursor.getLong(cursor.getColumnIndex("product"));
        quantity = cursor.getFloat(cursor.getColumnIndex("quantityNew"));
        type = cursor.getInt(cursor.getColumnIndex("type"));
        productStorageArea = cursor.getLong(cursor.getColumnIndex("productStorageArea"));
        supplier = cursor.getLong(cursor.getColumnIndex("supplier"));
        customer = cursor.getLong(cursor.getColumnIndex("customer"));
        order = cursor.getLong(cursor.getColumnIndex("order_nr"));
        orderProduct = cursor.getLong(cursor.getColumnIndex("orderproduct"));
        purchaseOrder = cursor.getLong(cursor.getColumnIndex("purchaseorder_nr"));
        purchaseOrderProduct = cursor.getLong(cursor.getColumnIndex("purchaseorderproduct"));
        timestamp = cursor.getLong(cursor.getColumnIndex("timestamp"));
        note = cursor.getString(cursor.getColumnIndex("note"));
    }

    /**
     * Uses the same column names as the Cursor constructor, so a saved Transaction reads back into
     * the same fields; _id is omitted, so writing these values never changes the row key.
     */
    public ContentValues getContentValues() {
        ContentValues values = new ContentValues();
        values.put("product", product);
        values.put("quantityNew", quantity);
        values.put("type", type);
        values.put("productStorageArea", productStorageArea);
        values.put("supplier", supplier);
        values.put("customer", customer);
        values.put("order_nr", order);
        values.put("orderproduct", orderProduct);
        values.put("purchaseorder_nr", purchaseOrder);
        values.put("purchaseorderproduct", purchaseOrderProduct);
        values.put("timestamp", timestamp);
        values.put("note", note);

        return values;
    }


    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getProduct() {
        return product;
    }

    public void setProduct(long product) {
        this.product = product;
    }

    public float getQuantity() {
        return quantity;
    }

    public void setQuantity(float quantity) {
        this.quantity = quantity;
    }

    public int getType() {
        return type;
    }

    /**
     * Stores any int without checking it against the three TRANSACTION_ constants.
     */
    public void setType(int type) {
        this.type = type;
    }

    public long getProductStorageArea() {
        return productStorageArea;
    }

    public void setProductStorageArea(long productStorageArea) {
        this.productStorageArea = productStorageArea;
    }

    public long getSupplier() {
        return supplier;
    }

    public void setSupplier(long supplier) {
        this.supplier = supplier;
    }

    public long getCustomer() {
        return customer;
    }

    public void setCustomer(long customer) {
        this.customer = customer;
    }

    public long getOrder() {
        return order;
    }

    public void setOrder(long order) {
        this.order = order;
    }

    public long getOrderProduct() {
        return orderProduct;
    }

    public void setOrderProduct(long orderProduct) {
        this.orderProduct = orderProduct;
    }


    public long getPurchaseOrder() {
        return purchaseOrder;
    }

    public void setPurchaseOrder(long purchaseOrder) {
        this.purchaseOrder = purchaseOrder;
    }

    public long getPurchaseOrderProduct() {
        return purchaseOrderProduct;
    }

    public void setPurchaseOrderProduct(long purchaseOrderProduct) {
        this.purchaseOrderProduct = purchaseOrderProduct;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }
}
