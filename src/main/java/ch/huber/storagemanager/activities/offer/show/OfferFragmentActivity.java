/*
 * Hosts the offer detail screen: a toolbar and a ViewPager whose pages come from
 * OfferFragmentPageAdapter, with tabs linked to the pager. The options menu edits, deletes or
 * archives the offer, or starts a new order from it. Delete, archive and order reach the offer
 * through the first page, which must be an OfferDataFragment, while edit passes the intent's
 * offerId directly. Edit, archive and a confirmed delete end this activity.
 */
package ch.huber.storagemanager.activities.offer.show;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import ch.huber.storagemanager.R;
import ch.huber.storagemanager.activities.offer.edit.NewOfferFragmentActivity;
import ch.huber.storagemanager.activities.order.edit.NewOrderFragmentActivity;
import ch.huber.storagemanager.adapters.OfferFragmentPageAdapter;
import ch.huber.storagemanager.database.models.Offer;
import ch.huber.storagemanager.helper.tables.DBOffer;
import ch.huber.storagemanager.helper.toasts.ToastHelper;

import com.google.android.material.tabs.TabLayout;
import com.yarolegovich.lovelydialog.LovelyStandardDialog;

/**
 * OfferFragmentActivity
 * <p>
 * this activity shows all details of one offer.
 * it has a swipe layout with the tabs provided by the OfferFragmentPageAdapter,
 * the first one being the offer data.
 */
public class OfferFragmentActivity extends AppCompatActivity {

    /**
     * ui components from the xml layout
     */
    private Toolbar toolbar;
    private TabLayout tabLayout;
    private ViewPager viewPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_offer_fragment);
        refViews();
        initToolbar();
        initViewPager();
        // setupWithViewPager needs the adapter already set by initViewPager, since the tabs are
        // built from the adapter's pages.
        initTabLayout();
    }

    private void refViews() {
        toolbar = (Toolbar) findViewById(R.id.offer_fragment_toolbar);
        tabLayout = (TabLayout) findViewById(R.id.offer_fragment_tablayout);
        viewPager = (ViewPager) findViewById(R.id.offer_fragment_pager);
    }

    private void initToolbar() {
        setSupportActionBar(toolbar);
    }

    private void initViewPager() {
        OfferFragmentPageAdapter pageAdapter = new OfferFragmentPageAdapter(getSupportFragmentManager(), this);
        viewPager.setAdapter(pageAdapter);
    }

    private void initTabLayout() {
        tabLayout.setupWithViewPager(viewPager);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_offer, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case R.id.offer_optionsmenu_edit:
                launchNewOfferActivity();
                break;
            case R.id.offer_optionsmenu_delete:
                // The confirmation dialog is given the offer held by the data page.
                showOfferDeleteDialog(getDataFragment().getOffer());
                break;
            case R.id.offer_optionsmenu_order:
                Intent intent = new Intent(this, NewOrderFragmentActivity.class);
                // The new order screen receives this offer's database id under "offerId".
                intent.putExtra("offerId", getDataFragment().getOffer().getId());
                startActivity(intent);
                break;
            case R.id.offer_optionsmenu_archive:
                handleArchive();
                break;
        }
        // Returns true for every item, including unhandled ones, so each selection counts as
        // consumed.
        return true;
    }

    private void handleArchive() {
        Offer offer = getDataFragment().getOffer();
        // When the data page holds no offer, nothing is changed and the activity stays open.
        if (offer != null) {
            // Flips the archive flag and saves it. The toast reflects the new state: an archived
            // offer becomes unarchived and shows "no longer archived".
            offer.setArchive(!offer.isArchive());
            DBOffer.update(this, offer);
            if (offer.isArchive()) {
                ToastHelper.showToast(this, R.string.moved_to_the_archive);
            } else {
                ToastHelper.showToast(this, R.string.no_longer_archived);
            }
            // finish this activity
            finish();
        }
    }

    private void launchNewOfferActivity() {
        Intent intent = new Intent(this, NewOfferFragmentActivity.class);
        // The edit screen gets the id from this activity's intent. Finishing afterwards means
        // going back does not return to this screen.
        intent.putExtra("offerId", getOfferIdFromIntent());
        startActivity(intent);
        finish();
    }

    private void showOfferDeleteDialog(final Offer offer) {
        new LovelyStandardDialog(this)
                .setTopColorRes(R.color.primary_dark)
                .setIcon(R.drawable.ic_delete_white)
                .setTitle(R.string.delete)
                .setMessage(R.string.are_you_sure_you_want_to_delete_this_offer)
                .setPositiveButton(android.R.string.yes, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Deleting happens only on the positive button; the negative button has no
                        // listener.
                        DBOffer.delete(OfferFragmentActivity.this, offer);
                        ToastHelper.showToastInfo(OfferFragmentActivity.this, R.string.the_offer_has_been_successfully_deleted);
                        OfferFragmentActivity.this.finish();
                    }
                })
                .setNegativeButton(android.R.string.no, null)
                .show();
    }

    private long getOfferIdFromIntent() {
        return getIntent().getLongExtra("offerId", 0);
    }


    // GET

    /**
     * @return the OfferDataFragment fragment within the viewPager
     */
    private OfferDataFragment getDataFragment() {
        // Asks the adapter for page 0 and casts it. This only works while the first page is an
        // OfferDataFragment.
        return (OfferDataFragment) viewPager.getAdapter().instantiateItem(viewPager, 0);
    }
}
