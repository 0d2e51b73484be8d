/*
 * Lets the user pick one of eight statistic types from a spinner, fill in the inputs that type
 * needs, and then build a PDF report to open, print or mail. Each selection resets the picked
 * product, category, customer and supplier and rebuilds both date pickers, then shows only the
 * matching input containers. Entities are chosen through list activities started for a result, and
 * a product can also be chosen by typing or scanning an EAN code. Each action validates the
 * inputs, covers the screen with a gray overlay and a wheel, and builds the PDF on a new thread.
 * That thread then posts a runnable to the main thread, which hides the overlay, finds the file by
 * name in the statistics directory and opens, prints or mails it.
 */
package ch.huber.storagemanager.activities.statistics;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import ch.huber.storagemanager.R;
import ch.huber.storagemanager.activities.customers.list.CustomerListActivity;
import ch.huber.storagemanager.activities.productcategories.list.ProductCategoryListActivity;
import ch.huber.storagemanager.activities.products.edit.ProductEditActivity;
import ch.huber.storagemanager.activities.products.list.ProductListActivity;
import ch.huber.storagemanager.activities.suppliers.list.SupplierListActivity;
import ch.huber.storagemanager.database.models.Customer;
import ch.huber.storagemanager.database.models.Product;
import ch.huber.storagemanager.database.models.ProductCategory;
import ch.huber.storagemanager.database.models.Supplier;
import ch.huber.storagemanager.dialogs.Dialogs;
import ch.huber.storagemanager.filehandler.FileHandler;
import ch.huber.storagemanager.helper.intents.EmailHelper;
import ch.huber.storagemanager.helper.intents.IntentHelper;
import ch.huber.storagemanager.helper.product.ProductHelper;
import ch.huber.storagemanager.helper.scanner.ScannerHelper;
import ch.huber.storagemanager.helper.tables.DBCustomer;
import ch.huber.storagemanager.helper.tables.DBProduct;
import ch.huber.storagemanager.helper.tables.DBProductCategory;
import ch.huber.storagemanager.helper.tables.DBSupplier;
import ch.huber.storagemanager.helper.toasts.ToastHelper;
import ch.huber.storagemanager.helper.views.DateTimePicker;
import ch.huber.storagemanager.pdf.BalanceStatisticPdf;
import ch.huber.storagemanager.pdf.ProcurementFromAllStatisticPdf;
import ch.huber.storagemanager.pdf.ProcurementFromSupplierStatisticPdf;
import ch.huber.storagemanager.pdf.SalesOfAllStatisticPdf;
import ch.huber.storagemanager.pdf.SalesOfCategoryStatisticPdf;
import ch.huber.storagemanager.pdf.SalesOfCustomerStatisticPdf;
import ch.huber.storagemanager.pdf.SalesOfProductStatisticPdf;
import ch.huber.storagemanager.pdf.ValueOfStockStatisticPdf;
import ch.huber.storagemanager.printer.Printer;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.yarolegovich.lovelydialog.LovelyStandardDialog;

import java.io.File;
import java.util.Calendar;
import java.util.Collections;

public class StatisticsActivity extends AppCompatActivity {

    /**
     * Appended to every base name in getFileName, so the file that the runnables look up always
     * ends in this suffix.
     */
    private static final String PDF_EXPRESSION = ".pdf";

    /**
     * Request codes passed to startActivityForResult by the four launch methods. onActivityResult
     * switches on them, together with IntentIntegrator.REQUEST_CODE, to route each answer to the
     * right branch, so each value has to be distinct.
     */
    private static final int INTENT_CHOOSE_PRODUCT = 1;
    private static final int INTENT_CHOOSE_PRODUCTCATEGORY = 2;
    private static final int INTENT_CHOOSE_CUSTOMER = 3;
    private static final int INTENT_CHOOSE_SUPPLIER = 4;

    /**
     * Spinner positions of the eight statistic types. getSelectedStatistictype returns the raw
     * position, so these values must follow the order of the spinner's entries. Validation, PDF
     * creation, file naming and container visibility all branch on them.
     */
    private static final int INDEX_OF_ALLSALES = 0;
    private static final int INDEX_OF_SALESOFPRODUCT = 1;
    private static final int INDEX_OF_SALESOFPRODUCTCATEGORY = 2;
    private static final int INDEX_OF_SALESOFCUSTOMER = 3;
    private static final int INDEX_OF_ALLPROCUREMENTS = 4;
    private static final int INDEX_OF_PROCUREMENTSFROMSUPPLIER = 5;
    private static final int INDEX_OF_BALANCE = 6;
    private static final int INDEX_OF_VALUEOFSTOCK = 7;

    /**
     * View references, all filled by refViews in onCreate. They stay null until then, so any code
     * touching them must run after refViews.
     */
    private Toolbar toolbar;
    private ImageView openPDF;
    private ImageView printPDF;
    private ImageView mailPDF;
    private Spinner statisticsSpinner;
    private ProgressBar loadingWheel;
    private View grayOverlay;
    private LinearLayout salesofproductExtrasContainer;
    private EditText salesofproductProductEditText;
    private EditText salesofproductEanEditText;
    private ImageView salesofproductProductImageView;
    private ImageView salesofproductEanScanButton;
    private LinearLayout salesofproductcategoryExtrasContainer;
    private EditText salesofproductcategoryCategoryEditText;
    private LinearLayout salesofcustomerExtrasContainer;
    private EditText salesofcustomerCustomerEditText;
    private LinearLayout procurementsfromsupplierExtrasContainer;
    private EditText procurementsfromsupplierSupplierEditText;
    private LinearLayout dateContainer;
    private EditText dateFrom;
    private EditText dateTo;
    /**
     * Created anew by setDefaultValues on each spinner selection and not in onCreate.
     * validateInputs and both getModifiedDate methods dereference them, so they depend on a
     * selection event having been delivered first.
     */
    private DateTimePicker dateTimePickerFrom;
    private DateTimePicker dateTimePickerTo;
    private LinearLayout valueOfStockContainer;
    private CheckBox valueOfStockSalepriceCheckbox;
    private LinearLayout infomessagesalesContainer;
    private LinearLayout infomessageprocurementsContainer;


    /**
     * The no-argument Handler binds to the looper of the thread that constructs it. Android
     * creates activities on the main thread, so runnables posted here from the worker threads run
     * on the main thread, where views may be touched.
     */
    private Handler handler = new Handler();
    /**
     * Entities picked for the current statistic type, with null meaning nothing is picked.
     * validateInputs rejects the matching type while its entity is null, and setDefaultValues
     * clears all four on each type change.
     */
    private Product product = null;
    private ProductCategory productCategory = null;
    private Customer customer = null;
    private Supplier supplier = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_statistics);

        // refViews runs first because initToolbar and setListeners both read the view fields it
        // fills.
        refViews();
        initToolbar();
        setListeners();
    }

    private void refViews(){
        toolbar = findViewById(R.id.statistics_toolbar);
        openPDF = findViewById(R.id.statistics_open_pdf_imageview);
        printPDF = findViewById(R.id.statistics_print_pdf_imageview);
        mailPDF = findViewById(R.id.statistics_mail_pdf_imageview);
        statisticsSpinner = findViewById(R.id.statistics_types_spinner);
        loadingWheel = findViewById(R.id.statistics_loadingwheel);
        grayOverlay = findViewById(R.id.statistics_gray_overlay);
        salesofproductExtrasContainer = findViewById(R.id.statistics_salesofproduct_container);
        salesofproductProductEditText = findViewById(R.id.statistics_salesofproduct_product_edittext);
        salesofproductProductImageView = findViewById(R.id.statistics_salesofproduct_product_imageview);
        salesofproductEanEditText = findViewById(R.id.statistics_salesofproduct_ean_edittext);
        salesofproductEanScanButton = findViewById(R.id.statistics_salesofproduct_ean_scan_button);
        salesofproductcategoryExtrasContainer = findViewById(R.id.statistics_salesofproductcategory_container);
        salesofproductcategoryCategoryEditText = findViewById(R.id.statistics_salesofproductcategory_category_edittext);
        salesofcustomerExtrasContainer = findViewById(R.id.statistics_salesofcustomer_container);
        salesofcustomerCustomerEditText = findViewById(R.id.statistics_salesofcustomer_customer_edittext);
        procurementsfromsupplierExtrasContainer = findViewById(R.id.statistics_procurementsfromsupplier_container);
        procurementsfromsupplierSupplierEditText = findViewById(R.id.statistics_procurementsfromsupplier_supplier_edittext);
        dateContainer = findViewById(R.id.statistics_date_container);
        dateFrom = findViewById(R.id.statistics_date_from_edittext);
        dateTo = findViewById(R.id.statistics_date_to_edittext);
        valueOfStockContainer = findViewById(R.id.statistics_valueofstock_container);
        valueOfStockSalepriceCheckbox = findViewById(R.id.statistics_valueofstock_saleprice_checkbox);
        infomessagesalesContainer = findViewById(R.id.statistics_info_message_sales_container_linearlayout);
        infomessageprocurementsContainer = findViewById(R.id.statistics_info_message_procurements_container_linearlayout);
    }

    /**
     * Each view gets its own listener instance. The shared listener classes tell views apart by id
     * in a switch, so a view added here also needs a case there.
     */
    private void setListeners() {
        openPDF.setOnClickListener(new ImageViewClicked());
        printPDF.setOnClickListener(new ImageViewClicked());
        mailPDF.setOnClickListener(new ImageViewClicked());
        salesofproductEanScanButton.setOnClickListener(new ImageViewClicked());
        salesofproductProductImageView.setOnClickListener(new ImageViewClicked());
        salesofproductProductEditText.setOnClickListener(new EditTextClicked());
        salesofproductcategoryCategoryEditText.setOnClickListener(new EditTextClicked());
        salesofcustomerCustomerEditText.setOnClickListener(new EditTextClicked());
        procurementsfromsupplierSupplierEditText.setOnClickListener(new EditTextClicked());
        statisticsSpinner.setOnItemSelectedListener(new ListenerItemSelected());
        // The watcher runs a product lookup on every change of the EAN field, including changes
        // made by setText in code.
        salesofproductEanEditText.addTextChangedListener(new EANTextWatcher());

    }

    private void initToolbar(){
        // Installs the toolbar found in refViews as the activity's action bar.
        setSupportActionBar(toolbar);
    }

    //=================================  U T I L I T Y  =====================================/
    private void openPdf(){
        // A null statistics directory means there is nowhere to write or find the PDF, so the
        // action stops with a toast before any validation runs.
        if(FileHandler.getStatisticsPdfDirectory(this) == null) {
            ToastHelper.showToastError(this, R.string.external_storage_is_needed_no_external_storage_found);
        }else{
            if(!validateInputs()){
                return;
            }
            // The overlay and wheel stay visible until openStatistic runs on the main thread after
            // the worker finishes. Any return before this point leaves them hidden.
            grayOverlay.setVisibility(View.VISIBLE);
            loadingWheel.setVisibility(View.VISIBLE);
            createAndOpenStatistic();
        }
    }

    /**
     * Same storage check, validation and overlay as openPdf; only the background step differs, and
     * it posts printStatistic when done.
     */
    private void printPdf(){
        if(FileHandler.getStatisticsPdfDirectory(this) == null) {
            ToastHelper.showToastError(this, R.string.external_storage_is_needed_no_external_storage_found);
        }else{
            if(!validateInputs()){
                return;
            }
            grayOverlay.setVisibility(View.VISIBLE);
            loadingWheel.setVisibility(View.VISIBLE);
            createAndPrintStatistic();
        }
    }

    /**
     * Same storage check, validation and overlay as openPdf; the background step posts
     * mailStatistic when done.
     */
    private void mailPdf(){
        if(FileHandler.getStatisticsPdfDirectory(this) == null) {
            ToastHelper.showToastError(this, R.string.external_storage_is_needed_no_external_storage_found);
        }else{
            if(!validateInputs()){
                return;
            }
            grayOverlay.setVisibility(View.VISIBLE);
            loadingWheel.setVisibility(View.VISIBLE);
            createAndMailStatistic();
        }
    }

    /**
     * The scan result is handled in onActivityResult under IntentIntegrator.REQUEST_CODE.
     */
    private void launchScanner(){
        ScannerHelper.launchScanner(this);
    }

    private void launchProductImage() {
        // Re-reads the picked product by id so the large image uses the stored row, and does
        // nothing if that row is not found.
        Product databaseProduct = DBProduct.querySingle(this, product.getId());
        if (databaseProduct != null) {
            ProductHelper.openImageLarge(this, databaseProduct);
        }
    }

    /**
     * Starts the product list with the pickProduct flag. onActivityResult reads the chosen id from
     * the productId extra under INTENT_CHOOSE_PRODUCT.
     */
    private void launchProductActivity(){
        Intent intent = new Intent(this, ProductListActivity.class);
        intent.putExtra("pickProduct", true);
        startActivityForResult(intent, INTENT_CHOOSE_PRODUCT);
    }

    /**
     * Starts the category list with the pickProductcategory flag. The answer arrives under
     * INTENT_CHOOSE_PRODUCTCATEGORY with the id in productcategoryId.
     */
    private void launchProductCategoryActivity(){
        Intent intent = new Intent(this, ProductCategoryListActivity.class);
        intent.putExtra("pickProductcategory", true);
        startActivityForResult(intent, INTENT_CHOOSE_PRODUCTCATEGORY);
    }

    /**
     * Starts the customer list with the pickCustomer flag. The answer arrives under
     * INTENT_CHOOSE_CUSTOMER with the id in customerId.
     */
    private void launchCustomerActivity(){
        Intent intent = new Intent(this, CustomerListActivity.class);
        intent.putExtra("pickCustomer", true);
        startActivityForResult(intent, INTENT_CHOOSE_CUSTOMER);
    }

    /**
     * Starts the supplier list with the pickSupplier flag. The answer arrives under
     * INTENT_CHOOSE_SUPPLIER with the id in supplierId.
     */
    private void launchSupplierActivity(){
        Intent intent = new Intent(this, SupplierListActivity.class);
        intent.putExtra("pickSupplier", true);
        startActivityForResult(intent, INTENT_CHOOSE_SUPPLIER);
    }

    /**
     * Reached from each spinner selection through setStatistictypeExtras, so switching types
     * discards every picked entity and both pickers. setProductValues(null) also refreshes the
     * thumbnail and hides it when none is found. The EAN field itself is left as it was.
     */
    private void setDefaultValues(){
        product = null;
        salesofproductProductEditText.setText("");
        setProductValues(null);
        productCategory = null;
        salesofproductcategoryCategoryEditText.setText("");
        customer = null;
        salesofcustomerCustomerEditText.setText("");
        supplier = null;
        procurementsfromsupplierSupplierEditText.setText("");

        Calendar calendar = Calendar.getInstance();
        // The from picker starts exactly one calendar year before the current moment, at the same
        // time of day; getModifiedDateFrom later moves it to midnight. The to picker is built
        // without a millisecond argument.
        calendar.add(Calendar.YEAR, -1);

        dateTimePickerFrom = new DateTimePicker(this, dateFrom, null, calendar.getTimeInMillis());
        dateTimePickerTo = new DateTimePicker(this, dateTo, null);
    }

    private int getSelectedStatistictype(){
        // The raw spinner position, compared directly against the INDEX_OF constants. It is read
        // on the main thread and again inside the worker threads and runnables.
        return statisticsSpinner.getSelectedItemPosition();
    }

    /**
     * Keeps product, the title field, the EAN field and the thumbnail in step. The EAN field is
     * only rewritten when its text differs, because setText fires EANTextWatcher, which queries by
     * EAN and calls back into this method. With the check, that second call finds equal text and
     * the chain stops after one round. Passing null clears the product and title but leaves the
     * typed EAN text.
     */
    private void setProductValues(Product databaseProduct){
        if(databaseProduct != null){
            product = databaseProduct;
            salesofproductProductEditText.setText(product.getTitle());
            if(!product.getEanCode().equals(salesofproductEanEditText.getText().toString())){
                salesofproductEanEditText.setText(product.getEanCode());
            }
            setProductPicture();
        }else{
            product = null;
            salesofproductProductEditText.setText("");
            setProductPicture();
        }
    }

    /**
     * With no product it still queries id 0. The image view's visibility depends only on whether
     * getImageThumb returns a bitmap; a null bitmap clears the view and sets it to GONE.
     */
    private void setProductPicture(){
        Product fullproduct;
        if(product != null){
            fullproduct = DBProduct.querySingle(this, product.getId());
        }else{
            fullproduct = DBProduct.querySingle(this, 0L);
        }

        Bitmap image = ProductHelper.getImageThumb(this, fullproduct);

        if(image != null){
            salesofproductProductImageView.setImageBitmap(image);
            salesofproductProductImageView.setVisibility(View.VISIBLE);
        }else{
            salesofproductProductImageView.setImageBitmap(null);
            salesofproductProductImageView.setVisibility(View.GONE);
        }
    }

    /**
     * Checks the selected type's inputs in a fixed order and keeps only the first failing message.
     * For entity types a missing entity wins, then an undefined from date, then an undefined to
     * date, then a reversed range. A date counts as undefined when its millis are zero or
     * negative. A message is shown in an error dialog and false stops the action before the
     * overlay appears.
     */
    private boolean validateInputs(){
        String error = "";
        switch(getSelectedStatistictype()){
            case INDEX_OF_ALLSALES:
                if(dateTimePickerFrom.getMillis() <= 0){
                    error = getString(R.string.undefined_date_format_from);
                }else if(dateTimePickerTo.getMillis() <= 0){
                    error = getString(R.string.undefined_date_format_to);
                }else if(dateTimePickerTo.getMillis() < dateTimePickerFrom.getMillis()){
                    error = getString(R.string.from_date_cannot_be_bigger_than_to_date);
                }
                break;
            case INDEX_OF_SALESOFPRODUCT:
                if(product == null){
                    error = getString(R.string.no_product_with_the_given_ean_code_exists);
                }else if(dateTimePickerFrom.getMillis() <= 0){
                    error = getString(R.string.undefined_date_format_from);
                }else if(dateTimePickerTo.getMillis() <= 0){
                    error = getString(R.string.undefined_date_format_to);
                }else if(dateTimePickerTo.getMillis() < dateTimePickerFrom.getMillis()){
                    error = getString(R.string.from_date_cannot_be_bigger_than_to_date);
                }
                break;
            case INDEX_OF_SALESOFPRODUCTCATEGORY:
                if(productCategory == null){
                    error = getString(R.string.no_productcategory_with_the_given_name_found);
                }else if(dateTimePickerFrom.getMillis() <= 0){
                    error = getString(R.string.undefined_date_format_from);
                }else if(dateTimePickerTo.getMillis() <= 0){
                    error = getString(R.string.undefined_date_format_to);
                }else if(dateTimePickerTo.getMillis() < dateTimePickerFrom.getMillis()){
                    error = getString(R.string.from_date_cannot_be_bigger_than_to_date);
                }
                break;
            case INDEX_OF_SALESOFCUSTOMER:
                if(customer == null){
                    error = getString(R.string.customer_with_the_given_number_doesnt_exists);
                }else if(dateTimePickerFrom.getMillis() <= 0){
                    error = getString(R.string.undefined_date_format_from);
                }else if(dateTimePickerTo.getMillis() <= 0){
                    error = getString(R.string.undefined_date_format_to);
                }else if(dateTimePickerTo.getMillis() < dateTimePickerFrom.getMillis()){
                    error = getString(R.string.from_date_cannot_be_bigger_than_to_date);
                }
                break;
            case INDEX_OF_ALLPROCUREMENTS:
                if(dateTimePickerFrom.getMillis() <= 0){
                    error = getString(R.string.undefined_date_format_from);
                }else if(dateTimePickerTo.getMillis() <= 0){
                    error = getString(R.string.undefined_date_format_to);
                }else if(dateTimePickerTo.getMillis() < dateTimePickerFrom.getMillis()){
                    error = getString(R.string.from_date_cannot_be_bigger_than_to_date);
                }
                break;
            case INDEX_OF_PROCUREMENTSFROMSUPPLIER:
                if(supplier == null){
                    error = getString(R.string.supplier_with_the_given_number_doesnt_exists);
                }else if(dateTimePickerFrom.getMillis() <= 0){
                    error = getString(R.string.undefined_date_format_from);
                }else if(dateTimePickerTo.getMillis() <= 0){
                    error = getString(R.string.undefined_date_format_to);
                }else if(dateTimePickerTo.getMillis() < dateTimePickerFrom.getMillis()){
                    error = getString(R.string.from_date_cannot_be_bigger_than_to_date);
                }
                break;
            case INDEX_OF_BALANCE:
                if(dateTimePickerFrom.getMillis() <= 0){
                    error = getString(R.string.undefined_date_format_from);
                }else if(dateTimePickerTo.getMillis() <= 0){
                    error = getString(R.string.undefined_date_format_to);
                }else if(dateTimePickerTo.getMillis() < dateTimePickerFrom.getMillis()){
                    error = getString(R.string.from_date_cannot_be_bigger_than_to_date);
                }
                break;
            // Value of stock needs no dates or entity; its checkbox is read directly when the PDF
            // is built.
            case INDEX_OF_VALUEOFSTOCK:
                break;
        }

        if(!error.isEmpty()){
            Dialogs.showError(this, error);
            return false;
        }else{
            return true;
        }
    }

    //= = = = = = = = = = = = L I S T E N E R S = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = =
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Each picker branch re-reads the entity by the returned id, with 0 as the default when
        // the extra is missing. A failed lookup clears both the field and the text. A result other
        // than RESULT_OK leaves the previous choice as it was.
        switch (requestCode) {
            case INTENT_CHOOSE_PRODUCT:
                if (resultCode == RESULT_OK) {
                    Product resultProduct = DBProduct.querySingle(this, data.getLongExtra("productId", 0));
                    if (resultProduct != null) {
                        product = resultProduct;
                        // The title field briefly holds the EAN code here. setProductValues then
                        // overwrites it with the product title and syncs the EAN field and
                        // thumbnail.
                        salesofproductProductEditText.setText(product.getEanCode());
                        setProductValues(resultProduct);
                    } else {
                        product = null;
                        salesofproductProductEditText.setText("");
                        setProductValues(null);
                    }
                }
                break;
            case INTENT_CHOOSE_PRODUCTCATEGORY:
                if(resultCode == RESULT_OK){
                    // Categories follow the same pattern as products: the id comes from
                    // productcategoryId and the title is shown.
                    ProductCategory resultProductCategory = DBProductCategory.querySingle(this, data.getLongExtra("productcategoryId", 0));
                    if(resultProductCategory != null){
                        productCategory = resultProductCategory;
                        salesofproductcategoryCategoryEditText.setText(productCategory.getTitle());
                    }else{
                        productCategory = null;
                        salesofproductcategoryCategoryEditText.setText("");
                    }
                }
                break;
            case INTENT_CHOOSE_CUSTOMER:
                if(resultCode == RESULT_OK){
                    // Customers are shown by company name; a missing row clears the selection.
                    Customer resultCustomer = DBCustomer.querySingle(this, data.getLongExtra("customerId", 0));
                    if(resultCustomer != null){
                        customer = resultCustomer;
                        salesofcustomerCustomerEditText.setText(customer.getCompanyName());
                    }else{
                        customer = null;
                        salesofcustomerCustomerEditText.setText("");
                    }
                }
                break;
            case INTENT_CHOOSE_SUPPLIER:
                if (resultCode == RESULT_OK) {
                    // Suppliers are shown by company name; a missing row clears the selection.
                    Supplier resultSupplier = DBSupplier.querySingle(this, data.getLongExtra("supplierId", 0));
                    if (resultSupplier != null) {
                        supplier = resultSupplier;
                        procurementsfromsupplierSupplierEditText.setText(supplier.getCompanyName());
                    } else {
                        supplier = null;
                        procurementsfromsupplierSupplierEditText.setText("");
                    }
                }
                break;
            case IntentIntegrator.REQUEST_CODE:
                if (resultCode == RESULT_OK) {
                    // zxing turns the raw activity result into an IntentResult, whose getContents
                    // is the scanned text.
                    IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
                    //we have a result
                    try {
                        // Any exception thrown in this block is printed and the scan is otherwise
                        // ignored.
                        String result = scanResult.getContents();
                        // Setting the EAN text already fires EANTextWatcher, which looks the
                        // product up and updates the fields. The explicit query below repeats that
                        // lookup so a missing product can trigger the add dialog.
                        salesofproductEanEditText.setText(result);
                        Product resultProduct = DBProduct.querySingle(this, "ean_code=?", new String[]{result}, null);
                        if (resultProduct != null) {
                            setProductValues(resultProduct);
                        } else {
                            showProductAddDialog(result);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
        }
    }

    /**
     * Offered when no row matches a scanned EAN. Yes starts ProductEditActivity with the code in
     * the ean extra through plain startActivity, so no result returns here and nothing is picked.
     * No just closes the dialog.
     */
    private void showProductAddDialog(final String ean){
        new LovelyStandardDialog(this)
                .setTopColorRes(R.color.primary_dark)
                .setIcon(R.drawable.ic_queue_white)
                .setTitle(R.string.product)
                .setMessage(R.string.product_doesnt_exists_do_you_want_to_add_this_product)
                .setPositiveButton(android.R.string.yes, v -> {
                    Intent intent = new Intent(StatisticsActivity.this, ProductEditActivity.class);
                    intent.putExtra("ean", ean);
                    startActivity(intent);
                })
                .setNegativeButton(android.R.string.no, null)
                .show();
    }

    /**
     * Moves the from date to the start of its day in the device's default time zone. For example,
     * a pick at 14:30:15.250 becomes 00:00:00.000 of the same day, so the whole first day falls
     * inside the range.
     */
    private long getModifiedDateFrom(){
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(dateTimePickerFrom.getMillis());
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTimeInMillis();
    }

    /**
     * Moves the to date to the last millisecond of its day. For example, a pick at 09:05 becomes
     * 23:59:59.999 of that day, so the range includes the whole last day.
     */
    private long getModifiedDateTo(){
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(dateTimePickerTo.getMillis());
        cal.set(Calendar.HOUR_OF_DAY, 23);
        cal.set(Calendar.MINUTE, 59);
        cal.set(Calendar.SECOND, 59);
        cal.set(Calendar.MILLISECOND, 999);
        return cal.getTimeInMillis();
    }

    private void createAndOpenStatistic(){
        // The PDF classes run on a new thread, off the main thread. The three createAnd methods
        // share the same switch and differ only in the runnable they post, so a new statistic type
        // needs a case in all three.
        Thread thread = new Thread(() -> {
            switch(getSelectedStatistictype()){
                case INDEX_OF_ALLSALES:
                    new SalesOfAllStatisticPdf(this).createPdf(getModifiedDateFrom(), getModifiedDateTo());
                    break;
                case INDEX_OF_SALESOFPRODUCT:
                    // The null guards skip building a PDF when the entity is missing, but the
                    // runnable is still posted afterwards, so the overlay is hidden again.
                    if(product != null){
                        new SalesOfProductStatisticPdf(this).createPdf(product, getModifiedDateFrom(), getModifiedDateTo());
                    }
                    break;
                case INDEX_OF_SALESOFPRODUCTCATEGORY:
                    if(productCategory != null){
                        new SalesOfCategoryStatisticPdf(this).createPdf(productCategory, getModifiedDateFrom(), getModifiedDateTo());
                    }
                    break;
                case INDEX_OF_SALESOFCUSTOMER:
                    if(customer != null){
                        new SalesOfCustomerStatisticPdf(this).createPdf(customer, getModifiedDateFrom(), getModifiedDateTo());
                    }
                    break;
                case INDEX_OF_ALLPROCUREMENTS:
                    new ProcurementFromAllStatisticPdf(this).createPdf(getModifiedDateFrom(), getModifiedDateTo());
                    break;
                case INDEX_OF_PROCUREMENTSFROMSUPPLIER:
                    if(supplier != null){
                        new ProcurementFromSupplierStatisticPdf(this).createPdf(supplier, getModifiedDateFrom(), getModifiedDateTo());
                    }
                    break;
                case INDEX_OF_BALANCE:
                    new BalanceStatisticPdf(this).createPdf(getModifiedDateFrom(), getModifiedDateTo());
                    break;
                case INDEX_OF_VALUEOFSTOCK:
                    // Value of stock takes no date range, only the checkbox state.
                    new ValueOfStockStatisticPdf(this).createPdf(valueOfStockSalepriceCheckbox.isChecked());
                    break;

            }
            // The handler carries the follow-up to the main thread, and the worker reaches this
            // call only after the switch has finished.
            handler.post(openStatistic);
        });
        thread.start();
    }

    private void createAndPrintStatistic(){
        // Identical to createAndOpenStatistic except that printStatistic is posted when building
        // ends.
        Thread thread = new Thread(() -> {
            switch(getSelectedStatistictype()){
                case INDEX_OF_ALLSALES:
                    new SalesOfAllStatisticPdf(this).createPdf(getModifiedDateFrom(), getModifiedDateTo());
                    break;
                case INDEX_OF_SALESOFPRODUCT:
                    if(product != null){
                        new SalesOfProductStatisticPdf(this).createPdf(product, getModifiedDateFrom(), getModifiedDateTo());
                    }
                    break;
                case INDEX_OF_SALESOFPRODUCTCATEGORY:
                    if(productCategory != null){
                        new SalesOfCategoryStatisticPdf(this).createPdf(productCategory, getModifiedDateFrom(), getModifiedDateTo());
                    }
                    break;
                case INDEX_OF_SALESOFCUSTOMER:
                    if(customer != null){
                        new SalesOfCustomerStatisticPdf(this).createPdf(customer, getModifiedDateFrom(), getModifiedDateTo());
                    }
                    break;
                case INDEX_OF_ALLPROCUREMENTS:
                    new ProcurementFromAllStatisticPdf(this).createPdf(getModifiedDateFrom(), getModifiedDateTo());
                    break;
                case INDEX_OF_PROCUREMENTSFROMSUPPLIER:
                    if(supplier != null){
                        new ProcurementFromSupplierStatisticPdf(this).createPdf(supplier, getModifiedDateFrom(), getModifiedDateTo());
                    }
                    break;
                case INDEX_OF_BALANCE:
                    new BalanceStatisticPdf(this).createPdf(getModifiedDateFrom(), getModifiedDateTo());
                    break;
                case INDEX_OF_VALUEOFSTOCK:
                    new ValueOfStockStatisticPdf(this).createPdf(valueOfStockSalepriceCheckbox.isChecked());
                    break;
            }
            handler.post(printStatistic);
        });
        thread.start();
    }

    private void createAndMailStatistic(){
        // Identical to createAndOpenStatistic except that mailStatistic is posted when building
        // ends.
        Thread thread = new Thread(() -> {
            switch(getSelectedStatistictype()){
                case INDEX_OF_ALLSALES:
                    new SalesOfAllStatisticPdf(this).createPdf(getModifiedDateFrom(), getModifiedDateTo());
                    break;
                case INDEX_OF_SALESOFPRODUCT:
                    if(product != null){
                        new SalesOfProductStatisticPdf(this).createPdf(product, getModifiedDateFrom(), getModifiedDateTo());
                    }
                    break;
                case INDEX_OF_SALESOFPRODUCTCATEGORY:
                    if(productCategory != null){
                        new SalesOfCategoryStatisticPdf(this).createPdf(productCategory, getModifiedDateFrom(), getModifiedDateTo());
                    }
                    break;
                case INDEX_OF_SALESOFCUSTOMER:
                    if(customer != null){
                        new SalesOfCustomerStatisticPdf(this).createPdf(customer, getModifiedDateFrom(), getModifiedDateTo());
                    }
                    break;
                case INDEX_OF_ALLPROCUREMENTS:
                    new ProcurementFromAllStatisticPdf(this).createPdf(getModifiedDateFrom(), getModifiedDateTo());
                    break;
                case INDEX_OF_PROCUREMENTSFROMSUPPLIER:
                    if(supplier != null){
                        new ProcurementFromSupplierStatisticPdf(this).createPdf(supplier, getModifiedDateFrom(), getModifiedDateTo());
                    }
                    break;
                case INDEX_OF_BALANCE:
                    new BalanceStatisticPdf(this).createPdf(getModifiedDateFrom(), getModifiedDateTo());
                    break;
                case INDEX_OF_VALUEOFSTOCK:
                    new ValueOfStockStatisticPdf(this).createPdf(valueOfStockSalepriceCheckbox.isChecked());
                    break;
            }
            handler.post(mailStatistic);
        });
        thread.start();
    }

    private File getFile(){
        // Returns the PDF for the current type, or null when storage is missing or no file of that
        // name exists. In either null case the three runnables silently do nothing.
        File statisticsDirectory = FileHandler.getStatisticsPdfDirectory(this);
        if(statisticsDirectory == null){
            return null;
        }
        File statisticsPdf = new File(statisticsDirectory, getFileName());
        return statisticsPdf.exists() ? statisticsPdf : null;
    }

    private String getFileName(){
        // Base names per statistic type. The runnables only find a PDF stored under one of these
        // names in the statistics directory.
        switch(getSelectedStatistictype()){
            case INDEX_OF_ALLSALES:
                return "salesofallstatistic"+PDF_EXPRESSION;
            case INDEX_OF_SALESOFPRODUCT:
                return "salesofproductstatistic"+PDF_EXPRESSION;
            case INDEX_OF_SALESOFPRODUCTCATEGORY:
                return "salesofproductcategorystatistic"+PDF_EXPRESSION;
            case INDEX_OF_SALESOFCUSTOMER:
                return "salesofcustomerstatistic"+PDF_EXPRESSION;
            case INDEX_OF_ALLPROCUREMENTS:
                return "procurementfromallstatistic"+PDF_EXPRESSION;
            case INDEX_OF_PROCUREMENTSFROMSUPPLIER:
                return "procurementfromsupplierstatistic"+PDF_EXPRESSION;
            case INDEX_OF_BALANCE:
                return "balancestatistic"+PDF_EXPRESSION;
            case INDEX_OF_VALUEOFSTOCK:
                return "valueofstockstatistic"+PDF_EXPRESSION;
            default:
                return "";
        }
    }

    private void setStatistictypeExtras(int position){
        // Hides every optional container, then shows the ones the chosen type uses. Because
        // setDefaultValues runs first, no entity or date survives a type change. Balance shows the
        // sales info message, and value of stock shows neither dates nor an info message.
        setDefaultValues();
        salesofproductExtrasContainer.setVisibility(View.GONE);
        salesofproductcategoryExtrasContainer.setVisibility(View.GONE);
        salesofcustomerExtrasContainer.setVisibility(View.GONE);
        procurementsfromsupplierExtrasContainer.setVisibility(View.GONE);
        dateContainer.setVisibility(View.GONE);
        infomessagesalesContainer.setVisibility(View.GONE);
        infomessageprocurementsContainer.setVisibility(View.GONE);
        valueOfStockContainer.setVisibility(View.GONE);

        switch(position){
            case INDEX_OF_ALLSALES:
                dateContainer.setVisibility(View.VISIBLE);
                infomessagesalesContainer.setVisibility(View.VISIBLE);
                break;
            case INDEX_OF_SALESOFPRODUCT:
                salesofproductExtrasContainer.setVisibility(View.VISIBLE);
                dateContainer.setVisibility(View.VISIBLE);
                infomessagesalesContainer.setVisibility(View.VISIBLE);
                break;
            case INDEX_OF_SALESOFPRODUCTCATEGORY:
                salesofproductcategoryExtrasContainer.setVisibility(View.VISIBLE);
                dateContainer.setVisibility(View.VISIBLE);
                infomessagesalesContainer.setVisibility(View.VISIBLE);
                break;
            case INDEX_OF_SALESOFCUSTOMER:
                salesofcustomerExtrasContainer.setVisibility(View.VISIBLE);
                dateContainer.setVisibility(View.VISIBLE);
                infomessagesalesContainer.setVisibility(View.VISIBLE);
                break;
            case INDEX_OF_ALLPROCUREMENTS:
                dateContainer.setVisibility(View.VISIBLE);
                infomessageprocurementsContainer.setVisibility(View.VISIBLE);
                break;
            case INDEX_OF_PROCUREMENTSFROMSUPPLIER:
                procurementsfromsupplierExtrasContainer.setVisibility(View.VISIBLE);
                dateContainer.setVisibility(View.VISIBLE);
                infomessageprocurementsContainer.setVisibility(View.VISIBLE);
                break;
            case INDEX_OF_BALANCE:
                dateContainer.setVisibility(View.VISIBLE);
                infomessagesalesContainer.setVisibility(View.VISIBLE);
                break;
            case INDEX_OF_VALUEOFSTOCK:
                valueOfStockContainer.setVisibility(View.VISIBLE);
                valueOfStockSalepriceCheckbox.setVisibility(View.VISIBLE);
                break;
        }
    }

    //=================================  O N - D E M A N D   T H R E A D  =====================================/
    //StartStatisticOpenerRunnable
    final Runnable openStatistic = new Runnable() {
        @Override
        public void run() {
            // Runs on the main thread after the worker finishes. It hides the overlay first, so
            // the screen is usable again even when no file is found.
            grayOverlay.setVisibility(View.INVISIBLE);
            loadingWheel.setVisibility(View.INVISIBLE);
            // getFile derives the name from the spinner position at this moment, not from the
            // position the worker read.
            File statisticPdf = getFile();
            if(statisticPdf != null){
                // Uri.fromFile builds a file-scheme URI from the PDF's path, which IntentHelper
                // uses to open it.
                IntentHelper.launchOpenFileIntent(StatisticsActivity.this, Uri.fromFile(statisticPdf));
            }
        }
    };

    //PrintStatisticRunnable
    final Runnable printStatistic = new Runnable() {
        @Override
        public void run() {
            // Same sequence as openStatistic, ending in the print helper instead of an open
            // intent.
            grayOverlay.setVisibility(View.INVISIBLE);
            loadingWheel.setVisibility(View.INVISIBLE);
            File statisticPdf = getFile();
            if(statisticPdf != null){
                Printer.printPdfDocument(StatisticsActivity.this, Uri.fromFile(statisticPdf));
            }
        }
    };

    //MailStatisticsRunnable
    final Runnable mailStatistic = new Runnable() {
        @Override
        public void run() {
            // Same sequence as openStatistic, ending in the mail helper.
            grayOverlay.setVisibility(View.INVISIBLE);
            loadingWheel.setVisibility(View.INVISIBLE);
            File statisticPdf = getFile();
            if(statisticPdf != null){
                // EmailHelper.send receives the PDF's file URI together with an empty recipient
                // list and two empty strings.
                EmailHelper.send(StatisticsActivity.this, Collections.EMPTY_LIST, "", "", Uri.fromFile(statisticPdf));
            }
        }
    };

    //=================================  I N - P L A C E   C L A S S E S  =====================================/
    private class EANTextWatcher implements TextWatcher{
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable editable) {
            // Runs after every change of the EAN field, whether typed or set in code, and looks up
            // the product whose ean_code equals the whole current text. The text is bound as a
            // selection argument. No match passes null, which clears the picked product and its
            // thumbnail.
            Product queryProduct = DBProduct.querySingle(StatisticsActivity.this, "ean_code = ?", new String[]{salesofproductEanEditText.getText().toString()}, null);
            setProductValues(queryProduct);
        }
    }

    //=================================  L I S T E N E R   C L A S S E S  =====================================/
    private class ImageViewClicked implements View.OnClickListener{

        @Override
        public void onClick(View view) {
            // One listener class serves five image views and dispatches on the clicked view's id;
            // an id with no case does nothing.
            switch (view.getId()){
                case R.id.statistics_open_pdf_imageview:
                    openPdf();
                    break;
                case R.id.statistics_print_pdf_imageview:
                    printPdf();
                    break;
                case R.id.statistics_mail_pdf_imageview:
                    mailPdf();
                    break;
                case R.id.statistics_salesofproduct_ean_scan_button:
                    launchScanner();
                    break;
                case R.id.statistics_salesofproduct_product_imageview:
                    launchProductImage();
                    break;
            }
        }
    }

    private class EditTextClicked implements View.OnClickListener{

        @Override
        public void onClick(View view) {
            // Each of the four entity fields opens its list activity. The field is filled later
            // from onActivityResult, not by typing.
            switch(view.getId()){
                case R.id.statistics_salesofproduct_product_edittext:
                    launchProductActivity();
                    break;
                case R.id.statistics_salesofproductcategory_category_edittext:
                    launchProductCategoryActivity();
                    break;
                case R.id.statistics_salesofcustomer_customer_edittext:
                    launchCustomerActivity();
                    break;
                case R.id.statistics_procurementsfromsupplier_supplier_edittext:
                    launchSupplierActivity();
                    break;
            }
        }
    }

    private class ListenerItemSelected implements AdapterView.OnItemSelectedListener{

        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
            // Each selection event resets the inputs and shows the containers for the new
            // position.
            setStatistictypeExtras(i);
        }

        /**
         * When the selection is cleared, the containers and inputs stay as they were.
         */
        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {

        }
    }
}
