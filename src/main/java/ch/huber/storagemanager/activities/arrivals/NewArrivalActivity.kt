/*
 * Records an incoming stock movement. The user picks or scans a product by EAN, a product storage
 * area (or a storage area barcode), a date and time, a quantity, an optional supplier and a note,
 * then saves everything as an incoming Transaction and recalculates that product's stock. The
 * shared `transaction` object gathers the chosen product, product storage area and supplier ids;
 * setProductValues, setProductStorageAreaValues and setSupplierValues each update both the form
 * and that object. Text watchers on the EAN and storage area code fields re-run lookups as the
 * user types, so code that writes those fields goes through the *WithoutListener helpers to avoid
 * setting off the lookups again. Picker activities and the barcode scanner report back through
 * onActivityResult, keyed by request code, and scanOrigin records which scan button started a
 * scan.
 */
package ch.huber.storagemanager.activities.arrivals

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
import ch.huber.storagemanager.activities.suppliers.list.SupplierListActivity
import ch.huber.storagemanager.database.models.Product
import ch.huber.storagemanager.database.models.ProductStorageArea
import ch.huber.storagemanager.database.models.StorageArea
import ch.huber.storagemanager.database.models.Supplier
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
import ch.huber.storagemanager.helper.tables.DBSupplier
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

class NewArrivalActivity : AppCompatActivity() {
    /**
     * Set by launchScanner just before the scanner starts. Both scan buttons come back with the
     * same scanner request code, so handleScanResult reads this value to route the result to the
     * EAN or the storage area handler.
     */
    private var scanOrigin: ScanOrigin = ScanOrigin.EAN
    /**
     * Holds the chosen product, product storage area and supplier ids, where 0 means none chosen.
     * setDefaultValues replaces it with a fresh instance on create and after each save, so it
     * exists before onSaveInstanceState reads it.
     */
    private lateinit var transaction: Transaction

    private lateinit var toolbar: Toolbar
    private lateinit var product: TextInputEditText
    private lateinit var productImage: ImageView
    private lateinit var productStorageArea: TextInputEditText
    private lateinit var storageAreaCode: TextInputEditText
    private lateinit var scanStorageArea: ImageView
    private lateinit var scanEan: ImageView
    private lateinit var ean: TextInputEditText
    private lateinit var date: TextInputEditText
    private lateinit var time: TextInputEditText
    private lateinit var quantity: TextInputEditText
    private lateinit var quantityMinus: Button
    private lateinit var quantityPlus: Button
    private lateinit var supplier: TextInputEditText
    private lateinit var note: TextInputEditText
    private lateinit var stockContainer: LinearLayout
    private lateinit var stock: TextView
    private lateinit var quantityLayout: TextInputLayout

    private lateinit var dateTimePicker: DateTimePicker

    /**
     * The watchers are kept as fields so that the very same instance can be removed and added
     * again around writes made by code.
     */
    private val eanTextWatcher = EANTextWatcher()
    private val storageAreaCodeTextWatcher = StorageAreaCodeTextWatcher()

    /**
     * Returns 0 when the launching intent carries no productId extra.
     */
    private val productIdFromIntent: Long get() = intent.getLongExtra("productId", 0)

    /**
     * The order matters: views are bound first, and setDefaultValues creates the transaction
     * before setProductFromIntent writes into it. The supplier is restored last because the reset
     * in setDefaultValues would otherwise clear it again.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_new_arrival)

        refViews()
        initToolbar()
        setListeners()
        setDefaultValues()
        setProductFromIntent()

        // Only the supplier is restored from saved state; the product is taken from the intent
        // again, and the other fields are left to the framework.
        if (savedInstanceState != null) {
            setSupplierValues(DBSupplier.querySingle(this, savedInstanceState.getLong("supplierId", 0)))
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Saves only the supplier id, which is 0 when no supplier is chosen.
        outState.putLong("supplierId", transaction.supplier)
    }

    private fun refViews(){
        toolbar = findViewById(R.id.new_arrival_toolbar)
        product = findViewById(R.id.new_arrival_product_edittext)
        productImage = findViewById(R.id.new_arrival_product_imageview)
        productStorageArea = findViewById(R.id.new_arrival_productstoragearea_edittext)
        storageAreaCode = findViewById(R.id.new_arrival_storagearea_code_edittext)
        scanStorageArea = findViewById(R.id.new_arrival_storagearea_scan)
        scanEan = findViewById(R.id.new_arrival_ean_scan)
        ean = findViewById(R.id.new_arrival_ean_edittext)
        date = findViewById(R.id.new_arrival_date)
        time = findViewById(R.id.new_arrival_time)
        quantityLayout = findViewById(R.id.new_arrival_quantity_layout)
        quantity = findViewById(R.id.new_arrival_quantity_edittext)
        quantityPlus = findViewById(R.id.new_arrival_quantity_plus_button)
        quantityMinus = findViewById(R.id.new_arrival_quantity_minus_button)
        supplier = findViewById(R.id.new_arrival_supplier_edittext)
        note = findViewById(R.id.new_arrival_note_edittext)
        stockContainer = findViewById(R.id.new_arrival_stock_container)
        stock = findViewById(R.id.new_arrival_stock_textview)
    }

    private fun initToolbar(){
        setSupportActionBar(toolbar)
    }

    private fun setListeners(){
        product.setOnClickListener(EditTextClicked())
        productImage.setOnClickListener(ImageClicked())
        productStorageArea.setOnClickListener(EditTextClicked())
        scanStorageArea.setOnClickListener(ImageClicked())
        scanEan.setOnClickListener(ImageClicked())
        // Removing the watcher before adding it keeps it from being registered twice if this
        // method runs again.
        ean.removeTextChangedListener(eanTextWatcher)
        ean.addTextChangedListener(eanTextWatcher)
        storageAreaCode.removeTextChangedListener(storageAreaCodeTextWatcher)
        storageAreaCode.addTextChangedListener(storageAreaCodeTextWatcher)
        // Replaces any filters set in the layout with the single quantity filter.
        quantity.filters = arrayOf<InputFilter>(QuantityInputFilter(this))
        quantityPlus.setOnClickListener(ButtonClicked())
        quantityMinus.setOnClickListener(ButtonClicked())
        supplier.setOnClickListener(EditTextClicked())
    }

    /**
     * Preselects the product passed in the intent. Its storage area is filled in only when the
     * product has exactly one, because otherwise the choice would be ambiguous.
     */
    private fun setProductFromIntent(){
        DBProduct.querySingle(this, productIdFromIntent)?.let { product ->
            setProductValues(product)

            val productStorageAreas = ProductHelper.getProductStorageAreas(this, product)
            if(productStorageAreas.size == 1)
                setProductStorageAreaValues(productStorageAreas[0])
        }
    }

    /**
     * The origin is stored first because the scanner result does not say which button asked for
     * it.
     */
    private fun launchScanner(scanOrigin: ScanOrigin){
        this.scanOrigin = scanOrigin
        ScannerHelper.launchScanner(this)
    }

    private fun launchProductListActivity(){
        val intent = Intent(this, ProductListActivity::class.java)
        intent.putExtra("pickProduct", true)
        startActivityForResult(intent, INTENT_CHOOSE_PRODUCT)
    }

    private fun launchProductImage(){
        val product = DBProduct.querySingle(this, transaction.product)
        if(product != null)
            ProductHelper.openImageLarge(this, product)
    }

    /**
     * Opens the storage area picker. With a product chosen, the list is filtered by that product;
     * otherwise it is filtered by the storage area whose barcode is in the code field. When
     * neither is available, an error toast is shown instead.
     */
    private fun launchProductStorageAreaActivity(){
        if(transaction.product > 0){
            launchProductStorageAreaActivity(DBProduct.querySingle(this, transaction.product))
        } else {
            if(storageAreaCode.text.toString().isNotEmpty())
                launchProductStorageAreaActivity(DBStorageArea.querySingle(this, "barcode = ?", arrayOf(storageAreaCode.text.toString()), null))
            else ToastHelper.showToastError(this, R.string.product_not_found)
        }
    }

    private fun launchProductStorageAreaActivity(product: Product?){
        if(product != null){
            val intent = Intent(this, ProductStorageListActivity::class.java)
            // Passes transaction.product rather than product.id; every caller sets the transaction
            // to this product beforehand, so the two are equal.
            intent.putExtra("productId", transaction.product)
            intent.putExtra("pickProductStorage", true)
            startActivityForResult(intent, INTENT_CHOOSE_PRODUCTSTORAGE)
        } else ToastHelper.showToastError(this, R.string.product_not_found)
    }

    /**
     * Same picker, but filtered by storage area; a null area means the barcode matched nothing, so
     * an error toast is shown.
     */
    private fun launchProductStorageAreaActivity(storageArea: StorageArea?){
        if(storageArea != null){
            val intent = Intent(this, ProductStorageListActivity::class.java)
            intent.putExtra("storageAreaId", storageArea.id)
            intent.putExtra("pickProductStorage", true)
            startActivityForResult(intent, INTENT_CHOOSE_PRODUCTSTORAGE)
        } else ToastHelper.showToastError(this, R.string.storagearea_not_found)
    }

    private fun launchSupplierListActivity(){
        val intent = Intent(this, SupplierListActivity::class.java)
        intent.putExtra("pickSupplier", true)
        startActivityForResult(intent, INTENT_CHOOSE_SUPPLIER)
    }

    /**
     * Public reset of the whole form, called from onCreate and after a successful save. It creates
     * a new Transaction, so any ids chosen earlier, the supplier included, are dropped. Clearing
     * the EAN field does set off its watcher, but the watcher returns early on empty text.
     */
    fun setDefaultValues(){
        transaction = Transaction()
        product.setText("")
        setProductPicture()
        ean.setText("")
        // Focus goes to the EAN field so that the next typed or scanned code lands there.
        ean.requestFocus()
        productStorageArea.setText("")
        storageAreaCode.setText("")
        // A new DateTimePicker is bound to the date and time fields on every reset.
        dateTimePicker = DateTimePicker(this, date, time)
        quantityLayout.hint = getString(R.string.quantity)
        setQuantity(1f)
        supplier.setText("")
        note.setText("")
        stockContainer.visibility = View.GONE
        stock.text = ""
    }

    /**
     * Adds 1 to the parsed quantity, so 2.5 becomes 3.5. Text that cannot be parsed already reads
     * as 0 in getQuantity, so "abc" becomes 1; a NumberFormatException resets the field to 0.
     */
    private fun incQuantity(){
        try {
            setQuantity(getQuantity()+1f)
        } catch (e: NumberFormatException) {
            setQuantity(0f)
        }
    }

    /**
     * Subtracts 1 only when the value is at least 1, so the quantity never goes below zero: 1
     * becomes 0, while 0.5 stays 0.5.
     */
    private fun decQuantity(){
        try {
            if(getQuantity() >= 1f)
                setQuantity(getQuantity() - 1)
        } catch (e: NumberFormatException) {
            setQuantity(0f)
        }
    }

    /**
     * Shows the thumbnail of the product in transaction.product and hides the image view when
     * there is no thumbnail.
     */
    private fun setProductPicture(){
        val product = DBProduct.querySingle(this, transaction.product)
        val image = ProductHelper.getImageThumb(this, product)
        if(image != null){
            productImage.setImageBitmap(image)
            productImage.visibility = View.VISIBLE
        } else {
            productImage.setImageBitmap(null)
            productImage.visibility = View.GONE
        }
    }

    /**
     * Detaches the watcher so that writing a code here does not start a new product lookup, which
     * would reset the storage area. setText is skipped when the text already matches.
     */
    private fun setEanWithoutListener(code: String){
        ean.removeTextChangedListener(eanTextWatcher)
        if(ean.text.toString() != code)
            ean.setText(code)
        ean.addTextChangedListener(eanTextWatcher)
    }

    private fun setStorageAreaCodeWithoutListener(code: String){
        storageAreaCode.removeTextChangedListener(storageAreaCodeTextWatcher)
        if(storageAreaCode.text.toString() != code)
            storageAreaCode.setText(code)
        storageAreaCode.addTextChangedListener(storageAreaCodeTextWatcher)
    }

    /**
     * Routes each result by request code; IntentIntegrator.REQUEST_CODE is the one the scanner
     * library uses for its own results.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        when(requestCode){
            INTENT_CHOOSE_PRODUCT -> handleProductResult(resultCode, data)
            INTENT_CHOOSE_PRODUCTSTORAGE -> handleProductStorageResult(resultCode, data)
            INTENT_ADD_PRODUCT -> handleAddProductResult()
            IntentIntegrator.REQUEST_CODE -> handleScanResult(requestCode, resultCode, data)
            INTENT_CHOOSE_SUPPLIER -> handleSupplierResult(resultCode, data)
        }
    }

    private fun handleScanResult(requestCode: Int, resultCode: Int, data: Intent?){
        // A cancelled or failed scan (any result other than OK) is ignored.
        if(resultCode == Activity.RESULT_OK){
            val result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data)

            when(scanOrigin){
                ScanOrigin.EAN -> handleScanEanResult(result)
                ScanOrigin.STORAGEAREA -> handleScanStorageAreaResult(result)
            }
        }
    }

    /**
     * Handles a scanned EAN. It writes the code, looks up the product and clears any earlier
     * storage area and code. A found product with exactly one storage area gets it selected; with
     * zero or several areas, the picker opens filtered by that product. An unknown EAN offers to
     * create the product. Any exception is printed, and the form stays as far as it had got.
     */
    private fun handleScanEanResult(scanResult: IntentResult){
        try {
            setEanWithoutListener(scanResult.contents)

            val selectionArgs = arrayOf(scanResult.contents)
            val product = DBProduct.querySingle(
                this,
                "ean_code = ?",
                selectionArgs,
                null
            )

            setProductValues(product)
            setProductStorageAreaValues(null)
            setStorageAreaCodeWithoutListener("")
            if(product != null){
                val productStorageAreas = ProductHelper.getProductStorageAreas(this, product)
                if(productStorageAreas.size == 1)
                    setProductStorageAreaValues(productStorageAreas[0])
                else launchProductStorageAreaActivity(product)
            } else {
                showProductAddDialog(scanResult.contents)
            }
        } catch (e: Exception){
            e.printStackTrace()
        }
    }

    /**
     * Handles a scanned storage area barcode. An unknown barcode clears the product and area but
     * keeps the scanned code visible, then shows an error. A known barcode with a product already
     * chosen looks up that product's link to the area and offers to create the link if it is
     * missing. Without a chosen product, the product is taken from the area when exactly one
     * product is stored there; otherwise the picker opens filtered by the area.
     */
    private fun handleScanStorageAreaResult(scanResult: IntentResult){
        try{
            val selectionArgs = arrayOf(scanResult.contents)
            val storageArea = DBStorageArea.querySingle(this, "barcode = ?", selectionArgs, null)
            if(storageArea == null){
                setProductValues(null)
                setProductStorageAreaValues(null)
                setStorageAreaCodeWithoutListener(scanResult.contents)
                Dialogs.showError(this, getString(R.string.storagearea_not_found))
                return
            }

            setStorageAreaCodeWithoutListener(scanResult.contents)

            // The product chosen earlier is kept, and the scan only adds the storage area to it.
            val product = DBProduct.querySingle(this, transaction.product)

            if(product != null){
                val productStorageArea = ProductHelper.getProductStorageArea(this, product, storageArea)

                if(productStorageArea != null){
                    setProductValues(product)
                    setProductStorageAreaValues(productStorageArea)
                } else {
                    setProductValues(product)
                    setProductStorageAreaValues(null)
                    showProductStorageAreaAddDialog(product, storageArea)
                }

            } else {
                // In this branch a product of 0 means no product was chosen, so the area decides
                // which product is used.
                val storageAreas = ProductHelper.getProductStorageAreas(this, storageArea)
                if(storageAreas.size == 1){
                    val areaProduct = DBProduct.querySingle(this, storageAreas[0].productId)
                    setProductValues(areaProduct)
                    setProductStorageAreaValues(storageAreas[0])
                } else {
                    launchProductStorageAreaActivity(storageArea)
                }
            }

        } catch (e: Exception){
            e.printStackTrace()
        }
    }

    /**
     * Runs after returning from ProductEditActivity, whatever the result code. It queries by the
     * EAN still in the field, which the scan had set before the add dialog. If the product was not
     * created, the query finds nothing and the product and storage area are cleared.
     */
    private fun handleAddProductResult(){
        val product =  DBProduct.querySingle(this, "ean_code = ?", arrayOf(ean.text.toString()), null)

        setProductValues(product)
        setProductStorageAreaValues(null)
        setStorageAreaCodeWithoutListener("")

        if(product != null){
            val productStorageAreas = ProductHelper.getProductStorageAreas(this, product)
            if(productStorageAreas.size == 1)
                setProductStorageAreaValues(productStorageAreas[0])
        }
    }

    /**
     * On confirmation, inserts a new link between the product and the storage area and selects it
     * at once. Choosing "no" leaves the storage area empty.
     */
    private fun showProductStorageAreaAddDialog(product: Product, storageArea: StorageArea){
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
                // The new row id is read from the last path segment of the URI the insert returns.
                productStorageArea.id = uri.lastPathSegment!!.toLong()
                setProductStorageAreaValues(productStorageArea)
                ToastHelper.showToastSuccess(this, R.string.storagearea_added)
            }
            .setNegativeButton(android.R.string.no, null)
            .show()
    }

    /**
     * Passes the scanned EAN on to the edit screen; handleAddProductResult then picks up the
     * result by searching for that EAN again.
     */
    private fun showProductAddDialog(ean: String){
        LovelyStandardDialog(this)
            .setTopColorRes(R.color.primary_dark)
            .setIcon(R.drawable.ic_queue_white)
            .setTitle(R.string.product)
            .setMessage(R.string.product_doesnt_exists_do_you_want_to_add_this_product)
            .setPositiveButton(android.R.string.yes) {
                val intent = Intent(this, ProductEditActivity::class.java)
                intent.putExtra("ean", ean)
                startActivityForResult(intent, INTENT_ADD_PRODUCT)
            }
            .setNegativeButton(android.R.string.no, null)
            .show()
    }

    /**
     * Handles a product chosen from the list. A single storage area is preselected; otherwise the
     * area is cleared. If no area ended up selected (zero or several), the storage area picker
     * opens right away.
     */
    private fun handleProductResult(resultCode: Int, data: Intent?){
        if(resultCode == Activity.RESULT_OK){
            val product = DBProduct.querySingle(this, data!!.getLongExtra("productId", 0))
            product?.let {
                setProductValues(product)

                val productStorageAreas = ProductHelper.getProductStorageAreas(this, product)
                if(productStorageAreas.size == 1)
                    setProductStorageAreaValues(productStorageAreas[0])
                else setProductStorageAreaValues(null)

                if(transaction.productStorageArea <= 0)
                    launchProductStorageAreaActivity(product)
            }
        }
    }

    /**
     * Handles a storage area chosen from the picker. The area is set first, then its product;
     * setProductValues writes the EAN without its listener, so this order does not clear the area
     * just chosen.
     */
    private fun handleProductStorageResult(resultCode: Int, data: Intent?){
        if(resultCode == Activity.RESULT_OK){
            val productStorageArea = DBProductStorageArea.querySingle(
                this,
                data!!.getLongExtra("productStorageId", 0)
            )
            productStorageArea?.let {
                setProductStorageAreaValues(it)
                val product = DBProduct.querySingle(this, productStorageArea.productId)
                setProductValues(product)
            }
        }
    }

    private fun handleSupplierResult(resultCode: Int, data: Intent?){
        if(resultCode == Activity.RESULT_OK){
            val supplier = DBSupplier.querySingle(
                    this,
                    data!!.getLongExtra("supplierId", 0)
            )
            supplier?.let {
                setSupplierValues(it)
            }
        }
    }

    /**
     * Writes the product id into the transaction and refreshes the title, thumbnail, EAN and
     * quantity hint. The null branch sets the id to 0 but leaves the EAN field as it was.
     */
    private fun setProductValues(product: Product?){
        if(product != null){
            transaction.product = product.id
            this.product.setText(product.title)
            setProductPicture()
            setEanWithoutListener(product.eanCode)
            // Adds the product's unit to the hint, for example "Quantity (kg)".
            quantityLayout.hint = "${getString(R.string.quantity)} (${product.unit})"

        } else {
            transaction.product = 0
            this.product.setText("")
            setProductPicture()
            quantityLayout.hint = getString(R.string.quantity)
        }
    }

    /**
     * Writes the link id into the transaction, shows its text and its current stock, and fills the
     * storage area code field (without its listener) with the barcode of the area. The !! fails if
     * the linked storage area row is missing. The null branch clears the id, text and stock but
     * leaves the code field as it was.
     */
    private fun setProductStorageAreaValues(productStorageArea: ProductStorageArea?){
        if(productStorageArea != null){
            transaction.productStorageArea = productStorageArea.id
            this.productStorageArea.setText(
                ProductHelper.getProductStorageAreaAsText(this, productStorageArea)
            )
            stockContainer.visibility = View.VISIBLE
            stock.text = ProductHelper.getProductStorageAreaStockAsText(this, productStorageArea)
            val area = DBStorageArea.querySingle(this, productStorageArea.storageAreaId)!!
            setStorageAreaCodeWithoutListener(area.barcode)

        } else {
            transaction.productStorageArea = 0
            this.productStorageArea.setText("")
            stockContainer.visibility = View.GONE
            stock.text = ""
        }
    }

    /**
     * Shows the supplier's address with its parts joined by newlines; passing null clears the
     * supplier id back to 0.
     */
    private fun setSupplierValues(supplier: Supplier?){
        if(supplier != null){
            transaction.supplier = supplier.id
            this.supplier.setText(
                    UtilsHelper.getAddress(
                            "\n",
                            supplier.companyName,
                            supplier.addressAddition,
                            supplier.street,
                            supplier.zipCode,
                            supplier.city,
                            ""
                    )
            )
        } else {
            transaction.supplier = 0
            this.supplier.setText("")
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.activity_new_arrival, menu)
        return true
    }

    /**
     * Returns true for every item, handled or not.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if(item.itemId == R.id.new_arrival_optionsmenu_save)
            save()

        return true
    }

    /**
     * Validates the form, then fills in the quantity, timestamp, note and incoming type and
     * inserts the transaction. It then recalculates the stock of the product and resets the form.
     * The reset creates a fresh Transaction, so the next save never reuses the inserted object.
     */
    private fun save(){
        val quantity = getQuantity()
        if(isValid(quantity)){
            transaction.quantity = quantity
            transaction.timestamp = dateTimePicker.millis
            transaction.note = note.text.toString()
            transaction.type = Transaction.TRANSACTION_INCOMING
            DBTransaction.insert(this, transaction)
            val product = DBProduct.querySingle(this, transaction.product)
            product?.let { ProductStockHelper.calculate(this, product) }
            ToastHelper.showToastSuccess(this, R.string.transaction_saved)

            setDefaultValues()
        }
    }

    /**
     * The checks run in a fixed order, and only the first failure is shown. A date of 0 or less,
     * an unknown product or an unknown product storage area each fail. The supplier is optional
     * and is checked only when its id is above 0. A quantity of "0", or text that cannot be parsed
     * and so reads as 0, is rejected by the last check.
     */
    private fun isValid(quantity: Float): Boolean {
        if(dateTimePicker.millis <= 0){
            Dialogs.showError(this, getString(R.string.undefined_date_format))
            return false
        }
        if(DBProduct.querySingle(this, transaction.product) == null){
            Dialogs.showError(this, getString(R.string.no_product_with_the_given_ean_code_exists))
            return false
        }
        if(DBProductStorageArea.querySingle(this, transaction.productStorageArea) == null){
            Dialogs.showError(this, getString(R.string.storagearea_not_found))
            return false
        }
        if(transaction.supplier > 0){
            if(DBSupplier.querySingle(this, transaction.supplier) == null){
                Dialogs.showError(this, getString(R.string.supplier_with_the_given_number_doesnt_exists))
                return false
            }
        }
        if(quantity <= 0){
            Dialogs.showError(this, getString(R.string.quantity_must_be_bigger_than_0))
            return false
        }

        return true
    }

    /**
     * Public; text that cannot be parsed gives 0f instead of throwing a ParseException.
     */
    fun getQuantity(): Float {
        return try {
            FormatHelper.parseFloat(quantity.text.toString())
        } catch (e: ParseException) {
            0f
        }

    }

    private fun setQuantity(quantity: Float) {
        // The text is written through FormatHelper, so the field shows the same format that
        // getQuantity parses back.
        this.quantity.setText(FormatHelper.getFormattedQuantity(this, quantity))
    }

    /**
     * One listener class serves several views and dispatches on the clicked view's id.
     */
    private inner class EditTextClicked : View.OnClickListener {

        override fun onClick(v: View) {
            when (v.id) {
                R.id.new_arrival_product_edittext -> launchProductListActivity()
                R.id.new_arrival_productstoragearea_edittext -> launchProductStorageAreaActivity()
                R.id.new_arrival_supplier_edittext -> launchSupplierListActivity()
            }
        }
    }

    private inner class ButtonClicked : View.OnClickListener {
        override fun onClick(view: View) {
            when (view.id) {
                R.id.new_arrival_quantity_minus_button -> decQuantity()
                R.id.new_arrival_quantity_plus_button -> incQuantity()
            }
        }

    }

    private inner class ImageClicked : View.OnClickListener {
        override fun onClick(view: View) {
            when(view.id){
                R.id.new_arrival_ean_scan -> launchScanner(ScanOrigin.EAN)
                R.id.new_arrival_product_imageview -> launchProductImage()
                R.id.new_arrival_storagearea_scan -> launchScanner(ScanOrigin.STORAGEAREA)
            }
        }

    }

     private inner class EANTextWatcher : TextWatcher {

        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

        }

        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {

        }

        /**
         * Runs a product lookup after every edit of the EAN field and does nothing when the field
         * is empty. A match selects the product, clears the storage area and preselects the area
         * when there is just one. No match clears the product, the storage area and the code
         * field. setProductValues writes back the same EAN, so setText is skipped and the typed
         * text stays untouched.
         */
        override fun afterTextChanged(s: Editable) {
            if(ean.text.toString().isEmpty())
                return

            val selectionArgs = arrayOf(ean.text.toString())

            val product = DBProduct.querySingle(
                this@NewArrivalActivity,
                "ean_code = ?",
                selectionArgs,
                null
            )

            setProductValues(product)
            setProductStorageAreaValues(null)

            // With a match, the old storage area code stays in its field until a storage area is
            // actually selected.
            if(product == null) setStorageAreaCodeWithoutListener("")

            if(product != null) {
                val productStorageAreas =
                        ProductHelper.getProductStorageAreas(this@NewArrivalActivity, product)
                if(productStorageAreas.size == 1){
                    setProductStorageAreaValues(productStorageAreas[0])
                }
            }
        }
    }

    private inner class StorageAreaCodeTextWatcher : TextWatcher {

        override fun beforeTextChanged(charSequence: CharSequence, start: Int, count: Int, after: Int) {

        }

        override fun onTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int) {

        }

        /**
         * Runs a storage area lookup after every edit of the code field and does nothing when the
         * field is empty. An unknown code clears the product, the EAN and the area. A known code
         * with exactly one product stored there selects both; with several, the form is left
         * unchanged.
         */
        override fun afterTextChanged(editable: Editable) {
            if(storageAreaCode.text.toString().isEmpty())
                return

            val selectionArgs = arrayOf(storageAreaCode.text.toString())
            val storageArea = DBStorageArea.querySingle(
                    this@NewArrivalActivity,
                    "barcode = ?",
                    selectionArgs,
                    null
            )

            if(storageArea == null){
                setProductValues(null)
                // setProductValues(null) does not touch the EAN field, so it is cleared here
                // explicitly without its listener.
                setEanWithoutListener("")
                setProductStorageAreaValues(null)
            } else {
                val productStorageAreas = ProductHelper.getProductStorageAreas(this@NewArrivalActivity, storageArea)

                if(productStorageAreas.size == 1){
                    setProductValues(DBProduct.querySingle(this@NewArrivalActivity, productStorageAreas[0].productId))
                    setProductStorageAreaValues(productStorageAreas[0])
                }
            }
        }
    }

    /**
     * Tells which field a scan result belongs to; see scanOrigin.
     */
    private enum class ScanOrigin {
        EAN,
        STORAGEAREA
    }

    /**
     * Request codes for the picker and edit activities. They need to differ from each other and
     * from IntentIntegrator.REQUEST_CODE, because onActivityResult takes the first matching
     * branch.
     */
    companion object {

        private val INTENT_CHOOSE_PRODUCT = 1
        private val INTENT_CHOOSE_SUPPLIER = 2
        private val INTENT_CHOOSE_PRODUCTSTORAGE = 3
        private val INTENT_ADD_PRODUCT = 4
    }
}
