/*
 * Writes a landscape A4 PDF listing one supplier's purchase orders, optionally limited to a date
 * range, with a summed total at the end. createPdf queries the orders with bound selection
 * arguments, binds a PdfWriter to a fixed file in the statistics directory, then adds a header
 * with title and generation time, a supplier line, the date range, a rule and a four-column data
 * table. getData walks the order cursor once and runs a product query per order to set its booked
 * flag. Fonts and metadata come from the Pdf base class.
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
import java.util.ArrayList;
import java.util.List;

public class ProcurementFromSupplierStatisticPdf extends Pdf {

    /**
     * Used for string resources, the content resolver, the output directory and the currency
     * setting.
     */
    private Context context;

    // Constructor
    public ProcurementFromSupplierStatisticPdf(Context context) {
        super(context);
        this.context = context;
    }

    /**
     * supplier must be non-null, since getPurchaseorders reads its id before anything else.
     * Elements are added in page order after the writer is attached; on a DocumentException or
     * IOException the rest is skipped, yet the cursor and the document are both closed.
     */
    public void createPdf(Supplier supplier, long dateStart, long dateEnd) {
        Cursor purchaseorderCursor = getPurchaseorders(supplier, dateStart,
                dateEnd);

        Document document = getDocument();
        try {
            setPdfWriter(document);
            addMetaData(document,
                    context.getString(R.string.procurement_from_supplier));
            document.open();
            document.add(getHeader());
            document.add(new Paragraph(" "));
            // The supplier line sits directly above the date range with no blank paragraph between
            // them.
            document.add(getSupplierAttributes(supplier));
            document.add(getDateRange(dateStart, dateEnd));
            document.add(new Paragraph(" "));
            document.add(getHorizontalLine());
            document.add(new Paragraph(" "));
            document.add(getDataTable(purchaseorderCursor));
        } catch (DocumentException e) {

        } catch (IOException e) {

        } finally {
            // Closed here because getData moves the cursor but never releases it.
            purchaseorderCursor.close();
        }
        // Closing the document finishes the pages and writes them through the attached writer into
        // the file.
        document.close();
    }

    /**
     * Filters with ? placeholders and string arguments rather than concatenated values. The date
     * bounds are added only when both are above 0; e.g. supplier id 7 with dates 0 and 500 gives
     * supplier = ? with arguments [7], so orders of every date are returned. With 100 and 500 the
     * selection gains AND date >= ? AND date <= ? and the arguments become [7, 100, 500]. Results
     * are sorted oldest first.
     */
    private Cursor getPurchaseorders(Supplier supplier, long dateStart,
                                     long dateEnd) {
        String selection = "";
        List<String> selectionArgs = new ArrayList<String>();
        // Supplier
        selection += "supplier = ? ";
        selectionArgs.add(String.valueOf(supplier.getId()));
        // Date Range if date start and dateend > 0
        if (dateStart > 0 && dateEnd > 0) {
            selection += " AND date >= ? AND date <= ? ";
            selectionArgs.add(String.valueOf(dateStart));
            selectionArgs.add(String.valueOf(dateEnd));
        }
        String selectStatement = null;
        // The supplier clause is always added, so both checks pass and the query always gets a
        // selection and arguments.
        if (!selection.isEmpty()) {
            selectStatement = selection;
        }
        String[] selectArgsArray = null;
        if (!selectionArgs.isEmpty()) {
            selectArgsArray = (String[]) selectionArgs
                    .toArray(new String[selectionArgs.size()]);
        }
        return context.getContentResolver().query(
                PurchaseorderProvider.CONTENT_URI, null, selectStatement,
                selectArgsArray,
                "date ASC");
    }

    private Document getDocument() {
        // Rotating A4 gives landscape pages.
        return new Document(PageSize.A4.rotate());
    }

    /**
     * getInstance registers the writer on the document, so the returned value need not be kept.
     * The fixed file name means each run replaces the previous report.
     */
    private PdfWriter setPdfWriter(Document document)
            throws FileNotFoundException, DocumentException {
        return PdfWriter.getInstance(
                document,
                new FileOutputStream(new File(FileHandler
                        .getStatisticsPdfDirectory(context),
                        "procurementfromsupplierstatistic.pdf")));
    }

    private PdfPTable getHeader() throws DocumentException, IOException {
        PdfPTable table = new PdfPTable(2);
        // Relative widths 4:1 give the title 80% of the page width and the generation time 20%.
        table.setWidths(new float[] { 4, 1 });
        table.setWidthPercentage(100);
        PdfPCell titleCell = getHeaderCell();
        PdfPCell dateCell = getHeaderCell();
        titleCell
                .addElement(new Paragraph(
                        context.getString(R.string.procurement_from_supplier),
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
     * Shows when the report was generated, right-aligned in the narrow header column.
     */
    private Paragraph getDate() throws IOException, DocumentException {
        Paragraph paragraph = new Paragraph(
                DateTimeFormatHelper.getDateTimeLong(System
                        .currentTimeMillis()), getFontNormal());
        paragraph.setAlignment(Element.ALIGN_RIGHT);
        return paragraph;
    }

    /**
     * Builds number, company, street if non-empty, zip and city (city alone when the zip is empty)
     * and country if non-empty, prefixed by the supplier label and a colon. For example number 12,
     * company Muster, street Hauptweg 1, empty zip, city Bern and empty country give 12, Muster,
     * Hauptweg 1, Bern. The string getters must not return null, since isEmpty is called on them;
     * a null supplier yields a blank paragraph.
     */
    private Paragraph getSupplierAttributes(Supplier supplier)
            throws IOException, DocumentException {
        String supplierAttributes = "";
        if (supplier != null) {
            supplierAttributes = supplier.getSupplierNr() + "";
            supplierAttributes += ", " + supplier.getCompanyName();
            if (!supplier.getStreet().isEmpty()) {
                supplierAttributes += ", " + supplier.getStreet();
            }
            if (!supplier.getZipCode().isEmpty()) {
                supplierAttributes += ", " + supplier.getZipCode() + " "
                        + supplier.getCity();
            } else {
                supplierAttributes += ", " + supplier.getCity();
            }
            if (!supplier.getCountry().isEmpty()) {
                supplierAttributes += ", " + supplier.getCountry();
            }
            return new Paragraph(context.getString(R.string.supplier) + ": "
                    + supplierAttributes, getFontNormal());
        }
        return new Paragraph(" ", getFontNormal());
    }

    private Paragraph getDateRange(long dateStart, long dateEnd)
            throws IOException, DocumentException {
        // Printed in every case, including when a bound is 0 and the query ignored the range; both
        // bounds are then still formatted.
        return new Paragraph(context.getString(R.string.date) + ": "
                + DateTimeFormatHelper.getDate(dateStart) + " - "
                + DateTimeFormatHelper.getDate(dateEnd), getFontNormal());
    }

    private PdfPTable getDataTable(Cursor purchaseorderCursor)
            throws DocumentException, IOException {
        PdfPTable dataTable = new PdfPTable(4);
        // Four equal widths give each column a quarter of the page; no supplier column is needed
        // since the report covers one supplier.
        dataTable.setWidths(new float[] { 1, 1, 1, 1 });
        dataTable.setWidthPercentage(100);
        // Header cells are added first because a PdfPTable fills cells left to right, row by row.
        return getData(getDataHeaders(dataTable), purchaseorderCursor);
    }

    private PdfPTable getDataHeaders(PdfPTable dataTable)
            throws IOException, DocumentException {
        dataTable.addCell(getDataHeaderCell(
                context.getString(R.string.date), Element.ALIGN_LEFT));
        dataTable.addCell(getDataHeaderCell(
                context.getString(R.string.purchase_order),
                Element.ALIGN_LEFT));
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
     * Each pass adds exactly four cells, one per column, so every order fills one row. rowNumber
     * starts at 1, so rows 2, 4, 6 are shaded gray and the first stays white. An empty cursor adds
     * no rows and the total lines show 0.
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
            // Booked
            boolean booked = true;
            // An order is booked only when each of its products has a booked transaction number
            // above 0; the loop breaks at the first one without. An order with no products stays
            // booked and shows yes.
            Cursor purchaseorderProductCursor = context
                    .getContentResolver()
                    .query(PurchaseorderproductProvider.CONTENT_URI,
                            null,
                            "purchaseorder_nr"
                                    + "=" + purchaseorder.getId(), null, null);
            purchaseorderProductCursor.moveToFirst();
            while (!purchaseorderProductCursor.isAfterLast()) {
                PurchaseOrderProduct purchaseOrderProduct = new PurchaseOrderProduct(
                        purchaseorderProductCursor);
                if (purchaseOrderProduct.getBookedTransactionNr() <= 0) {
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
            // Summed from the raw float totals, not the formatted strings, and printed once by
            // getTotalLines.
            totalPrice += purchaseorder.getTotal();
            rowNumber++;
            purchaseorderCursor.moveToNext();
        }
        getTotalLines(dataTable, totalPrice);
        return dataTable;
    }

    /**
     * Appends a blank spacer row and a total row, every cell bold, right-aligned and unfilled.
     */
    private PdfPTable getTotalLines(PdfPTable dataTable, float totalPrice)
            throws IOException, DocumentException {
        // Empty cells for the structure
        for (int i = 0; i < dataTable.getNumberOfColumns(); i++) {
            // One blank cell per column yields exactly one empty row between data and total.
            dataTable.addCell(getTotalDataCell(" "));
        }
        // Empty cells two times
        dataTable.addCell(getTotalDataCell(" "));
        dataTable.addCell(getTotalDataCell(" "));
        // Total
        dataTable.addCell(getTotalDataCell(context.getString(R.string.total)));
        String total = FormatHelper.getFormattedPrice(totalPrice) + " "
                + Settings.getCurrency(context);
        // Two blank cells, the label and this amount make four, placing the label under the booked
        // column and the amount under the total column.
        dataTable.addCell(getTotalDataCell(total));
        return dataTable;
    }

    /**
     * Bottom padding is 5, half the header padding; the 0.8 gray fill, the header row's shade, is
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
     * Every total cell is bold and right-aligned; callers cannot choose alignment or shading.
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
     * A black rule 1 point thick across 100% of the width, centered with no vertical offset.
     */
    private LineSeparator getHorizontalLine() {
        return new LineSeparator(1f, 100f, BaseColor.BLACK, Element.ALIGN_CENTER,
                0);
    }
}
