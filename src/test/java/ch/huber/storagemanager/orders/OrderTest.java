package ch.huber.storagemanager.orders;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.view.Window;
import android.widget.EditText;
import android.widget.ListView;

import androidx.viewpager.widget.ViewPager;

import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.List;

import ch.huber.storagemanager.R;
import ch.huber.storagemanager.activities.order.edit.NewOrderFragmentActivity;
import ch.huber.storagemanager.activities.order.list.OrderListActivity;
import ch.huber.storagemanager.activities.order.show.OrderFragmentActivity;
import ch.huber.storagemanager.database.models.Order;
import ch.huber.storagemanager.database.models.Transaction;
import ch.huber.storagemanager.filehandler.FileHandler;
import ch.huber.storagemanager.helper.tables.DBOrder;
import ch.huber.storagemanager.helper.tables.DBTransaction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Orders as a user runs them: the list's add button, the new order form with a customer and two
 * products, saving (which books the stock out), the order screen with a return booking and the
 * invoice PDF shown, printed and mailed.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OrderTest extends OrderTestCase {

    @Test
    public void createFinishReturnAndInvoice() throws Exception {
        // The list's add button opens the new order form.
        OrderListActivity list = Robolectric.buildActivity(OrderListActivity.class).setup().get();
        list.findViewById(R.id.order_list_add).performClick();
        NewOrderFragmentActivity form = Robolectric.buildActivity(NewOrderFragmentActivity.class,
                shadowOf(list).getNextStartedActivity()).setup().get();
        idle();

        // Customer by number, then two products by EAN with the customer's 10 % discount.
        setText(form, R.id.new_order_data_customer_nr, "1");
        assertEquals("Muster AG", text(form, R.id.new_order_data_customer_name));
        assertEquals("10.00", text(addProduct(form, "1111", "3"), R.id.new_order_add_product_discount));
        addProduct(form, "2222", "2");
        // 3 x 10 - 10 % = 27, 2 x 20.50 - 10 % = 36.90
        assertEquals("63.90 CHF", text(form, R.id.new_order_product_totals_total));
        assertEquals(2, ((ListView) form.findViewById(R.id.new_order_product_list)).getCount());

        // Saving books the stock out and shows the finish dialog.
        shadowOf(form).clickMenuItem(R.id.new_order_optionsmenu_save);
        idle();
        Order order = DBOrder.querySingle(context, "order_number=?", new String[]{"1"}, null);
        assertEquals(63.9f, order.getTotal(), 0.001f);
        assertEquals(customer.getId(), order.getCustomerId());
        assertEquals(7f, stock(widget), 0f);
        assertEquals(8f, stock(gadget), 0f);
        List<Transaction> booked = DBTransaction.query(context, "order_nr=? AND type=2",
                new String[]{String.valueOf(order.getId())}, null);
        assertEquals(2, booked.size());

        // The finish dialog's mail button opens the order, which mails the invoice to the customer.
        Dialog finish = ShadowDialog.getLatestDialog();
        finish.findViewById(R.id.dialog_order_finish_email_imageview).performClick();
        Intent showIntent = shadowOf(form).getNextStartedActivity();
        assertEquals(order.getId(), showIntent.getLongExtra("orderId", 0));
        OrderFragmentActivity show = Robolectric.buildActivity(OrderFragmentActivity.class, showIntent)
                .setup().visible().get();
        Intent chooser = started(show);
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("einkauf@muster.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        Uri attached = mail.getParcelableExtra(Intent.EXTRA_STREAM);
        assertTrue(attached.getPath().endsWith("/1.pdf"));
        assertEquals("Muster AG\nBahnhofstrasse 1\n8000 Zürich", text(show, R.id.order_data_customer_address));
        ListView positions = show.findViewById(R.id.order_product_list);
        assertEquals(2, positions.getCount());

        // Book a return of 1 widget: the stock rises, the total follows (2 x 10 - 10 % = 18).
        positions.performItemClick(positions.getChildAt(0), 0, positions.getItemIdAtPosition(0));
        show.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, new RoboMenuItem(R.id.order_product_list_contextmenu_book_returns));
        Dialog returns = ShadowDialog.getLatestDialog();
        ((EditText) returns.findViewById(R.id.dialog_book_quantity_quantity)).setText("1");
        returns.findViewById(R.id.dialog_book_quantity_save).performClick();
        idle();
        assertEquals(8f, stock(widget), 0f);
        assertEquals(54.9f, DBOrder.querySingle(context, order.getId()).getTotal(), 0.001f);
        assertEquals("54.90 CHF", text(show, R.id.order_products_totals_total));
        ((ViewPager) show.findViewById(R.id.order_fragment_pager)).setCurrentItem(1, false);
        idle();
        writePng(show, "order-products");

        // The invoice PDF, shown and printed (PrintHand installed), follows the return.
        File pdf = new File(FileHandler.getOrdersPdfDirectory(context), "1.pdf");
        Intent view = invoice(show, R.id.order_data_imageviews_order_invoice_imageview);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        assertTrue(view.getData().getPath().endsWith("/1.pdf"));
        String text = PdfTextExtractor.getTextFromPage(new PdfReader(pdf.getAbsolutePath()), 1);
        assertTrue(text, text.contains("Muster AG") && text.contains("Widget") && text.contains("Gadget") && text.contains("54.90"));

        PackageInfo printHand = new PackageInfo();
        printHand.packageName = "com.dynamixsoftware.printhand.premium";
        shadowOf(context.getPackageManager()).installPackage(printHand);
        Intent print = invoice(show, R.id.order_data_imageviews_order_invoice_print_imageview);
        assertEquals("com.dynamixsoftware.printhand.premium", print.getPackage());
        assertEquals(view.getData(), print.getData());
        assertEquals(attached, view.getData());
    }

    /**
     * Clicks an invoice button, waits for the PDF task and returns the intent it starts.
     */
    private Intent invoice(Activity show, int button) throws InterruptedException {
        shadowOf(show).clearNextStartedActivities();
        show.findViewById(button).performClick();
        return started(show);
    }

    /**
     * Waits for the PDF task and returns the intent it starts.
     */
    private Intent started(Activity show) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            idle();
            Intent started = shadowOf(show).getNextStartedActivity();
            if (started != null) return started;
            Thread.sleep(50);
        }
        throw new AssertionError("no intent started");
    }
}
