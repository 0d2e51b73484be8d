/*
 * Builds one offer line, either a catalogue product at a storage location or a line with only a
 * title, and returns its title, ids, unit price, quantity and discount to the caller as extras on
 * the result intent. An extra list position of 0 or more puts the screen in edit mode, which
 * restores the line's values from the launch intent; otherwise the form starts from defaults and
 * the customer's discount. Typing or scanning an EAN or a storage barcode, choosing from a list
 * activity, or creating a product all end in setProductValues and setProductStorageAreaValues.
 * Those two methods keep the product and productStorageArea fields, the form and the stock panel
 * in step. The barcode watchers are detached while code writes into their own fields, so a
 * filled-in value does not start another lookup.
 */
package ch.huber.storagemanager.activities.offer.edit;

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

public class NewOfferAddProductActivity extends AppCompatActivity {

    /**
     * Request codes that tell onActivityResult which child activity answered. They share one
     * switch with IntentIntegrator.REQUEST_CODE, so each must differ from it and from each other.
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
    private TextInputLayout discountLayout;
    private TextInputEditText discount;
    private CheckBox discountInPercent;
    private CheckBox fastEntry;
    private LinearLayout stockContainer;
    private TextView stock;

    /**
     * Product resolved for this line, or null for a line with only a title. isValid checks the EAN
     * and the storage location only when this is set, and setProductPicture reads it.
     */
    private Product product = null;
    /**
     * Link between the product and a storage area. It decides whether the stock panel is shown,
     * and its id is returned on save.
     */
    private ProductStorageArea productStorageArea = null;

    /**
     * Records which button started the scanner, because both scans come back under the same
     * request code. The EAN button stores 1 and the storage button stores 2; handleScanResult
     * treats any value other than 1 as a storage scan.
     */
    private int scanOrigin = 0;

    /**
     * Each watcher is kept as a single instance so the same object can be removed and added again
     * around code that writes into its field.
     */
    private EANTextWatcher eanTextWatcher = new EANTextWatcher();
    private StorageAreaCodeTextWatcher storageAreaCodeTextWatcher = new StorageAreaCodeTextWatcher();

    /**
     * Views must be bound before listeners and values. Listeners are attached before setValues,
     * but setup writes only empty text into the barcode fields, and empty text makes the watchers
     * return early. Other barcode writes go through the helpers that detach the watcher, so no
     * lookup runs while the form is being filled.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_offer_add_product);

        refViews();
        initToolbar();
        setListeners();

        setValues();
        setVisibility();

        // call onPrepareOptionsMenu
        invalidateOptionsMenu();
    }

    private void refViews() {
        toolbar = (Toolbar) findViewById(R.id.new_offer_add_product_toolbar);
        productTitle = (TextInputEditText) findViewById(R.id.new_offer_add_product_product_title);
        productImage = (ImageView) findViewById(R.id.new_offer_add_product_product_imageview);
        productChoose = (ImageView) findViewById(R.id.new_offer_add_product_product_choose);
        ean = (TextInputEditText) findViewById(R.id.new_offer_add_product_ean);
        eanScan = (ImageView) findViewById(R.id.new_offer_add_product_ean_scan);
        productStorageAreaTitle = (TextInputEditText) findViewById(R.id.new_offer_add_product_productstoragearea);
        storageAreaCode = (TextInputEditText) findViewById(R.id.new_offer_add_product_storagearea_code);
        storageAreaScan = (ImageView) findViewById(R.id.new_offer_add_product_storagearea_scan);
        unitprice = (TextInputEditText) findViewById(R.id.new_offer_add_product_unitprice);
        quantityLayout = (TextInputLayout) findViewById(R.id.new_offer_add_product_quantity_layout);
        quantity = (TextInputEditText) findViewById(R.id.new_offer_add_product_quantity);
        quantityPlus = (Button) findViewById(R.id.new_offer_add_product_quantity_plus);
        quantityMinus = (Button) findViewById(R.id.new_offer_add_product_quantity_minus);
        discountLayout = (TextInputLayout) findViewById(R.id.new_offer_add_product_discount_layout);
        discount = (TextInputEditText) findViewById(R.id.new_offer_add_product_discount);
        discountInPercent = (CheckBox) findViewById(R.id.new_offer_add_product_discount_in_percent);
        fastEntry = (CheckBox) findViewById(R.id.new_offer_add_product_fast_mode);
        stockContainer = (LinearLayout) findViewById(R.id.new_offer_add_product_stock_container);
        stock = (TextView) findViewById(R.id.new_offer_add_product_stock_textview);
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
        // Removing the watcher before adding it means each barcode field never holds more than one
        // registration of its watcher.
        ean.removeTextChangedListener(eanTextWatcher);
        ean.addTextChangedListener(eanTextWatcher);
        storageAreaCode.removeTextChangedListener(storageAreaCodeTextWatcher);
        storageAreaCode.addTextChangedListener(storageAreaCodeTextWatcher);
        quantity.addTextChangedListener(new QuantityTextWatcher());
        quantityPlus.setOnClickListener(new ButtonClicked());
        quantityMinus.setOnClickListener(new ButtonClicked());
        // setFilters replaces any filters already set on the field, so QuantityInputFilter is the
        // only filter on quantity input.
        quantity.setFilters(new InputFilter[]{new QuantityInputFilter(this)});
        fastEntry.setOnCheckedChangeListener(new FastEntryCheckedChangedListener());
    }

    /**
     * Missing id extras default to 0. Prices, quantity and discount also default to 0 when absent.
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
     * When the caller sends no flag, the app-wide setting decides whether the discount is a
     * percentage.
     */
    private boolean getIsDiscountInPercentFromIntent() {
        return getIntent().getBooleanExtra("discountInPercent", Settings.isOfferDiscountInPercent(this));
    }

    private long getCustomerIdFromIntent() {
        return getIntent().getLongExtra("customerId", 0);
    }

    /**
     * Falls back to NewOfferProductsFragment.UNDEFINED when no position is passed.
     */
    private int getProductListViewPositionFromIntent() {
        return getIntent().getIntExtra("listviewPosition", NewOfferProductsFragment.UNDEFINED);
    }

    /**
     * Any position of 0 or more counts as edit mode, so the first list row (position 0) is edited,
     * not added.
     */
    private boolean isEditMode() {
        return getProductListViewPositionFromIntent() >= 0;
    }

    /**
     * Store the origin before launching, because the result arrives later through onActivityResult
     * and handleScanResult reads this field then.
     */
    private void launchScanner(int scanOrigin) {
        this.scanOrigin = scanOrigin;
        ScannerHelper.launchScanner(NewOfferAddProductActivity.this);
    }

    private void launchProductActivity() {
        Intent i = new Intent(this, ProductListActivity.class);
        i.putExtra("pickProduct", true);
        startActivityForResult(i, INTENT_CHOOSE_PRODUCT);
    }

    /**
     * A chosen product takes priority. Otherwise the typed storage barcode is looked up. If both
     * are missing, a product-not-found toast appears. A barcode that matches no area reaches the
     * StorageArea overload with null, which shows storagearea_not_found.
     */
    private void launchProductStorageAreaActivity() {
        if (product != null)
            launchProductStorageAreaActivity(product);
        else if (!storageAreaCode.getText().toString().isEmpty())
            launchProductStorageAreaActivity(DBStorageArea.querySingle(this, "barcode = ?", new String[]{storageAreaCode.getText().toString()}, null));
        else
            ToastHelper.showToastError(this, R.string.product_not_found);
    }

    /**
     * Opens the storage list in pick mode, filtered to this product. The pick returns through
     * handleChooseProductStorageAreaIntent.
     */
    private void launchProductStorageAreaActivity(Product product) {
        if (product != null) {
            Intent i = new Intent(this, ProductStorageListActivity.class);
            i.putExtra("productId", product.getId());
            i.putExtra("pickProductStorage", true);
            startActivityForResult(i, INTENT_CHOOSE_PRODUCTSTORAGE);
        } else
            ToastHelper.showToastError(this, R.string.product_not_found);
    }

    /**
     * Same pick mode, but filtered to one storage area instead of one product.
     */
    private void launchProductStorageAreaActivity(StorageArea storageArea) {
        if (storageArea != null) {
            Intent i = new Intent(this, ProductStorageListActivity.class);
            i.putExtra("storageAreaId", storageArea.getId());
            i.putExtra("pickProductStorage", true);
            startActivityForResult(i, INTENT_CHOOSE_PRODUCTSTORAGE);
        } else
            ToastHelper.showToastError(this, R.string.storagearea_not_found);
    }

    private void launchProductImage() {
        if (product != null)
            ProductHelper.openImageLarge(this, product);
    }

    /**
     * The fast-entry checkbox is hidden when editing an existing line.
     */
    private void setVisibility() {
        if (isEditMode())
            findViewById(R.id.new_offer_add_product_fast_mode_wrapper).setVisibility(View.GONE);
    }

    private void setValues() {
        if (isEditMode())
            setExistValues();
        else
            setDefaultValues();
    }

    /**
     * Clears the form for a new line. product is set to null before setProductPicture because that
     * method reads the field to decide whether to hide the image.
     */
    private void setDefaultValues() {
        this.product = null;
        productTitle.setText("");
        setProductPicture();
        this.ean.setText("");
        // Focus starts on the EAN field so the user can type or scan a code straight away.
        this.ean.requestFocus();
        this.productStorageArea = null;
        productStorageAreaTitle.setText("");
        storageAreaCode.setText("");
        this.setUnitprice(0);
        quantityLayout.setHint(getString(R.string.quantity));
        setQuantity(1);
        // The discount and its unit come from the customer named by customerId. Without that
        // customer, the discount is 0 and the unit comes from the app setting.
        Customer customer = DBCustomer.querySingle(this, getCustomerIdFromIntent());
        if (customer != null) {
            setDiscount(customer.getDiscount());
            setDiscountInPercent(customer.isDiscountInPercent());
            setDiscountHelperText(customer);
        } else {
            setDiscount(0);
            setDiscountInPercent(Settings.isOfferDiscountInPercent(this));
            setDiscountHelperText(null);
        }
        setFastEntry(Settings.isOfferProductsFastEntry(this));
        // Runs last; productStorageArea is null here, so the stock panel is hidden.
        setStockValues();
    }

    /**
     * First restores the product and storage location from their ids, which fills in the product's
     * own title and sale price. The later setters then overwrite these with the values stored on
     * the line. For example, a product priced 12.5 on a line saved at 10 shows 10. The order
     * matters: reversing it would replace the line's values with the product's.
     */
    private void setExistValues() {
        Product product = DBProduct.querySingle(this, getProductIdFromIntent());
        if (product != null)
            setProductValues(product);
        ProductStorageArea productStorageArea = DBProductStorageArea.querySingle(this, getProductStorageAreaIdFromIntent());
        if (productStorageArea != null)
            setProductStorageAreaValues(productStorageArea);
        setProductTitle(getProductTitleFromIntent());
        setUnitprice(getProductUnitpriceFromIntent());
        setQuantity(getProductQuantityFromIntent());
        setDiscount(getProductDiscountFromIntent());
        setDiscountInPercent(getIsDiscountInPercentFromIntent());
        setFastEntry(Settings.isOfferProductsFastEntry(this));
    }

    /**
     * getQuantity returns 0 for text it cannot parse, so an empty field becomes 1 after one tap.
     */
    private void incQuantity() {
        try {
            setQuantity(getQuantity() + 1);
        } catch (NumberFormatException ex) {
            setQuantity(0);
        }
        setStockValues();
    }

    /**
     * Decrements only from 1 or more, so the value never goes below 0. For example, 0.5 stays 0.5
     * and 3 becomes 2.
     */
    private void decQuantity() {
        try {
            if (getQuantity() >= 1)
                setQuantity(getQuantity() - 1);
        } catch (NumberFormatException ex) {
            setQuantity(0);
        }
        setStockValues();
    }

    /**
     * Detaching the watcher stops a code written by a lookup from starting the same lookup again.
     * setText is skipped when the text is unchanged.
     */
    private void setEanWithoutListener(String eanCode) {
        ean.removeTextChangedListener(eanTextWatcher);
        if (!ean.getText().toString().equals(eanCode))
            ean.setText(eanCode);
        ean.addTextChangedListener(eanTextWatcher);
    }

    private void setStorageAreaCodeWithoutListener(String storageCode) {
        storageAreaCode.removeTextChangedListener(storageAreaCodeTextWatcher);
        if (!storageAreaCode.getText().toString().equals(storageCode))
            storageAreaCode.setText(storageCode);
        storageAreaCode.addTextChangedListener(storageAreaCodeTextWatcher);
    }

    /**
     * A non-null product fills in title, picture, EAN, a quantity hint with the unit, and the sale
     * price as unit price. null clears everything except the EAN text, so a code with no match
     * stays visible for the add-product flow. The field is assigned before setProductPicture
     * because that method reads it.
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
     * Also writes the area's barcode into the storage code field without starting its watcher,
     * then refreshes the stock panel for the new selection.
     */
    private void setProductStorageAreaValues(ProductStorageArea productStorageArea) {
        if (productStorageArea != null) {
            this.productStorageArea = productStorageArea;
            productStorageAreaTitle.setText(ProductHelper.getProductStorageAreaAsText(this, productStorageArea));
            setStorageAreaCodeWithoutListener(DBStorageArea.querySingle(this, productStorageArea.getStorageAreaId()).getBarcode());
        } else {
            this.productStorageArea = null;
            productStorageAreaTitle.setText("");
        }
        setStockValues();
    }

    /**
     * The panel is shown only when a storage location is set. It is colored accent when stock
     * covers the entered quantity and light red otherwise. For example, stock 3 with quantity 5
     * gives red, while stock 5 with quantity 5 gives accent.
     */
    private void setStockValues() {
        stockContainer.setVisibility(this.productStorageArea != null ? View.VISIBLE : View.GONE);
        if (this.productStorageArea != null) {
            stock.setText(ProductHelper.getProductStorageAreaStockAsText(this, productStorageArea));
            if (ProductStockHelper.get(this, productStorageArea) >= getQuantity()) {
                stockContainer.setBackgroundColor(ContextCompat.getColor(this, R.color.accent));
            } else {
                stockContainer.setBackgroundColor(ContextCompat.getColor(this, R.color.light_red));
            }
        }
    }

    /**
     * Loads the product again by id, passing 0 when none is chosen. The image is hidden whenever
     * no thumbnail comes back.
     */
    private void setProductPicture() {
        Bitmap image = ProductHelper.getImageThumb(this, DBProduct.querySingle(this, product != null ? product.getId() : 0));
        if (image != null) {
            productImage.setImageBitmap(image);
            productImage.setVisibility(View.VISIBLE);
        } else {
            productImage.setImageBitmap(null);
            productImage.setVisibility(View.GONE);
        }
    }

    /**
     * A title is always required. With a product chosen, a non-empty EAN must match a product
     * (otherwise creating one is offered) and a storage location must be set. A line with only a
     * title needs just the title and a quantity above 0, and unparsable quantity text counts as 0.
     */
    private boolean isValid() {
        if (productTitle.getText().toString().isEmpty()) {
            Dialogs.showError(this, getString(R.string.product) + ": " + getString(R.string.title_is_required));
            return false;
        }
        if (product != null) {
            if (!ean.getText().toString().isEmpty()) {
                if (DBProduct.querySingle(this, "ean_code = ?", new String[]{ean.getText().toString()}, null) == null) {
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

    /**
     * Routes each child result by request code. The scanner's own code comes from
     * IntentIntegrator.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case IntentIntegrator.REQUEST_CODE:
                handleScanResult(requestCode, resultCode, data);
                break;
            case INTENT_CHOOSE_PRODUCT:
                handleChooseProductIntent(requestCode, resultCode, data);
                break;
            case INTENT_CHOOSE_PRODUCTSTORAGE:
                handleChooseProductStorageAreaIntent(requestCode, resultCode, data);
                break;
            case INTENT_ADD_PRODUCT:
                handleAddProductResult(resultCode, data);
                break;
        }
    }

    /**
     * Cancelled scans are ignored. scanOrigin decides whether the code is read as an EAN or as a
     * storage barcode.
     */
    private void handleScanResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
            if (scanOrigin == 1)
                handleScanEanResult(result);
            else
                handleScanStorageAreaResult(result);
        }
    }

    /**
     * Writes the scanned EAN without starting its watcher, then does the lookup here, clearing any
     * earlier storage selection. A product with exactly one location gets it preselected. With
     * none or several, the storage picker opens filtered by that product. An unknown EAN offers to
     * create the product. Exceptions are only printed.
     */
    private void handleScanEanResult(IntentResult result) {
        try {
            setEanWithoutListener(result.getContents());
            Product product = DBProduct.querySingle(this, "ean_code = ?", new String[]{result.getContents()}, null);
            setProductValues(product);
            setProductStorageAreaValues(null);
            setStorageAreaCodeWithoutListener("");
            if (product != null) {
                List<ProductStorageArea> productStorageAreas = ProductHelper.getProductStorageAreas(this, product);
                if (productStorageAreas.size() == 1)
                    setProductStorageAreaValues(productStorageAreas.get(0));
                else
                    launchProductStorageAreaActivity(product);
            } else
                showProductAddDialog(result.getContents());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * An unknown barcode clears the product and storage but keeps the scanned code visible. With a
     * product already chosen, its link to this area is looked up, and creating the link is offered
     * if none exists. Without a product, an area holding exactly one product preselects both.
     * Otherwise the picker opens filtered by the area.
     */
    private void handleScanStorageAreaResult(IntentResult result) {
        try {
            StorageArea storageArea = DBStorageArea.querySingle(this, "barcode = ?", new String[]{result.getContents()}, null);
            if (storageArea == null) {
                setProductValues(null);
                setProductStorageAreaValues(null);
                setStorageAreaCodeWithoutListener(result.getContents());
                Dialogs.showError(this, getString(R.string.storagearea_not_found));
                return;
            }
            setStorageAreaCodeWithoutListener(result.getContents());
            if (this.product != null) {
                ProductStorageArea productStorageArea = ProductHelper.getProductStorageArea(this, this.product, storageArea);
                if (productStorageArea != null) {
                    // Applying the current product again resets title, EAN and unit price to the
                    // product's values.
                    setProductValues(this.product);
                    setProductStorageAreaValues(productStorageArea);
                } else {
                    setProductValues(this.product);
                    setProductStorageAreaValues(null);
                    showProductStorageAreaAddDialog(this.product, storageArea);
                }
            } else {
                List<ProductStorageArea> listFromBarcode = ProductHelper.getProductStorageAreas(this, storageArea);
                if (listFromBarcode.size() == 1) {
                    setProductValues(DBProduct.querySingle(this, listFromBarcode.get(0).getProductId()));
                    setProductStorageAreaValues(listFromBarcode.get(0));
                } else
                    launchProductStorageAreaActivity(storageArea);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * On yes, a link between the product and the area is inserted and selected at once, so the
     * line can be saved without another pick.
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
                        // The insert returns a content Uri whose last path segment is the new row
                        // id. Parsing it gives the in-memory object the id that is later returned
                        // as productStorageAreaId.
                        productStorageArea.setId(Long.parseLong(DBProductStorageArea.insert(NewOfferAddProductActivity.this, productStorageArea).getLastPathSegment()));
                        setProductStorageAreaValues(productStorageArea);
                        ToastHelper.showToastSuccess(NewOfferAddProductActivity.this, R.string.storagearea_added);
                    }
                })
                .setNegativeButton(android.R.string.no, null)
                .show();
    }

    /**
     * Opens the product editor with the EAN filled in. handleAddProductResult then looks up the
     * product by the EAN field's text, not by anything the editor returns.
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
                        Intent i = new Intent(NewOfferAddProductActivity.this, ProductEditActivity.class);
                        i.putExtra("ean", ean);
                        startActivityForResult(i, INTENT_ADD_PRODUCT);
                    }
                })
                .setNegativeButton(android.R.string.no, null)
                .show();
    }

    /**
     * The product list returns a productId extra. Exactly one storage location is preselected.
     * Otherwise the storage is cleared and the storage picker opens for that product.
     */
    private void handleChooseProductIntent(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            Product product = DBProduct.querySingle(this, data.getLongExtra("productId", 0));
            if (product != null) {
                setProductValues(product);
                List<ProductStorageArea> productStorageAreas = ProductHelper.getProductStorageAreas(this, product);
                if (productStorageAreas.size() == 1)
                    setProductStorageAreaValues(productStorageAreas.get(0));
                else
                    setProductStorageAreaValues(null);
                if (productStorageArea == null)
                    launchProductStorageAreaActivity(product);
            }
        }
    }

    /**
     * The storage list returns a productStorageId extra. The product is derived from the chosen
     * link, so picking by storage area also fills in the product.
     */
    private void handleChooseProductStorageAreaIntent(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            ProductStorageArea productStorageArea = DBProductStorageArea.querySingle(this, data.getLongExtra("productStorageId", 0));
            if (productStorageArea != null) {
                setProductStorageAreaValues(productStorageArea);
                setProductValues(DBProduct.querySingle(this, productStorageArea.getProductId()));
            }
        }
    }

    /**
     * Runs for any result code, including a cancelled editor. It searches again by the EAN field
     * text, so a product saved under that EAN gets selected. Unlike a scan, it opens no picker
     * when the product has several locations.
     */
    private void handleAddProductResult(int resultCode, Intent data) {
        Product product = DBProduct.querySingle(this, "ean_code = ?", new String[]{ean.getText().toString()}, null);
        setProductValues(product);
        setProductStorageAreaValues(null);
        setStorageAreaCodeWithoutListener("");
        if (product != null) {
            List<ProductStorageArea> productStorageAreas = ProductHelper.getProductStorageAreas(this, product);
            if (productStorageAreas.size() == 1)
                setProductStorageAreaValues(productStorageAreas.get(0));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_new_offer_add_product, menu);
        return true;
    }

    /**
     * Save finishes only when isValid passes. A failed check leaves the screen open with its
     * dialog.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.new_offer_add_product_optionsmenu_save:
                if (isValid())
                    prepareProductUpdateResultIntent();
                break;
            case R.id.new_offer_add_product_optionsmenu_delete:
                prepareProductDeleteResultIntent();
                break;
        }
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Delete is shown whenever a list position was passed. New lines have no row to delete.
        menu.findItem(R.id.new_offer_add_product_optionsmenu_delete).setVisible(getProductListViewPositionFromIntent() != NewOfferProductsFragment.UNDEFINED);
        return super.onPrepareOptionsMenu(menu);
    }

    /*
        Result Intent
     */

    private void prepareProductUpdateResultIntent() {
        // Action and position are sent only in edit mode. The caller gets neither for a new line.
        // The product and storage ids are omitted when unset, so a line with only a title carries
        // no ids.
        Intent resultIntent = new Intent();
        if (isEditMode()) {
            resultIntent.putExtra("action", NewOfferProductsFragment.PRODUCT_UPDATE);
            resultIntent.putExtra("listviewPosition", getProductListViewPositionFromIntent());
        }
        resultIntent.putExtra("productTitle", getProductTitle());
        if (product != null)
            resultIntent.putExtra("productId", product.getId());
        if (productStorageArea != null)
            resultIntent.putExtra("productStorageAreaId", productStorageArea.getId());
        resultIntent.putExtra("unitprice", getUnitprice());
        resultIntent.putExtra("quantity", getQuantity());
        resultIntent.putExtra("discount", getDiscount());
        resultIntent.putExtra("discountInPercent", isDiscountInPercent());
        setResult(RESULT_OK, resultIntent);
        finish();
    }

    /**
     * Only the action and the list position are sent, which is enough for the caller to remove
     * that row.
     */
    private void prepareProductDeleteResultIntent() {
        Intent resultIntent = new Intent();
        resultIntent.putExtra("action", NewOfferProductsFragment.PRODUCT_DELETE);
        resultIntent.putExtra("listviewPosition", getProductListViewPositionFromIntent());
        setResult(RESULT_OK, resultIntent);
        finish();
    }

    private void setProductTitle(String title) {
        productTitle.setText(title != null ? title : "");
    }

    private String getProductTitle() {
        return productTitle.getText().toString();
    }

    /**
     * Text that FormatHelper cannot parse is read as 0 instead of raising an error.
     */
    private float getUnitprice() {
        try {
            return FormatHelper.parseFloat(unitprice.getText().toString());
        } catch (ParseException ex) {
            return 0;
        }
    }

    private void setUnitprice(float unitprice) {
        this.unitprice.setText(String.valueOf(unitprice));
    }

    /**
     * Returns 0 for unparsable text, which isValid then rejects as an invalid quantity.
     */
    public float getQuantity() {
        try {
            return FormatHelper.parseFloat(quantity.getText().toString());
        } catch (ParseException ex) {
            return 0;
        }
    }

    private void setQuantity(float quantity) {
        this.quantity.setText(FormatHelper.getFormattedQuantity(this, quantity));
    }

    private float getDiscount() {
        try {
            return FormatHelper.parseFloat(discount.getText().toString());
        } catch (ParseException ex) {
            return 0;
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

    /**
     * Shows the customer's default discount under the field: company name, amount, then "%" or the
     * currency from settings, then the discount label. Without a customer the helper text is
     * cleared.
     */
    private void setDiscountHelperText(Customer customer) {
        if (customer != null) {
            discountLayout.setHelperText(customer.getCompanyName() + ": " + FormatHelper.getFormattedPrice(customer.getDiscount()) + (customer.isDiscountInPercent() ? "%" : " " + Settings.getCurrency(this)) + " " + getString(R.string.discount));
        } else {
            discountLayout.setHelperText("");
        }
    }

    /**
     * Checking the box also runs FastEntryCheckedChangedListener, which stores the same value back
     * in the settings.
     */
    private void setFastEntry(boolean fastEntry) {
        this.fastEntry.setChecked(fastEntry);
    }

    /*
        Listener
     */

    /**
     * Looks up the product by the entered EAN and preselects its storage area if it has exactly one.
     */
    private class EANTextWatcher implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        /**
         * An empty field does nothing, so clearing the EAN keeps the current selection. An unknown
         * code clears the product, storage and storage code. Unlike a scan, typing never opens
         * dialogs or pickers; only a product with exactly one location gets it preselected.
         */
        @Override
        public void afterTextChanged(Editable s) {
            if (ean.getText().toString().isEmpty())
                return;
            Product product = DBProduct.querySingle(NewOfferAddProductActivity.this, "ean_code = ?", new String[]{ean.getText().toString()}, null);
            setProductValues(product);
            setProductStorageAreaValues(null);
            if (product == null)
                setStorageAreaCodeWithoutListener("");
            if (product != null) {
                List<ProductStorageArea> productStorageAreas = ProductHelper.getProductStorageAreas(NewOfferAddProductActivity.this, product);
                if (productStorageAreas.size() == 1)
                    setProductStorageAreaValues(productStorageAreas.get(0));
            }
        }
    }

    /**
     * Looks up the storage area by the entered barcode and preselects product and storage area if it holds exactly one product.
     */
    private class StorageAreaCodeTextWatcher implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        /**
         * Empty text returns at once. An unknown barcode clears the product, EAN and storage. An
         * area with exactly one product preselects both. With none or several, the earlier
         * selection stays unchanged.
         */
        @Override
        public void afterTextChanged(Editable s) {
            if (storageAreaCode.getText().toString().isEmpty())
                return;
            StorageArea storageArea = DBStorageArea.querySingle(NewOfferAddProductActivity.this, "barcode = ?", new String[]{storageAreaCode.getText().toString()}, null);
            if (storageArea == null) {
                setProductValues(null);
                setEanWithoutListener("");
                setProductStorageAreaValues(null);
                return;
            }
            List<ProductStorageArea> listFromBarcode = ProductHelper.getProductStorageAreas(NewOfferAddProductActivity.this, storageArea);
            if (listFromBarcode.size() == 1) {
                setProductValues(DBProduct.querySingle(NewOfferAddProductActivity.this, listFromBarcode.get(0).getProductId()));
                setProductStorageAreaValues(listFromBarcode.get(0));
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

        /**
         * Each quantity edit recolors the stock panel against the new amount.
         */
        @Override
        public void afterTextChanged(Editable s) {
            setStockValues();
        }
    }

    /**
     * Tapping the storage location field opens the storage picker instead of allowing typing.
     */
    private class EditTextClicked implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.new_offer_add_product_productstoragearea:
                    launchProductStorageAreaActivity();
                    break;
            }
        }
    }

    private class ButtonClicked implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            // The numbers passed to launchScanner become scanOrigin, which handleScanResult reads:
            // 1 for EAN and 2 for storage barcode.
            switch (view.getId()) {
                case R.id.new_offer_add_product_ean_scan:
                    launchScanner(1);
                    break;
                case R.id.new_offer_add_product_storagearea_scan:
                    launchScanner(2);
                    break;
                case R.id.new_offer_add_product_quantity_plus:
                    incQuantity();
                    break;
                case R.id.new_offer_add_product_quantity_minus:
                    decQuantity();
                    break;
            }
        }
    }

    private class ImageClicked implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // The choose icon opens the product list in pick mode. Tapping the thumbnail shows the
            // large image when a product is set.
            switch (view.getId()) {
                case R.id.new_offer_add_product_product_choose:
                    launchProductActivity();
                    break;
                case R.id.new_offer_add_product_product_imageview:
                    launchProductImage();
                    break;
            }
        }
    }

    private class FastEntryCheckedChangedListener implements CompoundButton.OnCheckedChangeListener {

        /**
         * Saves the checkbox state in the settings so the next new line starts with the same
         * choice, which setDefaultValues reads.
         */
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            Settings.setOfferProductsFastEntry(NewOfferAddProductActivity.this, isChecked);
        }
    }
}
