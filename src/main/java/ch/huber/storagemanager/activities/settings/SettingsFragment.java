/*
 * Shows the app's settings screen, built from the settings XML resource, and keeps each entry's
 * summary line in step with the value stored for it. onCreatePreferences inflates the screen.
 * refViews then looks up every entry by its key into a field, which is null when the XML has no
 * such key, and setListeners wires the three click-only entries. Each onResume rewrites all
 * summaries through the handle methods, which read from Settings, and then registers the fragment
 * as a shared-preference listener; onPause removes it, so while the screen is showing, a change to
 * one key reruns only that key's handler. Choosing a backup folder runs from the permission check
 * to the permission result, then the document-tree picker, then onActivityResult, which keeps a
 * persistable grant and stores the folder URI.
 */
package ch.huber.storagemanager.activities.settings;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.preference.CheckBoxPreference;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import ch.huber.storagemanager.R;
import ch.huber.storagemanager.cloudbackup.CloudBackup;
import ch.huber.storagemanager.cloudbackup.CloudBackupService;
import ch.huber.storagemanager.helper.formats.DateTimeFormatHelper;
import ch.huber.storagemanager.helper.permissions.PermissionHelper;
import ch.huber.storagemanager.helper.toasts.ToastHelper;
import ch.huber.storagemanager.jobs.BackupJob;
import ch.huber.storagemanager.settings.Settings;

import java.text.DecimalFormat;

/**
 * The fragment is its own change listener, so the same object is passed to register in onResume
 * and to unregister in onPause. It also stays strongly referenced for as long as the fragment
 * lives, which matters because SharedPreferences holds its listeners only weakly; a separate
 * listener object kept nowhere else could be collected and stop receiving changes.
 */
public class SettingsFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {

	/**
	 * Preference keys. Each one is used twice: by findPreference in refViews, where it must equal
	 * the android:key of an entry in the settings XML, and as a case label in
	 * onSharedPreferenceChanged. They must stay compile-time constant strings, because a switch on
	 * String accepts only constant case labels. A key with no matching XML entry leaves its field
	 * null, and the handler for that key then does nothing.
	 */
	private static final String VISIBILITY_PRODUCTS = "visibility_products";
	private static final String VISIBILITY_CATEGORIES = "visibility_categories";
	private static final String VISIBILITY_STORAGEAREAS = "visibility_storageareas";
	private static final String VISIBILITY_TRANSACTIONS = "visibility_transactions";
	private static final String VISIBILITY_ARRIVALS = "visibility_arrivals";
	private static final String VISIBILITY_OUTGOINGS = "visibility_outgoings";
	private static final String VISIBILITY_TRANSFER = "visibility_transfer";
	private static final String VISIBILITY_INVENTORY = "visibility_inventory";
	private static final String VISIBILITY_OFFERS = "visibility_offers";
	private static final String VISIBILITY_ORDERS = "visibility_orders";
	private static final String VISIBILITY_PURCHASEORDERS = "visibility_purchaseorders";
	private static final String VISIBILITY_COMPANY = "visibility_company";
	private static final String VISIBILITY_CUSTOMERS = "visibility_customers";
	private static final String VISIBILITY_SUPPLIERS = "visibility_suppliers";
	private static final String VISIBILITY_LISTS = "visibility_lists";
	private static final String VISIBILITY_STATISTICS = "visibility_statistics";
	private static final String VISIBILITY_CLOUD_BACKUP = "visibility_cloud_backup";
	private static final String VISIBILITY_LOCAL_BACKUP = "visibility_local_backup";
	private static final String VISIBILITY_IMPORTEXPORT = "visibility_importexport";
	/**
	 * Lookups and the switch both use the string value, not the constant's name, so renaming the
	 * constant is harmless. Changing the string, however, cuts the entry off from its XML element
	 * and from the value the preference framework persisted under that key.
	 */
	private static final String TAX_VALUE = "tax_vat_mwst";
	private static final String TAX_TYPE = "tax_type";
	private static final String TAX_VALUE_IN_SALEPRICE_INCLUDED = "tax_included";
	private static final String CURRENCY = "currency";
	private static final String CURRENCY_ROUND = "currency_round";
	private static final String PRODUCT_UNIT = "product_unit";
	/**
	 * These three keys are camel case, unlike the others, and the match against the XML is
	 * case-sensitive, so they must be copied exactly as written.
	 */
	private static final String PRODUCT_CUSTOM_ATTR_1_NAME = "productCustomAttr1Name";
	private static final String PRODUCT_CUSTOM_ATTR_2_NAME = "productCustomAttr2Name";
	private static final String PRODUCT_CUSTOM_ATTR_3_NAME = "productCustomAttr3Name";
	private static final String DECIMAL_PLACES = "decimal_places";
	private static final String WARNING_ON_STARTSCREEN_MIN_STOCK_REACHED = "warning_on_startscreen_min_stock_reached";
	private static final String MIN_STOCK_WARNING_EXCLUDE_ZERO_VALUES = "min_stock_warning_exclude_zero_values";
	private static final String SCAN_BEEP_SOUND = "scan_beep_sound";
	private static final String INVENTORY_ZERO_VALUE_WARNING = "inventory_zero_value_warning";
	/**
	 * This entry holds no value of its own that the user edits here; a click starts the permission
	 * and folder-picker flow in BackupPathClickedListener.
	 */
	private static final String BACKUP_PATH = "backup_path";
	/**
	 * A change to this key does more than update a summary: the AUTO_BACKUP case in
	 * onSharedPreferenceChanged also schedules or cancels BackupJob.
	 */
	private static final String AUTO_BACKUP = "auto_backup";
	private static final String CLOUD_BACKUP_DOWNLOAD_AT_STARTUP = "cloud_backup_download_at_startup";
	private static final String CLOUD_BACKUP_UPLOAD_AT_EXIT = "cloud_backup_upload_at_exit";
	private static final String CLOUD_BACKUP_SERVICE = "cloud_backup_service";
	/**
	 * The login and logout entries act only as buttons. They store nothing, so they never reach
	 * onSharedPreferenceChanged and have no case in its switch.
	 */
	private static final String CLOUD_BACKUP_LOGIN = "cloud_backup_login";
	private static final String CLOUD_BACKUP_LOGOUT = "cloud_backup_logout";
	private static final String OFFER_DEFAULT_DELIVERY_TYPE= "offer_default_delivery_type";
	private static final String OFFER_DISCOUNT_IN_PERCENT= "offer_discount_in_percent";
	private static final String OFFER_PDF_LOGO= "offer_pdf_logo";
	private static final String OFFER_PDF_TITLE= "offer_pdf_title";
	private static final String OFFER_PDF_WITH_TIME= "offer_pdf_with_time";
	private static final String OFFER_PDF_WITH_EAN= "offer_pdf_with_ean";
	private static final String OFFER_PDF_WITH_ARTICLENR= "offer_pdf_with_articlenr";
	private static final String OFFER_PDF_WITH_CUSTOM_ATTR1= "offer_pdf_with_custom_attr1";
	private static final String OFFER_PDF_WITH_CUSTOM_ATTR2= "offer_pdf_with_custom_attr2";
	private static final String OFFER_PDF_WITH_CUSTOM_ATTR3= "offer_pdf_with_custom_attr3";
	private static final String OFFER_PDF_WITH_STORAGEAREA= "offer_pdf_with_storagearea";
	private static final String OFFER_PDF_WITH_COLOR= "offer_pdf_with_color";
	private static final String OFFER_PDF_WITH_SIZE= "offer_pdf_with_size";
	private static final String OFFER_PDF_WITH_DESCRIPTION= "offer_pdf_with_description";
	private static final String OFFER_PDF_PRICES= "offer_pdf_prices";
	private static final String OFFER_PDF_ADDITIONAL_TEXT= "offer_pdf_additional_text";
	private static final String OFFER_PDF_PRODUCT_PICTURES= "offer_pdf_product_pictures";
	private static final String ORDER_DEFAULT_DELIVERY_TYPE= "order_default_delivery_type";
	private static final String ORDER_DISCOUNT_IN_PERCENT= "order_discount_in_percent";
	private static final String INVOICE_LOGO= "invoice_logo";
	private static final String INVOICE_TITLE= "invoice_title";
	private static final String INVOICE_WITH_TIME= "invoice_with_time";
	private static final String INVOICE_WITH_EAN= "invoice_with_ean";
	private static final String INVOICE_WITH_ARTICLENR= "invoice_with_articlenr";
	private static final String INVOICE_WITH_CUSTOM_ATTR1= "invoice_with_custom_attr1";
	private static final String INVOICE_WITH_CUSTOM_ATTR2= "invoice_with_custom_attr2";
	private static final String INVOICE_WITH_CUSTOM_ATTR3= "invoice_with_custom_attr3";
	private static final String INVOICE_WITH_STORAGEAREA= "invoice_with_storagearea";
	private static final String INVOICE_WITH_COLOR= "invoice_with_color";
	private static final String INVOICE_WITH_SIZE= "invoice_with_size";
	private static final String INVOICE_WITH_DESCRIPTION= "invoice_with_description";
	private static final String INVOICE_PRICES = "invoice_prices";
	private static final String INVOICE_ADDITIONAL_TEXT = "invoice_additional_text";
	private static final String INVOICE_PRODUCT_PICTURES = "invoice_product_pictures";
	private static final String INVOICE_BANKDATA = "invoice_bankdata";
	private static final String PURCHASEORDER_DEFAULT_DELIVERY_TYPE= "purchaseorder_default_delivery_type";
	private static final String PURCHASEORDER_DISCOUNT_IN_PERCENT= "purchaseorder_discount_in_percent";
	private static final String PURCHASEORDER_LOGO= "purchaseorder_logo";
	private static final String PURCHASEORDER_TITLE= "purchaseorder_title";
	private static final String PURCHASEORDER_PDF_WITH_TIME= "purchaseorder_pdf_with_time";
	private static final String PURCHASEORDER_WITH_EAN= "purchaseorder_with_ean";
	private static final String PURCHASEORDER_WITH_ARTICLENR= "purchaseorder_with_articlenr";
	private static final String PURCHASEORDER_WITH_CUSTOM_ATTR1= "purchaseorder_with_custom_attr1";
	private static final String PURCHASEORDER_WITH_CUSTOM_ATTR2= "purchaseorder_with_custom_attr2";
	private static final String PURCHASEORDER_WITH_CUSTOM_ATTR3= "purchaseorder_with_custom_attr3";
	private static final String PURCHASEORDER_WITH_STORAGEAREA= "purchaseorder_with_storagearea";
	private static final String PURCHASEORDER_WITH_COLOR= "purchaseorder_with_color";
	private static final String PURCHASEORDER_WITH_SIZE= "purchaseorder_with_size";
	private static final String PURCHASEORDER_WITH_DESCRIPTION= "purchaseorder_with_description";
	private static final String PURCHASEORDER_PRICES = "purchaseorder_prices";
	private static final String PURCHASEORDER_ADDITIONAL_TEXT = "purchaseorder_additional_text";
	private static final String PURCHASEORDER_PRODUCT_PICTURES = "purchaseorder_product_pictures";
	private static final String EMAIL_SUBJECT_TEXT_OFFER = "email_subject_text_offer";
	private static final String EMAIL_TEXT_OFFER = "email_text_offer";
	private static final String EMAIL_SUBJECT_TEXT_ORDER = "email_subject_text_order";
	private static final String EMAIL_TEXT_ORDER = "email_text_order";
	private static final String EMAIL_SUBJECT_TEXT_PURCHASEORDER = "email_subject_text_purchaseorder";
	private static final String EMAIL_TEXT_PURCHASEORDER = "email_text_purchaseorder";

	/**
	 * Request code passed to requestPermissions when the backup entry is clicked while storage
	 * permission is missing; onRequestPermissionsResult acts only when it gets this value back.
	 */
	private static final int PERMISSION_WRITE_EXTERNAL_STORAGE_BACKUP_PATH = 1;
	/**
	 * Request code for the document-tree picker; onActivityResult ignores every other code. It
	 * differs from the permission code, and it must stay unique among this fragment's requests, or
	 * a result could be routed to the wrong branch.
	 */
	private static final int LOCAL_BACKUP_PATH_INTENT = 100;

	/**
	 * Entry references filled by refViews from the inflated screen. Any of them may be null when
	 * the XML lacks the key, which is why every handler tests its field before touching it.
	 */
	private CheckBoxPreference visibilityProducts;
	private CheckBoxPreference visibilityCategories;
	private CheckBoxPreference visibilityStorageareas;
	private CheckBoxPreference visibilityTransactions;
	private CheckBoxPreference visibilityArrivals;
	private CheckBoxPreference visibilityOutgoings;
	private CheckBoxPreference visibilityTransfer;
	private CheckBoxPreference visibilityInventory;
	private CheckBoxPreference visibilityOffers;
	private CheckBoxPreference visibilityOrders;
	private CheckBoxPreference visibilityPurchaseorders;
	private CheckBoxPreference visibilityCompany;
	private CheckBoxPreference visibilityCustomers;
	private CheckBoxPreference visibilitySuppliers;
	private CheckBoxPreference visibilityLists;
	private CheckBoxPreference visibilityStatistics;
	private CheckBoxPreference visibilityCloudBackup;
	private CheckBoxPreference visibilityLocalBackup;
	private CheckBoxPreference visibilityImportexport;
	/**
	 * Text-entry entries. Their summaries show the stored text, except the tax rate and rounding
	 * step, which are formatted as numbers.
	 */
	private EditTextPreference taxValue;
	private EditTextPreference taxType;
	private CheckBoxPreference taxValueInSalepriceIncluded;
	private EditTextPreference currency;
	private EditTextPreference currencyRound;
	private EditTextPreference productUnit;
	private EditTextPreference productCustomAttr1Name;
	private EditTextPreference productCustomAttr2Name;
	private EditTextPreference productCustomAttr3Name;
	private EditTextPreference decimalPlaces;
	private CheckBoxPreference warningOnStartscreenMinStockReached;
	private CheckBoxPreference minStockWarningExcludeZeroValues;
	private CheckBoxPreference scanBeepSound;
	private CheckBoxPreference inventoryZeroValueWarning;
	/**
	 * A plain Preference rather than an editable type, because a click runs the permission and
	 * picker flow instead of opening an edit dialog; its summary shows the stored backup path.
	 */
	private Preference backupPath;
	private CheckBoxPreference autoBackup;
	private CheckBoxPreference cloudBackupDownloadAtStartup;
	private CheckBoxPreference cloudBackupUploadAtExit;
	/**
	 * A list entry whose summary is the display text CloudBackupService gives for the stored
	 * service value, not the raw list value.
	 */
	private ListPreference cloudBackupService;
	/**
	 * Button-like entries with no stored value. Their click listeners open the cloud backup
	 * activity with the login or logout action.
	 */
	private Preference cloudBackupLogin;
	private Preference cloudBackupLogout;
	private EditTextPreference offerDefaultDeliveryType;
	private CheckBoxPreference offerDiscountInPercent;
	private CheckBoxPreference offerPdfLogo;
	private EditTextPreference offerPdfTitle;
	private CheckBoxPreference offerPdfWithTime;
	private CheckBoxPreference offerPdfWithEan;
	private CheckBoxPreference offerPdfWithArticleNr;
	private CheckBoxPreference offerPdfWithCustomAttr1;
	private CheckBoxPreference offerPdfWithCustomAttr2;
	private CheckBoxPreference offerPdfWithCustomAttr3;
	private CheckBoxPreference offerPdfWithStorageArea;
	private CheckBoxPreference offerPdfWithColor;
	private CheckBoxPreference offerPdfWithSize;
	private CheckBoxPreference offerPdfWithDescription;
	private CheckBoxPreference offerPdfPrices;
	private EditTextPreference offerPdfAdditionalText;
	private CheckBoxPreference offerPdfProductPictures;
	private EditTextPreference orderDefaultDeliveryType;
	private CheckBoxPreference orderDiscountInPercent;
	private CheckBoxPreference invoiceLogo;
	private EditTextPreference invoiceTitle;
	private CheckBoxPreference invoiceWithTime;
	private CheckBoxPreference invoiceWithEan;
	private CheckBoxPreference invoiceWithArticleNr;
	private CheckBoxPreference invoiceWithCustomAttr1;
	private CheckBoxPreference invoiceWithCustomAttr2;
	private CheckBoxPreference invoiceWithCustomAttr3;
	private CheckBoxPreference invoiceWithStorageArea;
	private CheckBoxPreference invoiceWithColor;
	private CheckBoxPreference invoiceWithSize;
	private CheckBoxPreference invoiceWithDescription;
	private CheckBoxPreference invoicePrices;
	private EditTextPreference invoiceAdditionalText;
	private CheckBoxPreference invoiceProductPictures;
	private CheckBoxPreference invoiceBankdata;
	private EditTextPreference purchaseorderDefaultDeliveryType;
	private CheckBoxPreference purchaseorderDiscountInPercent;
	private CheckBoxPreference purchaseorderLogo;
	private EditTextPreference purchaseorderTitle;
	private CheckBoxPreference purchaseorderPdfWithTime;
	private CheckBoxPreference purchaseorderWithEan;
	private CheckBoxPreference purchaseorderWithArticleNr;
	private CheckBoxPreference purchaseorderWithCustomAttr1;
	private CheckBoxPreference purchaseorderWithCustomAttr2;
	private CheckBoxPreference purchaseorderWithCustomAttr3;
	private CheckBoxPreference purchaseorderWithStorageArea;
	private CheckBoxPreference purchaseorderWithColor;
	private CheckBoxPreference purchaseorderWithSize;
	private CheckBoxPreference purchaseorderWithDescription;
	private CheckBoxPreference purchaseorderPrices;
	private EditTextPreference purchaseorderAdditionalText;
	private CheckBoxPreference purchaseorderProductPictures;
	private EditTextPreference emailSubjectTextOffer;
	private EditTextPreference emailTextOffer;
	private EditTextPreference emailSubjectTextOrder;
	private EditTextPreference emailTextOrder;
	private EditTextPreference emailSubjectTextPurchaseOrder;
	private EditTextPreference emailTextPurchaseOrder;

	/**
	 * Runs once the fragment's view exists, so the root view can be painted. The color resource is
	 * resolved through ContextCompat, so the call also works on older API levels. getActivity() is
	 * set here because a fragment only has a view while it is attached.
	 */
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		view.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.design_default_color_background));
	}

	/**
	 * Called when the fragment builds its preference hierarchy, and the order of steps matters.
	 * The XML must be inflated before refViews can find any entry, and refViews must fill the
	 * fields before setListeners runs, since setListeners tests those fields for null and would
	 * otherwise attach nothing.
	 */
	@Override
	public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
		 // rootKey is passed through so the screen can start from a nested sub-screen of the XML;
		 // when it is null, the whole file is inflated.
		 setPreferencesFromResource(R.xml.settings, rootKey);

		 refViews();
		 setListeners();
	}

	/**
	 * Looks up every entry by its key in the current screen and caches it in a field. Each cast
	 * assumes the XML declares that key with the matching element class; a different element type
	 * throws ClassCastException here, while a missing key only yields null. No summaries are
	 * written here; that waits for onResume.
	 */
	private void refViews() {
		visibilityProducts = (CheckBoxPreference) getPreferenceScreen().findPreference(VISIBILITY_PRODUCTS);
		visibilityCategories = (CheckBoxPreference) getPreferenceScreen().findPreference(VISIBILITY_CATEGORIES);
		visibilityStorageareas = (CheckBoxPreference) getPreferenceScreen().findPreference(VISIBILITY_STORAGEAREAS);
		visibilityTransactions = (CheckBoxPreference) getPreferenceScreen().findPreference(VISIBILITY_TRANSACTIONS);
		visibilityArrivals = (CheckBoxPreference) getPreferenceScreen().findPreference(VISIBILITY_ARRIVALS);
		visibilityOutgoings = (CheckBoxPreference) getPreferenceScreen().findPreference(VISIBILITY_OUTGOINGS);
		visibilityTransfer = (CheckBoxPreference) getPreferenceScreen().findPreference(VISIBILITY_TRANSFER);
		visibilityInventory = (CheckBoxPreference) getPreferenceScreen().findPreference(VISIBILITY_INVENTORY);
		visibilityOffers = (CheckBoxPreference) getPreferenceScreen().findPreference(VISIBILITY_OFFERS);
		visibilityOrders = (CheckBoxPreference) getPreferenceScreen().findPreference(VISIBILITY_ORDERS);
		visibilityPurchaseorders = (CheckBoxPreference) getPreferenceScreen().findPreference(VISIBILITY_PURCHASEORDERS);
		visibilityCompany = (CheckBoxPreference) getPreferenceScreen().findPreference(VISIBILITY_COMPANY);
		visibilityCustomers = (CheckBoxPreference) getPreferenceScreen().findPreference(VISIBILITY_CUSTOMERS);
		visibilitySuppliers = (CheckBoxPreference) getPreferenceScreen().findPreference(VISIBILITY_SUPPLIERS);
		visibilityLists = (CheckBoxPreference) getPreferenceScreen().findPreference(VISIBILITY_LISTS);
		visibilityStatistics = (CheckBoxPreference) getPreferenceScreen().findPreference(VISIBILITY_STATISTICS);
		visibilityCloudBackup = (CheckBoxPreference) getPreferenceScreen().findPreference(VISIBILITY_CLOUD_BACKUP);
		visibilityLocalBackup = (CheckBoxPreference) getPreferenceScreen().findPreference(VISIBILITY_LOCAL_BACKUP);
		visibilityImportexport = (CheckBoxPreference) getPreferenceScreen().findPreference(VISIBILITY_IMPORTEXPORT);
		taxValue = (EditTextPreference) getPreferenceScreen().findPreference(TAX_VALUE);
		taxType = (EditTextPreference) getPreferenceScreen().findPreference(TAX_TYPE);
		taxValueInSalepriceIncluded = (CheckBoxPreference) getPreferenceScreen().findPreference(TAX_VALUE_IN_SALEPRICE_INCLUDED);
		currency = (EditTextPreference) getPreferenceScreen().findPreference(CURRENCY);
		currencyRound = (EditTextPreference) getPreferenceScreen().findPreference(CURRENCY_ROUND);
		productUnit = (EditTextPreference) getPreferenceScreen().findPreference(PRODUCT_UNIT);
		productCustomAttr1Name = (EditTextPreference) getPreferenceScreen().findPreference(PRODUCT_CUSTOM_ATTR_1_NAME);
		productCustomAttr2Name = (EditTextPreference) getPreferenceScreen().findPreference(PRODUCT_CUSTOM_ATTR_2_NAME);
		productCustomAttr3Name = (EditTextPreference) getPreferenceScreen().findPreference(PRODUCT_CUSTOM_ATTR_3_NAME);
		decimalPlaces = (EditTextPreference) getPreferenceScreen().findPreference(DECIMAL_PLACES);
		warningOnStartscreenMinStockReached = (CheckBoxPreference) getPreferenceScreen().findPreference(WARNING_ON_STARTSCREEN_MIN_STOCK_REACHED);
		minStockWarningExcludeZeroValues = (CheckBoxPreference) getPreferenceScreen().findPreference(MIN_STOCK_WARNING_EXCLUDE_ZERO_VALUES);
		scanBeepSound = (CheckBoxPreference) getPreferenceScreen().findPreference(SCAN_BEEP_SOUND);
		inventoryZeroValueWarning = (CheckBoxPreference) getPreferenceScreen().findPreference(INVENTORY_ZERO_VALUE_WARNING);
		// The cast to plain Preference always fits, whatever element type the XML uses for this
		// key.
		backupPath = (Preference) getPreferenceScreen().findPreference(BACKUP_PATH);
		autoBackup = (CheckBoxPreference) getPreferenceScreen().findPreference(AUTO_BACKUP);
		cloudBackupDownloadAtStartup = (CheckBoxPreference) getPreferenceScreen().findPreference(CLOUD_BACKUP_DOWNLOAD_AT_STARTUP);
		cloudBackupUploadAtExit = (CheckBoxPreference) getPreferenceScreen().findPreference(CLOUD_BACKUP_UPLOAD_AT_EXIT);
		// This key must be declared as a list element in the XML, or the cast throws when the
		// screen is built.
		cloudBackupService = (ListPreference) getPreferenceScreen().findPreference(CLOUD_BACKUP_SERVICE);
		cloudBackupLogin = (Preference) getPreferenceScreen().findPreference(CLOUD_BACKUP_LOGIN);
		cloudBackupLogout = (Preference) getPreferenceScreen().findPreference(CLOUD_BACKUP_LOGOUT);
		offerDefaultDeliveryType = (EditTextPreference) getPreferenceScreen().findPreference(OFFER_DEFAULT_DELIVERY_TYPE);
		offerDiscountInPercent = (CheckBoxPreference) getPreferenceScreen().findPreference(OFFER_DISCOUNT_IN_PERCENT);
		offerPdfLogo = (CheckBoxPreference) getPreferenceScreen().findPreference(OFFER_PDF_LOGO);
		offerPdfTitle = (EditTextPreference) getPreferenceScreen().findPreference(OFFER_PDF_TITLE);
		offerPdfWithTime = (CheckBoxPreference) getPreferenceScreen().findPreference(OFFER_PDF_WITH_TIME);
		offerPdfWithEan = (CheckBoxPreference) getPreferenceScreen().findPreference(OFFER_PDF_WITH_EAN);
		offerPdfWithArticleNr = (CheckBoxPreference) getPreferenceScreen().findPreference(OFFER_PDF_WITH_ARTICLENR);
		offerPdfWithCustomAttr1 = (CheckBoxPreference) getPreferenceScreen().findPreference(OFFER_PDF_WITH_CUSTOM_ATTR1);
		offerPdfWithCustomAttr2 = (CheckBoxPreference) getPreferenceScreen().findPreference(OFFER_PDF_WITH_CUSTOM_ATTR2);
		offerPdfWithCustomAttr3 = (CheckBoxPreference) getPreferenceScreen().findPreference(OFFER_PDF_WITH_CUSTOM_ATTR3);
		offerPdfWithStorageArea = (CheckBoxPreference) getPreferenceScreen().findPreference(OFFER_PDF_WITH_STORAGEAREA);
		offerPdfWithColor = (CheckBoxPreference) getPreferenceScreen().findPreference(OFFER_PDF_WITH_COLOR);
		offerPdfWithSize = (CheckBoxPreference) getPreferenceScreen().findPreference(OFFER_PDF_WITH_SIZE);
		offerPdfWithDescription = (CheckBoxPreference) getPreferenceScreen().findPreference(OFFER_PDF_WITH_DESCRIPTION);
		offerPdfPrices = (CheckBoxPreference) getPreferenceScreen().findPreference(OFFER_PDF_PRICES);
		offerPdfAdditionalText = (EditTextPreference) getPreferenceScreen().findPreference(OFFER_PDF_ADDITIONAL_TEXT);
		offerPdfProductPictures = (CheckBoxPreference) getPreferenceScreen().findPreference(OFFER_PDF_PRODUCT_PICTURES);
		orderDefaultDeliveryType = (EditTextPreference) getPreferenceScreen().findPreference(ORDER_DEFAULT_DELIVERY_TYPE);
		orderDiscountInPercent = (CheckBoxPreference) getPreferenceScreen().findPreference(ORDER_DISCOUNT_IN_PERCENT);
		invoiceLogo = (CheckBoxPreference) getPreferenceScreen().findPreference(INVOICE_LOGO);
		invoiceTitle = (EditTextPreference) getPreferenceScreen().findPreference(INVOICE_TITLE);
		invoiceWithTime = (CheckBoxPreference) getPreferenceScreen().findPreference(INVOICE_WITH_TIME);
		invoiceWithEan = (CheckBoxPreference) getPreferenceScreen().findPreference(INVOICE_WITH_EAN);
		invoiceWithArticleNr = (CheckBoxPreference) getPreferenceScreen().findPreference(INVOICE_WITH_ARTICLENR);
		invoiceWithCustomAttr1 = (CheckBoxPreference) getPreferenceScreen().findPreference(INVOICE_WITH_CUSTOM_ATTR1);
		invoiceWithCustomAttr2 = (CheckBoxPreference) getPreferenceScreen().findPreference(INVOICE_WITH_CUSTOM_ATTR2);
		invoiceWithCustomAttr3 = (CheckBoxPreference) getPreferenceScreen().findPreference(INVOICE_WITH_CUSTOM_ATTR3);
		invoiceWithStorageArea = (CheckBoxPreference) getPreferenceScreen().findPreference(INVOICE_WITH_STORAGEAREA);
		invoiceWithColor = (CheckBoxPreference) getPreferenceScreen().findPreference(INVOICE_WITH_COLOR);
		invoiceWithSize = (CheckBoxPreference) getPreferenceScreen().findPreference(INVOICE_WITH_SIZE);
		invoiceWithDescription = (CheckBoxPreference) getPreferenceScreen().findPreference(INVOICE_WITH_DESCRIPTION);
		invoicePrices = (CheckBoxPreference) getPreferenceScreen().findPreference(INVOICE_PRICES);
		invoiceAdditionalText = (EditTextPreference) getPreferenceScreen().findPreference(INVOICE_ADDITIONAL_TEXT);
		invoiceProductPictures = (CheckBoxPreference) getPreferenceScreen().findPreference(INVOICE_PRODUCT_PICTURES);
		invoiceBankdata = (CheckBoxPreference) getPreferenceScreen().findPreference(INVOICE_BANKDATA);
		purchaseorderDefaultDeliveryType = (EditTextPreference) getPreferenceScreen().findPreference(PURCHASEORDER_DEFAULT_DELIVERY_TYPE);
		purchaseorderDiscountInPercent = (CheckBoxPreference) getPreferenceScreen().findPreference(PURCHASEORDER_DISCOUNT_IN_PERCENT);
		purchaseorderLogo = (CheckBoxPreference) getPreferenceScreen().findPreference(PURCHASEORDER_LOGO);
		purchaseorderTitle = (EditTextPreference) getPreferenceScreen().findPreference(PURCHASEORDER_TITLE);
		purchaseorderPdfWithTime = (CheckBoxPreference) getPreferenceScreen().findPreference(PURCHASEORDER_PDF_WITH_TIME);
		purchaseorderWithEan = (CheckBoxPreference) getPreferenceScreen().findPreference(PURCHASEORDER_WITH_EAN);
		purchaseorderWithArticleNr = (CheckBoxPreference) getPreferenceScreen().findPreference(PURCHASEORDER_WITH_ARTICLENR);
		purchaseorderWithCustomAttr1 = (CheckBoxPreference) getPreferenceScreen().findPreference(PURCHASEORDER_WITH_CUSTOM_ATTR1);
		purchaseorderWithCustomAttr2 = (CheckBoxPreference) getPreferenceScreen().findPreference(PURCHASEORDER_WITH_CUSTOM_ATTR2);
		purchaseorderWithCustomAttr3 = (CheckBoxPreference) getPreferenceScreen().findPreference(PURCHASEORDER_WITH_CUSTOM_ATTR3);
		purchaseorderWithStorageArea = (CheckBoxPreference) getPreferenceScreen().findPreference(PURCHASEORDER_WITH_STORAGEAREA);
		purchaseorderWithColor = (CheckBoxPreference) getPreferenceScreen().findPreference(PURCHASEORDER_WITH_COLOR);
		purchaseorderWithSize = (CheckBoxPreference) getPreferenceScreen().findPreference(PURCHASEORDER_WITH_SIZE);
		purchaseorderWithDescription = (CheckBoxPreference) getPreferenceScreen().findPreference(PURCHASEORDER_WITH_DESCRIPTION);
		purchaseorderPrices = (CheckBoxPreference) getPreferenceScreen().findPreference(PURCHASEORDER_PRICES);
		purchaseorderAdditionalText = (EditTextPreference) getPreferenceScreen().findPreference(PURCHASEORDER_ADDITIONAL_TEXT);
		purchaseorderProductPictures = (CheckBoxPreference) getPreferenceScreen().findPreference(PURCHASEORDER_PRODUCT_PICTURES);
		emailSubjectTextOffer = (EditTextPreference) getPreferenceScreen().findPreference(EMAIL_SUBJECT_TEXT_OFFER);
		emailTextOffer = (EditTextPreference) getPreferenceScreen().findPreference(EMAIL_TEXT_OFFER);
		emailSubjectTextOrder = (EditTextPreference) getPreferenceScreen().findPreference(EMAIL_SUBJECT_TEXT_ORDER);
		emailTextOrder = (EditTextPreference) getPreferenceScreen().findPreference(EMAIL_TEXT_ORDER);
		emailSubjectTextPurchaseOrder = (EditTextPreference) getPreferenceScreen().findPreference(EMAIL_SUBJECT_TEXT_PURCHASEORDER);
		emailTextPurchaseOrder = (EditTextPreference) getPreferenceScreen().findPreference(EMAIL_TEXT_PURCHASEORDER);
	}

	/**
	 * Only the three click-driven entries get listeners. Entries that hold values need none here,
	 * because their changes arrive through onSharedPreferenceChanged. Each assignment is guarded
	 * because the XML may lack that key.
	 */
	private void setListeners() {
		if (backupPath != null) {
			backupPath.setOnPreferenceClickListener(new BackupPathClickedListener());
		}

		if (cloudBackupLogin != null) {
			cloudBackupLogin.setOnPreferenceClickListener(new CloudBackupLoginClickedListener());
		}
		if (cloudBackupLogout != null) {
			cloudBackupLogout.setOnPreferenceClickListener(new CloudBackupLogoutClickedListener());
		}
	}

	/**
	 * Receives the answer to the request made by BackupPathClickedListener. Only
	 * PERMISSION_WRITE_EXTERNAL_STORAGE_BACKUP_PATH is handled; any other code does nothing beyond
	 * the super call.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
										   int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (requestCode == PERMISSION_WRITE_EXTERNAL_STORAGE_BACKUP_PATH) {
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				permissionWriteExternalStorageBackupPathGranted();
			} else {
				permissionWriteExternalStorageBackupPathDenied();
			}
		}
	}

	/**
	 * A grant, whether just given or already held, leads straight to the folder picker;
	 * BackupPathClickedListener also calls this when no request is needed.
	 */
	private void permissionWriteExternalStorageBackupPathGranted() {
		launchBackupPathDirectoryPicker();
	}

	/**
	 * A denial or a cancelled dialog ends the flow with an error toast. The stored backup path is
	 * left unchanged, and nothing is asked again until the next click.
	 */
	private void permissionWriteExternalStorageBackupPathDenied() {
		ToastHelper.showToastError(getActivity(), R.string.permission_denied);
	}



	/**
	 * Opens the system document-tree picker so the user can choose a folder. The result comes back
	 * to onActivityResult under LOCAL_BACKUP_PATH_INTENT. The intent names no starting location,
	 * so the system decides where the picker opens.
	 */
	private void launchBackupPathDirectoryPicker() {
		Intent getPermission = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
		startActivityForResult(getPermission, LOCAL_BACKUP_PATH_INTENT);
	}

	/**
	 * Completes the backup-folder flow. A picker that returns with this request code and RESULT_OK
	 * has its tree URI kept and saved; a cancelled picker or another request code changes nothing,
	 * and the old path stays. This callback is normally delivered before the fragment resumes,
	 * while the change listener is unregistered, so the new path reaches the summary through
	 * handleBackupPath in the following onResume.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == LOCAL_BACKUP_PATH_INTENT && resultCode == Activity.RESULT_OK) {
			// A result without a data URI is skipped, so no empty path is stored.
			if (data.getData() != null) {
				// The returned flags are masked down to read and write, so only grants the picker
				// actually gave are made persistable; asking for a grant the intent does not carry
				// makes takePersistableUriPermission throw a SecurityException. For example,
				// returned flags of read, write and persistable are reduced by the mask to read
				// and write. Persisting the grant lets the folder stay accessible after the app
				// restarts.
				getActivity().getContentResolver().takePersistableUriPermission(data.getData(),
						data.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
				// The value saved is the URI in text form, a content URI for the chosen tree, not
				// a file-system path.
				Settings.setBackupPath(getActivity(), data.getData().toString());
			}
		}
	}

	/**
	 * Rewrites every summary from the current Settings values, so changes made while the screen
	 * was hidden, such as a folder chosen in the picker, appear on return. Only after that does it
	 * start listening. The handlers only set summaries and titles, which are not stored values, so
	 * this refresh causes no change callbacks.
	 */
	@Override
	public void onResume() {
		super.onResume();
		// The order of these calls has no effect on the result, because each handler touches only
		// its own entry.
		handleVisibilityProducts();
		handleVisibilityCategories();
		handleVisibilityStorageareas();
		handleVisibilityTransactions();
		handleVisibilityArrivals();
		handleVisibilityOutgoings();
		handleVisibilityTransfer();
		handleVisibilityInventory();
		handleVisibilityOffers();
		handleVisibilityOrders();
		handleVisibilityPurchaseorders();
		handleVisibilityCompany();
		handleVisibilityCustomers();
		handleVisibilitySuppliers();
		handleVisibilityLists();
		handleVisibilityStatistics();
		handleVisibilityCloudBackup();
		handleVisibilityLocalBackup();
		handleVisibilityImportExport();
		handleTaxValue();
		handleTaxType();
		handleTaxValueInSalepriceIncluded();
		handleCurrency();
		handleCurrencyRound();
		handleProductUnit();
		handleProductCustomAttr1Name();
		handleProductCustomAttr2Name();
		handleProductCustomAttr3Name();
		handleDecimalPlaces();
		handleWarningOnStartscreenMinStockReached();
		handleMinStockWarningExcludeZeroValues();
		handleScanBeepSound();
		handleInventoryZeroValueWarning();
		// This call is what shows a folder chosen through onActivityResult, since that write
		// arrives while the listener is unregistered.
		handleBackupPath();
		// The last-backup time is read again on every resume, so the summary shows the current
		// timestamp whenever the user comes back to the screen.
		handleAutoBackup();
		handleCloudBackupDownloadAtStartup();
		handleCloudBackupUploadAtExit();
		handleCloudBackupService();
		handleOfferDefaultDeliveryType();
		handleOfferDiscountInPercent();
		handleOfferPdfLogo();
		handleOfferPdfTitle();
		handleOfferPdfWithTime();
		handleOfferPdfWithEan();
		handleOfferPdfWithArticleNr();
		// The custom-attribute handlers also retitle their entries from the current attribute
		// names, so a renamed attribute shows up in these titles here.
		handleOfferPdfWithCustomAttr1();
		handleOfferPdfWithCustomAttr2();
		handleOfferPdfWithCustomAttr3();
		handleOfferPdfWithStorageArea();
		handleOfferPdfWithColor();
		handleOfferPdfWithSize();
		handleOfferPdfWithDescription();
		handleOfferPdfPrices();
		handleOfferPdfAdditionalText();
		handleOfferPdfProductPictures();
		handleOrderDefaultDeliveryType();
		handleOrderDiscountInPercent();
		handleInvoiceLogo();
		handleInvoiceTitle();
		handleInvoiceWithTime();
		handleInvoiceWithEan();
		handleInvoiceWithArticleNr();
		handleInvoiceWithCustomAttr1();
		handleInvoiceWithCustomAttr2();
		handleInvoiceWithCustomAttr3();
		handleInvoiceWithStorageArea();
		handleInvoiceWithColor();
		handleInvoiceWithSize();
		handleInvoiceWithDescription();
		handleInvoicePrices();
		handleInvoiceAdditionalText();
		handleInvoiceProductPictures();
		handleInvoiceBankdata();
		handlePurchaseorderDefaultDeliveryType();
		handlePurchaseorderDiscountInPercent();
		handlePurchaseorderLogo();
		handlePurchaseorderTitle();
		handlePurchaseorderPdfWithTime();
		handlePurchaseorderWithEan();
		handlePurchaseorderWithArticleNr();
		handlePurchaseorderWithCustomAttr1();
		handlePurchaseorderWithCustomAttr2();
		handlePurchaseorderWithCustomAttr3();
		handlePurchaseorderWithStorageArea();
		handlePurchaseorderWithColor();
		handlePurchaseorderWithSize();
		handlePurchaseorderWithDescription();
		handlePurchaseorderPrices();
		handlePurchaseorderAdditionalText();
		handlePurchaseorderProductPictures();
		handleEmailSubjectTextOffer();
		handleEmailTextOffer();
		handleEmailSubjectTextOrder();
		handleEmailTextOrder();
		handleEmailSubjectTextPurchaseOrder();
		handleEmailTextPurchaseOrder();

		// The listener is registered last and removed in onPause, so callbacks arrive only while
		// the screen is in the foreground, when the fragment is attached and getActivity and
		// getString work.
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}

	/**
	 * Unregisters the same instance registered in onResume. Without this, the fragment would keep
	 * receiving changes after leaving the foreground, and a handler's getString on a detached
	 * fragment throws IllegalStateException.
	 */
	@Override
	public void onPause() {
		super.onPause();
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
	}

	/**
	 * Sends one changed key to its handler. The handler reads the value again through Settings and
	 * does not use the sharedPreferences argument. Keys with no case, including the login and
	 * logout entries, fall through without effect because there is no default branch. Case order
	 * does not matter; CURRENCY_ROUND, for example, sits further down among the backup keys.
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		switch (key) {
			// The visibility keys each map to exactly one summary handler.
			case VISIBILITY_PRODUCTS:
				handleVisibilityProducts();
				break;
			case VISIBILITY_CATEGORIES:
				handleVisibilityCategories();
				break;
			case VISIBILITY_STORAGEAREAS:
				handleVisibilityStorageareas();
			break;
			case VISIBILITY_TRANSACTIONS:
				handleVisibilityTransactions();
				break;
			case VISIBILITY_ARRIVALS:
				handleVisibilityArrivals();
			break;
			case VISIBILITY_OUTGOINGS:
				handleVisibilityOutgoings();
				break;
			case VISIBILITY_TRANSFER:
				handleVisibilityTransfer();
				break;
			case VISIBILITY_INVENTORY:
				handleVisibilityInventory();
				break;
			case VISIBILITY_OFFERS:
				handleVisibilityOffers();
				break;
			case VISIBILITY_ORDERS:
				handleVisibilityOrders();
				break;
			case VISIBILITY_PURCHASEORDERS:
				handleVisibilityPurchaseorders();
			break;
			case VISIBILITY_COMPANY:
				handleVisibilityCompany();
				break;
			case VISIBILITY_CUSTOMERS:
				handleVisibilityCustomers();
				break;
			case VISIBILITY_SUPPLIERS:
				handleVisibilitySuppliers();
			break;
			case VISIBILITY_LISTS:
				handleVisibilityLists();
				break;
			case VISIBILITY_STATISTICS:
				handleVisibilityStatistics();
				break;
			case VISIBILITY_CLOUD_BACKUP:
				handleVisibilityCloudBackup();
				break;
			case VISIBILITY_LOCAL_BACKUP:
				handleVisibilityLocalBackup();
				break;
			case VISIBILITY_IMPORTEXPORT:
				handleVisibilityImportExport();
				break;
			// The tax and currency keys redraw only their own summaries; nothing else in the app
			// is triggered from here.
			case TAX_VALUE:
				handleTaxValue();
				break;
			case TAX_TYPE:
				handleTaxType();
				break;
			case TAX_VALUE_IN_SALEPRICE_INCLUDED:
				handleTaxValueInSalepriceIncluded();
				break;
			case CURRENCY:
				handleCurrency();
				break;
			case PRODUCT_UNIT:
				handleProductUnit();
				break;
			case PRODUCT_CUSTOM_ATTR_1_NAME:
				handleProductCustomAttr1Name();
				break;
			case PRODUCT_CUSTOM_ATTR_2_NAME:
				handleProductCustomAttr2Name();
				break;
			case PRODUCT_CUSTOM_ATTR_3_NAME:
				handleProductCustomAttr3Name();
				break;
			case DECIMAL_PLACES:
				handleDecimalPlaces();
			break;
			case WARNING_ON_STARTSCREEN_MIN_STOCK_REACHED:
				handleWarningOnStartscreenMinStockReached();
				break;
			case MIN_STOCK_WARNING_EXCLUDE_ZERO_VALUES:
				handleMinStockWarningExcludeZeroValues();
				break;
			case SCAN_BEEP_SOUND:
				handleScanBeepSound();
			break;
			case INVENTORY_ZERO_VALUE_WARNING:
				handleInventoryZeroValueWarning();
				break;
			// This case fires only if the path is written while the screen is resumed. A folder
			// chosen in the picker reaches the summary through onResume instead.
			case BACKUP_PATH:
				handleBackupPath();
				break;
			// Besides the summary, this key starts or stops the backup job. The new value is read
			// again through Settings; true schedules BackupJob and false cancels it. The summary
			// is redrawn afterwards and shows the last backup time, not the on/off state.
			case AUTO_BACKUP:
				if (Settings.isAutoBackup(getActivity())) {
					BackupJob.scheduleJob();
				} else {
					BackupJob.cancelJob();
				}
				handleAutoBackup();
			break;
			case CLOUD_BACKUP_DOWNLOAD_AT_STARTUP:
				handleCloudBackupDownloadAtStartup();
			break;
			case CLOUD_BACKUP_UPLOAD_AT_EXIT:
				handleCloudBackupUploadAtExit();
			break;
			case CLOUD_BACKUP_SERVICE:
				handleCloudBackupService();
			break;
			case CURRENCY_ROUND:
				handleCurrencyRound();
				break;
			// From here on, each document-settings key for offers, orders, invoices and purchase
			// orders maps one to one to the handler of the same name.
			case OFFER_DEFAULT_DELIVERY_TYPE:
				handleOfferDefaultDeliveryType();
				break;
			case OFFER_DISCOUNT_IN_PERCENT:
				handleOfferDiscountInPercent();
				break;
			case OFFER_PDF_LOGO:
				handleOfferPdfLogo();
				break;
			case OFFER_PDF_TITLE:
				handleOfferPdfTitle();
				break;
			case OFFER_PDF_WITH_TIME:
				handleOfferPdfWithTime();
				break;
			case OFFER_PDF_WITH_EAN:
				handleOfferPdfWithEan();
				break;
			case OFFER_PDF_WITH_ARTICLENR:
				handleOfferPdfWithArticleNr();
				break;
			case OFFER_PDF_WITH_CUSTOM_ATTR1:
				handleOfferPdfWithCustomAttr1();
				break;
			case OFFER_PDF_WITH_CUSTOM_ATTR2:
				handleOfferPdfWithCustomAttr2();
				break;
			case OFFER_PDF_WITH_CUSTOM_ATTR3:
				handleOfferPdfWithCustomAttr3();
				break;
			case OFFER_PDF_WITH_STORAGEAREA:
				handleOfferPdfWithStorageArea();
				break;
			case OFFER_PDF_WITH_COLOR:
				handleOfferPdfWithColor();
				break;
			case OFFER_PDF_WITH_SIZE:
				handleOfferPdfWithSize();
				break;
			case OFFER_PDF_WITH_DESCRIPTION:
				handleOfferPdfWithDescription();
				break;
			case OFFER_PDF_PRICES:
				handleOfferPdfPrices();
				break;
			case OFFER_PDF_ADDITIONAL_TEXT:
				handleOfferPdfAdditionalText();
				break;
			case OFFER_PDF_PRODUCT_PICTURES:
				handleOfferPdfProductPictures();
				break;
			case ORDER_DEFAULT_DELIVERY_TYPE:
				handleOrderDefaultDeliveryType();
				break;
			case ORDER_DISCOUNT_IN_PERCENT:
				handleOrderDiscountInPercent();
				break;
			case INVOICE_LOGO:
				handleInvoiceLogo();
				break;
			case INVOICE_TITLE:
				handleInvoiceTitle();
				break;
			case INVOICE_WITH_TIME:
				handleInvoiceWithTime();
				break;
			case INVOICE_WITH_EAN:
				handleInvoiceWithEan();
				break;
			case INVOICE_WITH_ARTICLENR:
				handleInvoiceWithArticleNr();
				break;
			case INVOICE_WITH_CUSTOM_ATTR1:
				handleInvoiceWithCustomAttr1();
				break;
			case INVOICE_WITH_CUSTOM_ATTR2:
				handleInvoiceWithCustomAttr2();
				break;
			case INVOICE_WITH_CUSTOM_ATTR3:
				handleInvoiceWithCustomAttr3();
				break;
			case INVOICE_WITH_STORAGEAREA:
				handleInvoiceWithStorageArea();
				break;
			case INVOICE_WITH_COLOR:
				handleInvoiceWithColor();
				break;
			case INVOICE_WITH_SIZE:
				handleInvoiceWithSize();
				break;
			case INVOICE_WITH_DESCRIPTION:
				handleInvoiceWithDescription();
			break;
			case INVOICE_PRICES:
				handleInvoicePrices();
				break;
			case INVOICE_ADDITIONAL_TEXT:
				handleInvoiceAdditionalText();
				break;
			case INVOICE_PRODUCT_PICTURES:
				handleInvoiceProductPictures();
			break;
			case INVOICE_BANKDATA:
				handleInvoiceBankdata();
				break;
			case PURCHASEORDER_DEFAULT_DELIVERY_TYPE:
				handlePurchaseorderDefaultDeliveryType();
				break;
			case PURCHASEORDER_DISCOUNT_IN_PERCENT:
				handlePurchaseorderDiscountInPercent();
				break;
			case PURCHASEORDER_LOGO:
				handlePurchaseorderLogo();
				break;
			case PURCHASEORDER_TITLE:
				handlePurchaseorderTitle();
				break;
			case PURCHASEORDER_PDF_WITH_TIME:
				handlePurchaseorderPdfWithTime();
				break;
			case PURCHASEORDER_WITH_EAN:
				handlePurchaseorderWithEan();
				break;
			case PURCHASEORDER_WITH_ARTICLENR:
				handlePurchaseorderWithArticleNr();
				break;
			case PURCHASEORDER_WITH_CUSTOM_ATTR1:
				handlePurchaseorderWithCustomAttr1();
				break;
			case PURCHASEORDER_WITH_CUSTOM_ATTR2:
				handlePurchaseorderWithCustomAttr2();
				break;
			case PURCHASEORDER_WITH_CUSTOM_ATTR3:
				handlePurchaseorderWithCustomAttr3();
				break;
			case PURCHASEORDER_WITH_STORAGEAREA:
				handlePurchaseorderWithStorageArea();
				break;
			case PURCHASEORDER_WITH_COLOR:
				handlePurchaseorderWithColor();
				break;
			case PURCHASEORDER_WITH_SIZE:
				handlePurchaseorderWithSize();
				break;
			case PURCHASEORDER_WITH_DESCRIPTION:
				handlePurchaseorderWithDescription();
				break;
			case PURCHASEORDER_PRICES:
				handlePurchaseorderPrices();
				break;
			case PURCHASEORDER_ADDITIONAL_TEXT:
				handlePurchaseorderAdditionalText();
				break;
			case PURCHASEORDER_PRODUCT_PICTURES:
				handlePurchaseorderProductPictures();
			break;
			// The email text keys only redraw their own summaries.
			case EMAIL_SUBJECT_TEXT_OFFER:
				handleEmailSubjectTextOffer();
				break;
			case EMAIL_TEXT_OFFER:
				handleEmailTextOffer();
				break;
			case EMAIL_SUBJECT_TEXT_ORDER:
				handleEmailSubjectTextOrder();
				break;
			case EMAIL_TEXT_ORDER:
				handleEmailTextOrder();
				break;
			case EMAIL_SUBJECT_TEXT_PURCHASEORDER:
				handleEmailSubjectTextPurchaseOrder();
				break;
			case EMAIL_TEXT_PURCHASEORDER:
				handleEmailTextPurchaseOrder();
				break;
		}
	}

	/**
	 * Pattern for the boolean handlers that follow: read the flag through Settings and show the
	 * enabled or disabled string. A null field means the key is not in the XML, and the whole call
	 * is skipped. Because the flag is read again each time, the summary also matches values
	 * written outside this screen once onResume runs.
	 */
	private void handleVisibilityProducts() {
		if (visibilityProducts != null) visibilityProducts.setSummary(getString((Settings.isVisibilityProducts(getActivity())) ? R.string.enabled : R.string.disabled));
	}

	private void handleVisibilityCategories() {
		if (visibilityCategories != null) visibilityCategories.setSummary(getString((Settings.isVisibilityCategories(getActivity())) ? R.string.enabled : R.string.disabled));
	}

	private void handleVisibilityStorageareas() {
		if (visibilityStorageareas != null) visibilityStorageareas.setSummary(getString((Settings.isVisibilityStorageareas(getActivity())) ? R.string.enabled : R.string.disabled));
	}

	private void handleVisibilityTransactions() {
		if (visibilityTransactions != null) visibilityTransactions.setSummary(getString((Settings.isVisibilityTransactions(getActivity())) ? R.string.enabled : R.string.disabled));
	}

	private void handleVisibilityArrivals() {
		if (visibilityArrivals != null) visibilityArrivals.setSummary(getString((Settings.isVisibilityArrivals(getActivity())) ? R.string.enabled : R.string.disabled));
	}

	private void handleVisibilityOutgoings() {
		if (visibilityOutgoings != null) visibilityOutgoings.setSummary(getString((Settings.isVisibilityOutgoings(getActivity())) ? R.string.enabled : R.string.disabled));
	}

	private void handleVisibilityTransfer() {
		if (visibilityTransfer != null) visibilityTransfer.setSummary(getString((Settings.isVisibilityTransfer(getActivity())) ? R.string.enabled : R.string.disabled));
	}

	private void handleVisibilityInventory() {
		if (visibilityInventory != null) visibilityInventory.setSummary(getString((Settings.isVisibilityInventory(getActivity())) ? R.string.enabled : R.string.disabled));
	}

	private void handleVisibilityOffers() {
		if (visibilityOffers != null) visibilityOffers.setSummary(getString((Settings.isVisibilityOffers(getActivity())) ? R.string.enabled : R.string.disabled));
	}

	private void handleVisibilityOrders() {
		if (visibilityOrders != null) visibilityOrders.setSummary(getString((Settings.isVisibilityOrders(getActivity())) ? R.string.enabled : R.string.disabled));
	}

	private void handleVisibilityPurchaseorders() {
		if (visibilityPurchaseorders != null) visibilityPurchaseorders.setSummary(getString((Settings.isVisibilityPurchaseorders(getActivity())) ? R.string.enabled : R.string.disabled));
	}

	private void handleVisibilityCompany() {
		if (visibilityCompany != null) visibilityCompany.setSummary(getString((Settings.isVisibilityCompany(getActivity())) ? R.string.enabled : R.string.disabled));
	}

	private void handleVisibilityCustomers() {
		if (visibilityCustomers != null) visibilityCustomers.setSummary(getString((Settings.isVisibilityCustomers(getActivity())) ? R.string.enabled : R.string.disabled));
	}

	private void handleVisibilitySuppliers() {
		if (visibilitySuppliers != null) visibilitySuppliers.setSummary(getString((Settings.isVisibilitySuppliers(getActivity())) ? R.string.enabled : R.string.disabled));
	}

	private void handleVisibilityLists() {
		if (visibilityLists != null) visibilityLists.setSummary(getString((Settings.isVisibilityLists(getActivity())) ? R.string.enabled : R.string.disabled));
	}

	private void handleVisibilityStatistics() {
		if (visibilityStatistics != null) visibilityStatistics.setSummary(getString((Settings.isVisibilityStatistics(getActivity())) ? R.string.enabled : R.string.disabled));
	}

	/**
	 * The backup visibility flags use the same enabled/disabled summary as the other visibility
	 * entries.
	 */
	private void handleVisibilityCloudBackup() {
		if (visibilityCloudBackup != null) visibilityCloudBackup.setSummary(getString((Settings.isVisibilityCloudBackup(getActivity())) ? R.string.enabled : R.string.disabled));
	}

	private void handleVisibilityLocalBackup() {
		if (visibilityLocalBackup != null) visibilityLocalBackup.setSummary(getString((Settings.isVisibilityLocalBackup(getActivity())) ? R.string.enabled : R.string.disabled));
	}

	private void handleVisibilityImportExport() {
		if (visibilityImportexport != null) visibilityImportexport.setSummary(getString((Settings.isVisibilityImportExport(getActivity())) ? R.string.enabled : R.string.disabled));
	}

	/**
	 * Shows the rate with exactly two decimals inside the current_tax_value text. The pattern 0.00
	 * turns 7.7 into 7.70 and 8 into 8.00, and rounds half-even past the second decimal, so 2.125
	 * becomes 2.12. The decimal separator follows the default locale, so on a German-locale device
	 * 7.7 appears as 7,70.
	 */
	private void handleTaxValue() {
		if (taxValue != null) {
			DecimalFormat df = new DecimalFormat("0.00");
			taxValue.setSummary(getString(R.string.current_tax_value, df.format(Settings.getTaxVatMwst(getActivity()))));
		}
	}

	/**
	 * value_string_placeholder wraps the raw stored text; every text handler below reuses this
	 * same resource.
	 */
	private void handleTaxType() {
		if (taxType != null) taxType.setSummary(getString(R.string.value_string_placeholder, Settings.getTaxType(getActivity())));
	}

	/**
	 * Uses its own pair of strings, one for included and one for not included, instead of
	 * enabled/disabled.
	 */
	private void handleTaxValueInSalepriceIncluded() {
		if (taxValueInSalepriceIncluded != null) taxValueInSalepriceIncluded.setSummary(getString((Settings.isTaxInSalepriceIncluded(getActivity())) ? R.string.tax_is_included : R.string.tax_is_not_included));
	}

	/**
	 * The currency text is shown exactly as stored, with no formatting.
	 */
	private void handleCurrency() {
		if (currency != null) currency.setSummary(getString(R.string.value_string_placeholder, Settings.getCurrency(getActivity())));
	}

	/**
	 * Uses the same two-decimal formatting as the tax rate, placed in the round_total_to text. A
	 * rounding step of 0.05 shows as 0.05, and 1 shows as 1.00.
	 */
	private void handleCurrencyRound() {
		if (currencyRound != null) {
			DecimalFormat df = new DecimalFormat("0.00");
			currencyRound.setSummary(getString(R.string.round_total_to, df.format(Settings.getCurrencyRound(getActivity()))));
		}
	}

	/**
	 * The product unit and the three attribute names below are shown as stored, inside the
	 * placeholder.
	 */
	private void handleProductUnit() {
		if (productUnit != null) productUnit.setSummary(getString(R.string.value_string_placeholder, Settings.getProductUnit(getActivity())));
	}

	private void handleProductCustomAttr1Name() {
		if (productCustomAttr1Name != null) productCustomAttr1Name.setSummary(getString(R.string.value_string_placeholder, Settings.getProductCustomAttr1Name(getActivity())));
	}

	private void handleProductCustomAttr2Name() {
		if (productCustomAttr2Name != null) productCustomAttr2Name.setSummary(getString(R.string.value_string_placeholder, Settings.getProductCustomAttr2Name(getActivity())));
	}

	private void handleProductCustomAttr3Name() {
		if (productCustomAttr3Name != null) productCustomAttr3Name.setSummary(getString(R.string.value_string_placeholder, Settings.getProductCustomAttr3Name(getActivity())));
	}

	/**
	 * The only summary set without a string resource: the number is shown bare, so a setting of 2
	 * shows as 2.
	 */
	private void handleDecimalPlaces() {
		if (decimalPlaces != null) decimalPlaces.setSummary(String.valueOf(Settings.getDecimalPlaces(getActivity())));
	}

	/**
	 * The two minimum-stock flags are shown independently; this screen enforces no link between
	 * them.
	 */
	private void handleWarningOnStartscreenMinStockReached() {
		if (warningOnStartscreenMinStockReached != null) warningOnStartscreenMinStockReached.setSummary(getString((Settings.isWarningOnStartscreenMinStockReached(getActivity())) ? R.string.enabled : R.string.disabled));
	}

	private void handleMinStockWarningExcludeZeroValues() {
		if (minStockWarningExcludeZeroValues != null) minStockWarningExcludeZeroValues.setSummary(getString((Settings.isMinStockWarningExcludeZeroValues(getActivity())) ? R.string.enabled : R.string.disabled));
	}

	private void handleScanBeepSound() {
		if (scanBeepSound != null) scanBeepSound.setSummary(getString((Settings.isScanBeepSound(getActivity())) ? R.string.enabled : R.string.disabled));
	}

	private void handleInventoryZeroValueWarning() {
		if (inventoryZeroValueWarning != null) inventoryZeroValueWarning.setSummary(getString((Settings.isInventoryZeroValueWarning(getActivity())) ? R.string.enabled : R.string.disabled));
	}

	/**
	 * Shows the stored path text as it is. After the picker flow that text is the tree URI string,
	 * not a readable folder name.
	 */
	private void handleBackupPath() {
		if (backupPath != null) backupPath.setSummary(getString(R.string.value_string_placeholder, Settings.getBackupPath(getActivity())));
	}

	/**
	 * The summary is the last_backup label, a colon and a space, then the formatted date and time
	 * when the stored timestamp is positive. With 0, meaning no backup has been recorded, nothing
	 * follows the colon. The timestamp is read twice, once for the test and once for formatting.
	 */
	private void handleAutoBackup() {
		if (autoBackup != null) autoBackup.setSummary(getString(R.string.last_backup)
				+ ": "
				+ (Settings.getAutoBackupTimestamp(getActivity()) > 0 ? DateTimeFormatHelper.getDateTimeLong(Settings.getAutoBackupTimestamp(getActivity())) : ""));
	}

	private void handleCloudBackupDownloadAtStartup() {
		if (cloudBackupDownloadAtStartup != null) cloudBackupDownloadAtStartup.setSummary(getString((Settings.isCloudBackupDownloadAtStartup(getActivity())) ? R.string.enabled : R.string.disabled));
	}

	private void handleCloudBackupUploadAtExit() {
		if (cloudBackupUploadAtExit != null) cloudBackupUploadAtExit.setSummary(getString((Settings.isCloudBackupUploadAtExit(getActivity())) ? R.string.enabled : R.string.disabled));
	}

	/**
	 * The summary is the display text that CloudBackupService gives for the stored service value;
	 * the ListPreference's own entry text is not used.
	 */
	private void handleCloudBackupService() {
		if (cloudBackupService != null) cloudBackupService.setSummary(CloudBackupService.getTextOfCloudBackupService(getActivity(), Settings.getCloudBackupService(getActivity())));
	}

	/**
	 * An empty stored type is replaced by the no_delivery_type_defined text, so the placeholder is
	 * never filled with an empty string; a non-empty type is shown as it is. The setting is read
	 * twice, once for the test and once for the value.
	 */
	private void handleOfferDefaultDeliveryType() {
		if (offerDefaultDeliveryType!= null) offerDefaultDeliveryType.setSummary(getString(R.string.value_string_placeholder, (Settings.getOfferDefaultDeliveryType(getActivity()).isEmpty() ? getString(R.string.no_delivery_type_defined) : Settings.getOfferDefaultDeliveryType(getActivity()))));
	}

	private void handleOfferDiscountInPercent() {
		if (offerDiscountInPercent != null) offerDiscountInPercent.setSummary(getString((Settings.isOfferDiscountInPercent(getActivity())) ? R.string.enabled : R.string.disabled));
	}

	/**
	 * The offer logo flag uses enabled/disabled, while the column flags from
	 * handleOfferPdfWithTime onward use yes/no.
	 */
	private void handleOfferPdfLogo() {
		if (offerPdfLogo != null) offerPdfLogo.setSummary(getString((Settings.isOfferPdfLogo(getActivity())) ? R.string.enabled : R.string.disabled));
	}

	private void handleOfferPdfTitle() {
		if (offerPdfTitle != null) offerPdfTitle.setSummary(getString(R.string.value_string_placeholder, Settings.getOfferPdfTitle(getActivity())));
	}

	/**
	 * From here, the time, EAN, article number and custom-attribute switches show yes or no, while
	 * the storage area, color, size, description, prices and pictures switches further down show
	 * enabled or disabled.
	 */
	private void handleOfferPdfWithTime() {
		if (offerPdfWithTime != null) offerPdfWithTime.setSummary(getString((Settings.isOfferPdfWithTime(getActivity())) ? R.string.yes : R.string.no));
	}

	private void handleOfferPdfWithEan() {
		if (offerPdfWithEan != null) offerPdfWithEan.setSummary(getString((Settings.isOfferPdfWithEan(getActivity())) ? R.string.yes : R.string.no));
	}

	private void handleOfferPdfWithArticleNr() {
		if (offerPdfWithArticleNr != null) offerPdfWithArticleNr.setSummary(getString((Settings.isOfferPdfWithArticleNr(getActivity())) ? R.string.yes : R.string.no));
	}

	/**
	 * Titles this switch after the product's first custom-attribute name when one is set; with an
	 * empty name, the title from the XML stays. Once set, the title is not restored if the name is
	 * later cleared; that only happens when the screen is inflated again. Renaming the attribute
	 * reruns only handleProductCustomAttr1Name, so this title catches up at the next onResume.
	 */
	private void handleOfferPdfWithCustomAttr1() {
		if (offerPdfWithCustomAttr1 != null) {
			if (!Settings.getProductCustomAttr1Name(getActivity()).isEmpty()) {
				offerPdfWithCustomAttr1.setTitle(Settings.getProductCustomAttr1Name(getActivity()));
			}
			// The summary is set whether or not the title was replaced.
			offerPdfWithCustomAttr1.setSummary(getString((Settings.isOfferPdfWithCustomAttr1(getActivity())) ? R.string.yes : R.string.no));
		}
	}

	/**
	 * Same title rule as the first attribute, using the second attribute name.
	 */
	private void handleOfferPdfWithCustomAttr2() {
		if (offerPdfWithCustomAttr2 != null) {
			if (!Settings.getProductCustomAttr2Name(getActivity()).isEmpty()) {
				offerPdfWithCustomAttr2.setTitle(Settings.getProductCustomAttr2Name(getActivity()));
			}
			offerPdfWithCustomAttr2.setSummary(getString((Settings.isOfferPdfWithCustomAttr2(getActivity())) ? R.string.yes : R.string.no));
		}
	}

	/**
	 * Same title rule as the first attribute, using the third attribute name.
	 */
	private void handleOfferPdfWithCustomAttr3() {
		if (offerPdfWithCustomAttr3 != null) {
			if (!Settings.getProductCustomAttr3Name(getActivity()).isEmpty()) {
				offerPdfWithCustomAttr3.setTitle(Settings.getProductCustomAttr3Name(getActivity()));
			}
			offerPdfWithCustomAttr3.setSummary(getString((Settings.isOfferPdfWithCustomAttr3(getActivity())) ? R.string.yes : R.string.no));
		}
	}

	private void handleOfferPdfWithStorageArea() {
		if (offerPdfWithStorageArea != null) offerPdfWithStorageArea.setSummary(getString((Settings.isOfferPdfWithStorageArea(getActivity())) ? R.string.enabled : R.string.disabled));
	}

	private void handleOfferPdfWithColor() {
		if (offerPdfWithColor != null) offerPdfWithColor.setSummary(getString((Settings.isOfferPdfWithColor(getActivity())) ? R.string.enabled : R.string.disabled));
	}

	private void handleOfferPdfWithSize() {
		if (offerPdfWithSize != null) offerPdfWithSize.setSummary(getString((Settings.isOfferPdfWithSize(getActivity())) ? R.string.enabled : R.string.disabled));
	}

	private void handleOfferPdfWithDescription() {
		if (offerPdfWithDescription != null) offerPdfWithDescription.setSummary(getString((Settings.isOfferPdfWithDescription(getActivity())) ? R.string.enabled : R.string.disabled));
	}

	/**
	 * The OFFER_PDF_PRICES entry reads its flag through Settings.isOfferPrices.
	 */
	private void handleOfferPdfPrices() {
		if (offerPdfPrices != null) offerPdfPrices.setSummary(getString((Settings.isOfferPrices(getActivity())) ? R.string.enabled : R.string.disabled));
	}

	/**
	 * The whole stored text is placed into the placeholder, however long it is.
	 */
	private void handleOfferPdfAdditionalText() {
		if (offerPdfAdditionalText != null) offerPdfAdditionalText.setSummary(getString(R.string.value_string_placeholder, Settings.getOfferPdfAdditionalText(getActivity())));
	}


	private void handleOfferPdfProductPictures() {
		if (offerPdfProductPictures != null) offerPdfProductPictures.setSummary(getString((Settings.isOfferPdfProductPictures(getActivity())) ? R.string.enabled : R.string.disabled));
	}

	/**
	 * Same empty-type fallback as the offer handler: an empty order type shows the
	 * no_delivery_type_defined text instead.
	 */
	private void handleOrderDefaultDeliveryType() {
		if (orderDefaultDeliveryType != null) orderDefaultDeliveryType.setSummary(getString(R.string.value_string_placeholder, (Settings.getOrderDefaultDeliveryType(getActivity()).isEmpty() ? getString(R.string.no_delivery_type_defined) : Settings.getOrderDefaultDeliveryType(getActivity()))));
	}

	private void handleOrderDiscountInPercent() {
		if (orderDiscountInPercent != null) orderDiscountInPercent.setSummary(getString((Settings.isOrderDiscountInPercent(getActivity())) ? R.string.enabled : R.string.disabled));
	}

	/**
	 * The invoice handlers mirror the offer ones, including the yes/no wording for the time, EAN,
	 * article number and custom-attribute columns.
	 */
	private void handleInvoiceLogo() {
		if (invoiceLogo != null) invoiceLogo.setSummary(getString((Settings.isInvoiceLogo(getActivity())) ? R.string.enabled : R.string.disabled));
	}

	private void handleInvoiceTitle() {
		if (invoiceTitle != null) invoiceTitle.setSummary(getString(R.string.value_string_placeholder, Settings.getInvoiceTitle(getActivity())));
	}

	private void handleInvoiceWithTime() {
		if (invoiceWithTime != null) invoiceWithTime.setSummary(getString((Settings.isInvoiceWithTime(getActivity())) ? R.string.yes : R.string.no));
	}

	private void handleInvoiceWithEan() {
		if (invoiceWithEan != null) invoiceWithEan.setSummary(getString((Settings.isInvoiceWithEan(getActivity())) ? R.string.yes : R.string.no));
	}

	private void handleInvoiceWithArticleNr() {
		if (invoiceWithArticleNr != null) invoiceWithArticleNr.setSummary(getString((Settings.isInvoiceWithArticleNr(getActivity())) ? R.string.yes : R.string.no));
	}

	/**
	 * Shares the first custom-attribute name with the offer and purchase-order switches. The title
	 * changes only when the name is non-empty and is refreshed on resume or on this key's own
	 * change.
	 */
	private void handleInvoiceWithCustomAttr1() {
		if (invoiceWithCustomAttr1 != null) {
			if (!Settings.getProductCustomAttr1Name(getActivity()).isEmpty()) {
				invoiceWithCustomAttr1.setTitle(Settings.getProductCustomAttr1Name(getActivity()));
			}
			invoiceWithCustomAttr1.setSummary(getString((Settings.isInvoiceWithCustomAttr1(getActivity())) ? R.string.yes : R.string.no));
		}
	}

	/**
	 * Same title rule, using the second attribute name.
	 */
	private void handleInvoiceWithCustomAttr2() {
		if (invoiceWithCustomAttr2 != null) {
			if (!Settings.getProductCustomAttr2Name(getActivity()).isEmpty()) {
				invoiceWithCustomAttr2.setTitle(Settings.getProductCustomAttr2Name(getActivity()));
			}
			invoiceWithCustomAttr2.setSummary(getString((Settings.isInvoiceWithCustomAttr2(getActivity())) ? R.string.yes : R.string.no));
		}
	}

	/**
	 * Same title rule, using the third attribute name.
	 */
	private void handleInvoiceWithCustomAttr3() {
		if (invoiceWithCustomAttr3 != null) {
			if (!Settings.getProductCustomAttr3Name(getActivity()).isEmpty()) {
				invoiceWithCustomAttr3.setTitle(Settings.getProductCustomAttr3Name(getActivity()));
			}
			invoiceWithCustomAttr3.setSummary(getString((Settings.isInvoiceWithCustomAttr3(getActivity())) ? R.string.yes : R.string.no));
		}
	}

	private void handleInvoiceWithStorageArea() {
		if (invoiceWithStorageArea != null) invoiceWithStorageArea.setSummary(getString((Settings.isInvoiceWithStorageArea(getActivity())) ? R.string.enabled : R.string.disabled));
	}

	private void handleInvoiceWithColor() {
		if (invoiceWithColor != null) invoiceWithColor.setSummary(getString((Settings.isInvoiceWithColor(getActivity())) ? R.string.enabled : R.string.disabled));
	}

	private void handleInvoiceWithSize() {
		if (invoiceWithSize != null) invoiceWithSize.setSummary(getString((Settings.isInvoiceWithSize(getActivity())) ? R.string.enabled : R.string.disabled));
	}

	private void handleInvoiceWithDescription() {
		if (invoiceWithDescription != null) invoiceWithDescription.setSummary(getString((Settings.isInvoiceWithDescription(getActivity())) ? R.string.enabled : R.string.disabled));
	}

	private void handleInvoicePrices() {
		if (invoicePrices != null) invoicePrices.setSummary(getString((Settings.isInvoicePrices(getActivity())) ? R.string.enabled : R.string.disabled));
	}

	private void handleInvoiceAdditionalText() {
		if (invoiceAdditionalText != null) invoiceAdditionalText.setSummary(getString(R.string.value_string_placeholder, Settings.getInvoiceAdditionalText(getActivity())));
	}


	private void handleInvoiceProductPictures() {
		if (invoiceProductPictures != null) invoiceProductPictures.setSummary(getString((Settings.isInvoiceProductPictures(getActivity())) ? R.string.enabled : R.string.disabled));
	}

	/**
	 * The bank-data switch exists only for invoices; offers and purchase orders have no
	 * counterpart here.
	 */
	private void handleInvoiceBankdata() {
		if (invoiceBankdata != null) invoiceBankdata.setSummary(getString((Settings.isInvoiceBankdata(getActivity())) ? R.string.enabled : R.string.disabled));
	}

	/**
	 * Same empty-type fallback as offers and orders; the getter call is simply split across two
	 * lines.
	 */
	private void handlePurchaseorderDefaultDeliveryType() {
		if (purchaseorderDefaultDeliveryType!= null) purchaseorderDefaultDeliveryType.setSummary(getString(R.string.value_string_placeholder, (Settings.getPurchaseorderDefaultDeliveryType(getActivity()).isEmpty() ? getString(R.string.no_delivery_type_defined) : Settings.getPurchaseorderDefaultDeliveryType
				(getActivity()))));
	}

	private void handlePurchaseorderDiscountInPercent() {
		if (purchaseorderDiscountInPercent != null) purchaseorderDiscountInPercent.setSummary(getString((Settings.isPurchaseorderDiscountInPercent(getActivity())) ? R.string.enabled : R.string.disabled));
	}

	/**
	 * The purchase-order handlers mirror the offer and invoice ones.
	 */
	private void handlePurchaseorderLogo() {
		if (purchaseorderLogo != null) purchaseorderLogo.setSummary(getString((Settings.isPurchaseorderLogo(getActivity())) ? R.string.enabled : R.string.disabled));
	}

	private void handlePurchaseorderTitle() {
		if (purchaseorderTitle != null) purchaseorderTitle.setSummary(getString(R.string.value_string_placeholder, Settings.getPurchaseorderTitle(getActivity())));
	}

	private void handlePurchaseorderPdfWithTime() {
		if (purchaseorderPdfWithTime != null) purchaseorderPdfWithTime.setSummary(getString((Settings.isPurchaseorderPdfWithTime(getActivity())) ? R.string.yes : R.string.no));
	}

	private void handlePurchaseorderWithEan() {
		if (purchaseorderWithEan != null) purchaseorderWithEan.setSummary(getString((Settings.isPurchaseorderWithEan(getActivity())) ? R.string.yes : R.string.no));
	}

	private void handlePurchaseorderWithArticleNr() {
		if (purchaseorderWithArticleNr != null) purchaseorderWithArticleNr.setSummary(getString((Settings.isPurchaseorderWithArticleNr(getActivity())) ? R.string.yes : R.string.no));
	}

	/**
	 * Same title rule as the offer and invoice switches, using the first attribute name.
	 */
	private void handlePurchaseorderWithCustomAttr1() {
		if (purchaseorderWithCustomAttr1 != null) {
			if (!Settings.getProductCustomAttr1Name(getActivity()).isEmpty()) {
				purchaseorderWithCustomAttr1.setTitle(Settings.getProductCustomAttr1Name(getActivity()));
			}
			purchaseorderWithCustomAttr1.setSummary(getString((Settings.isPurchaseorderWithCustomAttr1(getActivity())) ? R.string.yes : R.string.no));
		}
	}

	/**
	 * Same title rule, using the second attribute name.
	 */
	private void handlePurchaseorderWithCustomAttr2() {
		if (purchaseorderWithCustomAttr2 != null) {
			if (!Settings.getProductCustomAttr2Name(getActivity()).isEmpty()) {
				purchaseorderWithCustomAttr2.setTitle(Settings.getProductCustomAttr2Name(getActivity()));
			}
			purchaseorderWithCustomAttr2.setSummary(getString((Settings.isPurchaseorderWithCustomAttr2(getActivity())) ? R.string.yes : R.string.no));
		}
	}

	/**
	 * Same title rule, using the third attribute name.
	 */
	private void handlePurchaseorderWithCustomAttr3() {
		if (purchaseorderWithCustomAttr3 != null) {
			if (!Settings.getProductCustomAttr3Name(getActivity()).isEmpty()) {
				purchaseorderWithCustomAttr3.setTitle(Settings.getProductCustomAttr3Name(getActivity()));
			}
			purchaseorderWithCustomAttr3.setSummary(getString((Settings.isPurchaseorderWithCustomAttr3(getActivity())) ? R.string.yes : R.string.no));
		}
	}

	private void handlePurchaseorderWithStorageArea() {
		if (purchaseorderWithStorageArea != null) purchaseorderWithStorageArea.setSummary(getString((Settings.isPurchaseorderWithStorageArea(getActivity())) ? R.string.enabled : R.string.disabled));
	}

	private void handlePurchaseorderWithColor() {
		if (purchaseorderWithColor != null) purchaseorderWithColor.setSummary(getString((Settings.isPurchaseorderWithColor(getActivity())) ? R.string.enabled : R.string.disabled));
	}

	private void handlePurchaseorderWithSize() {
		if (purchaseorderWithSize != null) purchaseorderWithSize.setSummary(getString((Settings.isPurchaseorderWithSize(getActivity())) ? R.string.enabled : R.string.disabled));
	}

	private void handlePurchaseorderWithDescription() {
		if (purchaseorderWithDescription != null) purchaseorderWithDescription.setSummary(getString((Settings.isPurchaseorderWithDescription(getActivity())) ? R.string.enabled : R.string.disabled));
	}

	private void handlePurchaseorderPrices() {
		if (purchaseorderPrices != null) purchaseorderPrices.setSummary(getString((Settings.isPurchaseorderPrices(getActivity())) ? R.string.enabled : R.string.disabled));
	}

	/**
	 * The additional text is read through Settings.getPurchaseOrderAdditionalText and shown whole
	 * inside the placeholder.
	 */
	private void handlePurchaseorderAdditionalText() {
		if (purchaseorderAdditionalText != null) purchaseorderAdditionalText.setSummary(getString(R.string.value_string_placeholder, Settings.getPurchaseOrderAdditionalText(getActivity())));
	}


	private void handlePurchaseorderProductPictures() {
		if (purchaseorderProductPictures != null) purchaseorderProductPictures.setSummary(getString((Settings.isPurchaseorderProductPictures(getActivity())) ? R.string.enabled : R.string.disabled));
	}

	/**
	 * The six email handlers show the stored subject or body text unchanged inside the
	 * placeholder. Each is refreshed on resume and on a change to its own key.
	 */
	private void handleEmailSubjectTextOffer() {
		if (emailSubjectTextOffer!= null) emailSubjectTextOffer.setSummary(getString(R.string.value_string_placeholder, Settings.getEmailSubjectTextOffer(getActivity())));
	}

	private void handleEmailTextOffer() {
		if (emailTextOffer!= null) emailTextOffer.setSummary(getString(R.string.value_string_placeholder, Settings.getEmailTextOffer(getActivity())));
	}

	private void handleEmailSubjectTextOrder() {
		if (emailSubjectTextOrder!= null) emailSubjectTextOrder.setSummary(getString(R.string.value_string_placeholder, Settings.getEmailSubjectTextOrder(getActivity())));
	}

	private void handleEmailTextOrder() {
		if (emailTextOrder!= null) emailTextOrder.setSummary(getString(R.string.value_string_placeholder, Settings.getEmailTextOrder(getActivity())));
	}

	private void handleEmailSubjectTextPurchaseOrder() {
		if (emailSubjectTextPurchaseOrder!= null) emailSubjectTextPurchaseOrder.setSummary(getString(R.string.value_string_placeholder, Settings.getEmailSubjectTextPurchaseOrder(getActivity())));
	}

	private void handleEmailTextPurchaseOrder() {
		if (emailTextPurchaseOrder!= null) emailTextPurchaseOrder.setSummary(getString(R.string.value_string_placeholder, Settings.getEmailTextPurchaseOrder(getActivity())));
	}

	/**
	 * Entry point of the backup-folder flow. Without WRITE_EXTERNAL_STORAGE it requests the
	 * permission and waits for onRequestPermissionsResult; with it, it opens the picker at once.
	 * The fragment's own requestPermissions is used, so the answer comes back to this fragment's
	 * callback. Returning true marks the click as handled.
	 */
	private class BackupPathClickedListener implements Preference.OnPreferenceClickListener {
		public boolean onPreferenceClick(Preference preference) {
			if (!PermissionHelper.hasPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSION_WRITE_EXTERNAL_STORAGE_BACKUP_PATH);
			} else {
				permissionWriteExternalStorageBackupPathGranted();
			}
			return true;
		}
	}

	/**
	 * Opens the cloud backup activity for login. The entry stores nothing, so no change callback
	 * follows, and returning true marks the click as handled.
	 */
	private class CloudBackupLoginClickedListener implements Preference.OnPreferenceClickListener {
		public boolean onPreferenceClick(Preference preference) {
			// 3 selects the login action of the cloud backup activity
			CloudBackup.launchCloudBackupActivity(getActivity(), 3);
			return true;
		}
	}

	/**
	 * Opens the cloud backup activity for logout. As with login, nothing is stored here, and the
	 * click is reported as handled.
	 */
	private class CloudBackupLogoutClickedListener implements Preference.OnPreferenceClickListener {
		public boolean onPreferenceClick(Preference preference) {
			// 4 selects the logout action of the cloud backup activity
			CloudBackup.launchCloudBackupActivity(getActivity(), 4);
			return true;
		}
	}

}
