package ch.huber.storagemanager.purchaseorders;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.List;

import ch.huber.storagemanager.AppTestCase;
import ch.huber.storagemanager.R;
import ch.huber.storagemanager.activities.purchaseorder.edit.NewPurchaseOrderAddProductActivity;
import ch.huber.storagemanager.activities.purchaseorder.edit.NewPurchaseOrderFragmentActivity;
import ch.huber.storagemanager.activities.purchaseorder.list.PurchaseOrderListActivity;
import ch.huber.storagemanager.database.models.Product;
import ch.huber.storagemanager.database.models.ProductStorageArea;
import ch.huber.storagemanager.database.models.PurchaseOrder;
import ch.huber.storagemanager.database.models.PurchaseOrderProduct;
import ch.huber.storagemanager.database.models.Supplier;
import ch.huber.storagemanager.helper.tables.DBProduct;
import ch.huber.storagemanager.helper.tables.DBProductStorageArea;
import ch.huber.storagemanager.helper.tables.DBPurchaseOrder;
import ch.huber.storagemanager.helper.tables.DBPurchaseOrderProduct;
import ch.huber.storagemanager.helper.tables.DBStorageArea;
import ch.huber.storagemanager.helper.tables.DBSupplier;
import ch.huber.storagemanager.settings.Settings;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class PurchaseOrderTest extends AppTestCase {

    private Supplier supplier;
    private Product screws;
    private Product nails;

    @Before
    public void data() {
        Settings.setTaxVatMwst(context, 8f);
        supplier = new Supplier();
        supplier.setSupplierNr(7);
        supplier.setCompanyName("Acme AG");
        supplier.setCity("Bern");
        supplier.setEmail("order@acme.example");
        supplier.setId(Long.parseLong(DBSupplier.insert(context, supplier).getLastPathSegment()));
        screws = product("Screws", "1111", 10f);
        nails = product("Nails", "2222", 4.5f);
    }

    private Product product(String title, String ean, float purchasePrice) {
        Product product = new Product();
        product.setTitle(title);
        product.setEanCode(ean);
        product.setPurchasePrice(purchasePrice);
        product.setId(Long.parseLong(DBProduct.insert(context, product).getLastPathSegment()));
        ProductStorageArea area = new ProductStorageArea();
        area.setProductId(product.getId());
        area.setStorageAreaId(DBStorageArea.query(context, null, null, null).get(0).getId());
        DBProductStorageArea.insert(context, area);
        return product;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** The add button opens the product screen; its saved line goes back to the products tab. */
    private static void addProduct(NewPurchaseOrderFragmentActivity edit, String ean, String quantity) {
        edit.findViewById(R.id.new_purchaseorder_product_add_button).performClick();
        Intent request = shadowOf(edit).getNextStartedActivityForResult().intent;
        NewPurchaseOrderAddProductActivity add = Robolectric
                .buildActivity(NewPurchaseOrderAddProductActivity.class, request).setup().get();
        type(add, R.id.new_purchaseorder_add_product_ean, ean);
        type(add, R.id.new_purchaseorder_add_product_quantity, quantity);
        shadowOf(add).clickMenuItem(R.id.new_purchaseorder_add_product_optionsmenu_save);
        shadowOf(edit).receiveResult(request, Activity.RESULT_OK, shadowOf(add).getResultIntent());
        idle();
    }

    @Test
    public void createPurchaseOrderForSupplierWithTwoProducts() {
        PurchaseOrderListActivity list = Robolectric.buildActivity(PurchaseOrderListActivity.class).setup().get();
        list.findViewById(R.id.purchaseorder_list_add).performClick();
        NewPurchaseOrderFragmentActivity edit = Robolectric.buildActivity(NewPurchaseOrderFragmentActivity.class,
                shadowOf(list).getNextStartedActivity()).setup().get();
        idle();

        type(edit, R.id.new_purchaseorder_data_supplier_nr, "7");
        assertEquals("Acme AG", text(edit, R.id.new_purchaseorder_data_supplier_name));
        ((ViewPager) edit.findViewById(R.id.new_purchaseorder_fragment_pager)).setCurrentItem(1);
        idle();
        addProduct(edit, "1111", "3");
        addProduct(edit, "2222", "2");

        // 3 x 10.00 + 2 x 4.50 = 39.00, 8 % tax 3.12, total 42.12 rounded to 0.05
        assertEquals("39.00 CHF", text(edit, R.id.new_purchaseorder_product_totals_subtotal));
        assertEquals("3.12 CHF", text(edit, R.id.new_purchaseorder_product_totals_tax));
        assertEquals("42.10 CHF", text(edit, R.id.new_purchaseorder_product_totals_total));

        shadowOf(edit).clickMenuItem(R.id.new_purchaseorder_optionsmenu_save);
        PurchaseOrder order = DBPurchaseOrder.querySingle(context, null, null, null);
        assertEquals(supplier.getId(), order.getSupplierId());
        assertEquals(42.10f, order.getTotal(), 0.001f);
        List<PurchaseOrderProduct> lines = DBPurchaseOrderProduct.query(context, "purchaseorder_nr=?",
                new String[]{String.valueOf(order.getId())}, "position ASC");
        assertEquals(2, lines.size());
        assertEquals(screws.getId(), lines.get(0).getProduct());
        assertEquals(3f, lines.get(0).getQuantity(), 0f);
        assertEquals(nails.getId(), lines.get(1).getProduct());
    }
}
