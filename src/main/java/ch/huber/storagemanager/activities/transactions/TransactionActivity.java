/*
 * Shows one stored stock transaction read-only. onCreate takes the "transactionId" extra, loads
 * the row through DBTransaction and keeps it in the transaction field.
 * fillValuesFromTransactionModelToView then fills the views from it and from its related product,
 * storage area, order, purchase order, supplier or customer. The show buttons and the delete menu
 * item read that same field later. The button listener re-queries the linked record and opens its
 * screen. Delete is refused for transactions tied to an order or purchase order; otherwise a
 * confirmation removes the row, recalculates the product's stock and closes the screen.
 */
package ch.huber.storagemanager.activities.transactions;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import ch.huber.storagemanager.R;
import ch.huber.storagemanager.activities.customers.edit.CustomerEditActivity;
import ch.huber.storagemanager.activities.order.show.OrderFragmentActivity;
import ch.huber.storagemanager.activities.purchaseorder.show.PurchaseOrderFragmentActivity;
import ch.huber.storagemanager.activities.suppliers.edit.SupplierEditActivity;
import ch.huber.storagemanager.database.models.Customer;
import ch.huber.storagemanager.database.models.Order;
import ch.huber.storagemanager.database.models.Product;
import ch.huber.storagemanager.database.models.ProductStorageArea;
import ch.huber.storagemanager.database.models.PurchaseOrder;
import ch.huber.storagemanager.database.models.Supplier;
import ch.huber.storagemanager.database.models.Transaction;
import ch.huber.storagemanager.dialogs.Dialogs;
import ch.huber.storagemanager.helper.formats.DateTimeFormatHelper;
import ch.huber.storagemanager.helper.formats.FormatHelper;
import ch.huber.storagemanager.helper.product.ProductHelper;
import ch.huber.storagemanager.helper.product.ProductStockHelper;
import ch.huber.storagemanager.helper.tables.DBCustomer;
import ch.huber.storagemanager.helper.tables.DBOrder;
import ch.huber.storagemanager.helper.tables.DBProduct;
import ch.huber.storagemanager.helper.tables.DBProductStorageArea;
import ch.huber.storagemanager.helper.tables.DBPurchaseOrder;
import ch.huber.storagemanager.helper.tables.DBSupplier;
import ch.huber.storagemanager.helper.tables.DBTransaction;
import ch.huber.storagemanager.helper.toasts.ToastHelper;

import com.yarolegovich.lovelydialog.LovelyStandardDialog;

public class TransactionActivity extends AppCompatActivity {
    /**
     * Holds this activity so the anonymous dialog listener and the inner click listener can pass
     * it wherever a Context is needed.
     */
    private Context context;

    private Toolbar toolbar;
    private ImageView typeImage;
    private TextView type;
    private TextView date;
    private TextView product;
    private TextView quantity;
    private TextView productStorageArea;
    private TextView note;
    /**
     * Each of the four optional containers is made visible only in
     * fillValuesFromTransactionModelToView, when its link exists; this class never hides one
     * itself.
     */
    private RelativeLayout orderContainer;
    private TextView order;
    private ImageView orderShow;
    private RelativeLayout purchaseOrderContainer;
    private TextView purchaseOrder;
    private ImageView purchaseOrderShow;
    private RelativeLayout supplierContainer;
    private TextView supplier;
    private ImageView supplierShow;
    private RelativeLayout customerContainer;
    private TextView customer;
    private ImageView customerShow;

    /**
     * Set once in onCreate. It stays null only when the id extra is missing or the lookup finds
     * nothing, and then the activity finishes. The menu and click handlers dereference it without
     * a null check.
     */
    private Transaction transaction;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_transaction);
        context = this;
        // refViews must run first, because setListeners and the fill method use the view fields it
        // assigns.
        refViews();
        initToolbar();
        setListeners();
        // The default 0 stands for "no extra". Only positive ids are queried, so 0 or a negative
        // id leaves transaction null and leads to the error toast and finish().
        long transactionId = getIntent().getLongExtra("transactionId", 0);
        if(transactionId > 0) {
            transaction = DBTransaction.querySingle(this, transactionId);
        }
        if(transaction != null) {
            fillValuesFromTransactionModelToView();
        } else {
            ToastHelper.showToastError(this, R.string.error_transaction_doesnt_exists);
            finish();
        }
    }

    private void refViews() {
        toolbar = findViewById(R.id.transaction_toolbar);
        typeImage = findViewById(R.id.transaction_type_imageview);
        type = findViewById(R.id.transaction_type_textview);
        date = findViewById(R.id.transaction_date_textview);
        product = findViewById(R.id.transaction_product_textview);
        productStorageArea = findViewById(R.id.transaction_product_storagearea_textview);
        quantity = findViewById(R.id.transaction_quantity_textview);
        note = findViewById(R.id.transaction_note_textview);
        orderContainer = findViewById(R.id.transaction_order_container_relativelayout);
        order = findViewById(R.id.transaction_order_textview);
        orderShow = findViewById(R.id.transaction_order_show_button);
        purchaseOrderContainer = findViewById(R.id.transaction_purchaseorder_container_relativelayout);
        purchaseOrder = findViewById(R.id.transaction_purchaseorder_textview);
        purchaseOrderShow = findViewById(R.id.transaction_purchaseorder_show_button);
        supplierContainer = findViewById(R.id.transaction_supplier_container_relativelayout);
        supplier = findViewById(R.id.transaction_supplier_textview);
        supplierShow = findViewById(R.id.transaction_supplier_show_button);
        customerContainer = findViewById(R.id.transaction_customer_container_relativelayout);
        customer = findViewById(R.id.transaction_customer_textview);
        customerShow = findViewById(R.id.transaction_customer_show_button);
    }

    private void initToolbar() {
        setSupportActionBar(toolbar);
    }

    private void setListeners() {
        orderShow.setOnClickListener(new ImageViewClicked());
        purchaseOrderShow.setOnClickListener(new ImageViewClicked());
        supplierShow.setOnClickListener(new ImageViewClicked());
        customerShow.setOnClickListener(new ImageViewClicked());
    }

    /**
     * Every lookup may return null. A missing related row leaves its text view as the layout set
     * it instead of failing.
     */
    private void fillValuesFromTransactionModelToView() {
        // 1 = incoming, 2 = outgoing, 3 = inventory
        switch (transaction.getType()) {
            // A type value that matches none of the three cases leaves the icon and label
            // unchanged.
            case Transaction.TRANSACTION_INCOMING:
                typeImage.setImageResource(R.drawable.ic_transaction_incoming);
                type.setText(getString(R.string.incoming));
                break;
            case Transaction.TRANSACTION_OUTGOING:
                typeImage.setImageResource(R.drawable.ic_transaction_outgoing);
                type.setText(getString(R.string.outgoing));
                break;
            case Transaction.TRANSACTION_INVENTORY:
                typeImage.setImageResource(R.drawable.ic_transaction_inventory);
                type.setText(getString(R.string.inventory));
                break;
        }
        date.setText(DateTimeFormatHelper.getDateTimeLong(transaction.getTimestamp()));

        // This local shadows the product TextView field, which is why the view is reached through
        // this.product below.
        Product product = DBProduct.querySingle(this, transaction.getProduct());
        if(product != null) {
            this.product.setText(product.getTitle());
        }

        ProductStorageArea productStorageArea = DBProductStorageArea.querySingle(this, transaction.getProductStorageArea());
        if(productStorageArea != null) {
            this.productStorageArea.setText(ProductHelper.getProductStorageAreaAsText(this, productStorageArea));
        }

        // The formatted quantity and the unit are joined by a space, for example "5" and "kg" give
        // "5 kg". Without a product the unit is empty and the text ends in a trailing space.
        this.quantity.setText(FormatHelper.getFormattedQuantity(this, transaction.getQuantity()) + " " + (product != null ? product.getUnit() : ""));
        this.note.setText(transaction.getNote());

        // A positive order id means the transaction is linked. If the order row no longer exists,
        // the container is still shown but with empty text.
        if(transaction.getOrder() > 0) {
            orderContainer.setVisibility(View.VISIBLE);
            Order order = DBOrder.querySingle(this, transaction.getOrder());
            if(order != null) {
                this.order.setText(getString(R.string.nr) + ": " + order.getOrderNr());
            } else {
                this.order.setText("");
            }
        }

        // Unlike the order branch, a missing purchase order leaves the text view untouched while
        // the container is already visible.
        if(transaction.getPurchaseOrder() > 0) {
            purchaseOrderContainer.setVisibility(View.VISIBLE);
            PurchaseOrder purchaseOrder = DBPurchaseOrder.querySingle(this, transaction.getPurchaseOrder());
            if(purchaseOrder != null) {
                this.purchaseOrder.setText(getString(R.string.nr) + ": " + purchaseOrder.getPurchaseorderNr());
            }
        }

        // The supplier is shown for every type except outgoing, and the container is shown only if
        // the supplier row exists. Together with the customer check below, at most one of the two
        // sections appears.
        if(transaction.getSupplier() > 0 && transaction.getType() != Transaction.TRANSACTION_OUTGOING) {
            Supplier supplier = DBSupplier.querySingle(this, transaction.getSupplier());
            if(supplier != null) {
                supplierContainer.setVisibility(View.VISIBLE);
                // Builds five lines: number, company, street, "zip city" and country.
                this.supplier.setText(supplier.getSupplierNr() + "\n"
                                        + supplier.getCompanyName() + "\n"
                                        + supplier.getStreet() + "\n"
                                        + supplier.getZipCode() + " " + supplier.getCity() + "\n"
                                        + supplier.getCountry());
            }
        }

        // The customer is shown only for outgoing transactions, which is the exact opposite of the
        // supplier condition.
        if(transaction.getCustomer() > 0 && transaction.getType() == Transaction.TRANSACTION_OUTGOING) {
            Customer customer = DBCustomer.querySingle(this, transaction.getCustomer());
            if(customer != null) {
                customerContainer.setVisibility(View.VISIBLE);
                this.customer.setText(customer.getCustomerNr() + "\n"
                                        + customer.getCompanyName() + "\n"
                                        + customer.getStreet() + "\n"
                                        + customer.getZipCode() + " " + customer.getCity() + "\n"
                                        + customer.getCountry());
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_transaction, menu);
        // Returning true makes the inflated menu appear.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Transactions belonging to an order or a purchase order cannot be deleted here. The order
        // is checked first, so one linked to both shows the order message.
        if(id == R.id.transaction_optionsmenu_delete) {
            if(transaction.getOrder() > 0) {
                Dialogs.showError(this, getString(R.string.you_cant_delete_a_transaction_of_an_order));
                return true;
            } else if(transaction.getPurchaseOrder() > 0) {
                Dialogs.showError(this, getString(R.string.you_cant_delete_a_transaction_of_a_purchase_order));
                return true;
            }
            showTransactionDeleteDialog(transaction);
        }

        // Returns true for every item, handled or not, so the superclass handler never runs.
        return true;
    }

    /**
     * The parameter shadows the field but is the same object, passed in from
     * onOptionsItemSelected.
     */
    private void showTransactionDeleteDialog(final Transaction transaction) {
        new LovelyStandardDialog(this)
                .setTopColorRes(R.color.primary_dark)
                .setIcon(R.drawable.ic_delete_white)
                .setTitle(R.string.delete)
                .setMessage(R.string.are_you_sure_you_want_to_delete_this_transaction)
                .setPositiveButton(android.R.string.yes, new View.OnClickListener() {
                    // Deletes the row first, then re-reads the product by the id kept in the
                    // in-memory transaction, which stays usable after the row is gone, and
                    // recalculates its stock.
                    @Override
                    public void onClick(View onListItemClicked) {
                        // delete
                        DBTransaction.delete(context, transaction);

                        // update product stock
                        Product product = DBProduct.querySingle(context, transaction.getProduct());
                        // If the product no longer exists, the stock recalculation is skipped.
                        if(product != null) {
                            ProductStockHelper.calculate(context, product);
                        }

                        ToastHelper.showToastInfo(context, R.string.the_transaction_has_been_successfully_deleted);

                        // Closes the screen because the transaction it displays no longer exists.
                        finish();
                    }
                })
                .setNegativeButton(android.R.string.no, null)
                .show();
    }

    /**
     * One listener serves all four show buttons and dispatches on the clicked view's id. Each case
     * re-queries the linked record and starts the target screen only if the record still exists,
     * passing its id as an extra such as "orderId".
     */
    private class ImageViewClicked implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.transaction_order_show_button:
                    // open order activity
                    Order order = DBOrder.querySingle(context, transaction.getOrder());
                    if(order != null) {
                        Intent i = new Intent(context, OrderFragmentActivity.class);
                        i.putExtra("orderId", order.getId());
                        startActivity(i);
                    }
                    break;
                case R.id.transaction_purchaseorder_show_button:
                    // open purchase order activity
                    PurchaseOrder purchaseOrder = DBPurchaseOrder.querySingle(context, transaction.getPurchaseOrder());
                    if(purchaseOrder != null) {
                        Intent i = new Intent(context, PurchaseOrderFragmentActivity.class);
                        i.putExtra("purchaseOrderId", purchaseOrder.getId());
                        startActivity(i);
                    }
                    break;
                // Supplier and customer open their edit screens, not a separate view screen.
                case R.id.transaction_supplier_show_button:
                    Supplier supplier = DBSupplier.querySingle(context, transaction.getSupplier());
                    if(supplier != null) {
                        Intent i = new Intent(context, SupplierEditActivity.class);
                        i.putExtra("supplierId", supplier.getId());
                        startActivity(i);
                    }
                    break;
                case R.id.transaction_customer_show_button:
                    Customer customer = DBCustomer.querySingle(context, transaction.getCustomer());
                    if(customer != null) {
                        Intent i = new Intent(context, CustomerEditActivity.class);
                        i.putExtra("customerId", customer.getId());
                        startActivity(i);
                    }
                    break;
            }
        }
    }
}
