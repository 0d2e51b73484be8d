/*
 * Records a stock transfer of one product from one product storage area to another, as a pair of
 * transactions: one outgoing, one incoming. The product, the source area and the target area can
 * each be filled in several ways: typing an EAN or an area barcode, scanning one, or picking from
 * a list activity. Each path ends in the same setter helpers, which keep the form fields and the
 * two Transaction objects in sync. Text watchers react to typed codes, and the "WithoutListener"
 * helpers change those fields without firing the watchers again. Saving checks the form, inserts
 * both transactions, recalculates the product's stock and resets the form.
 */
package ch.huber.storagemanager.activities.transfer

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
import ch.huber.storagemanager.helper.views.DateTimePicker
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.google.zxing.integration.android.IntentIntegrator
import com.google.zxing.integration.android.IntentResult
import com.yarolegovich.lovelydialog.LovelyStandardDialog
import java.text.ParseException

/**
 * Screen state lives in two places: the views, and the transactionOut/transactionIn pair. Each
 * setter below updates both, so they must be used instead of writing to either one alone.
 */
class NewTransferActivity : AppCompatActivity() {
    /**
     * Recreated on every reset. It reads and writes the date and time fields, and its millis value
     * becomes the timestamp of both transactions.
     */
    private lateinit var dateTimePicker: DateTimePicker
    /**
     * Set just before the scanner starts and read when its result comes back, because the scan
     * result only carries the scanned text. It cannot tell which field asked for it.
     */
    private var currentScanOrigin: ScanOrigin = ScanOrigin.EAN
    private lateinit var toolbar: Toolbar
    private lateinit var product: TextInputEditText
    private lateinit var productImage: ImageView
    private lateinit var productStorageAreaFrom: TextInputEditText
    private lateinit var storageAreaCodeFrom: TextInputEditText
    private lateinit var productStorageAreaTo: TextInputEditText
    private lateinit var storageAreaCodeTo: TextInputEditText
    private lateinit var scanStorageAreaFrom: ImageView
    private lateinit var scanStorageAreaTo: ImageView
    private lateinit var scanEan: ImageView
    private lateinit var ean: TextInputEditText
    private lateinit var time: TextInputEditText
    private lateinit var date: TextInputEditText
    private lateinit var quantity: TextInputEditText
    private lateinit var quantityLayout: TextInputLayout
    private lateinit var quantityPlus: Button
    private lateinit var quantityMinus: Button
    private lateinit var note: TextInputEditText
    private lateinit var stock: TextView
    private lateinit var stockContainer: LinearLayout
    /**
     * Records the removal from the source area. Its product and productStorageArea ids are the
     * selection state of the "from" side; 0 means nothing is selected.
     */
    private lateinit var transactionOut: Transaction
    /**
     * Records the addition to the target area. Its product id always equals transactionOut's,
     * because setProductValues is the only place either is set.
     */
    private lateinit var transactionIn: Transaction

    /**
     * One instance per field, kept as fields so that the same object can be removed and re-added.
     * Without that, setListeners and the WithoutListener helpers would stack duplicate watchers.
     */
    private val eanTextWatcher: EANTextWatcher = EANTextWatcher()
    private val storageAreaCodeFromTextWatcher: StorageAreaCodeFromTextWatcher = StorageAreaCodeFromTextWatcher()
    private val storageAreaCodeToTextWatcher: StorageAreaCodeToTextWatcher = StorageAreaCodeToTextWatcher()


    /**
     * Request codes for startActivityForResult. They must differ from each other and from the
     * scanner's request code, because onActivityResult picks the handler by this value alone.
     */
    companion object {
        private const val INTENT_CHOOSE_PRODUCT = 1
        private const val INTENT_CHOOSE_PRODUCTSTORAGE_FROM = 2
        private const val INTENT_CHOOSE_PRODUCTSTORAGE_TO = 3
        private const val INTENT_ADD_PRODUCT = 4
    }

    /**
     * Names the field a scan was started for; the scan result handler branches on it.
     */
    private enum class ScanOrigin {
        EAN, STORAGEAREA_FROM, STORAGEAREA_TO
    }

    /**
     * Order matters: the views are lateinit and must be bound first. Listeners are attached before
     * setDefaultValues, whose setText("") calls reach the watchers; those return at once on empty
     * text.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_new_transfer)

        // Every later step touches these lateinit view fields, so binding must happen before
        // anything else.
        refViews()
        initToolbar()
        setListeners()
        // Creates the two Transaction objects. setProductPicture and the other helpers read them,
        // so nothing may use them before this call.
        setDefaultValues()

    }

    /**
     * Binds every view used by the activity. Any field left out here would throw on first access,
     * because the fields are lateinit.
     */
    private fun refViews() {
        toolbar = findViewById(R.id.new_transfer_toolbar)

        product = findViewById(R.id.new_transfer_product_edittext)
        productImage = findViewById(R.id.new_transfer_product_imageview)

        productStorageAreaFrom = findViewById(R.id.new_transfer_productstoragearea_from_edittext)
        storageAreaCodeFrom = findViewById(R.id.new_transfer_storagearea_from_code_edittext)
        scanStorageAreaFrom = findViewById(R.id.new_transfer_storagearea_from_scan_button)

        productStorageAreaTo = findViewById(R.id.new_transfer_productstoragearea_to_edittext)
        storageAreaCodeTo = findViewById(R.id.new_transfer_storagearea_to_code_edittext)
        scanStorageAreaTo = findViewById(R.id.new_transfer_storagearea_to_scan_button)

        scanEan = findViewById(R.id.new_transfer_ean_scan_button)
        ean = findViewById(R.id.new_transfer_ean_edittext)

        date = findViewById(R.id.new_transfer_date)
        time = findViewById(R.id.new_transfer_time)

        quantityLayout = findViewById(R.id.new_transfer_quantity_layout)
        quantity = findViewById(R.id.new_transfer_quantity_edittext)
        quantityPlus = findViewById(R.id.new_transfer_quantity_plus_button)
        quantityMinus = findViewById(R.id.new_transfer_quantity_minus_button)

        note = findViewById(R.id.new_transfer_note_edittext)
        stockContainer = findViewById(R.id.new_transfer_stock_container)
        stock = findViewById(R.id.new_transfer_stock_textview)
    }

    private fun initToolbar() {
        setSupportActionBar(toolbar)
    }

    /**
     * Product and area text fields open pickers when clicked. The image views start scanners or
     * the large picture. The three code fields react to typing through their watchers.
     */
    private fun setListeners() {
        product.setOnClickListener(EditTextClicked())
        productImage.setOnClickListener(ImageClicked())
        productStorageAreaFrom.setOnClickListener(EditTextClicked())
        scanStorageAreaFrom.setOnClickListener(ImageClicked())
        productStorageAreaTo.setOnClickListener(EditTextClicked())
        scanStorageAreaTo.setOnClickListener(ImageClicked())
        scanEan.setOnClickListener(ImageClicked())

        // Removing before adding keeps a single watcher registered, even if this method runs more
        // than once.
        ean.removeTextChangedListener(eanTextWatcher)
        ean.addTextChangedListener(eanTextWatcher)

        storageAreaCodeFrom.removeTextChangedListener(storageAreaCodeFromTextWatcher)
        storageAreaCodeFrom.addTextChangedListener(storageAreaCodeFromTextWatcher)

        storageAreaCodeTo.removeTextChangedListener(storageAreaCodeToTextWatcher)
        storageAreaCodeTo.addTextChangedListener(storageAreaCodeToTextWatcher)

        // Replaces any filters from the layout with QuantityInputFilter alone.
        quantity.filters = arrayOf<InputFilter>(QuantityInputFilter(this))
        quantityPlus.setOnClickListener(ButtonClicked())
        quantityMinus.setOnClickListener(ButtonClicked())
    }

    /**
     * Routes clicks on the three read-only selection fields to their picker activities.
     */
    private inner class EditTextClicked : View.OnClickListener {
        override fun onClick(view: View) {
            when (view.id) {
                R.id.new_transfer_product_edittext -> launchProductListActivity()
                R.id.new_transfer_productstoragearea_from_edittext -> launchProductStorageAreaFromActivity()
                R.id.new_transfer_productstoragearea_to_edittext -> launchProductStorageAreaToActivity()
            }
        }

    }

    /**
     * Steps the quantity up or down by one.
     */
    private inner class ButtonClicked : View.OnClickListener {

        override fun onClick(view: View) {
            when (view.id) {
                R.id.new_transfer_quantity_plus_button -> {
                    this@NewTransferActivity.incQuantity()
                }
                R.id.new_transfer_quantity_minus_button -> {
                    this@NewTransferActivity.decQuantity()
                }
            }
        }
    }

    /**
     * Handles the product thumbnail and the three scan buttons. Each scan button records which
     * field the scan is for before the scanner starts.
     */
    private inner class ImageClicked : View.OnClickListener {

        override fun onClick(view: View) {
            when (view.id) {
                R.id.new_transfer_product_imageview -> {
                    this@NewTransferActivity.launchProductImage()
                }

                R.id.new_transfer_ean_scan_button -> {
                    this@NewTransferActivity.launchScanner(ScanOrigin.EAN)
                }

                R.id.new_transfer_storagearea_from_scan_button -> {
                    this@NewTransferActivity.launchScanner(ScanOrigin.STORAGEAREA_FROM)
                }

                R.id.new_transfer_storagearea_to_scan_button -> {
                    this@NewTransferActivity.launchScanner(ScanOrigin.STORAGEAREA_TO)
                }

            }
        }
    }

    /**
     * Looks up the product on every edit of the EAN field. Each keystroke that gives an exact
     * ean_code match selects that product.
     */
    private inner class EANTextWatcher : TextWatcher {
        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
        }

        /**
         * Any change to the EAN resets both area selections and both area codes, because they may
         * belong to the previous product.
         */
        override fun afterTextChanged(s: Editable) {
            // An empty field is ignored, so clearing it through setDefaultValues does not wipe the
            // form.
            if (ean.text.toString().length == 0) {
                return
            }

            val product = DBProduct.querySingle(this@NewTransferActivity, "ean_code = ?", arrayOf(ean.text.toString()), null)
            // With no match this clears the product, but leaves the typed EAN in place; only the
            // product fields are reset in that branch.
            setProductValues(product)
            setProductStorageAreaFromValues(null)
            setProductStorageAreaToValues(null)
            setStorageAreaCodeFromWithoutListener("")
            setStorageAreaCodeToWithoutListener("")

            // A product with exactly one storage area gets it selected as the source, with the
            // target left empty. With zero or several areas, the user has to pick one.
            if (product != null) {
                val productStorageAreas = ProductHelper.getProductStorageAreas(this@NewTransferActivity, product)
                if (productStorageAreas.size == 1) {
                    setProductStorageAreaFromValues(productStorageAreas[0])
                    setProductStorageAreaToValues(null)
                }
            }
        }
    }

    /**
     * Typing a source barcode fills in the product and source area when the barcode points to an
     * area that holds exactly one product.
     */
    private inner class StorageAreaCodeFromTextWatcher : TextWatcher {
        override fun beforeTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {}

        override fun onTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {}

        /**
         * Lookup is by exact barcode match on each change; a partly typed code simply finds
         * nothing.
         */
        override fun afterTextChanged(editable: Editable) {
            if (storageAreaCodeFrom.text.toString().length == 0) {
                return
            }

            val area =
                DBStorageArea.querySingle(this@NewTransferActivity, "barcode = ?", arrayOf(storageAreaCodeFrom.text.toString()), null)

            // An unknown code clears everything except the typed code itself, so the user can keep
            // typing.
            if (area == null) {
                setProductValues(null)
                setEanWithoutListener("")
                setProductStorageAreaFromValues(null)
                setProductStorageAreaToValues(null)
                setStorageAreaCodeToWithoutListener("")
                return
            }

            // Lists the product links of the area found. Only a single link is decided
            // automatically; with 0 or several links, the form stays as it was.
            val productStorageAreas = ProductHelper.getProductStorageAreas(this@NewTransferActivity, area)

            // Example: area "A1" holds only product 7. Product 7 is then selected, its link
            // becomes the source, and the target is cleared because it may belong to another
            // product.
            if (productStorageAreas.size == 1) {
                val productId = productStorageAreas[0].productId
                val product = DBProduct.querySingle(this@NewTransferActivity, productId)
                setProductValues(product)
                setProductStorageAreaFromValues(productStorageAreas[0])
                setProductStorageAreaToValues(null)
                setStorageAreaCodeToWithoutListener("")
            }
        }
    }

    /**
     * Mirror of the source watcher for the target barcode, filling in the target side instead.
     */
    private inner class StorageAreaCodeToTextWatcher : TextWatcher {
        override fun beforeTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {}

        override fun onTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {}

        override fun afterTextChanged(editable: Editable) {

            if (storageAreaCodeTo.text.toString().length == 0) {
                return
            }

            val area =
                DBStorageArea.querySingle(this@NewTransferActivity, "barcode = ?", arrayOf(storageAreaCodeTo.text.toString()), null)

            // An unknown target code clears the product, the EAN, both areas and the source code,
            // but keeps the typed target code.
            if (area == null) {
                setProductValues(null)
                setEanWithoutListener("")
                setProductStorageAreaFromValues(null)
                setStorageAreaCodeFromWithoutListener("")
                setProductStorageAreaToValues(null)
                return
            }

            val productStorageAreas = ProductHelper.getProductStorageAreas(this@NewTransferActivity, area)

            // With exactly one product in the area, that product and link become the target, and
            // the source side is cleared.
            if (productStorageAreas.size == 1) {
                val productId = productStorageAreas[0].productId
                val product = DBProduct.querySingle(this@NewTransferActivity, productId)
                setProductValues(product)
                setProductStorageAreaFromValues(null)
                setStorageAreaCodeFromWithoutListener("")
                setProductStorageAreaToValues(productStorageAreas[0])
            }
        }
    }

    /**
     * The origin must be stored before the scanner starts; handleScanResult reads it when the
     * result arrives.
     */
    private fun launchScanner(origin: ScanOrigin) {
        currentScanOrigin = origin
        ScannerHelper.launchScanner(this)
    }

    /**
     * The list activity is asked to act as a picker; its choice comes back through
     * handleProductResult.
     */
    private fun launchProductListActivity() {
        val intent = Intent(this, ProductListActivity::class.java)
        intent.putExtra("pickProduct", true)
        startActivityForResult(intent, INTENT_CHOOSE_PRODUCT)
    }

    /**
     * Opens only when transactionOut's product id finds a product row.
     */
    private fun launchProductImage() {
        val product = DBProduct.querySingle(this, transactionOut.product)
        if (product != null) {
            ProductHelper.openImageLarge(this, product)
        }
    }

    /**
     * The source picker is filtered by the selected product if there is one. If not, it is
     * filtered by the storage area of the typed source code. If neither is set, an error toast is
     * shown.
     */
    private fun launchProductStorageAreaFromActivity() {
        if (transactionOut.product > 0) {
            launchProductStorageAreaFromActivity(DBProduct.querySingle(this, transactionOut.product))
        } else if (storageAreaCodeFrom.text.toString().isNotEmpty()) {
            launchProductStorageAreaFromActivity(
                DBStorageArea.querySingle(
                    this,
                    "barcode = ?",
                    arrayOf(storageAreaCodeFrom.text.toString()),
                    null
                )
            )
        } else {
            ToastHelper.showToastError(this, R.string.product_not_found)
        }
    }

    /**
     * Same choice as for the source, using transactionIn and the target code field. The result
     * comes back under the target request code.
     */
    private fun launchProductStorageAreaToActivity() {
        if (transactionIn.product > 0) {
            launchProductStorageAreaToActivity(DBProduct.querySingle(this, transactionIn.product))
        } else if (storageAreaCodeTo.text.toString().isNotEmpty()) {
            launchProductStorageAreaToActivity(
                DBStorageArea.querySingle(
                    this,
                    "barcode = ?",
                    arrayOf(storageAreaCodeTo.text.toString()),
                    null
                )
            )
        } else {
            ToastHelper.showToastError(this, R.string.product_not_found)
        }
    }

    /**
     * Overload chosen when the argument is typed Product?. A null product, that is a failed
     * lookup, shows the not-found toast instead.
     */
    private fun launchProductStorageAreaFromActivity(product: Product?) {

        if (product != null) {

            val intent = Intent(this, ProductStorageListActivity::class.java)
            // The id comes from transactionOut rather than the parameter. Every caller shown has
            // already set transactionOut to this product, so the two match.
            intent.putExtra("productId", transactionOut.product)
            intent.putExtra("pickProductStorage", true)

            startActivityForResult(intent, INTENT_CHOOSE_PRODUCTSTORAGE_FROM)
        } else {
            ToastHelper.showToastError(this, R.string.product_not_found)
        }
    }

    /**
     * Target twin of the product-based source picker; it passes transactionIn's product id.
     */
    private fun launchProductStorageAreaToActivity(product: Product?) {

        if (product != null) {

            val intent = Intent(this, ProductStorageListActivity::class.java)
            intent.putExtra("productId", transactionIn.product)
            intent.putExtra("pickProductStorage", true)

            startActivityForResult(intent, INTENT_CHOOSE_PRODUCTSTORAGE_TO)
        } else {
            ToastHelper.showToastError(this, R.string.product_not_found)
        }
    }

    /**
     * Overload chosen when the argument is typed StorageArea?. The picker lists the product links
     * of that area.
     */
    private fun launchProductStorageAreaFromActivity(storageArea: StorageArea?) {

        if (storageArea != null) {

            val intent = Intent(this, ProductStorageListActivity::class.java)
            intent.putExtra("storageAreaId", storageArea.id)
            intent.putExtra("pickProductStorage", true)

            startActivityForResult(intent, INTENT_CHOOSE_PRODUCTSTORAGE_FROM)
        } else {
            ToastHelper.showToastError(this, R.string.storagearea_not_found)
        }
    }

    /**
     * Target twin of the area-based source picker, reporting back under the target request code.
     */
    private fun launchProductStorageAreaToActivity(storageArea: StorageArea?) {

        if (storageArea != null) {

            val intent = Intent(this, ProductStorageListActivity::class.java)
            intent.putExtra("storageAreaId", storageArea.id)
            intent.putExtra("pickProductStorage", true)

            startActivityForResult(intent, INTENT_CHOOSE_PRODUCTSTORAGE_TO)
        } else {
            ToastHelper.showToastError(this, R.string.storagearea_not_found)
        }
    }


    /**
     * Used both on creation and after a save. It starts fresh Transaction objects, so the ones
     * just inserted are no longer touched.
     */
    fun setDefaultValues() {
        // Must run before setProductPicture, which reads transactionOut.product.
        transactionOut = Transaction()
        transactionIn = Transaction()

        // These setText calls pass through the watchers, which all return on empty text.
        product.setText("")
        setProductPicture()
        productStorageAreaFrom.setText("")
        storageAreaCodeFrom.setText("")
        productStorageAreaTo.setText("")
        storageAreaCodeTo.setText("")
        ean.setText("")
        ean.requestFocus()

        // A new picker is bound to the date and time fields on each reset.
        dateTimePicker = DateTimePicker(this, date, time)

        quantityLayout.hint = getString(R.string.quantity)
        // A new transfer defaults to a quantity of 1. The hint loses the unit suffix that
        // setProductValues adds.
        setQuantity(1f)
        note.setText("")
        // Hidden directly, without setStockValues, because both area ids are 0 after the reset.
        stockContainer.visibility = View.GONE
        stock.text = ""

    }

    /**
     * Adds 1 to the parsed quantity; unparsable text already reads as 0 in getQuantity, giving 1.
     * If parsing throws NumberFormatException, the field is reset to 0.
     */
    private fun incQuantity() {
        try {
            setQuantity(getQuantity() + 1f)
        } catch (ex: NumberFormatException) {
            setQuantity(0f)
        }
    }

    /**
     * Subtracts 1 only when the result stays at 0 or more. For example, 3.5 becomes 2.5, while 0.5
     * stays 0.5, so the button never makes the quantity negative.
     */
    private fun decQuantity() {
        try {
            if (getQuantity() >= 1f) {
                setQuantity(getQuantity() - 1f)
            }
        } catch (ex: NumberFormatException) {
            setQuantity(0f)
        }
    }

    /**
     * Shows the thumbnail of transactionOut's product and hides the view when there is none,
     * including when no product is selected.
     */
    private fun setProductPicture() {
        val thumb = ProductHelper.getImageThumb(this, DBProduct.querySingle(this, transactionOut.product))

        if (thumb != null) {
            productImage.setImageBitmap(thumb)
            productImage.visibility = View.VISIBLE
        } else {
            productImage.setImageBitmap(null)
            productImage.visibility = View.GONE
        }
    }

    /**
     * Sets the EAN field without running EANTextWatcher. Running it would reset the area
     * selections that the caller is setting.
     */
    private fun setEanWithoutListener(code: String) {
        ean.removeTextChangedListener(eanTextWatcher)
        // Writing only when the text differs avoids needless edits; the cursor stays put when the
        // value is already there.
        if (ean.text.toString() != code) {
            ean.setText(code)
        }
        ean.addTextChangedListener(eanTextWatcher)
    }

    /**
     * Sets the source code without running its watcher, which would otherwise look the area up
     * again and change the product.
     */
    private fun setStorageAreaCodeFromWithoutListener(code: String) {
        storageAreaCodeFrom.removeTextChangedListener(storageAreaCodeFromTextWatcher)
        if (storageAreaCodeFrom.text.toString() != code) {
            storageAreaCodeFrom.setText(code)
        }
        storageAreaCodeFrom.addTextChangedListener(storageAreaCodeFromTextWatcher)

    }

    /**
     * Target twin of setStorageAreaCodeFromWithoutListener.
     */
    private fun setStorageAreaCodeToWithoutListener(code: String) {
        storageAreaCodeTo.removeTextChangedListener(storageAreaCodeToTextWatcher)
        if (storageAreaCodeTo.text.toString() != code) {
            storageAreaCodeTo.setText(code)
        }
        storageAreaCodeTo.addTextChangedListener(storageAreaCodeToTextWatcher)
    }

    /**
     * One entry point for every returned activity, dispatched by request code. Codes not listed
     * here are ignored.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)

        when (requestCode) {
            INTENT_CHOOSE_PRODUCT -> handleProductResult(resultCode, intent)
            INTENT_CHOOSE_PRODUCTSTORAGE_FROM -> handleProductStorageFromResult(resultCode, intent)
            INTENT_CHOOSE_PRODUCTSTORAGE_TO -> handleProductStorageToResult(resultCode, intent)
            // request code of the zxing scanner
            IntentIntegrator.REQUEST_CODE -> handleScanResult(requestCode, resultCode, intent)
            INTENT_ADD_PRODUCT -> handleAddProductResult(resultCode, intent)
        }
    }

    /**
     * A cancelled scan changes nothing. Otherwise the result goes to the handler for the field
     * recorded in currentScanOrigin.
     */
    private fun handleScanResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        if (resultCode == Activity.RESULT_OK) {

            val scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent)

            // The else branch covers STORAGEAREA_TO, the only remaining value.
            when (currentScanOrigin) {

                ScanOrigin.EAN -> handleScanEanResult(scanResult)

                ScanOrigin.STORAGEAREA_FROM -> handleScanStorageAreaFromResult(scanResult)

                else -> handleScanStorageAreaToResult(scanResult)
            }
        }
    }

    /**
     * Works like typing the EAN, but then goes one step further: it opens the source picker or
     * offers to create the product.
     */
    private fun handleScanEanResult(scanResult: IntentResult) {
        try {
            // Set without the listener, because the lookup below does that work once, and the
            // watcher would otherwise repeat it.
            setEanWithoutListener(scanResult.contents)

            val selection = "ean_code = ?"
            val selectionArgs = arrayOf(scanResult.contents)
            val product = DBProduct.querySingle(this, selection, selectionArgs, null)
            setProductValues(product)
            setProductStorageAreaFromValues(null)
            setStorageAreaCodeFromWithoutListener("")
            setProductStorageAreaToValues(null)
            setStorageAreaCodeToWithoutListener("")

            // One storage area is taken as the source. With none or several, the source picker
            // opens, filtered by this product.
            if (product != null) {
                val productStorageAreas = ProductHelper.getProductStorageAreas(this, product)

                if (productStorageAreas.size == 1) {
                    setProductStorageAreaFromValues(productStorageAreas[0])
                } else {
                    launchProductStorageAreaFromActivity(product)
                }
            } else {
                // Unknown EAN: asks whether to create the product with this code. The answer comes
                // back through handleAddProductResult.
                showProductAddDialog(scanResult.contents)
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    /**
     * Resolves a scanned source barcode either against the product already selected or, if there
     * is none, against the products stored in that area.
     */
    private fun handleScanStorageAreaFromResult(scanResult: IntentResult) {
        try {
            val selection = "barcode = ?"
            val selectionArgs = arrayOf(scanResult.contents)

            val area = DBStorageArea.querySingle(this, selection, selectionArgs, null)

            // An unknown barcode still lands in the code field, so the user can see what was
            // scanned next to the error.
            if (area == null) {
                setProductValues(null)
                setProductStorageAreaFromValues((null))
                setStorageAreaCodeFromWithoutListener(scanResult.contents)
                Dialogs.showError(this, getString(R.string.storagearea_not_found))
                return
            }

            setStorageAreaCodeFromWithoutListener(scanResult.contents)

            // The current selection decides the next step: a selected product limits the scan to
            // that product's link with the area.
            val product = DBProduct.querySingle(this, transactionOut.product)

            // The product is kept either way. If it has no link to the scanned area, the user is
            // offered one.
            if (product != null) {
                val productStorageArea = ProductHelper.getProductStorageArea(this, product, area)

                if (productStorageArea != null) {
                    setProductValues(product)
                    setProductStorageAreaFromValues(productStorageArea)

                } else {
                    setProductValues(product)
                    setProductStorageAreaFromValues(null)
                    showProductStorageAreaFromAddDialog(product, area)
                }
            } else {    // no product selected
                // With no product chosen, an area holding exactly one product selects that
                // product. Otherwise the area-filtered picker opens.
                val productStorageAreas = ProductHelper.getProductStorageAreas(this, area)

                if (productStorageAreas.size == 1) {
                    val product = DBProduct.querySingle(this, productStorageAreas[0].productId)
                    setProductValues(product)
                    setProductStorageAreaFromValues(productStorageAreas[0])
                } else {
                    launchProductStorageAreaFromActivity(area)
                }
            }

        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    /**
     * Target twin of handleScanStorageAreaFromResult, working on transactionIn and the target
     * fields.
     */
    private fun handleScanStorageAreaToResult(scanResult: IntentResult) {
        try {
            val selection = "barcode = ?"
            val selectionArgs = arrayOf(scanResult.contents)

            val area = DBStorageArea.querySingle(this, selection, selectionArgs, null)

            if (area == null) {
                setProductValues(null)
                setProductStorageAreaToValues((null))
                setStorageAreaCodeToWithoutListener(scanResult.contents)
                Dialogs.showError(this, getString(R.string.storagearea_not_found))
                return
            }

            setStorageAreaCodeToWithoutListener(scanResult.contents)
            // transactionIn's product equals transactionOut's, so this branches on the same
            // selected product as the source scan.
            val product = DBProduct.querySingle(this, transactionIn.product)

            if (product != null) {
                val productStorageArea = ProductHelper.getProductStorageArea(this, product, area)

                if (productStorageArea != null) {
                    setProductValues(product)
                    setProductStorageAreaToValues(productStorageArea)

                } else {
                    setProductValues(product)
                    setProductStorageAreaToValues(null)
                    showProductStorageAreaToAddDialog(product, area)
                }
            } else {    // no product selected
                val productStorageAreas = ProductHelper.getProductStorageAreas(this, area)

                if (productStorageAreas.size == 1) {
                    val product = DBProduct.querySingle(this, productStorageAreas[0].productId)
                    setProductValues(product)
                    setProductStorageAreaToValues(productStorageAreas[0])
                } else {
                    launchProductStorageAreaToActivity(area)
                }
            }

        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    /**
     * On confirmation, links the product to the scanned area and selects the new link as the
     * source. Declining leaves the source empty.
     */
    private fun showProductStorageAreaFromAddDialog(product: Product, storageArea: StorageArea) {

        LovelyStandardDialog(this)
            .setTopColorRes(R.color.primary_dark)
            .setIcon(R.drawable.ic_queue_white)
            .setTitle(R.string.storagearea)
            .setMessage(R.string.productstoragearea_doesnt_exists_do_you_want_to_add_it)
            .setPositiveButton(android.R.string.yes) {
                val productStorageArea = ProductStorageArea()
                productStorageArea.productId = product.id
                productStorageArea.storageAreaId = storageArea.id

                // The insert returns a content URI; its last path segment is read as the new row's
                // id.
                val uri = DBProductStorageArea.insert(this, productStorageArea)
                // The id must be set before selecting the link: setProductStorageAreaFromValues
                // stores it in transactionOut and setStockValues looks it up.
                productStorageArea.id = uri.lastPathSegment!!.toLong()
                setProductStorageAreaFromValues(productStorageArea)
                ToastHelper.showToastSuccess(this, R.string.storagearea_added)
            }.setNegativeButton(android.R.string.no, null)
            .show()
    }

    /**
     * Runs after the product editor returns, whatever resultCode it gives. It looks up the product
     * by the EAN still in the field, and if none was saved under it, the form just stays cleared.
     */
    private fun handleAddProductResult(resultCode: Int, intent: Intent?) {
        val product =
            DBProduct.querySingle(this, "ean_code = ?", arrayOf(ean.text.toString()), null)
        setProductValues(product)
        setProductStorageAreaFromValues(null)
        setStorageAreaCodeFromWithoutListener("")
        setProductStorageAreaToValues(null)
        setStorageAreaCodeToWithoutListener("")

        if (product != null) {
            val productStorageAreas = ProductHelper.getProductStorageAreas(this, product)
            if (productStorageAreas.size == 1) {
                setProductStorageAreaFromValues(productStorageAreas[0])
            }
        }
    }

    /**
     * Target twin of showProductStorageAreaFromAddDialog: the new link becomes the target area.
     */
    private fun showProductStorageAreaToAddDialog(product: Product, storageArea: StorageArea) {

        LovelyStandardDialog(this)
            .setTopColorRes(R.color.primary_dark)
            .setIcon(R.drawable.ic_queue_white)
            .setTitle(R.string.storagearea)
            .setMessage(R.string.productstoragearea_doesnt_exists_do_you_want_to_add_it)
            .setPositiveButton(android.R.string.yes) {
                val productStorageArea = ProductStorageArea()
                productStorageArea.productId = product.id
                productStorageArea.storageAreaId = storageArea.id

                val uri = DBProductStorageArea.insert(this, productStorageArea)
                productStorageArea.id = uri.lastPathSegment!!.toLong()
                setProductStorageAreaToValues(productStorageArea)
                ToastHelper.showToastSuccess(this, R.string.storagearea_added)
            }.setNegativeButton(android.R.string.no, null)
            .show()
    }

    /**
     * Opens the product editor prefilled with the scanned EAN. handleAddProductResult then looks
     * that EAN up again.
     */
    private fun showProductAddDialog(ean: String) {
        LovelyStandardDialog(this)
            .setTopColorRes(R.color.primary_dark)
            .setIcon(R.drawable.ic_queue_white)
            .setTitle(R.string.product)
            .setMessage(R.string.product_doesnt_exists_do_you_want_to_add_this_product)
            .setPositiveButton(android.R.string.yes) {
                val intent = Intent(this, ProductEditActivity::class.java)
                intent.putExtra("ean", ean)
                startActivityForResult(intent, INTENT_ADD_PRODUCT)
            }.setNegativeButton(android.R.string.no, null)
            .show()
    }

    /**
     * Applies a product chosen from the list. intent is read with !!, so a RESULT_OK reply must
     * carry an intent; a missing productId reads as 0.
     */
    private fun handleProductResult(resultCode: Int, intent: Intent?) {
        if (resultCode == Activity.RESULT_OK) {
            // A missing id falls back to 0, which lets the lookup below decide whether anything is
            // applied.
            val id = intent!!.getLongExtra("productId", 0L)
            val product = DBProduct.querySingle(this, id)

            if (product != null) {
                setProductValues(product)

                val storageAreas = ProductHelper.getProductStorageAreas(this, product)

                if (storageAreas.size == 1) {
                    setProductStorageAreaFromValues(storageAreas[0])
                    setProductStorageAreaToValues(null)
                } else {
                    setProductStorageAreaFromValues(null)
                    setProductStorageAreaToValues(null)
                }

                // If the source is still unset, for example because the product has 0 or several
                // areas, the source picker follows right away.
                if (transactionOut.productStorageArea <= 0) {
                    launchProductStorageAreaFromActivity(product)
                }
            }
        }
    }

    /**
     * Applies a chosen source link and takes its product as the selected product, so the form
     * follows the area the user picked.
     */
    private fun handleProductStorageFromResult(resultCode: Int, intent: Intent?) {
        if (resultCode == Activity.RESULT_OK) {
            val id = intent!!.getLongExtra("productStorageId", 0L)
            val productStorageArea = DBProductStorageArea.querySingle(this, id)

            if (productStorageArea != null) {
                setProductStorageAreaFromValues(productStorageArea)
                val product = DBProduct.querySingle(this, productStorageArea.productId)
                setProductValues(product)
            }
        }
    }


    /**
     * Applies a chosen target link and likewise takes over its product.
     */
    private fun handleProductStorageToResult(resultCode: Int, intent: Intent?) {
        if (resultCode == Activity.RESULT_OK) {
            val id = intent!!.getLongExtra("productStorageId", 0L)
            val productStorageArea = DBProductStorageArea.querySingle(this, id)

            if (productStorageArea != null) {
                setProductStorageAreaToValues(productStorageArea)
                val product = DBProduct.querySingle(this, productStorageArea.productId)
                setProductValues(product)
            }
        }
    }


    /**
     * The only place the product id of both transactions changes, so both always name the same
     * product. It also updates the title, thumbnail, EAN and unit hint.
     */
    private fun setProductValues(product: Product?) {
        if (product != null) {
            transactionOut.product = product.id
            transactionIn.product = product.id
            this.product.setText(product.title)
            setProductPicture()
            // Keeps the EAN field in line with the product without running the EAN watcher, which
            // would clear the area choices.
            setEanWithoutListener(product.eanCode)
            quantityLayout.hint = getString(R.string.quantity) + " (" + product.unit + ")"
        } else {
            transactionOut.product = 0L
            transactionIn.product = 0L
            this.product.setText("")
            setProductPicture()
            quantityLayout.hint = getString(R.string.quantity)
        }
    }

    /**
     * Selects or clears the source link on transactionOut and mirrors it into the area text and
     * the source code field.
     */
    private fun setProductStorageAreaFromValues(productStorageArea: ProductStorageArea?) {
        if (productStorageArea != null) {
            transactionOut.productStorageArea = productStorageArea.id
            productStorageAreaFrom.setText(ProductHelper.getProductStorageAreaAsText(this, productStorageArea))
            val storageArea = DBStorageArea.querySingle(this, productStorageArea.storageAreaId)
            // The link's storage area must exist, or the !! throws. Its barcode is written without
            // the watcher so that no new lookup starts.
            setStorageAreaCodeFromWithoutListener(storageArea!!.barcode)
        } else {
            transactionOut.productStorageArea = 0L
            productStorageAreaFrom.setText("")
        }
        // Runs on both branches, so the stock line always matches the current pair of areas.
        setStockValues()
    }

    /**
     * Target twin of setProductStorageAreaFromValues, writing transactionIn and the target fields.
     */
    private fun setProductStorageAreaToValues(productStorageArea: ProductStorageArea?) {
        if (productStorageArea != null) {
            transactionIn.productStorageArea = productStorageArea.id
            productStorageAreaTo.setText(ProductHelper.getProductStorageAreaAsText(this, productStorageArea))
            val storageArea = DBStorageArea.querySingle(this, productStorageArea.storageAreaId)
            setStorageAreaCodeToWithoutListener(storageArea!!.barcode)

        } else {
            transactionIn.productStorageArea = 0L
            productStorageAreaTo.setText("")
        }
        setStockValues()
    }

    /**
     * Builds the stock line as "source  ->  target", showing only the sides that are selected. The
     * container is hidden when neither side is.
     */
    private fun setStockValues() {
        val productStorageAreaOut = DBProductStorageArea.querySingle(this, transactionOut.productStorageArea)
        val productStorageAreaIn = DBProductStorageArea.querySingle(this, transactionIn.productStorageArea)

        // Ids of 0 after a reset are expected to find no row, which hides the container.
        stockContainer.visibility =
            if (productStorageAreaOut != null || productStorageAreaIn != null) View.VISIBLE else View.GONE

        stock.text = ""

        if (productStorageAreaOut != null) {
            stock.append(ProductHelper.getProductStorageAreaStockAsText(this, productStorageAreaOut))
        }

        if (productStorageAreaIn != null) {
            // With only a target selected, the text starts with the arrow, which marks the value
            // as the target's.
            stock.append("  ->  " + ProductHelper.getProductStorageAreaStockAsText(this, productStorageAreaIn))
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.activity_new_transfer, menu)
        return true
    }

    /**
     * Returns true for every item, but acts only on the save entry.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId

        if (id == R.id.new_transfer_optionsmenu_save) {
            save()
        }
        return true
    }

    /**
     * Writes one outgoing and one incoming transaction with the same quantity, timestamp and note,
     * then recalculates stock and resets the form.
     */
    private fun save() {
        val quantity = getQuantity()

        // Nothing is written unless every check in isValid passes.
        if (isValid(quantity)) {
            // store outgoing transaction from productstoragearea from
            transactionOut.quantity = quantity
            transactionOut.timestamp = dateTimePicker.millis
            transactionOut.note = note.text.toString()
            transactionOut.type = Transaction.TRANSACTION_OUTGOING

            // Inserted first, before the incoming row. The stock is recalculated only after both
            // rows exist.
            DBTransaction.insert(this, transactionOut)

            // store incoming transaction to productstoragearea to
            transactionIn.quantity = quantity
            transactionIn.timestamp = dateTimePicker.millis
            transactionIn.note = note.text.toString()
            transactionIn.type = Transaction.TRANSACTION_INCOMING

            DBTransaction.insert(this, transactionIn)

            // Both transactions name the same product, so one recalculation covers the pair.
            val product = DBProduct.querySingle(this, transactionOut.product)
            if (product != null) {
                ProductStockHelper.calculate(this, product)
            }

            ToastHelper.showToastSuccess(this, R.string.transaction_saved)
            // The reset replaces both Transaction objects and clears the form for the next
            // transfer.
            setDefaultValues()
        }
    }

    /**
     * Checks in this order: date set, product exists, source link belongs to the product, target
     * link belongs to the product, quantity above 0. The first failure shows its error and stops.
     */
    private fun isValid(quantity: Float): Boolean {

        // A picker value of 0 or less counts as no valid date.
        if (dateTimePicker.millis <= 0) {
            Dialogs.showError(this, getString(R.string.undefined_date_format))
            return false
        } else if (DBProduct.querySingle(this, transactionOut.product) == null) {
            Dialogs.showError(this, getString(R.string.no_product_with_the_given_ean_code_exists))
            return false
        } else if (DBProductStorageArea.querySingle(this, transactionOut.productStorageArea)?.productId != transactionOut.product) {
            Dialogs.showError(this, getString(R.string.storagearea_from_not_found))
            productStorageAreaFrom.requestFocus()
            return false
        } else if (DBProductStorageArea.querySingle(this, transactionIn.productStorageArea)?.productId != transactionIn.product) {
            Dialogs.showError(this, getString(R.string.storagearea_to_not_found))
            productStorageAreaTo.requestFocus()
            return false
        } else if (quantity <= 0f) {
            Dialogs.showError(this, getString(R.string.quantity_must_be_bigger_than_0))
            return false
        }

        return true
    }

    /**
     * Unparsable text becomes 0 instead of throwing, so callers see 0 rather than an exception.
     */
    fun getQuantity(): Float {
        return try {
            FormatHelper.parseFloat(quantity.text.toString())
        } catch (ex: ParseException) {
            0f
        }
    }

    /**
     * Writes the quantity in the app's quantity format. The text passes QuantityInputFilter, like
     * typed input.
     */
    private fun setQuantity(quantity: Float) {
        this.quantity.setText(FormatHelper.getFormattedQuantity(this, quantity))
    }

}
