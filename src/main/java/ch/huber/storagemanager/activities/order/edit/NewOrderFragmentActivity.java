/*
 * An Android screen for creating or editing an order across two pager pages: order and customer
 * data on page 0, product lines on page 1. onCreate loads the order named by the "orderId" extra,
 * or starts a fresh Order, then installs the page adapter and tabs. Saving validates both pages,
 * writes the order row, reconciles its product lines, and writes an outgoing stock transaction for
 * each line whose storage area exists. It also recalculates stock and links any offer named by
 * "offerId". Edit mode closes after saving; create mode resets the form for the next order.
 */
package ch.huber.storagemanager.activities.order.edit;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import ch.huber.storagemanager.R;
import ch.huber.storagemanager.activities.order.show.OrderFragmentActivity;
import ch.huber.storagemanager.adapters.NewOrderFragmentPageAdapter;
import ch.huber.storagemanager.database.OrderTable;
import ch.huber.storagemanager.database.models.Customer;
import ch.huber.storagemanager.database.models.Offer;
import ch.huber.storagemanager.database.models.Order;
import ch.huber.storagemanager.database.models.OrderProduct;
import ch.huber.storagemanager.database.models.Product;
import ch.huber.storagemanager.database.models.Transaction;
import ch.huber.storagemanager.dialogs.Dialogs;
import ch.huber.storagemanager.helper.calculations.OrderCalc;
import ch.huber.storagemanager.helper.product.ProductStockHelper;
import ch.huber.storagemanager.helper.tables.DBCustomer;
import ch.huber.storagemanager.helper.tables.DBOffer;
import ch.huber.storagemanager.helper.tables.DBOrder;
import ch.huber.storagemanager.helper.tables.DBOrderProduct;
import ch.huber.storagemanager.helper.tables.DBProduct;
import ch.huber.storagemanager.helper.tables.DBProductStorageArea;
import ch.huber.storagemanager.helper.tables.DBTransaction;
import ch.huber.storagemanager.helper.toasts.ToastHelper;
import ch.huber.storagemanager.helper.versions.VersionHelper;
import ch.huber.storagemanager.settings.Settings;

import com.google.android.material.tabs.TabLayout;
import com.yarolegovich.lovelydialog.LovelyCustomDialog;
import com.yarolegovich.lovelydialog.LovelyStandardDialog;

import java.util.List;

/**
 * This activity shows fragments, so the order dialog can
 * be handled more comfortable.
 * Advantages:
 * - the keyboard can be hidden automatically
 */
public class NewOrderFragmentActivity extends AppCompatActivity {

    private Toolbar toolbar;
    private TabLayout tabLayout;
    private ViewPager viewPager;

    /**
     * The order being filled by this screen. After an insert it is replaced by the re-queried row
     * so later steps see its database id.
     */
    private Order order = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_order_fragment);
        refViews();
        initToolbar();
        setOrder();
        initViewPager();
        initTabLayout();
        addListeners();
    }

    private void refViews() {
        this.toolbar = findViewById(R.id.new_order_fragment_toolbar);
        this.tabLayout = findViewById(R.id.new_order_fragment_tablayout);
        this.viewPager = findViewById(R.id.new_order_fragment_pager);
    }

    private void initToolbar() {
        setSupportActionBar(toolbar);
    }

    private void setOrder() {
        // A missing extra gives id 0. If no row is found, a new unsaved Order is used, so later
        // steps always have an object to fill.
        this.order = DBOrder.querySingle(this, getOrderIdFromIntent());
        if (this.order == null) this.order = new Order();
    }

    private long getOrderIdFromIntent() {
        // An absent extra yields 0, which isEditMode treats as creating a new order.
        return getIntent().getLongExtra("orderId", 0);
    }

    private void initViewPager() {
        viewPager.setAdapter(new NewOrderFragmentPageAdapter(getSupportFragmentManager(), this));
    }

    private void initTabLayout() {
        tabLayout.setupWithViewPager(viewPager);
    }

    private void addListeners() {
        viewPager.addOnPageChangeListener(new OnFragmentPageChangeListener());
    }

    private boolean isEditMode() {
        // Edit mode depends on the intent extra, not on this.order's id. So after a new order is
        // saved and the form is reset, the screen stays in create mode.
        return getOrderIdFromIntent() > 0;
    }

    public NewOrderDataFragment getDataFragment() {
        // Position 0 is assumed to hold the data page. The cast throws ClassCastException if the
        // adapter orders its pages differently.
        return (NewOrderDataFragment) viewPager.getAdapter().instantiateItem(viewPager, 0);
    }

    public NewOrderProductsFragment getProductsFragment() {
        return (NewOrderProductsFragment) viewPager.getAdapter().instantiateItem(viewPager, 1);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_new_order, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.new_order_optionsmenu_save) {
            save();
        }

        // Returns true for every item, so other menu items are consumed without any action.
        return true;
    }

    private void save() {
        // saveOrder runs before updateOffer because a new order only gets its id when it is
        // inserted. showSavedDialog receives the saved order before setOrder swaps the field for a
        // fresh Order. Because the create-mode intent carries no orderId, the next save inserts a
        // new row instead of overwriting this one.
        if (isValid()) {
            saveOrder();
            updateOffer();
            if (isEditMode()) {
                finish();
            } else {
                showSavedDialog(order);
                getDataFragment().setDefaultValues();
                getProductsFragment().setValues();
                setOrder();
                viewPager.setCurrentItem(0, true);
            }
        }
    }

    private void updateOffer() {
        // The offer id is read from the intent on each save, so every save made here links that
        // offer to the order just saved. A missing or unknown offer id changes nothing.
        Offer offer = DBOffer.querySingle(this, getOfferIdFromIntent());
        if (offer != null) {
            offer.setOrderId(order.getId());

            DBOffer.update(this, offer);
        }
    }

    private long getOfferIdFromIntent() {
        return getIntent().getLongExtra("offerId", 0);
    }

    private void showSavedDialog(Order order) {
        // Each of the four icons opens OrderFragmentActivity for the saved order and then
        // dismisses the dialog. Three of them also set a boolean extra (show, print or email the
        // invoice); the plain show icon passes only the id.
        LovelyCustomDialog dialog = new LovelyCustomDialog(this)
                .setView(R.layout.dialog_order_finish)
                .setTopColorRes(R.color.primary_dark)
                .setIcon(R.drawable.ic_save_white)
                .setTitle(R.string.order_saved)
                .setMessage("");

        dialog.configureView(v -> {
            ImageView pdfImageView = v.findViewById(R.id.dialog_order_finish_pdf_imageview);
            ImageView printerImageView = v.findViewById(R.id.dialog_order_finish_printer_imageview);
            ImageView showImageView = v.findViewById(R.id.dialog_order_finish_show_imageview);
            ImageView emailImageView = v.findViewById(R.id.dialog_order_finish_email_imageview);

            pdfImageView.setOnClickListener(v1 -> {
                Intent intent = new Intent(this, OrderFragmentActivity.class);
                intent.putExtra("orderId", order.getId());
                intent.putExtra("open_for_show_invoice", true);
                startActivity(intent);
                dialog.dismiss();
            });

            printerImageView.setOnClickListener(v1 -> {
                Intent intent = new Intent(this, OrderFragmentActivity.class);
                intent.putExtra("orderId", order.getId());
                intent.putExtra("open_for_print_invoice", true);
                startActivity(intent);
                dialog.dismiss();
            });

            showImageView.setOnClickListener(v1 -> {
                Intent intent = new Intent(this, OrderFragmentActivity.class);
                intent.putExtra("orderId", order.getId());
                startActivity(intent);
                dialog.dismiss();
            });

            emailImageView.setOnClickListener(v1 -> {
                Intent intent = new Intent(this, OrderFragmentActivity.class);
                intent.putExtra("orderId", order.getId());
                intent.putExtra("open_for_email_invoice", true);
                startActivity(intent);
                dialog.dismiss();
            });
        }).show();
    }

    private boolean isValid() {
        // Checks run in order, and the first failure shows its message and stops. The free-version
        // limit comes first, so a blocked user sees no field errors.
        if (isLimitOfFreeVersionReached()) {
            showDownloadDialogPaidVersion();
            return false;
        }

        if (getDataFragment().getNr() <= 0) {
            Dialogs.showError(this, getString(R.string.invalid_number));
            return false;
        }

        // Looks up any stored order already using the entered number.
        Order order = DBOrder.querySingle(this, "order_number=?"
                , new String[]{String.valueOf(getDataFragment().getNr())}, null);
        // In create mode, any match is a duplicate.
        if (order != null && !isEditMode()) {
            Dialogs.showError(this, getString(R.string.order_with_this_number_already_exists));
            return false;
        }

        // In edit mode, a match only conflicts if it is a different row. Editing id 5 with number
        // 12 passes when the match is id 5 and fails when it is id 7.
        if (this.order != null && order != null && order.getId() != this.order.getId()) {
            Dialogs.showError(this, getString(R.string.order_with_this_number_already_exists));
            return false;
        }

        // The picker must yield a positive epoch time in milliseconds.
        if (getDataFragment().getDateTimePicker().getMillis() <= 0) {
            Dialogs.showError(this, getString(R.string.undefined_date_format));
            return false;
        }

        if (getProductsFragment().getOrderProducts().isEmpty()) {
            Dialogs.showError(this, getString(R.string.an_order_without_products_is_not_allowed));
            return false;
        }

        return true;
    }

    private void showDownloadDialogPaidVersion() {
        VersionHelper.showDownloadDialog(this,
                getString(R.string.the_maximum_of_value_orders_is_reached, "3") + " " + getString(R.string.for_no_restrictions_buy_the_full_version));
    }

    private boolean isLimitOfFreeVersionReached() {
        // Edits are never limited. A free user creating an order is blocked when the order table
        // count equals three; with two stored orders the count is 2 and creation proceeds.
        if (VersionHelper.isPaidVersion()) return false;
        if (isEditMode()) return false;
        return new OrderTable(this).countRecords() == 3;
    }

    public Customer getCustomer() {
        // Returns null when no customer has the entered number. saveOrder then keeps the order's
        // previous customer id while still copying the typed name and address.
        return DBCustomer.querySingle(this, "customer_number=?"
                , new String[]{String.valueOf(getDataFragment().getCustomerNr())}, null);
    }

    private void saveOrder() {
        long nr = getDataFragment().getNr();
        // Every field is copied from the data page. Currency comes from the current settings, and
        // completed is reset to false even when editing.
        order.setOrderNr(nr);

        Customer customer = getCustomer();
        if (customer != null) {
            order.setCustomerId(customer.getId());
        }
        order.setCustomerName(getDataFragment().getCustomerName());
        order.setCustomerAddressAddition(getDataFragment().getCustomerAddressAddition());
        order.setCustomerStreet(getDataFragment().getCustomerStreet());
        order.setCustomerZip(getDataFragment().getCustomerZip());
        order.setCustomerCity(getDataFragment().getCustomerCity());
        order.setCustomerCountry(getDataFragment().getCustomerCountry());
        order.setDate(getDataFragment().getDateTimePicker().getMillis());
        order.setDelivery(getDataFragment().getDelivery());
        order.setDeliveryCost(getDataFragment().getDeliveryCost());
        order.setCurrency(Settings.getCurrency(this));
        order.setNote(getDataFragment().getNote());
        order.setCompleted(false);

        if (order.getId() > 0) {
            DBOrder.update(this, order);
        } else {
            Uri uriOrder = DBOrder.insert(this, order);
            // The new row id is parsed from the last segment of the returned content URI.
            // Re-querying then gives this.order that id for the product lines, transactions and
            // offer link.
            long orderId = Long.parseLong(uriOrder.getLastPathSegment());
            order = DBOrder.querySingle(this, orderId);
        }

        // Stale lines are deleted before the current list is written, so only rows that existed
        // before this save are compared.
        removeDeletedOrderProducts();
        saveOrderProducts();

        ToastHelper.showToastSuccess(this, R.string.order_saved);
    }

    private void removeDeletedOrderProducts() {
        List<OrderProduct> newOrderProducts = getProductsFragment().getOrderProducts();
        // The "order_nr" column is matched against the order's row id, not its order number.
        List<OrderProduct> oldOrderProducts = DBOrderProduct.query(this, "order_nr = ?"
                , new String[]{String.valueOf(order.getId())}, null);
        // Matching is by line id. A stored line whose id is absent from the page's list was
        // removed by the user and is deleted; unsaved lines never match stored ids.
        for (OrderProduct oldOrderProduct : oldOrderProducts) {
            boolean found = false;
            for (OrderProduct newOrderProduct : newOrderProducts) {
                if (oldOrderProduct.getId() == newOrderProduct.getId()) {
                    found = true;
                    break;
                }
            }

            if (!found) {
                DBOrderProduct.delete(this, oldOrderProduct);
            }
        }
    }

    private void saveOrderProducts() {
        List<OrderProduct> newOrderProducts = getProductsFragment().getOrderProducts();

        // Totals are computed from the page's lines before any line is written. Delivery cost
        // feeds tax and total but is not passed to the subtotal.
        order.setSubtotal(OrderCalc.getSubtotal(this, newOrderProducts));
        order.setTax(OrderCalc.getTax(this, newOrderProducts, order.getDeliveryCost()));
        order.setTotal(OrderCalc.getTotal(this, newOrderProducts, order.getDeliveryCost()));

        // A second update of the order row stores the totals just computed.
        DBOrder.update(this, order);
        // Position records list order (0, 1, 2 …) so lines keep the sequence shown on the products
        // page.
        int position = 0;
        for (OrderProduct newOrderProduct : newOrderProducts) {
            newOrderProduct.setOrder(order.getId());
            newOrderProduct.setPosition(position);
            if (newOrderProduct.getId() > 0) {
                DBOrderProduct.update(this, newOrderProduct);
            } else {
                Uri uri = DBOrderProduct.insert(this, newOrderProduct);
                long insertedId = Long.parseLong(uri.getLastPathSegment());
                // The inserted line is re-queried so saveTransaction links to its real id. Only
                // the loop variable is replaced, not the list element.
                newOrderProduct = DBOrderProduct.querySingle(this, insertedId);
            }

            saveTransaction(newOrderProduct);
            position++;
        }
    }

    private void saveTransaction(OrderProduct newOrderProduct) {
        // A line without an existing storage area gets no transaction and no stock recalculation.
        if (DBProductStorageArea.querySingle(this, newOrderProduct.getProductStorageArea()) != null) {
            // Reuses the transaction already linked to the line, so editing an order updates its
            // stock movement instead of adding a second one.
            Transaction transaction = DBTransaction.querySingle(this, newOrderProduct.getTransaction());
            if (transaction == null) {
                transaction = new Transaction();
            }

            transaction.setOrder(order.getId());
            transaction.setOrderProduct(newOrderProduct.getId());
            transaction.setProduct(newOrderProduct.getProduct());
            transaction.setProductStorageArea(newOrderProduct.getProductStorageArea());
            transaction.setQuantity(newOrderProduct.getQuantity());
            transaction.setCustomer(order.getCustomerId());
            transaction.setType(Transaction.TRANSACTION_OUTGOING);
            // The movement is stamped with the order date, not the time of saving.
            transaction.setTimestamp(order.getDate());

            if (transaction.getId() > 0) {
                DBTransaction.update(this, transaction);
            } else {
                Uri uriTransaction = DBTransaction.insert(this, transaction);
                long transactionId = Long.parseLong(uriTransaction.getLastPathSegment());
                transaction = DBTransaction.querySingle(this, transactionId);
            }

            // Stock is recalculated after the transaction is written, so the product's level
            // includes this quantity.
            Product product = DBProduct.querySingle(this, transaction.getProduct());
            if (product != null) {
                ProductStockHelper.calculate(this, product);
            }

            // The line stores the transaction id, which needs one more update of the line row.
            newOrderProduct.setTransaction(transaction.getId());
            DBOrderProduct.update(this, newOrderProduct);
        }
    }

    @Override
    public void onBackPressed() {
        // Confirmation is asked only when the form holds data; otherwise back closes at once.
        if (hasSomethingChanged()) {
            showCancelDialog();
        } else {
            super.onBackPressed();
        }
    }

    private void showCancelDialog() {
        // The yes button calls super.onBackPressed to skip this override, so the dialog does not
        // reopen.
        new LovelyStandardDialog(this)
                .setTopColorRes(R.color.primary_dark)
                .setIcon(R.drawable.ic_cancel_white)
                .setTitle(R.string.cancel)
                .setMessage(R.string.do_you_want_to_cancel_processing)
                .setPositiveButton(R.string.yes, v -> super.onBackPressed())
                .setNegativeButton(R.string.no, null)
                .show();
    }

    private boolean hasSomethingChanged() {
        // Change is judged by non-default values, not by comparison with the loaded order: a
        // positive customer number or delivery cost, a non-empty note, or any product line.
        // Editing only other fields, such as the address or date, closes without asking.
        return getDataFragment().getCustomerNr() > 0
                || getDataFragment().getDeliveryCost() > 0
                || !getDataFragment().getNote().isEmpty()
                || !getProductsFragment().getOrderProducts().isEmpty();
    }

    /**
     * Only scroll-state changes are handled; the other two callbacks are empty.
     */
    private class OnFragmentPageChangeListener implements ViewPager.OnPageChangeListener {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {

        }

        @Override
        public void onPageScrollStateChanged(int state) {
            // hide softinputkeyboard after changing the fragment
            if (viewPager.getCurrentItem() == 1) {
                // This runs on every scroll-state change while the products page is current. That
                // covers arriving there by swipe or tab, so a keyboard left open by the data
                // page's inputs is closed.
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(viewPager.getWindowToken(), 0);
            }
        }
    }
}
