/*
 * Lets the user create or edit a single product record, moving values between the held Product and
 * the form widgets and writing them through the DB helper classes. The host must call setProduct
 * before the options menu or any save uses the product. Passing null gives a blank product with id
 * 0, which counts as a new record, while an id above 0 switches to edit mode. Storage area
 * allocations for an unsaved product are kept under productId 0; they are moved to the real id on
 * save, and deleted when the view is built and when the fragment is destroyed. A cropped picture
 * is first copied to a temporary file named from PICTURE_TMP_NAME and is only renamed to the
 * product id, with a thumbnail, after the product is saved.
 */
package ch.huber.storagemanager.activities.products.edit;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import ch.huber.storagemanager.R;
import ch.huber.storagemanager.activities.productcategories.list.ProductCategoryListActivity;
import ch.huber.storagemanager.activities.productstorages.list.ProductStorageListActivity;
import ch.huber.storagemanager.activities.transactions.TransactionListActivity;
import ch.huber.storagemanager.database.ProductTable;
import ch.huber.storagemanager.database.StorageAreaTable;
import ch.huber.storagemanager.database.StorageTable;
import ch.huber.storagemanager.database.models.OfferProduct;
import ch.huber.storagemanager.database.models.OrderProduct;
import ch.huber.storagemanager.database.models.Product;
import ch.huber.storagemanager.database.models.ProductCategory;
import ch.huber.storagemanager.database.models.ProductStorageArea;
import ch.huber.storagemanager.database.models.PurchaseOrderProduct;
import ch.huber.storagemanager.database.models.StorageArea;
import ch.huber.storagemanager.database.models.Transaction;
import ch.huber.storagemanager.dialogs.Dialogs;
import ch.huber.storagemanager.filehandler.FileHandler;
import ch.huber.storagemanager.helper.formats.FormatHelper;
import ch.huber.storagemanager.helper.formats.QuantityInputFilter;
import ch.huber.storagemanager.helper.intents.IntentHelper;
import ch.huber.storagemanager.helper.permissions.PermissionHelper;
import ch.huber.storagemanager.helper.product.ProductHelper;
import ch.huber.storagemanager.helper.product.ProductStockHelper;
import ch.huber.storagemanager.helper.scanner.ScannerHelper;
import ch.huber.storagemanager.helper.tables.DBOfferProduct;
import ch.huber.storagemanager.helper.tables.DBOrderProduct;
import ch.huber.storagemanager.helper.tables.DBProduct;
import ch.huber.storagemanager.helper.tables.DBProductCategory;
import ch.huber.storagemanager.helper.tables.DBProductStorageArea;
import ch.huber.storagemanager.helper.tables.DBPurchaseOrderProduct;
import ch.huber.storagemanager.helper.tables.DBStorageArea;
import ch.huber.storagemanager.helper.tables.DBTransaction;
import ch.huber.storagemanager.helper.toasts.ToastHelper;
import ch.huber.storagemanager.helper.versions.VersionHelper;
import ch.huber.storagemanager.settings.Settings;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.linchaolong.android.imagepicker.ImagePicker;
import com.linchaolong.android.imagepicker.cropper.CropImage;
import com.linchaolong.android.imagepicker.cropper.CropImageView;
import com.squareup.picasso.Picasso;
import com.yarolegovich.lovelydialog.LovelyStandardDialog;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.ParseException;
import java.util.List;

public class ProductEditFragment extends Fragment {

    /**
     * Shares the value 1 with PICK_CATEGORY_INTENT without clashing, because permission results
     * arrive in onRequestPermissionsResult and activity results in onActivityResult.
     */
    private static final int PERMISSION_READ_EXTERNAL_STORAGE = 1;
    private static final int PICK_CATEGORY_INTENT = 1;
    /**
     * Activity results whose code is not one of these two or the scanner's are forwarded to
     * imagePicker, so any new code added here takes results away from the picker if the values
     * overlap.
     */
    private static final int PICK_STORAGEAREA_INTENT = 2;

    /**
     * Base name of the temporary picture in the large image directory; save and onDestroy detect
     * an unsaved picture by checking whether the product's file name contains this text.
     */
    public static final String PICTURE_TMP_NAME = "tmp";

    /**
     * Receives the permission and activity results that the switch statements in this class do not
     * claim, and runs camera, gallery and crop.
     */
    private ImagePicker imagePicker = new ImagePicker();

    private LinearLayout imageViewsContainer;
    private ImageView showTransactions;
    private ImageView picture;
    private ImageButton makePicture;
    private ImageButton selectPicture;

    private TextInputEditText title;
    private TextInputEditText description;
    private ImageButton eanCodeButton;
    private TextInputEditText eanCode;
    private TextInputEditText articleNr;
    private TextInputLayout customAttr1Layout;
    private TextInputEditText customAttr1;
    private TextInputLayout customAttr2Layout;
    private TextInputEditText customAttr2;
    private TextInputLayout customAttr3Layout;
    private TextInputEditText customAttr3;
    private TextInputEditText unit;
    private TextInputEditText color;
    private TextInputEditText size;
    private TextInputEditText category;
    private TextInputEditText storageArea;

    private TextInputEditText purchasePrice;
    private TextInputEditText salePrice;
    private CheckBox useDefaultTax;
    private TextInputEditText tax;

    private Button minStockMinus;
    private Button minStockPlus;
    private TextInputEditText minStock;

    private TextInputLayout initialStockLayout;
    private TextInputEditText initialStock;

    private LinearLayout stockContainer;
    private TextView stock;

    /**
     * Null until setProduct runs. setCategory writes the chosen category id into it at once, while
     * the text fields are copied in only by fillValuesToProduct during save.
     */
    private Product product;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_product_edit, container, false);
        initViews(view);
        return view;
    }

    /**
     * Clearing productId 0 allocations when the view is built keeps rows left by an earlier
     * unsaved product from attaching to the next new one.
     */
    private void initViews(View view) {
        refViews(view);
        setListeners();
        deleteTmpProductStorageAreas();
    }

    private void refViews(View view) {
        imageViewsContainer = (LinearLayout) view.findViewById(R.id.new_product_imageviews_container_linearlayout);
        showTransactions = (ImageView) view.findViewById(R.id.new_product_imageviews_transactions_imageview);
        picture = (ImageView) view.findViewById(R.id.new_product_picture_imageview);
        makePicture = (ImageButton) view.findViewById(R.id.new_product_camera_button);
        selectPicture = (ImageButton) view.findViewById(R.id.new_product_gallery_button);

        title = (TextInputEditText) view.findViewById(R.id.new_product_title_edittext);
        description = (TextInputEditText) view.findViewById(R.id.new_product_description_edittext);
        eanCodeButton = (ImageButton) view.findViewById(R.id.new_product_ean_code_scan_button);
        eanCode = (TextInputEditText) view.findViewById(R.id.new_product_ean_code_edittext);
        articleNr = (TextInputEditText) view.findViewById(R.id.new_product_articlenr_edittext);

        customAttr1Layout = (TextInputLayout) view.findViewById(R.id.new_product_custom_attribute_1_layout);
        customAttr1 = (TextInputEditText) view.findViewById(R.id.new_product_custom_attribute_1_edittext);
        customAttr2Layout = (TextInputLayout) view.findViewById(R.id.new_product_custom_attribute_2_layout);
        customAttr2 = (TextInputEditText) view.findViewById(R.id.new_product_custom_attribute_2_edittext);
        customAttr3Layout = (TextInputLayout) view.findViewById(R.id.new_product_custom_attribute_3_layout);
        customAttr3 = (TextInputEditText) view.findViewById(R.id.new_product_custom_attribute_3_edittext);

        unit = (TextInputEditText) view.findViewById(R.id.new_product_unit_edittext);
        color = (TextInputEditText) view.findViewById(R.id.new_product_color_edittext);
        size = (TextInputEditText) view.findViewById(R.id.new_product_size_edittext);
        category = (TextInputEditText) view.findViewById(R.id.new_product_productcategory_edittext);
        storageArea = (TextInputEditText) view.findViewById(R.id.new_product_storagearea_edittext);

        purchasePrice = (TextInputEditText) view.findViewById(R.id.new_product_purchase_price_edittext);
        salePrice = (TextInputEditText) view.findViewById(R.id.new_product_sale_price_edittext);
        useDefaultTax = (CheckBox) view.findViewById(R.id.new_product_tax_checkbox);
        tax = (TextInputEditText) view.findViewById(R.id.new_product_tax_edittext);

        minStockMinus = (Button) view.findViewById(R.id.new_product_min_stock_minus_button);
        minStockPlus = (Button) view.findViewById(R.id.new_product_min_stock_plus_button);
        minStock = (TextInputEditText) view.findViewById(R.id.new_product_min_stock_edittext);

        initialStockLayout = (TextInputLayout) view.findViewById(R.id.new_product_initial_stock_layout);
        initialStock = (TextInputEditText) view.findViewById(R.id.new_product_initial_stock_edittext);

        stockContainer = (LinearLayout) view.findViewById(R.id.new_product_stock_container);
        stock = (TextView) view.findViewById(R.id.new_product_stock_textview);
    }

    /**
     * Each listener class serves several views and dispatches on view id, so a view wired here
     * also needs a case in the matching onClick switch.
     */
    private void setListeners() {
        showTransactions.setOnClickListener(new ImageViewClicked());
        picture.setOnClickListener(new ImageViewClicked());
        makePicture.setOnClickListener(new ImageViewClicked());
        selectPicture.setOnClickListener(new ImageViewClicked());
        category.setOnClickListener(new EditTextClicked());
        storageArea.setOnClickListener(new EditTextClicked());
        stockContainer.setOnClickListener(new EditTextClicked());

        eanCodeButton.setOnClickListener(new ButtonClicked());
        minStockPlus.setOnClickListener(new ButtonClicked());
        minStockMinus.setOnClickListener(new ButtonClicked());

        useDefaultTax.setOnCheckedChangeListener(new CheckboxClicked());

        // Only min stock gets the quantity filter; initial stock and prices are parsed by their
        // getters, which fall back to 0 on bad text.
        minStock.setFilters(new InputFilter[]{new QuantityInputFilter(getActivity())});
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onDestroy() {
        // A picture chosen but never saved still carries the temporary name, so its file is
        // removed; after save the file is named by product id and no longer matches.
        if (product != null && product.getPictureFileName().contains(PICTURE_TMP_NAME)) {
            deleteTmpFile(product.getPictureFileName());
        }
        // Allocations still on productId 0 at this point belong to a product that was never saved.
        deleteTmpProductStorageAreas();
        super.onDestroy();
    }

    /**
     * Deletes every allocation whose productId is 0, which is how unsaved products hold their
     * storage areas. All unsaved products share id 0, so these rows are not tied to one screen.
     */
    private void deleteTmpProductStorageAreas() {
        List<ProductStorageArea> productStorageAreas = DBProductStorageArea.query(getActivity(), "productId = ?", new String[]{String.valueOf(0)}, null);

        for (ProductStorageArea tmpProductStorage : productStorageAreas) {
            DBProductStorageArea.delete(getActivity(), tmpProductStorage);
        }
    }

    /**
     * Adds one to the parsed value, so "2" becomes 3; text that fails to parse reads as 0 in
     * getMinStock and becomes 1. A NumberFormatException resets the field to 0.
     */
    private void incMinStock() {
        try {
            setMinStock(getMinStock() + 1);
        } catch (NumberFormatException e) {
            setMinStock(0);
        }
    }

    /**
     * Lowers by one only when the value is at least 1, so the button never makes it negative: 3
     * becomes 2, while 0.5 stays 0.5.
     */
    private void decMinStock() {
        try {
            if (getMinStock() >= 1) {
                setMinStock(getMinStock() - 1);
            }
        } catch (NumberFormatException e) {
            setMinStock(0);
        }
    }

    /**
     * Opens the transaction list filtered by this product's id; the icon row that triggers it is
     * shown only in edit mode.
     */
    private void launchTransactionsOfProduct(Product product) {
        Intent intentTransactions = new Intent(getActivity(), TransactionListActivity.class);
        intentTransactions.putExtra("productId", product.getId());
        startActivity(intentTransactions);
    }

    private void launchScanner() {
        ScannerHelper.launchScannerFromFragment(ProductEditFragment.this);
    }

    /**
     * The extra puts the category list into pick mode; the chosen id comes back in
     * onActivityResult under PICK_CATEGORY_INTENT.
     */
    private void launchCategoryListActivity() {
        Intent intentChooseProductCategory = new Intent(getActivity(), ProductCategoryListActivity.class);
        intentChooseProductCategory.putExtra("pickProductcategory", true);
        startActivityForResult(intentChooseProductCategory, PICK_CATEGORY_INTENT);
    }

    /**
     * For a new product the id passed is 0, so the list screen works on the temporary allocations
     * that save later moves to the real id.
     */
    private void launchProductStorageAreaListActivity() {
        Intent productStorageAllocationIntent = new Intent(getActivity(), ProductStorageListActivity.class);
        productStorageAllocationIntent.putExtra("productId", product.getId());
        startActivityForResult(productStorageAllocationIntent, PICK_STORAGEAREA_INTENT);
    }

    /**
     * Copies the cropped image into the large image directory under the temporary name plus the
     * original extension with its dot, so a segment ending in ".jpg" yields "tmp.jpg". The last
     * segment must contain a dot for the extension to be cut out. Only the product's file name
     * changes; nothing reaches the database until save.
     */
    private void saveFile(Uri uri) {
        File srcFile = new File(uri.getPath());
        String filename = uri.getLastPathSegment();
        String fileExtension = filename.substring(filename.lastIndexOf("."));
        File dstFile = new File(FileHandler.getProductImageLargeDirectory(getActivity()), PICTURE_TMP_NAME + fileExtension);

        FileHandler.copyFile(srcFile, dstFile);
        product.setPictureFileName(PICTURE_TMP_NAME + fileExtension);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only the storage permission asked for when the picture is tapped is handled here; other
        // request codes are passed on to the image picker.
        switch (requestCode) {
            case PERMISSION_READ_EXTERNAL_STORAGE:

                // An empty grantResults array, as on a cancelled request, is treated as a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    permissionReadExternalStorageGranted();
                } else {
                    permissionReadExternalStorageDenied();
                }
                break;

            default:
                imagePicker.onRequestPermissionsResult(getActivity(), requestCode, permissions, grantResults);
                break;
        }
    }

    /**
     * Opens the saved large picture in an external viewer. The empty-name check is needed because
     * new File(dir, "") resolves to the directory itself, which exists, so exists() alone would
     * pass for a product without a picture.
     */
    private void permissionReadExternalStorageGranted() {
        File largePicture = new File(FileHandler.getProductImageLargeDirectory(getActivity()), product.getPictureFileName());

        if (largePicture.exists() && !product.getPictureFileName().isEmpty()) {
            IntentHelper.launchOpenFileIntent(getActivity(), Uri.fromFile(largePicture));
        }
    }

    private void permissionReadExternalStorageDenied() {
        ToastHelper.showToastError(getActivity(), R.string.permission_denied);
    }

    /**
     * Loads a record into the form, with null starting a blank product with id 0. The view must
     * already exist, because fillProductToView writes to the widgets. The menu is invalidated
     * afterwards so delete, copy and archive are rebuilt for the new mode.
     */
    public void setProduct(Product product) {
        if (product != null) {
            this.product = product;
        } else {
            this.product = getNewProduct();
        }
        fillProductToView(this.product);
        setProductPicture();
        getActivity().invalidateOptionsMenu();
    }

    private Product getNewProduct() {
        return new Product();
    }

    /**
     * When the database holds exactly one storage and exactly one storage area, and the product
     * has no allocation yet, the product is linked to that single area so the user need not pick
     * it. For a new product the link is made under productId 0 and becomes permanent on save.
     */
    private void createInitialStorageArea() {
        StorageTable storageTable = new StorageTable(getActivity());
        StorageAreaTable storageAreaTable = new StorageAreaTable(getActivity());

        if (storageTable.countRecords() == 1 && storageAreaTable.countRecords() == 1) {
            List<ProductStorageArea> productStorageAreaAllocations = DBProductStorageArea.query(getActivity(), "productId = ?", new String[]{String.valueOf(product.getId())}, null);

            if (productStorageAreaAllocations.size() <= 0) {
                StorageArea storageArea = DBStorageArea.querySingle(getActivity(), null, null, null);

                ProductStorageArea productStorageArea = new ProductStorageArea();
                productStorageArea.setProductId(product.getId());
                productStorageArea.setStorageAreaId(storageArea.getId());

                DBProductStorageArea.insert(getActivity(), productStorageArea);
            }
        }
    }

    /**
     * A null or empty value leaves the current EAN text unchanged.
     */
    public void setEANValue(String ean) {
        if (ean != null && !ean.isEmpty()) {
            eanCode.setText(ean);
        }
    }

    /**
     * With no large picture, pending Picasso loads into the view are cancelled so a late load
     * cannot put an old image back after the view is cleared.
     */
    private void setProductPicture() {
        File uiImage = product.getPictureLarge(getActivity());
        if (uiImage != null) {
            Picasso.with(getActivity()).invalidate(uiImage); // in case you reuse the name of ui image file
            Picasso.with(getActivity()).load(uiImage).into(picture);
        } else {
            Picasso.with(getActivity()).cancelRequest(picture);
            picture.setImageDrawable(null);
        }
    }

    /**
     * Edit mode shows the icon row and hides the initial stock field; new mode does the reverse,
     * because initial stock is booked only on first insert. Each custom attribute field is hidden
     * when its name in Settings is empty, and otherwise uses that name as its hint.
     */
    private void fillProductToView(Product product) {
        if (product.getId() <= 0) {
            imageViewsContainer.setVisibility(View.GONE);
            initialStockLayout.setVisibility(View.VISIBLE);
        } else {
            imageViewsContainer.setVisibility(View.VISIBLE);
            initialStockLayout.setVisibility(View.GONE);
        }
        setTitle(product.getTitle());
        setDescription(product.getDescription());
        setEanCode(product.getEanCode());
        setArticleNr(product.getArticleNr());
        setCustomAttr1(product.getCustomAttr1());
        if (Settings.getProductCustomAttr1Name(getActivity()).isEmpty()) {
            customAttr1Layout.setVisibility(View.GONE);
        } else {
            customAttr1Layout.setVisibility(View.VISIBLE);
            customAttr1Layout.setHint(Settings.getProductCustomAttr1Name(getActivity()));
        }
        setCustomAttr2(product.getCustomAttr2());

        if (Settings.getProductCustomAttr2Name(getActivity()).isEmpty()) {
            customAttr2Layout.setVisibility(View.GONE);
        } else {
            customAttr2Layout.setVisibility(View.VISIBLE);
            customAttr2Layout.setHint(Settings.getProductCustomAttr2Name(getActivity()));
        }
        setCustomAttr3(product.getCustomAttr3());
        if (Settings.getProductCustomAttr3Name(getActivity()).isEmpty()) {
            customAttr3Layout.setVisibility(View.GONE);
        } else {
            customAttr3Layout.setVisibility(View.VISIBLE);
            customAttr3Layout.setHint(Settings.getProductCustomAttr3Name(getActivity()));
        }

        // An empty unit on the product falls back to the default unit from Settings.
        if (!product.getUnit().isEmpty()) {
            setUnit(product.getUnit());
        } else {
            setUnit(Settings.getProductUnit(getActivity()));
        }
        setColor(product.getColor());
        setSize(product.getSize());

        // When no category matches the product's id, setCategory clears the text but leaves the id
        // on the product. A product without a category gets the only category automatically when
        // exactly one exists, and its id is written to the product.
        setCategory(DBProductCategory.querySingle(getActivity(), product.getCategory()));
        if (product.getCategory() <= 0 && DBProductCategory.query(getActivity(), null, null, null).size() == 1) {
            setCategory(DBProductCategory.querySingle(getActivity(), null, null, null));
        }

        // Runs before setStorageArea so an allocation created here already shows in the field.
        createInitialStorageArea();
        setStorageArea();

        setPurchasePrice(product.getPurchasePrice());
        setUseDefaultTax(product.isUseDefaultTax());
        // The tax field is editable only when default tax is off. setTax runs after
        // setUseDefaultTax so the stored tax overwrites the 0 that CheckboxClicked writes when the
        // box changes to checked.
        tax.setEnabled(!useDefaultTax.isChecked());

        setTax(product.getTax());
        setSalePrice(product.getSalePrice());
        setMinStock(product.getMinStockLevel());
        setInitialStock(0);

        // The red background flags stock below the minimum, for example stock 2 with minimum 5;
        // new products always get the accent colour.
        if (isEditMode() && product.getStock() < product.getMinStockLevel()) {
            stockContainer.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.light_red));
        } else {
            stockContainer.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.accent));
        }

        // Shows the formatted quantity, a space and the product's unit.
        setStock(FormatHelper.getFormattedQuantity(getActivity(), product.getStock()) + " " + product.getUnit());
    }

    /**
     * Copies the form text into the product just before it is written. Category is not copied
     * because setCategory already stored it. Unparsable numbers arrive as 0 from the getters.
     */
    private void fillValuesToProduct() {
        product.setTitle(getTitle());
        product.setDescription(getDescription());

        product.setEanCode(getEanCode());
        product.setArticleNr(getArticleNr());
        product.setCustomAttr1(getCustomAttr1());
        product.setCustomAttr2(getCustomAttr2());
        product.setCustomAttr3(getCustomAttr3());

        product.setUnit(getUnit());
        product.setColor(getColor());
        product.setSize(getSize());

        product.setPurchasePrice(getPurchasePrice());
        product.setSalePrice(getSalePrice());
        product.setUseDefaultTax(isUseDefaultTax());
        product.setTax(getTax());

        product.setMinStockLevel(getMinStock());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        switch (requestCode) {
            // Fills in the scanned code and only warns when another product already uses it;
            // isValid repeats the check and blocks the save. In edit mode the product's own code
            // is not counted as a duplicate.
            case IntentIntegrator.REQUEST_CODE:
                IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
                if (result.getContents() != null) {
                    eanCode.setText(result.getContents());

                    Product existingProduct = DBProduct.querySingle(getActivity(), "ean_code=?", new String[]{getEanCode()}, null);
                    if (existingProduct != null) {
                        if (!isEditMode()) {
                            ToastHelper.showToastInfo(getActivity(), R.string.product_with_the_given_ean_code_already_exists);
                        } else {
                            if (product.getId() != existingProduct.getId()) {
                                ToastHelper.showToastInfo(getActivity(), R.string.product_with_the_given_ean_code_already_exists);
                            }
                        }
                    }
                }
                break;

            case PICK_CATEGORY_INTENT:
                if (resultCode == Activity.RESULT_OK) {
                    // A missing extra gives id 0, and whatever category that query returns decides
                    // whether setCategory changes anything.
                    long categoryId = intent.getLongExtra("productcategoryId", 0);
                    ProductCategory selectedCategory = DBProductCategory.querySingle(getActivity(), categoryId);
                    setCategory(selectedCategory);
                }
                break;

            case PICK_STORAGEAREA_INTENT:
                // The list screen writes the allocations itself, so the field text is rebuilt from
                // the stored rows.
                if (resultCode == Activity.RESULT_OK) {
                    intent.getLongExtra("productStorageId", 0);
                    setStorageArea();
                }
                break;

            // Camera, gallery and crop results all arrive here and are handled by the picker,
            // which then calls ImageCallback.
            default:
                imagePicker.onActivityResult(getActivity(), requestCode, resultCode, intent);
                break;
        }
    }

    /**
     * Returns false without writing anything when validation fails. A new product is inserted and
     * then re-read by the id parsed from the last segment of the returned uri, so the later steps
     * see its real id. Order matters: allocations move off id 0 first so saveInitialStock finds
     * one under the new id, and the picture is renamed last because its new name is built from
     * that id.
     */
    private boolean save() {
        if (!isValid()) {
            return false;
        }

        fillValuesToProduct();

        if (!isEditMode()) {
            Uri uri = DBProduct.insert(getActivity(), product);
            long productId = Long.parseLong(uri.getLastPathSegment());
            product = DBProduct.querySingle(getActivity(), productId);
            updateProducStorageAreasFromTmp(product);

            // Initial stock is booked only on first insert, since the field is hidden in edit
            // mode.
            if (getInitialStock() > 0) {
                saveInitialStock(product);
            }

            ToastHelper.showToastSuccess(getActivity(), R.string.product_saved);
        } else {
            DBProduct.update(getActivity(), product);
            ToastHelper.showToastInfo(getActivity(), R.string.product_updated);
        }

        // Runs for new and edited products alike whenever a temporary picture is pending.
        if (product.getPictureFileName().contains(PICTURE_TMP_NAME)) {
            saveFiles(product.getPictureFileName());
        }
        return true;
    }

    /**
     * Books the initial stock as one inventory transaction on the first allocation found for the
     * product, then has ProductStockHelper recompute the stock. Without an allocation nothing is
     * booked, a case isValid already refuses.
     */
    private void saveInitialStock(Product product) {
        Transaction transaction;
        ProductStorageArea productStorageArea = DBProductStorageArea.querySingle(getActivity(), "productId=?", new String[]{String.valueOf(product.getId())}, null);

        if (productStorageArea != null) {
            transaction = new Transaction();
            transaction.setProductStorageArea(productStorageArea.getId());
            transaction.setProduct(product.getId());
            transaction.setQuantity(getInitialStock());
            transaction.setType(Transaction.TRANSACTION_INVENTORY);
            transaction.setTimestamp(System.currentTimeMillis());

            DBTransaction.insert(getActivity(), transaction);

            ProductStockHelper.calculate(getActivity(), product);
        }
    }

    /**
     * Moves every allocation held under productId 0 to the saved product's id by updating the rows
     * in place.
     */
    private void updateProducStorageAreasFromTmp(Product product) {
        List<ProductStorageArea> productStorageAreas = DBProductStorageArea.query(getActivity(), "productId= ? ", new String[]{String.valueOf(0)}, null);

        for (ProductStorageArea tmpProductStorage : productStorageAreas) {
            tmpProductStorage.setProductId(product.getId());
            DBProductStorageArea.update(getActivity(), tmpProductStorage);
        }
    }

    /**
     * On confirmation deletes the product. In a layout without the list fragment the activity
     * finishes; otherwise the form resets to a blank product. The message names the kinds of
     * linked records found.
     */
    private void showProductDeleteDialog(final Product product) {
        ((LovelyStandardDialog) new LovelyStandardDialog(getActivity())
                .setTopColorRes(R.color.primary_dark)
                .setIcon(R.drawable.ic_delete_white)
                .setTitle(R.string.delete)
                .setMessage(getDeleteMessage()))
                .setPositiveButton(android.R.string.yes, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        DBProduct.delete(getActivity(), product);
                        ToastHelper.showToastInfo(getActivity(), R.string.product_deleted);
                        if (getFragmentManager().findFragmentById(R.id.product_list_fragment) == null) {
                            getActivity().finish();
                        } else {
                            setProduct(null); // empty activity
                        }
                    }
                })
                .setNegativeButton(android.R.string.no, null)
                .show();

    }

    /**
     * Looks for at least one offer, order, purchase order and transaction row that references the
     * product, and adds a line for each kind found. A product with only transactions gets the
     * dependency heading, " - " with the transactions label, a blank line and the confirmation
     * question; with no links the text is a newline followed by the question.
     */
    private String getDeleteMessage() {
        OfferProduct existingOfferProduct = DBOfferProduct.querySingle(getActivity(), "product=?", new String[]{String.valueOf(product.getId())}, null);
        OrderProduct existingOrderProduct = DBOrderProduct.querySingle(getActivity(), "product=?", new String[]{String.valueOf(product.getId())}, null);
        PurchaseOrderProduct existingPurchaseOrderProduct = DBPurchaseOrderProduct.querySingle(getActivity(), "product=?", new String[]{String.valueOf(product.getId())}, null);
        Transaction existingTransaction = DBTransaction.querySingle(getActivity(), "product=?", new String[]{String.valueOf(product.getId())}, null);

        String deleteMessage = "";

        if (existingOfferProduct != null || existingOrderProduct != null || existingPurchaseOrderProduct != null || existingTransaction != null) {
            deleteMessage = getString(R.string.dependencies_are_also_deleted) + ":\n\n";
        }

        if (existingOfferProduct != null) {
            deleteMessage += " - " + getString(R.string.offers) + "\n";
        }

        if (existingOrderProduct != null) {
            deleteMessage += " - " + getString(R.string.orders) + "\n";
        }

        if (existingPurchaseOrderProduct != null) {
            deleteMessage += " - " + getString(R.string.purchaseorders) + "\n";
        }

        if (existingTransaction != null) {
            deleteMessage += " - " + getString(R.string.transactions) + "\n";
        }

        deleteMessage += "\n" + getString(R.string.really_delete_this_product);
        return deleteMessage;
    }

    /**
     * Runs the checks in order, and the first failure shows its error dialog and stops: free
     * version limit, empty title, missing category, duplicate EAN, then initial stock without an
     * allocation.
     */
    private boolean isValid() {
        if (isLimitOfFreeVersionReached()) {
            showDownloadDialogPaidVersion();
            return false;
        }

        if (getTitle().isEmpty()) {
            Dialogs.showError(getActivity(), getString(R.string.title_is_required));
            return false;
        }

        // Checks the category id held on the product, because the category text field is display
        // only.
        if (DBProductCategory.querySingle(getActivity(), product.getCategory()) == null) {
            Dialogs.showError(getActivity(), getString(R.string.product_must_have_a_category) + " " + getString(R.string.please_choose_a_category));
            return false;
        }

        // ean code must be unique if given
        if (!getEanCode().isEmpty()) {
            Product existingProduct = DBProduct.querySingle(getActivity(), "ean_code=?", new String[]{getEanCode()}, null);
            if (existingProduct != null) {
                if (!isEditMode()) {
                    Dialogs.showError(getActivity(), getString(R.string.product_with_the_given_ean_code_already_exists));
                    return false;
                } else {
                    if (product.getId() != existingProduct.getId()) {
                        Dialogs.showError(getActivity(), getString(R.string.product_with_the_given_ean_code_already_exists));
                        return false;
                    }
                }
            }
        }

        // For a new product this queries id 0, which holds the temporary allocations made before
        // saving.
        if (getInitialStock() > 0) {
            List<ProductStorageArea> productStorageAreas = DBProductStorageArea.query(getActivity(), "productId=?", new String[]{String.valueOf(product.getId())}, null);
            if (productStorageAreas.isEmpty()) {
                Dialogs.showError(getActivity(), getString(R.string.inital_stock_is_only_supported_with_at_least_one_storagearea));
                return false;
            }
        }

        return true;
    }

    /**
     * The "5" in the message matches the count compared in isLimitOfFreeVersionReached, so the two
     * must change together.
     */
    private void showDownloadDialogPaidVersion() {
        String errorMessage = getString(R.string.the_maximum_of_value_products_is_reached, "5");
        errorMessage += " " + getString(R.string.for_no_restrictions_buy_the_full_version);
        VersionHelper.showDownloadDialog(getActivity(), errorMessage);
    }

    /**
     * The paid version and edits are never limited. For a new product in the free version, returns
     * true only when the product table holds exactly 5 records.
     */
    private boolean isLimitOfFreeVersionReached() {
        if (VersionHelper.isPaidVersion()) {
            return false;
        } else {
            if (isEditMode()) {
                return false;
            }

            ProductTable productTable = new ProductTable(getActivity());
            return productTable.countRecords() == 5;
        }
    }

    /**
     * Requires setProduct to have run; an id of 0 or below means the product has not been
     * inserted.
     */
    public boolean isEditMode() {
        if (product.getId() > 0) {
            return true;
        }

        return false;
    }

    /**
     * The null checks cover menu creation before setProduct; setProduct invalidates the menu so it
     * is rebuilt once a product exists.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.fragment_product_edit, menu);

        menu.findItem(R.id.product_edit_optionsmenu_save).setVisible(true);
        menu.findItem(R.id.product_edit_optionsmenu_delete).setVisible(product != null && isEditMode());
        menu.findItem(R.id.product_edit_optionsmenu_copy).setVisible(product != null && isEditMode());
        menu.findItem(R.id.product_edit_optionsmenu_archive).setVisible(product != null && isEditMode());
    }

    /**
     * A failed save leaves the form as it is so the user can correct the field named in the error
     * dialog.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.product_edit_optionsmenu_save:
                if (save()) {
                    if (getFragmentManager().findFragmentById(R.id.product_list_fragment) == null) {
                        getActivity().finish();
                    } else {
                        setProduct(null); // empty activity
                    }
                }
                break;

            case R.id.product_edit_optionsmenu_delete:
                showProductDeleteDialog(product);
                break;

            case R.id.product_edit_optionsmenu_archive:
                handleArchive();
                break;

            case R.id.product_edit_optionsmenu_copy:
                copyProduct();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Toggles the archive flag and writes the product at once. fillValuesToProduct is not called,
     * so unsaved text edits are not part of this update. In a layout without the list fragment the
     * activity then finishes.
     */
    private void handleArchive() {
        product.setArchive(!product.isArchive());

        if (product.isArchive()) {
            ToastHelper.showToast(getActivity(), R.string.moved_to_the_archive);
        } else {
            ToastHelper.showToast(getActivity(), R.string.no_longer_archived);
        }

        DBProduct.update(getActivity(), product);

        if (getFragmentManager().findFragmentById(R.id.product_list_fragment) == null) {
            getActivity().finish();
        }
    }

    /**
     * Turns the form into a new unsaved product that keeps this one's values, with id 0, an empty
     * EAN because codes must be unique, and stock 0. The original's allocations are duplicated
     * under productId 0 before setProduct runs, so createInitialStorageArea finds them and adds no
     * default link.
     */
    private void copyProduct() {
        final long oldProductId = product.getId();
        product.setId(0);
        product.setEanCode("");
        product.setStock(0);

        copyProductStorageAreas(oldProductId, 0);
        setProduct(product);
    }

    /**
     * Inserts one row per allocation with the productId changed to toProductId; the source rows
     * keep their product.
     */
    private void copyProductStorageAreas(long fromProductId, long toProductId) {
        List<ProductStorageArea> productStorageAreas = DBProductStorageArea.query(getActivity(), "productId = ?", new String[]{String.valueOf(fromProductId)}, null);

        for (ProductStorageArea productStorageArea : productStorageAreas) {
            productStorageArea.setProductId(toProductId);
            DBProductStorageArea.insert(getActivity(), productStorageArea);
        }
    }

    /**
     * Renames the temporary picture to the product id plus extension, so "tmp.png" for id 42
     * becomes "42.png". It then writes a 120 by 120 PNG thumbnail with the same name into the
     * thumbs directory and stores the new name on the product. PNG is lossless, so the quality
     * argument 0 does not reduce the thumbnail.
     */
    private void saveFiles(String imagePath) {
        String newFileName;
        String fileExtension;
        fileExtension = imagePath.substring(imagePath.lastIndexOf("."));

        File srcFile = new File(FileHandler.getProductImageLargeDirectory(getActivity()), imagePath);

        newFileName = product.getId() + fileExtension;
        File dstFile1 = new File(FileHandler.getProductImageLargeDirectory(getActivity()), newFileName);
        FileHandler.renameFile(srcFile, dstFile1);

        Bitmap largeBitmap;
        Bitmap thumbBitmap;

        if (dstFile1.exists()) {
            largeBitmap = BitmapFactory.decodeFile(dstFile1.getAbsolutePath());

            // Scales to a fixed square, so a source that is not square is stretched to fit.
            thumbBitmap = Bitmap.createScaledBitmap(largeBitmap, 120, 120, true);  // thumbnail size
            File dstFile2 = new File(FileHandler.getProductImageThumbsDirectory(getActivity()), product.getId() + fileExtension);

            try {
                OutputStream fOut = new BufferedOutputStream(new FileOutputStream(dstFile2));
                thumbBitmap.compress(Bitmap.CompressFormat.PNG, 0, fOut);
                fOut.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }


        // The new name is stored even if the thumbnail step failed, since those errors are only
        // printed.
        product.setPictureFileName(newFileName);
        DBProduct.update(getActivity(), product);
    }

    private void deleteTmpFile(String fileName) {
        FileHandler.deleteFile(FileHandler.getProductImageLargeDirectory(getActivity()), fileName);
    }

    public String getTitle() {
        return title.getText().toString();
    }

    private void setTitle(String title) {
        this.title.setText(title);
    }

    public String getDescription() {
        return this.description.getText().toString();
    }

    private void setDescription(String description) {
        this.description.setText(description);
    }

    public String getEanCode() {
        return this.eanCode.getText().toString();
    }

    private void setEanCode(String eanCode) {
        this.eanCode.setText(eanCode);
    }

    public String getCustomAttr1() {
        return this.customAttr1.getText().toString();
    }

    private void setCustomAttr1(String customAttr1) {
        this.customAttr1.setText(customAttr1);
    }

    public String getCustomAttr2() {
        return this.customAttr2.getText().toString();
    }

    private void setCustomAttr2(String customAttr2) {
        this.customAttr2.setText(customAttr2);
    }

    public String getCustomAttr3() {
        return this.customAttr3.getText().toString();
    }

    private void setCustomAttr3(String customAttr3) {
        this.customAttr3.setText(customAttr3);
    }

    public String getArticleNr() {
        return this.articleNr.getText().toString();
    }

    private void setArticleNr(String articleNr) {
        this.articleNr.setText(articleNr);
    }

    private void setCategory(ProductCategory category) {
        if (category != null) {
            product.setCategory(category.getId());
            this.category.setText(category.getTitle());
        } else {
            this.category.setText("");
        }
    }

    public String getUnit() {
        return this.unit.getText().toString();
    }

    private void setUnit(String unit) {
        this.unit.setText(unit);
    }

    public String getColor() {
        return this.color.getText().toString();
    }

    private void setColor(String color) {
        this.color.setText(color);
    }

    public String getSize() {
        return this.size.getText().toString();
    }

    private void setSize(String size) {
        this.size.setText(size);
    }

    public String getStorageArea() {
        return storageArea.getText().toString();
    }

    private void setStorageArea() {
        storageArea.setText(ProductHelper.getProductStorageAreasAsText(getActivity(), product));
    }

    /**
     * Unparsable text reads as 0 instead of stopping the save.
     */
    public float getPurchasePrice() {
        try {
            return FormatHelper.parseFloat(this.purchasePrice.getText().toString());
        } catch (ParseException e) {
            return 0;
        }
    }

    /**
     * String.valueOf writes the raw float, so 12.5f shows as "12.5", unlike the quantity fields,
     * which go through FormatHelper.
     */
    private void setPurchasePrice(float purchasePrice) {
        this.purchasePrice.setText(String.valueOf(purchasePrice));
    }

    public float getSalePrice() {
        try {
            return FormatHelper.parseFloat(this.salePrice.getText().toString());
        } catch (ParseException e) {
            return 0;
        }
    }

    private void setSalePrice(float salePrice) {
        this.salePrice.setText(String.valueOf(salePrice));
    }

    public boolean isUseDefaultTax() {
        return this.useDefaultTax.isChecked();
    }

    private void setUseDefaultTax(boolean useDefaultTax) {
        this.useDefaultTax.setChecked(useDefaultTax);
    }

    public float getTax() {
        try {
            return FormatHelper.parseFloat(this.tax.getText().toString());
        } catch (ParseException e) {
            return 0;
        }
    }

    private void setTax(float tax) {
        this.tax.setText(String.valueOf(tax));
    }

    /**
     * A cleared or invalid field reads as 0, so the product is saved with minimum stock 0.
     */
    public float getMinStock() {
        try {
            return FormatHelper.parseFloat(this.minStock.getText().toString());
        } catch (ParseException e) {
            return 0;
        }
    }

    private void setMinStock(float minStock) {
        this.minStock.setText(FormatHelper.getFormattedQuantity(getActivity(), minStock));
    }

    /**
     * Read in isValid and again in save; any value above 0 triggers the allocation check and the
     * inventory transaction.
     */
    public float getInitialStock() {
        try {
            return FormatHelper.parseFloat(this.initialStock.getText().toString());
        } catch (ParseException e) {
            return 0;
        }
    }

    private void setInitialStock(float initialStock) {
        this.initialStock.setText(FormatHelper.getFormattedQuantity(getActivity(), initialStock));
    }

    private String getStock() {
        return stock.getText().toString();
    }

    private void setStock(String stock) {
        this.stock.setText(stock);
    }

    /**
     * Tapping the picture needs read storage permission first. Without it, a request is made and
     * the answer comes back through onRequestPermissionsResult under
     * PERMISSION_READ_EXTERNAL_STORAGE.
     */
    private class ImageViewClicked implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.new_product_imageviews_transactions_imageview:
                    launchTransactionsOfProduct(product);
                    break;

                case R.id.new_product_picture_imageview:
                    if (!PermissionHelper.hasPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE)) {
                        PermissionHelper.requestPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE, PERMISSION_READ_EXTERNAL_STORAGE);
                    } else {
                        permissionReadExternalStorageGranted();
                    }
                    break;

                case R.id.new_product_camera_button:
                    imagePicker.startCamera(getActivity(), new ImageCallback());
                    break;

                case R.id.new_product_gallery_button:
                    imagePicker.startGallery(getActivity(), new ImageCallback());
                    break;
            }
        }
    }

    /**
     * The picked image is handled in onCropImage, after the crop step, where it becomes the
     * pending temporary picture shown in the form.
     */
    private class ImageCallback extends ImagePicker.Callback {

        @Override
        public void onPickImage(Uri imageUri) {
            imageUri.getLastPathSegment();
        }

        @Override
        public void onCropImage(Uri imageUri) {
            saveFile(imageUri);
            setProductPicture();
        }

        @Override
        public void cropConfig(CropImage.ActivityBuilder builder) {
            super.cropConfig(builder);
            // Single-touch cropping with guidelines, a rectangular window locked to a fixed aspect
            // ratio and starting with no padding.
            builder.setMultiTouchEnabled(false)
                    .setGuidelines(CropImageView.Guidelines.ON)
                    .setCropShape(CropImageView.CropShape.RECTANGLE)
                    .setFixAspectRatio(true)
                    .setInitialCropWindowPaddingRatio(0);
        }

        @Override
        public void onPermissionDenied(int requestCode, String[] permissions, int[] grantResults) {
            super.onPermissionDenied(requestCode, permissions, grantResults);
            ToastHelper.showToastError(getActivity(), R.string.permission_denied);
        }
    }

    /**
     * The stock container and the storage area field both open the allocation list, so tapping the
     * stock figure leads to where stock is held.
     */
    private class EditTextClicked implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.new_product_stock_container:
                case R.id.new_product_storagearea_edittext:
                    launchProductStorageAreaListActivity();
                    break;

                case R.id.new_product_productcategory_edittext:
                    launchCategoryListActivity();
                    break;
            }
        }
    }

    private class ButtonClicked implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.new_product_min_stock_plus_button:
                    incMinStock();
                    break;

                case R.id.new_product_min_stock_minus_button:
                    decMinStock();
                    break;

                case R.id.new_product_ean_code_scan_button:
                    launchScanner();
                    break;
            }
        }
    }

    /**
     * Checking default tax disables the tax field and resets it to 0; unchecking only enables the
     * field and keeps its value.
     */
    private class CheckboxClicked implements CompoundButton.OnCheckedChangeListener {

        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
            switch (compoundButton.getId()) {
                case R.id.new_product_tax_checkbox:
                    tax.setEnabled(!isChecked);
                    if (isChecked) {
                        setTax(0);
                    }
                    break;
            }
        }
    }
}
