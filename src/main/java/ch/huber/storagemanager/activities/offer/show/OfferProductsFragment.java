/*
 * Lists the product lines of one offer, fed by an OfferproductsLoaderManager, above totals for
 * subtotal, tax, delivery and total read from the offer. onCreateView only binds the views. The
 * offer is loaded from the intent's "offerId" in onActivityCreated, and only once it is found are
 * the loader started, the adapter attached and the totals filled. A missing offer shows an error
 * and finishes the activity.
 */
package ch.huber.storagemanager.activities.offer.show;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;

import ch.huber.storagemanager.R;
import ch.huber.storagemanager.database.models.Offer;
import ch.huber.storagemanager.helper.calculations.OfferCalc;
import ch.huber.storagemanager.helper.formats.FormatHelper;
import ch.huber.storagemanager.helper.tables.DBOffer;
import ch.huber.storagemanager.helper.toasts.ToastHelper;
import ch.huber.storagemanager.settings.Settings;

public class OfferProductsFragment extends Fragment {

    public static final String TAG = OfferProductsFragment.class.getSimpleName();

    private ListView productList;
    private OfferproductsLoaderManager loaderManager;

    // TOTALS Wrapper
    private LinearLayout taxWrapper, deliveryWrapper;

    // TOTALS Labels
    private TextView taxLabel;

    // TOTALS Values
    private TextView subtotal, tax, delivery, total;

    private Offer offer;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout's root view must be a RelativeLayout, or this cast fails.
        RelativeLayout rootView = (RelativeLayout) inflater.inflate(R.layout.activity_offer_product_list, container, false);
        refViews(rootView);
        return rootView;
    }

    private void refViews(View rootView) {
        productList = (ListView) rootView.findViewById(R.id.offer_product_list);
        taxWrapper = (LinearLayout) rootView.findViewById(R.id.offer_products_totals_tax_wrapper);
        taxLabel = (TextView) rootView.findViewById(R.id.offer_products_totals_tax_label);
        subtotal = (TextView) rootView.findViewById(R.id.offer_products_totals_subtotal);
        tax = (TextView) rootView.findViewById(R.id.offer_products_totals_tax);
        deliveryWrapper = (LinearLayout) rootView.findViewById(R.id.offer_products_total_delivery_wrapper);
        delivery = (TextView) rootView.findViewById(R.id.offer_products_totals_delivery);
        total = (TextView) rootView.findViewById(R.id.offer_products_totals_total);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Loads the offer a second time, separately from OfferDataFragment, using the same intent
        // extra.
        setOfferFromIntent();
        if (offer == null) {
            ToastHelper.showToastError(getActivity(), R.string.offer_not_found);
            getActivity().finish();
        } else {
            // Order matters: initLoaderManager creates the loader callbacks whose adapter
            // setListAdapter then attaches to the list.
            initLoaderManager();
            setListAdapter();
            initListView();
            fillValues();
        }
    }

    private void setOfferFromIntent() {
        long id = getActivity().getIntent().getLongExtra("offerId", 0);
        offer = DBOffer.querySingle(getActivity(), id);
    }

    private void initLoaderManager() {
        loaderManager = new OfferproductsLoaderManager(getActivity());
        // Loader id 0 with the offer bundle. initLoader reuses an existing loader with this id,
        // for example after a configuration change, instead of creating a new one.
        LoaderManager.getInstance(this).initLoader(0, getQueryBundle(), loaderManager);
    }

    private Bundle getQueryBundle() {
        Bundle bundle = new Bundle();
        // The loaded offer's id, which onCreateLoader turns into the row filter.
        bundle.putLong("offerId", offer.getId());
        return bundle;
    }

    private void setListAdapter() {
        productList.setAdapter(loaderManager.getAdapter());
    }

    private void initListView() {
        productList.setOnItemLongClickListener(new ItemLongClickedListener());
    }

    private void fillValues() {
        taxLabel.setText(Settings.getTaxType(getActivity()));
        subtotal.setText(FormatHelper.getFormattedPrice(offer.getSubtotal()) + " " + offer.getCurrency());
        // The delivery amount shown goes through OfferCalc.getDelivery, whereas the check that
        // hides the row uses the raw delivery cost.
        delivery.setText(FormatHelper.getFormattedPrice(OfferCalc.getDelivery(getActivity(), offer.getDeliveryCost())) + " " + offer.getCurrency());
        tax.setText(FormatHelper.getFormattedPrice(offer.getTax()) + " " + offer.getCurrency());
        total.setText(FormatHelper.getFormattedPrice(offer.getTotal()) + " " + offer.getCurrency());
        // hide the tax wrapper when tax is <= 0
        if (offer.getTax() <= 0) {
            // Views are only hidden here, never shown again, which holds because each view
            // creation starts from the layout's defaults.
            taxWrapper.setVisibility(View.GONE);
        }
        // hide the delivery wrapper when delivery costs are <= 0
        if (offer.getDeliveryCost() <= 0) {
            deliveryWrapper.setVisibility(View.GONE);
        }
    }

    private class ItemLongClickedListener implements AdapterView.OnItemLongClickListener {
        @Override
        public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
            // Opens the list's context menu on a long press; returning false reports the event as
            // not consumed.
            productList.showContextMenu();
            return false;
        }
    }
}
