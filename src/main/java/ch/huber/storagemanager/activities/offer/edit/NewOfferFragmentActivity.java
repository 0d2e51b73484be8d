/*
 * Activity hosting the two-tab offer editor: a ViewPager whose adapter supplies the data fragment
 * at position 0 and the products fragment at position 1, both reached through instantiateItem. The
 * save menu item runs isValid and then saveOffer, which copies the data fragment's fields into the
 * Offer, inserts or updates it, deletes stored products that were removed in the products tab and
 * writes the remaining ones with positions and totals. When the intent has a positive "offerId"
 * the activity finishes after saving; otherwise it shows a dialog of follow-up actions and resets
 * both tabs for the next offer. Pressing back asks for confirmation when the form looks changed.
 */
package ch.huber.storagemanager.activities.offer.edit;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import ch.huber.storagemanager.R;
import ch.huber.storagemanager.activities.offer.show.OfferFragmentActivity;
import ch.huber.storagemanager.adapters.NewOfferFragmentPageAdapter;
import ch.huber.storagemanager.database.OfferTable;
import ch.huber.storagemanager.database.models.Customer;
import ch.huber.storagemanager.database.models.Offer;
import ch.huber.storagemanager.database.models.OfferProduct;
import ch.huber.storagemanager.dialogs.Dialogs;
import ch.huber.storagemanager.helper.calculations.OfferCalc;
import ch.huber.storagemanager.helper.tables.DBCustomer;
import ch.huber.storagemanager.helper.tables.DBOffer;
import ch.huber.storagemanager.helper.tables.DBOfferProduct;
import ch.huber.storagemanager.helper.toasts.ToastHelper;
import ch.huber.storagemanager.helper.versions.VersionHelper;
import ch.huber.storagemanager.settings.Settings;

import com.google.android.material.tabs.TabLayout;
import com.yarolegovich.lovelydialog.LovelyCustomDialog;
import com.yarolegovich.lovelydialog.LovelyStandardDialog;

import java.util.List;

public class NewOfferFragmentActivity extends AppCompatActivity {

    /**
     * Never null after onCreate; after an insert saveOffer replaces it with the re-queried row, so
     * it carries the new database id.
     */
    private Offer offer = null;

    private Toolbar toolbar;
    private TabLayout tabLayout;
    private ViewPager viewPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_offer_fragment);

        refViews();
        initToolbar();
        setOffer();
        initViewPager();
        initTabLayout();
        addListeners();
    }

    private void refViews() {
        toolbar = (Toolbar) findViewById(R.id.new_offer_fragment_toolbar);
        tabLayout = (TabLayout) findViewById(R.id.new_offer_fragment_tablayout);
        viewPager = (ViewPager) findViewById(R.id.new_offer_fragment_pager);
    }

    private void initToolbar() {
        setSupportActionBar(toolbar);
    }

    /**
     * A missing extra reads as 0; whenever the query returns null a fresh Offer is used, which
     * saveOffer later inserts because its id is not positive.
     */
    private void setOffer() {
        offer = DBOffer.querySingle(this, getOfferIdFromIntent());
        if (offer == null) {
            offer = new Offer();
        }
    }

    private long getOfferIdFromIntent() {
        return getIntent().getLongExtra("offerId", 0);
    }

    private void initViewPager() {
        viewPager.setAdapter(new NewOfferFragmentPageAdapter(getSupportFragmentManager(), this));
    }

    private void initTabLayout() {
        tabLayout.setupWithViewPager(viewPager);
    }

    private void addListeners() {
        viewPager.addOnPageChangeListener(new OnFragmentPageChangeListener());
    }

    /**
     * Depends only on the intent extra, unlike the fragment's isEditMode, so after a new offer is
     * saved this stays false for every later save in the same activity.
     */
    private boolean isEditMode() {
        return getOfferIdFromIntent() > 0;
    }

    /**
     * The cast assumes the adapter keeps the data fragment at position 0; instantiateItem is used
     * to obtain the fragment the adapter holds there.
     */
    public NewOfferDataFragment getDataFragment() {
        return (NewOfferDataFragment) viewPager.getAdapter().instantiateItem(viewPager, 0);
    }

    public NewOfferProductsFragment getProductsFragment() {
        return (NewOfferProductsFragment) viewPager.getAdapter().instantiateItem(viewPager, 1);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_new_offer, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns true for every item, including items other than save.
        if (item.getItemId() == R.id.new_offer_optionsmenu_save) {
            save();
        }
        return true;
    }

    /**
     * The dialog receives the just-saved offer before setOffer reassigns the field, so its buttons
     * keep pointing at that offer's id while both tabs are reset and the pager returns to the data
     * tab.
     */
    private void save() {
        if (isValid()) {
            saveOffer();
            if (isEditMode()) {
                finish();
            } else {
                showSavedDialog(offer);
                getDataFragment().setDefaultValues();
                getProductsFragment().setValues();
                setOffer();
                viewPager.setCurrentItem(0, true);
            }
        }
    }

    /**
     * Each of the four icons opens OfferFragmentActivity for the saved offer's id, three with a
     * flag for show, print or email and one with no flag, and each closes the dialog afterwards.
     */
    private void showSavedDialog(final Offer offer) {
        final LovelyCustomDialog dialog = new LovelyCustomDialog(this)
                .setView(R.layout.dialog_offer_finish)
                .setTopColorRes(R.color.primary_dark)
                .setIcon(R.drawable.ic_save_white)
                .setTitle(R.string.offer_saved)
                .setMessage("");

        dialog.configureView(new LovelyCustomDialog.ViewConfigurator() {
            @Override
            public void configureView(View v) {

                ImageView pdfImageView = (ImageView) v.findViewById(R.id.dialog_offer_finish_pdf_imageview);
                ImageView printerImageView = (ImageView) v.findViewById(R.id.dialog_offer_finish_printer_imageview);
                ImageView showImageView = (ImageView) v.findViewById(R.id.dialog_offer_finish_show_imageview);
                ImageView emailImageView = (ImageView) v.findViewById(R.id.dialog_offer_finish_email_imageview);

                pdfImageView.setOnClickListener(clickedView -> {
                    Intent intent = new Intent(NewOfferFragmentActivity.this, OfferFragmentActivity.class);
                    intent.putExtra("offerId", offer.getId());
                    intent.putExtra("open_for_show_offer", true);
                    startActivity(intent);
                    dialog.dismiss();
                });


                printerImageView.setOnClickListener(clickedView -> {
                    Intent intent = new Intent(NewOfferFragmentActivity.this, OfferFragmentActivity.class);
                    intent.putExtra("offerId", offer.getId());
                    intent.putExtra("open_for_print_offer", true);
                    startActivity(intent);
                    dialog.dismiss();
                });

                showImageView.setOnClickListener(clickedView -> {
                    Intent intent = new Intent(NewOfferFragmentActivity.this, OfferFragmentActivity.class);
                    intent.putExtra("offerId", offer.getId());
                    startActivity(intent);
                    dialog.dismiss();
                });

                emailImageView.setOnClickListener(clickedView -> {
                    Intent intent = new Intent(NewOfferFragmentActivity.this, OfferFragmentActivity.class);
                    intent.putExtra("offerId", offer.getId());
                    intent.putExtra("open_for_email_offer", true);
                    startActivity(intent);
                    dialog.dismiss();
                });
            }
        });
        dialog.show();
    }

    /**
     * Checks run in order and the first failure shows its message and returns false, so the
     * free-version limit is tested before any field.
     */
    private boolean isValid() {
        if (isLimitOfFreeVersionReached()) {
            showDownloadDialogPaidVersion();
            return false;
        }
        if (getDataFragment().getNr() <= 0) {
            Dialogs.showError(this, getString(R.string.invalid_number));
            return false;
        }
        // Finds any stored offer already using the entered number, for the two duplicate checks
        // below.
        Offer offerByNr = DBOffer.querySingle(this, "offer_number = ?", new String[]{String.valueOf(getDataFragment().getNr())}, null);
        // A new offer may not reuse a number that is already stored.
        if (offerByNr != null && !isEditMode()) {
            Dialogs.showError(this, getString(R.string.offer_with_this_number_already_exists));
            return false;
        }
        // While editing, a match is allowed only if it is this same offer: editing id 5 with
        // number 100 passes when number 100 belongs to id 5 and fails when it belongs to id 7.
        if (offer != null && offerByNr != null && offerByNr.getId() != offer.getId()) {
            Dialogs.showError(this, getString(R.string.offer_with_this_number_already_exists));
            return false;
        }
        // A date that yields 0 or fewer milliseconds is treated as not entered in the expected
        // format.
        if (getDataFragment().getDateTimePicker().getMillis() <= 0) {
            Dialogs.showError(this, getString(R.string.date_must_have_a_format_like_this));
            return false;
        }
        if (getProductsFragment().getOfferProducts().isEmpty()) {
            Dialogs.showError(this, getString(R.string.an_offer_without_products_is_not_allowed));
            return false;
        }
        return true;
    }

    private void showDownloadDialogPaidVersion() {
        // The "3" in the message matches the limit that isLimitOfFreeVersionReached checks.
        VersionHelper.showDownloadDialog(this, getString(R.string.the_maximum_of_value_offers_is_reached, "3") + " " + getString(R.string.for_no_restrictions_buy_the_full_version));
    }

    /**
     * Only new offers in the free version are limited: with 3 offers already stored, countOffers
     * >= 3 is true and the fourth save is blocked, while edits and the paid version never are.
     */
    private boolean isLimitOfFreeVersionReached() {
        if (VersionHelper.isPaidVersion()) {
            return false;
        }
        if (isEditMode()) {
            return false;
        }
        long countOffers = new OfferTable(this).countRecords();
        if (countOffers >= 3) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Looks up the customer by the number typed in the data fragment; returns null when no
     * customer has that number.
     */
    public Customer getCustomer() {
        return DBCustomer.querySingle(this, "customer_number=?", new String[]{String.valueOf(getDataFragment().getCustomerNr())}, null);
    }

    private void saveOffer() {
        long number = getDataFragment().getNr();
        offer.setOfferNr(number);
        Customer customer = getCustomer();
        // Without a match the offer keeps whatever customer id it already had, while the address
        // fields below are always copied from the form.
        if (customer != null) {
            offer.setCustomerId(customer.getId());
        }
        offer.setCustomerName(getDataFragment().getCustomerName());
        offer.setCustomerAddressAddition(getDataFragment().getCustomerAddressAddition());
        offer.setCustomerStreet(getDataFragment().getCustomerStreet());
        offer.setCustomerZip(getDataFragment().getCustomerZip());
        offer.setCustomerCity(getDataFragment().getCustomerCity());
        offer.setCustomerCountry(getDataFragment().getCustomerCountry());
        offer.setDate(getDataFragment().getDateTimePicker().getMillis());
        offer.setDelivery(getDataFragment().getDelivery());
        offer.setDeliveryCost(getDataFragment().getDeliveryCost());
        offer.setCurrency(Settings.getCurrency(this));
        offer.setNote(getDataFragment().getNote());
        if (offer.getId() > 0) {
            DBOffer.update(this, offer);
        } else {
            Uri result = DBOffer.insert(this, offer);
            // The inserted row is re-read by the id in the last path segment of the returned Uri
            // so that offer holds its id, which the two product steps below use as the foreign
            // key.
            offer = DBOffer.querySingle(this, Long.parseLong(result.getLastPathSegment()));
        }

        // Deletion runs before the insert and update pass, and both need the offer id set above.
        removeDeletedOrderProducts();
        saveOfferProducts();
        ToastHelper.showToastSuccess(this, R.string.offer_saved);
    }

    /**
     * Deletes each stored product row of this offer whose id is missing from the tab's list; list
     * items that were never stored cannot match any stored id.
     */
    private void removeDeletedOrderProducts() {
        List<OfferProduct> productList = getProductsFragment().getOfferProducts();

        List<OfferProduct> dbOfferProducts = DBOfferProduct.query(this, "offer = ?", new String[]{String.valueOf(offer.getId())}, null);
        for (OfferProduct dbOfferProduct : dbOfferProducts) {
            boolean existInView = false;
            for (OfferProduct saveOrderProduct : productList) {
                if (dbOfferProduct.getId() == saveOrderProduct.getId()) {
                    existInView = true;
                }
            }
            if (!existInView) {
                DBOfferProduct.delete(this, dbOfferProduct);
            }
        }
    }

    private void saveOfferProducts() {
        List<OfferProduct> productList = getProductsFragment().getOfferProducts();
        // Subtotal comes from the products alone, while tax and total also include the delivery
        // cost; the offer is then updated again, so a new offer is written once to insert and once
        // here.
        offer.setSubtotal(OfferCalc.getSubtotal(this, productList));
        offer.setTax(OfferCalc.getTax(this, productList, offer.getDeliveryCost()));
        offer.setTotal(OfferCalc.getTotal(this, productList, offer.getDeliveryCost()));
        DBOffer.update(this, offer);
        // Positions follow list order starting at 0, so the first product gets position 0 and the
        // third gets 2.
        int position = 0;
        for (OfferProduct offerProduct : productList) {
            offerProduct.setOffer(offer.getId());
            offerProduct.setPosition(position);
            if (offerProduct.getId() > 0) {
                DBOfferProduct.update(this, offerProduct);
            } else {
                Uri result = DBOfferProduct.insert(this, offerProduct);
                DBOfferProduct.querySingle(this, Long.parseLong(result.getLastPathSegment()));
            }
            position++;
        }
    }

    @Override
    public void onBackPressed() {
        // Shows the confirmation dialog only when hasSomethingChanged reports a change; otherwise
        // back goes through as usual.
        if (hasSomethingChanged()) {
            showCancelDialog();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Yes calls super.onBackPressed directly, skipping this class's override and its check.
     */
    private void showCancelDialog() {
        new LovelyStandardDialog(this)
                .setTopColorRes(R.color.primary_dark)
                .setIcon(R.drawable.ic_cancel_white)
                .setTitle(R.string.cancel)
                .setMessage(R.string.do_you_want_to_cancel_processing)
                .setPositiveButton(R.string.yes, v -> NewOfferFragmentActivity.super.onBackPressed())
                .setNegativeButton(R.string.no, null)
                .show();
    }

    /**
     * Only these four signals count, so changing the number, date, address fields or delivery type
     * alone does not ask before leaving; an existing offer with products always counts as changed.
     */
    private boolean hasSomethingChanged() {
        return getDataFragment().getCustomerNr() > 0 ||
                getDataFragment().getDeliveryCost() > 0 ||
                !getDataFragment().getNote().isEmpty() ||
                !getProductsFragment().getOfferProducts().isEmpty();
    }

    private class OnFragmentPageChangeListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {

        }

        /**
         * Hides the soft keyboard on any scroll-state change while the products tab at position 1
         * is current.
         */
        @Override
        public void onPageScrollStateChanged(int state) {
            if (viewPager.getCurrentItem() == 1) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(viewPager.getWindowToken(), 0);
            }
        }
    }
}
