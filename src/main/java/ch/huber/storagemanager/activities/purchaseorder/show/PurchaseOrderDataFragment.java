/*
 * Shows one purchase order, chosen by the "purchaseOrderId" extra of the host activity's intent,
 * and offers to view, print or mail its PDF. The order is loaded once in onCreateView into the
 * purchaseOrder field, which every later step reads and the host activity reads through
 * getPurchaseOrder. Each PDF action first checks external storage, then runs CreateInvoice, which
 * writes the PDF in the background behind a gray overlay and loading wheel. When it finishes, the
 * file named after the order number is looked up and its Uri goes to the file viewer, the printer
 * or the email helper. On first creation, boolean intent extras can start these actions by
 * simulating clicks.
 */
package ch.huber.storagemanager.activities.purchaseorder.show;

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
import ch.huber.storagemanager.activities.suppliers.edit.SupplierEditActivity;
import ch.huber.storagemanager.database.models.PurchaseOrder;
import ch.huber.storagemanager.database.models.Supplier;
import ch.huber.storagemanager.filehandler.FileHandler;
import ch.huber.storagemanager.helper.formats.DateTimeFormatHelper;
import ch.huber.storagemanager.helper.formats.FormatHelper;
import ch.huber.storagemanager.helper.intents.EmailHelper;
import ch.huber.storagemanager.helper.intents.IntentHelper;
import ch.huber.storagemanager.helper.tables.DBPurchaseOrder;
import ch.huber.storagemanager.helper.tables.DBSupplier;
import ch.huber.storagemanager.helper.toasts.ToastHelper;
import ch.huber.storagemanager.helper.utils.UtilsHelper;
import ch.huber.storagemanager.pdf.PurchaseOrderPdf;
import ch.huber.storagemanager.printer.Printer;
import ch.huber.storagemanager.settings.Settings;

import java.io.File;
import java.util.Arrays;

public class PurchaseOrderDataFragment extends Fragment {
    public static final String TAG = PurchaseOrderDataFragment.class.getSimpleName();

    private ProgressBar loadingWheel;
    private View grayOverlay;

    private ImageView showPurchaseOrderInvoice;
    private ImageView printPurchaseOrderInvoice;
    private ImageView mailPurchaseOrderInvoice;
    private TextView nr;
    private TextView date;
    private ImageView supplierShow;
    private TextView supplierAddress;
    private TextView supplierNote;
    private TextView deliveryType;
    private TextView deliveryCost;
    private LinearLayout noteContainer;
    private TextView note;

    /**
     * Stays null when no order matches the intent's id; the view setup and click listeners are
     * then skipped.
     */
    private PurchaseOrder purchaseOrder;

    /**
     * Keys of boolean intent extras read in onActivityCreated; when several are true, show, print
     * and mail are all triggered, in that order.
     */
    public static final String OPEN_FOR_SHOW_INVOICE = "open_for_show_invoice";
    public static final String OPEN_FOR_PRINT_INVOICE = "open_for_print_invoice";
    public static final String OPEN_FOR_EMAIL_INVOICE = "open_for_email_invoice";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        ScrollView v = (ScrollView) inflater.inflate(R.layout.activity_purchaseorder_data, container, false);

        refViews(v);
        // When the order is missing the activity is only asked to finish, so a view is still
        // returned, just left unfilled and without listeners.
        setPurchaseOrderFromIntent();
        if (purchaseOrder != null) {
            setValuesFromPurchaseOrder();
            setVisibility();
            setListeners();
        }
        return v;
    }

    private void refViews(View v) {
        showPurchaseOrderInvoice = (ImageView) v.findViewById(R.id.purchaseorder_data_imageviews_purchaseorder_invoice_imageview);
        printPurchaseOrderInvoice = (ImageView) v.findViewById(R.id.purchaseorder_data_imageviews_purchaseorder_invoice_print_imageview);
        mailPurchaseOrderInvoice = (ImageView) v.findViewById(R.id.purchaseorder_data_imageviews_purchaseorder_invoice_mail_imageview);
        nr = (TextView) v.findViewById(R.id.purchaseorder_data_number);
        date = (TextView) v.findViewById(R.id.purchaseorder_data_date);
        supplierShow = (ImageView) v.findViewById(R.id.purchaseorder_data_supplier_show);
        supplierAddress = (TextView) v.findViewById(R.id.purchaseorder_data_supplier_address);
        supplierNote = (TextView) v.findViewById(R.id.purchaseorder_data_supplier_note);

        deliveryType = (TextView) v.findViewById(R.id.purchaseorder_data_delivery_type);
        deliveryCost = (TextView) v.findViewById(R.id.purchaseorder_data_delivery_cost);


        noteContainer = (LinearLayout) v.findViewById(R.id.purchaseorder_data_note_container);
        note = (TextView) v.findViewById(R.id.purchaseorder_data_note);

        loadingWheel = (ProgressBar) v.findViewById(R.id.purchaseorder_data_loadingwheel);
        grayOverlay = v.findViewById(R.id.purchaseorder_data_gray_overlay);
    }

    private void setPurchaseOrderFromIntent() {
        purchaseOrder = DBPurchaseOrder.querySingle(getActivity(), getPurchaseOrderIdFromIntent());
        if (purchaseOrder == null) {
            ToastHelper.showToastError(getActivity(), R.string.error_purchase_order_doesnt_exists);
            getActivity().finish();
        }
    }

    /**
     * A missing extra yields id 0, which is passed to the query unchanged.
     */
    private long getPurchaseOrderIdFromIntent() {
        return getActivity().getIntent()
                .getLongExtra("purchaseOrderId", 0);
    }

    private void setValuesFromPurchaseOrder() {
        nr.setText(String.valueOf(purchaseOrder.getPurchaseorderNr()));

        date.setText(DateTimeFormatHelper.getDateTimeLong(purchaseOrder.getDate()));

        // Joins the address parts with line breaks, so each part gets its own line.
        String supplierAddressText = UtilsHelper.getAddress("\n", purchaseOrder.getSupplierName(), purchaseOrder.getSupplierAddressAddition(), purchaseOrder.getSupplierStreet(), purchaseOrder.getSupplierZip(), purchaseOrder.getSupplierCity(), purchaseOrder.getSupplierCountry());
        supplierAddress.setText(supplierAddressText);

        // The supplier may no longer exist; the note is then left empty and later hidden.
        Supplier supplier = DBSupplier.querySingle(getActivity(), purchaseOrder.getSupplierId());
        supplierNote.setText(supplier != null ? supplier.getAdditionalText() : "");

        deliveryType.setText(purchaseOrder.getDelivery());
        // The formatted cost is followed by a space and the order's currency.
        deliveryCost.setText(FormatHelper.getFormattedPrice(purchaseOrder.getDeliveryCost()) + " " + purchaseOrder.getCurrency());
        note.setText(purchaseOrder.getNote());
    }

    private void setVisibility() {
        // Visibility is decided from the text set in setValuesFromPurchaseOrder, so that method
        // has to run first.
        supplierNote.setVisibility(supplierNote.getText().toString().isEmpty() ? View.GONE : View.VISIBLE);
        noteContainer.setVisibility(note.getText().toString().isEmpty() ? View.GONE : View.VISIBLE);

        // Hiding the button when the supplier is gone means launchSupplierEditActivity can only be
        // reached for a supplier that exists.
        Supplier supplier = DBSupplier.querySingle(getActivity(), purchaseOrder.getSupplierId());
        supplierShow.setVisibility(supplier != null ? View.VISIBLE : View.GONE);
    }

    private void setListeners() {
        // All four views share one listener class that picks the action by view id.
        showPurchaseOrderInvoice.setOnClickListener(new ImageViewClicked());
        printPurchaseOrderInvoice.setOnClickListener(new ImageViewClicked());
        mailPurchaseOrderInvoice.setOnClickListener(new ImageViewClicked());
        supplierShow.setOnClickListener(new ImageViewClicked());
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // A screen rebuilt from saved state has already carried out the intent's function.
        if (savedInstanceState != null) {
            return;
        }

        // This runs after onCreateView, so the views exist. If the order was not found, no
        // listeners were set and performClick has nothing to call.
        Intent intent = getActivity().getIntent();
        if (intent.getBooleanExtra(OPEN_FOR_SHOW_INVOICE, false)) {
            showPurchaseOrderInvoice.performClick();
        }
        if (intent.getBooleanExtra(OPEN_FOR_PRINT_INVOICE, false)) {
            printPurchaseOrderInvoice.performClick();
        }
        if (intent.getBooleanExtra(OPEN_FOR_EMAIL_INVOICE, false)) {
            mailPurchaseOrderInvoice.performClick();
        }
    }

    private class ImageViewClicked implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Ids other than the four listed are ignored.
            switch (v.getId()) {
                case R.id.purchaseorder_data_supplier_show:
                    launchSupplierEditActivity();
                    break;
                case R.id.purchaseorder_data_imageviews_purchaseorder_invoice_imageview:
                    showPdf();
                    break;
                case R.id.purchaseorder_data_imageviews_purchaseorder_invoice_print_imageview:
                    printPdf();
                    break;
                case R.id.purchaseorder_data_imageviews_purchaseorder_invoice_mail_imageview:
                    mailPdf();
                    break;
            }
        }
    }

    private void launchSupplierEditActivity() {
        Intent intent = new Intent(getActivity(), SupplierEditActivity.class);
        // The supplier editor receives the id under the "supplierId" extra.
        intent.putExtra("supplierId", purchaseOrder.getSupplierId());
        startActivity(intent);
    }

    private enum InvoiceAction {
        SHOW_INVOICE,
        PRINT_INVOICE,
        MAIL_INVOICE;
    }

    /**
     * Creates the PDF for one order off the UI thread. onPreExecute and onPostExecute run on the
     * UI thread, so they can show and hide the overlay around doInBackground. The action chosen at
     * construction decides what happens with the file afterwards.
     */
    private class CreateInvoice extends AsyncTask<Void, Void, Void> {
        private PurchaseOrder purchaseOrder;
        private InvoiceAction action;

        public CreateInvoice(PurchaseOrder purchaseOrder, InvoiceAction action) {
            this.purchaseOrder = purchaseOrder;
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
            // The settings decide whether product pictures go into the PDF.
            new PurchaseOrderPdf(getActivity()).createPdf(purchaseOrder, Settings.isPurchaseorderProductPictures(getActivity()));
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // The screen was left while the PDF was written: there is nothing left to show it in.
            if (!isAdded()) {
                return;
            }
            // The overlay is removed before handing off, so the screen is usable again when the
            // user comes back.
            grayOverlay.setVisibility(View.GONE);
            loadingWheel.setVisibility(View.GONE);
            switch (action) {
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

    private void showPdf() {
        // Without external storage no task is started and only an error toast is shown; printPdf
        // and mailPdf follow the same pattern.
        if (isExternalStorageAvailable()) {
            new CreateInvoice(purchaseOrder, InvoiceAction.SHOW_INVOICE).execute();
        } else {
            ToastHelper.showToastError(getActivity(), R.string.external_storage_is_needed_no_external_storage_found);
        }
    }

    private void printPdf() {
        if (isExternalStorageAvailable()) {
            new CreateInvoice(purchaseOrder, InvoiceAction.PRINT_INVOICE).execute();
        } else {
            ToastHelper.showToastError(getActivity(), R.string.external_storage_is_needed_no_external_storage_found);
        }
    }

    private void mailPdf() {
        if (isExternalStorageAvailable()) {
            new CreateInvoice(purchaseOrder, InvoiceAction.MAIL_INVOICE).execute();
        } else {
            ToastHelper.showToastError(getActivity(), R.string.external_storage_is_needed_no_external_storage_found);
        }
    }

    private boolean isExternalStorageAvailable() {
        return FileHandler.isExternalStorageAvailable(getActivity());
    }

    private void launchInvoice() {
        // getFile returns null when the directory or the PDF is missing, and then nothing is
        // opened and no message is shown.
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
            // The recipient list holds exactly one address, which is empty when the supplier no
            // longer exists.
            EmailHelper.send(getActivity(), Arrays.asList(getSupplierMail()), Settings.getEmailSubjectTextPurchaseOrder(getActivity()), Settings.getEmailTextPurchaseOrder(getActivity()), Uri.fromFile(file));
        }
    }

    /**
     * Returns the PDF only if it already exists on disk. For example, order number 1042 maps to
     * "1042.pdf" inside the purchase orders PDF directory, so a PDF written under another name is
     * not found.
     */
    private File getFile() {
        File dir = FileHandler.getPurchaseOrdersPdfDirectory(getActivity());
        if (dir != null) {
            File file = new File(dir, getFileName());
            if (file.exists()) {
                return file;
            }
        }
        return null;
    }

    private String getFileName() {
        return purchaseOrder.getPurchaseorderNr() + ".pdf";
    }

    /**
     * Yields an empty string rather than null when the supplier is missing.
     */
    private String getSupplierMail() {
        Supplier supplier =  DBSupplier.querySingle(getActivity(), purchaseOrder.getSupplierId());
        if (supplier != null) {
            return supplier.getEmail();
        } else {
            return "";
        }
    }

    /**
     * Returns null when no order matched the intent's id, which the host activity checks before
     * deleting or archiving.
     */
    public PurchaseOrder getPurchaseOrder() {
        return purchaseOrder;
    }
}
