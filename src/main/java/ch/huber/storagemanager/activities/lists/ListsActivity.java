/*
 * Lets the user pick one of ten PDF list types from a spinner, set filters and column options, and
 * then open, print or email the generated PDF. Choosing a type calls setListtypeExtras, which
 * hides every option container, resets all filter state through setDefaultValues, and shows only
 * the containers that type uses. Picker activities and the barcode scanner return their choice
 * through onActivityResult, which stores the picked entity in a field and writes its text into the
 * matching EditText. Each action button checks the PDF directory and validateInputs, shows the
 * overlay and wheel, and builds the PDF on a new thread. That thread then posts a Runnable to the
 * main-thread handler, which hides the overlay and hands the fixed-name file for the selected type
 * to a viewer, the printer or an email intent. Column and portrait checkboxes write straight to
 * Settings, and each reset reads those values back.
 */
package ch.huber.storagemanager.activities.lists;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import ch.huber.storagemanager.R;
import ch.huber.storagemanager.activities.customers.list.CustomerListActivity;
import ch.huber.storagemanager.activities.productcategories.list.ProductCategoryListActivity;
import ch.huber.storagemanager.activities.products.edit.ProductEditActivity;
import ch.huber.storagemanager.activities.products.list.ProductListActivity;
import ch.huber.storagemanager.activities.productstorages.list.ProductStorageListActivity;
import ch.huber.storagemanager.activities.storages.list.StorageListActivity;
import ch.huber.storagemanager.activities.suppliers.list.SupplierListActivity;
import ch.huber.storagemanager.database.models.Customer;
import ch.huber.storagemanager.database.models.Product;
import ch.huber.storagemanager.database.models.ProductCategory;
import ch.huber.storagemanager.database.models.ProductStorageArea;
import ch.huber.storagemanager.database.models.StorageArea;
import ch.huber.storagemanager.database.models.Supplier;
import ch.huber.storagemanager.database.models.Transaction;
import ch.huber.storagemanager.dialogs.Dialogs;
import ch.huber.storagemanager.filehandler.FileHandler;
import ch.huber.storagemanager.helper.intents.EmailHelper;
import ch.huber.storagemanager.helper.intents.IntentHelper;
import ch.huber.storagemanager.helper.product.ProductHelper;
import ch.huber.storagemanager.helper.scanner.ScannerHelper;
import ch.huber.storagemanager.helper.tables.DBCustomer;
import ch.huber.storagemanager.helper.tables.DBProduct;
import ch.huber.storagemanager.helper.tables.DBProductCategory;
import ch.huber.storagemanager.helper.tables.DBProductStorageArea;
import ch.huber.storagemanager.helper.tables.DBStorageArea;
import ch.huber.storagemanager.helper.tables.DBSupplier;
import ch.huber.storagemanager.helper.toasts.ToastHelper;
import ch.huber.storagemanager.helper.views.DateTimePicker;
import ch.huber.storagemanager.pdf.CustomerListPdf;
import ch.huber.storagemanager.pdf.InventoryDifferenceListPdf;
import ch.huber.storagemanager.pdf.InventoryListPdf;
import ch.huber.storagemanager.pdf.OpenOrderListPdf;
import ch.huber.storagemanager.pdf.OpenPurchaseorderListPdf;
import ch.huber.storagemanager.pdf.ProcurementListPdf;
import ch.huber.storagemanager.pdf.ProductListPdf;
import ch.huber.storagemanager.pdf.StocktakingListPdf;
import ch.huber.storagemanager.pdf.SupplierListPdf;
import ch.huber.storagemanager.pdf.TransactionsListPdf;
import ch.huber.storagemanager.pdf.sort.SortItem;
import ch.huber.storagemanager.printer.Printer;
import ch.huber.storagemanager.settings.Settings;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.yarolegovich.lovelydialog.LovelyChoiceDialog;
import com.yarolegovich.lovelydialog.LovelyStandardDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

public class ListsActivity extends AppCompatActivity {
    //Request Codes
    private static final int INTENT_CHOOSE_PRODUCT = 1;
    /**
     * Request codes 1 to 6 route picker results in onActivityResult. None may equal
     * IntentIntegrator.REQUEST_CODE, because that code is tested first and a matching picker
     * result would be parsed as a scan.
     */
    private static final int INTENT_CHOOSE_PRODUCTSTORAGEAREA = 2;
    private static final int INTENT_CHOOSE_CUSTOMER = 3;
    private static final int INTENT_CHOOSE_SUPPLIER = 4;
    private static final int INTENT_CHOOSE_STORAGEAREA = 5;
    private static final int INTENT_CHOOSE_PRODUCTCATEGORY = 6;


    /**
     * The activity is constructed on the main thread, so the no-argument Handler binds to the main
     * looper. The worker threads in createAndOpenList, createAndPrintList and createAndMailList
     * post their finishing Runnable through it, so the overlay and wheel are hidden on the UI
     * thread.
     */
    private Handler handler = new Handler();
    //Layout
    private Toolbar toolbar;
    /**
     * The three action icons share ImageClicked, which routes by view id to openPDF, printPDF or
     * mailPDF.
     */
    private ImageView openPDF;
    private ImageView printPDF;
    private ImageView mailPDF;
    /**
     * Its selected position is used directly as the list type and compared with the INDEX_OF_
     * constants, so the spinner entries must follow that order.
     */
    private Spinner listsSpinner;
    /**
     * The wheel and the gray overlay are made visible just before a worker thread starts and
     * hidden by the Runnable it posts when done.
     */
    private ProgressBar loadingWheel;
    private View grayOverlay;

    //extras
    //Category
    private LinearLayout extrasCategoryContainer;
    private EditText extrasCategory;
    /**
     * Set by the category picker. The PDF builders do not read this field; they look the category
     * up again by the title shown in extrasCategory.
     */
    private ProductCategory productCategory;

    //Sort
    private LinearLayout extrasSortContainer;
    private Spinner extrasSortSpinner;
    /**
     * The adapter is built over sortItems, and updateSortSpinner edits that list in place. The
     * list instance must therefore not be replaced after initSortSpinner.
     */
    private ArrayAdapter<SortItem> sortAdapter;
    private List<SortItem> sortItems;

    //Product
    private RelativeLayout extrasProductContainer;
    private EditText extrasProduct;
    private ImageView extrasProductImage;
    /**
     * The product filter for the transactions list. It is filled from the product picker, the EAN
     * text watcher or a scan, and passed as is, possibly null, to TransactionsListPdf.
     */
    private Product product;

    //ProductStorageArea
    private LinearLayout extrasProductStorageAreaContainer;
    private EditText extrasProductStorageArea;
    /**
     * Filled automatically by setProductValues when the product has exactly one storage area.
     * Otherwise the user picks it through ProductStorageListActivity.
     */
    private ProductStorageArea productStorageArea;

    //Ean
    private RelativeLayout extrasEanContainer;
    /**
     * Typing here triggers EANTextWatcher, which looks up a product by this exact text on every
     * change.
     */
    private EditText extrasEan;
    private ImageView extrasEanScan;

    //Customer
    private LinearLayout extrasCustomerContainer;
    private EditText extrasCustomer;
    /**
     * Picked customer for the transactions list. It stays null until a pick succeeds, and every
     * list-type change resets it.
     */
    private Customer customer;

    //Supplier
    private LinearLayout extrasSupplierContainer;
    private EditText extrasSupplier;
    /**
     * Picked supplier for the transactions list. It follows the same null-until-picked and reset
     * rules as the customer.
     */
    private Supplier supplier;

    //StorageArea
    private LinearLayout extrasStorageAreaContainer;
    private EditText extrasStorageArea;
    /**
     * The storage area filter, passed only to ProductListPdf. It is cleared on each list-type
     * change.
     */
    private StorageArea storageArea;

    //Date
    private LinearLayout extrasDateContainer;
    private EditText extrasDateFrom;
    /**
     * Both pickers are replaced on each reset in setDateDefaultValues. validateInputs treats
     * getMillis() <= 0 as no date chosen.
     */
    private DateTimePicker dateTimePickerFrom;
    private EditText extrasDateTo;
    private DateTimePicker dateTimePickerTo;

    //ZeroSuppression
    private LinearLayout extrasZeroSuppressionContainer;
    private CheckBox extrasZeroSuppression;

    //Archive
    private LinearLayout extrasArchiveContainer;
    private CheckBox extrasArchive;

    //MovementType
    private LinearLayout extrasMovementTypeContainer;
    /**
     * Holds one of four localized labels rather than a code. getMovementType turns the text back
     * into a transaction type.
     */
    private EditText extrasMovementType;

    //Note
    private LinearLayout extrasNoteContainer;
    private CheckBox extrasNote;

    //Portrait
    private LinearLayout extrasPortraitContainer;
    private CheckBox extrasPortrait;

    //Columns
    private LinearLayout extrasColumnsContainer;
    /**
     * None of these checkboxes is passed to a createPdf call. CheckboxChangedListener writes each
     * change to Settings, and setShowColumnsDefaultValues reads the values back on every reset.
     */
    private CheckBox extrasColumnPicture;
    private CheckBox extrasColumnTitle;
    private CheckBox extrasColumnDescription;
    private CheckBox extrasColumnEan;
    private CheckBox extrasColumnArticleNr;
    /**
     * Each of the three custom attribute rows has its own container and label. This lets
     * handleCustomAttrNamesAndVisibility remove a row whose attribute has no name, or relabel it
     * with the configured name.
     */
    private LinearLayout extrasColumnCustomAttr1Container;
    private TextView extrasColumnCustomAttr1Label;
    private CheckBox extrasColumnCustomAttr1;
    private LinearLayout extrasColumnCustomAttr2Container;
    private TextView extrasColumnCustomAttr2Label;
    private CheckBox extrasColumnCustomAttr2;
    private LinearLayout extrasColumnCustomAttr3Container;
    private TextView extrasColumnCustomAttr3Label;
    private CheckBox extrasColumnCustomAttr3;
    private CheckBox extrasColumnUnit;
    private CheckBox extrasColumnColor;
    private CheckBox extrasColumnSize;
    private CheckBox extrasColumnCategory;
    private CheckBox extrasColumnStorageArea;
    private CheckBox extrasColumnPurchasePrice;
    private CheckBox extrasColumnSalePrice;
    private CheckBox extrasColumnTaxRate;
    private CheckBox extrasColumnMinStock;

    //Lists types
    private static final int INDEX_OF_PRODUCTLIST = 0;
    /**
     * Positions 0 to 9 of listsSpinner. updateSortSpinner, setListtypeExtras, getFileName,
     * validateInputs and the three create methods all switch on these values, so a new type must
     * be added to each of them.
     */
    private static final int INDEX_OF_PROCUREMENTLIST = 1;
    private static final int INDEX_OF_INVENTORYLIST = 2;
    private static final int INDEX_OF_INVENTORYDIFFERENCESLIST = 3;
    private static final int INDEX_OF_STOCKTAKINGLIST = 4;
    private static final int INDEX_OF_OPENORDERSLIST = 5;
    private static final int INDEX_OF_OPENPURCHASEORDERSLIST = 6;
    private static final int INDEX_OF_TRANSACTIONSLIST = 7;
    private static final int INDEX_OF_CUSTOMERLIST = 8;
    private static final int INDEX_OF_SUPPLIERLIST = 9;

    /**
     * Runs on the main thread after the PDF builder returns. It hides the overlay before looking
     * for the file, so the screen becomes usable again even when getFile finds nothing and no
     * viewer is launched.
     */
    final Runnable openList = new Runnable() {
        public void run() {
            grayOverlay.setVisibility(View.INVISIBLE);
            loadingWheel.setVisibility(View.INVISIBLE);
            // getFile reads the spinner selection at this moment, not the one the thread started
            // with.
            File listFile = getFile();
            if (listFile != null) {
                IntentHelper.launchOpenFileIntent(ListsActivity.this, Uri.fromFile(listFile));
            }
        }
    };

    /**
     * Same flow as openList, but the found file goes to the printer helper. Nothing is printed
     * when getFile returns null.
     */
    final Runnable printList = new Runnable() {
        public void run() {
            grayOverlay.setVisibility(View.INVISIBLE);
            loadingWheel.setVisibility(View.INVISIBLE);
            File listFile = getFile();
            if (listFile != null) {
                Printer.printPdfDocument(ListsActivity.this, Uri.fromFile(listFile));
            }
        }
    };

    /**
     * Same flow as openList, but the found file is attached to an email intent. An empty list and
     * two empty strings are passed with the file's URI.
     */
    final Runnable mailList = new Runnable() {
        public void run() {
            grayOverlay.setVisibility(View.INVISIBLE);
            loadingWheel.setVisibility(View.INVISIBLE);
            File listFile = getFile();
            if (listFile != null) {
                EmailHelper.send(ListsActivity.this, Collections.EMPTY_LIST, "", "",Uri.fromFile(listFile));
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters here. refViews must fill the view fields before addListeners and
        // initSortSpinner use them. sortItems and sortAdapter must also exist before the spinner's
        // selection callback reaches setListtypeExtras, which refills them through
        // updateSortSpinner.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lists);
        refViews();
        initToolbar();
        addListeners();
        initSortSpinner();
    }


    /**
     * Ref layout views
     */
    private void refViews() {
        //Toolbar
        toolbar = findViewById(R.id.lists_toolbar);
        //Buttons
        openPDF = findViewById(R.id.lists_open_pdf_imageview);
        printPDF = findViewById(R.id.lists_print_pdf_imageview);
        mailPDF = findViewById(R.id.lists_mail_pdf_imageview);
        //Spinner
        listsSpinner = findViewById(R.id.lists_types_spinner);
        //Loading Wheel
        loadingWheel = findViewById(R.id.lists_loadingwheel);
        //GrayOverlay
        grayOverlay = findViewById(R.id.lists_gray_overlay);
        //extras
        //category
        extrasCategoryContainer = findViewById(R.id.lists_extras_category_container);
        extrasCategory = findViewById(R.id.lists_extras_category);
        //sort
        extrasSortContainer = findViewById(R.id.lists_extras_sort_container);
        extrasSortSpinner = findViewById(R.id.lists_extras_sort);
        //product
        extrasProductContainer = findViewById(R.id.lists_extras_product_container);
        extrasProduct = findViewById(R.id.lists_extras_product_edittext);
        extrasProductImage = findViewById(R.id.lists_extras_product_imageview);
        //ProductStorageArea
        extrasProductStorageAreaContainer = findViewById(R.id.lists_extras_productstoragearea_container);
        extrasProductStorageArea = findViewById(R.id.lists_extras_productstoragearea);
        //ean
        extrasEanContainer = findViewById(R.id.lists_extras_ean_container);
        extrasEan = findViewById(R.id.lists_extras_ean_edittext);
        extrasEanScan = findViewById(R.id.lists_extras_ean_scan_button);
        //customer
        extrasCustomerContainer = findViewById(R.id.lists_extras_customer_container);
        extrasCustomer = findViewById(R.id.lists_extras_customer);
        //supplier
        extrasSupplierContainer = findViewById(R.id.lists_extras_supplier_container);
        extrasSupplier = findViewById(R.id.lists_extras_supplier);
        //storagearea
        extrasStorageAreaContainer = findViewById(R.id.lists_extras_storagearea_container);
        extrasStorageArea = findViewById(R.id.lists_extras_storagearea);
        //date
        extrasDateContainer = findViewById(R.id.lists_extras_date_container);
        extrasDateFrom = findViewById(R.id.lists_extras_date_from);
        extrasDateTo = findViewById(R.id.lists_extras_date_to);
        //Zero suppression
        extrasZeroSuppressionContainer = findViewById(R.id.lists_extras_zero_suppression_container);
        extrasZeroSuppression = findViewById(R.id.lists_extras_zero_suppression);
        //Archive
        extrasArchiveContainer = findViewById(R.id.lists_extras_archive_container);
        extrasArchive = findViewById(R.id.lists_extras_archive);
        //Movementtype
        extrasMovementTypeContainer = findViewById(R.id.lists_extras_movement_type_container);
        extrasMovementType = findViewById(R.id.lists_extras_movement_type);
        //Note
        extrasNoteContainer = findViewById(R.id.lists_extras_note_container);
        extrasNote = findViewById(R.id.lists_extras_note);
        //Portrait
        extrasPortraitContainer = findViewById(R.id.lists_extras_portrait_container);
        extrasPortrait = findViewById(R.id.lists_extras_portrait);
        //Columns
        extrasColumnsContainer = findViewById(R.id.lists_extras_columns_container);
        // The column checkboxes come from one container, which setListtypeExtras shows only for
        // the five product-based list types.
        extrasColumnPicture = findViewById(R.id.lists_extras_column_picture);
        extrasColumnTitle = findViewById(R.id.lists_extras_column_title);
        extrasColumnDescription = findViewById(R.id.lists_extras_column_description);
        extrasColumnEan = findViewById(R.id.lists_extras_column_ean);
        extrasColumnArticleNr = findViewById(R.id.lists_extras_column_articlenr);
        extrasColumnCustomAttr1Container = findViewById(R.id.lists_extras_columns_customattr1_container);
        extrasColumnCustomAttr1Label = findViewById(R.id.lists_extras_column_custom_attr1_label);
        extrasColumnCustomAttr1 = findViewById(R.id.lists_extras_column_custom_attr1);
        extrasColumnCustomAttr2Container = findViewById(R.id.lists_extras_columns_customattr2_container);
        extrasColumnCustomAttr2Label = findViewById(R.id.lists_extras_column_custom_attr2_label);
        extrasColumnCustomAttr2 = findViewById(R.id.lists_extras_column_custom_attr2);
        extrasColumnCustomAttr3Container = findViewById(R.id.lists_extras_columns_customattr3_container);
        extrasColumnCustomAttr3Label = findViewById(R.id.lists_extras_column_custom_attr3_label);
        extrasColumnCustomAttr3 = findViewById(R.id.lists_extras_column_custom_attr3);
        extrasColumnUnit = findViewById(R.id.lists_extras_column_unit);
        extrasColumnColor = findViewById(R.id.lists_extras_column_color);
        extrasColumnSize = findViewById(R.id.lists_extras_column_size);
        extrasColumnCategory = findViewById(R.id.lists_extras_column_category);
        extrasColumnStorageArea = findViewById(R.id.lists_extras_column_storagearea);
        extrasColumnPurchasePrice = findViewById(R.id.lists_extras_column_purchaseprice);
        extrasColumnSalePrice = findViewById(R.id.lists_extras_column_saleprice);
        extrasColumnTaxRate = findViewById(R.id.lists_extras_column_taxrate);
        extrasColumnMinStock = findViewById(R.id.lists_extras_column_minstock);
    }

    /**
     * Add listeners for the views
     */
    private void addListeners() {
        //Pdf
        openPDF.setOnClickListener(new ImageClicked());
        // One ImageClicked instance per view, but the class switches on view id, so every image
        // button added here needs a matching case in ImageClicked.
        printPDF.setOnClickListener(new ImageClicked());
        mailPDF.setOnClickListener(new ImageClicked());
        //Listtype item selected
        listsSpinner.setOnItemSelectedListener(new ItemSelectedListener());
        //product
        extrasProduct.setOnClickListener(new EditTextClicked());
        extrasProductImage.setOnClickListener(new ImageClicked());
        //ProductStorageArea
        extrasProductStorageArea.setOnClickListener(new EditTextClicked());
        //ean
        extrasEan.addTextChangedListener(new EANTextWatcher());
        // The scan button starts the external scanner, whose result comes back through
        // onActivityResult under IntentIntegrator.REQUEST_CODE.
        extrasEanScan.setOnClickListener(new ImageClicked());
        //customer
        extrasCustomer.setOnClickListener(new EditTextClicked());
        //supplier
        extrasSupplier.setOnClickListener(new EditTextClicked());
        //category
        extrasCategory.setOnClickListener(new EditTextClicked());
        //storagearea
        extrasStorageArea.setOnClickListener(new EditTextClicked());
        // The movement type field is clickable rather than editable in practice. A click opens the
        // choice dialog, and the chosen label is written into the field.
        extrasMovementType.setOnClickListener(new EditTextClicked());
        //portrait
        extrasPortrait.setOnCheckedChangeListener(new CheckboxChangedListener());
        //columns
        extrasColumnPicture.setOnCheckedChangeListener(new CheckboxChangedListener());
        // All column boxes and the portrait box share CheckboxChangedListener, which saves the new
        // state to Settings at once. Zero suppression, archive and note get no listener and are
        // only read when a PDF is built.
        extrasColumnTitle.setOnCheckedChangeListener(new CheckboxChangedListener());
        extrasColumnDescription.setOnCheckedChangeListener(new CheckboxChangedListener());
        extrasColumnEan.setOnCheckedChangeListener(new CheckboxChangedListener());
        extrasColumnArticleNr.setOnCheckedChangeListener(new CheckboxChangedListener());
        extrasColumnCustomAttr1.setOnCheckedChangeListener(new CheckboxChangedListener());
        extrasColumnCustomAttr2.setOnCheckedChangeListener(new CheckboxChangedListener());
        extrasColumnCustomAttr3.setOnCheckedChangeListener(new CheckboxChangedListener());
        extrasColumnUnit.setOnCheckedChangeListener(new CheckboxChangedListener());
        extrasColumnColor.setOnCheckedChangeListener(new CheckboxChangedListener());
        extrasColumnSize.setOnCheckedChangeListener(new CheckboxChangedListener());
        extrasColumnCategory.setOnCheckedChangeListener(new CheckboxChangedListener());
        extrasColumnStorageArea.setOnCheckedChangeListener(new CheckboxChangedListener());
        extrasColumnPurchasePrice.setOnCheckedChangeListener(new CheckboxChangedListener());
        extrasColumnSalePrice.setOnCheckedChangeListener(new CheckboxChangedListener());
        extrasColumnTaxRate.setOnCheckedChangeListener(new CheckboxChangedListener());
        extrasColumnMinStock.setOnCheckedChangeListener(new CheckboxChangedListener());
    }

    /**
     * Init the Toolbar
     */
    private void initToolbar() {
        setSupportActionBar(toolbar);
    }

    /**
     * Launch the Scanner
     */
    private void launchScanner() {
        // The scan result is handled in onActivityResult, not here.
        ScannerHelper.launchScanner(this);
    }

    /**
     * Launch the Product Image view
     */
    private void launchProductImage() {
        // Reloads the product by id before opening the large image. If the lookup returns null,
        // for example when the product no longer exists, nothing opens.
        Product product = DBProduct.querySingle(this, this.product.getId());
        if(product != null){
            ProductHelper.openImageLarge(this, product);
        }
    }

    /**
     * Open the PDF
     */
    private void openPDF() {
        // Without a lists PDF directory there is nowhere to write, so only an error toast is
        // shown. Validation runs before the overlay appears, so a failed check leaves the screen
        // interactive and starts no thread.
        if (FileHandler.getListsPdfDirectory(this) == null) {
            ToastHelper.showToastError(this, R.string.external_storage_is_needed_no_external_storage_found);
        } else {
            if (!validateInputs()){
                return;
            }
            grayOverlay.setVisibility(View.VISIBLE);
            loadingWheel.setVisibility(View.VISIBLE);
            createAndOpenList();
        }
    }


    /**
     * Print the PDF
     */
    private void printPDF() {
        // Same guard sequence as openPDF: directory check, then validateInputs, and only then the
        // overlay and worker thread.
        if (FileHandler.getListsPdfDirectory(this) == null) {
            ToastHelper.showToastError(this, R.string.external_storage_is_needed_no_external_storage_found);
        } else {
            if (!validateInputs()){
                return;
            }
            grayOverlay.setVisibility(View.VISIBLE);
            loadingWheel.setVisibility(View.VISIBLE);
            createAndPrintList();
        }
    }

    /**
     * Mail the PDF
     */
    private void mailPDF() {
        // Same guard sequence as openPDF, ending in createAndMailList.
        if (FileHandler.getListsPdfDirectory(this) == null) {
            ToastHelper.showToastError(this, R.string.external_storage_is_needed_no_external_storage_found);
        } else {
            if (!validateInputs()){
                return;
            }

            grayOverlay.setVisibility(View.VISIBLE);
            loadingWheel.setVisibility(View.VISIBLE);
            createAndMailList();
        }
    }


    /**
     * Launch the chooseProductActivity
     */
    private void launchChooseProductActivity() {
        Intent productSearchIntent = new Intent(this, ProductListActivity.class);
        // The pick flag asks the list to return a choice. The result arrives under
        // INTENT_CHOOSE_PRODUCT with a "productId" extra.
        productSearchIntent.putExtra("pickProduct", true);
        startActivityForResult(productSearchIntent, INTENT_CHOOSE_PRODUCT);
    }

    /**
     * Launch the ProductStorageListactivity
     */
    private void launchChooseProductStorageAreaActivity() {
        // The storage area picker is filtered by the current product's id, so it cannot open until
        // a product is set by the picker, the EAN field or a scan.
        if(product != null){
            Intent productStorageAreaSearchIntent = new Intent(this, ProductStorageListActivity.class);
            productStorageAreaSearchIntent.putExtra("pickProductStorage", true);
            productStorageAreaSearchIntent.putExtra("productId", product.getId());
            startActivityForResult(productStorageAreaSearchIntent, INTENT_CHOOSE_PRODUCTSTORAGEAREA);
        }else{
            ToastHelper.showToastError(this, R.string.product_not_found);
        }
    }

    /**
     * Launch the ChooseCustomerActivity
     */
    private void launchChooseCustomerActivity() {
        Intent customerSearchIntent = new Intent(this, CustomerListActivity.class);
        // The result comes back under INTENT_CHOOSE_CUSTOMER with a "customerId" extra.
        customerSearchIntent.putExtra("pickCustomer", true);
        startActivityForResult(customerSearchIntent, INTENT_CHOOSE_CUSTOMER);
    }

    /**
     * Launch the ChooseSupplierActivity
     */
    private void launchChooseSupplierActivity() {
        Intent supplierSearchIntent = new Intent(this, SupplierListActivity.class);
        // The result comes back under INTENT_CHOOSE_SUPPLIER with a "supplierId" extra.
        supplierSearchIntent.putExtra("pickSupplier", true);
        startActivityForResult(supplierSearchIntent, INTENT_CHOOSE_SUPPLIER);
    }

    /**
     * Launch the ProductCategoryListActivity
     */
    private void launchProductCategoryActivity() {
        Intent productcategorySearchIntent = new Intent(this, ProductCategoryListActivity.class);
        // The result comes back under INTENT_CHOOSE_PRODUCTCATEGORY with a "productcategoryId"
        // extra.
        productcategorySearchIntent.putExtra("pickProductcategory", true);
        startActivityForResult(productcategorySearchIntent, INTENT_CHOOSE_PRODUCTCATEGORY);
    }

    /**
     * Launch the StorageListActivity
     */
    private void launchStorageAreaActivity() {
        Intent storageSearchIntent = new Intent(this, StorageListActivity.class);
        // The result comes back under INTENT_CHOOSE_STORAGEAREA with a "storageAreaId" extra.
        storageSearchIntent.putExtra("pickStorageArea", true);
        startActivityForResult(storageSearchIntent, INTENT_CHOOSE_STORAGEAREA);
    }


    /**
     * Show the movement type dialog
     */
    private void showMovementTypesDialog() {
        // The selected label is stored as text, and getMovementType later compares that text with
        // these same string resources. The labels here and there must stay identical, while their
        // order here does not matter.
        String[] movementTypes = new String[]{getString(R.string.all), getString(R.string.incoming), getString(R.string.outgoing), getString(R.string.inventory)};
        List<String> movementTypesList = Arrays.asList(movementTypes);
        new LovelyChoiceDialog(this)
                .setTitle(R.string.movement_type)
                .setTopColorRes(R.color.primary_dark)
                .setIcon(R.drawable.ic_queue_white)
                .setItems(movementTypesList, new OnMovementTypeSelectedDialogListener())
                .show();
    }

    /**
     * Set all the default values of the extras
     */
    private void setDefaultValues() {
        // Runs on every list-type change, so picks made for an earlier type are always discarded.
        // Column and portrait choices are restored from Settings rather than set to fixed values,
        // so they survive the reset.
        setSortItemsDefaultValues();
        setDateDefaultValues();
        setProductDefaultValues();
        setProductStorageAreaDefaultValues();
        setEanDefaultValues();
        setCustomerDefaultValues();
        setSupplierDefaultValues();
        setProductcategoryDefaultValues();
        setStorageAreaDefaultValues();
        setProductdetailsDefaultValues();
        setZeroSuppressionDefaultValues();
        setArchiveDefaultValues();
        setMovementTypeDefaultValues();
        setNoteDefaultValues();
        setPortraitDefaultValues();
        setShowColumnsDefaultValues();
    }


    /**
     * Set the sort default values
     */
    private void setSortItemsDefaultValues() {
        // Refills the sort options for the type now selected in listsSpinner, which already holds
        // the new position when this runs from onItemSelected.
        updateSortSpinner();
    }

    /**
     * Set the Product default values
     */
    private void setProductDefaultValues() {
        // Clearing the field and then calling setProductPicture looks up id 0L, and with no
        // thumbnail the image view is hidden.
        product = null;
        extrasProduct.setText("");
        setProductPicture();
    }

    /**
     * Set the ProductStorageArea default values
     */
    private void setProductStorageAreaDefaultValues() {
        productStorageArea = null;
        extrasProductStorageArea.setText("");
    }

    /**
     * Set the ean default values
     */
    private void setEanDefaultValues() {
        // Setting empty text fires EANTextWatcher, which returns at its empty check, so no product
        // lookup runs during the reset.
        extrasEan.setText("");
    }

    /**
     * Set the customer default values
     */
    private void setCustomerDefaultValues() {
        customer = null;
        extrasCustomer.setText("");
    }


    /**
     * Set the supplier default values
     */
    private void setSupplierDefaultValues() {
        supplier = null;
        extrasSupplier.setText("");
    }


    /**
     * Set the productcategory default values
     */
    private void setProductcategoryDefaultValues() {
        productCategory = null;
        extrasCategory.setText("");
    }


    /**
     * Set the storagearea default values
     */
    private void setStorageAreaDefaultValues() {
        storageArea = null;
        extrasStorageArea.setText("");
    }


    /**
     * Set the date default values
     */
    private void setDateDefaultValues() {
        // Replacing both pickers drops any dates chosen before. The null third argument is passed
        // as is to the DateTimePicker constructor.
        dateTimePickerFrom = new DateTimePicker(this, extrasDateFrom, null);
        dateTimePickerTo = new DateTimePicker(this, extrasDateTo, null);
    }

    /**
     * Set the showcolumns default values
     */
    private void setShowColumnsDefaultValues() {
        // When a setChecked call here changes a box's state, it fires CheckboxChangedListener.
        // That listener writes back the value just read from Settings and rebuilds sortItems.
        extrasColumnPicture.setChecked(Settings.isListsShowColumnPicture(this));
        extrasColumnTitle.setChecked(Settings.isListsShowColumnTitle(this));
        extrasColumnDescription.setChecked(Settings.isListsShowColumnDescription(this));
        extrasColumnEan.setChecked(Settings.isListsShowColumnEan(this));
        extrasColumnArticleNr.setChecked(Settings.isListsShowColumnArticleNr(this));
        // This must run before the three custom attribute boxes are set. For an empty attribute
        // name it first forces the Settings flag to false, so the following setChecked reads false
        // and the hidden box ends unchecked.
        handleCustomAttrNamesAndVisibility();
        extrasColumnCustomAttr1.setChecked(Settings.isListsShowColumnCustomAttr1(this));
        extrasColumnCustomAttr2.setChecked(Settings.isListsShowColumnCustomAttr2(this));
        extrasColumnCustomAttr3.setChecked(Settings.isListsShowColumnCustomAttr3(this));
        extrasColumnUnit.setChecked(Settings.isListsShowColumnUnit(this));
        extrasColumnColor.setChecked(Settings.isListsShowColumnColor(this));
        extrasColumnSize.setChecked(Settings.isListsShowColumnSize(this));
        extrasColumnCategory.setChecked(Settings.isListsShowColumnCategory(this));
        extrasColumnStorageArea.setChecked(Settings.isListsShowColumnStorageArea(this));
        extrasColumnPurchasePrice.setChecked(Settings.isListsShowColumnPurchasePrice(this));
        extrasColumnSalePrice.setChecked(Settings.isListsShowColumnSalePrice(this));
        extrasColumnTaxRate.setChecked(Settings.isListsShowColumnTaxRate(this));
        extrasColumnMinStock.setChecked(Settings.isListsShowColumnMinStock(this));
    }

    /**
     * Handle the custom attr column layout
     */
    private void handleCustomAttrNamesAndVisibility() {
        // An attribute without a name has its column switched off in Settings and its row removed
        // from layout (GONE), so it cannot be chosen. A named attribute shows that name as the row
        // label.
        if(Settings.getProductCustomAttr1Name(this).isEmpty()){
            Settings.setListsShowColumnCustomAttr1(this, false);
            extrasColumnCustomAttr1Container.setVisibility(View.GONE);
        }else{
            extrasColumnCustomAttr1Label.setText(Settings.getProductCustomAttr1Name(this));
            extrasColumnCustomAttr1Container.setVisibility(View.VISIBLE);
        }

        if(Settings.getProductCustomAttr2Name(this).isEmpty()){
            Settings.setListsShowColumnCustomAttr2(this, false);
            extrasColumnCustomAttr2Container.setVisibility(View.GONE);
        }else{
            extrasColumnCustomAttr2Label.setText(Settings.getProductCustomAttr2Name(this));
            extrasColumnCustomAttr2Container.setVisibility(View.VISIBLE);
        }

        if(Settings.getProductCustomAttr3Name(this).isEmpty()){
            Settings.setListsShowColumnCustomAttr3(this, false);
            extrasColumnCustomAttr3Container.setVisibility(View.GONE);
        }else{
            extrasColumnCustomAttr3Label.setText(Settings.getProductCustomAttr3Name(this));
            extrasColumnCustomAttr3Container.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Set the zerosuppression default values
     */
    private void setZeroSuppressionDefaultValues() {
        // Zero suppression, archive and note always start unchecked on a reset, unlike the
        // columns, which come from Settings.
        extrasZeroSuppression.setChecked(false);
    }


    /**
     * Set the archive default values
     */
    private void setArchiveDefaultValues() {
        extrasArchive.setChecked(false);
    }


    /**
     * Set the MovementType default values
     */
    private void setMovementTypeDefaultValues() {
        // The "all" label maps to type 0 in getMovementType.
        extrasMovementType.setText(R.string.all);
    }


    /**
     * Set the note default values
     */
    private void setNoteDefaultValues() {
        extrasNote.setChecked(false);
    }


    /**
     * Set the portrait default values
     */
    private void setPortraitDefaultValues() {
        // Portrait mode is restored from Settings, where CheckboxChangedListener saves each
        // change.
        extrasPortrait.setChecked(Settings.isListsPortraitMode(this));
    }

    /**
     * Set the product values for all details
     */
    private void setProductdetailsDefaultValues() {
        // Passing null also clears the product storage area and hides the picture, the same end
        // state that the individual product and storage area resets produce.
        setProductValues(null);
    }


    /**
     * Init the sort Spinner
     */
    private void initSortSpinner() {
        // ArrayAdapter keeps this list as its backing data, so updateSortSpinner can change it in
        // place. The list stays empty until the first list-type selection fills it.
        sortItems = new ArrayList<>();
        sortAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, sortItems);
        sortAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        extrasSortSpinner.setAdapter(sortAdapter);

    }

    /**
     * Update the sort spinner
     */
    private void updateSortSpinner() {
        // When no list type is selected, the spinner reports INVALID_POSITION (-1). No case
        // matches, so sortItems stays empty.
        sortItems.clear();
        switch (getSelectedListtype()) {
            case INDEX_OF_PRODUCTLIST:
                sortItems.addAll(SortItem.getSortProductListItems(this));
                break;
            case INDEX_OF_PROCUREMENTLIST:
                sortItems.addAll(SortItem.getSortProcurementListItems(this));
                break;
            case INDEX_OF_INVENTORYLIST:
                sortItems.addAll(SortItem.getSortInventoryListItems(this));
                break;
            case INDEX_OF_INVENTORYDIFFERENCESLIST:
                sortItems.addAll(SortItem.getSortInventoryDifferencesListItems(this));
                break;
            case INDEX_OF_STOCKTAKINGLIST:
                sortItems.addAll(SortItem.getSortStocktakingListItems(this));
                break;
            case INDEX_OF_OPENORDERSLIST:
                sortItems.addAll(SortItem.getSortOpenOrderListItems(this));
                break;
            case INDEX_OF_OPENPURCHASEORDERSLIST:
                sortItems.addAll(SortItem.getSortOpenPurchaseOrderListItems(this));
                break;
            case INDEX_OF_TRANSACTIONSLIST:
                sortItems.addAll(SortItem.getSortTransactionsListItems(this));
                break;
            case INDEX_OF_CUSTOMERLIST:
                sortItems.addAll(SortItem.getSortCustomerListItems(this));
                break;
            case INDEX_OF_SUPPLIERLIST:
                sortItems.addAll(SortItem.getSortSupplierListItems(this));
                break;
        }
        // Without this notify, the spinner would keep showing the old options even though
        // sortItems changed.
        sortAdapter.notifyDataSetChanged();
    }

    /**
     * Get the selected Sortitem
     *
     * @return SortItem
     */
    private SortItem getSelectedSortItem() {
        // Called from the PDF worker threads as well, so it reads the sort spinner's selection at
        // the moment each builder runs.
        return (SortItem) extrasSortSpinner.getItemAtPosition(extrasSortSpinner.getSelectedItemPosition());
    }

    /**
     * Get the selected Listtype
     *
     * @return int selected spinner position
     */
    private int getSelectedListtype() {
        // Returns the raw spinner position, 0 to 9 for the defined types or INVALID_POSITION when
        // nothing is selected.
        return listsSpinner.getSelectedItemPosition();
    }

    /**
     * Set the product values of the given product
     *
     * @param product Product
     */
    private void setProductValues(Product product) {
        // A non-null product fills the title, EAN, storage area and picture. Null clears the
        // product, storage area and picture, but leaves the EAN text, so a failed EAN lookup keeps
        // what the user typed.
        if (product != null) {
            this.product = product;
            extrasProduct.setText(product.getTitle());
            // Setting extrasEan fires EANTextWatcher, which calls back into this method. Skipping
            // the write when the text already matches ends that cycle. Example: a product picked
            // with EAN "123" sets the text once, the watcher finds the same product, and on the
            // second pass the texts match, so nothing is written.
            if(!product.getEanCode().equals(extrasEan.getText().toString())){
                extrasEan.setText(product.getEanCode());
            }

            // Exactly one storage area is preselected. With none or several, the field is cleared;
            // for example, a product stored in two areas leaves it blank until the user picks one.
            List<ProductStorageArea> productStorageAreas = ProductHelper.getProductStorageAreas(this, product);
            if(productStorageAreas.size() == 1){
                productStorageArea = productStorageAreas.get(0);
                extrasProductStorageArea.setText(ProductHelper.getProductStorageAreaAsText(this, productStorageArea));
            }else{
                productStorageArea = null;
                extrasProductStorageArea.setText("");
            }

            setProductPicture();
        } else {
            this.product = null;
            extrasProduct.setText("");
            this.productStorageArea = null;
            extrasProductStorageArea.setText("");
            setProductPicture();
        }
    }


    /**
     * Load and show productpicture
     */
    private void setProductPicture() {
        //Load Product with all details
        Product product = DBProduct.querySingle(ListsActivity.this, this.product != null ? this.product.getId() : 0L);
        // The product is reloaded by id, with 0L when none is selected, before the thumbnail is
        // fetched. A null thumbnail removes the view (GONE), so the image can only be tapped when
        // a picture exists.
        Bitmap productImage = ProductHelper.getImageThumb(this, product);
        if (productImage != null) {
            extrasProductImage.setImageBitmap(productImage);
            extrasProductImage.setVisibility(View.VISIBLE);
        } else {
            extrasProductImage.setImageBitmap(null);
            extrasProductImage.setVisibility(View.GONE);
        }
    }

    /**
     * Validate the Inputs
     *
     * @return boolean
     *          <p>True when inputs are valid</p>
     */
    private boolean validateInputs() {
        // Only the transactions list is checked. The checks run in order and only the first
        // failure is shown: missing start date, missing end date, end before start, then EAN
        // text that matched no product.
        boolean allValid = true;
        String errors = "";

        if(getSelectedListtype() == INDEX_OF_TRANSACTIONSLIST){
            // The order test in the third branch only runs once both dates are positive. It
            // compares the raw picker values, not the whole-day bounds from getModifiedDateFrom
            // and getModifiedDateTo.
            if(dateTimePickerFrom.getMillis() <= 0){
                errors = getString(R.string.undefined_date_format_from);
            }else if(dateTimePickerTo.getMillis() <= 0){
                errors = getString(R.string.undefined_date_format_to);
            }else if(dateTimePickerTo.getMillis() < dateTimePickerFrom.getMillis()){
                errors = getString(R.string.from_date_cannot_be_bigger_than_to_date);
            }else if(product == null && extrasEan.getText().toString().length() > 0){
                errors = getString(R.string.no_product_with_the_given_ean_code_exists);
            }


            // Every list type other than transactions skips the checks and returns true.
            if(!errors.isEmpty()) {
                allValid = false;
                Dialogs.showError(this, errors);
            }
        }
        return allValid;
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Scanner results are matched first, so the picker request codes must differ from
        // IntentIntegrator.REQUEST_CODE. A cancelled scan changes nothing.
        if (requestCode == IntentIntegrator.REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
                try {
                    // Writing the text already fires EANTextWatcher, which looks the product up
                    // and applies it. The lookup below repeats that and also offers to create a
                    // product when none matches. Any exception inside this block is printed, and
                    // the rest of the result is skipped.
                    extrasEan.setText(scanResult.getContents());
                    Product product = DBProduct.querySingle(this, "ean_code=?", new String[]{scanResult.getContents()}, null);
                    if (product != null) {
                        setProductValues(product);
                    } else {
                        showProductAddDialog(scanResult.getContents());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            // For every picker, the id extra defaults to 0 when absent. If the lookup yields null,
            // the earlier selection and text stay as they were.
            switch (requestCode) {
                case INTENT_CHOOSE_PRODUCT:
                    if (resultCode == Activity.RESULT_OK) {
                        long productId = data.getLongExtra("productId", 0);
                        Product product = DBProduct.querySingle(this, productId);
                        if (product != null) {
                            // The EAN written into extrasProduct here is replaced at once by the
                            // title inside setProductValues. That call also syncs extrasEan, the
                            // storage area and the picture.
                            this.product = product;
                            extrasProduct.setText(product.getEanCode());
                            setProductValues(product);
                        }
                    }
                    break;
                case INTENT_CHOOSE_PRODUCTSTORAGEAREA:
                    if (resultCode == Activity.RESULT_OK) {
                        // The picked storage area is stored without further checks; the picker was
                        // opened with the product's id to limit the choice.
                        long productStorageId = data.getLongExtra("productStorageId", 0);
                        ProductStorageArea productStorageArea = DBProductStorageArea.querySingle(this, productStorageId);
                        if (productStorageArea != null) {
                            this.productStorageArea = productStorageArea;
                            extrasProductStorageArea.setText(ProductHelper.getProductStorageAreaAsText(this, productStorageArea));
                        }
                    }
                    break;
                case INTENT_CHOOSE_CUSTOMER:
                    if (resultCode == Activity.RESULT_OK) {
                        long customerId = data.getLongExtra("customerId", 0);
                        Customer customer = DBCustomer.querySingle(this, customerId);
                        if (customer != null) {
                            this.customer = customer;
                            // The field shows the customer number, not a name. The stored Customer
                            // object is what reaches TransactionsListPdf.
                            extrasCustomer.setText(String.valueOf(customer.getCustomerNr()));
                        }
                    }
                    break;
                case INTENT_CHOOSE_SUPPLIER:
                    if (resultCode == Activity.RESULT_OK) {
                        long supplierId = data.getLongExtra("supplierId", 0);
                        Supplier supplier = DBSupplier.querySingle(this, supplierId);
                        if (supplier != null) {
                            this.supplier = supplier;
                            // The field shows the supplier number. The Supplier object itself is
                            // passed to TransactionsListPdf.
                            extrasSupplier.setText(String.valueOf(supplier.getSupplierNr()));
                        }
                    }
                    break;
                case INTENT_CHOOSE_STORAGEAREA:
                    if (resultCode == Activity.RESULT_OK) {
                        long storageId = data.getLongExtra("storageAreaId", 0);
                        StorageArea storageArea = DBStorageArea.querySingle(this, storageId);
                        if (storageArea != null) {
                            this.storageArea = storageArea;
                            // The storage area text comes from ProductHelper. The StorageArea
                            // object is used only by the product list.
                            extrasStorageArea.setText(ProductHelper.getStorageAreaAsText(this, storageArea));
                        }
                    }
                    break;
                case INTENT_CHOOSE_PRODUCTCATEGORY:
                    if (resultCode == Activity.RESULT_OK) {
                        long productcategoryId = data.getLongExtra("productcategoryId", 0);
                        ProductCategory productCategory = DBProductCategory.querySingle(this, productcategoryId);
                        if (productCategory != null) {
                            this.productCategory = productCategory;
                            // The title shown here is what the create methods query by, through
                            // "title=?", to get the category passed to the builders.
                            extrasCategory.setText(productCategory.getTitle());
                        }
                    }
                    break;
            }
        }
    }

    /**
     * Show the add product dialog when no product exists with the given ean
     *
     * @param ean scanned ean code
     */
    private void showProductAddDialog(final String ean) {
        // Only offered after a scan matched no product. A negative answer just closes the dialog
        // and leaves the scanned EAN in the field.
        new LovelyStandardDialog(this)
                .setTopColorRes(R.color.primary_dark)
                .setIcon(R.drawable.ic_queue_white)
                .setTitle(R.string.product)
                .setMessage(R.string.product_doesnt_exists_do_you_want_to_add_this_product)
                .setPositiveButton(android.R.string.yes, view -> {
                    // The product editor opens with the scanned EAN. It is started without a
                    // request code, so onActivityResult gets nothing back from it.
                    Intent intent = new Intent(ListsActivity.this, ProductEditActivity.class);
                    intent.putExtra("ean", ean);
                    startActivity(intent);
                })
                .setNegativeButton(android.R.string.no, null)
                .show();
    }

    /**
     * Get the movement type
     *
     * @return int Movement type (0 = all, 1 = incoming, 2 = outgoing, 3 = inventory)
     */
    private int getMovementType(){
        // Starts at 0, so the "all" label and any text that matches none of the three labels both
        // yield 0.
        int type = 0;
        if(extrasMovementType.getText().toString().equals(getString(R.string.incoming))){
            type = Transaction.TRANSACTION_INCOMING;
        }else if(extrasMovementType.getText().toString().equals(getString(R.string.outgoing))){
            type = Transaction.TRANSACTION_OUTGOING;
        }else if(extrasMovementType.getText().toString().equals(getString(R.string.inventory))){
            type = Transaction.TRANSACTION_INVENTORY;
        }
        return type;
    }

    /**
     * Return the modified date from
     *
     * @return long date from
     */
    private long getModifiedDateFrom(){
        // Widens the start to 00:00:00.000 of the picked day in the device's default time zone.
        // For example, a pick of 5 March 14:30 becomes 5 March 00:00:00.000.
        Calendar dateFrom = Calendar.getInstance();
        dateFrom.setTimeInMillis(dateTimePickerFrom.getMillis());
        dateFrom.set(Calendar.HOUR_OF_DAY, 0);
        dateFrom.set(Calendar.MINUTE, 0);
        dateFrom.set(Calendar.SECOND, 0);
        dateFrom.set(Calendar.MILLISECOND, 0);

        return dateFrom.getTimeInMillis();
    }

    /**
     * Return the modified date to
     *
     * @return long date to
     */
    private long getModifiedDateTo(){
        // Widens the end to 23:59:59.999 of its day, so a range of 5 to 7 March covers both end
        // days completely. A pick of 7 March 08:00 becomes 7 March 23:59:59.999.
        Calendar dateTo = Calendar.getInstance();
        dateTo.setTimeInMillis(dateTimePickerTo.getMillis());
        dateTo.set(Calendar.HOUR_OF_DAY, 23);
        dateTo.set(Calendar.MINUTE, 59);
        dateTo.set(Calendar.SECOND, 59);
        dateTo.set(Calendar.MILLISECOND, 999);

        return dateTo.getTimeInMillis();
    }


    /**
     * Create and open the list
     */
    private void createAndOpenList() {
        // Every input is read inside this thread when it runs, not copied beforehand: category
        // text, checkboxes, spinner selections and the picked entities. The builder call blocks
        // this thread until the PDF is done.
        Thread thread = new Thread(() -> {
            // The category is looked up by the text in extrasCategory, and the result, possibly
            // null, is passed to each category-aware builder.
            ProductCategory productCategory = DBProductCategory.querySingle(ListsActivity.this, "title=?", new String[]{extrasCategory.getText().toString()}, null);
            // Only product-based lists get the category, and only the product list gets the
            // storage area. Open orders and open purchase orders take just the sort item.
            switch (getSelectedListtype()) {
                case INDEX_OF_PRODUCTLIST:
                    new ProductListPdf(ListsActivity.this).createPdf(productCategory, storageArea, getSelectedSortItem(), extrasArchive.isChecked());
                    break;
                case INDEX_OF_PROCUREMENTLIST:
                    new ProcurementListPdf(ListsActivity.this).createPdf(productCategory, getSelectedSortItem(), extrasZeroSuppression.isChecked(), extrasArchive.isChecked());
                    break;
                case INDEX_OF_INVENTORYLIST:
                    new InventoryListPdf(ListsActivity.this).createPdf(productCategory,getSelectedSortItem(), extrasZeroSuppression.isChecked(), extrasArchive.isChecked());
                    break;
                case INDEX_OF_INVENTORYDIFFERENCESLIST:
                    new InventoryDifferenceListPdf(ListsActivity.this).createPdf(productCategory,getSelectedSortItem(), extrasArchive.isChecked());
                    break;
                case INDEX_OF_STOCKTAKINGLIST:
                    new StocktakingListPdf(ListsActivity.this).createPdf(productCategory,getSelectedSortItem(), extrasZeroSuppression.isChecked(), extrasArchive.isChecked());
                    break;
                case INDEX_OF_OPENORDERSLIST:
                    new OpenOrderListPdf(ListsActivity.this).createPdf(getSelectedSortItem());
                    break;
                case INDEX_OF_OPENPURCHASEORDERSLIST:
                    new OpenPurchaseorderListPdf(ListsActivity.this).createPdf(getSelectedSortItem());
                    break;
                case INDEX_OF_TRANSACTIONSLIST:
                    // The transactions list is the only one given the picked entities, the
                    // whole-day date bounds and the movement type code.
                    new TransactionsListPdf(ListsActivity.this).createPdf(product, productStorageArea, customer, supplier, getSelectedSortItem(), getModifiedDateFrom(), getModifiedDateTo(), getMovementType(), extrasNote.isChecked());
                    break;
                case INDEX_OF_CUSTOMERLIST:
                    new CustomerListPdf(ListsActivity.this).createPdf(getSelectedSortItem(), extrasArchive.isChecked());
                    break;
                case INDEX_OF_SUPPLIERLIST:
                    new SupplierListPdf(ListsActivity.this).createPdf(getSelectedSortItem(), extrasArchive.isChecked());
                    break;
            }
            // Posted even when no case matched. openList then finds no file, because getFileName
            // returns an empty name for an unknown type.
            handler.post(openList);

        });
        thread.start();
    }

    /**
     * Create and print the list
     */
    private void createAndPrintList() {
        // Same builder switch as createAndOpenList; only the Runnable posted at the end differs. A
        // change to one switch must be made in all three.
        Thread thread = new Thread(() -> {
            ProductCategory productCategory = DBProductCategory.querySingle(ListsActivity.this, "title=?", new String[]{extrasCategory.getText().toString()}, null);
            switch (getSelectedListtype()) {
                case INDEX_OF_PRODUCTLIST:
                    new ProductListPdf(ListsActivity.this).createPdf(productCategory, storageArea, getSelectedSortItem(), extrasArchive.isChecked());
                    break;
                case INDEX_OF_PROCUREMENTLIST:
                    new ProcurementListPdf(ListsActivity.this).createPdf(productCategory, getSelectedSortItem(), extrasZeroSuppression.isChecked(), extrasArchive.isChecked());
                    break;
                case INDEX_OF_INVENTORYLIST:
                    new InventoryListPdf(ListsActivity.this).createPdf(productCategory,getSelectedSortItem(), extrasZeroSuppression.isChecked(), extrasArchive.isChecked());
                    break;
                case INDEX_OF_INVENTORYDIFFERENCESLIST:
                    new InventoryDifferenceListPdf(ListsActivity.this).createPdf(productCategory,getSelectedSortItem(), extrasArchive.isChecked());
                    break;
                case INDEX_OF_STOCKTAKINGLIST:
                    new StocktakingListPdf(ListsActivity.this).createPdf(productCategory,getSelectedSortItem(), extrasZeroSuppression.isChecked(),  extrasArchive.isChecked());
                    break;
                case INDEX_OF_OPENORDERSLIST:
                    new OpenOrderListPdf(ListsActivity.this).createPdf(getSelectedSortItem());
                    break;
                case INDEX_OF_OPENPURCHASEORDERSLIST:
                    new OpenPurchaseorderListPdf(ListsActivity.this).createPdf(getSelectedSortItem());
                    break;
                case INDEX_OF_TRANSACTIONSLIST:
                    new TransactionsListPdf(ListsActivity.this).createPdf(product, productStorageArea, customer, supplier, getSelectedSortItem(), getModifiedDateFrom(), getModifiedDateTo(), getMovementType(), extrasNote.isChecked());
                    break;
                case INDEX_OF_CUSTOMERLIST:
                    new CustomerListPdf(ListsActivity.this).createPdf(getSelectedSortItem(), extrasArchive.isChecked());
                    break;
                case INDEX_OF_SUPPLIERLIST:
                    new SupplierListPdf(ListsActivity.this).createPdf(getSelectedSortItem(), extrasArchive.isChecked());
                    break;
            }
            // printList runs on the main thread and prints whichever file getFile finds for the
            // currently selected type.
            handler.post(printList);

        });
        thread.start();
    }

    /**
     * Create and mail the list
     */
    private void createAndMailList() {
        // Same builder switch as createAndOpenList, ending with mailList instead of openList.
        Thread thread = new Thread(() -> {
            ProductCategory productCategory = DBProductCategory.querySingle(ListsActivity.this, "title=?", new String[]{extrasCategory.getText().toString()}, null);
            switch (getSelectedListtype()) {
                case INDEX_OF_PRODUCTLIST:
                    new ProductListPdf(ListsActivity.this).createPdf(productCategory, storageArea, getSelectedSortItem(), extrasArchive.isChecked());
                    break;
                case INDEX_OF_PROCUREMENTLIST:
                    new ProcurementListPdf(ListsActivity.this).createPdf(productCategory, getSelectedSortItem(), extrasZeroSuppression.isChecked(), extrasArchive.isChecked());
                    break;
                case INDEX_OF_INVENTORYLIST:
                    new InventoryListPdf(ListsActivity.this).createPdf(productCategory,getSelectedSortItem(), extrasZeroSuppression.isChecked(), extrasArchive.isChecked());
                    break;
                case INDEX_OF_INVENTORYDIFFERENCESLIST:
                    new InventoryDifferenceListPdf(ListsActivity.this).createPdf(productCategory,getSelectedSortItem(), extrasArchive.isChecked());
                    break;
                case INDEX_OF_STOCKTAKINGLIST:
                    new StocktakingListPdf(ListsActivity.this).createPdf(productCategory,getSelectedSortItem(), extrasZeroSuppression.isChecked(),  extrasArchive.isChecked());
                    break;
                case INDEX_OF_OPENORDERSLIST:
                    new OpenOrderListPdf(ListsActivity.this).createPdf(getSelectedSortItem());
                    break;
                case INDEX_OF_OPENPURCHASEORDERSLIST:
                    new OpenPurchaseorderListPdf(ListsActivity.this).createPdf(getSelectedSortItem());
                    break;
                case INDEX_OF_TRANSACTIONSLIST:
                    new TransactionsListPdf(ListsActivity.this).createPdf(product, productStorageArea, customer, supplier, getSelectedSortItem(), getModifiedDateFrom(), getModifiedDateTo(), getMovementType(), extrasNote.isChecked());
                    break;
                case INDEX_OF_CUSTOMERLIST:
                    new CustomerListPdf(ListsActivity.this).createPdf(getSelectedSortItem(), extrasArchive.isChecked());
                    break;
                case INDEX_OF_SUPPLIERLIST:
                    new SupplierListPdf(ListsActivity.this).createPdf(getSelectedSortItem(), extrasArchive.isChecked());
                    break;
            }
            // mailList attaches the file found by getFile, so a missing file means no email intent
            // is launched.
            handler.post(mailList);

        });
        thread.start();
    }

    /**
     * Get the pdf - list file
     *
     * @return child pdf-file
     */
    private File getFile() {
        // Resolves the file from the directory and the name for the type selected at call time.
        // Null comes back for a missing directory, an unknown type or a file that does not exist.
        File storagainePdfDirectory = FileHandler.getListsPdfDirectory(this);
        File file = null;
        if (storagainePdfDirectory != null && !getFileName().isEmpty()) {
            File newFile = new File(storagainePdfDirectory, getFileName());
            // Only existence is checked, so the file found is whichever was last written under
            // that name.
            if (newFile.exists()) {
                file = newFile;
            }
        }

        return file;
    }


    /**
     * Return the correct file name to the seleted list
     * @return string Filename
     */
    private String getFileName(){
        // Each type maps to one fixed file name, so every build of a type uses the same file in
        // the lists directory.
        switch (getSelectedListtype()){
            case INDEX_OF_PRODUCTLIST:
                return "productlist.pdf";
            case INDEX_OF_PROCUREMENTLIST:
                return "procurementlist.pdf";
            case INDEX_OF_INVENTORYLIST:
                return "inventorylist.pdf";
            case INDEX_OF_INVENTORYDIFFERENCESLIST:
                return "inventorydifferenceslist.pdf";
            case INDEX_OF_STOCKTAKINGLIST:
                return "stocktakinglist.pdf";
            case INDEX_OF_OPENORDERSLIST:
                return "openorderslist.pdf";
            case INDEX_OF_OPENPURCHASEORDERSLIST:
                return "openpurchaseorderslist.pdf";
            case INDEX_OF_TRANSACTIONSLIST:
                return "transactionslist.pdf";
            case INDEX_OF_CUSTOMERLIST:
                return "customerlist.pdf";
            case INDEX_OF_SUPPLIERLIST:
                return "supplierlist.pdf";
        }
        // An empty name makes getFile return null.
        return "";
    }


    /**
     * Show extras spinners card for the correct list type
     *
     * @param listType selected list type position
     */
    private void setListtypeExtras(int listType) {
        //hide all cards
        extrasCategoryContainer.setVisibility(View.GONE);
        // Every container is hidden first, then state is reset, then only the containers for the
        // chosen type are shown. A container left out of the switch therefore stays hidden.
        extrasSortContainer.setVisibility(View.GONE);
        extrasProductContainer.setVisibility(View.GONE);
        extrasProductStorageAreaContainer.setVisibility(View.GONE);
        extrasEanContainer.setVisibility(View.GONE);
        extrasStorageAreaContainer.setVisibility(View.GONE);
        extrasCustomerContainer.setVisibility(View.GONE);
        extrasSupplierContainer.setVisibility(View.GONE);
        extrasDateContainer.setVisibility(View.GONE);
        extrasZeroSuppressionContainer.setVisibility(View.GONE);
        extrasArchiveContainer.setVisibility(View.GONE);
        extrasMovementTypeContainer.setVisibility(View.GONE);
        extrasNoteContainer.setVisibility(View.GONE);
        extrasPortraitContainer.setVisibility(View.GONE);
        extrasColumnsContainer.setVisibility(View.GONE);

        // The reset runs on every selection, including reselecting a type through the spinner
        // callback, and it also refills the sort options for the new type.
        setDefaultValues();

        //enable the correct cards
        switch (listType) {
            // The five product-based lists share category, sort, archive, portrait and columns.
            // Only the product list adds storage area, and it is the one of the five without zero
            // suppression.
            case INDEX_OF_PRODUCTLIST:
                extrasCategoryContainer.setVisibility(View.VISIBLE);
                extrasStorageAreaContainer.setVisibility(View.VISIBLE);
                extrasSortContainer.setVisibility(View.VISIBLE);
                extrasArchiveContainer.setVisibility(View.VISIBLE);
                extrasPortraitContainer.setVisibility(View.VISIBLE);
                extrasColumnsContainer.setVisibility(View.VISIBLE);
                break;
            case INDEX_OF_PROCUREMENTLIST:
                extrasCategoryContainer.setVisibility(View.VISIBLE);
                extrasSortContainer.setVisibility(View.VISIBLE);
                extrasZeroSuppressionContainer.setVisibility(View.VISIBLE);
                extrasArchiveContainer.setVisibility(View.VISIBLE);
                extrasPortraitContainer.setVisibility(View.VISIBLE);
                extrasColumnsContainer.setVisibility(View.VISIBLE);
                break;
            case INDEX_OF_INVENTORYLIST:
                extrasCategoryContainer.setVisibility(View.VISIBLE);
                extrasSortContainer.setVisibility(View.VISIBLE);
                extrasZeroSuppressionContainer.setVisibility(View.VISIBLE);
                extrasArchiveContainer.setVisibility(View.VISIBLE);
                extrasPortraitContainer.setVisibility(View.VISIBLE);
                extrasColumnsContainer.setVisibility(View.VISIBLE);
                break;
            case INDEX_OF_INVENTORYDIFFERENCESLIST:
                extrasCategoryContainer.setVisibility(View.VISIBLE);
                extrasSortContainer.setVisibility(View.VISIBLE);
                extrasArchiveContainer.setVisibility(View.VISIBLE);
                extrasPortraitContainer.setVisibility(View.VISIBLE);
                extrasColumnsContainer.setVisibility(View.VISIBLE);
                break;
            case INDEX_OF_STOCKTAKINGLIST:
                extrasCategoryContainer.setVisibility(View.VISIBLE);
                extrasSortContainer.setVisibility(View.VISIBLE);
                extrasZeroSuppressionContainer.setVisibility(View.VISIBLE);
                extrasArchiveContainer.setVisibility(View.VISIBLE);
                extrasPortraitContainer.setVisibility(View.VISIBLE);
                extrasColumnsContainer.setVisibility(View.VISIBLE);
                break;
            case INDEX_OF_OPENORDERSLIST:
                extrasSortContainer.setVisibility(View.VISIBLE);
                break;
            case INDEX_OF_OPENPURCHASEORDERSLIST:
                extrasSortContainer.setVisibility(View.VISIBLE);
                break;
            case INDEX_OF_TRANSACTIONSLIST:
                // Only the transactions list shows product, storage slot, EAN, customer, supplier,
                // dates, movement type and note, matching the arguments TransactionsListPdf
                // receives.
                extrasSortContainer.setVisibility(View.VISIBLE);
                extrasProductContainer.setVisibility(View.VISIBLE);
                extrasProductStorageAreaContainer.setVisibility(View.VISIBLE);
                extrasEanContainer.setVisibility(View.VISIBLE);
                extrasCustomerContainer.setVisibility(View.VISIBLE);
                extrasSupplierContainer.setVisibility(View.VISIBLE);
                extrasDateContainer.setVisibility(View.VISIBLE);
                extrasMovementTypeContainer.setVisibility(View.VISIBLE);
                extrasNoteContainer.setVisibility(View.VISIBLE);
                break;
            case INDEX_OF_CUSTOMERLIST:
                // Customer and supplier lists offer only sort and archive, the two values their
                // builders take.
                extrasSortContainer.setVisibility(View.VISIBLE);
                extrasArchiveContainer.setVisibility(View.VISIBLE);
                break;
            case INDEX_OF_SUPPLIERLIST:
                extrasSortContainer.setVisibility(View.VISIBLE);
                extrasArchiveContainer.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * TextWatcher for the ean textfield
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
            // Clearing the field returns early, so the current product stays selected even after
            // its EAN is deleted.
            if (extrasEan.getText().toString().isEmpty()) {
                return;
            }
            // Runs on every keystroke. Partial input that matches no product clears the product,
            // and the full code that matches sets it again. For example, typing "40" clears it,
            // and completing the code of an existing product selects it.
            Product product = DBProduct.querySingle(ListsActivity.this, "ean_code = ?", new String[]{extrasEan.getText().toString()}, null);
            setProductValues(product);
        }
    }

    /**
     * OnItemSelect Listener for the list type spinner
     */
    private class ItemSelectedListener implements AdapterView.OnItemSelectedListener {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // The spinner position is used directly as the list type.
            setListtypeExtras(position);
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    }

    /**
     * OnCheckedChangeListener for the checkboxes
     */
    private class CheckboxChangedListener implements CompoundButton.OnCheckedChangeListener{

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Dispatches by view id to the matching Settings setter, so a new column checkbox
            // needs its own case here as well as a listener in addListeners.
            switch (buttonView.getId()){
                case R.id.lists_extras_column_picture:
                    Settings.setListsShowColumnPicture(ListsActivity.this, isChecked);
                    break;
                case R.id.lists_extras_column_title:
                    Settings.setListsShowColumnTitle(ListsActivity.this, isChecked);
                    break;
                case R.id.lists_extras_column_description:
                    Settings.setListsShowColumnDescription(ListsActivity.this, isChecked);
                    break;
                case R.id.lists_extras_column_ean:
                    Settings.setListsShowColumnEan(ListsActivity.this, isChecked);
                    break;
                case R.id.lists_extras_column_articlenr:
                    Settings.setListsShowColumnArticleNr(ListsActivity.this, isChecked);
                    break;
                case R.id.lists_extras_column_custom_attr1:
                    Settings.setListsShowColumnCustomAttr1(ListsActivity.this, isChecked);
                    break;
                case R.id.lists_extras_column_custom_attr2:
                    Settings.setListsShowColumnCustomAttr2(ListsActivity.this, isChecked);
                    break;
                case R.id.lists_extras_column_custom_attr3:
                    Settings.setListsShowColumnCustomAttr3(ListsActivity.this, isChecked);
                    break;
                case R.id.lists_extras_column_unit:
                    Settings.setListsShowColumnUnit(ListsActivity.this, isChecked);
                    break;
                case R.id.lists_extras_column_color:
                    Settings.setListsShowColumnColor(ListsActivity.this, isChecked);
                    break;
                case R.id.lists_extras_column_size:
                    Settings.setListsShowColumnSize(ListsActivity.this, isChecked);
                    break;
                case R.id.lists_extras_column_category:
                    Settings.setListsShowColumnCategory(ListsActivity.this, isChecked);
                    break;
                case R.id.lists_extras_column_storagearea:
                    Settings.setListsShowColumnStorageArea(ListsActivity.this, isChecked);
                    break;
                case R.id.lists_extras_column_purchaseprice:
                    Settings.setListsShowColumnPurchasePrice(ListsActivity.this, isChecked);
                    break;
                case R.id.lists_extras_column_saleprice:
                    Settings.setListsShowColumnSalePrice(ListsActivity.this, isChecked);
                    break;
                case R.id.lists_extras_column_taxrate:
                    Settings.setListsShowColumnTaxRate(ListsActivity.this, isChecked);
                    break;
                case R.id.lists_extras_column_minstock:
                    Settings.setListsShowColumnMinStock(ListsActivity.this, isChecked);
                    break;
                case R.id.lists_extras_portrait:
                    Settings.setListsPortraitMode(ListsActivity.this, isChecked);
                    break;
            }
            // Refreshes the sort options after every checkbox change, with the Settings value
            // already written.
            updateSortSpinner();
        }
    }
    /**
     * Item selected listener for the movement type list dialog
     */
    private class OnMovementTypeSelectedDialogListener implements LovelyChoiceDialog.OnItemSelectedListener<String> {
        @Override
        public void onItemSelected(int position, String item) {
            // Stores the chosen label text, which getMovementType compares against the same string
            // resources.
            extrasMovementType.setText(item);
        }
    }

    /**
     * OnClickListener for the Edittext
     */
    private class EditTextClicked implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Routes by view id: entity fields open their picker activity for a result, and the
            // movement type field opens the choice dialog.
            switch (v.getId()) {
                case R.id.lists_extras_product_edittext:
                    launchChooseProductActivity();
                    break;
                case R.id.lists_extras_productstoragearea:
                    launchChooseProductStorageAreaActivity();
                    break;
                case R.id.lists_extras_customer:
                    launchChooseCustomerActivity();
                    break;
                case R.id.lists_extras_supplier:
                    launchChooseSupplierActivity();
                    break;
                case R.id.lists_extras_category:
                    launchProductCategoryActivity();
                    break;
                case R.id.lists_extras_storagearea:
                    launchStorageAreaActivity();
                    break;
                case R.id.lists_extras_movement_type:
                    showMovementTypesDialog();
                    break;
            }
        }
    }

    /**
     * OnClickListener for Imageviews
     */
    private class ImageClicked implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // The scan and image buttons act on the extras, and the other three start the PDF
            // build for the selected list type.
            switch (v.getId()) {
                case R.id.lists_extras_ean_scan_button:
                    launchScanner();
                    break;
                case R.id.lists_extras_product_imageview:
                    launchProductImage();
                    break;
                case R.id.lists_open_pdf_imageview:
                    openPDF();
                    break;
                case R.id.lists_print_pdf_imageview:
                    printPDF();
                    break;
                case R.id.lists_mail_pdf_imageview:
                    mailPDF();
                    break;
            }
        }
    }
}
