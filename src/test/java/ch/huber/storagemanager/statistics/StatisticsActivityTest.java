/*
 * Robolectric tests of the statistics screen, using native graphics so the screen can be rendered
 * and its PDFs checked. Before each test a shop is seeded and the activity started. A test selects
 * a statistic in the type spinner, picks the input it needs, taps a PDF button and reads the text
 * of the PDF written to the statistics directory. The checks cover computed values, text that a
 * filter must leave out, refusal when input is missing or the date range is inverted, and the
 * print and mail intents.
 */
package ch.huber.storagemanager.statistics;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.Spinner;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

import ch.huber.storagemanager.AppTestCase;
import ch.huber.storagemanager.R;
import ch.huber.storagemanager.activities.statistics.StatisticsActivity;
import ch.huber.storagemanager.filehandler.FileHandler;
import ch.huber.storagemanager.lists.ShopData;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StatisticsActivityTest extends AppTestCase {

    /**
     * Positions in the type spinner; select() works only while this order matches the spinner's
     * entries.
     */
    private static final int ALL_SALES = 0, SALES_OF_PRODUCT = 1, SALES_OF_CATEGORY = 2, SALES_OF_CUSTOMER = 3,
            ALL_PROCUREMENTS = 4, PROCUREMENTS_FROM_SUPPLIER = 5, BALANCE = 6, VALUE_OF_STOCK = 7;

    private ShopData shop;
    private StatisticsActivity activity;

    @Before
    public void shop() {
        // The shop is seeded before the activity is built, so the activity starts with the data
        // already present.
        shop = ShopData.create(context);
        activity = Robolectric.buildActivity(StatisticsActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void select(int statistic) {
        ((Spinner) activity.findViewById(R.id.statistics_types_spinner)).setSelection(statistic);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the given PDF button, waits for the PDF thread and returns the intent it started. */
    private Intent click(int button) throws Exception {
        activity.findViewById(button).performClick();
        ShopData.awaitPdf(activity.findViewById(R.id.statistics_gray_overlay));
        // Returns null when the click started nothing.
        return shadowOf(activity).getNextStartedActivity();
    }

    private File file(String name) {
        return new File(FileHandler.getStatisticsPdfDirectory(context), name);
    }

    /**
     * Checks each part on its own and prints the whole PDF text on failure, so a mismatch shows
     * what was actually written.
     */
    private static void assertContains(String text, String... parts) {
        for (String part : parts) {
            assertTrue("missing '" + part + "' in:\n" + text, text.contains(part));
        }
    }

    @Test
    public void valueOfStockIsStockTimesPriceSummed() throws Exception {
        select(VALUE_OF_STOCK);
        // Saves a screenshot of the screen with the value-of-stock statistic selected.
        writePng(activity, "statistics-screen");
        Intent intent = click(R.id.statistics_open_pdf_imageview);

        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertTrue(intent.getData().getPath().endsWith("/pdf/statistics/valueofstockstatistic.pdf"));
        // 12 hammers at 4.50 and 4 brushes at 2.00; the archived saw has no stock
        String text = ShopData.pdfText(file("valueofstockstatistic.pdf"));
        // 12 × 4.50 = 54.00 and 4 × 2.00 = 8.00, for a total of 62.00 over 16 pieces; 16.50 is the
        // sum of the two unit prices.
        assertContains(text, "Hammer 4001 4.50 12.00 pcs 54.00", "Brush 4002 2.00 4.00 pcs 8.00", "Total 16.50 16 62.00");

        ((CheckBox) activity.findViewById(R.id.statistics_valueofstock_saleprice_checkbox)).setChecked(true);
        // Ticking the sale price box rewrites the same file at sale prices: 118.80 for the 12
        // hammers plus 20.00 for the 4 brushes gives 138.80.
        click(R.id.statistics_open_pdf_imageview);
        // 12 at 9.90 and 4 at 5.00
        assertContains(ShopData.pdfText(file("valueofstockstatistic.pdf")), "Sale price", "118.80", "Total 34.90 16 138.80");
    }

    @Test
    public void eachOtherStatisticMakesItsPdf() throws Exception {
        // Rows hold the spinner position, the PDF file name, texts that must appear, and one text
        // that must not appear because the statistic filters it out. For the balance, 39.70 −
        // 65.00 gives −25.30.
        Object[][] statistics = {
                {ALL_SALES, "salesofallstatistic.pdf", new String[]{"Anna AG", "29.70 CHF", "Bruno GmbH", "10.00 CHF",
                        "Total 39.70 CHF"}, "Acme"},
                {SALES_OF_PRODUCT, "salesofproductstatistic.pdf", new String[]{"Hammer", "Anna AG", "3.00 pcs 29.70 CHF",
                        "Total 3.00 29.70 CHF"}, "Bruno"},
                {SALES_OF_CATEGORY, "salesofproductcategorystatistic.pdf", new String[]{"Paint", "Bruno GmbH", "Brush, 4002",
                        "Total 2.00 10.00 CHF"}, "Hammer"},
                {SALES_OF_CUSTOMER, "salesofcustomerstatistic.pdf", new String[]{"Anna AG", "Total 29.70 CHF"}, "10.00"},
                {ALL_PROCUREMENTS, "procurementfromallstatistic.pdf", new String[]{"Acme Tools", "45.00 CHF", "Bolt Paints",
                        "20.00 CHF", "Total 65.00 CHF"}, "Anna"},
                {PROCUREMENTS_FROM_SUPPLIER, "procurementfromsupplierstatistic.pdf", new String[]{"Acme Tools", "Total 45.00 CHF"}, "20.00"},
                // 39.70 sold, 65.00 bought
                {BALANCE, "balancestatistic.pdf", new String[]{"2 Orders 39.70 CHF", "2 Purchase orders 65.00 CHF", "-25.30 CHF"}, "Acme"},
        };
        for (Object[] statistic : statistics) {
            select((Integer) statistic[0]);
            // Statistics tied to one product, category, customer or supplier need that item picked
            // through ShopData.pick, which supplies its id under the given extra key. The other
            // statistics run on their default inputs.
            switch ((Integer) statistic[0]) {
                case SALES_OF_PRODUCT:
                    ShopData.pick(activity, activity.findViewById(R.id.statistics_salesofproduct_product_edittext), "productId", shop.hammer.getId());
                    break;
                case SALES_OF_CATEGORY:
                    ShopData.pick(activity, activity.findViewById(R.id.statistics_salesofproductcategory_category_edittext), "productcategoryId", shop.paint.getId());
                    break;
                case SALES_OF_CUSTOMER:
                    ShopData.pick(activity, activity.findViewById(R.id.statistics_salesofcustomer_customer_edittext), "customerId", shop.anna.getId());
                    break;
                case PROCUREMENTS_FROM_SUPPLIER:
                    ShopData.pick(activity, activity.findViewById(R.id.statistics_procurementsfromsupplier_supplier_edittext), "supplierId", shop.acme.getId());
                    break;
            }
            Intent intent = click(R.id.statistics_open_pdf_imageview);
            assertTrue(intent.getData().getPath().endsWith((String) statistic[1]));
            String text = ShopData.pdfText(file((String) statistic[1]));
            assertContains(text, (String[]) statistic[2]);
            // The last column proves the filtering; for example, sales of one customer must not
            // show the other customer's 10.00.
            assertFalse(statistic[1] + " shows " + statistic[3], text.contains((String) statistic[3]));
        }
    }

    @Test
    public void statisticWithoutItsInputIsRefused() throws Exception {
        Object[][] statistics = {
                {SALES_OF_PRODUCT, R.string.no_product_with_the_given_ean_code_exists, "salesofproductstatistic.pdf"},
                {SALES_OF_CATEGORY, R.string.no_productcategory_with_the_given_name_found, "salesofproductcategorystatistic.pdf"},
                {SALES_OF_CUSTOMER, R.string.customer_with_the_given_number_doesnt_exists, "salesofcustomerstatistic.pdf"},
                {PROCUREMENTS_FROM_SUPPLIER, R.string.supplier_with_the_given_number_doesnt_exists, "procurementfromsupplierstatistic.pdf"},
        };
        // With nothing picked, each of these four statistics shows its not-found message in a
        // dialog, starts no activity and writes no file.
        for (Object[] statistic : statistics) {
            select((Integer) statistic[0]);
            activity.findViewById(R.id.statistics_open_pdf_imageview).performClick();
            assertContains(ShopData.latestDialogText(), context.getString((Integer) statistic[1]));
            assertNull(shadowOf(activity).getNextStartedActivity());
            assertFalse(file((String) statistic[2]).exists());
        }

        select(BALANCE);
        // A to-date 400 days back falls before the from-date, which is refused with its own
        // message and no file.
        ShopData.pickDate(activity.findViewById(R.id.statistics_date_to_edittext), System.currentTimeMillis() - 400 * ShopData.DAY);
        activity.findViewById(R.id.statistics_open_pdf_imageview).performClick();
        assertContains(ShopData.latestDialogText(), context.getString(R.string.from_date_cannot_be_bigger_than_to_date));
        assertFalse(file("balancestatistic.pdf").exists());
    }

    @Test
    public void statisticIsPrintedAndMailedWithThePdf() throws Exception {
        select(ALL_PROCUREMENTS);
        // A package with the name the print button targets is installed, so the print intent is
        // expected to be a view intent for that package with the PDF as its data.
        PackageInfo printerShare = new PackageInfo();
        printerShare.packageName = "com.dynamixsoftware.printershare";
        shadowOf(context.getPackageManager()).installPackage(printerShare);
        Intent print = click(R.id.statistics_print_pdf_imageview);
        assertEquals(Intent.ACTION_VIEW, print.getAction());
        assertEquals("com.dynamixsoftware.printershare", print.getPackage());
        assertTrue(print.getData().getPath().endsWith("/pdf/statistics/procurementfromallstatistic.pdf"));

        // Mailing goes through a chooser. The send intent wrapped inside it carries the same PDF
        // as its stream extra.
        Intent chooser = click(R.id.statistics_mail_pdf_imageview);
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        Uri attachment = mail.getParcelableExtra(Intent.EXTRA_STREAM);
        assertTrue(attachment.getPath().endsWith("/pdf/statistics/procurementfromallstatistic.pdf"));
    }
}
