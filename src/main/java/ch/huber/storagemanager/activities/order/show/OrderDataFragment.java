/*
 * Shows one order's stored data and turns it into an invoice PDF that can be opened, printed or
 * mailed. onCreateView loads the order named by the hosting activity's "orderId" extra, fills the
 * views and hides empty ones, and wires one shared click listener to the four image buttons. If no
 * order is found, the activity is finished and no listener is attached. Each invoice button
 * re-reads the order, then CreateInvoice writes the PDF off the main thread behind a gray overlay
 * and progress wheel, and hands the file to the viewer, printer or mail step named by
 * InvoiceAction. onActivityCreated, which runs after onCreateView, may press these buttons itself
 * when the starting intent asks for it.
 */
package ch.huber.storagemanager.activities.order.show;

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
import ch.huber.storagemanager.database.models.Customer;
import ch.huber.storagemanager.database.models.Order;
import ch.huber.storagemanager.filehandler.FileHandler;
import ch.huber.storagemanager.helper.formats.DateTimeFormatHelper;
import ch.huber.storagemanager.helper.formats.FormatHelper;
import ch.huber.storagemanager.helper.intents.EmailHelper;
import ch.huber.storagemanager.helper.intents.IntentHelper;
import ch.huber.storagemanager.helper.tables.DBCustomer;
import ch.huber.storagemanager.helper.tables.DBOrder;
import ch.huber.storagemanager.helper.toasts.ToastHelper;
import ch.huber.storagemanager.helper.utils.UtilsHelper;
import ch.huber.storagemanager.pdf.OrderInvoicePdf;
import ch.huber.storagemanager.printer.Printer;
import ch.huber.storagemanager.settings.Settings;

import java.io.File;
import java.util.Arrays;

public class OrderDataFragment extends Fragment {

    public final static String TAG = OrderDataFragment.class.getSimpleName();

    /**
     * Boolean extra names read in onActivityCreated; a true value makes the screen press the
     * matching invoice button once, on first creation only.
     */
    public final static String OPEN_FOR_SHOW_INVOICE = "open_for_show_invoice";
    public final static String OPEN_FOR_PRINT_INVOICE = "open_for_print_invoice";
    public final static String OPEN_FOR_EMAIL_INVOICE = "open_for_email_invoice";

    /**
     * Tells CreateInvoice which step to run once the PDF has been written.
     */
    private enum InvoiceAction {
        SHOW_INVOICE,
        PRINT_INVOICE,
        MAIL_INVOICE
    }

    /**
     * Loaded in setOrderFromIntent and replaced by a fresh database read before each invoice is
     * built, so getOrder returns whatever was read last; stays null when the id matches no order.
     */
    private Order order;

    private TextView nr;
    private TextView date;
    private ImageView customerShow;
    private TextView customerAddress;
    private TextView customerNote;
    private TextView deliveryType;
    private TextView deliveryCost;
    private LinearLayout noteContainer;
    private TextView note;
    private ImageView showOrderInvoice;
    private ImageView printOrderInvoice;
    private ImageView mailOrderInvoice;

    /**
     * Shown together with grayOverlay while CreateInvoice runs and hidden again in onPostExecute.
     */
    private ProgressBar loadingWheel;
    private View grayOverlay;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ScrollView v = (ScrollView) inflater.inflate(R.layout.activity_order_data, container, false);

        refViews(v);
        setOrderFromIntent();

        // When no order was found the activity is already finishing; the views stay empty and no
        // listener is attached, so the buttons do nothing.
        if(order != null) {
            setValuesFromOrder();
            setVisibility();
            setListeners();
        }

        return v;
    }

    private void refViews(View v) {
        showOrderInvoice = (ImageView) v.findViewById(R.id.order_data_imageviews_order_invoice_imageview);
        printOrderInvoice = (ImageView) v.findViewById(R.id.order_data_imageviews_order_invoice_print_imageview);
        mailOrderInvoice = (ImageView) v.findViewById(R.id.order_data_imageviews_order_invoice_mail_imageview);
        nr = (TextView) v.findViewById(R.id.order_data_number);
        date = (TextView) v.findViewById(R.id.order_data_date);
        customerShow = (ImageView) v.findViewById(R.id.order_data_customer_show);
        customerAddress = (TextView) v.findViewById(R.id.order_data_customer_address);
        customerNote = (TextView) v.findViewById(R.id.order_data_customer_note);
        deliveryType = (TextView) v.findViewById(R.id.order_data_delivery_type_textview);
        deliveryCost = (TextView) v.findViewById(R.id.order_data_delivery_cost_textview);
        noteContainer = (LinearLayout) v.findViewById(R.id.order_data_note_container);
        note = (TextView) v.findViewById(R.id.order_data_note);

        loadingWheel = (ProgressBar) v.findViewById(R.id.order_data_loadingwheel);
        grayOverlay = v.findViewById(R.id.order_data_gray_overlay);
    }

    private void setOrderFromIntent() {
        order = DBOrder.querySingle(getActivity(), getOrderIdFromIntent());
        if(order == null) {
            ToastHelper.showToastError(getActivity(), R.string.error_order_doesnt_exists);
            getActivity().finish();
        }
    }

    private long getOrderIdFromIntent() {
        // A missing extra yields 0, which is passed to querySingle unchanged; a null result then
        // ends the activity in setOrderFromIntent.
        return getActivity().getIntent().getLongExtra("orderId", 0);
    }

    private void setValuesFromOrder() {
        nr.setText(String.valueOf(order.getOrderNr()));
        date.setText(DateTimeFormatHelper.getDateTimeLong(order.getDate()));
        String customerAddressText = UtilsHelper.getAddress("\n",
                order.getCustomerName(),
                order.getCustomerAddressAddition(),
                order.getCustomerStreet(),
                order.getCustomerZip(),
                order.getCustomerCity(),
                order.getCustomerCountry());
        customerAddress.setText(customerAddressText);

        // The customer record may be absent (null), so the address is built from the fields kept
        // on the order itself and the note falls back to an empty string.
        Customer customer = DBCustomer.querySingle(getActivity(), order.getCustomerId());
        customerNote.setText(customer != null ? customer.getAdditionalText() : "");

        deliveryType.setText(order.getDelivery());
        deliveryCost.setText(FormatHelper.getFormattedPrice(order.getDeliveryCost()) + " " + order.getCurrency());
        note.setText(order.getNote());
    }

    private void setVisibility() {
        // Relies on setValuesFromOrder having filled these texts first; an empty customer note or
        // order note collapses its row.
        customerNote.setVisibility(customerNote.getText().toString().isEmpty() ? View.GONE : View.VISIBLE);
        noteContainer.setVisibility(note.getText().toString().isEmpty() ? View.GONE : View.VISIBLE);

        // Queried again rather than shared with setValuesFromOrder; the button that opens the
        // customer editor appears only when the record exists.
        Customer customer = DBCustomer.querySingle(getActivity(), order.getCustomerId());
        customerShow.setVisibility(customer != null ? View.VISIBLE : View.GONE);
    }

    private void setListeners() {
        showOrderInvoice.setOnClickListener(new ImageViewClicked());
        printOrderInvoice.setOnClickListener(new ImageViewClicked());
        mailOrderInvoice.setOnClickListener(new ImageViewClicked());
        customerShow.setOnClickListener(new ImageViewClicked());
    }

    /**
     * One listener class serves all four buttons and picks the action by the clicked view's id;
     * ids not listed fall through and do nothing.
     */
    private class ImageViewClicked implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            switch(v.getId()) {
                case R.id.order_data_customer_show:
                    launchCustomerEditActivity();
                    break;
                case R.id.order_data_imageviews_order_invoice_imageview:
                    showInvoice();
                    break;
                case R.id.order_data_imageviews_order_invoice_print_imageview:
                    printInvoice();
                    break;
                case R.id.order_data_imageviews_order_invoice_mail_imageview:
                    mailInvoice();
                    break;
            }
        }
    }

    /**
     * Builds the PDF in doInBackground on a worker thread; onPreExecute and onPostExecute run on
     * the main thread, so only they touch the views. It keeps its own order reference, so a later
     * reload of the fragment's field does not change this build.
     */
    private class CreateInvoice extends AsyncTask<Void, Void, Void> {

        private Order order;
        private InvoiceAction action;

        public CreateInvoice(Order order, InvoiceAction action) {
            this.order = order;
            this.action = action;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            grayOverlay.setVisibility(View.VISIBLE);
            loadingWheel.setVisibility(View.VISIBLE);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // The second argument comes from the settings and decides whether product pictures go
            // into the invoice.
            new OrderInvoicePdf(getActivity()).createPdf(order, Settings.isInvoiceProductPictures(getActivity()));
            return null;
        }

        @Override
        protected void onPostExecute(Void voids) {
            super.onPostExecute(voids);
            // The screen was left while the PDF was written: there is nothing left to show it in.
            if (!isAdded()) {
                return;
            }
            grayOverlay.setVisibility(View.GONE);
            loadingWheel.setVisibility(View.GONE);

            // Each launch method looks the file up by order number in the orders PDF directory and
            // does nothing when no such file exists there.
            switch(action) {
                case SHOW_INVOICE:
                    launchInvoice();
                    break;

                case PRINT_INVOICE:
                    launchPrinter();
                    break;

                case MAIL_INVOICE:
                    launchMail();
                    break;
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // A screen rebuilt from saved state has already carried out the intent's function.
        if (savedInstanceState != null) {
            return;
        }

        // Each flag is checked on its own, so an intent that sets several starts one CreateInvoice
        // per flag.
        Intent intent = getActivity().getIntent();
        boolean openForShowInvoice = intent.getBooleanExtra(OPEN_FOR_SHOW_INVOICE, false);
        boolean openForPrintInvoice = intent.getBooleanExtra(OPEN_FOR_PRINT_INVOICE, false);
        boolean openForEmailInvoice = intent.getBooleanExtra(OPEN_FOR_EMAIL_INVOICE, false);
        if(openForShowInvoice) {
            showOrderInvoice.performClick();
        }
        if(openForPrintInvoice) {
            printOrderInvoice.performClick();
        }
        if(openForEmailInvoice) {
            mailOrderInvoice.performClick();
        }
    }

    private void launchCustomerEditActivity() {
        Intent i = new Intent(getActivity(), CustomerEditActivity.class);
        i.putExtra("customerId", order.getCustomerId());
        startActivity(i);

    }

    private void showInvoice() {
        if(isExternalStorageAvailable()) {
            // Re-reads the order so the invoice reflects changes saved since the screen opened;
            // the fresh object also replaces the fragment's field, which getOrder then returns.
            order = DBOrder.querySingle(getActivity(), order.getId());
            new CreateInvoice(order, InvoiceAction.SHOW_INVOICE).execute();
        }
        else {
            ToastHelper.showToastError(getActivity(), R.string.external_storage_is_needed_no_external_storage_found);
        }
    }

    private void printInvoice() {
        if(isExternalStorageAvailable()) {
            order = DBOrder.querySingle(getActivity(), order.getId());
            new CreateInvoice(order, InvoiceAction.PRINT_INVOICE).execute();
        }
        else {
            ToastHelper.showToastError(getActivity(), R.string.external_storage_is_needed_no_external_storage_found);
        }
    }

    private void mailInvoice() {
        if(isExternalStorageAvailable()) {
            order = DBOrder.querySingle(getActivity(), order.getId());
            new CreateInvoice(order, InvoiceAction.MAIL_INVOICE).execute();
        }
        else {
            ToastHelper.showToastError(getActivity(), R.string.external_storage_is_needed_no_external_storage_found);
        }
    }

    private boolean isExternalStorageAvailable() {
        return FileHandler.isExternalStorageAvailable(getActivity());
    }

    private void launchInvoice() {
        // getFile returns null when the directory is unavailable or the file is absent; then
        // nothing is opened and no message is shown.
        File f = getFile();
        if(f != null) {
            IntentHelper.launchOpenFileIntent(getActivity(), Uri.fromFile(f));
        }
    }

    private void launchPrinter() {
        File f = getFile();
        if(f != null) {
            Printer.printPdfDocument(getActivity(), Uri.fromFile(f));
        }
    }

    private void launchMail() {
        File f = getFile();
        if(f != null) {
            // A missing customer gives a one-element recipient list holding an empty string.
            EmailHelper.send(getActivity(),
                    Arrays.asList(getCustomerMail()),
                    Settings.getEmailSubjectTextOrder(getActivity()),
                    Settings.getEmailTextOrder(getActivity()),
                    Uri.fromFile(f));
        }
    }

    /**
     * Builds directory/<orderNr>.pdf, e.g. order number 1042 gives 1042.pdf, and returns it only
     * if that file exists; null when the directory is unavailable or the file is absent.
     */
    private File getFile() {
        File directory = FileHandler.getOrdersPdfDirectory(getActivity());
        if(directory != null) {
            File file = new File(directory, getFileName());
            if(file.exists()) {
                return file;
            }
        }
        return null;
    }

    private String getFileName() {
        return order.getOrderNr() + ".pdf";
    }

    private String getCustomerMail() {
        Customer customer = DBCustomer.querySingle(getActivity(), order.getCustomerId());
        if(customer != null) {
            return customer.getEmail();
        }
        return "";
    }

    /**
     * Read by OrderFragmentActivity for archiving and completion; null when the order was not
     * found or the view has not been created yet.
     */
    public Order getOrder() {
        return order;
    }
}
