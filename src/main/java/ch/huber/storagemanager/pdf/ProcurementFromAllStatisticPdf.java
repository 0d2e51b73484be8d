/*
 * Writes a landscape A4 PDF report of all purchase orders dated within an inclusive range, with a
 * summed total at the end. createPdf drives the whole run: it queries the orders, binds a
 * PdfWriter to a fixed file in the statistics directory, then adds a header table with title and
 * generation time, the date range, a rule and the data table. getData walks the order cursor once,
 * and for each order looks up its supplier and runs a second query over its products to decide the
 * booked flag. Fonts and metadata come from the Pdf base class.
 */
package ch.huber.storagemanager.pdf;

import android.content.Context;
import android.database.Cursor;

import ch.huber.storagemanager.R;
import ch.huber.storagemanager.database.models.PurchaseOrder;
import ch.huber.storagemanager.database.models.PurchaseOrderProduct;
import ch.huber.storagemanager.database.models.Supplier;
import ch.huber.storagemanager.filehandler.FileHandler;
import ch.huber.storagemanager.helper.formats.DateTimeFormatHelper;
import ch.huber.storagemanager.helper.formats.FormatHelper;
import ch.huber.storagemanager.helper.tables.DBSupplier;
import ch.huber.storagemanager.provider.PurchaseorderProvider;
import ch.huber.storagemanager.provider.PurchaseorderproductProvider;
import ch.huber.storagemanager.settings.Settings;

import com.itextpdf.text.BaseColor;
import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Element;
import com.itextpdf.text.PageSize;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;
import com.itextpdf.text.pdf.draw.LineSeparator;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class ProcurementFromAllStatisticPdf extends Pdf {

    /**
     * Kept for string resources, the content resolver, the output directory and the currency
     * setting used throughout the build.
     */
    private Context context;

    // Constructor
    public ProcurementFromAllStatisticPdf(Context context) {
        super(context);
        this.context = context;
    }

    /**
     * The writer must be attached before document.open, and every element is added in page order,
     * so reordering these calls changes the layout. If adding fails with a DocumentException or
     * IOException the remaining elements are skipped, yet the cursor is still closed and the
     * document still closed.
     */
    public void createPdf(long dateStart, long dateEnd) {
        Cursor purchaseorderCursor = getPurchaseorders(dateStart, dateEnd);

        Document document = getDocument();
        try {
            setPdfWriter(document);
            addMetaData(document,
                    context.getString(R.string.all_procurements));
            document.open();
            document.add(getHeader());
            document.add(new Paragraph(" "));
            document.add(getDateRange(dateStart, dateEnd));
            document.add(new Paragraph(" "));
            document.add(getHorizontalLine());
            document.add(new Paragraph(" "));
            document.add(getDataTable(purchaseorderCursor));
        } catch (DocumentException e) {

        } catch (IOException e) {

        } finally {
            // Closed here because getData only moves the cursor and never releases it.
            purchaseorderCursor.close();
        }
        // Closing the document finishes the pages and writes them through the attached writer into
        // the file.
        document.close();
    }

    /**
     * Both bounds are inclusive and are concatenated as plain numbers, e.g. 1000 and 2000 give the
     * selection date>=1000 AND date<=2000; rows come back oldest first so the table reads
     * chronologically.
     */
    private Cursor getPurchaseorders(long dateStart, long dateEnd) {
        return context.getContentResolver().query(
                PurchaseorderProvider.CONTENT_URI, null,
                "date>=" + dateStart + " AND "
                        + "date<=" + dateEnd, null,
                "date ASC");
    }

    private Document getDocument() {
        // Rotating A4 gives landscape pages, which leaves room for the wide supplier column.
        return new Document(PageSize.A4.rotate());
    }

    /**
     * The returned writer is not kept: getInstance registers it on the document, so content added
     * later is written to the file. The file name is fixed, so each run replaces the previous
     * report.
     */
    private PdfWriter setPdfWriter(Document document)
            throws FileNotFoundException, DocumentException {
        return PdfWriter.getInstance(
                document,
                new FileOutputStream(new File(FileHandler
                        .getStatisticsPdfDirectory(context),
                        "procurementfromallstatistic.pdf")));
    }

    private PdfPTable getHeader() throws DocumentException, IOException {
        PdfPTable table = new PdfPTable(2);
        // Relative widths 4:1 give the title 80% of the page width and the generation time the
        // remaining 20%.
        table.setWidths(new float[] { 4, 1 });
        table.setWidthPercentage(100);
        PdfPCell titleCell = getHeaderCell();
        PdfPCell dateCell = getHeaderCell();
        titleCell
                .addElement(new Paragraph(
                        context.getString(R.string.all_procurements),
                        getFontBold(getFontSizeTitle())));
        dateCell.addElement(getDate());
        table.addCell(titleCell);
        table.addCell(dateCell);
        return table;
    }

    private PdfPCell getHeaderCell() {
        PdfPCell cell = new PdfPCell();
        cell.setBorder(Rectangle.NO_BORDER);
        return cell;
    }

    /**
     * Stamps the moment the report is generated, not a date from the data, right-aligned in the
     * narrow header column.
     */
    private Paragraph getDate() throws IOException, DocumentException {
        Paragraph paragraph = new Paragraph(
                DateTimeFormatHelper.getDateTimeLong(System
                        .currentTimeMillis()), getFontNormal());
        paragraph.setAlignment(Element.ALIGN_RIGHT);
        return paragraph;
    }

    private Paragraph getDateRange(long dateStart, long dateEnd)
            throws IOException, DocumentException {
        // The bounds go through getDate, while the order rows in getData use getDateTimeLong.
        return new Paragraph(context.getString(R.string.date) + ": "
                + DateTimeFormatHelper.getDate(dateStart) + " - "
                + DateTimeFormatHelper.getDate(dateEnd), getFontNormal());
    }

    private PdfPTable getDataTable(Cursor purchaseorderCursor)
            throws DocumentException, IOException {
        PdfPTable dataTable = new PdfPTable(5);
        // The five relative widths sum to 7, so the supplier column gets 3/7 of the width and each
        // other column 1/7.
        dataTable.setWidths(new float[] { 1, 1, 3, 1, 1 });
        dataTable.setWidthPercentage(100);
        // The header cells must be added before getData, since a PdfPTable fills its cells left to
        // right and row by row.
        return getData(getDataHeaders(dataTable), purchaseorderCursor);
    }

    private PdfPTable getDataHeaders(PdfPTable dataTable)
            throws IOException, DocumentException {
        dataTable.addCell(getDataHeaderCell(
                context.getString(R.string.date), Element.ALIGN_LEFT));
        dataTable.addCell(getDataHeaderCell(
                context.getString(R.string.purchase_order),
                Element.ALIGN_LEFT));
        dataTable.addCell(getDataHeaderCell(
                context.getString(R.string.supplier), Element.ALIGN_LEFT));
        dataTable.addCell(getDataHeaderCell(context.getString(R.string.booked),
                Element.ALIGN_LEFT));
        dataTable.addCell(getDataHeaderCell(context.getString(R.string.total),
                Element.ALIGN_RIGHT));
        return dataTable;
    }

    private PdfPCell getDataHeaderCell(String string, int alignment)
            throws IOException, DocumentException {
        PdfPCell cell = new PdfPCell();
        cell.setBorder(Rectangle.NO_BORDER);
        cell.setPaddingBottom(10f);
        cell.setGrayFill(0.8f);
        Paragraph paragraph = new Paragraph(string, getFontBold());
        paragraph.setAlignment(alignment);
        cell.addElement(paragraph);
        return cell;
    }

    /**
     * Each pass adds exactly five cells, one per column, so every order fills one row. Row parity
     * drives the shading: rowNumber starts at 1, so rows 2, 4, 6 get the gray fill and the first
     * row stays white. An empty cursor adds no rows and leads straight to the total lines with a
     * sum of 0.
     */
    private PdfPTable getData(PdfPTable dataTable, Cursor purchaseorderCursor)
            throws IOException, DocumentException {
        purchaseorderCursor.moveToFirst();
        float totalPrice = 0;
        int rowNumber = 1;
        while (!purchaseorderCursor.isAfterLast()) {
            PurchaseOrder purchaseorder = new PurchaseOrder(purchaseorderCursor);
            String date = DateTimeFormatHelper.getDateTimeLong(purchaseorder
                    .getDate());
            dataTable.addCell(getDataCell(date, Element.ALIGN_LEFT,
                    rowNumber % 2 == 0));
            dataTable.addCell(getDataCell("" + purchaseorder.getPurchaseorderNr(),
                    Element.ALIGN_LEFT, rowNumber % 2 == 0));
            // Supplier
            Supplier supplier = DBSupplier.querySingle(context, purchaseorder.getSupplierId());
            // A supplier id with no match still gets a blank cell so the row keeps its five cells.
            if (supplier != null) {
                String supplierCell = getSupplierAttributes(supplier);
                dataTable.addCell(getDataCell(supplierCell, Element.ALIGN_LEFT,
                        rowNumber % 2 == 0));
            } else {
                dataTable.addCell(getDataCell(" ", Element.ALIGN_LEFT,
                        rowNumber % 2 == 0));
            }
            // Booked
            boolean booked = true;
            // An order counts as booked only when every one of its products carries a booked
            // transaction number above 0; the scan stops at the first product without one. An
            // order with no products keeps booked true and shows yes.
            Cursor purchaseorderProductCursor = context
                    .getContentResolver()
                    .query(PurchaseorderproductProvider.CONTENT_URI,
                            null,
                            "purchaseorder_nr"
                                    + "=" + purchaseorder.getId(), null, null);
            purchaseorderProductCursor.moveToFirst();
            while (!purchaseorderProductCursor.isAfterLast()) {
                PurchaseOrderProduct purchaseOrdersProduct = new PurchaseOrderProduct(
                        purchaseorderProductCursor);
                if (purchaseOrdersProduct.getBookedTransactionNr() <= 0) {
                    booked = false;
                    break;
                }
                purchaseorderProductCursor.moveToNext();
            }
            purchaseorderProductCursor.close();
            String bookedString = booked ? context.getString(R.string.yes)
                    : context.getString(R.string.no);
            dataTable.addCell(getDataCell(bookedString, Element.ALIGN_LEFT,
                    rowNumber % 2 == 0));
            // Total
            String totalString = FormatHelper.getFormattedPrice(purchaseorder
                    .getTotal()) + " " + Settings.getCurrency(context);
            dataTable.addCell(getDataCell(totalString, Element.ALIGN_RIGHT,
                    rowNumber % 2 == 0));
            // The sum uses the raw float totals, not the formatted strings, and is printed once by
            // getTotalLines.
            totalPrice += purchaseorder.getTotal();
            rowNumber++;
            purchaseorderCursor.moveToNext();
        }
        getTotalLines(dataTable, totalPrice);
        return dataTable;
    }

    /**
     * Joins the supplier fields into one line: number and company name always, street and country
     * only when non-empty, and the city with its zip code in front when one is set. For example
     * number 12, company Muster, empty street, zip 8000, city Bern and empty country give 12,
     * Muster, 8000 Bern. The string getters must not return null, as isEmpty is called on them; a
     * null supplier gives an empty string.
     */
    private String getSupplierAttributes(Supplier supplier) {
        String address = "";
        if (supplier != null) {
            address = supplier.getSupplierNr() + "";
            address += ", " + supplier.getCompanyName();
            if (!supplier.getStreet().isEmpty()) {
                address += ", " + supplier.getStreet();
            }
            if (!supplier.getZipCode().isEmpty()) {
                address += ", " + supplier.getZipCode() + " "
                        + supplier.getCity();
            } else {
                address += ", " + supplier.getCity();
            }
            if (!supplier.getCountry().isEmpty()) {
                address += ", " + supplier.getCountry();
            }
        }
        return address;
    }

    /**
     * Appends two rows after the data, every cell bold, right-aligned and without fill.
     */
    private PdfPTable getTotalLines(PdfPTable dataTable, float totalPrice)
            throws IOException, DocumentException {
        // Empty cells for the structure
        for (int i = 0; i < dataTable.getNumberOfColumns(); i++) {
            // This loop adds one full blank row, as many cells as the table has columns, to space
            // the total from the data.
            dataTable.addCell(getTotalDataCell(" "));
        }
        // Empty cells three times
        dataTable.addCell(getTotalDataCell(" "));
        dataTable.addCell(getTotalDataCell(" "));
        dataTable.addCell(getTotalDataCell(" "));
        // Total
        dataTable.addCell(getTotalDataCell(context.getString(R.string.total)));
        // The three blank cells, the label and this amount make five cells, so the label lands
        // under the booked column and the amount under the total column.
        String total = FormatHelper.getFormattedPrice(totalPrice) + " "
                + Settings.getCurrency(context);
        dataTable.addCell(getTotalDataCell(total));
        return dataTable;
    }

    /**
     * Body cells share bottom padding 5; a gray fill of 0.8, the same shade as the header row, is
     * applied only when grayFill is set.
     */
    private PdfPCell getDataCell(String string, int alignment,
                                 boolean grayFill) throws IOException, DocumentException {
        PdfPCell cell = new PdfPCell();
        cell.setBorder(Rectangle.NO_BORDER);
        cell.setPaddingBottom(5f);
        if (grayFill) {
            cell.setGrayFill(0.8f);
        }
        Paragraph paragraph = new Paragraph(string, getFontNormal());
        paragraph.setAlignment(alignment);
        cell.addElement(paragraph);
        return cell;
    }

    /**
     * Unlike getDataCell this takes no alignment or shading: every total cell is bold and
     * right-aligned.
     */
    private PdfPCell getTotalDataCell(String string) throws IOException,
            DocumentException {
        PdfPCell cell = new PdfPCell();
        cell.setBorder(Rectangle.NO_BORDER);
        cell.setPaddingBottom(5f);
        Paragraph paragraph = new Paragraph(string, getFontBold());
        paragraph.setAlignment(Element.ALIGN_RIGHT);
        cell.addElement(paragraph);
        return cell;
    }

    /**
     * A black rule 1 point thick spanning 100% of the width, centered with no vertical offset.
     */
    private LineSeparator getHorizontalLine() {
        return new LineSeparator(1f, 100f, BaseColor.BLACK, Element.ALIGN_CENTER,
                0);
    }
}
