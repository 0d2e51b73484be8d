/*
 * Drives the flow that gives a new product storage areas, through Robolectric activities chained
 * by started-for-result intents: the product edit screen opens the product's storage area list,
 * and the storage and storage area lists pick one area and hand it back. Each result is passed
 * back by hand with receiveResult, innermost screen first. The product is then saved with an
 * initial stock, and one more transaction is written to the database. The product is reopened to
 * check the total and the stock that each area row shows. Lists filled by loaders are awaited with
 * idleUntil.
 */
package ch.huber.storagemanager.productstorages;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.util.List;

import ch.huber.storagemanager.AppTestCase;
import ch.huber.storagemanager.R;
import ch.huber.storagemanager.activities.products.edit.ProductEditActivity;
import ch.huber.storagemanager.activities.productstorages.list.ProductStorageListActivity;
import ch.huber.storagemanager.activities.storageareas.list.StorageAreaListActivity;
import ch.huber.storagemanager.activities.storages.list.StorageListActivity;
import ch.huber.storagemanager.database.models.Product;
import ch.huber.storagemanager.database.models.ProductStorageArea;
import ch.huber.storagemanager.database.models.StorageArea;
import ch.huber.storagemanager.database.models.Transaction;
import ch.huber.storagemanager.helper.formats.FormatHelper;
import ch.huber.storagemanager.helper.product.ProductStockHelper;
import ch.huber.storagemanager.helper.tables.DBProduct;
import ch.huber.storagemanager.helper.tables.DBProductStorageArea;
import ch.huber.storagemanager.helper.tables.DBStorageArea;
import ch.huber.storagemanager.helper.tables.DBTransaction;

import static ch.huber.storagemanager.products.Screens.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ProductStorageTest extends AppTestCase {

    /**
     * From the product's storage area list: add, pick the storage, then its area; the area list
     * and the storage list hand the picked area back.
     */
    private void addArea(ProductStorageListActivity areasOfProduct, int areaPosition) throws Exception {
        // The add button starts the storage list for a result; getNextStartedActivityForResult
        // keeps the request intent so the reply can later be matched to it.
        areasOfProduct.findViewById(R.id.productstorage_list_add).performClick();
        ShadowActivity.IntentForResult toStorages = shadowOf(areasOfProduct).getNextStartedActivityForResult();
        StorageListActivity storages = Robolectric.buildActivity(StorageListActivity.class, toStorages.intent).setup().get();
        ListView storageList = storages.findViewById(R.id.storage_list_list);
        // The loader fills the list off the main thread, so the count is polled; the test expects
        // exactly one storage.
        idleUntil(() -> storageList.getCount() == 1);
        shadowOf(storageList).performItemClick(0);

        ShadowActivity.IntentForResult toAreas = shadowOf(storages).getNextStartedActivityForResult();
        StorageAreaListActivity areas = Robolectric.buildActivity(StorageAreaListActivity.class, toAreas.intent).setup().get();
        ListView areaList = areas.findViewById(R.id.storagearea_list_list);
        // Two areas are expected: the storage's existing one plus Shelf B, which the test inserts
        // first.
        idleUntil(() -> areaList.getCount() == 2);
        shadowOf(areaList).performItemClick(areaPosition);
        // Picking an area finishes the area list at once with its result set.
        assertTrue(areas.isFinishing());

        // Results must travel inward in order: the area list's result goes to the storage list,
        // which then finishes and forwards the area as its own result.
        shadowOf(storages).receiveResult(toAreas.intent, shadowOf(areas).getResultCode(), shadowOf(areas).getResultIntent());
        assertTrue(storages.isFinishing());
        shadowOf(areasOfProduct).receiveResult(toStorages.intent, shadowOf(storages).getResultCode(), shadowOf(storages).getResultIntent());
    }

    /**
     * A new product gets two storage areas and an initial stock in the first; the second
     * gets stock by a count; the product's storage area list shows both with their stock.
     */
    @Test
    public void productGetsStockInTwoStorageAreasAndListsThem() throws Exception {
        StorageArea shelf = new StorageArea();
        // Shelf B goes into the same storage as the first existing area, so both areas appear
        // under the one storage that addArea picks.
        shelf.setStorageId(DBStorageArea.query(context, null, null, null).get(0).getStorageId());
        shelf.setNr(2);
        shelf.setName("Shelf B");
        DBStorageArea.insert(context, shelf);

        ProductEditActivity edit = Robolectric.buildActivity(ProductEditActivity.class).setup().get();
        ((EditText) edit.findViewById(R.id.new_product_title_edittext)).setText("Cola");
        edit.findViewById(R.id.new_product_storagearea_edittext).performClick();
        ShadowActivity.IntentForResult toAreasOfProduct = shadowOf(edit).getNextStartedActivityForResult();
        ProductStorageListActivity areasOfProduct = Robolectric.buildActivity(ProductStorageListActivity.class, toAreasOfProduct.intent).setup().get();
        // Positions 0 and 1 pick the two different areas of that storage, so the product ends up
        // with two allocations.
        addArea(areasOfProduct, 0);
        addArea(areasOfProduct, 1);
        ListView rows = areasOfProduct.findViewById(R.id.productstorage_list_list);
        idleUntil(() -> rows.getCount() == 2);
        // Going back finishes the list with a result, which the edit screen turns into the summary
        // text checked below.
        areasOfProduct.onBackPressed();
        shadowOf(edit).receiveResult(toAreasOfProduct.intent, shadowOf(areasOfProduct).getResultCode(), shadowOf(areasOfProduct).getResultIntent());
        assertEquals("2 " + context.getString(R.string.storageareas),
                ((EditText) edit.findViewById(R.id.new_product_storagearea_edittext)).getText().toString());

        ((EditText) edit.findViewById(R.id.new_product_initial_stock_edittext)).setText("5");
        // Saving stores the product, its two area allocations and the initial stock of 5.
        shadowOf(edit).clickMenuItem(R.id.product_edit_optionsmenu_save);
        assertTrue(edit.isFinishing());

        Product cola = DBProduct.querySingle(context, "title=?", new String[]{"Cola"}, null);
        // Sorted by _id, so index 1 is the second allocation added, Shelf B.
        List<ProductStorageArea> allocations = DBProductStorageArea.query(context, "productId=?", new String[]{String.valueOf(cola.getId())}, "_id");
        assertEquals(2, allocations.size());
        Transaction count = new Transaction();
        count.setProduct(cola.getId());
        count.setProductStorageArea(allocations.get(1).getId());
        count.setQuantity(3);
        // Type 3 with quantity 3 must add 3 to the stock, since the total checked next is 5
        // initial plus 3 = 8.
        count.setType(3);
        count.setTimestamp(System.currentTimeMillis());
        DBTransaction.insert(context, count);
        assertEquals(8f, ProductStockHelper.calculate(context, cola), 0.001f);

        // The edit screen is rebuilt for the saved product by passing its id as the productId
        // extra.
        edit = Robolectric.buildActivity(ProductEditActivity.class, new Intent().putExtra("productId", cola.getId())).setup().get();
        edit.findViewById(R.id.new_product_stock_container).performClick();
        Intent toList = shadowOf(edit).getNextStartedActivityForResult().intent;
        assertEquals(cola.getId(), toList.getLongExtra("productId", 0));
        areasOfProduct = Robolectric.buildActivity(ProductStorageListActivity.class, toList).setup().get();
        ListView list = areasOfProduct.findViewById(R.id.productstorage_list_list);
        idleUntil(() -> list.getCount() == 2);
        // Rows follow the allocation order: the first area shows the initial 5, the second the
        // counted 3.
        assertEquals(FormatHelper.getFormattedQuantity(context, 5) + " pcs", stockOf(list, 0));
        assertEquals(FormatHelper.getFormattedQuantity(context, 3) + " pcs", stockOf(list, 1));
    }

    /**
     * The row is built straight from the adapter with no recycled view, so it does not depend on
     * the ListView having laid out its children.
     */
    private static String stockOf(ListView list, int position) {
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(R.id.productstorage_list_row_stock_textview)).getText().toString();
    }
}
