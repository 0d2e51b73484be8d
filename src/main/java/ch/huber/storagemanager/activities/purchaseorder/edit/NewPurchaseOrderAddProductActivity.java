/*
 * Runs the screen for adding a product line to a new purchase order, or for editing one, and hands
 * the result back to the caller in a result intent. The product and the product-storage-area link
 * can be chosen in four ways: by typing or scanning an EAN, by typing or scanning a storage-area
 * barcode, or by picking from list screens. Each path converges on setProductValues and
 * setProductStorageAreaValues, which fill the form and the shared product/productStorageArea
 * fields. The EAN and storage-area fields are written through setters that detach their text
 * watchers, so one lookup cannot trigger the other. Saving validates the form, then finishes with
 * either an update/add intent or a delete intent.
 */
package ch.huber.storagemanager.activities.purchaseorder.edit;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import ch.huber.storagemanager.R;
import ch.huber.storagemanager.activities.products.edit.ProductEditActivity;
import ch.huber.storagemanager.activities.products.list.ProductListActivity;
import ch.huber.storagemanager.activities.productstorages.list.ProductStorageListActivity;
import ch.huber.storagemanager.database.models.Product;
import ch.huber.storagemanager.database.models.ProductStorageArea;
import ch.huber.storagemanager.database.models.StorageArea;
import ch.huber.storagemanager.dialogs.Dialogs;
import ch.huber.storagemanager.helper.formats.FormatHelper;
import ch.huber.storagemanager.helper.formats.QuantityInputFilter;
import ch.huber.storagemanager.helper.product.ProductHelper;
import ch.huber.storagemanager.helper.product.ProductStockHelper;
import ch.huber.storagemanager.helper.scanner.ScannerHelper;
import ch.huber.storagemanager.helper.tables.DBProduct;
import ch.huber.storagemanager.helper.tables.DBProductStorageArea;
import ch.huber.storagemanager.helper.tables.DBStorageArea;
import ch.huber.storagemanager.helper.toasts.ToastHelper;
import ch.huber.storagemanager.settings.Settings;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.yarolegovich.lovelydialog.LovelyStandardDialog;

import java.text.ParseException;
import java.util.List;

/**
 * Edit mode is chosen when the caller passes a listviewPosition of 0 or more; otherwise the screen
 * starts empty for a new line.
 */
public class NewPurchaseOrderAddProductActivity extends AppCompatActivity {

    /**
     * Request codes for startActivityForResult, dispatched in onActivityResult; the barcode
     * scanner instead returns under IntentIntegrator.REQUEST_CODE.
     */
    private static final int INTENT_CHOOSE_PRODUCT = 1;
    private static final int INTENT_CHOOSE_PRODUCTSTORAGE = 2;
    private static final int INTENT_ADD_PRODUCT = 3;

    private Toolbar toolbar;
    private TextInputEditText productTitle;
    private ImageView productImage;
    private ImageView productChoose;
    private TextInputEditText ean;
    private ImageView eanScan;
    private TextInputEditText productStorageAreaTitle;
    private TextInputEditText storageAreaCode;
    private ImageView storageAreaScan;
    private TextInputEditText unitprice;
    private TextInputLayout quantityLayout;
    private TextInputEditText quantity;
    private Button quantityPlus;
    private Button quantityMinus;
    private TextInputEditText discount;
    private CheckBox discountInPercent;
    private CheckBox fastEntry;
    private LinearLayout stockContainer;
    private TextView stock;

    /**
     * Kept as fields so the same watcher instance can be detached and reattached by the
     * *WithoutListener setters.
     */
    private EANTextWatcher eanTextWatcher = new EANTextWatcher();
    private StorageAreaCodeTextWatcher storageAreaCodeTextWatcher = new StorageAreaCodeTextWatcher();
    /**
     * The current selection; null means none is selected, which also relaxes the EAN and
     * storage-area checks in isValid.
     */
    private Product product = null;
    private ProductStorageArea productStorageArea = null;
    /**
     * Set by launchScanner before the scan and read in handleScanResult, which treats every value
     * other than 1 as a storage-area scan.
     */
    private int scanOrigin = 0; // 1 = product ean
                                // 2 = storage area

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The steps run in this order because refViews must fill the view fields before anything
        // touches them. Listeners are attached before values are set, so the quantity watcher
        // already refreshes the stock box when setQuantity runs. invalidateOptionsMenu then lets
        // onPrepareOptionsMenu hide or show the delete item.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_purchaseorder_add_product);
        refViews();
        initToolbar();
        setListeners();
        setValues();
        setVisibility();
        invalidateOptionsMenu();
    }


    private void refViews() {
        toolbar = (Toolbar) findViewById(R.id.new_purchaseorder_add_product_toolbar);
        productTitle = (TextInputEditText) findViewById(R.id.new_purchaseorder_add_product_product_title);
        productImage = (ImageView) findViewById(R.id.new_purchaseorder_add_product_product_imageview);
        productChoose = (ImageView) findViewById(R.id.new_purchaseorder_add_product_product_choose);
        ean = (TextInputEditText) findViewById(R.id.new_purchaseorder_add_product_ean);
        eanScan = (ImageView) findViewById(R.id.new_purchaseorder_add_product_ean_scan);
        productStorageAreaTitle = (TextInputEditText) findViewById(R.id.new_purchaseorder_add_product_productstoragearea);
        storageAreaCode = (TextInputEditText) findViewById(R.id.new_purchaseorder_add_product_storagearea_code);
        storageAreaScan = (ImageView) findViewById(R.id.new_purchaseorder_add_product_storagearea_scan);
        unitprice = (TextInputEditText) findViewById(R.id.new_purchaseorder_add_product_unitprice);
        quantityLayout = (TextInputLayout) findViewById(R.id.new_purchaseorder_add_product_quantity_layout);
        quantity = (TextInputEditText) findViewById(R.id.new_purchaseorder_add_product_quantity);
        quantityPlus = (Button) findViewById(R.id.new_purchaseorder_add_product_quantity_plus);
        quantityMinus = (Button) findViewById(R.id.new_purchaseorder_add_product_quantity_minus);
        discount = (TextInputEditText) findViewById(R.id.new_purchaseorder_add_product_discount);
        discountInPercent = (CheckBox) findViewById(R.id.new_purchaseorder_add_product_discount_in_percent);
        fastEntry = (CheckBox) findViewById(R.id.new_purchaseorder_add_product_fast_mode);
        stockContainer = (LinearLayout) findViewById(R.id.new_purchaseorder_add_product_stock_container);
        stock = (TextView) findViewById(R.id.new_purchaseorder_add_product_stock_textview);
    }

    private void initToolbar() {
        setSupportActionBar(toolbar);
    }

    /**
     * One ButtonClicked or ImageClicked class serves several views and dispatches on the view id,
     * so a new button must also get a case there.
     */
    private void setListeners() {
        productChoose.setOnClickListener(new ImageClicked());
        productImage.setOnClickListener(new ImageClicked());
        eanScan.setOnClickListener(new ButtonClicked());
        productStorageAreaTitle.setOnClickListener(new EditTextClicked());
        storageAreaScan.setOnClickListener(new ButtonClicked());
        // Removing first guarantees a single registration of each watcher even if this method ran
        // twice.
        ean.removeTextChangedListener(eanTextWatcher);
        ean.addTextChangedListener(eanTextWatcher);
        storageAreaCode.removeTextChangedListener(storageAreaCodeTextWatcher);
        storageAreaCode.addTextChangedListener(storageAreaCodeTextWatcher);
        quantity.addTextChangedListener(new QuantityTextWatcher());
        quantityPlus.setOnClickListener(new ButtonClicked());
        quantityMinus.setOnClickListener(new ButtonClicked());
        // QuantityInputFilter limits what can be typed into the quantity field.
        quantity.setFilters(new InputFilter[]{new QuantityInputFilter(this)});
        fastEntry.setOnCheckedChangeListener(new FastEntryCheckedChangedListener());
    }

    /**
     * The extras getters fall back to 0 when a value is absent; the discount flag falls back to
     * the purchase-order setting instead.
     */
    private long getProductIdFromIntent() {
        return getIntent().getLongExtra("productId", 0);
    }

    private long getProductStorageAreaIdFromIntent() {
        return getIntent().getLongExtra("productStorageAreaId", 0);
    }

    private String getProductTitleFromIntent() {
        return getIntent().getStringExtra("productTitle");
    }

    private float getProductQuantityFromIntent() {
        return getIntent().getFloatExtra("quantity", 0);
    }

    private float getProductUnitpriceFromIntent() {
        return getIntent().getFloatExtra("unitprice", 0);
    }

    private float getProductDiscountFromIntent() {
        return getIntent().getFloatExtra("discount", 0);
    }

    private boolean getIsDiscountInPercentFromIntent() {
        return getIntent().getBooleanExtra("discountInPercent", Settings.isPurchaseorderDiscountInPercent(this));
    }

    private int getProductListViewPositionFromIntent() {
        return getIntent().getIntExtra("listviewPosition", NewPurchaseOrderProductsFragment.UNDEFINED);
    }

    /**
     * A position of 0 or more means an existing list row is being edited.
     */
    private boolean isEditMode() {
        return getProductListViewPositionFromIntent() >= 0;
    }

    /**
     * The origin must be stored before the scanner starts, because the result arrives later in
     * onActivityResult with no other hint of which field it was for.
     */
    private void launchScanner(int origin) {
        scanOrigin = origin;
        ScannerHelper.launchScanner(this);
    }

    private void launchProductActivity() {
        Intent intent = new Intent(this, ProductListActivity.class);
        intent.putExtra("pickProduct", true);
        startActivityForResult(intent, INTENT_CHOOSE_PRODUCT);
    }

    /**
     * Prefers the selected product as the picker filter. Without one it resolves the typed
     * storage-area barcode. With neither, it shows the product-not-found toast.
     */
    private void launchProductStorageAreaActivity() {
        if (product != null) {
            launchProductStorageAreaActivity(product);
        } else {
            if (!storageAreaCode.getText().toString().isEmpty()) {
                launchProductStorageAreaActivity(DBStorageArea.querySingle(this, "barcode = ?",
                        new String[]{storageAreaCode.getText().toString()}, null));
            } else {
                ToastHelper.showToastError(this, R.string.product_not_found);
            }
        }
    }

    /**
     * Opens the storage list filtered to this product's storage areas in pick mode; the choice
     * comes back under INTENT_CHOOSE_PRODUCTSTORAGE.
     */
    private void launchProductStorageAreaActivity(Product product) {
        if (product != null) {
            Intent intent = new Intent(this, ProductStorageListActivity.class);
            intent.putExtra("productId", product.getId());
            intent.putExtra("pickProductStorage", true);
            startActivityForResult(intent, INTENT_CHOOSE_PRODUCTSTORAGE);
        } else {
            ToastHelper.showToastError(this, R.string.product_not_found);
        }
    }

    /**
     * Same picker as the product overload, but filtered by storage area through the storageAreaId
     * extra.
     */
    private void launchProductStorageAreaActivity(StorageArea storageArea) {
        if (storageArea != null) {
            Intent intent = new Intent(this, ProductStorageListActivity.class);
            intent.putExtra("storageAreaId", storageArea.getId());
            intent.putExtra("pickProductStorage", true);
            startActivityForResult(intent, INTENT_CHOOSE_PRODUCTSTORAGE);
        } else {
            ToastHelper.showToastError(this, R.string.storagearea_not_found);
        }
    }

    private void launchProductImage() {
        if (product != null) {
            ProductHelper.openImageLarge(this, product);
        }
    }

    /**
     * The fast-entry option is hidden while editing an existing row, so it only applies when
     * adding lines.
     */
    private void setVisibility() {
        if (isEditMode()) {
            findViewById(R.id.new_purchaseorder_add_product_fast_mode_wrapper).setVisibility(View.GONE);
        }
    }

    private void setValues() {
        if (isEditMode()) {
            setExistValues();
        } else {
            setDefaultValues();
        }
    }

    /**
     * productStorageArea is set to null before setQuantity runs, so the quantity watcher hides the
     * stock box. Clearing the EAN and storage-area text fires their watchers, which return at once
     * on empty text.
     */
    private void setDefaultValues() {
        product = null;
        productTitle.setText("");
        setProductPicture();
        ean.setText("");
        ean.requestFocus();
        productStorageArea = null;
        productStorageAreaTitle.setText("");
        storageAreaCode.setText("");
        // Starts a new line at quantity 1 with no discount.
        setUnitprice(0f);
        quantityLayout.setHint(getString(R.string.quantity));
        setQuantity(1);
        setDiscount(0);
        setDiscountInPercent(Settings.isPurchaseorderDiscountInPercent(this));
        setFastEntry(Settings.isPurchaseOrderProductsFastEntry(this));
        setStockValues();
    }

    /**
     * Product and storage-area link are loaded first, which fills the unit price from the
     * product's purchase price and sets the discount to 0. The stored line values from the intent
     * are applied afterwards, so they overwrite those defaults. For example, a purchase price of
     * 10 is replaced by a stored unit price of 8.5.
     */
    private void setExistValues() {
        Product product = DBProduct.querySingle(this, getProductIdFromIntent());
        if (product != null) {
            setProductValues(product);
        }
        ProductStorageArea productStorageArea = DBProductStorageArea.querySingle(this, getProductStorageAreaIdFromIntent());
        if (productStorageArea != null) {
            setProductStorageAreaValues(productStorageArea);
        }
        setProductTitle(getProductTitleFromIntent());
        setUnitprice(getProductUnitpriceFromIntent());
        setQuantity(getProductQuantityFromIntent());
        setDiscount(getProductDiscountFromIntent());
        setDiscountInPercent(getIsDiscountInPercentFromIntent());
        setFastEntry(Settings.isPurchaseOrderProductsFastEntry(this));
    }

    /**
     * Adds one to whatever parses from the field, e.g. 2 becomes 3; a parse failure in getQuantity
     * counts as 0, so an empty field becomes 1.
     */
    private void incQuantity() {
        try {
            setQuantity(getQuantity() + 1);
        } catch (NumberFormatException nfe) {
            setQuantity(0);
        }
        setStockValues();
    }

    /**
     * Only subtracts when the value is at least 1, so the quantity never goes negative: 1 becomes
     * 0, while 0.5 stays 0.5.
     */
    private void decQuantity() {
        try {
            if (getQuantity() >= 1) {
                setQuantity((getQuantity() - 1));
            }
        } catch (NumberFormatException nfe) {
            setQuantity(0);
        }
        setStockValues();
    }

    /**
     * Writes the EAN without the EAN watcher running, so no second product lookup clears the
     * storage area just chosen. Identical text is left alone.
     */
    private void setEanWithoutListener(String eanText) {
        ean.removeTextChangedListener(eanTextWatcher);
        if (!ean.getText().toString().equals(eanText)) {
            ean.setText(eanText);
        }
        ean.addTextChangedListener(eanTextWatcher);
    }

    /**
     * Same idea for the storage-area barcode: setting it from a selection must not re-run the
     * barcode lookup in StorageAreaCodeTextWatcher.
     */
    private void setStorageAreaCodeWithoutListener(String barcodeText) {
        storageAreaCode.removeTextChangedListener(storageAreaCodeTextWatcher);
        if (!storageAreaCode.getText().toString().equals(barcodeText)) {
            storageAreaCode.setText(barcodeText);
        }
        storageAreaCode.addTextChangedListener(storageAreaCodeTextWatcher);
    }

    @SuppressWarnings("ConstantConditions")
    private void setProductValues(Product p) {
        if (p != null) {
            product = p;
            productTitle.setText(product.getTitle());
            setProductPicture();
            setEanWithoutListener(product.getEanCode());
            quantityLayout.setHint(getString(R.string.quantity) + " (" + product.getUnit() + ")");
            setUnitprice(product.getPurchasePrice());
            setDiscount(0);
        } else {
            product = null;
            productTitle.setText("");
            setProductPicture();
            quantityLayout.setHint(getString(R.string.quantity));
            setUnitprice(0);
            setDiscount(0);
        }
    }

    /**
     * The barcode of the linked storage area is looked up and written without firing the barcode
     * watcher. The null branch keeps the barcode text. Both branches end by refreshing the stock
     * box.
     */
    private void setProductStorageAreaValues(ProductStorageArea psa) {
        if (psa != null) {
            productStorageArea = psa;
            productStorageAreaTitle.setText(ProductHelper.getProductStorageAreaAsText(this, psa));
            setStorageAreaCodeWithoutListener(DBStorageArea.querySingle(this, psa.getStorageAreaId()).getBarcode());
        } else {
            productStorageArea = null;
            productStorageAreaTitle.setText("");
        }
        setStockValues();
    }

    /**
     * The box is shown only while a storage link is selected. It turns the accent colour when
     * stock covers the entered quantity and light red otherwise; for example, stock 5 with
     * quantity 6 is red, and stock 5 with quantity 5 is accent.
     */
    private void setStockValues() {
        stockContainer.setVisibility(productStorageArea != null ? View.VISIBLE : View.GONE);
        if (productStorageArea != null) {
            stock.setText(ProductHelper.getProductStorageAreaStockAsText(this, productStorageArea));
            if (ProductStockHelper.get(this, productStorageArea) >= getQuantity()) {
                stockContainer.setBackgroundColor(ContextCompat.getColor(this, R.color.accent));
            } else {
                stockContainer.setBackgroundColor(ContextCompat.getColor(this, R.color.light_red));
            }
        }
    }

    /**
     * Reloads the product from the database by id, using id 0 when nothing is selected. The
     * thumbnail is hidden whenever no bitmap comes back.
     */
    private void setProductPicture() {
        long productId = product != null ? product.getId() : 0;
        Bitmap bitmap = ProductHelper.getImageThumb(this, DBProduct.querySingle(this, productId));
        if (bitmap != null) {
            productImage.setImageBitmap(bitmap);
            productImage.setVisibility(View.VISIBLE);
        } else {
            productImage.setImageBitmap(null);
            productImage.setVisibility(View.GONE);
        }
    }

    /**
     * A title is always required, but a line with no selected product skips the EAN and storage
     * checks, so a free-text title is accepted. With a product, a non-empty EAN must match a
     * stored product, or the add-product dialog is offered and saving stops. A storage link must
     * be chosen. The quantity must be above 0.
     */
    private boolean isValid() {
        if (productTitle.getText().toString().isEmpty()) {
            Dialogs.showError(this, getString(R.string.product) + ": " + getString(R.string.title_is_required));
            return false;
        }
        if (product != null) {
            if (!ean.getText().toString().isEmpty()) {
                Product pEan = DBProduct.querySingle(this, "ean_code = ?", new String[]{ean.getText().toString()}, null);
                if (pEan == null) {
                    showProductAddDialog(ean.getText().toString());
                    return false;
                }
            }
            if (productStorageArea == null) {
                Dialogs.showError(this, getString(R.string.storagearea_not_found));
                return false;
            }
        }
        if (getQuantity() <= 0) {
            Dialogs.showError(this, getString(R.string.invalid_quantity));
            return false;
        }
        if (getQuantity() <= 0) {
            Dialogs.showError(this, getString(R.string.quantity_cannot_be_0));
        }

        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            case INTENT_CHOOSE_PRODUCT:
                handleChooseProductIntent(requestCode, resultCode, intent);
                break;
            case INTENT_CHOOSE_PRODUCTSTORAGE:
                handleChooseProductStorageAreaIntent(requestCode, resultCode, intent);
                break;
            case INTENT_ADD_PRODUCT:
                handleAddProductResult(resultCode, intent);
                break;
            case IntentIntegrator.REQUEST_CODE:
                handleScanResult(requestCode, resultCode, intent);
                break;
            default:
                break;
        }
    }

    @SuppressWarnings("ConstantConditions")
    private void handleScanResult(int requestCode, int resultCode, Intent intent) {
        if (resultCode == RESULT_OK) {
            IntentResult scanningResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
            if (scanOrigin == 1) {
                handleScanEanResult(scanningResult);
            } else {
                handleScanStorageAreaResult(scanningResult);
            }
        }
    }

    @SuppressWarnings("ConstantConditions")
    private void handleScanEanResult(IntentResult scanningResult) {
        try {
            setEanWithoutListener(scanningResult.getContents());
            Product mProduct = DBProduct.querySingle(this, "ean_code = ?", new String[]{scanningResult.getContents()}, null);
            setProductValues(mProduct);
            setProductStorageAreaValues(null);
            setStorageAreaCodeWithoutListener("");

            if (mProduct != null) {
                List<ProductStorageArea> productStorageAreas = ProductHelper.getProductStorageAreas(this, mProduct);
                if (productStorageAreas.size() == 1) {
                    setProductStorageAreaValues(productStorageAreas.get(0));
                } else {
                    launchProductStorageAreaActivity(mProduct);
                }
            } else {
                showProductAddDialog(scanningResult.getContents());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @SuppressWarnings("ConstantConditions")
    private void handleScanStorageAreaResult(IntentResult scanningResult) {
        try {
            StorageArea storageArea = DBStorageArea.querySingle(this, "barcode = ?", new String[]{scanningResult.getContents()}, null);
            if (storageArea == null) {
                setProductValues(null);
                setProductStorageAreaValues(null);
                setStorageAreaCodeWithoutListener(scanningResult.getContents());
                Dialogs.showError(this, getString(R.string.storagearea_not_found));
            } else {
                setStorageAreaCodeWithoutListener(scanningResult.getContents());
                if (product != null) {
                    ProductStorageArea productStorageArea = ProductHelper.getProductStorageArea(this, product, storageArea);
                    if (productStorageArea != null) {
                        // Re-applying the same product also resets unit price and discount to the
                        // product defaults.
                        setProductValues(product);
                        setProductStorageAreaValues(productStorageArea);
                    } else {
                        setProductValues(product);
                        setProductStorageAreaValues(null);
                        showProductStorageAreaAddDialog(product, storageArea);
                    }
                } else {
                    List<ProductStorageArea> productStorageAreas = ProductHelper.getProductStorageAreas(this, storageArea);
                    if (productStorageAreas.size() == 1) {
                        Product single = DBProduct.querySingle(this, productStorageAreas.get(0).getProductId());
                        setProductValues(single);
                        setProductStorageAreaValues(productStorageAreas.get(0));
                    } else {
                        launchProductStorageAreaActivity(storageArea);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs when ProductEditActivity returns. It looks the product up again by the EAN still in the
     * field, which is the code passed to the editor. If no product with that EAN exists, the
     * product fields are cleared. A single storage link is selected; otherwise none is, and no
     * picker opens here.
     */
    private void handleAddProductResult(int resultCode, Intent intent) {
        Product product = DBProduct.querySingle(this, "ean_code = ?", new String[]{ean.getText().toString()}, null);
        setProductValues(product);
        setProductStorageAreaValues(null);
        setStorageAreaCodeWithoutListener("");
        if (product != null) {
            List<ProductStorageArea> productStorageAreas = ProductHelper.getProductStorageAreas(this, product);
            if (productStorageAreas.size() == 1) {
                setProductStorageAreaValues(productStorageAreas.get(0));
            }
        }
    }

    /**
     * Offered when the chosen product has no link to the scanned storage area. "Yes" inserts the
     * link and takes its new id from the last path segment of the returned URI, e.g. a URI ending
     * in 42 gives id 42. It then selects the link. "No" changes nothing.
     */
    private void showProductStorageAreaAddDialog(final Product product, final StorageArea storageArea) {
        new LovelyStandardDialog(this)
                .setTopColorRes(R.color.primary_dark)
                .setIcon(R.drawable.ic_queue_white)
                .setTitle(R.string.storagearea)
                .setMessage(R.string.productstoragearea_doesnt_exists_do_you_want_to_add_it)
                .setPositiveButton(android.R.string.yes, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ProductStorageArea productStorageArea = new ProductStorageArea();
                        productStorageArea.setProductId(product.getId());
                        productStorageArea.setStorageAreaId(storageArea.getId());
                        productStorageArea.setId(Long.parseLong(DBProductStorageArea.insert(NewPurchaseOrderAddProductActivity.this, productStorageArea).getLastPathSegment()));
                        setProductStorageAreaValues(productStorageArea);
                        ToastHelper.showToastSuccess(NewPurchaseOrderAddProductActivity.this, R.string.storagearea_added);
                    }
                })
                .setNegativeButton(android.R.string.no, null)
                .show();
    }

    /**
     * "Yes" opens the product editor with the unmatched EAN prefilled; its return is handled by
     * handleAddProductResult.
     */
    private void showProductAddDialog(final String ean) {
        new LovelyStandardDialog(this)
                .setTopColorRes(R.color.primary_dark)
                .setIcon(R.drawable.ic_queue_white)
                .setTitle(R.string.product)
                .setMessage(R.string.product_doesnt_exists_do_you_want_to_add_this_product)
                .setPositiveButton(android.R.string.yes, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(NewPurchaseOrderAddProductActivity.this, ProductEditActivity.class);
                        intent.putExtra("ean", ean);
                        startActivityForResult(intent, INTENT_ADD_PRODUCT);
                    }
                })
                .setNegativeButton(android.R.string.no, null)
                .show();
    }

    @SuppressWarnings({"UnusedParameters", "ConstantConditions"})
    private void handleChooseProductIntent(int requestCode, int resultCode, Intent intent) {
        if (resultCode == RESULT_OK) {
            Product product = DBProduct.querySingle(this, intent.getLongExtra("productId", 0));
            if (product != null) {
                setProductValues(product);
                List<ProductStorageArea> productStorageAreas = ProductHelper.getProductStorageAreas(this, product);
                if (productStorageAreas.size() == 1) {
                    setProductStorageAreaValues(productStorageAreas.get(0));
                } else {
                    setProductStorageAreaValues(null);
                }
                if (productStorageArea == null) {
                    launchProductStorageAreaActivity(product);
                }
            }
        }
    }

    @SuppressWarnings("ConstantConditions")
    private void handleChooseProductStorageAreaIntent(int requestCode, int resultCode, Intent intent) {
        if (resultCode == RESULT_OK) {
            ProductStorageArea productStorageArea = DBProductStorageArea.querySingle(this, intent.getLongExtra("productStorageId", 0));
            if (productStorageArea != null) {
                setProductStorageAreaValues(productStorageArea);
                setProductValues(DBProduct.querySingle(this, productStorageArea.getProductId()));
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_new_purchaseorder_add_product, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.new_purchaseorder_add_product_optionsmenu_delete:
                prepareProductDeleteResultIntent();
                return true;
            case R.id.new_purchaseorder_add_product_optionsmenu_save:
                if (isValid()) {
                    prepareProductUpdateResultIntent();
                }
                return true;
        }

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Only visible in edit mode
        menu.findItem(R.id.new_purchaseorder_add_product_optionsmenu_delete).setVisible(getProductListViewPositionFromIntent() != NewPurchaseOrderProductsFragment.UNDEFINED);

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * In add mode no action or listviewPosition is sent, which leaves the caller to treat the
     * result as a new line. Product and link ids are included only when selected. Values are
     * parsed from the fields, so unparsable text is sent as 0.
     */
    private void prepareProductUpdateResultIntent() {
        Intent intent = new Intent();
        if (isEditMode()) {
            intent.putExtra("action", NewPurchaseOrderProductsFragment.PRODUCT_UPDATE);
            intent.putExtra("listviewPosition", getProductListViewPositionFromIntent());
        }
        intent.putExtra("productTitle", getProductTitle());
        if (product != null) {
            intent.putExtra("productId", product.getId());
        }
        if (productStorageArea != null) {
            intent.putExtra("productStorageAreaId", productStorageArea.getId());
        }
        intent.putExtra("unitprice", getUnitprice());
        intent.putExtra("quantity", getQuantity());
        intent.putExtra("discount", getDiscount());
        intent.putExtra("discountInPercent", isDiscountInPercent());
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Carries only the action and the row position.
     */
    private void prepareProductDeleteResultIntent() {
        Intent intent = new Intent();
        intent.putExtra("action", NewPurchaseOrderProductsFragment.PRODUCT_DELETE);
        intent.putExtra("listviewPosition", getProductListViewPositionFromIntent());
        setResult(RESULT_OK, intent);
        finish();
    }

    private void setProductTitle(String title) {
        productTitle.setText(title != null ? title : ""); // prevent null
    }

    private String getProductTitle() {
        return productTitle.getText().toString();
    }

    /**
     * A ParseException from FormatHelper yields 0, which isValid then sees for quantity.
     */
    private float getUnitprice() {
        try {
            return FormatHelper.parseFloat(unitprice.getText().toString());
        } catch (ParseException e) {
            return 0f;
        }
    }

    /**
     * Uses String.valueOf rather than FormatHelper, so 12.5f shows as "12.5" and 0f as "0.0".
     */
    private void setUnitprice(float unitprice) {
        this.unitprice.setText(String.valueOf(unitprice));
    }

    public float getQuantity() {
        try {
            return FormatHelper.parseFloat(quantity.getText().toString());
        } catch (ParseException e) {
            return 0f;
        }
    }

    /**
     * Writing the text fires QuantityTextWatcher, which recolours the stock box.
     */
    private void setQuantity(float quantity) {
        this.quantity.setText(FormatHelper.getFormattedQuantity(this, quantity));
    }

    private float getDiscount() {
        try {
            return FormatHelper.parseFloat(discount.getText().toString());
        } catch (ParseException e) {
            return 0f;
        }
    }

    private void setDiscount(float discount) {
        this.discount.setText(FormatHelper.getFormattedPrice(discount));
    }

    private boolean isDiscountInPercent() {
        return discountInPercent.isChecked();
    }

    private void setDiscountInPercent(boolean discountInPercent) {
        this.discountInPercent.setChecked(discountInPercent);
    }

    private void setFastEntry(boolean active) {
        fastEntry.setChecked(active);
    }

    /**
     * Recomputes the stock box on every edit of the quantity, whether typed or set by the plus and
     * minus buttons.
     */
    private class QuantityTextWatcher implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            NewPurchaseOrderAddProductActivity.this.setStockValues();
        }
    }

    private class StorageAreaCodeTextWatcher implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        /**
         * Runs a storage-area lookup on every change of the barcode text, returning early on empty
         * text. An unknown code clears product, EAN and storage link. A known code with exactly
         * one link selects that product and link, replacing any earlier product. With zero or
         * several links nothing changes and no picker opens, unlike a scan.
         */
        @SuppressWarnings("ConstantConditions")
        @Override
        public void afterTextChanged(Editable s) {
            if (storageAreaCode.getText().toString().isEmpty()) {
                return;
            }
            StorageArea storageArea = DBStorageArea.querySingle(NewPurchaseOrderAddProductActivity.this, "barcode = ?", new String[]{storageAreaCode.getText().toString()}, null);
            if (storageArea == null) {
                setProductValues(null);
                setEanWithoutListener("");
                setProductStorageAreaValues(null);
            } else {
                List<ProductStorageArea> productStorageAreas = ProductHelper.getProductStorageAreas(NewPurchaseOrderAddProductActivity.this, storageArea);
                if (productStorageAreas.size() == 1) {
                    Product productbyid = DBProduct.querySingle(NewPurchaseOrderAddProductActivity.this, productStorageAreas.get(0).getProductId());
                    setProductValues(productbyid);
                    setProductStorageAreaValues(productStorageAreas.get(0));
                }
            }
        }
    }

    private class EANTextWatcher implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        /**
         * Looks up the product on every change of the EAN text, so a partly typed code that
         * matches nothing clears the product. Each change also drops the storage link and empties
         * the barcode field, then auto-selects the product's link if it has exactly one.
         */
        @SuppressWarnings("ConstantConditions")
        @Override
        public void afterTextChanged(Editable s) {
            if (ean.getText().toString().isEmpty()) {
                return;
            }
            Product mProduct = DBProduct.querySingle(NewPurchaseOrderAddProductActivity.this, "ean_code = ?", new String[]{ean.getText().toString()}, null);
            setProductValues(mProduct);
            setProductStorageAreaValues(null);
            setStorageAreaCodeWithoutListener("");
            if (mProduct != null) {
                List<ProductStorageArea> productStorageAreas = ProductHelper.getProductStorageAreas(NewPurchaseOrderAddProductActivity.this, mProduct);
                if (productStorageAreas.size() == 1) {
                    setProductStorageAreaValues(productStorageAreas.get(0));
                }
            }
        }
    }

    /**
     * Scan buttons pass origin 1 for the EAN and 2 for the storage area, matching the check in
     * handleScanResult.
     */
    private class ButtonClicked implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.new_purchaseorder_add_product_ean_scan:
                    launchScanner(1);
                    break;
                case R.id.new_purchaseorder_add_product_storagearea_scan:
                    launchScanner(2);
                    break;
                case R.id.new_purchaseorder_add_product_quantity_plus:
                    incQuantity();
                    break;
                case R.id.new_purchaseorder_add_product_quantity_minus:
                    decQuantity();
                    break;
            }
        }

    }

    private class ImageClicked implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.new_purchaseorder_add_product_product_choose:
                    launchProductActivity();
                    break;
                case R.id.new_purchaseorder_add_product_product_imageview:
                    launchProductImage();
                    break;
            }
        }
    }

    /**
     * Tapping the storage-area text field opens the picker instead of editing it.
     */
    private class EditTextClicked implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.new_purchaseorder_add_product_productstoragearea:
                    launchProductStorageAreaActivity();
                    break;
            }
        }
    }

    /**
     * Saves the checkbox state to the settings as soon as it changes, so the next new line starts
     * with the same choice.
     */
    private class FastEntryCheckedChangedListener implements CompoundButton.OnCheckedChangeListener {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            Settings.setPurchaseOrderProductsFastEntry(NewPurchaseOrderAddProductActivity.this, isChecked);
        }
    }
}
