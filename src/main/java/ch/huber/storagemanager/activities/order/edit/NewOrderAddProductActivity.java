/*
 * Shows an Android screen where the user builds or edits one order line and hands it back to the
 * calling screen as a result Intent. The line holds a product, the storage area it is taken from,
 * a title, a unit price, a quantity and a discount. On opening, the fields come from intent extras
 * when a list position of zero or more is given, and from defaults otherwise. The product and
 * storage area can be found through the EAN and storage-area barcode fields, the camera scanner or
 * the picker activities, whose results come back through onActivityResult. The chosen product and
 * productStorageArea live in two shared fields that every lookup path updates. Text watchers are
 * detached whenever those paths write the code fields, so that one lookup does not start another.
 */
package ch.huber.storagemanager.activities.order.edit;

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
import ch.huber.storagemanager.database.models.Customer;
import ch.huber.storagemanager.database.models.Product;
import ch.huber.storagemanager.database.models.ProductStorageArea;
import ch.huber.storagemanager.database.models.StorageArea;
import ch.huber.storagemanager.dialogs.Dialogs;
import ch.huber.storagemanager.helper.formats.FormatHelper;
import ch.huber.storagemanager.helper.formats.QuantityInputFilter;
import ch.huber.storagemanager.helper.product.ProductHelper;
import ch.huber.storagemanager.helper.product.ProductStockHelper;
import ch.huber.storagemanager.helper.scanner.ScannerHelper;
import ch.huber.storagemanager.helper.tables.DBCustomer;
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

public class NewOrderAddProductActivity extends AppCompatActivity {

    /**
     * Request codes that onActivityResult switches on. Each must differ from the others and from
     * IntentIntegrator.REQUEST_CODE, because they are case labels in the same switch.
     */
    private static final int INTENT_CHOOSE_PRODUCT = 1;
    private static final int INTENT_CHOOSE_PRODUCTSTORAGE = 2;
    private static final int INTENT_ADD_PRODUCT = 3;

    //Product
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
    private TextInputLayout discountLayout;
    private TextInputEditText discount;
    private CheckBox discountInPercent;
    private CheckBox fastEntry;
    private LinearLayout stockContainer;
    private TextView stock;

    private Toolbar toolbar;

    /**
     * The product that is currently resolved, or null. The title and price fields may still hold
     * typed values while this is null, and isValid then only checks the title and quantity.
     */
    private Product product = null;
    /**
     * The product-to-storage-area link that is currently chosen. It drives the stock panel and is
     * sent back as productStorageAreaId. setProductStorageAreaValues resets it to null whenever a
     * new product lookup starts.
     */
    private ProductStorageArea productStorageArea = null;
    /**
     * Set by launchScanner just before the scanner starts and read when its result arrives. A
     * value of 1 routes the scan to the EAN lookup, and any other value routes it to the
     * storage-area lookup.
     */
    private int scanOrigin = 0;
    /**
     * The two watchers are kept as fields so the same instances can be removed and re-added around
     * programmatic writes in setEanWithoutListener and setStorageAreaCodeWithoutListener.
     */
    private EANTextWatcher eanTextWatcher = new EANTextWatcher();
    private StorageAreaCodeTextWatcher storageAreaCodeTextWatcher = new StorageAreaCodeTextWatcher();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The order matters: refViews must fill the view fields before anything touches them.
        // Listeners are attached before setValues, so the default ean.setText("") goes through
        // EANTextWatcher, which returns early on empty text. setQuantity also triggers the stock
        // refresh.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_order_add_product);

        refViews();
        initToolbar();
        setListeners();
        setValues();
        setVisibility();

        // Makes onPrepareOptionsMenu run again, so that the delete item's visibility follows the
        // list position extra.
        invalidateOptionsMenu();
    }

    private void refViews() {
        toolbar = findViewById(R.id.new_order_add_product_toolbar);
        productTitle = findViewById(R.id.new_order_add_product_product_title);
        productImage = findViewById(R.id.new_order_add_product_product_imageview);
        productChoose = findViewById(R.id.new_order_add_product_product_choose);
        ean = findViewById(R.id.new_order_add_product_ean);
        eanScan = findViewById(R.id.new_order_add_product_ean_scan);
        productStorageAreaTitle = findViewById(R.id.new_order_add_product_productstoragearea);
        storageAreaCode = findViewById(R.id.new_order_add_product_storagearea_code);
        storageAreaScan = findViewById(R.id.new_order_add_product_storagearea_scan);
        unitprice = findViewById(R.id.new_order_add_product_unitprice);
        quantityLayout = findViewById(R.id.new_order_add_product_quantity_layout);
        quantity = findViewById(R.id.new_order_add_product_quantity);
        quantityPlus = findViewById(R.id.new_order_add_product_quantity_plus);
        quantityMinus = findViewById(R.id.new_order_add_product_quantity_minus);
        discountLayout = findViewById(R.id.new_order_add_product_discount_layout);
        discount = findViewById(R.id.new_order_add_product_discount);
        discountInPercent = findViewById(R.id.new_order_add_product_discount_in_percent);
        fastEntry = findViewById(R.id.new_order_add_product_fast_mode);
        stockContainer = findViewById(R.id.new_order_add_product_stock_container);
        stock = findViewById(R.id.new_order_add_product_stock_textview);
    }

    private void initToolbar() {
        setSupportActionBar(toolbar);
    }

    private void setListeners() {
        productChoose.setOnClickListener(new ImageClicked());
        productImage.setOnClickListener(new ImageClicked());
        eanScan.setOnClickListener(new ButtonClicked());
        productStorageAreaTitle.setOnClickListener(new EditTextClicked());
        storageAreaScan.setOnClickListener(new ButtonClicked());
        // Removing the watcher before adding it keeps at most one registration of the shared
        // instance, even if setListeners runs more than once.
        ean.removeTextChangedListener(eanTextWatcher);
        ean.addTextChangedListener(eanTextWatcher);
        storageAreaCode.removeTextChangedListener(storageAreaCodeTextWatcher);
        storageAreaCode.addTextChangedListener(storageAreaCodeTextWatcher);
        quantity.addTextChangedListener(new QuantityTextWatcher());
        quantityPlus.setOnClickListener(new ButtonClicked());
        quantityMinus.setOnClickListener(new ButtonClicked());
        quantity.setFilters(new InputFilter[]{new QuantityInputFilter(this)});
        fastEntry.setOnCheckedChangeListener(new FastEntryCheckedChangedListener());
    }

    /**
     * A missing extra yields 0. setExistValues passes this id to the query and ignores a null
     * result.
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

    /**
     * When the caller passes no value, this falls back to the order discount setting, the same
     * default that setDefaultValues uses when no customer is found.
     */
    private boolean getIsDiscountInPercentFromIntent() {
        return getIntent().getBooleanExtra("discountInPercent", Settings.isOrderDiscountInPercent(this));
    }

    private long getCustomerIdFromIntent() {
        return getIntent().getLongExtra("customerId", 0);
    }

    private int getProductListViewPositionFromIntent() {
        return getIntent().getIntExtra("listviewPosition", NewOrderProductsFragment.UNDEFINED);
    }

    /**
     * Edit mode means that an existing order line was opened. It holds exactly when the caller
     * passed a list position of 0 or more.
     */
    private boolean isEditMode() {
        return getProductListViewPositionFromIntent() >= 0;
    }

    private void launchScanner(int type) {
        // The origin has to be recorded before the scanner starts, because the result comes back
        // later in onActivityResult with only IntentIntegrator.REQUEST_CODE and no hint of which
        // button was tapped.
        scanOrigin = type;
        ScannerHelper.launchScanner(this);
    }

    private void launchProductActivity() {
        Intent intent = new Intent(this, ProductListActivity.class);
        intent.putExtra("pickProduct", true);
        startActivityForResult(intent, INTENT_CHOOSE_PRODUCT);
    }

    /**
     * Picks the filter for the storage picker. A resolved product lists that product's storage
     * areas. Otherwise a typed storage barcode is looked up and its areas are listed. With
     * neither, only an error toast is shown.
     */
    private void launchProductStorageAreaActivity() {
        if (product != null) {
            launchProductStorageAreaActivity(product);
        } else if (!storageAreaCode.getText().toString().isEmpty()){
            // querySingle may return null for an unknown barcode. The StorageArea overload then
            // shows the storage-area-not-found toast instead of starting the picker.
            launchProductStorageAreaActivity(DBStorageArea.querySingle(this, "barcode = ?", new String[]{storageAreaCode.getText().toString()}, null));
        } else {
            ToastHelper.showToastError(this, R.string.product_not_found);
        }
    }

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
     * The fast entry checkbox is hidden when editing an existing line. It stays visible for new
     * lines.
     */
    private void setVisibility() {
        if (isEditMode()) {
            findViewById(R.id.new_order_add_product_fast_mode_wrapper).setVisibility(View.GONE);
        }
    }

    private void setValues() {
        if (isEditMode()) {
            setExistValues();
        } else {
            setDefaultValues();
        }
    }

    private void setDefaultValues() {
        // Clears every selection for a new line. The EAN field gets focus so that typing or a
        // scanner keyboard lands there first.
        product = null;
        productTitle.setText("");
        setProductPicture();
        ean.setText("");
        ean.requestFocus();
        productStorageArea = null;
        productStorageAreaTitle.setText("");
        storageAreaCode.setText("");
        setUnitprice(0);
        quantityLayout.setHint(getString(R.string.quantity));
        setQuantity(1);
        // The customer's own discount pre-fills the line. For example, a customer with discount 5
        // in percent checks the percent box and shows a helper text of the company name, the
        // formatted 5, a percent sign and the discount label. With no customer, the discount is 0
        // and the percent box follows the setting.
        Customer customer = DBCustomer.querySingle(this, getCustomerIdFromIntent()) ;
        if (customer != null) {
            setDiscount(customer.getDiscount());
            setDiscountInPercent(customer.isDiscountInPercent());
            setDiscountHelperText(customer);
        } else {
            setDiscount(0);
            setDiscountInPercent(Settings.isOrderDiscountInPercent(this));
            setDiscountHelperText(null);
        }
        setFastEntry(Settings.isOrderProductsFastEntry(this));
        // With productStorageArea just set to null, this only hides the stock panel.
        setStockValues();
    }

    private void setExistValues() {
        // The product and storage area are loaded first and the values from the intent are applied
        // after them. That order lets the line's saved title and unit price overwrite the product
        // title and sale price that setProductValues has just filled in.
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
        setFastEntry(Settings.isOrderProductsFastEntry(this));
    }

    /**
     * Adds one to the parsed quantity, for example 2.5 becomes 3.5. If a NumberFormatException is
     * thrown, the field is reset to 0. The stock panel is then re-evaluated against the new
     * amount.
     */
    private void incQuantity() {
        try {
            setQuantity(getQuantity() + 1);
        } catch (NumberFormatException e) {
            setQuantity(0);
        }
        setStockValues();
    }

    /**
     * Subtracts only when the quantity is at least 1. For example, 1 becomes 0, while 0.5 stays
     * 0.5, so the field never goes negative through this button.
     */
    private void decQuantity() {
        try {
            if (getQuantity() >= 1) {
                setQuantity(getQuantity() - 1);
            }
        } catch (NumberFormatException e) {
            setQuantity(0);
        }
        setStockValues();
    }

    /**
     * Writes the EAN without starting a product lookup. If the watcher stayed attached, a
     * programmatic write would run EANTextWatcher, which clears the chosen storage area. The text
     * is only replaced when it differs.
     */
    private void setEanWithoutListener(String ean) {
        this.ean.removeTextChangedListener(eanTextWatcher);
        if(!this.ean.getText().toString().equals(ean)){
            this.ean.setText(ean);
        }
        this.ean.addTextChangedListener(eanTextWatcher);
    }

    /**
     * Writes the storage-area barcode field the same way, so that StorageAreaCodeTextWatcher does
     * not reset the product and area that the caller has just chosen.
     */
    private void setStorageAreaCodeWithoutListener(String code) {
        storageAreaCode.removeTextChangedListener(storageAreaCodeTextWatcher);
        if(!storageAreaCode.getText().toString().equals(code)){
            storageAreaCode.setText(code);
        }
        storageAreaCode.addTextChangedListener(storageAreaCodeTextWatcher);
    }

    /**
     * Fills the product fields and overwrites the unit price with the product's sale price. The
     * quantity hint gets the unit appended, for example "Quantity (kg)". With null, the product is
     * cleared but the EAN text is left unchanged.
     */
    private void setProductValues(Product product) {
        if (product != null) {
            this.product = product;
            productTitle.setText(product.getTitle());
            setProductPicture();
            setEanWithoutListener(product.getEanCode());
            quantityLayout.setHint(getString(R.string.quantity) + " (" + product.getUnit() + ")");
            setUnitprice(product.getSalePrice());
        } else {
            this.product = null;
            productTitle.setText("");
            setProductPicture();
            quantityLayout.setHint(getString(R.string.quantity));
            setUnitprice(0);
        }
    }

    /**
     * Shows the area as text and copies its storage area's barcode into the code field without
     * starting a lookup. The stock panel is refreshed in both branches, so clearing the area also
     * hides it.
     */
    private void setProductStorageAreaValues(ProductStorageArea productStorageArea) {
        if (productStorageArea != null){
            this.productStorageArea = productStorageArea;
            productStorageAreaTitle.setText(ProductHelper.getProductStorageAreaAsText(this, productStorageArea));
            setStorageAreaCodeWithoutListener(DBStorageArea.querySingle(this, productStorageArea.getStorageAreaId()).getBarcode());
        } else {
            this.productStorageArea = null;
            productStorageAreaTitle.setText("");
        }
        setStockValues();
    }

    private void setStockValues() {
        // The panel is accent coloured when the stock covers the entered quantity and light red
        // otherwise. For example, with a stock of 3 a quantity of 3 gives accent and a quantity of
        // 5 gives red.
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

    private void setProductPicture() {
        // Loads the thumbnail again through a database query by product id, using 0 when no
        // product is set. With no bitmap the image view is hidden, which also removes its tap
        // target for the large image.
        Bitmap bitmap = ProductHelper.getImageThumb(this, DBProduct.querySingle(this,product != null ? product.getId() : 0));
        if (bitmap != null){
            productImage.setImageBitmap(bitmap);
            productImage.setVisibility(View.VISIBLE);
        } else {
            productImage.setImageBitmap(null);
            productImage.setVisibility(View.GONE);
        }
    }

    private boolean isValid() {
        //Check product is not empty
        if (productTitle.getText().toString().isEmpty()) {
            Dialogs.showError(this, getString(R.string.product) + ": " + getString(R.string.title_is_required));
            return false;
        }

        if (product != null) {

            //Check product with ean exists
            if (!ean.getText().toString().isEmpty()) {
                Product p = DBProduct.querySingle(this, "ean_code = ?", new String[]{ean.getText().toString()}, null);
                if (p == null) {
                    showProductAddDialog(ean.getText().toString());
                    return false;
                }
            }

            //Check productStorageArea exists
            if (productStorageArea == null) {
                Dialogs.showError(this, getString(R.string.storagearea_not_found));
                return false;
            }

        }


        //Check Quantity is in bound
        if (getQuantity() <= 0) {
            Dialogs.showError(this, getString(R.string.invalid_quantity));
            return false;
        }

        //Check Quantity is not 0
        if (getQuantity() <= 0) {
            Dialogs.showError(this, getString(R.string.quantity_cannot_be_0));
        }

        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // Routes each returned result by its request code. Scanner results arrive under the code
        // of the zxing integration.
        switch (requestCode) {
            case INTENT_CHOOSE_PRODUCT:  handleChooseProductIntent(requestCode, resultCode, intent); break;
            case INTENT_CHOOSE_PRODUCTSTORAGE: handleChooseProductStorageAreaIntent(requestCode, resultCode, intent); break;
            case INTENT_ADD_PRODUCT: handleAddProductResult(resultCode, intent); break;
            case IntentIntegrator.REQUEST_CODE:  handleScanResult(requestCode, resultCode, intent); break;
        }
    }

    /**
     * Handle scan result
     *  scan origin 1 = Barcode to search product
     *  scan origin 2 = Barcode to search storage area
     * @param requestCode
     * @param resultCode
     * @param intent
     */
    private void handleScanResult(int requestCode, int resultCode, Intent intent) {
        // A cancelled scan or picker leaves every field as it was.
        if (resultCode == RESULT_OK) {
            IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
            // The origin comes from launchScanner. The EAN button passes 1 and the storage-area
            // button passes 2.
            if (scanOrigin == 1) {
                handleScanEanResult(scanResult);
            } else {
                handleScanStorageAreaResult(scanResult);
            }
        }
    }

    private void handleScanEanResult(IntentResult scanResult) {

        // The scanned EAN is written silently, the product is looked up by it, and the old area
        // and code are cleared. A product with exactly one area gets that area chosen. With zero
        // or several areas the picker opens, filtered by product. An unknown EAN offers to create
        // a product. Any exception is printed and the fields are left as far as they got.
        try {
            setEanWithoutListener(scanResult.getContents());
            Product product = DBProduct.querySingle(this, "ean_code = ?", new String[]{scanResult.getContents()}, null);

            setProductValues(product);
            setProductStorageAreaValues(null);
            setStorageAreaCodeWithoutListener("");
            //Auto choose storage area
            if (product != null) {
                List<ProductStorageArea> productStorageAreas = ProductHelper.getProductStorageAreas(this, product);
                if (productStorageAreas.size() == 1) {
                    setProductStorageAreaValues(productStorageAreas.get(0));
                } else {
                    launchProductStorageAreaActivity(product);
                }
            } else {
                showProductAddDialog(scanResult.getContents());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void handleScanStorageAreaResult(IntentResult scanResult) {
        try {
            // An unknown barcode clears the product and area but keeps the scanned code visible
            // next to the error dialog.
            StorageArea storageArea = DBStorageArea.querySingle(this, "barcode = ?", new String[]{scanResult.getContents()}, null);

            if (storageArea == null) {
                setProductValues(null);
                setProductStorageAreaValues(null);
                setStorageAreaCodeWithoutListener(scanResult.getContents());
                Dialogs.showError(this, getString(R.string.storagearea_not_found));
                return;
            }

            setStorageAreaCodeWithoutListener(scanResult.getContents());

            //Auto choose product storage area
            if (product != null) {
                // When a product is already chosen, only its link to the scanned area is looked
                // up. If the link is missing, the user is offered to create it. setProductValues
                // runs again in both branches, which also resets the unit price to the sale price.
                ProductStorageArea productStorageArea = ProductHelper.getProductStorageArea(this, product, storageArea);
                if(productStorageArea != null) {
                    setProductValues(product);
                    setProductStorageAreaValues(productStorageArea);
                } else {
                    setProductValues(product);
                    setProductStorageAreaValues(null);
                    showProductStorageAreaAddDialog(product, storageArea);
                }
            } else {
                // Without a product, an area that holds exactly one product selects both the
                // product and the area. With zero or several, the picker opens, filtered by this
                // storage area.
                List<ProductStorageArea> productStorageAreas = ProductHelper.getProductStorageAreas(this, storageArea);
                if (productStorageAreas.size() == 1) {
                    setProductValues(DBProduct.querySingle(this, productStorageAreas.get(0).getProductId()));
                    setProductStorageAreaValues(productStorageAreas.get(0));
                } else {
                    launchProductStorageAreaActivity(storageArea);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void handleAddProductResult(int resultCode, Intent intent) {
        // Runs whatever result code ProductEditActivity returned. The EAN still in the field is
        // looked up again, so a product saved with that EAN is picked up. Exactly one area is
        // auto-chosen, and otherwise none is chosen and no picker opens.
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
                        // On confirm, the new link is inserted and its id is taken from the last
                        // path segment of the returned Uri. For example, a last segment of 42
                        // gives id 42. The link is then chosen as the current area.
                        productStorageArea.setId(Long.parseLong(DBProductStorageArea.insert(NewOrderAddProductActivity.this, productStorageArea).getLastPathSegment()));
                        setProductStorageAreaValues(productStorageArea);
                        ToastHelper.showToastSuccess(NewOrderAddProductActivity.this, R.string.storagearea_added);
                    }
                })
                .setNegativeButton(android.R.string.no, null)
                .show();
    }

    /**
     * On confirm, opens ProductEditActivity with the EAN pre-filled. The result comes back as
     * INTENT_ADD_PRODUCT and is handled by handleAddProductResult.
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
                        Intent intent = new Intent(NewOrderAddProductActivity.this, ProductEditActivity.class);
                        intent.putExtra("ean", ean);

                        startActivityForResult(intent, INTENT_ADD_PRODUCT);
                    }
                })
                .setNegativeButton(android.R.string.no, null)
                .show();
    }

    private void handleChooseProductIntent(int requestCode, int resultCode, Intent intent) {
        if (resultCode == RESULT_OK) {
            // The picker returns the chosen id in productId. An id that cannot be found leaves the
            // screen unchanged.
            Product product = DBProduct.querySingle(this, intent.getLongExtra("productId", 0));

            if (product != null) {
                setProductValues(product);

                //Auto choose storage area, otherwise let the user pick one
                List<ProductStorageArea> productStorageAreas = ProductHelper.getProductStorageAreas(this, product);
                if (productStorageAreas.size() == 1) {
                    setProductStorageAreaValues(productStorageAreas.get(0));
                } else {
                    setProductStorageAreaValues(null);
                }

                // When the product has zero or several areas, the field is null at this point, so
                // the storage picker opens right away, filtered by the new product.
                if (productStorageArea == null) {
                    launchProductStorageAreaActivity(product);
                }
            }
        }
    }

    private void handleChooseProductStorageAreaIntent(int requestCode, int resultCode, Intent intent){
        if (resultCode == RESULT_OK) {
            // The storage picker returns its id under productStorageId. The area is set first and
            // the product is then loaded from the area's productId, so the two always refer to
            // each other.
            ProductStorageArea productStorageArea = DBProductStorageArea.querySingle(this, intent.getLongExtra("productStorageId", 0));
            if (productStorageArea != null){
                setProductStorageAreaValues(productStorageArea);
                setProductValues(DBProduct.querySingle(this, productStorageArea.getProductId()));
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_new_order_add_product, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.new_order_add_product_optionsmenu_save:
                // Save only closes the screen when isValid passes. Otherwise its dialog is shown
                // and the screen stays open. Both branches return true, so every item counts as
                // handled here.
                if (isValid()) {
                    prepareProductUpdateResultIntent();
                } break;
            case R.id.new_order_add_product_optionsmenu_delete: prepareProductDeleteResultIntent(); break;
            default: break;
        }
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Delete is offered only when the caller passed a list position, that is, when an existing
        // line is open.
        menu.findItem(R.id.new_order_add_product_optionsmenu_delete).setVisible(getProductListViewPositionFromIntent() != NewOrderProductsFragment.UNDEFINED);
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The action and position extras are added only in edit mode. The product and area ids are
     * left out while they are null, and the title, price, quantity and discount are always sent as
     * parsed from the fields.
     */
    private void prepareProductUpdateResultIntent() {
        Intent intent = new Intent();
        if (isEditMode()) {
            intent.putExtra("action", NewOrderProductsFragment.PRODUCT_UPDATE);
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
     * Returns only the delete action and the list position. The caller removes the line at that
     * position.
     */
    private void prepareProductDeleteResultIntent() {
        Intent intent = new Intent();
        intent.putExtra("action", NewOrderProductsFragment.PRODUCT_DELETE);
        intent.putExtra("listviewPosition", getProductListViewPositionFromIntent());
        setResult(RESULT_OK, intent);
        finish();
    }

    private void setProductTitle(String title) {
        // A null title from the intent becomes an empty field, which isValid then rejects.
        productTitle.setText(title != null ? title : "");
    }

    private String getProductTitle() {
        return productTitle.getText().toString();
    }

    /**
     * Text that cannot be parsed counts as a price of 0 rather than an error.
     */
    private float getUnitprice() {
        try{
            return FormatHelper.parseFloat(unitprice.getText().toString());
        }catch (ParseException e){
            return 0;
        }
    }

    private void setUnitprice(float unitprice) {
        // Uses String.valueOf and not FormatHelper, for example 12.5f is shown as "12.5", while
        // quantity and discount go through FormatHelper formatting.
        this.unitprice.setText(String.valueOf(unitprice));
    }

    /**
     * Text that cannot be parsed gives 0. isValid then rejects the quantity, and setStockValues
     * treats any stock of 0 or more as enough.
     */
    public float getQuantity() {
        try{
            return FormatHelper.parseFloat(quantity.getText().toString());
        }catch (ParseException e){
            return 0;
        }
    }

    private void setQuantity(float quantity) {
        this.quantity.setText(FormatHelper.getFormattedQuantity(this, quantity));
    }

    private float getDiscount() {
        try{
            return FormatHelper.parseFloat(discount.getText().toString());
        }catch (ParseException e){
            return 0;
        }
    }

    private void setDiscount(float discount) {
        this.discount.setText(FormatHelper.getFormattedPrice(discount));
    }

    private boolean isDiscountInPercent() {
        return this.discountInPercent.isChecked();
    }

    private void setDiscountInPercent(boolean discountInPercent) {
        this.discountInPercent.setChecked(discountInPercent);
    }

    private void setDiscountHelperText(Customer customer) {
        // With a customer, the helper text shows the company name, the formatted discount, then
        // either a percent sign or a space and the currency, then the discount label. With null,
        // it is cleared.
        discountLayout.setHelperText(customer != null ? customer.getCompanyName() + ": " + FormatHelper.getFormattedPrice(customer.getDiscount()) + (customer.isDiscountInPercent() ? "%" : " " + Settings.getCurrency(this)) + " " + getString(R.string.discount) : "");
    }

    private void setFastEntry(boolean isChecked) { fastEntry.setChecked(isChecked); }

    /*
     * ############################## Click listeners ##############################
     */
    private class ImageClicked implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // One listener class serves both the choose icon and the thumbnail and dispatches on
            // the view id.
            switch (v.getId()) {
                case R.id.new_order_add_product_product_choose: launchProductActivity(); break;
                case R.id.new_order_add_product_product_imageview: launchProductImage(); break;
            }
        }
    }

    private class EditTextClicked implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Tapping the storage-area title opens the storage picker through the overload that
            // chooses its filter.
            switch (v.getId()) {
                case R.id.new_order_add_product_productstoragearea: launchProductStorageAreaActivity(); break;
            }
        }
    }

    /**
     * One listener class serves four views. The scan buttons pass origin 1 for EAN and 2 for
     * storage area to launchScanner.
     */
    private class ButtonClicked implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.new_order_add_product_ean_scan: launchScanner(1); break;
                case R.id.new_order_add_product_storagearea_scan: launchScanner(2); break;
                case R.id.new_order_add_product_quantity_plus: incQuantity(); break;
                case R.id.new_order_add_product_quantity_minus: decQuantity(); break;
            }
        }
    }
    /*
     * ############################## End Click listeners ##############################
     */


    /*
     * ############################## Text changed listener ##############################
     */
    private class EANTextWatcher implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Empty text is ignored, so clearing the EAN keeps the current product. Every other
            // change runs a query. For example, a half-typed code matches nothing and clears the
            // product, area and storage code until the full EAN matches.
            if (ean.getText().toString().isEmpty()) {
                return;
            }

            Product product = DBProduct.querySingle(NewOrderAddProductActivity.this, "ean_code = ?", new String[]{ean.getText().toString()}, null);
            setProductValues(product);
            setProductStorageAreaValues(null);
            // The storage code is cleared only when no product matches. A product with exactly one
            // area gets it chosen, and otherwise the area stays empty without opening the picker.
            if (product == null) {
                setStorageAreaCodeWithoutListener("");
            }
            if (product != null) {
                List<ProductStorageArea> productStorageAreas = ProductHelper.getProductStorageAreas(NewOrderAddProductActivity.this, product);
                if (productStorageAreas.size() == 1) {
                    setProductStorageAreaValues(productStorageAreas.get(0));
                }
            }
        }
    }

    private class StorageAreaCodeTextWatcher implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Empty text is ignored. An unknown code clears the product, the EAN and the area. A
            // known code whose area holds exactly one product selects that product and area.
            // Otherwise the current selection is left untouched and no picker opens, unlike after
            // a scan.
            if (storageAreaCode.getText().toString().isEmpty()) {
                return;
            }

            StorageArea storageArea = DBStorageArea.querySingle(NewOrderAddProductActivity.this, "barcode = ?", new String[]{storageAreaCode.getText().toString()}, null);
            if (storageArea == null) {
                setProductValues(null);
                setEanWithoutListener("");
                setProductStorageAreaValues(null);
            } else {
                List<ProductStorageArea> productStorageAreas = ProductHelper.getProductStorageAreas(NewOrderAddProductActivity.this, storageArea);
                if (productStorageAreas.size() == 1) {
                    setProductValues(DBProduct.querySingle(NewOrderAddProductActivity.this, productStorageAreas.get(0).getProductId()));
                    setProductStorageAreaValues(productStorageAreas.get(0));
                }
            }

        }
    }

    private class QuantityTextWatcher implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Keeps the stock colour in step with every edit of the quantity, including writes
            // made through setQuantity.
            setStockValues();
        }
    }
    /*
     * ############################## End text changed listener ##############################
     */

    /*
     * ############################## Checked changed listener ##############################
     */
    private class FastEntryCheckedChangedListener implements CompoundButton.OnCheckedChangeListener {

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Stores each toggle in the settings right away. setDefaultValues and setExistValues
            // read it back the next time the screen opens.
            Settings.setOrderProductsFastEntry(NewOrderAddProductActivity.this, isChecked);
        }
    }
    /*
     * ############################## End checked changed listener ##############################
     */
}
