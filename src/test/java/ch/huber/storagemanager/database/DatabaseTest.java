/*
 * Database tests run against the context of AppTestCase. One checks what a new database holds: one
 * storage, one area in it, the settings' default area id and the default category. The other
 * writes one customer, area, product, order and transaction through the DB helper classes and
 * reads each back through its content provider URI. Both write and read paths must therefore agree
 * on column names and ids. idOf takes the new row id from the URI an insert returns, and single
 * asserts exactly one match and builds the model from that cursor row.
 */
package ch.huber.storagemanager.database;

import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;

import java.util.List;
import java.util.function.Function;

import ch.huber.storagemanager.AppTestCase;
import ch.huber.storagemanager.database.models.Customer;
import ch.huber.storagemanager.database.models.Order;
import ch.huber.storagemanager.database.models.Product;
import ch.huber.storagemanager.database.models.ProductCategory;
import ch.huber.storagemanager.database.models.Storage;
import ch.huber.storagemanager.database.models.StorageArea;
import ch.huber.storagemanager.database.models.Transaction;
import ch.huber.storagemanager.helper.tables.DBCustomer;
import ch.huber.storagemanager.helper.tables.DBOrder;
import ch.huber.storagemanager.helper.tables.DBProduct;
import ch.huber.storagemanager.helper.tables.DBProductCategory;
import ch.huber.storagemanager.helper.tables.DBStorage;
import ch.huber.storagemanager.helper.tables.DBStorageArea;
import ch.huber.storagemanager.helper.tables.DBTransaction;
import ch.huber.storagemanager.provider.CustomerProvider;
import ch.huber.storagemanager.provider.OrderProvider;
import ch.huber.storagemanager.provider.ProductProvider;
import ch.huber.storagemanager.provider.StorageAreaProvider;
import ch.huber.storagemanager.provider.TransactionProvider;
import ch.huber.storagemanager.settings.Settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class DatabaseTest extends AppTestCase {

    @Test
    public void freshDatabaseHasDefaultStorageAndArea() {
        // Null selection, arguments and order read every row of the table.
        List<Storage> storages = DBStorage.query(context, null, null, null);
        assertEquals(1, storages.size());
        List<StorageArea> areas = DBStorageArea.query(context, null, null, null);
        assertEquals(1, areas.size());
        assertEquals(storages.get(0).getId(), areas.get(0).getStorageId());
        // The id kept in Settings must equal the id of the one area created with the database.
        assertEquals(areas.get(0).getId(), Settings.getTmpDefaultStorageAreaId(context));
        List<ProductCategory> categories = DBProductCategory.query(context, null, null, null);
        // Only the first row of an unordered query is checked, so the default category must come
        // back first.
        assertEquals(context.getString(ch.huber.storagemanager.R.string.default_category), categories.get(0).getTitle());
    }

    @Test
    public void recordsWrittenThroughHelpersReadBackThroughProviders() {
        Customer customer = new Customer();
        customer.setCustomerNr(7);
        customer.setCompanyName("Muster AG");
        customer.setEmail("info@muster.example");
        customer.setDiscount(2.5f);
        customer.setDiscountInPercent(true);
        // insert returns a content URI whose last path segment is the new row id.
        long customerId = idOf(DBCustomer.insert(context, customer));
        // The selection names the provider's column, company_name, not the model's property, and
        // binds the value as an argument.
        Customer readCustomer = single(CustomerProvider.CONTENT_URI, "company_name = ?", "Muster AG", Customer::new);
        assertEquals(customerId, readCustomer.getId());
        assertEquals(7, readCustomer.getCustomerNr());
        assertEquals("info@muster.example", readCustomer.getEmail());
        // A delta of 0 is enough: 2.5 is exact as a float and is stored and read back as the same
        // value.
        assertEquals(2.5f, readCustomer.getDiscount(), 0f);
        assertTrue(readCustomer.isDiscountInPercent());

        StorageArea area = new StorageArea();
        // Storage id 1 is the default storage; the count of 2 below, the default area plus this
        // one, proves that id.
        area.setStorageId(1);
        area.setNr(2);
        area.setName("Shelf B");
        area.setBarcode("SB-2");
        long areaId = idOf(DBStorageArea.insert(context, area));
        StorageArea readArea = single(StorageAreaProvider.CONTENT_URI, "barcode = ?", "SB-2", StorageArea::new);
        assertEquals(areaId, readArea.getId());
        assertEquals("Shelf B", readArea.getName());
        // The helper query selects on the column storageId, while the provider lookup above used
        // barcode.
        assertEquals(2, DBStorageArea.query(context, "storageId = ?", new String[]{"1"}, null).size());

        Product product = new Product();
        product.setTitle("Screw");
        product.setEanCode("7610000000017");
        product.setSalePrice(1.25f);
        product.setMinStockLevel(3);
        long productId = idOf(DBProduct.insert(context, product));
        Product readProduct = single(ProductProvider.CONTENT_URI, "ean_code = ?", "7610000000017", Product::new);
        assertEquals(productId, readProduct.getId());
        // querySingle by id reads the same row through the helper path, so both paths are checked
        // for the product.
        assertEquals("Screw", DBProduct.querySingle(context, productId).getTitle());
        assertEquals(1.25f, readProduct.getSalePrice(), 0f);

        Order order = new Order();
        order.setOrderNr(1);
        order.setCustomerId(customerId);
        order.setCustomerName("Muster AG");
        order.setTotal(12.5f);
        long orderId = idOf(DBOrder.insert(context, order));
        // Orders are found by their customer column, which holds the customer's row id as text.
        Order readOrder = single(OrderProvider.CONTENT_URI, "customer = ?", String.valueOf(customerId), Order::new);
        assertEquals(orderId, readOrder.getId());
        assertEquals(12.5f, readOrder.getTotal(), 0f);

        Transaction transaction = new Transaction();
        transaction.setProduct(productId);
        transaction.setType(2);
        transaction.setQuantity(4);
        transaction.setCustomer(customerId);
        transaction.setOrder(orderId);
        transaction.setTimestamp(1000);
        long transactionId = idOf(DBTransaction.insert(context, transaction));
        // The order_nr column of a transaction holds the order's row id, not its order number of
        // 1.
        Transaction readTransaction = single(TransactionProvider.CONTENT_URI, "order_nr = ?", String.valueOf(orderId), Transaction::new);
        assertEquals(transactionId, readTransaction.getId());
        assertEquals(productId, readTransaction.getProduct());
        assertEquals(4f, readTransaction.getQuantity(), 0f);
        // querySingle by id must give back the customer id written with setCustomer.
        assertEquals(customerId, DBTransaction.querySingle(context, transactionId).getCustomer());
    }

    /**
     * Throws NumberFormatException if the last segment is not a number.
     */
    private static long idOf(Uri uri) {
        return Long.parseLong(uri.getLastPathSegment());
    }

    /** The one row the provider returns for the selection, read by the model's cursor constructor. */
    private <T> T single(Uri uri, String selection, String arg, Function<Cursor, T> model) {
        // try-with-resources closes the cursor even when the count assertion fails; moveToFirst
        // must come first, because the model constructor reads the current row.
        try (Cursor cursor = context.getContentResolver().query(uri, null, selection, new String[]{arg}, null)) {
            assertEquals(1, cursor.getCount());
            cursor.moveToFirst();
            return model.apply(cursor);
        }
    }
}
