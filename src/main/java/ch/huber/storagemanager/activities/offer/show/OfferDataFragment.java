/*
 * Shows the stored data of one offer, looked up by the "offerId" long extra of the hosting
 * activity's intent, and lets the user show, print or email its PDF or open the linked order or
 * customer. onCreateView binds the views and loads the offer. Only when the offer exists does it
 * fill the texts, set visibilities and attach click listeners to five image views. Each PDF action
 * first checks external storage, then runs CreateOffer, which writes the PDF on a background
 * thread and, back on the UI thread, hands the file found in the offers PDF directory to a viewer,
 * the printer or an email. onActivityCreated can start one of these actions at once by simulating
 * a click when the intent carries the matching boolean flag.
 */
package ch.huber.storagemanager.activities.offer.show;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import ch.huber.storagemanager.R;
import ch.huber.storagemanager.activities.customers.edit.CustomerEditActivity;
import ch.huber.storagemanager.activities.order.show.OrderFragmentActivity;
import ch.huber.storagemanager.database.models.Customer;
import ch.huber.storagemanager.database.models.Offer;
import ch.huber.storagemanager.database.models.Order;
import ch.huber.storagemanager.filehandler.FileHandler;
import ch.huber.storagemanager.helper.formats.DateTimeFormatHelper;
import ch.huber.storagemanager.helper.formats.FormatHelper;
import ch.huber.storagemanager.helper.intents.EmailHelper;
import ch.huber.storagemanager.helper.intents.IntentHelper;
import ch.huber.storagemanager.helper.tables.DBCustomer;
import ch.huber.storagemanager.helper.tables.DBOffer;
import ch.huber.storagemanager.helper.tables.DBOrder;
import ch.huber.storagemanager.helper.toasts.ToastHelper;
import ch.huber.storagemanager.helper.utils.UtilsHelper;
import ch.huber.storagemanager.pdf.OfferPdf;
import ch.huber.storagemanager.printer.Printer;
import ch.huber.storagemanager.settings.Settings;

import java.io.File;
import java.util.Arrays;

/**
 * OfferDataFragment
 * <p>
 * this fragment shows all data of one offer from the database.
 * when the offer doesn't exist an error is shown and the activity is finished.
 */
public class OfferDataFragment extends Fragment {

    public static final String TAG = OfferDataFragment.class.getSimpleName();
    /**
     * Boolean intent extras read in onActivityCreated. Each one set to true makes the fragment
     * click the matching PDF button once. If several are set they fire in the order show, print,
     * mail.
     */
    public static final String OPEN_FOR_SHOW_OFFER = "open_for_show_offer";
    public static final String OPEN_FOR_PRINT_OFFER = "open_for_print_offer";
    public static final String OPEN_FOR_EMAIL_OFFER = "open_for_email_offer";

    /**
     * offer loaded with the offerId from the intent
     */
    private Offer offer;

    /**
     * click listeners
     */
    private ImageView
            showOfferPdf,
            printOfferPdf,
            mailOfferPdf,
            orderShow,
            customerShow;

    /**
     * LinearLayouts
     */
    private LinearLayout
            orderContainer,
            noteContainer;

    /**
     * TextViews
     */
    private TextView
            nr,
            date,
            orderNr,
            customerAddress,
            customerNote,
            deliveryType,
            deliveryCost,
            note;

    /**
     * loading wheel to show while create, print or mail the Pdf document
     */
    private ProgressBar loadingWheel;

    /**
     * gray overlay over the whole display while loading wheel is shown
     */
    private View grayOverlay;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout's root view must be a ScrollView, or this cast fails.
        ScrollView rootView = (ScrollView) inflater.inflate(R.layout.activity_offer_data, container, false);
        refViews(rootView);
        // When the offer is missing, setOfferFromIntent finishes the activity, and the view is
        // still returned but left unfilled and without listeners.
        setOfferFromIntent();
        if (offer != null) {
            setValuesFromOffer();
            setVisibility();
            setListeners();
        }
        return rootView;
    }

    private void refViews(View rootView) {
        showOfferPdf = (ImageView) rootView.findViewById(R.id.offer_data_imageviews_offer_pdf_show);
        printOfferPdf = (ImageView) rootView.findViewById(R.id.offer_data_imageviews_offer_pdf_print);
        mailOfferPdf = (ImageView) rootView.findViewById(R.id.offer_data_imageviews_offer_pdf_mail);
        nr = (TextView) rootView.findViewById(R.id.offer_data_number);
        date = (TextView) rootView.findViewById(R.id.offer_data_date);
        orderContainer = (LinearLayout) rootView.findViewById(R.id.offer_data_order_container);
        orderNr = (TextView) rootView.findViewById(R.id.offer_data_order_nr);
        orderShow = (ImageView) rootView.findViewById(R.id.offer_data_order_show);
        customerShow = (ImageView) rootView.findViewById(R.id.offer_data_customer_show);
        customerAddress = (TextView) rootView.findViewById(R.id.offer_data_customer_address);
        customerNote = (TextView) rootView.findViewById(R.id.offer_data_customer_note);
        deliveryType = (TextView) rootView.findViewById(R.id.offer_data_delivery_type);
        deliveryCost = (TextView) rootView.findViewById(R.id.offer_data_delivery_cost);
        noteContainer = (LinearLayout) rootView.findViewById(R.id.offer_data_note_container);
        note = (TextView) rootView.findViewById(R.id.offer_data_note);
        loadingWheel = (ProgressBar) rootView.findViewById(R.id.offer_data_loadingwheel);
        grayOverlay = rootView.findViewById(R.id.offer_data_gray_overlay);
    }

    /**
     * Loads the offer into the field. On a miss it shows an error toast and finishes the hosting
     * activity, leaving the field null for the checks in onCreateView.
     */
    private void setOfferFromIntent() {
        long id = getOfferIdFromIntent();
        offer = DBOffer.querySingle(getActivity(), id);
        if (offer == null) {
            ToastHelper.showToastError(getActivity(), R.string.error_offer_doesnt_exists);
            getActivity().finish();
        }
    }

    private long getOfferIdFromIntent() {
        // A missing extra yields 0, which is passed to the query as is; an id that matches no
        // offer is caught by the null check in setOfferFromIntent.
        return getActivity().getIntent().getLongExtra("offerId", 0);
    }

    private void setValuesFromOffer() {
        // number and date
        nr.setText(String.valueOf(offer.getOfferNr()));
        date.setText(DateTimeFormatHelper.getDateTimeLong(offer.getDate()));
        // order
        Order order = DBOrder.querySingle(getActivity(), offer.getOrderId());
        // The linked order row may no longer exist; the number text is then left as the layout has
        // it, while setVisibility decides on the container from the id alone.
        if (order != null) {
            // The order label string, a space and the order number, e.g. order number 17 gives the
            // label followed by " 17".
            orderNr.setText(getString(R.string.nr) + " " + order.getOrderNr());
        }
        // customer
        String address = UtilsHelper.getAddress(
                "\n",
                offer.getCustomerName(),
                offer.getCustomerAddressAddition(),
                offer.getCustomerStreet(),
                offer.getCustomerZip(),
                offer.getCustomerCity(),
                offer.getCustomerCountry()
        );
        // The address is built from the customer fields stored on the offer itself, joined with
        // line breaks, whereas the note below comes from the current customer record.
        customerAddress.setText(address);
        Customer customer = DBCustomer.querySingle(getActivity(), offer.getCustomerId());
        // A customer row that no longer exists gives an empty note, which setVisibility then
        // hides.
        customerNote.setText(customer != null ? customer.getAdditionalText() : "");
        // delivery
        deliveryType.setText(offer.getDelivery());
        // Formatted cost followed by the offer's own currency code, separated by a space.
        deliveryCost.setText(
                FormatHelper.getFormattedPrice(offer.getDeliveryCost()) + " " + offer.getCurrency());
        // note
        note.setText(offer.getNote());
    }

    /**
     * Must run after setValuesFromOffer, because the note visibilities are decided from the texts
     * set there.
     */
    private void setVisibility() {
        // An order id of 0 or less means the offer has no linked order.
        orderContainer.setVisibility(offer.getOrderId() > 0 ? View.VISIBLE : View.GONE);
        customerNote.setVisibility(customerNote.getText().toString().isEmpty() ? View.GONE : View.VISIBLE);
        noteContainer.setVisibility(note.getText().toString().isEmpty() ? View.GONE : View.VISIBLE);
        Customer customer = DBCustomer.querySingle(getActivity(), offer.getCustomerId());
        // The customer button appears only while the customer row exists, so
        // launchCustomerEditActivity is reached only for a customer that is still stored.
        customerShow.setVisibility(customer != null ? View.VISIBLE : View.GONE);
    }

    private void setListeners() {
        // Each view gets its own listener instance; onClick tells the buttons apart by view id.
        showOfferPdf.setOnClickListener(new ImageViewClicked());
        printOfferPdf.setOnClickListener(new ImageViewClicked());
        mailOfferPdf.setOnClickListener(new ImageViewClicked());
        orderShow.setOnClickListener(new ImageViewClicked());
        customerShow.setOnClickListener(new ImageViewClicked());
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // A screen rebuilt from saved state has already carried out the intent's function.
        if (savedInstanceState != null) {
            return;
        }
        // Runs after onCreateView, so the image views already exist. If the offer was missing, no
        // listeners were set and the simulated clicks do nothing.
        Intent intent = getActivity().getIntent();
        // check whether the fragment should be opened with specific function like 'show'
        openWithFunction(intent.getBooleanExtra(OPEN_FOR_SHOW_OFFER, false), showOfferPdf);
        openWithFunction(intent.getBooleanExtra(OPEN_FOR_PRINT_OFFER, false), printOfferPdf);
        openWithFunction(intent.getBooleanExtra(OPEN_FOR_EMAIL_OFFER, false), mailOfferPdf);
    }

    private void openWithFunction(boolean openWithFunction, ImageView view) {
        if (openWithFunction) {
            // performClick calls the registered ImageViewClicked listener just as a tap would, so
            // it starts the same PDF task.
            view.performClick();
        }
    }

    private void launchOrderActivity() {
        Intent intent = new Intent(getActivity(), OrderFragmentActivity.class);
        // Passes the offer's linked order id under the "orderId" key.
        intent.putExtra("orderId", offer.getOrderId());
        startActivity(intent);
    }

    private void launchCustomerEditActivity() {
        Intent intent = new Intent(getActivity(), CustomerEditActivity.class);
        // Passes the offer's customer id under the "customerId" key.
        intent.putExtra("customerId", offer.getCustomerId());
        startActivity(intent);
    }

    private void showPdf() {
        if (isExternalStorageAvailable()) {
            // Each click starts a new task, and the offer is handed to it at this moment.
            new CreateOffer(offer, OfferAction.SHOW_OFFER).execute();
        } else {
            ToastHelper.showToastError(getActivity(), R.string.external_storage_is_needed_no_external_storage_found);
        }
    }

    private void printPdf() {
        if (isExternalStorageAvailable()) {
            new CreateOffer(offer, OfferAction.PRINT_OFFER).execute();
        } else {
            ToastHelper.showToastError(getActivity(), R.string.external_storage_is_needed_no_external_storage_found);
        }
    }

    private void mailPdf() {
        if (isExternalStorageAvailable()) {
            new CreateOffer(offer, OfferAction.MAIL_OFFER).execute();
        } else {
            ToastHelper.showToastError(getActivity(), R.string.external_storage_is_needed_no_external_storage_found);
        }
    }

    private boolean isExternalStorageAvailable() {
        // Delegates the storage check to FileHandler, using the activity as context.
        return FileHandler.isExternalStorageAvailable(getActivity());
    }

    private void launchOfferPdf() {
        // getFile looks the PDF up by name. If it is not found, nothing is opened and no message
        // is shown.
        File file = getFile();
        if (file != null) {
            IntentHelper.launchOpenFileIntent(getActivity(), Uri.fromFile(file));
        }
    }

    private void launchPrinter() {
        File file = getFile();
        if (file != null) {
            Printer.printPdfDocument(getActivity(), Uri.fromFile(file));
        }
    }

    private void launchMail() {
        File file = getFile();
        if (file != null) {
            // The recipient list holds just the customer's email, or an empty string when the
            // customer row is gone. Subject and body are taken from the settings.
            EmailHelper.send(getActivity(),
                    Arrays.asList(getCustomerMail()), // to (only to the customer)
                    Settings.getEmailSubjectTextOffer(getActivity()), // subject
                    Settings.getEmailTextOffer(getActivity()), // message
                    Uri.fromFile(file) // attachment (the pdf)
            );
        }
    }

    /**
     * Get the pdf file with the offer from the external storage.
     *
     * @return null when file doesn't exists otherwise the valid pdf file
     */
    private File getFile() {
        // The directory may be null, in which case null is returned. Otherwise the file is
        // expected under the name from getFileName, e.g. offer number 42 gives "42.pdf".
        File offersPdfDirectory = FileHandler.getOffersPdfDirectory(getActivity());
        if (offersPdfDirectory != null) {
            File file = new File(offersPdfDirectory, getFileName());
            if (file.exists()) {
                return file;
            }
        }
        return null;
    }

    private String getFileName() {
        // getFile depends on this name to find the written PDF: offer number 1005 gives
        // "1005.pdf".
        return offer.getOfferNr() + ".pdf";
    }

    /**
     * @return customers mail address or an empty string when the customer doesn't exist
     */
    private String getCustomerMail() {
        Customer customer = DBCustomer.querySingle(getActivity(), offer.getCustomerId());
        if (customer != null) {
            return customer.getEmail();
        } else {
            return "";
        }
    }

    /**
     * async task to create the offer pdf in the background thread
     */
    private class CreateOffer extends AsyncTask<Void, Void, Void> {

        /**
         * The task keeps its own reference to the offer it was created with; doInBackground writes
         * the PDF from this one.
         */
        private Offer offer;
        private OfferAction action;

        /**
         * The action chooses which launch step runs in onPostExecute once the PDF exists.
         */
        public CreateOffer(Offer offer, OfferAction action) {
            this.offer = offer;
            this.action = action;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // onPreExecute runs on the UI thread before doInBackground, so the overlay and the
            // wheel are visible before writing starts.
            grayOverlay.setVisibility(View.VISIBLE);
            loadingWheel.setVisibility(View.VISIBLE);
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Read at write time: the setting decides whether product pictures go into this PDF.
            boolean withProductImages = Settings.isOfferPdfProductPictures(getActivity());
            new OfferPdf(getActivity()).createPdf(offer, withProductImages);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // The screen was left while the PDF was written: there is nothing left to show it in.
            if (!isAdded()) {
                return;
            }
            grayOverlay.setVisibility(View.GONE);
            loadingWheel.setVisibility(View.GONE);
            // The switch covers all three OfferAction values, each opening the just-written file a
            // different way.
            switch (action) {
                case SHOW_OFFER:
                    launchOfferPdf();
                    break;
                case PRINT_OFFER:
                    launchPrinter();
                    break;
                case MAIL_OFFER:
                    launchMail();
                    break;
            }
        }
    }

    /**
     * click listener for the ImageViews
     */
    private class ImageViewClicked implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            // Ids are those bound in refViews; a view with any other id does nothing.
            switch (view.getId()) {
                case R.id.offer_data_imageviews_offer_pdf_show:
                    showPdf();
                    break;
                case R.id.offer_data_imageviews_offer_pdf_print:
                    printPdf();
                    break;
                case R.id.offer_data_imageviews_offer_pdf_mail:
                    mailPdf();
                    break;
                case R.id.offer_data_order_show:
                    launchOrderActivity();
                    break;
                case R.id.offer_data_customer_show:
                    launchCustomerEditActivity();
                    break;
            }
        }
    }

    /**
     * The three PDF tasks; the value picks the step that follows PDF creation.
     */
    private enum OfferAction {
        SHOW_OFFER,
        PRINT_OFFER,
        MAIL_OFFER
    }

    // GET

    /**
     * @return the offer from intent
     */
    public Offer getOffer() {
        // Null when the offer was not found. OfferFragmentActivity reads it for its menu actions.
        return offer;
    }
}
