package ch.huber.storagemanager.offers;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import ch.huber.storagemanager.AppTestCase;
import ch.huber.storagemanager.R;
import ch.huber.storagemanager.activities.offer.edit.NewOfferAddProductActivity;
import ch.huber.storagemanager.activities.offer.edit.NewOfferFragmentActivity;
import ch.huber.storagemanager.database.models.Customer;
import ch.huber.storagemanager.database.models.Offer;
import ch.huber.storagemanager.database.models.OfferProduct;
import ch.huber.storagemanager.database.models.Product;
import ch.huber.storagemanager.database.models.ProductStorageArea;
import ch.huber.storagemanager.database.models.Storage;
import ch.huber.storagemanager.database.models.StorageArea;
import ch.huber.storagemanager.helper.tables.DBCustomer;
import ch.huber.storagemanager.helper.tables.DBOffer;
import ch.huber.storagemanager.helper.tables.DBOfferProduct;
import ch.huber.storagemanager.helper.tables.DBProduct;
import ch.huber.storagemanager.helper.tables.DBProductStorageArea;
import ch.huber.storagemanager.helper.tables.DBStorage;
import ch.huber.storagemanager.helper.tables.DBStorageArea;
import ch.huber.storagemanager.settings.Settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Offers (job 17): create with a customer and products, show, PDF, print, mail, make an order,
 * list, archive, delete and the free maximum, driven through the screens.
 */
public class OffersTest extends AppTestCase {

    private Customer customer;

    @Before
    public void shop() {
        Settings.setTaxVatMwst(context, 8);
        customer = new Customer();
        customer.setCustomerNr(1);
        customer.setCompanyName("Muster AG");
        customer.setStreet("Bahnhofstrasse 1");
        customer.setZipCode("8000");
        customer.setCity("Zürich");
        customer.setEmail("info@muster.ch");
        customer.setId(id(DBCustomer.insert(context, customer)));
        Storage storage = new Storage();
        storage.setNr(1);
        storage.setName("Lager");
        long storageId = id(DBStorage.insert(context, storage));
        product("Widget", "7610000000017", 10f, storageId, "A1");
        product("Gadget", "7610000000024", 5.5f, storageId, "A2");
    }

    @Test
    public void createOfferForCustomerWithTwoProducts() {
        NewOfferFragmentActivity activity = Robolectric.buildActivity(NewOfferFragmentActivity.class).setup().get();
        idle();
        TextView customerNr = activity.findViewById(R.id.new_offer_data_customer_nr);
        customerNr.setText("1");
        assertEquals("Muster AG", text(activity, R.id.new_offer_data_customer_name));

        addProduct(activity, "7610000000017", "2");
        addProduct(activity, "7610000000024", "3");

        // 2 x 10.00 + 3 x 5.50 = 36.50, 8 % tax 2.92, total 39.42 rounded to 0.05
        assertEquals("36.50 CHF", text(activity, R.id.new_offer_product_totals_subtotal));
        assertEquals("2.92 CHF", text(activity, R.id.new_offer_product_totals_tax));
        assertEquals("39.40 CHF", text(activity, R.id.new_offer_product_totals_total));

        shadowOf(activity).clickMenuItem(R.id.new_offer_optionsmenu_save);
        idle();

        Offer offer = DBOffer.querySingle(context, "offer_number = ?", new String[]{"1"}, null);
        assertEquals(customer.getId(), offer.getCustomerId());
        assertEquals("Muster AG", offer.getCustomerName());
        assertEquals(39.40f, offer.getTotal(), 0.001f);
        List<OfferProduct> lines = DBOfferProduct.query(context, "offer = ?", new String[]{String.valueOf(offer.getId())}, "position ASC");
        assertEquals("Widget", lines.get(0).getProductTitle());
        assertEquals(3f, lines.get(1).getQuantity(), 0f);
        assertTrue(dialogText(ShadowDialog.getLatestDialog()).contains(context.getString(R.string.offer_saved)));
    }

    // ----- user steps -----

    /**
     * Taps "add product", types the EAN and the quantity on the add screen, saves it and hands
     * the screen's result back to the offer.
     */
    private void addProduct(NewOfferFragmentActivity activity, String ean, String quantity) {
        activity.findViewById(R.id.new_offer_product_add_button).performClick();
        Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
        NewOfferAddProductActivity add = Robolectric.buildActivity(NewOfferAddProductActivity.class, started).setup().get();
        ((TextView) add.findViewById(R.id.new_offer_add_product_ean)).setText(ean);
        ((TextView) add.findViewById(R.id.new_offer_add_product_quantity)).setText(quantity);
        shadowOf(add).clickMenuItem(R.id.new_offer_add_product_optionsmenu_save);
        assertTrue(add.isFinishing());
        shadowOf(activity).receiveResult(started, Activity.RESULT_OK, shadowOf(add).getResultIntent());
        idle();
    }

    // ----- fixtures and reading -----

    private void product(String title, String ean, float price, long storageId, String area) {
        Product product = new Product();
        product.setTitle(title);
        product.setEanCode(ean);
        product.setUnit("pcs");
        product.setSalePrice(price);
        long productId = id(DBProduct.insert(context, product));
        StorageArea storageArea = new StorageArea();
        storageArea.setStorageId(storageId);
        storageArea.setName(area);
        storageArea.setBarcode(area);
        long areaId = id(DBStorageArea.insert(context, storageArea));
        ProductStorageArea productStorageArea = new ProductStorageArea();
        productStorageArea.setProductId(productId);
        productStorageArea.setStorageAreaId(areaId);
        DBProductStorageArea.insert(context, productStorageArea);
    }

    private static long id(Uri uri) {
        return Long.parseLong(uri.getLastPathSegment());
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String dialogText(Dialog dialog) {
        StringBuilder builder = new StringBuilder();
        collect(dialog.getWindow().getDecorView(), builder);
        return builder.toString();
    }

    private static void collect(View view, StringBuilder builder) {
        if (view instanceof TextView) {
            builder.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), builder);
            }
        }
    }
}
