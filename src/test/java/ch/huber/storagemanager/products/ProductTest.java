/*
 * Robolectric tests for the product list and edit screens. Categories and products go straight
 * into the tables with addCategory and addProduct, while the screens are driven as a user would.
 * type fills a field, openEdit builds the edit screen from the intent the list just started, and
 * pick answers the request a picker was opened with, using RESULT_OK and an id extra. List counts
 * are awaited with idleUntil because the list loads asynchronously, and what was saved is read
 * back through DBProduct.
 */
package ch.huber.storagemanager.products;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SearchView;

import org.junit.Test;

import java.io.File;
import java.io.FileOutputStream;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import ch.huber.storagemanager.AppTestCase;
import ch.huber.storagemanager.R;
import ch.huber.storagemanager.activities.productcategories.list.ProductCategoryListActivity;
import ch.huber.storagemanager.activities.products.edit.ProductEditActivity;
import ch.huber.storagemanager.activities.products.list.ProductListActivity;
import ch.huber.storagemanager.database.models.Product;
import ch.huber.storagemanager.database.models.ProductCategory;
import ch.huber.storagemanager.database.models.StorageArea;
import ch.huber.storagemanager.helper.tables.DBProduct;
import ch.huber.storagemanager.helper.tables.DBProductCategory;
import ch.huber.storagemanager.helper.tables.DBStorageArea;

import static ch.huber.storagemanager.products.Screens.clickDialogButton;
import static ch.huber.storagemanager.products.Screens.clickDialogItem;
import static ch.huber.storagemanager.products.Screens.dialogText;
import static ch.huber.storagemanager.products.Screens.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ProductTest extends AppTestCase {

    private long addCategory(String title) {
        ProductCategory category = new ProductCategory();
        category.setTitle(title);
        // The insert's Uri ends in the new row's id.
        return Long.parseLong(DBProductCategory.insert(context, category).getLastPathSegment());
    }

    /**
     * A product with only a title and a category: no EAN, prices or stock.
     */
    private void addProduct(String title, long category) {
        Product product = new Product();
        product.setTitle(title);
        product.setCategory(category);
        DBProduct.insert(context, product);
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Hands the picked id back to the screen that opened the picker, as the picker would. */
    private static void pick(Activity activity, Class<?> picker, String extra, long id) {
        // Consumes the next started-for-result intent and checks that it went to the expected
        // picker.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(picker.getName(), started.intent.getComponent().getClassName());
        // Answering with the captured intent lets Robolectric match the result to the screen's own
        // request.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent().putExtra(extra, id));
    }

    private ProductEditActivity openEdit(ProductListActivity list) {
        Intent next = shadowOf(list).getNextStartedActivity();
        assertEquals(ProductEditActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(ProductEditActivity.class, next).setup().get();
    }

    /**
     * Two products are entered (category picked, EAN typed or scanned, prices, own tax)
     * next to three others, listed, searched and filtered; a sixth hits the free maximum of 5;
     * one is edited and one deleted.
     */
    @Test
    public void createListSearchFilterEditDeleteUpToTheFreeMaximum() throws Exception {
        long food = addCategory("Food");
        // The default category is found by its localized title; it holds Soap, while Bread and
        // Cheese go to Food.
        long defaultCategory = DBProductCategory.query(context, "title=?", new String[]{context.getString(R.string.default_category)}, null).get(0).getId();
        addProduct("Bread", food);
        addProduct("Cheese", food);
        addProduct("Soap", defaultCategory);

        ProductListActivity list = Robolectric.buildActivity(ProductListActivity.class).setup().get();
        ListView listView = list.findViewById(R.id.product_list_list);
        // Three products exist before any is added through the screen.
        idleUntil(() -> listView.getCount() == 3);

        list.findViewById(R.id.product_list_add).performClick();
        ProductEditActivity edit = openEdit(list);
        type(edit, R.id.new_product_title_edittext, "Cola");
        type(edit, R.id.new_product_ean_code_edittext, "7610000000017");
        type(edit, R.id.new_product_purchase_price_edittext, "1.20");
        type(edit, R.id.new_product_sale_price_edittext, "2.50");
        // Ticking the box switches the product from the default tax to its own, which is why
        // isUseDefaultTax is false below.
        edit.findViewById(R.id.new_product_tax_checkbox).performClick();
        type(edit, R.id.new_product_tax_edittext, "8.1");
        edit.findViewById(R.id.new_product_productcategory_edittext).performClick();
        // The category field opens the category list for result, and the food id comes back in
        // productcategoryId.
        pick(edit, ProductCategoryListActivity.class, "productcategoryId", food);
        shadowOf(edit).clickMenuItem(R.id.product_edit_optionsmenu_save);
        assertTrue(edit.isFinishing());

        list.findViewById(R.id.product_list_add).performClick();
        edit = openEdit(list);
        type(edit, R.id.new_product_title_edittext, "Lemonade");
        edit.findViewById(R.id.new_product_ean_code_scan_button).performClick();
        // The scan button starts an activity for result; its answer carries the EAN in SCAN_RESULT
        // and the barcode format in SCAN_RESULT_FORMAT.
        Intent scan = shadowOf(edit).getNextStartedActivityForResult().intent;
        shadowOf(edit).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "7610000000024").putExtra("SCAN_RESULT_FORMAT", "EAN_13"));
        edit.findViewById(R.id.new_product_productcategory_edittext).performClick();
        pick(edit, ProductCategoryListActivity.class, "productcategoryId", food);
        shadowOf(edit).clickMenuItem(R.id.product_edit_optionsmenu_save);
        // Three existing products plus Cola and Lemonade make five rows.
        idleUntil(() -> listView.getCount() == 5);

        Product cola = DBProduct.querySingle(context, "ean_code=?", new String[]{"7610000000017"}, null);
        assertEquals("Cola", cola.getTitle());
        assertEquals(food, cola.getCategory());
        // Prices typed as 2.50 and 1.20 are stored as floats, so they are compared with a
        // tolerance.
        assertEquals(2.5f, cola.getSalePrice(), 0.001f);
        assertEquals(1.2f, cola.getPurchasePrice(), 0.001f);
        assertFalse(cola.isUseDefaultTax());
        assertEquals(8.1f, cola.getTax(), 0.001f);
        assertEquals("Lemonade", DBProduct.querySingle(context, "ean_code=?", new String[]{"7610000000024"}, null).getTitle());

        list.findViewById(R.id.product_list_add).performClick();
        edit = openEdit(list);
        type(edit, R.id.new_product_title_edittext, "Water");
        shadowOf(edit).clickMenuItem(R.id.product_edit_optionsmenu_save);
        // A sixth product is refused with the limit message formatted with 5, and the table keeps
        // five.
        assertTrue(dialogText().contains(context.getString(R.string.the_maximum_of_value_products_is_reached, "5")));
        assertEquals(5, DBProduct.query(context, null, null, null).size());

        SearchView search = list.findViewById(R.id.product_list_searchview);
        // Searching by Cola's EAN leaves one row; an empty query brings all five back.
        search.setQuery("7610000000017", false);
        idleUntil(() -> listView.getCount() == 1);
        search.setQuery("", false);
        idleUntil(() -> listView.getCount() == 5);

        shadowOf(list).clickMenuItem(R.id.product_list_optionsmenu_filter);
        // Item 1 of the filter dialog filters by category and opens the category picker; item 0
        // below removes the filter.
        clickDialogItem(1);
        pick(list, ProductCategoryListActivity.class, "productcategoryId", defaultCategory);
        idleUntil(() -> listView.getCount() == 1);
        // Only Soap is in the default category; the row id is a product id.
        assertEquals("Soap", DBProduct.querySingle(context, listView.getItemIdAtPosition(0)).getTitle());

        shadowOf(list).clickMenuItem(R.id.product_list_optionsmenu_filter);
        clickDialogItem(0);
        idleUntil(() -> listView.getCount() == 5);
        shadowOf(listView).performItemClick(1); // by title: Bread, Cheese, Cola, Lemonade, Soap
        edit = openEdit(list);
        // Only the sale price changes, and 2.80 is read back from the Cheese row.
        type(edit, R.id.new_product_sale_price_edittext, "2.80");
        shadowOf(edit).clickMenuItem(R.id.product_edit_optionsmenu_save);
        assertEquals(2.8f, DBProduct.querySingle(context, "title=?", new String[]{"Cheese"}, null).getSalePrice(), 0.001f);

        shadowOf(listView).performItemClick(0);
        edit = openEdit(list);
        // Deleting asks first; after the positive button the edit screen finishes and the list
        // drops to four, with Bread gone.
        shadowOf(edit).clickMenuItem(R.id.product_edit_optionsmenu_delete);
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(edit.isFinishing());
        idleUntil(() -> listView.getCount() == 4);
        assertNull(DBProduct.querySingle(context, "title=?", new String[]{"Bread"}, null));
    }
    /**
     * Refused: an empty title, no category (two exist, none is preselected), an EAN in use, and an
     * initial stock without a storage area (two exist, none is preset).
     */
    @Test
    public void refusesMissingTitleOrCategoryDoubledEanAndStockWithoutArea() {
        // Bread owns the EAN that the form will try again.
        long food = addCategory("Food");
        Product bread = new Product();
        bread.setTitle("Bread");
        bread.setCategory(food);
        bread.setEanCode("7610000000017");
        DBProduct.insert(context, bread);
        // A second storage area in the same storage gives the form two to choose from, so it
        // presets none.
        StorageArea shelf = new StorageArea();
        shelf.setStorageId(DBStorageArea.query(context, null, null, null).get(0).getStorageId());
        shelf.setNr(2);
        shelf.setName("Shelf B");
        DBStorageArea.insert(context, shelf);

        // Built with no intent, the screen starts a new product with empty fields.
        ProductEditActivity edit = Robolectric.buildActivity(ProductEditActivity.class).setup().get();
        // Each save below supplies what the previous one lacked and meets the next refusal: title,
        // category, EAN, storage area.
        shadowOf(edit).clickMenuItem(R.id.product_edit_optionsmenu_save);
        assertTrue(dialogText().contains(context.getString(R.string.title_is_required)));

        type(edit, R.id.new_product_title_edittext, "Cola");
        shadowOf(edit).clickMenuItem(R.id.product_edit_optionsmenu_save);
        assertTrue(dialogText().contains(context.getString(R.string.product_must_have_a_category)));

        edit.findViewById(R.id.new_product_productcategory_edittext).performClick();
        pick(edit, ProductCategoryListActivity.class, "productcategoryId", food);
        type(edit, R.id.new_product_ean_code_edittext, "7610000000017");
        shadowOf(edit).clickMenuItem(R.id.product_edit_optionsmenu_save);
        assertTrue(dialogText().contains(context.getString(R.string.product_with_the_given_ean_code_already_exists)));

        // The EAN is cleared, so only the initial stock of 5 is left to refuse.
        type(edit, R.id.new_product_ean_code_edittext, "");
        type(edit, R.id.new_product_initial_stock_edittext, "5");
        shadowOf(edit).clickMenuItem(R.id.product_edit_optionsmenu_save);
        assertTrue(dialogText().contains(context.getString(R.string.inital_stock_is_only_supported_with_at_least_one_storagearea)));
        assertFalse(edit.isFinishing());
        // No refusal wrote anything: Bread is still the only product.
        assertEquals(1, DBProduct.query(context, null, null, null).size());
    }

    /**
     * Picked from another screen, the list hands back the tapped product's id (its add button
     * still opens a new product); from the start screen's banner it shows only products at their
     * minimum stock.
     */
    @Test
    public void picksAProductForTheCallerAndFiltersToMinimumStock() throws Exception {
        long food = addCategory("Food");
        addProduct("Bread", food);
        Product cheese = new Product();
        cheese.setTitle("Cheese");
        cheese.setCategory(food);
        // Cheese has stock 1, under its minimum of 4; Bread keeps the defaults.
        cheese.setStock(1);
        cheese.setMinStockLevel(4);
        long cheeseId = Long.parseLong(DBProduct.insert(context, cheese).getLastPathSegment());

        // pickProduct opens the list to choose a product for the caller instead of editing one.
        Intent pickIntent = new Intent(context, ProductListActivity.class).putExtra("pickProduct", true);
        ProductListActivity pick = Robolectric.buildActivity(ProductListActivity.class, pickIntent).setup().get();
        ListView pickList = pick.findViewById(R.id.product_list_list);
        idleUntil(() -> pickList.getCount() == 2);
        pick.findViewById(R.id.product_list_add).performClick();
        // In pick mode the add button still starts the edit screen, with productId 0 for a new
        // product; the default of -1 shows that the extra was set.
        assertEquals(0L, shadowOf(pick).getNextStartedActivity().getLongExtra("productId", -1));
        // Row 1 is Cheese, since the rows run by title.
        shadowOf(pickList).performItemClick(1);
        assertTrue(pick.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(pick).getResultCode());
        // The tapped product's id comes back in the productId extra with RESULT_OK, and the list
        // closes.
        assertEquals(cheeseId, shadowOf(pick).getResultIntent().getLongExtra("productId", 0));

        Intent minStockIntent = new Intent(context, ProductListActivity.class).putExtra("FILTER_MIN_STOCK", true);
        ProductListActivity minStock = Robolectric.buildActivity(ProductListActivity.class, minStockIntent).setup().get();
        ListView minStockList = minStock.findViewById(R.id.product_list_list);
        // Only Cheese qualifies here, so one row remains.
        idleUntil(() -> minStockList.getCount() == 1);
        assertEquals(cheeseId, minStockList.getItemIdAtPosition(0));
    }

    /** A picture from the system's picker is kept under the new product's id, with a thumbnail. */
    @Test
    public void pictureFromThePickerIsSavedUnderTheProductId() throws Exception {
        File picked = new File(context.getCacheDir(), "photo.png");
        // A 200 x 200 PNG in the cache directory is what the picker returns.
        try (FileOutputStream out = new FileOutputStream(picked)) {
            Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        ProductEditActivity edit = Robolectric.buildActivity(ProductEditActivity.class).setup().get();
        // A title is set so that the save is accepted.
        type(edit, R.id.new_product_title_edittext, "Cola");
        edit.findViewById(R.id.new_product_gallery_button).performClick();
        ShadowActivity.IntentForResult gallery = shadowOf(edit).getNextStartedActivityForResult();
        // The gallery button asks for content with ACTION_GET_CONTENT; the answer carries the
        // file's Uri as its data.
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.intent.getAction());
        shadowOf(edit).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        shadowOf(edit).clickMenuItem(R.id.product_edit_optionsmenu_save);

        Product cola = DBProduct.querySingle(context, "title=?", new String[]{"Cola"}, null);
        // The stored file name is the new row's id with .png, and both the large picture and the
        // thumbnail exist on disk.
        assertEquals(cola.getId() + ".png", cola.getPictureFileName());
        assertTrue(cola.getPictureLarge(context).exists());
        assertTrue(cola.getPictureThumb(context).exists());
    }
}
