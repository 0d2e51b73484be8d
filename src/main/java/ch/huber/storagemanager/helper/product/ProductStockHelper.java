/*
 * Derives a product's stock from its transaction history, per storage area and in total. For one
 * area, get starts from the quantity of the newest inventory transaction and applies the incoming
 * and outgoing transactions recorded after it. calculate sums that over all of the product's areas
 * and writes the total back to the product row. getStockBeforeLastInventory replays history up to
 * the newest inventory, giving the stock just before that count.
 */
package ch.huber.storagemanager.helper.product;

import android.content.Context;

import ch.huber.storagemanager.database.models.Product;
import ch.huber.storagemanager.database.models.ProductStorageArea;
import ch.huber.storagemanager.database.models.Transaction;
import ch.huber.storagemanager.helper.tables.DBProduct;
import ch.huber.storagemanager.helper.tables.DBTransaction;

import java.util.List;

public class ProductStockHelper {

    /**
     * Saves the summed stock into the product through DBProduct.update, so callers get both the
     * value and an updated stored stock.
     */
    public static float calculate(Context context, Product product) {
        float stock = 0;
        List<ProductStorageArea> productStorageAreas = ProductHelper.getProductStorageAreas(context, product);
        for (ProductStorageArea psa : productStorageAreas) {
            stock += get(context, psa);
        }
        product.setStock(stock);
        DBProduct.update(context, product);

        return stock;
    }

    /**
     * Example: the newest inventory is 10 at time 100, followed by incoming 5 at 120 and outgoing
     * 3 at 130, giving 12. With no inventory, the replay starts at 0 from time 0.
     */
    public static float get(Context context, ProductStorageArea productStorageArea) {
        Transaction lastInventory = getLastInventory(context, productStorageArea);

        float stock = 0;
        long lastInventoryTime = 0;
        if (lastInventory != null) {
            lastInventoryTime = lastInventory.getTimestamp();
            stock = lastInventory.getQuantity();
        }

        List<Transaction> transactions = getTransactions(context, productStorageArea, lastInventoryTime);
        stock = calculateStock(context, transactions, stock);

        return stock;
    }

    private static Transaction getLastInventory(Context context, ProductStorageArea productStorageArea) {
        // get last inventory data (type 3)
        String whereClause = "type = ? AND productStorageArea = ?";
        // Sorting by newest timestamp makes querySingle return the most recent inventory.
        String[] whereArgs = new String[]{String.valueOf(3), String.valueOf(productStorageArea.getId())};
        String orderBy = "timestamp DESC";
        return DBTransaction.querySingle(context, whereClause, whereArgs, orderBy);
    }

    private static List<Transaction> getTransactions(Context context, ProductStorageArea productStorageArea, long lastInventoryTime) {
        // get all transactions > lastInventoryDate
        String whereClause = "productStorageArea = ? AND timestamp > ?";
        // The strict greater-than skips the inventory itself and any transaction sharing its
        // timestamp. Ascending order matters because calculateStock stops at the first type it
        // does not add or subtract.
        String[] whereArgs = new String[]{String.valueOf(productStorageArea.getId()), String.valueOf(lastInventoryTime)};
        String orderBy = "timestamp ASC";
        return DBTransaction.query(context, whereClause, whereArgs, orderBy);
    }

    public static float getStockBeforeLastInventory(Context context, ProductStorageArea productStorageArea) {
        // get all inventory transactions
        String whereClause = "productStorageArea = ? AND type = ?";
        String[] whereArgs = new String[]{String.valueOf(productStorageArea.getId()), String.valueOf(3)};
        String orderBy = "timestamp ASC";
        List<Transaction> inventoryTransactions = DBTransaction.query(context, whereClause, whereArgs, orderBy);

        // if there are more then 1 inventory transactions
        float initialStock = 0;
        List<Transaction> transactions;
        // With two or more inventories, the replay starts from the second-newest one's quantity.
        // The transactions after it include the newest inventory, where calculateStock stops.
        // Example: inventories of 10 at 100 and 8 at 200, with incoming 5 at 150, give 15.
        if (inventoryTransactions.size() > 1) {
            // get all transactions > 2nd last inventory transaction
            whereClause = "productStorageArea = ? AND timestamp > ?";
            whereArgs = new String[]{String.valueOf(productStorageArea.getId()), String.valueOf(inventoryTransactions.get(inventoryTransactions.size() - 2).getTimestamp())};
            orderBy = "timestamp ASC";
            transactions = DBTransaction.query(context, whereClause, whereArgs, orderBy);
            initialStock = inventoryTransactions.get(inventoryTransactions.size() - 2).getQuantity();
        } else if (inventoryTransactions.size() > 0) {
            // get all transactions
            whereClause = "productStorageArea = ?";
            // Only one inventory exists here, so all transactions are replayed from 0 and
            // calculateStock stops when it reaches that inventory.
            whereArgs = new String[]{String.valueOf(productStorageArea.getId())};
            orderBy = "timestamp ASC";
            transactions = DBTransaction.query(context, whereClause, whereArgs, orderBy);
        } else {
            // get all transactions
            whereClause = "productStorageArea = ?";
            // With no inventories nothing stops the replay, so every incoming and outgoing
            // transaction is summed from 0.
            whereArgs = new String[]{String.valueOf(productStorageArea.getId())};
            orderBy = "timestamp ASC";
            transactions = DBTransaction.query(context, whereClause, whereArgs, orderBy);
        }
        return calculateStock(context, transactions, initialStock);
    }

    public static float getStockOfLastInventory(Context context, ProductStorageArea productStorageArea) {
        Transaction lastInventory = getLastInventory(context, productStorageArea);
        if (lastInventory != null) {
            return lastInventory.getQuantity();
        } else {
            return 0;
        }
    }

    /**
     * Adds incoming and subtracts outgoing quantities in list order, starting at initialStock.
     */
    private static float calculateStock(Context context, List<Transaction> transactions, float initialStock) {
        float stock = initialStock;
        for (Transaction transaction : transactions) {
            switch (transaction.getType()) {
                case Transaction.TRANSACTION_INCOMING:
                    stock += transaction.getQuantity();
                    break;
                case Transaction.TRANSACTION_OUTGOING:
                    stock -= transaction.getQuantity();
                    break;
                default:
                    // any other transaction type ends the calculation
                    return stock;
            }
        }

        return stock;
    }
}
