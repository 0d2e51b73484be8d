/*
 * Records an outgoing stock movement: the user fills in a product, one of that product's
 * storage-area placements, an optional customer, a date and time, a quantity and a note, then
 * saves it from the options menu. The form fields and the shared `transaction` object are kept in
 * step by the set*Values methods, which write the selected ids into `transaction` and update the
 * visible fields. Product and placement can be resolved from each other in several ways: by typing
 * or scanning an EAN, by typing or scanning a storage-area barcode, or through picker activities
 * whose results return through onActivityResult. The EAN and storage-area code watchers are
 * detached whenever code writes to those two fields, so only user edits start a lookup. Saving
 * validates the selection, inserts the transaction, recalculates the product's stock and resets
 * the form for the next entry.
 */
package ch.huber.storagemanager.activities.outgoing

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat

import ch.huber.storagemanager.R
import ch.huber.storagemanager.activities.customers.list.CustomerListActivity
import ch.huber.storagemanager.activities.products.edit.ProductEditActivity
import ch.huber.storagemanager.activities.products.list.ProductListActivity
import ch.huber.storagemanager.activities.productstorages.list.ProductStorageListActivity
import ch.huber.storagemanager.database.models.Customer
import ch.huber.storagemanager.database.models.Product
import ch.huber.storagemanager.database.models.ProductStorageArea
import ch.huber.storagemanager.database.models.StorageArea
import ch.huber.storagemanager.database.models.Transaction
import ch.huber.storagemanager.dialogs.Dialogs
import ch.huber.storagemanager.helper.formats.FormatHelper
import ch.huber.storagemanager.helper.formats.QuantityInputFilter
import ch.huber.storagemanager.helper.product.ProductHelper
import ch.huber.storagemanager.helper.product.ProductStockHelper
import ch.huber.storagemanager.helper.scanner.ScannerHelper
import ch.huber.storagemanager.helper.tables.DBCustomer
import ch.huber.storagemanager.helper.tables.DBProduct
import ch.huber.storagemanager.helper.tables.DBProductStorageArea
import ch.huber.storagemanager.helper.tables.DBStorageArea
import ch.huber.storagemanager.helper.tables.DBTransaction
import ch.huber.storagemanager.helper.toasts.ToastHelper
import ch.huber.storagemanager.helper.utils.UtilsHelper
import ch.huber.storagemanager.helper.views.DateTimePicker

import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.google.zxing.integration.android.IntentIntegrator
import com.google.zxing.integration.android.IntentResult
import com.yarolegovich.lovelydialog.LovelyStandardDialog

import java.text.ParseException

class NewOutgoingActivity : AppCompatActivity() {
    companion object {
        /**
         * Request codes for startActivityForResult, all routed by the same when in
         * onActivityResult, so they must stay distinct from each other and from
         * IntentIntegrator.REQUEST_CODE.
         */
        private const val INTENT_CHOOSE_PRODUCT = 1
        private const val INTENT_CHOOSE_CUSTOMER = 2
        private const val INTENT_CHOOSE_PRODUCTSTORAGE = 3
        private const val INTENT_ADD_PRODUCT = 4
    }

    /**
     * There is only one scanner launch path and one result code, so the reason for a scan is
     * stored before launching and read again when the result arrives.
     */
    private enum class ScanOrigin {
        EAN,
        STORAGEAREA
    }

    private lateinit var toolbar: Toolbar
    /**
     * Holds the ids chosen so far; the setters write 0 into product, productStorageArea and
     * customer to mean nothing selected. A fresh instance is created by setDefaultValues on start
     * and after each save.
     */
    private lateinit var transaction: Transaction

    private lateinit var product: TextInputEditText
    private lateinit var productImage: ImageView
    private lateinit var productStorageArea: TextInputEditText
    private lateinit var storageAreaCode: TextInputEditText
    private lateinit var scanStorageArea: ImageView
    private lateinit var scanEan: ImageView
    private lateinit var ean: TextInputEditText
    private lateinit var date: TextInputEditText
    private lateinit var time: TextInputEditText
    private lateinit var quantityLayout: TextInputLayout
    private lateinit var quantity: TextInputEditText
    private lateinit var quantityPlus: Button
    private lateinit var quantityMinus: Button
    private lateinit var customer: TextInputEditText
    private lateinit var note: TextInputEditText
    private lateinit var stockContainer: LinearLayout
    private lateinit var stock: TextView

    private lateinit var dateTimePicker: DateTimePicker
    /**
     * Read by handleScanResult to send the scanned code either to the EAN lookup or to the
     * storage-area lookup.
     */
    private var currentScanOrigin = ScanOrigin.EAN

    /**
     * Kept as single instances so the *WithoutListener methods can remove and re-add the same
     * object; a new instance would not match the one that is attached.
     */
    private val eanTextWatcher = EANTextWatcher()
    private val storageAreaCodeTextWatcher = StorageAreaCodeTextWatcher()

    /**
     * The product id passed by the caller, or 0 when the extra is missing, in which case nothing
     * is filled in unless a product is found for that id.
     */
    private val productIdFromIntent: Long
        get() = intent.getLongExtra("productId", 0)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_new_outgoing)

        // Views must be referenced before listeners and values are set, and setDefaultValues must
        // run before setProductFromIntent because it creates the transaction that the product
        // setters write into.
        refViews()
        initToolbar()
        setListeners()

        setDefaultValues()
        setProductFromIntent()

        // The customer id is saved explicitly so that transaction.customer is set again after
        // re-creation, not only the displayed text.
        if (savedInstanceState != null) {
            setCustomerValues(DBCustomer.querySingle(this, savedInstanceState.getLong("customerId", 0)))
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Stores 0 when no customer was picked, which onCreate then passes to the customer lookup.
        outState.putLong("customerId", transaction.customer)
    }

    private fun refViews() {
        toolbar = findViewById(R.id.new_outgoing_toolbar)
        product = findViewById(R.id.new_outgoing_product_edittext)
        productImage = findViewById(R.id.new_outgoing_product_imageview)
        productStorageArea = findViewById(R.id.new_outgoing_productstoragearea_edittext)
        storageAreaCode = findViewById(R.id.new_outgoing_storagearea_code_edittext)
        scanStorageArea = findViewById(R.id.new_outgoing_storagearea_scan_button)
        scanEan = findViewById(R.id.new_outgoing_ean_scan_button)
        ean = findViewById(R.id.new_outgoing_ean_edittext)
        date = findViewById(R.id.new_outgoing_date)
        time = findViewById(R.id.new_outgoing_time)
        quantityLayout = findViewById(R.id.new_outgoing_quantity_layout)
        quantity = findViewById(R.id.new_outgoing_quantity_edittext)
        quantityPlus = findViewById(R.id.new_outgoing_quantity_plus_button)
        quantityMinus = findViewById(R.id.new_outgoing_quantity_minus_button)
        customer = findViewById(R.id.new_outgoing_customer_edittext)
        note = findViewById(R.id.new_outgoing_note_edittext)
        stockContainer = findViewById(R.id.new_outgoing_stock_container)
        stock = findViewById(R.id.new_outgoing_stock_textview)
    }

    private fun initToolbar() {
        setSupportActionBar(toolbar)
    }

    /**
     * One listener class per widget kind dispatches on the view id. Removing each watcher before
     * adding it keeps it attached only once, even if this method ran a second time.
     */
    private fun setListeners() {
        product.setOnClickListener(EditTextClicked())
        productImage.setOnClickListener(ImageClicked())
        productStorageArea.setOnClickListener(EditTextClicked())
        customer.setOnClickListener(EditTextClicked())
        scanEan.setOnClickListener(ImageClicked())
        scanStorageArea.setOnClickListener(ImageClicked())
        ean.removeTextChangedListener(eanTextWatcher)
        ean.addTextChangedListener(eanTextWatcher)
        storageAreaCode.removeTextChangedListener(storageAreaCodeTextWatcher)
        storageAreaCode.addTextChangedListener(storageAreaCodeTextWatcher)
        quantity.addTextChangedListener(QuantityTextWatcher())
        // Input in the quantity field is filtered through QuantityInputFilter.
        quantity.filters = arrayOf<InputFilter>(QuantityInputFilter(this))
        quantityPlus.setOnClickListener(ButtonClicked())
        quantityMinus.setOnClickListener(ButtonClicked())
    }

    /**
     * Preselects the product given by the caller and, when it sits in exactly one storage area,
     * that placement too; with several placements the user picks one later.
     */
    private fun setProductFromIntent() {
        val product = DBProduct.querySingle(this, productIdFromIntent)

        if (product != null) {
            setProductValues(product)
            val productStorageAreas = ProductHelper.getProductStorageAreas(this, product)

            if (productStorageAreas.size == 1) {
                setProductStorageAreaValues(productStorageAreas[0])
            }
        }
    }

    /**
     * The product, placement and customer fields act as buttons that open the matching picker;
     * clicks on any other id are ignored.
     */
    private inner class EditTextClicked : View.OnClickListener {
        override fun onClick(view: View) {
            when (view.id) {
                R.id.new_outgoing_product_edittext -> launchProductListActivity()
                R.id.new_outgoing_productstoragearea_edittext -> launchProductStorageAreaActivity()
                R.id.new_outgoing_customer_edittext -> launchCustomerListActivity()
            }
        }
    }

    private inner class ImageClicked : View.OnClickListener {
        override fun onClick(view: View) {
            when (view.id) {
                R.id.new_outgoing_ean_scan_button -> launchScanner(ScanOrigin.EAN)
                R.id.new_outgoing_product_imageview -> launchProductImage()
                R.id.new_outgoing_storagearea_scan_button -> launchScanner(ScanOrigin.STORAGEAREA)
            }
        }
    }

    /**
     * The origin must be set before launching, since the result arrives later in onActivityResult
     * with no other hint of which scan button was used.
     */
    private fun launchScanner(origin: ScanOrigin) {
        currentScanOrigin = origin
        ScannerHelper.launchScanner(this)
    }

    private fun launchProductListActivity() {
        val intent = Intent(this, ProductListActivity::class.java)
        intent.putExtra("pickProduct", true)
        startActivityForResult(intent, INTENT_CHOOSE_PRODUCT)
    }

    /**
     * Opens the large image of the selected product; does nothing when no product is found for
     * transaction.product.
     */
    private fun launchProductImage() {
        val product = DBProduct.querySingle(this, transaction.product)

        if (product != null) {
            ProductHelper.openImageLarge(this, product)
        }
    }

    /**
     * Filters the placement picker by the selected product when one is set (id > 0); otherwise by
     * the storage area whose barcode is typed in. With neither, only an error toast is shown.
     */
    private fun launchProductStorageAreaActivity() {
        if (transaction.product > 0L) {
            launchProductStorageAreaActivity(DBProduct.querySingle(this, transaction.product))
        } else {
            if (storageAreaCode.text.toString().isNotEmpty()) {
                launchProductStorageAreaActivity(
                        DBStorageArea.querySingle(this, "barcode = ?", arrayOf(storageAreaCode.text.toString()), null)
                )
            } else {
                ToastHelper.showToastError(this, R.string.product_not_found)
            }
        }
    }

    /**
     * The extra is taken from transaction.product, not from the argument, so callers must have
     * stored the product in the transaction first; the argument only decides whether the picker
     * opens.
     */
    private fun launchProductStorageAreaActivity(product: Product?) {
        if (product != null) {
            val intent = Intent(this, ProductStorageListActivity::class.java)
            intent.putExtra("productId", transaction.product)
            intent.putExtra("pickProductStorage", true)
            startActivityForResult(intent, INTENT_CHOOSE_PRODUCTSTORAGE)
        } else {
            ToastHelper.showToastError(this, R.string.product_not_found)
        }
    }

    /**
     * Opens the placement picker restricted to one storage area, or shows an error toast when the
     * barcode matched no area.
     */
    private fun launchProductStorageAreaActivity(storageArea: StorageArea?) {
        if (storageArea != null) {
            val intent = Intent(this, ProductStorageListActivity::class.java)
            intent.putExtra("storageAreaId", storageArea.id)
            intent.putExtra("pickProductStorage", true)
            startActivityForResult(intent, INTENT_CHOOSE_PRODUCTSTORAGE)
        } else {
            ToastHelper.showToastError(this, R.string.storagearea_not_found)
        }
    }

    private fun launchCustomerListActivity() {
        val intent = Intent(this, CustomerListActivity::class.java)
        intent.putExtra("pickCustomer", true)
        startActivityForResult(intent, INTENT_CHOOSE_CUSTOMER)
    }

    /**
     * Resets the form to an empty entry with quantity 1. Clearing the EAN and storage-area code
     * fields with their watchers attached is harmless because both watchers return early on empty
     * text. setStockValues at the end updates the stock box for the fresh transaction.
     */
    private fun setDefaultValues() {
        transaction = Transaction()

        product.setText("")
        setProductPicture()
        productStorageArea.setText("")
        ean.setText("")
        ean.requestFocus()
        productStorageArea.setText("")
        storageAreaCode.setText("")
        dateTimePicker = DateTimePicker(this, date, time)
        quantityLayout.hint = getString(R.string.quantity)
        setQuantity(1f)
        customer.setText("")
        note.setText("")

        setStockValues()
    }

    private inner class ButtonClicked : View.OnClickListener {
        override fun onClick(view: View) {
            when (view.id) {
                R.id.new_outgoing_quantity_plus_button -> incQuantity()
                R.id.new_outgoing_quantity_minus_button -> decQuantity()
            }
        }
    }

    /**
     * Adds one to the parsed quantity, e.g. 2.5 becomes 3.5; text that getQuantity cannot parse
     * counts as 0, so it becomes 1. The stock colouring is then refreshed.
     */
    private fun incQuantity() {
        try {
            setQuantity(getQuantity() + 1f)
        } catch (e: NumberFormatException) {
            setQuantity(0f)
        }

        setStockValues()
    }

    /**
     * Subtracts one only when at least 1 is entered, so the value never drops below 0: 1.5 becomes
     * 0.5, while 0.5 stays unchanged.
     */
    private fun decQuantity() {
        try {
            if (getQuantity() >= 1f) {
                setQuantity(getQuantity() - 1)
            }
        } catch (e: NumberFormatException) {
            setQuantity(0f)
        }

        setStockValues()
    }

    /**
     * Shows the thumbnail of transaction.product, so transaction.product must be set before this
     * is called; with no thumbnail the view is set to GONE and takes no space.
     */
    private fun setProductPicture() {
        val imageThumb = ProductHelper.getImageThumb(this, DBProduct.querySingle(this, transaction.product))

        if (imageThumb != null) {
            productImage.setImageBitmap(imageThumb)
            productImage.visibility = View.VISIBLE
        } else {
            productImage.setImageBitmap(null)
            productImage.visibility = View.GONE
        }
    }

    /**
     * Writes the EAN field without triggering EANTextWatcher. The watcher calls setProductValues,
     * which calls this method, and it also clears the placement; if it stayed attached, setting
     * the EAN from code would undo a placement that was just chosen. Skipping setText when the
     * text is already equal avoids rewriting an unchanged field.
     */
    private fun setEanWithoutListener(code: String) {
        ean.removeTextChangedListener(eanTextWatcher)

        if (ean.text.toString() != code) {
            ean.setText(code)
        }

        ean.addTextChangedListener(eanTextWatcher)
    }

    /**
     * Same pattern for the storage-area code field. setProductStorageAreaValues fills this field,
     * and the attached watcher would otherwise start a new barcode lookup that can reset the
     * product.
     */
    private fun setStorageAreaCodeWithoutListener(code: String) {
        storageAreaCode.removeTextChangedListener(storageAreaCodeTextWatcher)

        if (storageAreaCode.text.toString() != code) {
            storageAreaCode.setText(code)
        }

        storageAreaCode.addTextChangedListener(storageAreaCodeTextWatcher)
    }

    /**
     * Results with unknown request codes are ignored.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        when (requestCode) {
            INTENT_CHOOSE_PRODUCT -> handleProductResult(resultCode, intent)
            INTENT_CHOOSE_PRODUCTSTORAGE -> handleProductStorageResult(resultCode, intent)
            INTENT_CHOOSE_CUSTOMER -> handleCustomerResult(resultCode, intent)
            INTENT_ADD_PRODUCT -> handleAddProductResult(resultCode, intent)
            IntentIntegrator.REQUEST_CODE -> handleScanResult(requestCode, resultCode, intent)
        }
    }

    /**
     * Cancelled or failed scans leave the form untouched; only RESULT_OK is parsed and routed by
     * currentScanOrigin.
     */
    private fun handleScanResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        if (resultCode == Activity.RESULT_OK) {
            val result = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent)

            if (currentScanOrigin == ScanOrigin.EAN) {
                handleScanEanResult(result)
            } else {
                handleScanStorageAreaResult(result)
            }
        }
    }

    /**
     * Shows the scanned EAN, selects the matching product and clears any earlier placement and
     * storage-area code. A found product with exactly one placement gets it selected; with any
     * other count the placement picker opens. An unknown EAN offers to create the product.
     * Exceptions are only printed, leaving whatever was already updated.
     */
    private fun handleScanEanResult(scanResult: IntentResult) {
        try {
            setEanWithoutListener(scanResult.contents)

            val product = DBProduct.querySingle(this, "ean_code = ?", arrayOf(scanResult.contents), null)
            setProductValues(product)
            setProductStorageAreaValues(null)
            setStorageAreaCodeWithoutListener("")

            if (product != null) {
                val productStorageAreas = ProductHelper.getProductStorageAreas(this, product)

                if (productStorageAreas.size == 1) {
                    setProductStorageAreaValues(productStorageAreas[0])
                } else {
                    launchProductStorageAreaActivity(product)
                }
            } else {
                showProductAddDialog(scanResult.contents)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * An unknown barcode clears product and placement but keeps the scanned code visible. With a
     * product already selected, its placement in the scanned area is used, or creating one is
     * offered. Without a product, an area holding exactly one placement fills both product and
     * placement; with zero or several the picker opens, filtered by area.
     */
    private fun handleScanStorageAreaResult(scanResult: IntentResult) {
        try {
            val area = DBStorageArea.querySingle(this, "barcode = ?", arrayOf(scanResult.contents), null)

            if (area == null) {
                setProductValues(null)
                setProductStorageAreaValues(null)
                setStorageAreaCodeWithoutListener(scanResult.contents)

                Dialogs.showError(this, getString(R.string.storagearea_not_found))
                return
            }

            setStorageAreaCodeWithoutListener(scanResult.contents)

            val product = DBProduct.querySingle(this, transaction.product)

            if (product != null) {
                val productStorageArea = ProductHelper.getProductStorageArea(this, product, area)

                if (productStorageArea != null) {
                    setProductValues(product)
                    setProductStorageAreaValues(productStorageArea)
                } else {
                    setProductValues(product)
                    setProductStorageAreaValues(null)

                    showProductStorageAreaAddDialog(product, area)
                }
            } else {
                val productStorageAreas = ProductHelper.getProductStorageAreas(this, area)
                if (productStorageAreas.size == 1) {
                    setProductValues(DBProduct.querySingle(this, productStorageAreas[0].productId))
                    setProductStorageAreaValues(productStorageAreas[0])
                } else {
                    launchProductStorageAreaActivity(area)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Runs after ProductEditActivity returns, whatever its result code, and looks the product up
     * by the EAN still in the field. If no product was saved under that EAN, product and placement
     * are cleared. A single placement is preselected, otherwise nothing is opened.
     */
    private fun handleAddProductResult(resultCode: Int, intent: Intent?) {
        val product = DBProduct.querySingle(this, "ean_code = ?", arrayOf(ean.text.toString()), null)
        setProductValues(product)
        setProductStorageAreaValues(null)
        setStorageAreaCodeWithoutListener("")

        if (product != null) {
            val productStorageAreas = ProductHelper.getProductStorageAreas(this, product)

            if (productStorageAreas.size == 1) {
                setProductStorageAreaValues(productStorageAreas[0])
            }
        }
    }

    /**
     * Handles barcodes typed by hand. An unknown barcode clears product, EAN and placement but
     * keeps the typed text, since clearing the placement does not touch this field. A single
     * placement in the area selects it together with its product; with several nothing happens,
     * unlike a scan, which opens the picker.
     */
    private inner class StorageAreaCodeTextWatcher : TextWatcher {
        override fun beforeTextChanged(charSequence: CharSequence, start: Int, count: Int, after: Int) {

        }

        override fun onTextChanged(charSequence: CharSequence, start: Int, count: Int, after: Int) {

        }

        override fun afterTextChanged(editable: Editable) {
            if (storageAreaCode.text.toString().isEmpty()) {
                return
            }

            val area = DBStorageArea.querySingle(this@NewOutgoingActivity, "barcode = ?", arrayOf(storageAreaCode.text.toString()), null)

            if (area == null) {
                setProductValues(null)
                setEanWithoutListener("")
                setProductStorageAreaValues(null)
                return
            }

            val productStorageAreas = ProductHelper.getProductStorageAreas(this@NewOutgoingActivity, area)
            if (productStorageAreas.size == 1) {
                setProductValues(DBProduct.querySingle(this@NewOutgoingActivity, productStorageAreas[0].productId))
                setProductStorageAreaValues(productStorageAreas[0])
            }
        }
    }

    private inner class QuantityTextWatcher : TextWatcher {
        override fun beforeTextChanged(charSequence: CharSequence, start: Int, count: Int, after: Int) {

        }

        override fun onTextChanged(charSequence: CharSequence, start: Int, count: Int, after: Int) {

        }

        /**
         * Any change to the quantity, typed or set from code, recolours the stock box against the
         * new amount.
         */
        override fun afterTextChanged(editable: Editable) {
            setStockValues()
        }
    }

    /**
     * Runs a product lookup on every edit, so while an EAN is only partly typed no product
     * matches, and product, placement and storage-area code are cleared until the full code is
     * entered. Unlike a scan, no picker or add dialog is shown here; a single placement is still
     * preselected.
     */
    private inner class EANTextWatcher : TextWatcher {
        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

        }

        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {

        }

        override fun afterTextChanged(s: Editable) {
            if (ean.text.toString().isEmpty()) {
                return
            }

            val product = DBProduct.querySingle(this@NewOutgoingActivity, "ean_code = ?", arrayOf(ean.text.toString()), null)
            setProductValues(product)
            setProductStorageAreaValues(null)

            if (product == null) {
                setStorageAreaCodeWithoutListener("")
            }

            if (product != null) {
                val productStorageAreas = ProductHelper.getProductStorageAreas(this@NewOutgoingActivity, product)
                if (productStorageAreas.size == 1) {
                    setProductStorageAreaValues(productStorageAreas[0])
                }
            }
        }
    }

    /**
     * Offers to place the product in the scanned storage area. On yes, a ProductStorageArea row is
     * inserted and its id is read from the last path segment of the returned uri (a uri ending in
     * /42 gives id 42), then it is selected. No does nothing.
     */
    private fun showProductStorageAreaAddDialog(product: Product, storageArea: StorageArea) {
        LovelyStandardDialog(this)
                .setTopColorRes(R.color.primary_dark)
                .setIcon(R.drawable.ic_queue_white)
                .setTitle(R.string.storagearea)
                .setMessage(R.string.productstoragearea_doesnt_exists_do_you_want_to_add_it)
                .setPositiveButton(android.R.string.yes) {
                    val area = ProductStorageArea()
                    area.productId = product.id
                    area.storageAreaId = storageArea.id

                    val uri = DBProductStorageArea.insert(this@NewOutgoingActivity, area)
                    area.id = uri.lastPathSegment!!.toLong()

                    setProductStorageAreaValues(area)
                    ToastHelper.showToastSuccess(this@NewOutgoingActivity, R.string.storagearea_added)
                }.setNegativeButton(android.R.string.no, null)
                .show()
    }

    /**
     * On yes, opens the product editor prefilled with the scanned EAN; the outcome is picked up by
     * handleAddProductResult using the EAN field.
     */
    private fun showProductAddDialog(ean: String) {
        LovelyStandardDialog(this)
                .setTopColorRes(R.color.primary_dark)
                .setIcon(R.drawable.ic_queue_white)
                .setTitle(R.string.product)
                .setMessage(R.string.product_doesnt_exists_do_you_want_to_add_this_product)
                .setPositiveButton(android.R.string.yes) {
                    val intent = Intent(this@NewOutgoingActivity, ProductEditActivity::class.java)
                    intent.putExtra("ean", ean)
                    startActivityForResult(intent, INTENT_ADD_PRODUCT)
                }.setNegativeButton(android.R.string.no, null)
                .show()
    }

    /**
     * Selects the product picked from the list. A single placement is preselected; otherwise the
     * old placement is cleared, and the placement picker then opens because
     * transaction.productStorageArea is 0.
     */
    private fun handleProductResult(resultCode: Int, intent: Intent?) {
        if (resultCode == Activity.RESULT_OK) {
            val product = DBProduct.querySingle(this, intent!!.getLongExtra("productId", 0))

            if (product != null) {
                setProductValues(product)

                val productStorageAreas = ProductHelper.getProductStorageAreas(this, product)
                if (productStorageAreas.size == 1) {
                    setProductStorageAreaValues(productStorageAreas[0])
                } else {
                    setProductStorageAreaValues(null)
                }

                if (transaction.productStorageArea <= 0) {
                    launchProductStorageAreaActivity(product)
                }
            }
        }
    }

    /**
     * Selects the picked placement and also sets its product, so product and placement always
     * belong together even if a different product was shown before.
     */
    private fun handleProductStorageResult(resultCode: Int, intent: Intent?) {
        if (resultCode == Activity.RESULT_OK) {
            val area = DBProductStorageArea.querySingle(this, intent!!.getLongExtra("productStorageId", 0))

            if (area != null) {
                setProductStorageAreaValues(area)
                setProductValues(DBProduct.querySingle(this, area.productId))
            }
        }
    }

    /**
     * Only a successful pick with an existing customer changes the selection; cancelling keeps the
     * previous customer.
     */
    private fun handleCustomerResult(resultCode: Int, intent: Intent?) {
        if (resultCode == Activity.RESULT_OK) {
            val customer = DBCustomer.querySingle(this, intent!!.getLongExtra("customerId", 0))

            if (customer != null) {
                setCustomerValues(customer)
            }
        }
    }

    /**
     * transaction.product is set before setProductPicture because the thumbnail is read from it.
     * The quantity hint gets the product's unit appended. When null, the EAN field is left as is,
     * so a typed, unknown EAN stays visible.
     */
    private fun setProductValues(product: Product?) {
        if (product != null) {
            transaction.product = product.id
            this.product.setText(product.title)
            setProductPicture()
            setEanWithoutListener(product.eanCode)

            quantityLayout.hint = getString(R.string.quantity) + " (" + product.unit + ")"
        } else {
            transaction.product = 0
            this.product.setText("")
            setProductPicture()
            quantityLayout.hint = getString(R.string.quantity)
        }
    }

    /**
     * Stores the placement, shows it as text and fills the storage-area code with the barcode of
     * its storage area, which must exist since the lookup result is dereferenced with !!. Clearing
     * leaves the storage-area code field untouched. Both paths refresh the stock box.
     */
    private fun setProductStorageAreaValues(productStorageArea: ProductStorageArea?) {
        if (productStorageArea != null) {
            transaction.productStorageArea = productStorageArea.id
            this.productStorageArea.setText(ProductHelper.getProductStorageAreaAsText(this, productStorageArea))

            setStorageAreaCodeWithoutListener(DBStorageArea.querySingle(this, productStorageArea.storageAreaId)!!.barcode)
        } else {
            transaction.productStorageArea = 0
            this.productStorageArea.setText("")
        }

        setStockValues()
    }

    /**
     * Shows the stock box only while a placement is selected, colouring it accent when the stock
     * there covers the entered quantity and light red otherwise, e.g. stock 5 with quantity 6
     * turns it red.
     */
    private fun setStockValues() {
        val area = DBProductStorageArea.querySingle(this, transaction.productStorageArea)

        stockContainer.visibility = if (area != null) View.VISIBLE else View.GONE
        if (area != null) {
            stock.text = ProductHelper.getProductStorageAreaStockAsText(this, area)

            if (ProductStockHelper.get(this, area) >= getQuantity()) {
                stockContainer.setBackgroundColor(ContextCompat.getColor(this, R.color.accent))
            } else {
                stockContainer.setBackgroundColor(ContextCompat.getColor(this, R.color.light_red))
            }
        }
    }

    /**
     * Displays the customer's address as lines joined with "\n".
     */
    private fun setCustomerValues(customer: Customer?) {
        if (customer != null) {
            transaction.customer = customer.id
            this.customer.setText(UtilsHelper.getAddress("\n", customer.companyName, customer.addressAddition, customer.street, customer.zipCode, customer.city, ""))
        } else {
            transaction.customer = 0
            this.customer.setText("")
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.activity_new_outgoing, menu)
        return true
    }

    /**
     * Only the save item has an action, but true is returned for every item.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.new_outgoing_optionsmenu_save) {
            save()
        }

        return true
    }

    /**
     * Save fills quantity, timestamp, note and the outgoing type into the transaction only after
     * validation, then inserts it. Stock is recalculated for the product so the new amount is
     * stored, and setDefaultValues replaces the transaction so the next entry cannot reuse its
     * ids.
     */
    private fun save() {
        val quantity = getQuantity()

        if (isValid(quantity)) {
            transaction.quantity = quantity
            transaction.timestamp = dateTimePicker.millis
            transaction.note = note.text.toString()
            // outgoing transaction
            transaction.type = Transaction.TRANSACTION_OUTGOING

            DBTransaction.insert(this, transaction)

            val product = DBProduct.querySingle(this, transaction.product)
            if (product != null) {
                ProductStockHelper.calculate(this, product)
            }

            ToastHelper.showToastSuccess(this, R.string.transaction_saved)

            setDefaultValues()
        }
    }

    /**
     * Checks run in order and stop at the first failure with an error dialog: a date and time
     * greater than 0, an existing product, an existing placement, an existing customer only when
     * one is chosen (id > 0), and a quantity above 0.
     */
    private fun isValid(quantity: Float): Boolean {
        if (dateTimePicker.millis <= 0) {
            Dialogs.showError(this, getString(R.string.date_must_have_a_format_like_this))
            return false
        }

        if (DBProduct.querySingle(this, transaction.product) == null) {
            Dialogs.showError(this, getString(R.string.no_product_with_the_given_ean_code_exists))
            return false
        }

        if (DBProductStorageArea.querySingle(this, transaction.productStorageArea) == null) {
            Dialogs.showError(this, getString(R.string.storagearea_not_found))
            return false
        }

        if (transaction.customer > 0) {
            if (DBCustomer.querySingle(this, transaction.customer) == null) {
                Dialogs.showError(this, getString(R.string.customer_with_the_given_number_doesnt_exists))
                return false
            }
        }

        if (quantity <= 0f) {
            Dialogs.showError(this, getString(R.string.quantity_must_be_bigger_than_0))
            return false
        }

        return true
    }

    /**
     * Text that FormatHelper cannot parse, including an empty field, gives 0 instead of an error,
     * which isValid then rejects.
     */
    fun getQuantity(): Float {
        var quantity = 0f

        try {
            quantity = FormatHelper.parseFloat(this.quantity.text.toString())
        } catch (e: ParseException) {
            // nothing to do here
        }

        return quantity
    }

    /**
     * Writing the formatted text triggers QuantityTextWatcher, which refreshes the stock
     * colouring.
     */
    private fun setQuantity(quantity: Float) {
        this.quantity.setText(FormatHelper.getFormattedQuantity(this, quantity))
    }
}
