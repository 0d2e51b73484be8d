/*
 * Stores and reads the app's user settings as key-value pairs in Android SharedPreferences,
 * through static set/get pairs that each address one private string key. Every accessor first
 * opens one of two preference files in getPreferenceFile, chosen by what Definitions.isFreeVersion
 * reports for the context, so the two editions keep separate settings. Setters open a fresh
 * editor, write one key and commit synchronously, returning commit's success flag; getters return
 * a fixed or resource-based default when the key is absent. settingsExport serializes the active
 * file's whole map to a file with Java object serialization, and settingsImport reads such a map
 * back through a class allowlist and replaces the file's contents in a single commit.
 */
package ch.huber.storagemanager.settings;

import android.content.Context;
import android.content.SharedPreferences;

import ch.huber.storagemanager.R;
import ch.huber.storagemanager.activities.definitions.Definitions;
import ch.huber.storagemanager.cloudbackup.CloudBackupService;
import ch.huber.storagemanager.helper.formats.FormatHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class Settings {

    /**
     * Preference file name for the full edition, opened whenever Definitions.isFreeVersion returns
     * false. Changing this string would point the app at a different, empty file, so every getter
     * would fall back to its default until values are written again.
     */
    private static final String SETTINGS_FILE = "ch.huber.storagemanager_preferences";
    /**
     * Preference file name for the free edition. Because the two names open separate
     * SharedPreferences files, a value written while one edition is active is not seen by the
     * other, and settingsExport and settingsImport only touch the file of the active edition.
     */
    private static final String SETTINGS_FILE_FREE = "ch.huber.storagemanager.free_preferences";

    // visibility settings
    private static final String VISIBILITY_PRODUCTS = "visibility_products";
    /**
     * Each key constant is the on-disk name of one setting. The string value, not the constant's
     * name, is what gets persisted and what settingsExport writes, so changing a value orphans the
     * stored setting and makes older export files restore it under a key no getter reads. All keys
     * live in one file, so each value has to stay unique; two constants with the same string would
     * read and overwrite the same entry.
     */
    private static final String VISIBILITY_CATEGORIES = "visibility_categories";
    /**
     * Every visibility getter defaults to true, so on a fresh preference file every section counts
     * as visible until its setter stores false.
     */
    private static final String VISIBILITY_STORAGEAREAS = "visibility_storageareas";
    private static final String VISIBILITY_TRANSACTIONS = "visibility_transactions";
    private static final String VISIBILITY_ARRIVALS = "visibility_arrivals";
    private static final String VISIBILITY_OUTGOINGS = "visibility_outgoings";
    private static final String VISIBILITY_TRANSFER = "visibility_transfer";
    private static final String VISIBILITY_INVENTORY = "visibility_inventory";
    private static final String VISIBILITY_OFFERS = "visibility_offers";
    private static final String VISIBILITY_ORDERS = "visibility_orders";
    private static final String VISIBILITY_PURCHASEORDERS = "visibility_purchaseorders";
    private static final String VISIBILITY_CUSTOMERS = "visibility_customers";
    private static final String VISIBILITY_SUPPLIERS = "visibility_suppliers";
    private static final String VISIBILITY_LISTS = "visibility_lists";
    private static final String VISIBILITY_CLOUD_BACKUP = "visibility_cloud_backup";
    private static final String VISIBILITY_LOCAL_BACKUP = "visibility_local_backup";
    private static final String VISIBILITY_STATISTICS = "visibility_statistics";
    private static final String VISIBILITY_IMPORTEXPORT = "visibility_importexport";
    private static final String VISIBILITY_COMPANY = "visibility_company";

    /**
     * Stored as a boolean; isWarningOnStartscreenMinStockReached returns true while the key is
     * absent, and MIN_STOCK_WARNING_EXCLUDE_ZERO_VALUES likewise defaults to true.
     */
    private static final String WARNING_ON_STARTSCREEN_MIN_STOCK_REACHED = "warning_on_startscreen_min_stock_reached";

    //for lists activity
    private static final String LISTS_PORTRAIT_MODE = "lists_portrait_mode";
    /**
     * Column flags for lists. The getters default to true for title, EAN, article number, storage
     * area, purchase price, sale price and tax rate, and to false for picture, description, the
     * three custom attributes, unit, color, size, category and min stock, so a fresh file shows
     * exactly those seven columns. Portrait mode defaults to false.
     */
    private static final String LISTS_SHOW_COLUMN_PICTURE = "lists_show_column_picture";
    private static final String LISTS_SHOW_COLUMN_TITLE = "lists_show_column_title";
    private static final String LISTS_SHOW_COLUMN_DESCRIPTION = "lists_show_column_description";
    private static final String LISTS_SHOW_COLUMN_EAN = "lists_show_column_ean";
    private static final String LISTS_SHOW_COLUMN_ARTICLENR = "lists_show_column_articlenr";
    private static final String LISTS_SHOW_COLUMN_CUSTOM_ATTR1 = "lists_show_column_custom_attr1";
    private static final String LISTS_SHOW_COLUMN_CUSTOM_ATTR2 = "lists_show_column_custom_attr2";
    private static final String LISTS_SHOW_COLUMN_CUSTOM_ATTR3 = "lists_show_column_custom_attr3";
    private static final String LISTS_SHOW_COLUMN_UNIT = "lists_show_column_unit";
    private static final String LISTS_SHOW_COLUMN_COLOR = "lists_show_column_color";
    private static final String LISTS_SHOW_COLUMN_SIZE = "lists_show_column_size";
    private static final String LISTS_SHOW_COLUMN_CATEGORY = "lists_show_column_category";
    private static final String LISTS_SHOW_COLUMN_STORAGEAREA = "lists_show_column_storagearea";
    private static final String LISTS_SHOW_COLUMN_PURCHASEPRICE = "lists_show_column_purchaseprice";
    private static final String LISTS_SHOW_COLUMN_SALEPRICE = "lists_show_column_saleprice";
    private static final String LISTS_SHOW_COLUMN_TAXRATE = "lists_show_column_taxrate";
    private static final String LISTS_SHOW_COLUMN_MINSTOCK = "lists_show_column_minstock";

    //for Company
    private static final String TAX_VAT_MWST = "tax_vat_mwst";
    /**
     * Holds a free-text label. getTaxType falls back to the R.string.tax resource, which is
     * resolved through the passed Context on every read rather than stored.
     */
    private static final String TAX_TYPE = "tax_type";
    /**
     * The persisted key is "tax_included", shorter than the constant's name; only the string value
     * counts on disk.
     */
    private static final String TAX_IN_SALEPRICE_INCLUDED = "tax_included";
    private static final String CURRENCY = "currency";
    /**
     * TAX_VAT_MWST, CURRENCY_ROUND and DECIMAL_PLACES hold numbers, but their setters store them
     * with putString and their getters read them with getString and parse. An export and re-import
     * keeps them as String values, so those getString calls keep matching the stored type.
     */
    private static final String CURRENCY_ROUND = "currency_round";
    /**
     * BACKUP_PATH and IMPORT_EXPORT_PATH are separate keys; both getters return an empty string
     * rather than null while nothing has been stored.
     */
    private static final String BACKUP_PATH = "backup_path";
    private static final String IMPORT_EXPORT_PATH = "import_export_path";
    private static final String PRODUCT_UNIT = "product_unit";
    /**
     * The three custom attribute name keys keep camelCase strings, unlike the snake_case keys
     * around them; their getters return an empty string while unset.
     */
    private static final String PRODUCT_CUSTOM_ATTR_1_NAME = "productCustomAttr1Name";
    private static final String PRODUCT_CUSTOM_ATTR_2_NAME = "productCustomAttr2Name";
    private static final String PRODUCT_CUSTOM_ATTR_3_NAME = "productCustomAttr3Name";
    /**
     * Stored as a String such as "2", not as an int, so it must be written with setDecimalPlaces
     * and read with getDecimalPlaces; a putInt under this key would make getString throw
     * ClassCastException.
     */
    private static final String DECIMAL_PLACES = "decimal_places";

    //general properties
    private static final String AUTO_BACKUP = "auto_backup";
    /**
     * Written with putLong; getAutoBackupTimestamp returns 0 while the key is absent, so an unset
     * value and a stored 0 read the same.
     */
    private static final String AUTO_BACKUP_TIMESTAMP = "auto_backup_timestamp";
    private static final String MIN_STOCK_WARNING_EXCLUDE_ZERO_VALUES = "min_stock_warning_exclude_zero_values";
    /**
     * Scan beep defaults to true; the two inventory flags below it default to false.
     */
    private static final String SCAN_BEEP_SOUND = "scan_beep_sound";
    private static final String INVENTORY_ZERO_VALUE_WARNING = "inventory_zero_value_warning";
    private static final String INVENTORY_FAST_MODE = "inventory_fast_mode";

    //specific for offers
    private static final String OFFER_DEFAULT_DELIVERY_TYPE = "offer_default_delivery_type";
    /**
     * The discount-in-percent flags for offers, orders and purchase orders all default to true.
     */
    private static final String OFFER_DISCOUNT_IN_PERCENT = "offer_discount_in_percent";
    /**
     * Among the offer PDF flags, only the logo, the EAN and the prices default to true; time,
     * storage area, article number, color, size, description, the custom attributes and product
     * pictures default to false.
     */
    private static final String OFFER_PDF_LOGO = "offer_pdf_logo";
    private static final String OFFER_PDF_TITLE = "offer_pdf_title";
    private static final String OFFER_PDF_WITH_TIME = "offer_pdf_with_time";
    private static final String OFFER_PDF_WITH_STORAGEAREA = "offer_pdf_with_storagearea";
    private static final String OFFER_PDF_WITH_EAN = "offer_pdf_with_ean";
    private static final String OFFER_PDF_WITH_ARTICLENR = "offer_pdf_with_articlenr";
    private static final String OFFER_PDF_WITH_COLOR = "offer_pdf_with_color";
    private static final String OFFER_PDF_WITH_SIZE = "offer_pdf_with_size";
    private static final String OFFER_PDF_WITH_DESCRIPTION = "offer_pdf_with_description";
    private static final String OFFER_PDF_WITH_CUSTOM_ATTR1 = "offer_pdf_with_custom_attr1";
    private static final String OFFER_PDF_WITH_CUSTOM_ATTR2 = "offer_pdf_with_custom_attr2";
    private static final String OFFER_PDF_WITH_CUSTOM_ATTR3 = "offer_pdf_with_custom_attr3";
    private static final String OFFER_PDF_ADDITIONAL_TEXT = "offer_pdf_additional_text";
    /**
     * The persisted key is "offer_pdf_prices", while the matching purchase order and invoice keys
     * are "purchaseorder_prices" and "invoice_prices" without a pdf segment.
     */
    private static final String OFFER_PRICES = "offer_pdf_prices";
    private static final String OFFER_PDF_PRODUCT_PICTURES = "offer_pdf_product_pictures";
    /**
     * Fast-entry flags for offers, orders and purchase orders each default to false.
     */
    private static final String OFFER_PRODUCTS_FAST_ENTRY = "offer_products_fast_entry";

    //specific for orders
    private static final String ORDER_DEFAULT_DELIVERY_TYPE = "order_default_delivery_type";
    private static final String ORDER_DISCOUNT_IN_PERCENT = "order_discount_in_percent";

    /**
     * Read by isOrderProductsFastEntry with default false; the order section has no PDF keys of
     * its own here.
     */
    private static final String ORDER_PRODUCTS_FAST_ENTRY = "order_products_fast_entry";
    //specific for purchase orders
    private static final String PURCHASEORDER_DEFAULT_DELIVERY_TYPE = "purchaseorder_default_delivery_type";
    /**
     * Purchase order discount mode; getter default true, matching offers and orders.
     */
    private static final String PURCHASEORDER_DISCOUNT_IN_PERCENT = "purchaseorder_discount_in_percent";
    private static final String PURCHASEORDER_PRICES = "purchaseorder_prices";
    private static final String PURCHASEORDER_PRODUCT_PICTURES = "purchaseorder_product_pictures";
    private static final String PURCHASEORDER_LOGO = "purchaseorder_logo";
    private static final String PURCHASEORDER_TITLE = "purchaseorder_title";
    /**
     * The only purchase order key whose string contains "pdf"; the other purchase order flags are
     * stored as "purchaseorder_with_..." without it.
     */
    private static final String PURCHASEORDER_PDF_WITH_TIME = "purchaseorder_pdf_with_time";
    private static final String PURCHASEORDER_WITH_STORAGEAREA = "purchaseorder_with_storagearea";
    /**
     * Setter and getter names differ for some of these keys: setPurchaseorderPdfWithEan writes the
     * same key that isPurchaseorderWithEan reads, and the same holds for article number and the
     * three custom attributes. Pair accessors by the key they use, not by their names.
     */
    private static final String PURCHASEORDER_WITH_EAN = "purchaseorder_with_ean";
    private static final String PURCHASEORDER_WITH_ARTICLENR = "purchaseorder_with_articlenr";
    private static final String PURCHASEORDER_WITH_COLOR = "purchaseorder_with_color";
    private static final String PURCHASEORDER_WITH_SIZE = "purchaseorder_with_size";
    private static final String PURCHASEORDER_WITH_DESCRIPTION = "purchaseorder_with_description";
    private static final String PURCHASEORDER_WITH_CUSTOM_ATTR1 = "purchaseorder_with_custom_attr1";
    private static final String PURCHASEORDER_WITH_CUSTOM_ATTR2 = "purchaseorder_with_custom_attr2";
    private static final String PURCHASEORDER_WITH_CUSTOM_ATTR3 = "purchaseorder_with_custom_attr3";

    /**
     * Its getter falls back to the R.string.thank_you_in_advance resource, whereas the offer
     * additional text falls back to an empty string.
     */
    private static final String PURCHASEORDER_ADDITIONAL_TEXT = "purchaseorder_additional_text";
    private static final String PURCHASEORDER_PRODUCTS_FAST_ENTRY = "purchaseorder_products_fast_entry";

    //specific for invoice
    private static final String INVOICE_LOGO = "invoice_logo";
    /**
     * The invoice title falls back to the R.string.invoice resource, resolved on each read.
     */
    private static final String INVOICE_TITLE = "invoice_title";
    private static final String INVOICE_WITH_TIME = "invoice_with_time";
    /**
     * Invoice EAN defaults to true, as does the invoice logo and prices; the other invoice column
     * flags default to false.
     */
    private static final String INVOICE_WITH_EAN = "invoice_with_ean";
    private static final String INVOICE_WITH_ARTICLENR = "invoice_with_articlenr";
    private static final String INVOICE_WITH_CUSTOM_ATTR1 = "invoice_with_custom_attr1";
    private static final String INVOICE_WITH_CUSTOM_ATTR2 = "invoice_with_custom_attr2";
    private static final String INVOICE_WITH_CUSTOM_ATTR3 = "invoice_with_custom_attr3";
    private static final String INVOICE_WITH_STORAGEAREA = "invoice_with_storagearea";
    private static final String INVOICE_WITH_COLOR = "invoice_with_color";
    private static final String INVOICE_WITH_SIZE = "invoice_with_size";
    private static final String INVOICE_WITH_DESCRIPTION = "invoice_with_description";
    private static final String INVOICE_ADDITIONAL_TEXT = "invoice_additional_text";
    private static final String INVOICE_PRODUCT_PICTURES = "invoice_product_pictures";
    private static final String INVOICE_PRICES = "invoice_prices";
    /**
     * Bank data on invoices defaults to false.
     */
    private static final String INVOICE_BANKDATA = "invoice_bankdata";

    //specific for mail send text
    private static final String EMAIL_SUBJECT_TEXT_OFFER = "email_subject_text_offer";
    /**
     * The email subject and body getters each fall back to a string resource; the order body joins
     * two resources with a space.
     */
    private static final String EMAIL_TEXT_OFFER = "email_text_offer";
    private static final String EMAIL_SUBJECT_TEXT_ORDER = "email_subject_text_order";
    private static final String EMAIL_TEXT_ORDER = "email_text_order";
    private static final String EMAIL_SUBJECT_TEXT_PURCHASEORDER = "email_subject_text_purchaseorder";
    private static final String EMAIL_TEXT_PURCHASEORDER = "email_text_purchaseorder";

    //Sort Position for several activities
    private static final String PRODUCTS_SORT_POSITION = "products_sort_position";
    private static final String CUSTOMERS_SORT_POSITION = "customers_sort_position";
    private static final String SUPPLIERS_SORT_POSITION = "suppliers_sort_position";
    private static final String OFFERS_SORT_POSITION = "offers_sort_position";
    private static final String ORDERS_SORT_POSITION = "orders_sort_position";
    private static final String PURCHASEORDERS_SORT_POSITION = "purchaseorders_sort_position";
    private static final String TRANSACTIONS_SORT_POSITION = "transactions_sort_position";

    //Archive Selection for several activities
    private static final String PRODUCTS_ARCHIVE_SELECTION = "products_archive_selection";
    private static final String CUSTOMERS_ARCHIVE_SELECTION = "customers_archive_selection";
    private static final String SUPPLIERS_ARCHIVE_SELECTION = "suppliers_archive_selection";
    private static final String OFFERS_ARCHIVE_SELECTION = "offers_archive_selection";
    private static final String ORDERS_ARCHIVE_SELECTION = "orders_archive_selection";
    private static final String PURCHASEORDERS_ARCHIVE_SELECTION = "purchaseorders_archive_selection";

    //cloud backup
    private static final String CLOUD_BACKUP_SERVICE = "cloud_backup_service";
    /**
     * Last upload and download times are persisted under "sync_last_upload" and
     * "sync_last_download"; both getters return 0 while unset.
     */
    private static final String CLOUD_BACKUP_LAST_UPLOAD = "sync_last_upload";
    private static final String CLOUD_BACKUP_LAST_DOWNLOAD = "sync_last_download";
    /**
     * Both automatic cloud transfer flags default to false.
     */
    private static final String CLOUD_BACKUP_DOWNLOAD_AT_STARTUP = "cloud_backup_download_at_startup";
    private static final String CLOUD_BACKUP_UPLOAD_AT_EXIT = "cloud_backup_upload_at_exit";
    /**
     * Login values have a null default, so a caller receives null until one is stored. Passing
     * null to the matching setter makes SharedPreferences remove the key, which reads back as null
     * again.
     */
    private static final String BOX_LOGIN = "box_login";
    private static final String DROPBOX_LOGIN = "dropbox_login";
    private static final String GOOGLEDRIVE_LOGIN = "googledrive_login";
    private static final String ONEDRIVE_LOGIN = "onedrive_login";
    /**
     * Defaults to false; stored as a plain boolean like the other flags.
     */
    private static final String RECALCULATE_STOCK = "recalculate_stock";

    //temporary helper data
    private static final String TMP_DEFAULT_STORAGE_AREA_ID = "tmp_default_storage_id";

    // classes that may occur in an exported preferences map
    private static final Set<String> IMPORT_ALLOWED_CLASSES = new HashSet<>(Arrays.asList(
            "java.util.HashMap",
            "java.util.HashSet",
            "java.lang.Boolean",
            "java.lang.Number",
            "java.lang.Float",
            "java.lang.Integer",
            "java.lang.Long",
            "java.lang.String"));

    /**
     * No instances: every member is static and works on the preference file chosen per call.
     */
    private Settings() {
    }

    /**
     * Every read and write in this class goes through here, so the edition check runs on each
     * access. The result depends on Definitions.isFreeVersion at the moment of the call, not on
     * any cached choice.
     */
    private static SharedPreferences getPreferenceFile(Context context) {
        // Free edition: all keys are read from and written to SETTINGS_FILE_FREE.
        if (Definitions.isFreeVersion(context))
            return context.getSharedPreferences(SETTINGS_FILE_FREE, Context.MODE_PRIVATE);

        // MODE_PRIVATE keeps the file readable only by this app.
        return context.getSharedPreferences(SETTINGS_FILE, Context.MODE_PRIVATE);
    }

    /**
     * Returns a new editor on each call, so changes from separate setter calls are never batched;
     * each setter stages one key and commits it on its own.
     */
    private static SharedPreferences.Editor getPreferenceFileWriteable(Context context) {
        return getPreferenceFile(context).edit();
    }

    /**
     * Returns every key and value of the active edition's file. settingsExport serializes this map
     * directly, so its value types decide what an exported file contains.
     */
    public static Map<String, ?> getAll(Context context) {
        return getPreferenceFile(context).getAll();
    }

    /**
     * Setter pattern used throughout: put one value and call commit(), which writes to disk
     * synchronously on the calling thread and returns true only when the write succeeded. Callers
     * on the UI thread pay the I/O cost of each call.
     */
    public static boolean setVisibilityProducts(Context context, boolean isVisible) {
        return getPreferenceFileWriteable(context).putBoolean(VISIBILITY_PRODUCTS, isVisible).commit();
    }

    /**
     * Getter pattern used throughout: the second argument to getBoolean is returned when the key
     * is absent. If the key holds a value of another type, for example after importing a file with
     * mismatched types, getBoolean throws ClassCastException.
     */
    public static boolean isVisibilityProducts(Context context) {
        return getPreferenceFile(context).getBoolean(VISIBILITY_PRODUCTS, true);
    }

    public static boolean setVisibilityCategories(Context context, boolean isVisible) {
        return getPreferenceFileWriteable(context).putBoolean(VISIBILITY_CATEGORIES, isVisible).commit();
    }

    public static boolean isVisibilityCategories(Context context) {
        return getPreferenceFile(context).getBoolean(VISIBILITY_CATEGORIES, true);
    }

    public static boolean setVisibilityStorageareas(Context context, boolean isVisible) {
        return getPreferenceFileWriteable(context).putBoolean(VISIBILITY_STORAGEAREAS, isVisible).commit();
    }

    public static boolean isVisibilityStorageareas(Context context) {
        return getPreferenceFile(context).getBoolean(VISIBILITY_STORAGEAREAS, true);
    }

    public static boolean setVisibilityTransactions(Context context, boolean isVisible) {
        return getPreferenceFileWriteable(context).putBoolean(VISIBILITY_TRANSACTIONS, isVisible).commit();
    }

    public static boolean isVisibilityTransactions(Context context) {
        return getPreferenceFile(context).getBoolean(VISIBILITY_TRANSACTIONS, true);
    }

    public static boolean setVisibilityArrivals(Context context, boolean isVisible) {
        return getPreferenceFileWriteable(context).putBoolean(VISIBILITY_ARRIVALS, isVisible).commit();
    }

    public static boolean isVisibilityArrivals(Context context) {
        return getPreferenceFile(context).getBoolean(VISIBILITY_ARRIVALS, true);
    }

    public static boolean setVisibilityOutgoings(Context context, boolean isVisible) {
        return getPreferenceFileWriteable(context).putBoolean(VISIBILITY_OUTGOINGS, isVisible).commit();
    }

    public static boolean isVisibilityOutgoings(Context context) {
        return getPreferenceFile(context).getBoolean(VISIBILITY_OUTGOINGS, true);
    }

    public static boolean setVisibilityTransfer(Context context, boolean isVisible) {
        return getPreferenceFileWriteable(context).putBoolean(VISIBILITY_TRANSFER, isVisible).commit();
    }

    public static boolean isVisibilityTransfer(Context context) {
        return getPreferenceFile(context).getBoolean(VISIBILITY_TRANSFER, true);
    }

    public static boolean setVisibilityInventory(Context context, boolean isVisible) {
        return getPreferenceFileWriteable(context).putBoolean(VISIBILITY_INVENTORY, isVisible).commit();
    }

    public static boolean isVisibilityInventory(Context context) {
        return getPreferenceFile(context).getBoolean(VISIBILITY_INVENTORY, true);
    }

    public static boolean setVisibilityOffers(Context context, boolean isVisible) {
        return getPreferenceFileWriteable(context).putBoolean(VISIBILITY_OFFERS, isVisible).commit();
    }

    public static boolean isVisibilityOffers(Context context) {
        return getPreferenceFile(context).getBoolean(VISIBILITY_OFFERS, true);
    }

    public static boolean setVisibilityOrders(Context context, boolean isVisible) {
        return getPreferenceFileWriteable(context).putBoolean(VISIBILITY_ORDERS, isVisible).commit();
    }

    public static boolean isVisibilityOrders(Context context) {
        return getPreferenceFile(context).getBoolean(VISIBILITY_ORDERS, true);
    }

    public static boolean setVisibilityPurchaseorders(Context context, boolean isVisible) {
        return getPreferenceFileWriteable(context).putBoolean(VISIBILITY_PURCHASEORDERS, isVisible).commit();
    }

    public static boolean isVisibilityPurchaseorders(Context context) {
        return getPreferenceFile(context).getBoolean(VISIBILITY_PURCHASEORDERS, true);
    }

    /**
     * Company visibility follows the same pattern with its own key and a default of true.
     */
    public static boolean setVisibilityCompany(Context context, boolean isVisible) {
        return getPreferenceFileWriteable(context).putBoolean(VISIBILITY_COMPANY, isVisible).commit();
    }

    public static boolean isVisibilityCompany(Context context) {
        return getPreferenceFile(context).getBoolean(VISIBILITY_COMPANY, true);
    }

    public static boolean setVisibilityCustomers(Context context, boolean isVisible) {
        return getPreferenceFileWriteable(context).putBoolean(VISIBILITY_CUSTOMERS, isVisible).commit();
    }

    public static boolean isVisibilityCustomers(Context context) {
        return getPreferenceFile(context).getBoolean(VISIBILITY_CUSTOMERS, true);
    }

    public static boolean setVisibilitySuppliers(Context context, boolean isVisible) {
        return getPreferenceFileWriteable(context).putBoolean(VISIBILITY_SUPPLIERS, isVisible).commit();
    }

    public static boolean isVisibilitySuppliers(Context context) {
        return getPreferenceFile(context).getBoolean(VISIBILITY_SUPPLIERS, true);
    }

    public static boolean setVisibilityLists(Context context, boolean isVisible) {
        return getPreferenceFileWriteable(context).putBoolean(VISIBILITY_LISTS, isVisible).commit();
    }

    public static boolean isVisibilityLists(Context context) {
        return getPreferenceFile(context).getBoolean(VISIBILITY_LISTS, true);
    }

    public static boolean setVisibilityStatistics(Context context, boolean isVisible) {
        return getPreferenceFileWriteable(context).putBoolean(VISIBILITY_STATISTICS, isVisible).commit();
    }

    public static boolean isVisibilityStatistics(Context context) {
        return getPreferenceFile(context).getBoolean(VISIBILITY_STATISTICS, true);
    }

    /**
     * Cloud backup and local backup visibility are separate keys, each defaulting to true, so one
     * can be hidden without the other.
     */
    public static boolean setVisibilityCloudBackup(Context context, boolean isVisible) {
        return getPreferenceFileWriteable(context).putBoolean(VISIBILITY_CLOUD_BACKUP, isVisible).commit();
    }

    public static boolean isVisibilityCloudBackup(Context context) {
        return getPreferenceFile(context).getBoolean(VISIBILITY_CLOUD_BACKUP, true);
    }

    public static boolean setVisibilityLocalBackup(Context context, boolean isVisible) {
        return getPreferenceFileWriteable(context).putBoolean(VISIBILITY_LOCAL_BACKUP, isVisible).commit();
    }

    public static boolean isVisibilityLocalBackup(Context context) {
        return getPreferenceFile(context).getBoolean(VISIBILITY_LOCAL_BACKUP, true);
    }

    public static boolean setVisibilityImportExport(Context context, boolean isVisible) {
        return getPreferenceFileWriteable(context).putBoolean(VISIBILITY_IMPORTEXPORT, isVisible).commit();
    }

    public static boolean isVisibilityImportExport(Context context) {
        return getPreferenceFile(context).getBoolean(VISIBILITY_IMPORTEXPORT, true);
    }

    /**
     * String.valueOf on a float writes Java's shortest float text, e.g. 7.7f becomes "7.7" and 8f
     * becomes "8.0"; getTaxVatMwst parses that text back.
     */
    public static boolean setTaxVatMwst(Context context, float taxVatMwst) {
        return getPreferenceFileWriteable(context).putString(TAX_VAT_MWST, String.valueOf(taxVatMwst)).commit();
    }

    /**
     * Returns the stored rate parsed by FormatHelper.parseFloat, using "0" when the key is absent.
     */
    public static float getTaxVatMwst(Context context) {
        try {
            // Any exception is caught, including a ClassCastException from getString if the key
            // holds a non-String value and whatever parseFloat throws for unparseable text.
            return FormatHelper.parseFloat(getPreferenceFile(context).getString(TAX_VAT_MWST, "0"));
        } catch (Exception e) {
            // Failure yields 0, the same value the absent-key default "0" is passed in for, so
            // callers cannot tell a failed parse from an unset rate.
            return 0;
        }
    }

    public static boolean setTaxType(Context context, String taxType) {
        return getPreferenceFileWriteable(context).putString(TAX_TYPE, taxType).commit();
    }

    public static String getTaxType(Context context) {
        // No value is written on first read; the resource default is looked up again on every
        // call.
        return getPreferenceFile(context).getString(TAX_TYPE, context.getString(R.string.tax));
    }

    public static boolean setTaxInSalepriceIncluded(Context context, boolean taxInSalepriceIncluded) {
        return getPreferenceFileWriteable(context).putBoolean(TAX_IN_SALEPRICE_INCLUDED, taxInSalepriceIncluded).commit();
    }

    public static boolean isTaxInSalepriceIncluded(Context context) {
        // Defaults to false when never set.
        return getPreferenceFile(context).getBoolean(TAX_IN_SALEPRICE_INCLUDED, false);
    }

    public static boolean setCurrency(Context context, String currency) {
        return getPreferenceFileWriteable(context).putString(CURRENCY, currency).commit();
    }

    public static String getCurrency(Context context) {
        // The default comes from R.string.currency_default_value and is resolved through the given
        // Context each time.
        return getPreferenceFile(context).getString(CURRENCY, context.getString(R.string.currency_default_value));
    }

    public static boolean setCurrencyRound(Context context, float currencyRound) {
        // Stored as text like the tax rate, e.g. 0.05f becomes "0.05".
        return getPreferenceFileWriteable(context).putString(CURRENCY_ROUND, String.valueOf(currencyRound)).commit();
    }

    /**
     * Even the default is text: the R.string.currency_round_value resource is parsed by
     * FormatHelper.parseFloat, and if that or getString throws, 0 is returned.
     */
    public static float getCurrencyRound(Context context) {
        try {
            return FormatHelper.parseFloat(getPreferenceFile(context).getString(CURRENCY_ROUND, context.getString(R.string.currency_round_value)));
        } catch (Exception e) {
            return 0;
        }
    }

    public static boolean setBackupPath(Context context, String backupPath) {
        return getPreferenceFileWriteable(context).putString(BACKUP_PATH, backupPath).commit();
    }

    public static String getBackupPath(Context context) {
        // An empty string, not null, is the unset value.
        return getPreferenceFile(context).getString(BACKUP_PATH, "");
    }

    public static boolean setAutoBackup(Context context, boolean autobackup) {
        return getPreferenceFileWriteable(context).putBoolean(AUTO_BACKUP, autobackup).commit();
    }

    public static boolean isAutoBackup(Context context) {
        // Auto backup defaults to false.
        return getPreferenceFile(context).getBoolean(AUTO_BACKUP, false);
    }

    /**
     * Stores the long with putLong; getAutoBackupTimestamp reads it with getLong, and the two must
     * keep matching types.
     */
    public static boolean setAutoBackupTimestamp(Context context, long autobackupTimestamp) {
        return getPreferenceFileWriteable(context).putLong(AUTO_BACKUP_TIMESTAMP, autobackupTimestamp).commit();
    }

    public static long getAutoBackupTimestamp(Context context) {
        return getPreferenceFile(context).getLong(AUTO_BACKUP_TIMESTAMP, 0);
    }

    /**
     * The argument, despite its parameter name, is written under IMPORT_EXPORT_PATH and leaves
     * BACKUP_PATH untouched.
     */
    public static boolean setImportExportPath(Context context, String backupPath) {
        return getPreferenceFileWriteable(context).putString(IMPORT_EXPORT_PATH, backupPath).commit();
    }

    public static String getImportExportPath(Context context) {
        return getPreferenceFile(context).getString(IMPORT_EXPORT_PATH, "");
    }

    public static boolean setProductUnit(Context context, String unit) {
        return getPreferenceFileWriteable(context).putString(PRODUCT_UNIT, unit).commit();
    }

    public static String getProductUnit(Context context) {
        // Falls back to the R.string.product_unit_default resource while no unit is stored.
        return getPreferenceFile(context).getString(PRODUCT_UNIT, context.getString(R.string.product_unit_default));
    }

    public static boolean setProductCustomAttr1Name(Context context, String customAttr1Name) {
        return getPreferenceFileWriteable(context).putString(PRODUCT_CUSTOM_ATTR_1_NAME, customAttr1Name).commit();
    }

    public static String getProductCustomAttr1Name(Context context) {
        // Returns an empty string until a name for the first custom attribute is stored;
        // attributes two and three behave the same.
        return getPreferenceFile(context).getString(PRODUCT_CUSTOM_ATTR_1_NAME, "");
    }

    public static boolean setProductCustomAttr2Name(Context context, String customAttr2Name) {
        return getPreferenceFileWriteable(context).putString(PRODUCT_CUSTOM_ATTR_2_NAME, customAttr2Name).commit();
    }

    public static String getProductCustomAttr2Name(Context context) {
        return getPreferenceFile(context).getString(PRODUCT_CUSTOM_ATTR_2_NAME, "");
    }

    public static boolean setProductCustomAttr3Name(Context context, String customAttr3Name) {
        return getPreferenceFileWriteable(context).putString(PRODUCT_CUSTOM_ATTR_3_NAME, customAttr3Name).commit();
    }

    public static String getProductCustomAttr3Name(Context context) {
        return getPreferenceFile(context).getString(PRODUCT_CUSTOM_ATTR_3_NAME, "");
    }

    /**
     * Stored as text via String.valueOf, e.g. 3 becomes "3", so that getDecimalPlaces can read it
     * with getString.
     */
    public static boolean setDecimalPlaces(Context context, int decimalPlaces) {
        return getPreferenceFileWriteable(context).putString(DECIMAL_PLACES, String.valueOf(decimalPlaces)).commit();
    }

    /**
     * An absent key yields 2 through the "2" default, while stored text that Integer.parseInt
     * rejects yields 0; for example "2.5" or an empty string both return 0.
     */
    public static int getDecimalPlaces(Context context) {
        try {
            return Integer.parseInt(getPreferenceFile(context).getString(DECIMAL_PLACES, "2"));
        } catch (NumberFormatException ex) {
            // Only NumberFormatException is mapped to 0; a ClassCastException from getString, when
            // the key holds a non-String, reaches the caller.
            return 0;
        }
    }

    public static boolean setScanBeepSound(Context context, boolean beep) {
        return getPreferenceFileWriteable(context).putBoolean(SCAN_BEEP_SOUND, beep).commit();
    }

    public static boolean isScanBeepSound(Context context) {
        // Beep on scan defaults to true.
        return getPreferenceFile(context).getBoolean(SCAN_BEEP_SOUND, true);
    }

    public static boolean setInventoryZeroValueWarning(Context context, boolean isWarning) {
        return getPreferenceFileWriteable(context).putBoolean(INVENTORY_ZERO_VALUE_WARNING, isWarning).commit();
    }

    public static boolean isInventoryZeroValueWarning(Context context) {
        // Zero-value warning in inventory defaults to false; fast mode below also defaults to
        // false.
        return getPreferenceFile(context).getBoolean(INVENTORY_ZERO_VALUE_WARNING, false);
    }

    public static boolean setInventoryFastMode(Context context, boolean isFastMode) {
        return getPreferenceFileWriteable(context).putBoolean(INVENTORY_FAST_MODE, isFastMode).commit();
    }

    public static boolean isInventoryFastMode(Context context) {
        return getPreferenceFile(context).getBoolean(INVENTORY_FAST_MODE, false);
    }

    public static boolean setOfferDefaultDeliveryType(Context context, String deliveryType) {
        return getPreferenceFileWriteable(context).putString(OFFER_DEFAULT_DELIVERY_TYPE, deliveryType).commit();
    }

    public static String getOfferDefaultDeliveryType(Context context) {
        // An empty string is returned while no default delivery type is set; orders and purchase
        // orders use the same fallback.
        return getPreferenceFile(context).getString(OFFER_DEFAULT_DELIVERY_TYPE, "");
    }

    public static boolean setOfferDiscountInPercent(Context context, boolean percent) {
        return getPreferenceFileWriteable(context).putBoolean(OFFER_DISCOUNT_IN_PERCENT, percent).commit();
    }

    public static boolean isOfferDiscountInPercent(Context context) {
        // Percent mode is the default for offer discounts.
        return getPreferenceFile(context).getBoolean(OFFER_DISCOUNT_IN_PERCENT, true);
    }

    public static boolean setOfferPdfLogo(Context context, boolean useLogo) {
        return getPreferenceFileWriteable(context).putBoolean(OFFER_PDF_LOGO, useLogo).commit();
    }

    public static boolean isOfferPdfLogo(Context context) {
        // Logo on offer PDFs defaults to true.
        return getPreferenceFile(context).getBoolean(OFFER_PDF_LOGO, true);
    }

    public static boolean setOfferPdfTitle(Context context, String title) {
        return getPreferenceFileWriteable(context).putString(OFFER_PDF_TITLE, title).commit();
    }

    public static String getOfferPdfTitle(Context context) {
        // Falls back to the R.string.offer resource, resolved through the Context on each read.
        return getPreferenceFile(context).getString(OFFER_PDF_TITLE, context.getString(R.string.offer));
    }

    public static boolean setOfferPdfWithTime(Context context, boolean usePdfWithTime) {
        return getPreferenceFileWriteable(context).putBoolean(OFFER_PDF_WITH_TIME, usePdfWithTime).commit();
    }

    public static boolean isOfferPdfWithTime(Context context) {
        // Time on offer PDFs defaults to false.
        return getPreferenceFile(context).getBoolean(OFFER_PDF_WITH_TIME, false);
    }

    public static boolean setOfferPdfWithStorageArea(Context context, boolean usePdfWithStorageArea) {
        return getPreferenceFileWriteable(context).putBoolean(OFFER_PDF_WITH_STORAGEAREA, usePdfWithStorageArea).commit();
    }

    public static boolean isOfferPdfWithStorageArea(Context context) {
        return getPreferenceFile(context).getBoolean(OFFER_PDF_WITH_STORAGEAREA, false);
    }

    public static boolean setOfferPdfWithEan(Context context, boolean usePdfWithEan) {
        return getPreferenceFileWriteable(context).putBoolean(OFFER_PDF_WITH_EAN, usePdfWithEan).commit();
    }

    public static boolean isOfferPdfWithEan(Context context) {
        // EAN is the one offer PDF column besides prices that defaults to true.
        return getPreferenceFile(context).getBoolean(OFFER_PDF_WITH_EAN, true);
    }

    public static boolean setOfferPdfWithArticleNr(Context context, boolean usePdfWithArticleNr) {
        return getPreferenceFileWriteable(context).putBoolean(OFFER_PDF_WITH_ARTICLENR, usePdfWithArticleNr).commit();
    }

    public static boolean isOfferPdfWithArticleNr(Context context) {
        return getPreferenceFile(context).getBoolean(OFFER_PDF_WITH_ARTICLENR, false);
    }

    public static boolean setOfferPdfWithCustomAttr1(Context context, boolean usePdfWithCustomAttr1) {
        return getPreferenceFileWriteable(context).putBoolean(OFFER_PDF_WITH_CUSTOM_ATTR1, usePdfWithCustomAttr1).commit();
    }

    public static boolean isOfferPdfWithCustomAttr1(Context context) {
        return getPreferenceFile(context).getBoolean(OFFER_PDF_WITH_CUSTOM_ATTR1, false);
    }

    public static boolean setOfferPdfWithCustomAttr2(Context context, boolean usePdfWithCustomAttr2) {
        return getPreferenceFileWriteable(context).putBoolean(OFFER_PDF_WITH_CUSTOM_ATTR2, usePdfWithCustomAttr2).commit();
    }

    public static boolean isOfferPdfWithCustomAttr2(Context context) {
        return getPreferenceFile(context).getBoolean(OFFER_PDF_WITH_CUSTOM_ATTR2, false);
    }

    public static boolean setOfferPdfWithCustomAttr3(Context context, boolean usePdfWithCustomAttr3) {
        return getPreferenceFileWriteable(context).putBoolean(OFFER_PDF_WITH_CUSTOM_ATTR3, usePdfWithCustomAttr3).commit();
    }

    public static boolean isOfferPdfWithCustomAttr3(Context context) {
        return getPreferenceFile(context).getBoolean(OFFER_PDF_WITH_CUSTOM_ATTR3, false);
    }

    public static boolean setOfferPdfWithColor(Context context, boolean usePdfWithColor) {
        return getPreferenceFileWriteable(context).putBoolean(OFFER_PDF_WITH_COLOR, usePdfWithColor).commit();
    }

    public static boolean isOfferPdfWithColor(Context context) {
        return getPreferenceFile(context).getBoolean(OFFER_PDF_WITH_COLOR, false);
    }

    public static boolean setOfferPdfWithSize(Context context, boolean usePdfWithSize) {
        return getPreferenceFileWriteable(context).putBoolean(OFFER_PDF_WITH_SIZE, usePdfWithSize).commit();
    }

    public static boolean isOfferPdfWithSize(Context context) {
        return getPreferenceFile(context).getBoolean(OFFER_PDF_WITH_SIZE, false);
    }

    public static boolean setOfferPdfWithDescription(Context context, boolean usePdfWithDescription) {
        return getPreferenceFileWriteable(context).putBoolean(OFFER_PDF_WITH_DESCRIPTION, usePdfWithDescription).commit();
    }

    public static boolean isOfferPdfWithDescription(Context context) {
        return getPreferenceFile(context).getBoolean(OFFER_PDF_WITH_DESCRIPTION, false);
    }

    public static boolean setOfferPdfAdditionalText(Context context, String aAdditionalText) {
        return getPreferenceFileWriteable(context).putString(OFFER_PDF_ADDITIONAL_TEXT, aAdditionalText).commit();
    }

    public static String getOfferPdfAdditionalText(Context context) {
        // Unlike the invoice and purchase order additional texts, the offer text falls back to an
        // empty string.
        return getPreferenceFile(context).getString(OFFER_PDF_ADDITIONAL_TEXT, "");
    }

    public static boolean setOfferPdfProductPictures(Context context, boolean usePdfWithProductPictures) {
        return getPreferenceFileWriteable(context).putBoolean(OFFER_PDF_PRODUCT_PICTURES, usePdfWithProductPictures).commit();
    }

    public static boolean isOfferPdfProductPictures(Context context) {
        // Product pictures on offer PDFs default to false.
        return getPreferenceFile(context).getBoolean(OFFER_PDF_PRODUCT_PICTURES, false);
    }

    public static boolean setOfferPrices(Context context, boolean withPricesForOffer) {
        return getPreferenceFileWriteable(context).putBoolean(OFFER_PRICES, withPricesForOffer).commit();
    }

    public static boolean isOfferPrices(Context context) {
        // Prices on offers default to true; the key string is "offer_pdf_prices".
        return getPreferenceFile(context).getBoolean(OFFER_PRICES, true);
    }

    public static boolean setOrderDefaultDeliveryType(Context context, String deliveryType) {
        return getPreferenceFileWriteable(context).putString(ORDER_DEFAULT_DELIVERY_TYPE, deliveryType).commit();
    }

    public static String getOrderDefaultDeliveryType(Context context) {
        // Order default delivery type falls back to an empty string.
        return getPreferenceFile(context).getString(ORDER_DEFAULT_DELIVERY_TYPE, "");
    }

    public static boolean setOrderDiscountInPercent(Context context, boolean percent) {
        return getPreferenceFileWriteable(context).putBoolean(ORDER_DISCOUNT_IN_PERCENT, percent).commit();
    }

    public static boolean isOrderDiscountInPercent(Context context) {
        // Order discount is in percent unless set otherwise.
        return getPreferenceFile(context).getBoolean(ORDER_DISCOUNT_IN_PERCENT, true);
    }

    public static boolean setOfferProductsFastEntry(Context context, boolean fastEntry) {
        return getPreferenceFileWriteable(context).putBoolean(OFFER_PRODUCTS_FAST_ENTRY, fastEntry).commit();
    }

    public static boolean isOfferProductsFastEntry(Context context) {
        // Offer fast entry defaults to false, like the order and purchase order variants below.
        return getPreferenceFile(context).getBoolean(OFFER_PRODUCTS_FAST_ENTRY, false);
    }

    public static boolean setOrderProductsFastEntry(Context context, boolean fastEntry) {
        return getPreferenceFileWriteable(context).putBoolean(ORDER_PRODUCTS_FAST_ENTRY, fastEntry).commit();
    }

    public static boolean isOrderProductsFastEntry(Context context) {
        return getPreferenceFile(context).getBoolean(ORDER_PRODUCTS_FAST_ENTRY, false);
    }

    public static boolean setPurchaseOrderProductsFastEntry(Context context, boolean fastEntry) {
        return getPreferenceFileWriteable(context).putBoolean(PURCHASEORDER_PRODUCTS_FAST_ENTRY, fastEntry).commit();
    }

    public static boolean isPurchaseOrderProductsFastEntry(Context context) {
        return getPreferenceFile(context).getBoolean(PURCHASEORDER_PRODUCTS_FAST_ENTRY, false);
    }

    public static boolean setInvoiceLogo(Context context, boolean useLogo) {
        return getPreferenceFileWriteable(context).putBoolean(INVOICE_LOGO, useLogo).commit();
    }

    public static boolean isInvoiceLogo(Context context) {
        // Invoice logo defaults to true.
        return getPreferenceFile(context).getBoolean(INVOICE_LOGO, true);
    }

    public static boolean setInvoiceTitle(Context context, String title) {
        return getPreferenceFileWriteable(context).putString(INVOICE_TITLE, title).commit();
    }

    public static String getInvoiceTitle(Context context) {
        // Falls back to the R.string.invoice resource.
        return getPreferenceFile(context).getString(INVOICE_TITLE, context.getString(R.string.invoice));
    }

    public static boolean setInvoiceWithTime(Context context, boolean usePdfWithTime) {
        return getPreferenceFileWriteable(context).putBoolean(INVOICE_WITH_TIME, usePdfWithTime).commit();
    }

    public static boolean isInvoiceWithTime(Context context) {
        return getPreferenceFile(context).getBoolean(INVOICE_WITH_TIME, false);
    }

    public static boolean setInvoiceWithEan(Context context, boolean usePdfWithEan) {
        return getPreferenceFileWriteable(context).putBoolean(INVOICE_WITH_EAN, usePdfWithEan).commit();
    }

    public static boolean isInvoiceWithEan(Context context) {
        // EAN is shown on invoices by default; the other invoice columns below default to false.
        return getPreferenceFile(context).getBoolean(INVOICE_WITH_EAN, true);
    }

    public static boolean setInvoiceWithArticleNr(Context context, boolean usePdfWithArticleNr) {
        return getPreferenceFileWriteable(context).putBoolean(INVOICE_WITH_ARTICLENR, usePdfWithArticleNr).commit();
    }

    public static boolean isInvoiceWithArticleNr(Context context) {
        return getPreferenceFile(context).getBoolean(INVOICE_WITH_ARTICLENR, false);
    }

    public static boolean setInvoiceWithCustomAttr1(Context context, boolean usePdfWithCustomAttr1) {
        return getPreferenceFileWriteable(context).putBoolean(INVOICE_WITH_CUSTOM_ATTR1, usePdfWithCustomAttr1).commit();
    }

    public static boolean isInvoiceWithCustomAttr1(Context context) {
        return getPreferenceFile(context).getBoolean(INVOICE_WITH_CUSTOM_ATTR1, false);
    }

    public static boolean setInvoiceWithCustomAttr2(Context context, boolean usePdfWithCustomAttr2) {
        return getPreferenceFileWriteable(context).putBoolean(INVOICE_WITH_CUSTOM_ATTR2, usePdfWithCustomAttr2).commit();
    }

    public static boolean isInvoiceWithCustomAttr2(Context context) {
        return getPreferenceFile(context).getBoolean(INVOICE_WITH_CUSTOM_ATTR2, false);
    }

    public static boolean setInvoiceWithCustomAttr3(Context context, boolean usePdfWithCustomAttr3) {
        return getPreferenceFileWriteable(context).putBoolean(INVOICE_WITH_CUSTOM_ATTR3, usePdfWithCustomAttr3).commit();
    }

    public static boolean isInvoiceWithCustomAttr3(Context context) {
        return getPreferenceFile(context).getBoolean(INVOICE_WITH_CUSTOM_ATTR3, false);
    }

    public static boolean setInvoiceWithStorageArea(Context context, boolean usePdfWithStorageArea) {
        return getPreferenceFileWriteable(context).putBoolean(INVOICE_WITH_STORAGEAREA, usePdfWithStorageArea).commit();
    }

    public static boolean isInvoiceWithStorageArea(Context context) {
        return getPreferenceFile(context).getBoolean(INVOICE_WITH_STORAGEAREA, false);
    }

    public static boolean setInvoiceWithColor(Context context, boolean usePdfWithColor) {
        return getPreferenceFileWriteable(context).putBoolean(INVOICE_WITH_COLOR, usePdfWithColor).commit();
    }

    public static boolean isInvoiceWithColor(Context context) {
        return getPreferenceFile(context).getBoolean(INVOICE_WITH_COLOR, false);
    }

    public static boolean setInvoiceWithSize(Context context, boolean usePdfWithSize) {
        return getPreferenceFileWriteable(context).putBoolean(INVOICE_WITH_SIZE, usePdfWithSize).commit();
    }

    public static boolean isInvoiceWithSize(Context context) {
        return getPreferenceFile(context).getBoolean(INVOICE_WITH_SIZE, false);
    }

    public static boolean setInvoiceWithDescription(Context context, boolean usePdfWithDescription) {
        return getPreferenceFileWriteable(context).putBoolean(INVOICE_WITH_DESCRIPTION, usePdfWithDescription).commit();
    }

    public static boolean isInvoiceWithDescription(Context context) {
        return getPreferenceFile(context).getBoolean(INVOICE_WITH_DESCRIPTION, false);
    }

    public static boolean setInvoiceAdditionalText(Context context, String aAdditionalText) {
        return getPreferenceFileWriteable(context).putString(INVOICE_ADDITIONAL_TEXT, aAdditionalText).commit();
    }

    public static String getInvoiceAdditionalText(Context context) {
        // Falls back to the R.string.thank_you_for_your_purchase resource, the same text that
        // starts the default order email body.
        return getPreferenceFile(context).getString(INVOICE_ADDITIONAL_TEXT, context.getString(R.string.thank_you_for_your_purchase));
    }

    public static boolean setInvoiceProductPictures(Context context, boolean usePdfWithProductPictures) {
        return getPreferenceFileWriteable(context).putBoolean(INVOICE_PRODUCT_PICTURES, usePdfWithProductPictures).commit();
    }

    public static boolean isInvoiceProductPictures(Context context) {
        return getPreferenceFile(context).getBoolean(INVOICE_PRODUCT_PICTURES, false);
    }

    public static boolean setInvoicePrices(Context context, boolean withPrices) {
        return getPreferenceFileWriteable(context).putBoolean(INVOICE_PRICES, withPrices).commit();
    }

    public static boolean isInvoicePrices(Context context) {
        // Prices on invoices default to true.
        return getPreferenceFile(context).getBoolean(INVOICE_PRICES, true);
    }

    public static boolean setInvoiceBankdata(Context context, boolean withBankdata) {
        return getPreferenceFileWriteable(context).putBoolean(INVOICE_BANKDATA, withBankdata).commit();
    }

    public static boolean isInvoiceBankdata(Context context) {
        // Bank data on invoices defaults to false.
        return getPreferenceFile(context).getBoolean(INVOICE_BANKDATA, false);
    }

    public static boolean setPurchaseorderDefaultDeliveryType(Context context, String deliveryType) {
        return getPreferenceFileWriteable(context).putString(PURCHASEORDER_DEFAULT_DELIVERY_TYPE, deliveryType).commit();
    }

    public static String getPurchaseorderDefaultDeliveryType(Context context) {
        // Purchase order default delivery type falls back to an empty string.
        return getPreferenceFile(context).getString(PURCHASEORDER_DEFAULT_DELIVERY_TYPE, "");
    }

    public static boolean setPurchaseorderDiscountInPercent(Context context, boolean percent) {
        return getPreferenceFileWriteable(context).putBoolean(PURCHASEORDER_DISCOUNT_IN_PERCENT, percent).commit();
    }

    public static boolean isPurchaseorderDiscountInPercent(Context context) {
        return getPreferenceFile(context).getBoolean(PURCHASEORDER_DISCOUNT_IN_PERCENT, true);
    }

    public static boolean setPurchaseorderLogo(Context context, boolean useLogo) {
        return getPreferenceFileWriteable(context).putBoolean(PURCHASEORDER_LOGO, useLogo).commit();
    }

    public static boolean isPurchaseorderLogo(Context context) {
        // Purchase order logo defaults to true.
        return getPreferenceFile(context).getBoolean(PURCHASEORDER_LOGO, true);
    }

    public static boolean setPurchaseorderTitle(Context context, String title) {
        return getPreferenceFileWriteable(context).putString(PURCHASEORDER_TITLE, title).commit();
    }

    public static String getPurchaseorderTitle(Context context) {
        // Falls back to R.string.purchase_order, the same resource used as the default purchase
        // order email subject.
        return getPreferenceFile(context).getString(PURCHASEORDER_TITLE, context.getString(R.string.purchase_order));
    }

    public static boolean setPurchaseorderPdfWithTime(Context context, boolean usePdfWithTime) {
        return getPreferenceFileWriteable(context).putBoolean(PURCHASEORDER_PDF_WITH_TIME, usePdfWithTime).commit();
    }

    public static boolean isPurchaseorderPdfWithTime(Context context) {
        return getPreferenceFile(context).getBoolean(PURCHASEORDER_PDF_WITH_TIME, false);
    }

    /**
     * Writes PURCHASEORDER_WITH_EAN, the key read by isPurchaseorderWithEan.
     */
    public static boolean setPurchaseorderPdfWithEan(Context context, boolean usePdfWithEan) {
        return getPreferenceFileWriteable(context).putBoolean(PURCHASEORDER_WITH_EAN, usePdfWithEan).commit();
    }

    public static boolean isPurchaseorderWithEan(Context context) {
        // EAN on purchase orders defaults to true.
        return getPreferenceFile(context).getBoolean(PURCHASEORDER_WITH_EAN, true);
    }

    /**
     * Writes PURCHASEORDER_WITH_ARTICLENR, read by isPurchaseorderWithArticleNr; the custom
     * attribute setters below pair the same way.
     */
    public static boolean setPurchaseorderPdfWithArticleNr(Context context, boolean usePdfWithArticleNr) {
        return getPreferenceFileWriteable(context).putBoolean(PURCHASEORDER_WITH_ARTICLENR, usePdfWithArticleNr).commit();
    }

    public static boolean isPurchaseorderWithArticleNr(Context context) {
        return getPreferenceFile(context).getBoolean(PURCHASEORDER_WITH_ARTICLENR, false);
    }

    public static boolean setPurchaseorderPdfWithCustomAttr1(Context context, boolean usePdfWithCustomAttr1) {
        return getPreferenceFileWriteable(context).putBoolean(PURCHASEORDER_WITH_CUSTOM_ATTR1, usePdfWithCustomAttr1).commit();
    }

    public static boolean isPurchaseorderWithCustomAttr1(Context context) {
        return getPreferenceFile(context).getBoolean(PURCHASEORDER_WITH_CUSTOM_ATTR1, false);
    }

    public static boolean setPurchaseorderPdfWithCustomAttr2(Context context, boolean usePdfWithCustomAttr2) {
        return getPreferenceFileWriteable(context).putBoolean(PURCHASEORDER_WITH_CUSTOM_ATTR2, usePdfWithCustomAttr2).commit();
    }

    public static boolean isPurchaseorderWithCustomAttr2(Context context) {
        return getPreferenceFile(context).getBoolean(PURCHASEORDER_WITH_CUSTOM_ATTR2, false);
    }

    public static boolean setPurchaseorderPdfWithCustomAttr3(Context context, boolean usePdfWithCustomAttr3) {
        return getPreferenceFileWriteable(context).putBoolean(PURCHASEORDER_WITH_CUSTOM_ATTR3, usePdfWithCustomAttr3).commit();
    }

    public static boolean isPurchaseorderWithCustomAttr3(Context context) {
        return getPreferenceFile(context).getBoolean(PURCHASEORDER_WITH_CUSTOM_ATTR3, false);
    }

    public static boolean setPurchaseorderWithStorageArea(Context context, boolean usePdfWithStorageArea) {
        return getPreferenceFileWriteable(context).putBoolean(PURCHASEORDER_WITH_STORAGEAREA, usePdfWithStorageArea).commit();
    }

    public static boolean isPurchaseorderWithStorageArea(Context context) {
        return getPreferenceFile(context).getBoolean(PURCHASEORDER_WITH_STORAGEAREA, false);
    }

    public static boolean setPurchaseorderWithColor(Context context, boolean usePdfWithColor) {
        return getPreferenceFileWriteable(context).putBoolean(PURCHASEORDER_WITH_COLOR, usePdfWithColor).commit();
    }

    public static boolean isPurchaseorderWithColor(Context context) {
        return getPreferenceFile(context).getBoolean(PURCHASEORDER_WITH_COLOR, false);
    }

    public static boolean setPurchaseorderWithSize(Context context, boolean usePdfWithSize) {
        return getPreferenceFileWriteable(context).putBoolean(PURCHASEORDER_WITH_SIZE, usePdfWithSize).commit();
    }

    public static boolean isPurchaseorderWithSize(Context context) {
        return getPreferenceFile(context).getBoolean(PURCHASEORDER_WITH_SIZE, false);
    }

    public static boolean setPurchaseorderWithDescription(Context context, boolean usePdfWithDescription) {
        return getPreferenceFileWriteable(context).putBoolean(PURCHASEORDER_WITH_DESCRIPTION, usePdfWithDescription).commit();
    }

    public static boolean isPurchaseorderWithDescription(Context context) {
        return getPreferenceFile(context).getBoolean(PURCHASEORDER_WITH_DESCRIPTION, false);
    }

    public static boolean setPurchaseOrderAdditionalText(Context context, String aAdditionalText) {
        return getPreferenceFileWriteable(context).putString(PURCHASEORDER_ADDITIONAL_TEXT, aAdditionalText).commit();
    }

    public static String getPurchaseOrderAdditionalText(Context context) {
        // Falls back to the R.string.thank_you_in_advance resource.
        return getPreferenceFile(context).getString(PURCHASEORDER_ADDITIONAL_TEXT, context.getString(R.string.thank_you_in_advance));
    }

    public static boolean setPurchaseorderProductPictures(Context context, boolean usePdfWithProductPictures) {
        return getPreferenceFileWriteable(context).putBoolean(PURCHASEORDER_PRODUCT_PICTURES, usePdfWithProductPictures).commit();
    }

    public static boolean isPurchaseorderProductPictures(Context context) {
        return getPreferenceFile(context).getBoolean(PURCHASEORDER_PRODUCT_PICTURES, false);
    }

    public static boolean setPurchaseorderPrices(Context context, boolean withPrices) {
        return getPreferenceFileWriteable(context).putBoolean(PURCHASEORDER_PRICES, withPrices).commit();
    }

    public static boolean isPurchaseorderPrices(Context context) {
        // Prices on purchase orders default to true.
        return getPreferenceFile(context).getBoolean(PURCHASEORDER_PRICES, true);
    }

    public static boolean setEmailSubjectTextOffer(Context context, String emailSubjectText) {
        return getPreferenceFileWriteable(context).putString(EMAIL_SUBJECT_TEXT_OFFER, emailSubjectText).commit();
    }

    public static String getEmailSubjectTextOffer(Context context) {
        // Offer email subject falls back to R.string.your_offer.
        return getPreferenceFile(context).getString(EMAIL_SUBJECT_TEXT_OFFER, context.getString(R.string.your_offer));
    }

    public static boolean setEmailTextOffer(Context context, String emailText) {
        return getPreferenceFileWriteable(context).putString(EMAIL_TEXT_OFFER, emailText).commit();
    }

    public static String getEmailTextOffer(Context context) {
        // Offer email body falls back to a single resource string.
        return getPreferenceFile(context).getString(EMAIL_TEXT_OFFER, context.getString(R.string.you_will_find_your_offer_in_the_attached_pdf_file));
    }

    public static boolean setEmailSubjectTextOrder(Context context, String emailSubjectText) {
        return getPreferenceFileWriteable(context).putString(EMAIL_SUBJECT_TEXT_ORDER, emailSubjectText).commit();
    }

    public static String getEmailSubjectTextOrder(Context context) {
        // Order email subject falls back to R.string.your_order.
        return getPreferenceFile(context).getString(EMAIL_SUBJECT_TEXT_ORDER, context.getString(R.string.your_order));
    }

    public static boolean setEmailTextOrder(Context context, String emailText) {
        return getPreferenceFileWriteable(context).putString(EMAIL_TEXT_ORDER, emailText).commit();
    }

    public static String getEmailTextOrder(Context context) {
        // The default body joins two resources with one space: the thank-you text, then the text
        // pointing to the attached PDF. A stored value replaces the whole joined text.
        return getPreferenceFile(context).getString(EMAIL_TEXT_ORDER, context.getString(R.string.thank_you_for_your_purchase) + " " + context.getString(R.string.you_will_find_your_order_in_the_attached_pdf_file));
    }

    public static boolean setEmailSubjectTextPurchaseOrder(Context context, String emailSubjectText) {
        return getPreferenceFileWriteable(context).putString(EMAIL_SUBJECT_TEXT_PURCHASEORDER, emailSubjectText).commit();
    }

    public static String getEmailSubjectTextPurchaseOrder(Context context) {
        // Shares R.string.purchase_order with the purchase order title default.
        return getPreferenceFile(context).getString(EMAIL_SUBJECT_TEXT_PURCHASEORDER, context.getString(R.string.purchase_order));
    }

    public static boolean setEmailTextPurchaseOrder(Context context, String emailText) {
        return getPreferenceFileWriteable(context).putString(EMAIL_TEXT_PURCHASEORDER, emailText).commit();
    }

    public static String getEmailTextPurchaseOrder(Context context) {
        // Purchase order email body falls back to a single resource string.
        return getPreferenceFile(context).getString(EMAIL_TEXT_PURCHASEORDER, context.getString(R.string.you_will_find_a_purchase_order_in_the_attached_pdf_file));
    }

    public static boolean setListsPortraitMode(Context context, boolean portraitmode) {
        return getPreferenceFileWriteable(context).putBoolean(LISTS_PORTRAIT_MODE, portraitmode).commit();
    }

    public static boolean isListsPortraitMode(Context context) {
        // Portrait mode for lists defaults to false.
        return getPreferenceFile(context).getBoolean(LISTS_PORTRAIT_MODE, false);
    }

    public static boolean setListsShowColumnPicture(Context context, boolean showPicture) {
        return getPreferenceFileWriteable(context).putBoolean(LISTS_SHOW_COLUMN_PICTURE, showPicture).commit();
    }

    public static boolean isListsShowColumnPicture(Context context) {
        // Picture column defaults to false; title below defaults to true.
        return getPreferenceFile(context).getBoolean(LISTS_SHOW_COLUMN_PICTURE, false);
    }

    public static boolean setListsShowColumnTitle(Context context, boolean showTitle) {
        return getPreferenceFileWriteable(context).putBoolean(LISTS_SHOW_COLUMN_TITLE, showTitle).commit();
    }

    public static boolean isListsShowColumnTitle(Context context) {
        return getPreferenceFile(context).getBoolean(LISTS_SHOW_COLUMN_TITLE, true);
    }

    public static boolean setListsShowColumnDescription(Context context, boolean showDescription) {
        return getPreferenceFileWriteable(context).putBoolean(LISTS_SHOW_COLUMN_DESCRIPTION, showDescription).commit();
    }

    public static boolean isListsShowColumnDescription(Context context) {
        return getPreferenceFile(context).getBoolean(LISTS_SHOW_COLUMN_DESCRIPTION, false);
    }

    public static boolean setListsShowColumnEan(Context context, boolean showEan) {
        return getPreferenceFileWriteable(context).putBoolean(LISTS_SHOW_COLUMN_EAN, showEan).commit();
    }

    public static boolean isListsShowColumnEan(Context context) {
        return getPreferenceFile(context).getBoolean(LISTS_SHOW_COLUMN_EAN, true);
    }

    public static boolean setListsShowColumnArticleNr(Context context, boolean showArticleNr) {
        return getPreferenceFileWriteable(context).putBoolean(LISTS_SHOW_COLUMN_ARTICLENR, showArticleNr).commit();
    }

    public static boolean isListsShowColumnArticleNr(Context context) {
        return getPreferenceFile(context).getBoolean(LISTS_SHOW_COLUMN_ARTICLENR, true);
    }

    public static boolean setListsShowColumnCustomAttr1(Context context, boolean showCustomAttr1) {
        return getPreferenceFileWriteable(context).putBoolean(LISTS_SHOW_COLUMN_CUSTOM_ATTR1, showCustomAttr1).commit();
    }

    public static boolean isListsShowColumnCustomAttr1(Context context) {
        return getPreferenceFile(context).getBoolean(LISTS_SHOW_COLUMN_CUSTOM_ATTR1, false);
    }

    public static boolean setListsShowColumnCustomAttr2(Context context, boolean showCustomAttr2) {
        return getPreferenceFileWriteable(context).putBoolean(LISTS_SHOW_COLUMN_CUSTOM_ATTR2, showCustomAttr2).commit();
    }

    public static boolean isListsShowColumnCustomAttr2(Context context) {
        return getPreferenceFile(context).getBoolean(LISTS_SHOW_COLUMN_CUSTOM_ATTR2, false);
    }

    public static boolean setListsShowColumnCustomAttr3(Context context, boolean showCustomAttr3) {
        return getPreferenceFileWriteable(context).putBoolean(LISTS_SHOW_COLUMN_CUSTOM_ATTR3, showCustomAttr3).commit();
    }

    public static boolean isListsShowColumnCustomAttr3(Context context) {
        return getPreferenceFile(context).getBoolean(LISTS_SHOW_COLUMN_CUSTOM_ATTR3, false);
    }

    public static boolean setListsShowColumnUnit(Context context, boolean showUnit) {
        return getPreferenceFileWriteable(context).putBoolean(LISTS_SHOW_COLUMN_UNIT, showUnit).commit();
    }

    public static boolean isListsShowColumnUnit(Context context) {
        return getPreferenceFile(context).getBoolean(LISTS_SHOW_COLUMN_UNIT, false);
    }

    public static boolean setListsShowColumnColor(Context context, boolean showColor) {
        return getPreferenceFileWriteable(context).putBoolean(LISTS_SHOW_COLUMN_COLOR, showColor).commit();
    }

    public static boolean isListsShowColumnColor(Context context) {
        return getPreferenceFile(context).getBoolean(LISTS_SHOW_COLUMN_COLOR, false);
    }

    public static boolean setListsShowColumnSize(Context context, boolean showSize) {
        return getPreferenceFileWriteable(context).putBoolean(LISTS_SHOW_COLUMN_SIZE, showSize).commit();
    }

    public static boolean isListsShowColumnSize(Context context) {
        return getPreferenceFile(context).getBoolean(LISTS_SHOW_COLUMN_SIZE, false);
    }

    public static boolean setListsShowColumnCategory(Context context, boolean showCategory) {
        return getPreferenceFileWriteable(context).putBoolean(LISTS_SHOW_COLUMN_CATEGORY, showCategory).commit();
    }

    public static boolean isListsShowColumnCategory(Context context) {
        return getPreferenceFile(context).getBoolean(LISTS_SHOW_COLUMN_CATEGORY, false);
    }

    public static boolean setListsShowColumnStorageArea(Context context, boolean showStorageArea) {
        return getPreferenceFileWriteable(context).putBoolean(LISTS_SHOW_COLUMN_STORAGEAREA, showStorageArea).commit();
    }

    public static boolean isListsShowColumnStorageArea(Context context) {
        // Storage area, purchase price, sale price and tax rate columns default to true.
        return getPreferenceFile(context).getBoolean(LISTS_SHOW_COLUMN_STORAGEAREA, true);
    }

    public static boolean setListsShowColumnPurchasePrice(Context context, boolean showPurchasePrice) {
        return getPreferenceFileWriteable(context).putBoolean(LISTS_SHOW_COLUMN_PURCHASEPRICE, showPurchasePrice).commit();
    }

    public static boolean isListsShowColumnPurchasePrice(Context context) {
        return getPreferenceFile(context).getBoolean(LISTS_SHOW_COLUMN_PURCHASEPRICE, true);
    }

    public static boolean setListsShowColumnSalePrice(Context context, boolean showSalePrice) {
        return getPreferenceFileWriteable(context).putBoolean(LISTS_SHOW_COLUMN_SALEPRICE, showSalePrice).commit();
    }

    public static boolean isListsShowColumnSalePrice(Context context) {
        return getPreferenceFile(context).getBoolean(LISTS_SHOW_COLUMN_SALEPRICE, true);
    }

    public static boolean setListsShowColumnTaxRate(Context context, boolean showTaxRate) {
        return getPreferenceFileWriteable(context).putBoolean(LISTS_SHOW_COLUMN_TAXRATE, showTaxRate).commit();
    }

    public static boolean isListsShowColumnTaxRate(Context context) {
        return getPreferenceFile(context).getBoolean(LISTS_SHOW_COLUMN_TAXRATE, true);
    }

    public static boolean setListsShowColumnMinStock(Context context, boolean showMinStock) {
        return getPreferenceFileWriteable(context).putBoolean(LISTS_SHOW_COLUMN_MINSTOCK, showMinStock).commit();
    }

    public static boolean isListsShowColumnMinStock(Context context) {
        // Min stock column defaults to false.
        return getPreferenceFile(context).getBoolean(LISTS_SHOW_COLUMN_MINSTOCK, false);
    }

    public static boolean setProductsSortPosition(Context context, int sortPosition) {
        // Written with putInt and read with getInt; the other sort positions follow the same
        // pattern with their own keys.
        return getPreferenceFileWriteable(context).putInt(PRODUCTS_SORT_POSITION, sortPosition).commit();
    }

    public static int getProductsSortPosition(Context context) {
        // Returns 0 for a screen whose sort has never been stored.
        return getPreferenceFile(context).getInt(PRODUCTS_SORT_POSITION, 0);
    }

    public static boolean setCustomersSortPosition(Context context, int sortPosition) {
        return getPreferenceFileWriteable(context).putInt(CUSTOMERS_SORT_POSITION, sortPosition).commit();
    }

    public static int getCustomersSortPosition(Context context) {
        return getPreferenceFile(context).getInt(CUSTOMERS_SORT_POSITION, 0);
    }

    public static boolean setSuppliersSortPosition(Context context, int sortPosition) {
        return getPreferenceFileWriteable(context).putInt(SUPPLIERS_SORT_POSITION, sortPosition).commit();
    }

    public static int getSuppliersSortPosition(Context context) {
        return getPreferenceFile(context).getInt(SUPPLIERS_SORT_POSITION, 0);
    }

    public static boolean setOffersSortPosition(Context context, int sortPosition) {
        return getPreferenceFileWriteable(context).putInt(OFFERS_SORT_POSITION, sortPosition).commit();
    }

    public static int getOffersSortPosition(Context context) {
        return getPreferenceFile(context).getInt(OFFERS_SORT_POSITION, 0);
    }

    public static boolean setOrdersSortPosition(Context context, int sortPosition) {
        return getPreferenceFileWriteable(context).putInt(ORDERS_SORT_POSITION, sortPosition).commit();
    }

    public static int getOrdersSortPosition(Context context) {
        return getPreferenceFile(context).getInt(ORDERS_SORT_POSITION, 0);
    }

    public static boolean setPurchaseordersSortPosition(Context context, int sortPosition) {
        return getPreferenceFileWriteable(context).putInt(PURCHASEORDERS_SORT_POSITION, sortPosition).commit();
    }

    public static int getPurchaseordersSortPosition(Context context) {
        return getPreferenceFile(context).getInt(PURCHASEORDERS_SORT_POSITION, 0);
    }

    public static boolean setTransactionsSortPosition(Context context, int sortPosition) {
        return getPreferenceFileWriteable(context).putInt(TRANSACTIONS_SORT_POSITION, sortPosition).commit();
    }

    public static int getTransactionsSortPosition(Context context) {
        return getPreferenceFile(context).getInt(TRANSACTIONS_SORT_POSITION, 0);
    }

    public static boolean setProductsArchiveSelection(Context context, int archiveSelectionIndex) {
        // Archive selection is stored per screen as an int index, independent of that screen's
        // sort position.
        return getPreferenceFileWriteable(context).putInt(PRODUCTS_ARCHIVE_SELECTION, archiveSelectionIndex).commit();
    }

    public static int getProductsArchiveSelection(Context context) {
        // Returns 0 while no selection has been stored.
        return getPreferenceFile(context).getInt(PRODUCTS_ARCHIVE_SELECTION, 0);
    }

    public static boolean setCustomersArchiveSelection(Context context, int archiveSelectionIndex) {
        return getPreferenceFileWriteable(context).putInt(CUSTOMERS_ARCHIVE_SELECTION, archiveSelectionIndex).commit();
    }

    public static int getCustomersArchiveSelection(Context context) {
        return getPreferenceFile(context).getInt(CUSTOMERS_ARCHIVE_SELECTION, 0);
    }

    public static boolean setSuppliersArchiveSelection(Context context, int archiveSelectionIndex) {
        return getPreferenceFileWriteable(context).putInt(SUPPLIERS_ARCHIVE_SELECTION, archiveSelectionIndex).commit();
    }

    public static int getSuppliersArchiveSelection(Context context) {
        return getPreferenceFile(context).getInt(SUPPLIERS_ARCHIVE_SELECTION, 0);
    }

    public static boolean setOffersArchiveSelection(Context context, int archiveSelectionIndex) {
        return getPreferenceFileWriteable(context).putInt(OFFERS_ARCHIVE_SELECTION, archiveSelectionIndex).commit();
    }

    public static int getOffersArchiveSelection(Context context) {
        return getPreferenceFile(context).getInt(OFFERS_ARCHIVE_SELECTION, 0);
    }

    public static boolean setOrdersArchiveSelection(Context context, int archiveSelectionIndex) {
        return getPreferenceFileWriteable(context).putInt(ORDERS_ARCHIVE_SELECTION, archiveSelectionIndex).commit();
    }

    public static int getOrdersArchiveSelection(Context context) {
        return getPreferenceFile(context).getInt(ORDERS_ARCHIVE_SELECTION, 0);
    }

    public static boolean setPurchaseordersArchiveSelection(Context context, int archiveSelectionIndex) {
        return getPreferenceFileWriteable(context).putInt(PURCHASEORDERS_ARCHIVE_SELECTION, archiveSelectionIndex).commit();
    }

    public static int getPurchaseordersArchiveSelection(Context context) {
        return getPreferenceFile(context).getInt(PURCHASEORDERS_ARCHIVE_SELECTION, 0);
    }

    public static boolean setWarningOnStartscreenMinStockReached(Context context, boolean useWarning) {
        return getPreferenceFileWriteable(context).putBoolean(WARNING_ON_STARTSCREEN_MIN_STOCK_REACHED, useWarning).commit();
    }

    public static boolean isWarningOnStartscreenMinStockReached(Context context) {
        // Start-screen min stock warning defaults to true.
        return getPreferenceFile(context).getBoolean(WARNING_ON_STARTSCREEN_MIN_STOCK_REACHED, true);
    }

    public static boolean setMinStockWarningExcludeZeroValues(Context context, boolean minstockExcludeZeroValues) {
        return getPreferenceFileWriteable(context).putBoolean(MIN_STOCK_WARNING_EXCLUDE_ZERO_VALUES, minstockExcludeZeroValues).commit();
    }

    public static boolean isMinStockWarningExcludeZeroValues(Context context) {
        // Excluding zero values from the min stock warning defaults to true.
        return getPreferenceFile(context).getBoolean(MIN_STOCK_WARNING_EXCLUDE_ZERO_VALUES, true);
    }

    public static boolean setCloudBackupDownloadAtStartup(Context context, boolean downloadAtStartup) {
        return getPreferenceFileWriteable(context).putBoolean(CLOUD_BACKUP_DOWNLOAD_AT_STARTUP, downloadAtStartup).commit();
    }

    public static boolean isCloudBackupDownloadAtStartup(Context context) {
        // Downloading at startup defaults to false.
        return getPreferenceFile(context).getBoolean(CLOUD_BACKUP_DOWNLOAD_AT_STARTUP, false);
    }

    public static boolean setCloudBackupUploadAtExit(Context context, boolean uploadAtExit) {
        return getPreferenceFileWriteable(context).putBoolean(CLOUD_BACKUP_UPLOAD_AT_EXIT, uploadAtExit).commit();
    }

    public static boolean isCloudBackupUploadAtExit(Context context) {
        // Uploading at exit defaults to false.
        return getPreferenceFile(context).getBoolean(CLOUD_BACKUP_UPLOAD_AT_EXIT, false);
    }

    /**
     * Stores the enum's int from getValue() as decimal text, e.g. a value of 2 becomes "2". A null
     * argument throws NullPointerException at getValue() before anything is written.
     */
    public static boolean setCloudBackupService(Context context, CloudBackupService cloudBackupService) {
        return getPreferenceFileWriteable(context).putString(CLOUD_BACKUP_SERVICE, String.valueOf(cloudBackupService.getValue())).commit();
    }

    public static CloudBackupService getCloudBackupService(Context context) {
        // When the key is absent, DROPBOX's value is used as the default text. Integer.parseInt
        // has no catch here, so stored text that is not a decimal int throws NumberFormatException
        // to the caller; the int is then mapped back by CloudBackupService.getCloudBackupService.
        return CloudBackupService.getCloudBackupService(Integer.parseInt(getPreferenceFile(context).getString(CLOUD_BACKUP_SERVICE, String.valueOf(CloudBackupService.DROPBOX.getValue()))));
    }

    public static boolean setCloudBackupLastUpload(Context context, long cloudBackupLastUpload) {
        // Stored with putLong; read back with getLong defaulting to 0.
        return getPreferenceFileWriteable(context).putLong(CLOUD_BACKUP_LAST_UPLOAD, cloudBackupLastUpload).commit();
    }

    public static long getCloudBackupLastUpload(Context context) {
        return getPreferenceFile(context).getLong(CLOUD_BACKUP_LAST_UPLOAD, 0);
    }

    public static boolean setCloudBackupLastDownload(Context context, long cloudBackupLastDownload) {
        return getPreferenceFileWriteable(context).putLong(CLOUD_BACKUP_LAST_DOWNLOAD, cloudBackupLastDownload).commit();
    }

    public static long getCloudBackupLastDownload(Context context) {
        // Returns 0 while no download time is stored.
        return getPreferenceFile(context).getLong(CLOUD_BACKUP_LAST_DOWNLOAD, 0);
    }

    public static boolean setDropboxLogin(Context context, String dropbox_login) {
        // Stores the Dropbox login string; null removes the key.
        return getPreferenceFileWriteable(context).putString(DROPBOX_LOGIN, dropbox_login).commit();
    }

    public static String getDropboxLogin(Context context) {
        // Null means no value is stored under this key.
        return getPreferenceFile(context).getString(DROPBOX_LOGIN, null);
    }

    public static boolean setGoogledriveLogin(Context context, String googledrive_login) {
        return getPreferenceFileWriteable(context).putString(GOOGLEDRIVE_LOGIN, googledrive_login).commit();
    }

    public static String getGoogledriveLogin(Context context) {
        return getPreferenceFile(context).getString(GOOGLEDRIVE_LOGIN, null);
    }

    public static boolean setOneDriveLogin(Context context, String onedrive_login) {
        return getPreferenceFileWriteable(context).putString(ONEDRIVE_LOGIN, onedrive_login).commit();
    }

    public static String getOneDriveLogin(Context context) {
        return getPreferenceFile(context).getString(ONEDRIVE_LOGIN, null);
    }

    public static boolean setBoxLogin(Context context, String box_login) {
        return getPreferenceFileWriteable(context).putString(BOX_LOGIN, box_login).commit();
    }

    public static String getBoxLogin(Context context) {
        // Box login, like the other three, returns null while unset.
        return getPreferenceFile(context).getString(BOX_LOGIN, null);
    }

    public static boolean setTmpDefaultStorageAreaId(Context context, long tmpDefaultStorage) {
        // Stored with putLong under "tmp_default_storage_id"; read back with a default of 0.
        return getPreferenceFileWriteable(context).putLong(TMP_DEFAULT_STORAGE_AREA_ID, tmpDefaultStorage).commit();
    }

    public static long getTmpDefaultStorageAreaId(Context context) {
        return getPreferenceFile(context).getLong(TMP_DEFAULT_STORAGE_AREA_ID, 0);
    }

    public static boolean setRecalculateStock(Context context, boolean recalculateStock) {
        return getPreferenceFileWriteable(context).putBoolean(RECALCULATE_STOCK, recalculateStock).commit();
    }

    public static boolean isRecalculateStock(Context context) {
        // Stock recalculation flag defaults to false.
        return getPreferenceFile(context).getBoolean(RECALCULATE_STOCK, false);
    }

    /**
     * Writes the active file's map as one serialized object that settingsImport can read back.
     * Returns true only when writeObject completed and the stream then flushed and closed without
     * an IOException; failures are printed rather than thrown. An existing outputFile is
     * overwritten, since FileOutputStream is opened without append.
     */
    public static boolean settingsExport(Context context, File outputFile) {
        // Set to true only after writeObject returns; the finally block can still reset it.
        boolean success = false;
        // Declared outside the try so the finally block can close it. It stays null when the file
        // cannot be opened, for example a missing directory, and then success stays false.
        ObjectOutputStream output = null;
        try {
            // ObjectOutputStream's constructor writes the stream header to the file immediately.
            output = new ObjectOutputStream(new FileOutputStream(outputFile));
            // Values keep their stored runtime types: the tax rate goes out as a String, a sort
            // position as an Integer, a timestamp as a Long. settingsImport resolves every class
            // in the stream against its allowlist, so a type outside that list written here would
            // make the whole file fail to import.
            output.writeObject(Settings.getAll(context));
            success = true;
        } catch (Exception e) {
            // Any failure, including an I/O error from writeObject, is printed and leaves success
            // false.
            e.printStackTrace();
        } finally {
            // Runs whether or not writeObject succeeded. An IOException here is printed and makes
            // the method return false.
            try {
                if (output != null) {
                    // Pushes any buffered serialization data to the file before it is closed.
                    output.flush();
                    output.close();
                }
            } catch (IOException ex) {
                ex.printStackTrace();
                // A failed flush or close may have left a partial file, so the export is reported
                // as failed.
                success = false;
            }
        }
        return success;
    }

    /**
     * Replaces all settings of the edition in use with the map that settingsExport wrote to
     * inputFile. Returns true once the map has been read and committed. On a false return from a
     * failure before the commit, no setting has been changed.
     */
    public static boolean settingsImport(Context context, File inputFile) {
        // Stays false unless the final commit returns true.
        boolean success = false;
        ObjectInputStream input = null;
        // Kept separately so the finally block can close the file even when ObjectInputStream's
        // constructor throws and input stays null, as happens for an empty file or one without a
        // serialization header.
        FileInputStream fileInput = null;
        try {
            fileInput = new FileInputStream(inputFile);
            // The constructor reads the stream header at once; an empty file throws EOFException
            // here, which the outer catch turns into a false return before any editor exists.
            input = new ObjectInputStream(fileInput) {
                @Override
                protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                    // Every class descriptor in the stream passes through resolveClass before an
                    // instance is built, so a name outside IMPORT_ALLOWED_CLASSES throws
                    // InvalidClassException, aborting readObject and leaving the settings
                    // unchanged. java.lang.Number is listed because the serialized descriptors of
                    // Integer, Long and Float carry their serializable superclass.
                    if (!IMPORT_ALLOWED_CLASSES.contains(desc.getName()))
                        throw new InvalidClassException(desc.getName(), "unexpected class in settings file");
                    // Names on the list are resolved the standard way.
                    return super.resolveClass(desc);
                }
            };
            // clear() is only staged on the editor, and SharedPreferences applies a staged clear
            // before the puts at commit time, whatever the call order. Nothing reaches the file
            // until commit, so any exception before it discards the clear as well.
            SharedPreferences.Editor prefEdit = getPreferenceFileWriteable(context);
            prefEdit.clear();
            // Unchecked cast: if the top-level object is an allowed class but not a Map, such as a
            // HashSet or a String, a ClassCastException is thrown, caught below, and false is
            // returned with nothing changed.
            Map<String, ?> entries = (Map<String, ?>) input.readObject();
            // Each entry is written back under its own key; a key not used by this class is still
            // restored and simply never read.
            for (Map.Entry<String, ?> entry : entries.entrySet()) {
                Object v = entry.getValue();
                String key = entry.getKey();

                // Each value is written with the put call for its runtime type, so a getter using
                // the same type keeps working after import. Example: {"decimal_places"="3",
                // "products_sort_position"=2} becomes putString and putInt. A value of any other
                // type, such as a HashSet of strings, or a null, matches no branch and is not
                // written; because clear() is committed too, that key ends up absent.
                if (v instanceof Boolean)
                    prefEdit.putBoolean(key, (Boolean) v);
                else if (v instanceof Float)
                    prefEdit.putFloat(key, (Float) v);
                else if (v instanceof Integer)
                    prefEdit.putInt(key, (Integer) v);
                else if (v instanceof Long)
                    prefEdit.putLong(key, (Long) v);
                else if (v instanceof String)
                    prefEdit.putString(key, ((String) v));
            }
            // Writes the staged clear and all puts in one commit; its boolean becomes the result.
            // If the loop throws first, this line never runs and the file keeps its previous
            // contents.
            success = prefEdit.commit();
        } catch (Exception e) {
            // Any failure is printed and leaves success false.
            e.printStackTrace();
        } finally {
            try {
                if (input != null) {
                    // Closing the ObjectInputStream also closes the FileInputStream beneath it, so
                    // only one of the two is closed.
                    input.close();
                } else if (fileInput != null) {
                    // Reached only when the ObjectInputStream was never built, e.g. after a bad
                    // header, so the file itself still needs closing.
                    fileInput.close();
                }
            } catch (IOException ex) {
                // A close error is printed but does not change success, because the commit, if
                // any, has already happened.
                ex.printStackTrace();
            }
        }
        // True means the map was read and committed; false means nothing was committed, or the
        // commit itself reported failure.
        return success;
    }
}
