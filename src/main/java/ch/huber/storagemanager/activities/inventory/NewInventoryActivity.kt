/*
 * Records an inventory count: the user picks a product and one of its storage-area links, enters a
 * quantity and saves it as an inventory Transaction. A selection can come from an EAN scan or
 * typed EAN, a storage-area barcode scan or typed barcode, or picker activities. Every path ends
 * in setProductValues and setProductStorageAreaValues, which write ids into the shared transaction
 * and refresh the form. Writes to the two code fields go through the WithoutListener helpers, so
 * the text watchers do not rerun lookups. Activity results are routed by request code, and scans
 * also by currentScanOrigin; saving inserts, recalculates stock, resets, and in fast mode restarts
 * the last selection path.
 */
package ch.huber.storagemanager.activities.inventory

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
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import ch.huber.storagemanager.R
import ch.huber.storagemanager.activities.products.edit.ProductEditActivity
import ch.huber.storagemanager.activities.products.list.ProductListActivity
import ch.huber.storagemanager.activities.productstorages.list.ProductStorageListActivity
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
import ch.huber.storagemanager.helper.tables.DBProduct
import ch.huber.storagemanager.helper.tables.DBProductStorageArea
import ch.huber.storagemanager.helper.tables.DBStorageArea
import ch.huber.storagemanager.helper.tables.DBTransaction
import ch.huber.storagemanager.helper.toasts.ToastHelper
import ch.huber.storagemanager.settings.Settings
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.google.zxing.integration.android.IntentIntegrator
import com.google.zxing.integration.android.IntentResult
import com.yarolegovich.lovelydialog.LovelyStandardDialog
import java.text.ParseException

/**
 * Screen that holds one Transaction at a time; the form fields mirror the product and
 * product-storage-area ids stored in it, and every lookup reads those ids back from the
 * transaction rather than from the text fields.
 */
class NewInventoryActivity : AppCompatActivity() {

    private lateinit var toolbar: Toolbar
    private lateinit var product: TextInputEditText
    private lateinit var productImage: ImageView
    private lateinit var productStorageArea: TextInputEditText
    private lateinit var storageAreaCode: TextInputEditText
    private lateinit var scanStorageArea: ImageView
    private lateinit var scanEan: ImageView
    private lateinit var ean: TextInputEditText
    private lateinit var quantityLayout: TextInputLayout
    private lateinit var quantity: TextInputEditText
    private lateinit var quantityPlus: Button
    private lateinit var quantityMinus: Button
    private lateinit var note: TextInputEditText
    private lateinit var stockContainer: LinearLayout
    private lateinit var stock: TextView
    private lateinit var fastMode: CheckBox
    /**
     * Assigned only in setDefaultValues, which onCreate calls last; any access before that throws.
     * After each successful save it is replaced with a fresh instance.
     */
    private lateinit var transaction: Transaction
    /**
     * Remembers how the last product was found (scan by EAN, scan by storage-area code, or list
     * pick). setDefaultValues leaves it alone, so it survives a save and tells fast mode which
     * path to restart.
     */
    private var previousSelectionMode: SelectionMode = SelectionMode.SCAN_EAN
    /**
     * Both scan buttons start the same scanner and share IntentIntegrator.REQUEST_CODE, so this
     * field is the only way handleScanResult knows whether the scanned text is an EAN or a
     * storage-area barcode.
     */
    private var currentScanOrigin: ScanOrigin = ScanOrigin.EAN
    /**
     * Single instances are kept so the same watcher object can be removed and re-added by the
     * WithoutListener helpers and by setListeners.
     */
    private val eanTextWatcher = EANTextWatcher()
    private val storageAreaCodeTextWatcher = StorageAreaCodeTextWatcher()

    /**
     * CHOOSE means the product came from ProductListActivity; typing into the EAN or storage-area
     * code field never changes the mode.
     */
    enum class SelectionMode {
        SCAN_EAN, SCAN_STORAGEAREA_CODE, CHOOSE
    }

    /**
     * Request codes that onActivityResult uses to tell the picker, add-product and scanner results
     * apart.
     */
    companion object {
        private const val INTENT_CHOOSE_PRODUCT = 1
        private const val INTENT_CHOOSE_PRODUCTSTORAGE = 2
        private const val INTENT_ADD_PRODUCT = 3
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_new_inventory)

        refViews()
        initToolbar()
        setListeners()

        // Runs after setListeners, so the watchers are already attached when the fields are
        // cleared; both watchers return early on empty text, so clearing starts no lookup.
        setDefaultValues()
    }

    private fun refViews() {
        toolbar = findViewById(R.id.new_inventory_toolbar)
        product = findViewById(R.id.new_inventory_product_edittext)
        productImage = findViewById(R.id.new_inventory_product_imageview)
        productStorageArea = findViewById(R.id.new_inventory_productstoragearea_edittext)
        storageAreaCode = findViewById(R.id.new_inventory_storagearea_code_edittext)
        scanStorageArea = findViewById(R.id.new_inventory_storagearea_scan)
        scanEan = findViewById(R.id.new_inventory_ean_scan)
        ean = findViewById(R.id.new_inventory_ean_edittext)
        quantityLayout = findViewById(R.id.new_inventory_quantity_layout)
        quantity = findViewById(R.id.new_inventory_quantity_edittext)
        quantityPlus = findViewById(R.id.new_inventory_quantity_plus_button)
        quantityMinus = findViewById(R.id.new_inventory_quantity_minus_button)
        note = findViewById(R.id.new_inventory_note_edittext)
        fastMode = findViewById(R.id.new_inventory_fast_mode_checkbox)
        stockContainer = findViewById(R.id.new_inventory_stock_container)
        stock = findViewById(R.id.new_inventory_stock_textview)
    }

    private fun initToolbar() {
        setSupportActionBar(toolbar)
    }

    /**
     * The three listener classes switch on view id, so one class serves several views.
     */
    private fun setListeners() {
        product.setOnClickListener(EditTextClicked())
        productImage.setOnClickListener(ImageClicked())
        productStorageArea.setOnClickListener(EditTextClicked())
        scanEan.setOnClickListener(ImageClicked())
        scanStorageArea.setOnClickListener(ImageClicked())
        // Removing before adding keeps each watcher registered once, even if this method runs
        // again.
        ean.removeTextChangedListener(eanTextWatcher)
        ean.addTextChangedListener(eanTextWatcher)
        storageAreaCode.removeTextChangedListener(storageAreaCodeTextWatcher)
        storageAreaCode.addTextChangedListener(storageAreaCodeTextWatcher)
        // Replaces any existing filters on the quantity field with the single QuantityInputFilter.
        quantity.filters = arrayOf<InputFilter>(QuantityInputFilter(this))
        quantityPlus.setOnClickListener(ButtonClicked())
        quantityMinus.setOnClickListener(ButtonClicked())
        fastMode.setOnCheckedChangeListener(CheckboxClicked())
    }

    /**
     * The origin must be stored before the scanner starts, because the result arrives later in
     * onActivityResult without it.
     */
    private fun launchScanner(origin: ScanOrigin) {
        currentScanOrigin = origin
        ScannerHelper.launchScanner(this)
    }

    /**
     * The pickProduct flag asks the list to return a chosen productId, which handleProductResult
     * reads.
     */
    private fun launchProductListActivity() {
        val intent = Intent(this, ProductListActivity::class.java)
        intent.putExtra("pickProduct", true)
        startActivityForResult(intent, INTENT_CHOOSE_PRODUCT)
    }

    /**
     * Does nothing when no product is selected or its id no longer resolves.
     */
    private fun launchProductImage() {
        DBProduct.querySingle(this, transaction.product)?.let {
            ProductHelper.openImageLarge(this, it)
        }
    }

    /**
     * Opened from the storage-area field. With a product selected, the picker lists that product's
     * storage areas. Otherwise a typed storage-area barcode lists the area's products. With
     * neither, the user only gets a "product not found" toast.
     */
    private fun launchProductStorageAreaActivity() {
        if (transaction.product > 0) {
            launchProductStorageAreaActivity(DBProduct.querySingle(this, transaction.product))
        } else {
            // The barcode lookup uses the raw field text, so it must match a stored barcode
            // exactly.
            if (!storageAreaCode.text.toString().isEmpty()) {
                launchProductStorageAreaActivity(DBStorageArea.querySingle(this, "barcode = ?", arrayOf(storageAreaCode.text.toString()), null))
            } else {
                ToastHelper.showToastError(this, R.string.product_not_found)
            }
        }
    }

    /**
     * Precondition: transaction.product must already hold this product's id, because the extra
     * below is read from the transaction, not from the parameter. The callers run
     * setProductValues(product) first.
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
     * The picker is filtered by storage-area id, so the result can be a link to any product stored
     * in that area.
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

    /**
     * Resets the form and transaction for the next count. It is public and is also called by save
     * after a successful insert.
     */
    fun setDefaultValues() {
        // The new transaction must exist before setProductPicture, which reads transaction.product
        // to decide whether to show an image.
        transaction = Transaction()
        product.setText("")
        setProductPicture()
        // The watcher is still attached here, but it returns at once on empty text, so no lookup
        // happens.
        ean.setText("")
        ean.requestFocus()
        productStorageArea.setText("")
        storageAreaCode.setText("")
        quantityLayout.hint = getString(R.string.quantity)
        setQuantity(0F)
        note.setText("")
        // The checkbox reflects the stored setting; if this changes its state, CheckboxClicked
        // writes the same value back to Settings.
        fastMode.isChecked = Settings.isInventoryFastMode(this)
        stockContainer.visibility = View.GONE
        stock.text = ""
    }

    /**
     * getQuantity returns -1 for unparsable text, so for example "abc" becomes -1 + 1 = 0 rather
     * than failing.
     */
    private fun incQuantity() {
        try {
            setQuantity(getQuantity() + 1F)
        } catch (e: NumberFormatException) {
            setQuantity(0F)
        }
    }

    /**
     * Only whole steps that keep the value at zero or above are taken. For example 2.5 becomes
     * 1.5, while 0.5 or an unparsable -1 stays unchanged.
     */
    private fun decQuantity() {
        try {
            if (getQuantity() >= 1F) {
                setQuantity(getQuantity() - 1)
            }
        } catch (e: NumberFormatException) {
            setQuantity(0F)
        }
    }

    /**
     * Shows the thumbnail of the product whose id is in transaction.product, and hides the view
     * when there is no thumbnail. Callers therefore update transaction.product before calling
     * this.
     */
    private fun setProductPicture() {
        val bitmapThumb = ProductHelper.getImageThumb(this, DBProduct.querySingle(this, transaction.product))
        if (bitmapThumb != null) {
            productImage.setImageBitmap(bitmapThumb)
            productImage.visibility = View.VISIBLE
        } else {
            productImage.setImageBitmap(null)
            productImage.visibility = View.GONE
        }
    }

    /**
     * Detaching the watcher around setText keeps programmatic writes from re-running the EAN
     * lookup, and with it setProductValues, which itself calls this method. The equality check
     * avoids resetting the text and cursor when nothing changes.
     */
    private fun setEanWithoutListener(code: String) {
        ean.removeTextChangedListener(eanTextWatcher)
        if (ean.text.toString() != code) {
            ean.setText(code)
        }
        ean.addTextChangedListener(eanTextWatcher)
    }

    /**
     * Same pattern as setEanWithoutListener, for the storage-area code field and its watcher;
     * setProductStorageAreaValues writes the barcode through here.
     */
    private fun setStorageAreaCodeWithoutListener(code: String) {
        storageAreaCode.removeTextChangedListener(storageAreaCodeTextWatcher)
        if (storageAreaCode.text.toString() != code) {
            storageAreaCode.setText(code)
        }
        storageAreaCode.addTextChangedListener(storageAreaCodeTextWatcher)
    }

    /**
     * Result codes are checked inside each handler; results with other request codes are ignored.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        when (requestCode) {
            INTENT_CHOOSE_PRODUCT -> {
                handleProductResult(resultCode, intent)
            }
            INTENT_CHOOSE_PRODUCTSTORAGE -> {
                handleProductStorageResult(resultCode, intent)
            }
            INTENT_ADD_PRODUCT -> {
                handleAddProductResult(resultCode)
            }
            IntentIntegrator.REQUEST_CODE -> {
                handleScanResult(requestCode, resultCode, intent)
            }
        }
    }

    /**
     * A cancelled scan (any result other than RESULT_OK) leaves the form unchanged.
     */
    private fun handleScanResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        if (resultCode == Activity.RESULT_OK) {
            val result = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent)
            // Every origin other than EAN is treated as a storage-area barcode.
            if (currentScanOrigin == ScanOrigin.EAN) {
                handleScanEanResult(result)
            } else {
                handleScanStorageAreaResult(result)
            }
        }
    }

    /**
     * Any exception during the lookup is printed and swallowed, so the form stays as far as the
     * steps below had updated it.
     */
    private fun handleScanEanResult(scanResult: IntentResult) {
        try {
            // The scanned code is written before the lookup, so the EAN field still holds it if no
            // product matches. handleAddProductResult later reads it back from that field.
            setEanWithoutListener(scanResult.contents)
            val product = DBProduct.querySingle(this, "ean_code = ?", arrayOf(scanResult.contents), null)
            setProductValues(product)
            // Any earlier storage-area choice is cleared because it may belong to another product.
            setProductStorageAreaValues(null)
            setStorageAreaCodeWithoutListener("")
            if (product != null) {
                this.previousSelectionMode = SelectionMode.SCAN_EAN
                val productStorageAreas = ProductHelper.getProductStorageAreas(this, product)
                if (productStorageAreas.size == 1) {
                    setProductStorageAreaValues(productStorageAreas[0])
                } else {
                    // Reached for zero or several links, for example 3 links, and the user picks
                    // one in ProductStorageListActivity. This relies on setProductValues above
                    // having stored product.id in the transaction.
                    launchProductStorageAreaActivity(product)
                }
            } else {
                // Unknown EAN: the user is offered to create a product with this code, and the
                // result comes back as INTENT_ADD_PRODUCT.
                showProductAddDialog(scanResult.contents)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * An already selected product is kept and checked against the scanned area. Without a product,
     * the area's own links decide: exactly one fills the form, otherwise a picker filtered by area
     * opens.
     */
    private fun handleScanStorageAreaResult(scanResult: IntentResult) {
        try {
            val storageArea = DBStorageArea.querySingle(this, "barcode = ?", arrayOf(scanResult.contents), null)
            // Unknown barcode: the selection is cleared but the scanned code stays visible next to
            // the error.
            if (storageArea == null) {
                setProductValues(null)
                setProductStorageAreaValues(null)
                setStorageAreaCodeWithoutListener(scanResult.contents)
                Dialogs.showError(this, getString(R.string.storagearea_not_found))
            } else {
                this.previousSelectionMode = SelectionMode.SCAN_STORAGEAREA_CODE
                setStorageAreaCodeWithoutListener(scanResult.contents)
                // Reads the product chosen before this scan from the transaction, which is what
                // lets the storage area be scanned second.
                val product = DBProduct.querySingle(this, transaction.product)
                if (product != null) {
                    val productStorageArea = ProductHelper.getProductStorageArea(this, product, storageArea)
                    if (productStorageArea != null) {
                        setProductValues(product)
                        setProductStorageAreaValues(productStorageArea)
                    } else {
                        setProductValues(product)
                        setProductStorageAreaValues(null)
                        showProductStorageAreaAddDialog(product, storageArea)
                    }
                } else {
                    // Example: an area holding one product link fills both product and storage
                    // area at once. With two or more links, or none, the user picks in the list.
                    val productStorageAreas = ProductHelper.getProductStorageAreas(this, storageArea)
                    if (productStorageAreas.size == 1) {
                        setProductValues(DBProduct.querySingle(this, productStorageAreas[0].productId))
                        setProductStorageAreaValues(productStorageAreas[0])
                    } else {
                        launchProductStorageAreaActivity(storageArea)
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Runs after ProductEditActivity returns. It finds the new product again by the EAN still in
     * the field, then applies the same auto-fill as a scan, except that no picker opens when the
     * link count is not exactly one.
     */
    private fun handleAddProductResult(resultCode: Int) {
        if (resultCode == Activity.RESULT_OK) {
            // The result intent is not read; the lookup depends on the EAN field still holding the
            // code passed to ProductEditActivity.
            val product = DBProduct.querySingle(this, "ean_code = ?", arrayOf(this.ean.text.toString()), null)
            setProductValues(product)
            setProductStorageAreaValues(null)
            setStorageAreaCodeWithoutListener("")
            if (product != null) {
                this.previousSelectionMode = SelectionMode.SCAN_EAN
                val productStorageAreas = ProductHelper.getProductStorageAreas(this, product)
                if (productStorageAreas.size == 1) {
                    setProductStorageAreaValues(productStorageAreas[0])
                }
            }
        }
    }

    /**
     * Offers to create the missing link between the selected product and the scanned storage area;
     * choosing no leaves the storage area empty.
     */
    private fun showProductStorageAreaAddDialog(product: Product, storageArea: StorageArea) {
        LovelyStandardDialog(this)
                .setTopColorRes(R.color.primary_dark)
                .setIcon(R.drawable.ic_queue_white)
                .setTitle(R.string.storagearea)
                .setMessage(R.string.productstoragearea_doesnt_exists_do_you_want_to_add_it)
                .setPositiveButton(android.R.string.yes, object : View.OnClickListener {
                    override fun onClick(view: View) {
                        val newProductStorageArea = ProductStorageArea()
                        newProductStorageArea.productId = product.id
                        newProductStorageArea.storageAreaId = storageArea.id
                        val uri = DBProductStorageArea.insert(this@NewInventoryActivity, newProductStorageArea)
                        // The new row id is taken from the last path segment of the insert Uri; a
                        // Uri without a path segment throws here.
                        newProductStorageArea.id = uri.lastPathSegment!!.toLong()
                        setProductStorageAreaValues(newProductStorageArea)
                        ToastHelper.showToastSuccess(this@NewInventoryActivity, R.string.storagearea_added)
                    }
                })
                .setNegativeButton(android.R.string.no, null)
                .show()
    }

    /**
     * The scanned EAN goes to ProductEditActivity as an extra so the new product starts with that
     * code.
     */
    private fun showProductAddDialog(ean: String) {
        LovelyStandardDialog(this)
                .setTopColorRes(R.color.primary_dark)
                .setIcon(R.drawable.ic_queue_white)
                .setTitle(R.string.product)
                .setMessage(R.string.product_doesnt_exists_do_you_want_to_add_this_product)
                .setPositiveButton(android.R.string.yes, object : View.OnClickListener {
                    override fun onClick(view: View) {
                        val intent = Intent(this@NewInventoryActivity, ProductEditActivity::class.java)
                        intent.putExtra("ean", ean)
                        startActivityForResult(intent, INTENT_ADD_PRODUCT)
                    }
                })
                .setNegativeButton(android.R.string.no, null)
                .show()
    }

    /**
     * A missing intent or extra falls back to id 0, and the form is left unchanged if no product
     * matches that id.
     */
    private fun handleProductResult(resultCode: Int, intent: Intent?) {
        if (resultCode == Activity.RESULT_OK) {
            val product = DBProduct.querySingle(this, intent?.getLongExtra("productId", 0L) ?: 0L)
            if (product != null) {
                setProductValues(product)
                this.previousSelectionMode = SelectionMode.CHOOSE
                val productStorageAreas = ProductHelper.getProductStorageAreas(this, product)
                if (productStorageAreas.size == 1) {
                    setProductStorageAreaValues(productStorageAreas[0])
                } else {
                    setProductStorageAreaValues(null)
                }
                // The storage-area id is zero unless exactly one link was found above. In that
                // case the user picks the storage area right away, for example for a product with
                // 2 links.
                if (transaction.productStorageArea <= 0) launchProductStorageAreaActivity(product)
            }
        }
    }

    /**
     * The storage area is set before the product; setProductValues then writes the product's EAN,
     * and the storage-area barcode has already been written without the watchers firing.
     */
    private fun handleProductStorageResult(resultCode: Int, intent: Intent?) {
        if (resultCode == Activity.RESULT_OK) {
            val productStorage = DBProductStorageArea.querySingle(this, intent?.getLongExtra("productStorageId", 0L) ?: 0L)
            if (productStorage != null) {
                setProductStorageAreaValues(productStorage)
                setProductValues(DBProduct.querySingle(this, productStorage.productId))
            }
        }
    }

    /**
     * Central setter for the product side. It updates the transaction id first, because
     * setProductPicture reads it.
     */
    private fun setProductValues(product: Product?) {
        if (product != null) {
            transaction.product = product.id
            this.product.setText(product.title)
            setProductPicture()
            // The EAN is written without the watcher, so this call cannot re-enter EANTextWatcher
            // and loop.
            setEanWithoutListener(product.eanCode)
            // The unit is appended to the hint, for example "Quantity (kg)" for a product whose
            // unit is kg.
            quantityLayout.hint = getString(R.string.quantity) + " (" + product.unit + ")"
        } else {
            transaction.product = 0
            this.product.setText("")
            setProductPicture()
            quantityLayout.hint = getString(R.string.quantity)
        }
    }

    /**
     * Central setter for the storage side. It stores the link id, shows its text and stock, and
     * mirrors the area's barcode into the code field.
     */
    private fun setProductStorageAreaValues(productStorageArea: ProductStorageArea?) {
        if (productStorageArea != null) {
            transaction.productStorageArea = productStorageArea.id
            this.productStorageArea.setText(ProductHelper.getProductStorageAreaAsText(this, productStorageArea))
            stockContainer.visibility = View.VISIBLE
            stock.text = ProductHelper.getProductStorageAreaStockAsText(this, productStorageArea)
            // The barcode is written without the watcher, so StorageAreaCodeTextWatcher does not
            // run its lookup again.
            setStorageAreaCodeWithoutListener(DBStorageArea.querySingle(this, productStorageArea.storageAreaId).barcode)
        } else {
            // Clearing leaves the storage-area code field as it is; callers that need it empty
            // clear it themselves.
            transaction.productStorageArea = 0
            this.productStorageArea.setText("")
            stockContainer.visibility = View.GONE
            stock.text = ""
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.activity_new_inventory, menu)
        return true
    }

    /**
     * Every item id, including unhandled ones, is reported as handled by returning true.
     */
    override fun onOptionsItemSelected(item: MenuItem) = when (item.itemId) {
        R.id.new_inventory_optionsmenu_save -> {
            // The warning fires only for exactly 0. Unparsable text gives -1, which skips the
            // warning and is rejected in isValid instead.
            if (Settings.isInventoryZeroValueWarning(this) && (getQuantity() == 0f)) {
                showZeroValueWarningDialog()
            } else {
                save()
            }
            true
        }
        else -> true
    }

    /**
     * The transaction is filled and inserted only after validation. On failure isValid has already
     * shown the error and the form keeps its state.
     */
    private fun save(): Boolean {
        val quantity = getQuantity()
        if (isValid(quantity)) {
            transaction.quantity = quantity
            transaction.timestamp = System.currentTimeMillis()
            transaction.note = note.text.toString()
            transaction.type = Transaction.TRANSACTION_INVENTORY
            DBTransaction.insert(this, transaction)
            DBProduct.querySingle(this, transaction.product)?.let {
                // Recalculates the stored stock of the counted product after the new inventory
                // transaction is inserted.
                ProductStockHelper.calculate(this, it)
            }
            ToastHelper.showToastSuccess(this, R.string.inventory_saved)
            // Resetting replaces the transaction with a new one, so the next save cannot insert
            // the same instance again.
            setDefaultValues()
            // Fast mode is read from Settings, which the checkbox keeps in sync. It restarts the
            // path recorded in previousSelectionMode; for example, after an EAN scan the scanner
            // opens again for the next item.
            if (Settings.isInventoryFastMode(this)) when (previousSelectionMode) {
                SelectionMode.SCAN_EAN -> {
                    launchScanner(ScanOrigin.EAN)
                }
                SelectionMode.SCAN_STORAGEAREA_CODE -> {
                    launchScanner(ScanOrigin.STORAGEAREA)
                }
                SelectionMode.CHOOSE -> {
                    launchProductListActivity()
                }
            }
        }
        return true
    }

    /**
     * Checks run in order and the first failure shows its error: the product id must resolve, then
     * the product-storage-area id, then the quantity must not be negative.
     */
    private fun isValid(quantity: Float): Boolean {
        if (DBProduct.querySingle(this, transaction.product) == null) {
            Dialogs.showError(this, getString(R.string.no_product_with_the_given_ean_code_exists))
        } else if (DBProductStorageArea.querySingle(this, transaction.productStorageArea) == null) {
            Dialogs.showError(this, getString(R.string.storagearea_not_found))
        } else if (quantity < 0) {
            Dialogs.showError(this, getString(R.string.quantity_cant_be_empty))
        } else {
            return true
        }
        return false
    }

    /**
     * On confirming, save runs its normal validation, so a zero count can still be rejected there
     * for a missing product or storage area.
     */
    private fun showZeroValueWarningDialog() {
        LovelyStandardDialog(this)
                .setTopColorRes(R.color.primary_dark)
                .setIcon(R.drawable.ic_warning_white)
                .setTitle(R.string.save)
                .setMessage(R.string.zero_value_warning)
                .setPositiveButton(R.string.yes, object : View.OnClickListener {
                    override fun onClick(view: View) {
                        save()
                    }
                })
                .setNegativeButton(R.string.no, null)
                .show()
    }

    /**
     * Returns -1 when FormatHelper cannot parse the text. Callers treat negative values as no
     * valid quantity.
     */
    fun getQuantity(): Float {
        var q = -1F
        try {
            q = FormatHelper.parseFloat(quantity.text.toString())
        } catch (e: ParseException) {
            // unparsable input keeps -1
        }
        return q
    }

    /**
     * The value is shown in the format from FormatHelper, so later parsing goes through the same
     * helper.
     */
    private fun setQuantity(quantity: Float) {
        this.quantity.setText(FormatHelper.getFormattedQuantity(this, quantity))
    }

    /**
     * Set by launchScanner and read when the scan result returns.
     */
    private enum class ScanOrigin {
        EAN, STORAGEAREA
    }

    /**
     * Both fields open pickers instead of accepting typed text.
     */
    private inner class EditTextClicked : View.OnClickListener {

        override fun onClick(view: View) {
            when (view.id) {
                R.id.new_inventory_product_edittext -> {
                    launchProductListActivity()
                }
                R.id.new_inventory_productstoragearea_edittext -> {
                    launchProductStorageAreaActivity()
                }
            }
        }
    }

    /**
     * Steps of one unit; see incQuantity and decQuantity for how unparsable text is handled.
     */
    private inner class ButtonClicked : View.OnClickListener {

        override fun onClick(view: View) {
            when (view.id) {
                R.id.new_inventory_quantity_minus_button -> {
                    decQuantity()
                }
                R.id.new_inventory_quantity_plus_button -> {
                    incQuantity()
                }
            }
        }
    }

    /**
     * The image view opens the large product image; the two scan icons start the scanner with
     * their own origin.
     */
    private inner class ImageClicked : View.OnClickListener {

        override fun onClick(view: View) {
            when (view.id) {
                R.id.new_inventory_ean_scan -> {
                    launchScanner(ScanOrigin.EAN)
                }
                R.id.new_inventory_product_imageview -> {
                    launchProductImage()
                }
                R.id.new_inventory_storagearea_scan -> {
                    launchScanner(ScanOrigin.STORAGEAREA)
                }
            }
        }
    }

    /**
     * Saves the checkbox state straight to Settings, which save reads to decide whether to restart
     * a selection path.
     */
    private inner class CheckboxClicked : CompoundButton.OnCheckedChangeListener {

        override fun onCheckedChanged(compoundButton: CompoundButton, isEnabled: Boolean) {
            when (compoundButton.id) {
                R.id.new_inventory_fast_mode_checkbox -> {
                    Settings.setInventoryFastMode(this@NewInventoryActivity, isEnabled)
                }
            }
        }
    }

    /**
     * Runs a product lookup after every change to the EAN field that the user makes; programmatic
     * writes use setEanWithoutListener to avoid it.
     */
    private inner class EANTextWatcher : TextWatcher {

        override fun beforeTextChanged(
            s: CharSequence,
            start: Int,
            count: Int,
            after: Int
        ) {

        }

        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {

        }

        override fun afterTextChanged(s: Editable) {
            // Empty text returns before any lookup, so clearing the field keeps the current
            // selection.
            if (ean.text.toString().isEmpty()) {
                return
            }
            val product = DBProduct.querySingle(this@NewInventoryActivity, "ean_code = ?", arrayOf(ean.text.toString()), null)
            setProductValues(product)
            setProductStorageAreaValues(null)
            // Without a matching product the storage-area code is cleared, since the old code may
            // belong to another product.
            if (product == null) {
                setStorageAreaCodeWithoutListener("")
            }
            // Unlike a scan, several links do not open the picker here, because a partly typed EAN
            // would open it on each keystroke; the storage area stays empty until chosen.
            if (product != null) {
                val productStorageAreas = ProductHelper.getProductStorageAreas(this@NewInventoryActivity, product)
                if (productStorageAreas.size == 1) {
                    setProductStorageAreaValues(productStorageAreas[0])
                }
            }
        }
    }

    /**
     * Counterpart of EANTextWatcher for typed storage-area barcodes; programmatic writes use
     * setStorageAreaCodeWithoutListener to avoid it.
     */
    private inner class StorageAreaCodeTextWatcher : TextWatcher {

        override fun beforeTextChanged(
            charSequence: CharSequence,
            start: Int,
            count: Int,
            after: Int
        ) {

        }

        override fun onTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int) {

        }

        /**
         * Empty text does nothing, so clearing the field keeps product and storage area.
         */
        override fun afterTextChanged(editable: Editable) {
            if (!storageAreaCode.text.toString().isEmpty()) {
                val storageArea = DBStorageArea.querySingle(
                    this@NewInventoryActivity,
                    "barcode = ?",
                    arrayOf(storageAreaCode.text.toString()),
                    null
                )
                // Unknown barcode clears product, EAN and storage area, while the typed barcode
                // stays in the field.
                if (storageArea == null) {
                    setProductValues(null)
                    setEanWithoutListener("")
                    setProductStorageAreaValues(null)
                } else {
                    val productStorageAreas = ProductHelper.getProductStorageAreas(
                        this@NewInventoryActivity,
                        storageArea
                    )
                    // Only exactly one link fills the form. With none or several, the form is left
                    // as it was and no picker opens.
                    if (productStorageAreas.size == 1) {
                        setProductValues(
                            DBProduct.querySingle(
                                this@NewInventoryActivity,
                                productStorageAreas[0].productId
                            )
                        )
                        setProductStorageAreaValues(productStorageAreas[0])
                    }
                }
            }
        }
    }
}
