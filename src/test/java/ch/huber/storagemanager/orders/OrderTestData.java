package ch.huber.storagemanager.orders;

import android.content.Context;
import android.net.Uri;

import ch.huber.storagemanager.database.models.Customer;
import ch.huber.storagemanager.database.models.Product;
import ch.huber.storagemanager.database.models.ProductStorageArea;
import ch.huber.storagemanager.database.models.Transaction;
import ch.huber.storagemanager.helper.product.ProductStockHelper;
import ch.huber.storagemanager.helper.tables.DBCustomer;
import ch.huber.storagemanager.helper.tables.DBProduct;
import ch.huber.storagemanager.helper.tables.DBProductStorageArea;
import ch.huber.storagemanager.helper.tables.DBStorageArea;
import ch.huber.storagemanager.helper.tables.DBTransaction;

/**
 * What the order tests start from, written through the app's own table helpers: a customer with
 * a discount and products in stock in the default storage area (an arrival of 10 each).
 */
class OrderTestData {

    static long id(Uri uri) {
        return Long.parseLong(uri.getLastPathSegment());
    }

    static Customer customer(Context context, long nr, String name, float discountPercent) {
        Customer customer = new Customer();
        customer.setCustomerNr(nr);
        customer.setCompanyName(name);
        customer.setStreet("Bahnhofstrasse 1");
        customer.setZipCode("8000");
        customer.setCity("Zürich");
        customer.setEmail("einkauf@muster.example");
        customer.setDiscount(discountPercent);
        customer.setDiscountInPercent(true);
        customer.setId(id(DBCustomer.insert(context, customer)));
        return customer;
    }

    /**
     * Returns the product's storage area (product id via getProductId()).
     */
    static ProductStorageArea productInStock(Context context, String title, String ean, float price, float stock) {
        Product product = new Product();
        product.setTitle(title);
        product.setEanCode(ean);
        product.setUnit("pcs");
        product.setSalePrice(price);
        product.setId(id(DBProduct.insert(context, product)));

        ProductStorageArea psa = new ProductStorageArea();
        psa.setProductId(product.getId());
        psa.setStorageAreaId(DBStorageArea.query(context, null, null, null).get(0).getId());
        psa.setId(id(DBProductStorageArea.insert(context, psa)));

        Transaction arrival = new Transaction();
        arrival.setType(1);
        arrival.setProduct(product.getId());
        arrival.setProductStorageArea(psa.getId());
        arrival.setQuantity(stock);
        arrival.setTimestamp(1000);
        DBTransaction.insert(context, arrival);
        ProductStockHelper.calculate(context, product);
        return psa;
    }

    static float stock(Context context, ProductStorageArea psa) {
        return DBProduct.querySingle(context, psa.getProductId()).getStock();
    }
}
