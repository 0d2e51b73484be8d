/*
 * Pairs a column key with a translated display label and supplies, per list type, the fixed set of
 * columns a user can sort by. The five product-like lists share one builder that includes only the
 * columns switched on in the list settings, in a fixed order. The other lists return hard-coded
 * keys such as "date" or "company_name". toString returns the label, so any widget that renders
 * items through toString shows the translated text while the caller reads the key with getKey.
 */
package ch.huber.storagemanager.pdf.sort;

import android.content.Context;

import ch.huber.storagemanager.R;
import ch.huber.storagemanager.settings.Settings;

import java.util.ArrayList;
import java.util.List;

public class SortItem {

    /**
     * The column name used for sorting, not shown to the user.
     */
    private String key;
    /**
     * The label shown to the user, taken from string resources in the current locale.
     */
    private String value;

    public SortItem(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        return value;
    }

    /**
     * The product, procurement, inventory, inventory-difference and stocktaking lists all delegate
     * here, so a change to the shared builder affects all five.
     */
    public static List<SortItem> getSortProductListItems(Context context) {
        return getSortItemsOfProductLists(context);
    }

    public static List<SortItem> getSortProcurementListItems(Context context) {
        return getSortItemsOfProductLists(context);
    }

    public static List<SortItem> getSortInventoryListItems(Context context) {
        return getSortItemsOfProductLists(context);
    }

    public static List<SortItem> getSortInventoryDifferencesListItems(Context context) {
        return getSortItemsOfProductLists(context);
    }

    public static List<SortItem> getSortStocktakingListItems(Context context) {
        return getSortItemsOfProductLists(context);
    }

    public static List<SortItem> getSortOpenOrderListItems(Context context) {
        List<SortItem> sortItems = new ArrayList<>();
        // Keys are column names, while labels can repeat between lists. For example,
        // "order_number" and "purchaseorder_number" both show the same "number" string.
        sortItems.add(new SortItem("date", context.getString(R.string.date)));
        sortItems.add(new SortItem("order_number", context.getString(R.string.number)));
        sortItems.add(new SortItem("customer", context.getString(R.string.customer)));
        return sortItems;
    }

    public static List<SortItem> getSortOpenPurchaseOrderListItems(Context context) {
        List<SortItem> sortItems = new ArrayList<>();
        sortItems.add(new SortItem("date", context.getString(R.string.date)));
        sortItems.add(new SortItem("purchaseorder_number", context.getString(R.string.number)));
        sortItems.add(new SortItem("supplier", context.getString(R.string.supplier)));
        return sortItems;
    }

    public static List<SortItem> getSortTransactionsListItems(Context context) {
        List<SortItem> sortItems = new ArrayList<>();
        // The date label is paired with the "timestamp" key here, unlike the "date" key of the
        // order lists.
        sortItems.add(new SortItem("timestamp", context.getString(R.string.date)));
        sortItems.add(new SortItem("product", context.getString(R.string.product)));
        sortItems.add(new SortItem("type", context.getString(R.string.type)));
        return sortItems;
    }

    public static List<SortItem> getSortCustomerListItems(Context context) {
        List<SortItem> sortItems = new ArrayList<>();
        sortItems.add(new SortItem("customer_number", context.getString(R.string.number)));
        sortItems.add(new SortItem("company_name", context.getString(R.string.company_name)));
        sortItems.add(new SortItem("street", context.getString(R.string.street)));
        sortItems.add(new SortItem("zip", context.getString(R.string.zip_code)));
        sortItems.add(new SortItem("city", context.getString(R.string.city)));
        sortItems.add(new SortItem("country", context.getString(R.string.country)));
        return sortItems;
    }

    public static List<SortItem> getSortSupplierListItems(Context context) {
        List<SortItem> sortItems = new ArrayList<>();
        sortItems.add(new SortItem("supplier_number", context.getString(R.string.number)));
        sortItems.add(new SortItem("company_name", context.getString(R.string.company_name)));
        sortItems.add(new SortItem("street", context.getString(R.string.street)));
        sortItems.add(new SortItem("zip", context.getString(R.string.zip_code)));
        sortItems.add(new SortItem("city", context.getString(R.string.city)));
        sortItems.add(new SortItem("country", context.getString(R.string.country)));
        return sortItems;
    }

    /**
     * Each Settings flag is read on every call, so the list follows the current column visibility.
     * If every flag is off, an empty list is returned. The order of the checks sets the order of
     * the items: title first, minimum stock last.
     */
    private static List<SortItem> getSortItemsOfProductLists(Context context) {
        List<SortItem> sortItems = new ArrayList<>();
        if (Settings.isListsShowColumnTitle(context)) {
            sortItems.add(new SortItem("title", context.getString(R.string.title)));
        }
        if (Settings.isListsShowColumnDescription(context)) {
            sortItems.add(new SortItem("description", context.getString(R.string.description)));
        }
        if (Settings.isListsShowColumnEan(context)) {
            sortItems.add(new SortItem("ean_code", context.getString(R.string.ean_code)));
        }
        if (Settings.isListsShowColumnUnit(context)) {
            sortItems.add(new SortItem("unit", context.getString(R.string.unit)));
        }
        if (Settings.isListsShowColumnColor(context)) {
            sortItems.add(new SortItem("color", context.getString(R.string.color)));
        }
        if (Settings.isListsShowColumnSize(context)) {
            sortItems.add(new SortItem("size", context.getString(R.string.size)));
        }
        if (Settings.isListsShowColumnCategory(context)) {
            sortItems.add(new SortItem("category", context.getString(R.string.category)));
        }
        if (Settings.isListsShowColumnStorageArea(context)) {
            sortItems.add(new SortItem("storagearea", context.getString(R.string.storagearea)));
        }
        if (Settings.isListsShowColumnPurchasePrice(context)) {
            sortItems.add(new SortItem("purchase_price", context.getString(R.string.purchase_price)));
        }
        if (Settings.isListsShowColumnSalePrice(context)) {
            sortItems.add(new SortItem("sale_price", context.getString(R.string.sale_price)));
        }
        if (Settings.isListsShowColumnTaxRate(context)) {
            // The label says percent, but the key is the plain "tax" column.
            sortItems.add(new SortItem("tax", context.getString(R.string.tax_in_percent)));
        }
        if (Settings.isListsShowColumnMinStock(context)) {
            sortItems.add(new SortItem("minStockLevel", context.getString(R.string.min_stock)));
        }
        return sortItems;
    }
}
