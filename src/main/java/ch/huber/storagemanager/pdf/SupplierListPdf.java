/*
 * Builds a landscape A4 PDF that lists suppliers and writes it to supplierlist.pdf in the lists
 * directory. createPdf first queries suppliers through the content resolver. The rows are sorted
 * without regard to case by the chosen key, and archived rows are left out unless requested. It
 * then writes a title and date header, a horizontal rule and an eight-column table that getData
 * fills row by row from the cursor. The writer must be attached before the document is opened. The
 * cursor is released in the finally block, and the document is closed after the try so the file is
 * finished.
 */
package ch.huber.storagemanager.pdf;

import android.content.Context;
import android.database.Cursor;

import ch.huber.storagemanager.R;
import ch.huber.storagemanager.database.models.Supplier;
import ch.huber.storagemanager.filehandler.FileHandler;
import ch.huber.storagemanager.helper.formats.DateTimeFormatHelper;
import ch.huber.storagemanager.pdf.sort.SortItem;
import ch.huber.storagemanager.provider.SupplierProvider;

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

public class SupplierListPdf extends Pdf {

    /**
     * Used for string resources, the content resolver and the output directory, so it must be set
     * before createPdf runs.
     */
    Context context;

    public SupplierListPdf(Context context) {
        super(context);
        this.context = context;
    }

    public void createPdf(SortItem sortItem, boolean showArchived) {

        Cursor cursor = getSuppliers(sortItem, showArchived);
        Document document = getDocument();

        try {

            // Binding the PdfWriter to the document has to happen before open(), or nothing added
            // afterwards reaches the file.
            setPdfWriter(document);
            addMetaData(document, context.getString(R.string.supplier_list));
            document.open();
            document.add(getHeader());
            // The single-space paragraphs before and after the rule only add vertical spacing.
            document.add(new Paragraph(" "));
            document.add(getHorizontalLine());
            document.add(new Paragraph(" "));
            document.add(getDataTable(cursor));

        } catch (DocumentException | IOException e) {
        } finally {
            // Runs whether or not adding content threw, so the query cursor is released in both
            // cases.
            cursor.close();
        }
        document.close();
    }

    /**
     * With showArchived every supplier row is returned; otherwise only rows whose archive column
     * equals 0. COLLATE NOCASE makes "acme" sort before "Beta" instead of after every uppercase
     * name.
     */
    private Cursor getSuppliers(SortItem sortItem, boolean showArchived) {
        if (showArchived) {
            return context.getContentResolver().query(SupplierProvider.CONTENT_URI, null, null, null,
                    sortItem.getKey() + " COLLATE NOCASE ASC");
        } else {
            return context.getContentResolver().query(SupplierProvider.CONTENT_URI, null,
                    "archive = ? ",
                    new String[]{String.valueOf(0)},
                    sortItem.getKey() + " COLLATE NOCASE ASC");
        }
    }

    private Document getDocument() {
        // Rotated to landscape so that eight columns fit across the page.
        return new Document(PageSize.A4.rotate());
    }

    private PdfWriter setPdfWriter(Document document) throws FileNotFoundException, DocumentException {
        // The file name is fixed, so each run overwrites the previous supplier list.
        File file = new File(FileHandler.getListsPdfDirectory(context), "supplierlist.pdf");
        return PdfWriter.getInstance(document, new FileOutputStream(file));
    }

    private PdfPTable getHeader() throws DocumentException, IOException {
        PdfPTable table = new PdfPTable(2);
        // A 4:1 split gives the title 80% of the page width and the right-aligned date 20%.
        table.setWidths(new float[]{4f, 1f});
        table.setWidthPercentage(100);
        PdfPCell pdfPCellTop1 = getHeaderCell();
        PdfPCell pdfPCellTop2 = getHeaderCell();
        pdfPCellTop1.addElement(new Paragraph(context.getString(R.string.supplier_list), getFontBold(getFontSizeTitle())));
        pdfPCellTop2.addElement(getDate());
        table.addCell(pdfPCellTop1);
        table.addCell(pdfPCellTop2);
        return table;
    }

    private PdfPCell getHeaderCell() {
        PdfPCell cell = new PdfPCell();
        cell.setBorder(Rectangle.NO_BORDER);
        return cell;
    }

    private Paragraph getDate() throws IOException, DocumentException {
        // Stamps the time the PDF is generated, not any time stored in the data.
        Paragraph paragraph = new Paragraph(DateTimeFormatHelper.getDateTimeLong(System.currentTimeMillis()),
                getFontNormal());
        paragraph.setAlignment(Element.ALIGN_RIGHT);
        return paragraph;
    }

    private PdfPTable getDataTable(Cursor cursor) throws DocumentException, IOException {
        PdfPTable table = new PdfPTable(8);
        // The widths add up to 7.5, so the number column gets 0.5/7.5 ≈ 6.7% and each of the other
        // seven gets about 13.3%.
        table.setWidths(new float[]{0.5f, 1f, 1f, 1f, 1f, 1f, 1f, 1f,});
        table.setWidthPercentage(100);
        return getData(getDataHeaders(table), cursor);
    }

    /**
     * PdfPTable fills cells left to right and wraps after eight, so this order must match the
     * order of the data cells added in getData.
     */
    private PdfPTable getDataHeaders(PdfPTable table) throws IOException, DocumentException {
        table.addCell(getDataHeaderCell(context.getString(R.string.number), Element.ALIGN_LEFT));
        table.addCell(getDataHeaderCell(context.getString(R.string.company_name), Element.ALIGN_LEFT));
        table.addCell(getDataHeaderCell(context.getString(R.string.street), Element.ALIGN_LEFT));
        table.addCell(getDataHeaderCell(context.getString(R.string.zip_city), Element.ALIGN_LEFT));
        table.addCell(getDataHeaderCell(context.getString(R.string.country), Element.ALIGN_LEFT));
        table.addCell(getDataHeaderCell(context.getString(R.string.phone_1), Element.ALIGN_LEFT));
        table.addCell(getDataHeaderCell(context.getString(R.string.email), Element.ALIGN_LEFT));
        table.addCell(getDataHeaderCell(context.getString(R.string.website), Element.ALIGN_LEFT));
        return table;
    }

    private PdfPCell getDataHeaderCell(String string, int alignment) throws IOException, DocumentException {
        PdfPCell cell = new PdfPCell();
        cell.setBorder(Rectangle.NO_BORDER);
        cell.setPaddingBottom(10);
        cell.setGrayFill(0.8f);
        Paragraph paragraph = new Paragraph(string, getFontBold());
        paragraph.setAlignment(alignment);
        cell.addElement(paragraph);
        return cell;
    }

    /**
     * i starts at 1 and only even rows get the gray fill, so the first data row is white and the
     * second is gray. On an empty cursor, isAfterLast is already true after moveToFirst, so only
     * the header row remains.
     */
    private PdfPTable getData(PdfPTable table, Cursor cursor) throws IOException, DocumentException {
        int i = 1;
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            Supplier supplier = new Supplier(cursor);
            String supplierNr = "" + supplier.getSupplierNr();
            table.addCell(getDataCell(supplierNr, Element.ALIGN_LEFT, i % 2 == 0));
            table.addCell(getDataCell(supplier.getCompanyName(), Element.ALIGN_LEFT, i % 2 == 0));
            table.addCell(getDataCell(supplier.getStreet(), Element.ALIGN_LEFT, i % 2 == 0));
            // Postal code and city share one column, joined by a single space.
            table.addCell(getDataCell(supplier.getZipCode() + " " + supplier.getCity(),
                    Element.ALIGN_LEFT, i % 2 == 0));
            table.addCell(getDataCell(supplier.getCountry(), Element.ALIGN_LEFT, i % 2 == 0));
            table.addCell(getDataCell(supplier.getPhone1(), Element.ALIGN_LEFT, i % 2 == 0));
            table.addCell(getDataCell(supplier.getEmail(), Element.ALIGN_LEFT, i % 2 == 0));
            table.addCell(getDataCell(supplier.getWebsite(), Element.ALIGN_LEFT, i % 2 == 0));
            i += 1;
            cursor.moveToNext();
        }
        return table;
    }

    /**
     * Same gray as the header cells, but with half the bottom padding and a normal font, so
     * striped rows stay visually apart from the header.
     */
    private PdfPCell getDataCell(String string, int alignment,
                                 boolean graybackground) throws IOException, DocumentException {
        PdfPCell cell = new PdfPCell();
        cell.setBorder(Rectangle.NO_BORDER);
        cell.setPaddingBottom(5);
        if (graybackground == true) {
            cell.setGrayFill(0.8f);
        }
        Paragraph paragraph = new Paragraph(string, getFontNormal());
        paragraph.setAlignment(alignment);
        cell.addElement(paragraph);
        return cell;
    }

    private LineSeparator getHorizontalLine() {
        // A 1-point black line across 100% of the usable width, centred, with no vertical offset.
        return new LineSeparator(1, 100, BaseColor.BLACK, Element.ALIGN_CENTER, 0);
    }
}
