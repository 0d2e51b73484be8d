/*
 * Binds each row of a transaction cursor to a list row: newView inflates the row layout and
 * bindView fills it from the cursor's current row. bindView builds a Transaction from the row and
 * picks the icon and label from its type. It fills date, product, quantity, storage area and note,
 * then calls three helpers that look up the supplier, the order with its customer, and the
 * purchase order with its supplier. Each lookup is a single-record database query made while the
 * row is bound, and each optional line is shown only when every record it needs is found.
 */
package ch.huber.storagemanager.adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.cursoradapter.widget.CursorAdapter;

import ch.huber.storagemanager.R;
import ch.huber.storagemanager.database.models.Customer;
import ch.huber.storagemanager.database.models.Order;
import ch.huber.storagemanager.database.models.Product;
import ch.huber.storagemanager.database.models.ProductStorageArea;
import ch.huber.storagemanager.database.models.PurchaseOrder;
import ch.huber.storagemanager.database.models.Supplier;
import ch.huber.storagemanager.database.models.Transaction;
import ch.huber.storagemanager.helper.formats.DateTimeFormatHelper;
import ch.huber.storagemanager.helper.formats.FormatHelper;
import ch.huber.storagemanager.helper.product.ProductHelper;
import ch.huber.storagemanager.helper.tables.DBCustomer;
import ch.huber.storagemanager.helper.tables.DBOrder;
import ch.huber.storagemanager.helper.tables.DBProduct;
import ch.huber.storagemanager.helper.tables.DBProductStorageArea;
import ch.huber.storagemanager.helper.tables.DBPurchaseOrder;
import ch.huber.storagemanager.helper.tables.DBSupplier;
import ch.huber.storagemanager.helper.utils.UtilsHelper;

public class TransactionCursorAdapter extends CursorAdapter {

    Context context;

    public TransactionCursorAdapter(Context context, Cursor c, boolean autoRequery) {
        super(context, c, autoRequery);
        this.context = context;
    }

    @Override
    public void bindView(View rootView, Context context, Cursor cursor) {

        ImageView imageView;
        imageView = rootView.findViewById(R.id.transaction_list_row_transaction_type_picture_imageview);

        TextView typeTextView, dateTextView, productTextView, quantityTextView, storageAreaTextView, noteTextView, supplierTextView, orderTextView,purchaseOrderTextView;
        typeTextView = rootView.findViewById(R.id.transaction_list_row_type_textview);
        dateTextView = rootView.findViewById(R.id.transaction_list_row_date_textview);
        productTextView = rootView.findViewById(R.id.transaction_list_row_product_textview);
        quantityTextView = rootView.findViewById(R.id.transaction_list_row_quantity_textview);
        storageAreaTextView = rootView.findViewById(R.id.transaction_list_row_storagearea_textview);
        noteTextView = rootView.findViewById(R.id.transaction_list_row_note_textview);
        supplierTextView = rootView.findViewById(R.id.transaction_list_row_supplier_textview);
        orderTextView = rootView.findViewById(R.id.transaction_list_row_order_textview);
        purchaseOrderTextView = rootView.findViewById(R.id.transaction_list_row_purchaseorder_textview);

        // The Transaction is read from the row the cursor is currently positioned on, which
        // CursorAdapter sets before it calls bindView.
        Transaction transaction = new Transaction(cursor);

        // transaction types: 1 = incoming, 2 = outgoing, 3 = inventory
        switch (transaction.getType()) {
            case Transaction.TRANSACTION_INCOMING:
                imageView.setImageResource(R.drawable.ic_transaction_incoming);
                break;
            case Transaction.TRANSACTION_OUTGOING:
                imageView.setImageResource(R.drawable.ic_transaction_outgoing);
                break;
            case Transaction.TRANSACTION_INVENTORY:
                imageView.setImageResource(R.drawable.ic_transaction_inventory);
                break;
        }

        // The label switch uses the same three cases as the icon switch. For any other type value
        // neither switch sets anything, so a reused row keeps the icon and label it showed before.
        switch (transaction.getType()) {
            case Transaction.TRANSACTION_INCOMING:
                typeTextView.setText(context.getString(R.string.incoming));
                break;
            case Transaction.TRANSACTION_OUTGOING:
                typeTextView.setText(context.getString(R.string.outgoing));
                break;
            case Transaction.TRANSACTION_INVENTORY:
                typeTextView.setText(context.getString(R.string.inventory));
                break;
        }

        // The stored timestamp is turned into a long date-time string by the format helper.
        dateTextView.setText(DateTimeFormatHelper.getDateTimeLong(transaction.getTimestamp()));

        //get product for name and unit
        Product product = DBProduct.querySingle(context, transaction.getProduct());
        // The product id is resolved to a record; null means no product was found. The name is
        // cleared rather than left alone so a reused row does not keep another transaction's
        // product.
        if (product != null) {
            productTextView.setText(product.getTitle());
        } else {
            productTextView.setText("");
        }
        if (product != null) {
            // With a product, its unit follows the formatted quantity after a space, so a unit of
            // "kg" gives the quantity text plus " kg". Without a product, only the quantity is
            // shown.
            quantityTextView.setText(FormatHelper.getFormattedQuantity(context, transaction.getQuantity()) + " " + product.getUnit());
        } else {
            quantityTextView.setText(FormatHelper.getFormattedQuantity(context, transaction.getQuantity()));
        }

        // The storage area is looked up by its id and hidden entirely when no record is found.
        ProductStorageArea productStorageArea = DBProductStorageArea.querySingle(context, transaction.getProductStorageArea());
        if (productStorageArea != null) {
            storageAreaTextView.setText(ProductHelper.getProductStorageAreaAsText(context, productStorageArea));
            storageAreaTextView.setVisibility(View.VISIBLE);
        } else {
            storageAreaTextView.setVisibility(View.GONE);
        }

        // An empty note hides the view instead of leaving an empty line in the row.
        if (!transaction.getNote().isEmpty()) {
            noteTextView.setText(transaction.getNote());
            noteTextView.setVisibility(View.VISIBLE);
        } else {
            noteTextView.setVisibility(View.GONE);
        }

        // Each helper first makes its view visible and hides it again when data is missing. This
        // resets the visibility that a reused row may carry over from an earlier binding.
        setSupplier(context, transaction, supplierTextView);
        setOrderValues(context, transaction, orderTextView);
        setPurchaseOrderValues(context, transaction, purchaseOrderTextView);


        // set alternating background colors
        if (cursor.getPosition() % 2 == 0) {
            // Even cursor positions get a transparent background and odd ones white, so row 0 is
            // transparent, row 1 white, row 2 transparent.
            rootView.setBackgroundColor(ContextCompat.getColor(context, R.color.transparent));
        } else {
            rootView.setBackgroundColor(ContextCompat.getColor(context, R.color.white));
        }

    }

    /**
     * The supplier line shows only when the transaction has a supplier id above zero and no
     * purchase order id above zero. With supplier 4 and purchase order 0 it is shown; with
     * supplier 4 and purchase order 7 it is hidden. In the second case setPurchaseOrderValues
     * shows a supplier in the purchase order line instead.
     */
    private void setSupplier(Context context, Transaction updatedTransaction, TextView supplierTextView) {

        supplierTextView.setVisibility(View.VISIBLE);

        if (updatedTransaction.getSupplier() > 0 && updatedTransaction.getPurchaseOrder() <= 0) {
            Supplier supplier = DBSupplier.querySingle(context, updatedTransaction.getSupplier());
            if (supplier != null) {
                // The text is the supplier label, ": ", then the fields joined by
                // UtilsHelper.getAddress with ", ": supplier number, company name, zip code and
                // city, with empty strings in two of the slots.
                supplierTextView.setText(context.getString(R.string.supplier) + ": " + UtilsHelper.getAddress(", ", String.valueOf(supplier.getSupplierNr()), supplier.getCompanyName(), "", supplier.getZipCode(), supplier.getCity(), ""));
            } else {
                supplierTextView.setVisibility(View.GONE);
            }

        } else {
            supplierTextView.setVisibility(View.GONE);
        }

    }

    /**
     * The order line needs a chain of records: an order id above zero, an order found for it, and
     * a customer found for the order's customer id. If any link fails the view is hidden.
     */
    private void setOrderValues(Context context, Transaction updatedTransaction, TextView orderTextView) {
        orderTextView.setVisibility(View.VISIBLE);
        if (updatedTransaction.getOrder() > 0) {
            Order order = DBOrder.querySingle(context, updatedTransaction.getOrder());
            if (order != null) {
                Customer customer = DBCustomer.querySingle(context, order.getCustomerId());
                if (customer != null) {
                    // The line is formatted like the supplier line, but starts with the order
                    // number and uses the customer's company, zip code and city.
                    orderTextView.setText(context.getString(R.string.order) + ": " + UtilsHelper.getAddress(", ", String.valueOf(order.getOrderNr()), customer.getCompanyName(), "", customer.getZipCode(), customer.getCity(), ""));
                } else {
                    orderTextView.setVisibility(View.GONE);
                }
            } else {
                orderTextView.setVisibility(View.GONE);
            }
        } else {
            orderTextView.setVisibility(View.GONE);
        }
    }

    /**
     * The purchase order line follows the same chain as the order line. It needs a purchase order
     * id above zero and a purchase order found for it. The supplier is then found through the
     * purchase order's supplier id, not the transaction's own supplier id.
     */
    private void setPurchaseOrderValues(Context context, Transaction updatedTransaction, TextView purchaseOrderTextView) {

        purchaseOrderTextView.setVisibility(View.VISIBLE);
        if (updatedTransaction.getPurchaseOrder() > 0) {
            PurchaseOrder purchaseOrder = DBPurchaseOrder.querySingle(context, updatedTransaction.getPurchaseOrder());
            if (purchaseOrder != null) {
                Supplier supplier = DBSupplier.querySingle(context, purchaseOrder.getSupplierId());
                if (supplier != null) {
                    purchaseOrderTextView.setText(context.getString(R.string.purchase_order) + ": " + UtilsHelper.getAddress(", ", String.valueOf(purchaseOrder.getPurchaseorderNr()), supplier.getCompanyName(), "", supplier.getZipCode(), supplier.getCity(), ""));
                } else {
                    purchaseOrderTextView.setVisibility(View.GONE);
                }
            } else {
                purchaseOrderTextView.setVisibility(View.GONE);
            }
        } else {
            purchaseOrderTextView.setVisibility(View.GONE);
        }
    }


    /**
     * The row is inflated with attachToRoot false because the list view attaches it. CursorAdapter
     * calls newView only when there is no existing row to reuse, and bindView then fills the new
     * row.
     */
    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // when the view will be created for first time,
        // we need to tell the adapters, how each item will look
        return LayoutInflater.from(context).inflate(R.layout.activity_transaction_list_row, parent, false);
    }

}
