/*
 * Tests the stock and price arithmetic. The stock test books transactions on two storage places of
 * one product and checks that ProductStockHelper replays each place from its last inventory, then
 * sums the places into the stored product stock. The price tests first write tax and rounding
 * values into Settings, then call OrderCalc and ProductSalePriceCalculations with the same
 * context. area and book insert the link and transaction rows, with ids parsed from the returned
 * URIs.
 */
package ch.huber.storagemanager.helper;

import android.net.Uri;

import org.junit.Test;

import java.util.Arrays;

import ch.huber.storagemanager.AppTestCase;
import ch.huber.storagemanager.database.models.OrderProduct;
import ch.huber.storagemanager.database.models.Product;
import ch.huber.storagemanager.database.models.ProductStorageArea;
import ch.huber.storagemanager.database.models.Transaction;
import ch.huber.storagemanager.helper.calculations.OrderCalc;
import ch.huber.storagemanager.helper.calculations.ProductSalePriceCalculations;
import ch.huber.storagemanager.helper.product.ProductStockHelper;
import ch.huber.storagemanager.helper.tables.DBProduct;
import ch.huber.storagemanager.helper.tables.DBProductStorageArea;
import ch.huber.storagemanager.helper.tables.DBTransaction;
import ch.huber.storagemanager.settings.Settings;

import static org.junit.Assert.assertEquals;

public class StockAndPriceTest extends AppTestCase {

    @Test
    public void stockIsReplayedFromTheLastInventory() {
        Product product = new Product();
        product.setTitle("Screw");
        product.setId(idOf(DBProduct.insert(context, product)));
        // The shelf link uses the default area; area id 99 has no area row inserted here, only the
        // link row refers to it.
        ProductStorageArea shelf = area(product, Settings.getTmpDefaultStorageAreaId(context));
        ProductStorageArea cellar = area(product, 99);

        book(product, shelf, 1, 10, 1000);   // arrival
        book(product, shelf, 2, 3, 2000);    // outgoing
        book(product, shelf, 3, 20, 3000);   // inventory
        // Booked after the inventory at 3000, so it counts on top of it, while the bookings at
        // 1000 and 2000 are replaced by the count.
        book(product, shelf, 1, 5, 4000);
        book(product, cellar, 1, 4, 1500);

        // Shelf: 20 counted, plus 5 arrived later, gives 25; before the inventory it held 10 in
        // minus 3 out, which is 7; the cellar holds only its 4, so the product has 25 + 4 = 29.
        assertEquals(25f, ProductStockHelper.get(context, shelf), 0f);
        assertEquals(7f, ProductStockHelper.getStockBeforeLastInventory(context, shelf), 0f);
        assertEquals(20f, ProductStockHelper.getStockOfLastInventory(context, shelf), 0f);
        // calculate also writes the sum into the product row, which is why the fresh read below
        // shows 29.
        assertEquals(29f, ProductStockHelper.calculate(context, product), 0f);
        assertEquals(29f, DBProduct.querySingle(context, product.getId()).getStock(), 0f);
    }

    @Test
    public void orderTotalsFollowTaxSettingAndRounding() {
        // These values are written before each calculation, which takes them through the context.
        Settings.setTaxVatMwst(context, 8);
        Settings.setTaxInSalepriceIncluded(context, false);
        Settings.setCurrencyRound(context, 0.05f);
        OrderProduct line = new OrderProduct();
        line.setUnitprice(10);
        line.setQuantity(5);
        line.setQuantityReturn(2);
        line.setDiscount(10);
        line.setDiscountInPercent(true);
        line.setTaxRate(8);
        line.setTaxIncluded(false);

        // 10 x (5 - 2) = 30, less 10% = 27 net, 2.16 tax; delivery 10 net with 0.80 tax
        assertEquals(27f, OrderCalc.getSubtotal(context, Arrays.asList(line)), 0.001f);
        // The second argument, 10, is the delivery amount; the 0.001 tolerance absorbs float error
        // in the sums.
        assertEquals(2.96f, OrderCalc.getTax(context, Arrays.asList(line), 10), 0.001f);
        // 29.16 + 10.80 = 39.96, rounded to 0.05
        assertEquals(39.95f, OrderCalc.getTotal(context, Arrays.asList(line), 10), 0.001f);
    }

    @Test
    public void productTaxIsTruncatedToCents() {
        Settings.setTaxVatMwst(context, 8);
        Settings.setTaxInSalepriceIncluded(context, true);
        ProductSalePriceCalculations calculations = new ProductSalePriceCalculations(context);
        Product product = new Product();
        product.setSalePrice(21.5f);

        // 21.50 / 1.08 = 19.907 is cut to 19.90
        assertEquals(19.9f, calculations.getPriceWithoutTax(product), 0.001f);
        // The tax is the sale price minus the truncated net price, 21.50 - 19.90 = 1.60, not a
        // truncated 8% of 19.90, which would be 1.59.
        assertEquals(1.6f, calculations.getTaxOfProduct(product), 0.001f);

        Settings.setTaxInSalepriceIncluded(context, false);
        // With the default tax switched off, the product's own 2.5 rate counts instead of the 8 in
        // Settings, giving 12.50 + 0.31 = 12.81.
        product.setUseDefaultTax(false);
        product.setTax(2.5f);
        product.setSalePrice(12.5f);
        // own rate: 12.50 x 2.5% = 0.3125 is cut to 0.31
        assertEquals(12.81f, calculations.getPriceWithTax(product), 0.001f);
    }

    /**
     * Links the product to an area id and stores the link's new id, which book then puts on each
     * transaction.
     */
    private ProductStorageArea area(Product product, long storageAreaId) {
        ProductStorageArea productStorageArea = new ProductStorageArea();
        productStorageArea.setProductId(product.getId());
        productStorageArea.setStorageAreaId(storageAreaId);
        productStorageArea.setId(idOf(DBProductStorageArea.insert(context, productStorageArea)));
        return productStorageArea;
    }

    /**
     * Only product, place, type, quantity and time are set; no customer or order.
     */
    private void book(Product product, ProductStorageArea area, int type, float quantity, long timestamp) {
        Transaction transaction = new Transaction();
        transaction.setProduct(product.getId());
        transaction.setProductStorageArea(area.getId());
        transaction.setType(type);
        transaction.setQuantity(quantity);
        transaction.setTimestamp(timestamp);
        DBTransaction.insert(context, transaction);
    }

    private static long idOf(Uri uri) {
        return Long.parseLong(uri.getLastPathSegment());
    }
}
