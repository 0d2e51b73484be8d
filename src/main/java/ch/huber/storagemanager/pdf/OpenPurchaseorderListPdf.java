/*
 * Writes a landscape A4 PDF of the purchase orders that still have at least one unbooked item,
 * showing each one with all of its items. createPdf follows the same sequence as the order list:
 * query, writer, metadata, open, header, rule, table. getPurchaseorders first scans the item table
 * to find the qualifying ids and then queries just those orders. getDataTable stacks two gray
 * header rows, and getData writes, for each purchase order, one gray summary row followed by one
 * unshaded row per item. Those rows are filled by looking up the supplier, each product and each
 * booked transaction.
 */
package ch.huber.storagemanager.pdf;

import android.content.Context;
import android.database.Cursor;

import ch.huber.storagemanager.R;
import ch.huber.storagemanager.database.models.Product;
import ch.huber.storagemanager.database.models.PurchaseOrder;
import ch.huber.storagemanager.database.models.PurchaseOrderProduct;
import ch.huber.storagemanager.database.models.Supplier;
import ch.huber.storagemanager.database.models.Transaction;
import ch.huber.storagemanager.filehandler.FileHandler;
import ch.huber.storagemanager.helper.formats.DateTimeFormatHelper;
import ch.huber.storagemanager.helper.formats.FormatHelper;
import ch.huber.storagemanager.helper.tables.DBProduct;
import ch.huber.storagemanager.helper.tables.DBSupplier;
import ch.huber.storagemanager.helper.tables.DBTransaction;
import ch.huber.storagemanager.pdf.sort.SortItem;
import ch.huber.storagemanager.provider.PurchaseorderProvider;
import ch.huber.storagemanager.provider.PurchaseorderproductProvider;

import com.itextpdf.text.BaseColor;
import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Element;
import com.itextpdf.text.PageSize;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;
import com.itextpdf.text.pdf.draw.LineSeparator;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Class to create a PDF for the open/current purchase orders in the purchase order table.
 */
public class OpenPurchaseorderListPdf extends Pdf {

    /**
     * Held here as well because the base class keeps its own copy private, and this class needs it
     * for resources, queries and the output directory.
     */
    Context context;

    public OpenPurchaseorderListPdf(Context context) {
        super(context);
        this.context = context;
    }

    public void createPdf(SortItem sortItem) {

        // Both query passes finish before the document is created, and the returned cursor stays
        // open until the finally block.
        Cursor data = getPurchaseorders(sortItem);
        Document document = getDocument();

        try {
            // open document and write data
            setPdfWriter(document);
            addMetaData(document, context.getString(R.string.open_purchase_order));
            document.open();

            document.add(getHeader());
            document.add(new Paragraph(" "));
            document.add(getHorizontalLine());
            document.add(new Paragraph(" "));
            document.add(getDataTable(data));

        } catch (DocumentException | IOException ignore) {

        } finally {
            // Closing in finally frees the cursor even when writing stopped with a caught
            // exception.
            data.close();
        }

        // Runs after a caught exception too, so the file is finished with whatever was added up to
        // then.
        document.close();
    }


    /**
     * Works in two passes. First it scans every purchase order and keeps the ids that have at
     * least one unbooked item. Then it queries only those ids. The returned rows are ordered by
     * sortItem's key, like the scan.
     */
    private Cursor getPurchaseorders(SortItem sortItem) {
        // Ids are gathered in the order of the sorted scan, and the break below keeps each id to
        // at most one entry.
        ArrayList<Long> ids = new ArrayList<>();

        // go through purchase order table
        Cursor data = context.getContentResolver().query(PurchaseorderProvider.CONTENT_URI,
                null,
                null,
                null,
                sortItem.getKey() + " ASC");

        data.moveToFirst();
        while (!data.isAfterLast()) {
            PurchaseOrder purchaseorder = new PurchaseOrder(data);

            // check if open items from this purchase order exist
            Cursor purchaseorderproducts = context.getContentResolver().query(PurchaseorderproductProvider.CONTENT_URI,
                    null,
                    "purchaseorder_nr=" + purchaseorder.getId(),
                    null,
                    null);

            purchaseorderproducts.moveToFirst();
            while (!purchaseorderproducts.isAfterLast()) {
                PurchaseOrderProduct purchaseorderproduct = new PurchaseOrderProduct(purchaseorderproducts);
                // An item counts as open when its booked transaction number is zero or negative.
                // The first open item adds the id, and break skips the rest of that order's items.
                if (purchaseorderproduct.getBookedTransactionNr() <= 0) {
                    ids.add(purchaseorder.getId());
                    break;
                }
                purchaseorderproducts.moveToNext();
            }
            // Each inner cursor is closed before the outer one advances, so only one item cursor
            // is open at a time.
            purchaseorderproducts.close();
            data.moveToNext();
        }
        data.close();

        // build query
        String selection = null;
        // Ids are OR-joined, e.g. ids [3, 7] give "_id=3 OR _id=7"; the first id starts the string
        // with no leading OR.
        for (long id : ids) {
            if (selection == null) {
                selection = "_id=" + id;
            } else {
                selection += " OR _id=" + id;
            }
        }
        if (selection == null) selection = "_id=-1";  // no data will be shown
        // The same ascending sort is applied again, so the PDF follows the chosen key.
        return context.getContentResolver().query(PurchaseorderProvider.CONTENT_URI, null, selection, null, sortItem.getKey() + " ASC");
    }

    private Document getDocument() {
        // rotate() swaps the A4 width and height, giving a landscape page.
        return new Document(PageSize.A4.rotate());
    }

    private Document setPdfWriter(Document document) throws FileNotFoundException, DocumentException {
        // The name is fixed and the stream truncates an existing file, so each run replaces the
        // previous list.
        PdfWriter.getInstance(document, new FileOutputStream(
                new File(FileHandler.getListsPdfDirectory(context), "openpurchaseorderslist.pdf")));
        return document;
    }

    private PdfPTable getHeader() throws DocumentException, IOException {
        PdfPTable table = new PdfPTable(2);
        // Relative weights 4 and 1 give the title 80% and the date 20% of the page width.
        table.setWidths(new float[]{4, 1});
        table.setWidthPercentage(100);

        PdfPCell title = getHeaderCell();
        PdfPCell date = getHeaderCell();
        title.addElement(new Paragraph(context.getString(R.string.open_purchase_order), getFontBold(getFontSizeTitle())));
        date.addElement(getDate());
        table.addCell(title);
        table.addCell(date);

        return table;
    }

    private PdfPCell getHeaderCell() {
        PdfPCell cell = new PdfPCell();
        cell.setBorder(PdfPCell.NO_BORDER);
        return cell;
    }

    private Paragraph getDate() throws IOException, DocumentException {
        Paragraph date;
        // The timestamp is the build time, right-aligned in the narrow column.
        date = new Paragraph(DateTimeFormatHelper.getDateTimeLong(System.currentTimeMillis()), getFontNormal());
        date.setAlignment(Element.ALIGN_RIGHT);
        return date;
    }

    private PdfPTable getDataTable(Cursor data) throws DocumentException, IOException {
        PdfPTable table = new PdfPTable(5);
        // The weights sum to 7. In item rows the title spans the first two columns (2/7), the EAN
        // takes the wide third column (3/7), and quantity and arrived take 1/7 each.
        table.setWidths(new float[]{1, 1, 3, 1, 1});
        table.setWidthPercentage(100);

        // Call order fixes the layout: headers1 adds the purchase-order header row, headers2 the
        // item header row, and data rows come after both.
        return getData(getDataHeaders2(getDataHeaders1(table)), data);
    }

    private PdfPTable getDataHeaders1(PdfPTable table) throws IOException, DocumentException {
        PdfPCell cell;

        cell = getDataHeaderCell(context.getString(R.string.number), Element.ALIGN_LEFT);
        table.addCell(cell);
        cell = getDataHeaderCell(context.getString(R.string.date), Element.ALIGN_LEFT);
        table.addCell(cell);
        cell = getDataHeaderCell(context.getString(R.string.supplier), Element.ALIGN_LEFT);
        table.addCell(cell);
        cell = getDataHeaderCell(context.getString(R.string.delivery), Element.ALIGN_RIGHT);
        table.addCell(cell);
        cell = getDataHeaderCell(context.getString(R.string.total), Element.ALIGN_RIGHT);
        table.addCell(cell);

        return table;
    }

    private PdfPTable getDataHeaders2(PdfPTable table) throws IOException, DocumentException {
        PdfPCell cell;

        cell = getDataHeaderCell(context.getString(R.string.title), Element.ALIGN_LEFT);
        // The colspan of 2 plus three single cells makes five, so the second header row completes
        // exactly and item columns line up under it.
        cell.setColspan(2);
        table.addCell(cell);
        cell = getDataHeaderCell(context.getString(R.string.ean_code), Element.ALIGN_LEFT);
        table.addCell(cell);
        cell = getDataHeaderCell(context.getString(R.string.quantity), Element.ALIGN_RIGHT);
        table.addCell(cell);
        // This column is filled from the booked transaction's quantity, not from the ordered
        // quantity.
        cell = getDataHeaderCell(context.getString(R.string.arrived), Element.ALIGN_RIGHT);
        table.addCell(cell);

        return table;
    }

    private PdfPCell getDataHeaderCell(String text, int align) throws IOException, DocumentException {
        PdfPCell cell = new PdfPCell();
        cell.setBorder(PdfPCell.NO_BORDER);
        cell.setPaddingBottom(10);
        // Gray 0.8 is darker than the 0.9 summary rows, so the header rows stand apart.
        cell.setGrayFill(0.8f);
        Paragraph paragraph = new Paragraph(text, getFontBold());
        paragraph.setAlignment(align);
        cell.addElement(paragraph);
        return cell;
    }

    private PdfPTable getData(PdfPTable table, Cursor data) throws IOException, DocumentException {
        PdfPCell cell;

        // go through purchase orders list
        data.moveToFirst();
        // On an empty cursor, including the "_id=-1" case, the loop is skipped and only the two
        // header rows appear.
        while (!data.isAfterLast()) {
            PurchaseOrder purchaseorder = new PurchaseOrder(data);

            // A missing supplier leaves the address empty; the row is still written.
            Supplier supplier = DBSupplier.querySingle(context, purchaseorder.getSupplierId());
            String address = "";
            if (supplier != null) {
                // The address starts with the supplier number and company name, and street and
                // country are added only when non-empty. The city is added in both branches: zip
                // "8000" with city "Bern" gives ", 8000 Bern", and an empty zip gives ", Bern".
                address = "" + supplier.getSupplierNr() + ", " + supplier.getCompanyName();
                if (!supplier.getStreet().isEmpty()) address += ", " + supplier.getStreet();
                if (!supplier.getZipCode().isEmpty()) address += ", " + supplier.getZipCode() + " " + supplier.getCity();
                else address += ", " + supplier.getCity();
                if (!supplier.getCountry().isEmpty()) address += ", " + supplier.getCountry();
            }

            // get purchase order items
            Cursor purchaseorderproducts = context.getContentResolver().query(PurchaseorderproductProvider.CONTENT_URI,
                    null,
                    "purchaseorder_nr=" + purchaseorder.getId(),
                    null,
                    null);

            // These five highlighted cells form the summary row that heads the order's items.
            cell = getDataCell("" + purchaseorder.getPurchaseorderNr(), Element.ALIGN_LEFT, true);
            table.addCell(cell);
            cell = getDataCell(DateTimeFormatHelper.getDateTimeLong(purchaseorder.getDate()), Element.ALIGN_LEFT, true);
            table.addCell(cell);
            cell = getDataCell(address, Element.ALIGN_LEFT, true);
            table.addCell(cell);
            cell = getDataCell(purchaseorder.getDelivery(), Element.ALIGN_RIGHT, true);
            table.addCell(cell);
            cell = getDataCell(FormatHelper.getFormattedPrice(purchaseorder.getTotal()) + " " + purchaseorder.getCurrency(), Element.ALIGN_RIGHT, true);
            table.addCell(cell);

            // go through purchase order items
            purchaseorderproducts.moveToFirst();
            while (!purchaseorderproducts.isAfterLast()) {
                PurchaseOrderProduct purchaseorderproduct = new PurchaseOrderProduct(purchaseorderproducts);

                // One product lookup per item; a missing product gives an empty title, EAN and
                // unit.
                Product product = DBProduct.querySingle(context, purchaseorderproduct.getProduct());
                String productTitle = "";
                String productEanCode = "";
                if (product != null) {
                    productTitle = product.getTitle();
                    productEanCode = product.getEanCode();
                }
                cell = getDataCell(productTitle, Element.ALIGN_LEFT, false);
                // Spanning two columns matches the title header, so each item row also totals five
                // columns.
                cell.setColspan(2);
                table.addCell(cell);
                cell = getDataCell(productEanCode, Element.ALIGN_LEFT, false);
                table.addCell(cell);
                // Quantity and unit are joined with a space, e.g. 5 and "pcs" give "5 pcs";
                // without a product the unit is empty and the text is "5 ".
                cell = getDataCell("" + purchaseorderproduct.getQuantity() + " " + (product != null ? product.getUnit() : ""), Element.ALIGN_RIGHT, false);
                table.addCell(cell);
                // Arrived is filled only for a booked item whose transaction is found, using the
                // transaction's quantity plus the unit. Every other case adds a cell holding a
                // single space, so the row still has five columns.
                if (purchaseorderproduct.getBookedTransactionNr() > 0) {
                    Transaction transaction = DBTransaction.querySingle(context, purchaseorderproduct.getBookedTransactionNr());
                    if (transaction != null) cell = getDataCell("" + transaction.getQuantity() + " " + (product != null ? product.getUnit() : ""), Element.ALIGN_RIGHT, false);
                    else cell = getDataCell(" ", Element.ALIGN_RIGHT, false);
                } else {
                    cell = getDataCell(" ", Element.ALIGN_RIGHT, false);
                }
                table.addCell(cell);

                purchaseorderproducts.moveToNext();
            }
            // Each item cursor is closed before moving to the next purchase order.
            purchaseorderproducts.close();

            data.moveToNext();

        }

        return table;
    }

    private PdfPCell getDataCell(String text, int align, boolean highlighted)  throws IOException, DocumentException {
        PdfPCell cell = new PdfPCell();
        cell.setBorder(PdfPCell.NO_BORDER);
        cell.setPaddingBottom(5);
        // Item rows pass false and get no fill, which sets them apart from their gray summary row.
        if (highlighted) cell.setGrayFill(0.9f);
        Paragraph paragraph = new Paragraph(text, getFontNormal());
        paragraph.setAlignment(align);
        cell.addElement(paragraph);
        return cell;
    }


    private LineSeparator getHorizontalLine() {
        // A 1-point black line across 100% of the width, centered, with no vertical offset.
        return new LineSeparator(1f,100,BaseColor.BLACK,Element.ALIGN_CENTER,0);
    }


}
