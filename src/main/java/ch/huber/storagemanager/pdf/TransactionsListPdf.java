/*
 * Builds a landscape A4 PDF of stock transactions and writes it to transactionslist.pdf. The list
 * can be filtered by product, storage area, customer or supplier, date range and movement type.
 * createPdf first loads the matching transactions through getTransactions, which assembles an SQL
 * selection string and a parallel argument list from whichever filters are set. It then writes a
 * title and date header, one summary line per filter, a rule and the data table. For each
 * transaction, getData looks up the linked product, storage area, customer, supplier, order and
 * purchase order by id, which is six single-row queries per row. The optional note column is added
 * both in getDataHeaders and in getData under the same showNote flag, which keeps the columns
 * aligned.
 */
package ch.huber.storagemanager.pdf;

import android.content.Context;

import ch.huber.storagemanager.R;
import ch.huber.storagemanager.database.models.Customer;
import ch.huber.storagemanager.database.models.Order;
import ch.huber.storagemanager.database.models.Product;
import ch.huber.storagemanager.database.models.ProductStorageArea;
import ch.huber.storagemanager.database.models.PurchaseOrder;
import ch.huber.storagemanager.database.models.Supplier;
import ch.huber.storagemanager.database.models.Transaction;
import ch.huber.storagemanager.filehandler.FileHandler;
import ch.huber.storagemanager.helper.formats.DateTimeFormatHelper;
import ch.huber.storagemanager.helper.formats.FormatHelper;
import ch.huber.storagemanager.helper.product.ProductHelper;
import ch.huber.storagemanager.helper.tables.DBCustomer;
import ch.huber.storagemanager.helper.tables.DBOrder;
import ch.huber.storagemanager.helper.tables.DBProduct;
import ch.huber.storagemanager.helper.tables.DBProductStorageArea;
import ch.huber.storagemanager.helper.tables.DBPurchaseOrder;
import ch.huber.storagemanager.helper.tables.DBSupplier;
import ch.huber.storagemanager.helper.tables.DBTransaction;
import ch.huber.storagemanager.pdf.sort.SortItem;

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

public class TransactionsListPdf extends Pdf {

    /**
     * Supplies string resources, database access for the per-row lookups and the output directory.
     */
    private Context context;

    public TransactionsListPdf(Context context) {
        super(context);
        this.context = context;
    }

    /**
     * A null product, storage area, customer or supplier, a date bound of 0 or less, or a type of
     * 0 or less means that filter is not applied; the summary lines printed above the table follow
     * the same rules.
     */
    public void createPdf(Product product, ProductStorageArea productStorageArea,
                          Customer customer, Supplier supplier,
                          SortItem sortItem, long startDate, long endDate, int type,
                          boolean showNote) {

        // Transactions are loaded into a list before the document is created, so no cursor needs
        // closing here.
        List<Transaction> transactions = getTransactions(product, productStorageArea,
                customer, supplier, sortItem, startDate, endDate, type);

        Document document = getDocument();

        try {

            // The writer must be attached before open() so that the content added later goes to
            // the file.
            setPdfWriter(document);
            addMetaData(document, context.getString(R.string.transaction_list));
            document.open();
            document.add(getHeader());
            document.add(new Paragraph(" "));
            document.add(getProductAttributes(product, productStorageArea));
            document.add(getMovementType(type));
            document.add(getDateRange(startDate, endDate));
            document.add(new Paragraph(" "));
            document.add(getHorizontalLine());
            document.add(new Paragraph(" "));
            document.add(getDataTable(transactions, showNote));

        } catch (DocumentException | IOException e) {
        }
        // Closing outside the try finishes the file even after a caught exception, with whatever
        // content was added up to that point.
        document.close();
    }

    /**
     * Each filter that is set appends its clause, preceded by " AND " once selection is non-null,
     * and appends its values to selectionArgs in the same order as the "?" placeholders. For
     * example, product 5, customer 3, supplier 7 and type 2 give "product = ? AND (customer=? OR
     * supplier=?) AND type = ?" with the arguments "5","3","7","2". When no filter is set, both
     * selection and args stay null.
     */
    private List<Transaction> getTransactions(Product product, ProductStorageArea productStorageArea,
                                              Customer customer, Supplier supplier,
                                              SortItem sortItem, long startdate, long enddate, int type) {

        String selection = null;
        List<String> selectionArgs = new ArrayList<>();

        if (product != null) {
            selection = "product = ?";
            selectionArgs.add(String.valueOf(product.getId()));
        }
        if (productStorageArea != null) {
            if (selection != null) {
                selection += " AND ";
            } else {
                selection = "";
            }
            selection += "productStorageArea = ?";
            selectionArgs.add(String.valueOf(productStorageArea.getId()));
        }
        // When both a customer and a supplier are given, the two tests are ORed inside
        // parentheses. Without the parentheses, "product = ? AND customer=? OR supplier=?" would
        // match every row for that supplier, whatever its product.
        if (customer != null || supplier != null) {
            if (selection != null) {
                selection += " AND ";
            } else {
                selection = "";
            }
            if (customer != null && supplier != null) {
                selection += "(";
            }
            if (customer != null) {
                selection += "customer=?";
                selectionArgs.add(String.valueOf(customer.getId()));
            }
            if (customer != null && supplier != null) {
                selection += " OR ";
            }
            if (supplier != null) {
                selection += "supplier=?";
                selectionArgs.add(String.valueOf(supplier.getId()));
            }
            if (customer != null && supplier != null) {
                selection += ")";
            }
        }
        // The range is applied only when both bounds are positive, and it includes both ends; a
        // single positive bound is ignored.
        if (startdate > 0 && enddate > 0) {
            if (selection != null) {
                selection += " AND ";
            } else {
                selection = "";
            }
            selection += "timestamp >= ? AND timestamp <= ?";
            selectionArgs.add(String.valueOf(startdate));
            selectionArgs.add(String.valueOf(enddate));
        }
        // A type of 0 or less leaves every movement type in the result.
        if (type > 0) {
            if (selection != null) {
                selection += " AND ";
            } else {
                selection = "";
            }
            selection += "type = ?";
            selectionArgs.add(String.valueOf(type));
        }
        String[] args = null;
        // An empty argument list is passed as null, which matches the null selection in that case.
        if (selectionArgs.size() > 0) {
            args = selectionArgs.toArray(new String[0]);
        }
        // Sorted ascending by the chosen column, with no NOCASE collation.
        return DBTransaction.query(context, selection, args, sortItem.getKey() + " ASC");
    }

    private Document getDocument() {
        // Landscape orientation leaves room for up to eight columns.
        return new Document(PageSize.A4.rotate());
    }

    private PdfWriter setPdfWriter(Document document) throws FileNotFoundException, DocumentException {
        // The file name is fixed, so each run replaces the previous transactions list.
        File file = new File(FileHandler.getListsPdfDirectory(context), "transactionslist.pdf");
        return PdfWriter.getInstance(document, new FileOutputStream(file));
    }

    private PdfPTable getHeader() throws DocumentException, IOException {
        PdfPTable table = new PdfPTable(2);
        // A 4:1 split gives the title 80% of the width and the generation timestamp 20%.
        table.setWidths(new float[]{4f, 1f});
        table.setWidthPercentage(100);
        PdfPCell pdfPCellTop1 = getHeaderCell();
        PdfPCell pdfPCellTop2 = getHeaderCell();
        pdfPCellTop1.addElement(new Paragraph(context.getString(R.string.transaction_list), getFontBold(getFontSizeTitle())));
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
        Paragraph paragraph = new Paragraph(DateTimeFormatHelper.getDateTimeLong(System.currentTimeMillis()),
                getFontNormal());
        paragraph.setAlignment(Element.ALIGN_RIGHT);
        return paragraph;
    }

    /**
     * Without a product, a blank paragraph is returned so the summary block keeps its spacing, and
     * the storage area is then not printed either. Otherwise the parts are joined with ", ",
     * skipping an empty description or EAN. For example, title "Bolt", an empty description and
     * EAN "123" give the product label followed by ": Bolt, 123".
     */
    private Paragraph getProductAttributes(Product product, ProductStorageArea productStorageArea) throws IOException, DocumentException {
        if (product == null) {
            return new Paragraph(" ", getFontNormal());
        }
        String productDetails = String.valueOf(product.getTitle());
        if (!product.getDescription().isEmpty()) {
            productDetails += ", " + product.getDescription();
        }
        if (productStorageArea != null) {
            productDetails += ", " + ProductHelper.getProductStorageAreaAsText(context, productStorageArea);
        }
        if (!product.getEanCode().isEmpty()) {
            productDetails += ", " + product.getEanCode();
        }
        return new Paragraph(context.getString(R.string.product) + ": " + productDetails, getFontNormal());
    }

    /**
     * Mirrors the type filter: a value that is not one of the three movement constants, such as 0,
     * is labelled with the "all" string.
     */
    private Paragraph getMovementType(int type) throws IOException, DocumentException {
        switch (type) {
            case Transaction.TRANSACTION_INCOMING:
                return new Paragraph(context.getString(R.string.movement_type) + ": " +
                        context.getString(R.string.incoming), getFontNormal());
            case Transaction.TRANSACTION_OUTGOING:
                return new Paragraph(context.getString(R.string.movement_type) + ": " +
                        context.getString(R.string.outgoing), getFontNormal());
            case Transaction.TRANSACTION_INVENTORY:
                return new Paragraph(context.getString(R.string.movement_type) + ": " +
                        context.getString(R.string.inventory), getFontNormal());
            default:
                return new Paragraph(context.getString(R.string.movement_type) + ": " +
                        context.getString(R.string.all), getFontNormal());
        }
    }

    private Paragraph getDateRange(long startDate, long endDate) throws IOException, DocumentException {
        // Uses the same "both bounds positive" rule as getTransactions, so the label shows "all"
        // exactly when no date range is applied. The range is shown as dates only, while the rows
        // show a full date and time.
        if (startDate <= 0 || endDate <= 0) {
            return new Paragraph(context.getString(R.string.date) + ": " +
                    context.getString(R.string.all), getFontNormal());
        }
        return new Paragraph(context.getString(R.string.date) + ": " +
                DateTimeFormatHelper.getDate(startDate) + " - " +
                DateTimeFormatHelper.getDate(endDate), getFontNormal());
    }

    private PdfPTable getDataTable(List<Transaction> transactions, boolean showNote) throws DocumentException, IOException {
        PdfPTable table;
        // With notes the widths add up to 16, so date and note get 12.5% each, product, storage
        // area and customer/supplier get 18.75% each, and the last three get 6.25% each. Without
        // notes the total is 14 and the note share is spread over the rest.
        if (showNote) {
            table = new PdfPTable(8);
            table.setWidths(new float[]{2f, 3f, 3f, 3f, 2f, 1f, 1f, 1f});
        } else {
            table = new PdfPTable(7);
            table.setWidths(new float[]{2f, 3f, 3f, 3f, 1f, 1f, 1f});
        }
        table.setWidthPercentage(100);
        return getData(getDataHeaders(table, showNote), transactions, showNote);
    }

    /**
     * Headers must be added in the same order, and with the same showNote check, as the cells in
     * getData, because PdfPTable wraps rows purely by cell count.
     */
    private PdfPTable getDataHeaders(PdfPTable table, boolean showNote) throws IOException, DocumentException {
        table.addCell(getDataHeaderCell(context.getString(R.string.date), Element.ALIGN_LEFT));              // 1
        table.addCell(getDataHeaderCell(context.getString(R.string.product), Element.ALIGN_LEFT));           // 2
        table.addCell(getDataHeaderCell(context.getString(R.string.storagearea), Element.ALIGN_LEFT));      // 3
        table.addCell(getDataHeaderCell(context.getString(R.string.customer) + " / " +
                context.getString(R.string.supplier), Element.ALIGN_LEFT));                                              // 4
        if (showNote) {
            table.addCell(getDataHeaderCell(context.getString(R.string.note), Element.ALIGN_LEFT));     // 5
        }
        table.addCell(getDataHeaderCell(context.getString(R.string.order) + " / " +
                context.getString(R.string.purchase_order), Element.ALIGN_LEFT));                           // 6
        table.addCell(getDataHeaderCell(context.getString(R.string.type), Element.ALIGN_LEFT));         // 7
        // Quantity is right-aligned to match the right-aligned quantity cells.
        table.addCell(getDataHeaderCell(context.getString(R.string.quantity), Element.ALIGN_RIGHT));      // 8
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
     * Every branch below adds exactly one cell per column, so a missing reference gives a blank
     * cell instead of shifting later cells into the wrong column. i starts at 1, so even-numbered
     * rows get the gray fill and the rows alternate.
     */
    private PdfPTable getData(PdfPTable table, List<Transaction> transactions, boolean showNote) throws IOException, DocumentException {
        int i = 1;
        for (Transaction transaction : transactions) {

            String stringdate = DateTimeFormatHelper.getDateTimeLong(transaction.getTimestamp());
            table.addCell(getDataCell(stringdate, Element.ALIGN_LEFT, i % 2 == 0)); // 1 date

            // Product
            Product product = DBProduct.querySingle(context, transaction.getProduct());
            // The EAN is added in parentheses only when it is non-empty, for example "Bolt (123)";
            // otherwise the title stands alone.
            if (product != null) {
                // 2 product
                String string = product.getTitle() + (!product.getEanCode().isEmpty() ? " (" + product.getEanCode() + ")" : "");
                table.addCell(getDataCell(string, Element.ALIGN_LEFT, i % 2 == 0));
            } else {
                table.addCell(getDataCell(" ", Element.ALIGN_LEFT, i % 2 == 0));
            }

            // StorageArea
            ProductStorageArea productStorageArea = DBProductStorageArea.querySingle(context, transaction.getProductStorageArea());
            if (productStorageArea != null) {
                // 3
                String storageAreaText = ProductHelper.getProductStorageAreaAsText(context, productStorageArea);
                table.addCell(getDataCell(storageAreaText, Element.ALIGN_LEFT, i % 2 == 0));
            } else {
                table.addCell(getDataCell("", Element.ALIGN_LEFT, i % 2 == 0));
            }

            // Customer / Supplier
            Customer customer = DBCustomer.querySingle(context, transaction.getCustomer());
            // Both lookups always run, but when a transaction links to both, the customer is shown
            // and the supplier is not.
            Supplier supplier = DBSupplier.querySingle(context, transaction.getSupplier());
            // 4
            if (customer != null) {
                table.addCell(getDataCell(customer.getCustomerNr() + ", " + customer.getCompanyName() +
                        ", " + customer.getZipCode() + " " + customer.getCity(), Element.ALIGN_LEFT, i % 2 == 0));
            } else if (supplier != null) {
                table.addCell(getDataCell(supplier.getSupplierNr() + ", " + supplier.getCompanyName() +
                        ", " + supplier.getZipCode() + " " + supplier.getCity(), Element.ALIGN_LEFT, i % 2 == 0));
            } else {
                table.addCell(getDataCell(" ", Element.ALIGN_LEFT, i % 2 == 0));
            }

            if (showNote) {
                // 5 note
                table.addCell(getDataCell(transaction.getNote(), Element.ALIGN_LEFT, i % 2 == 0));
            }

            // Order / PurchaseOrder
            Order order = DBOrder.querySingle(context, transaction.getOrder());
            // The order number takes precedence over the purchase order number when both are
            // linked.
            PurchaseOrder purchaseOrder = DBPurchaseOrder.querySingle(context, transaction.getPurchaseOrder());
            // 6
            if (order != null) {
                table.addCell(getDataCell(String.valueOf(order.getOrderNr()), Element.ALIGN_LEFT, i % 2 == 0));
            } else if (purchaseOrder != null) {
                table.addCell(getDataCell(String.valueOf(purchaseOrder.getPurchaseorderNr()), Element.ALIGN_LEFT, i % 2 == 0));
            } else {
                table.addCell(getDataCell(" ", Element.ALIGN_LEFT, i % 2 == 0));
            }

            // 7 type
            switch (transaction.getType()) {
                case Transaction.TRANSACTION_INCOMING:
                    table.addCell(getDataCell(context.getString(R.string.incoming), Element.ALIGN_LEFT, i % 2 == 0));
                    break;
                case Transaction.TRANSACTION_OUTGOING:
                    table.addCell(getDataCell(context.getString(R.string.outgoing), Element.ALIGN_LEFT, i % 2 == 0));
                    break;
                case Transaction.TRANSACTION_INVENTORY:
                    table.addCell(getDataCell(context.getString(R.string.inventory), Element.ALIGN_LEFT, i % 2 == 0));
                    break;
                // A type value outside the three known constants is shown as a blank cell.
                default:
                    table.addCell(getDataCell(" ", Element.ALIGN_LEFT, i % 2 == 0));
                    break;
            }

            // 8
            String quantityText = FormatHelper.getFormattedQuantity(context, transaction.getQuantity()) + " " +
                    (product != null ? product.getUnit() : "");
            // The unit comes from the product fetched earlier in this loop; without a product,
            // only the formatted quantity and a trailing space remain.
            table.addCell(getDataCell(quantityText, Element.ALIGN_RIGHT, i % 2 == 0));

            i += 1;
        }
        return table;
    }

    /**
     * Same style as the supplier list's data cells: bottom padding 5, normal font and 0.8 gray
     * only when the row is striped.
     */
    private PdfPCell getDataCell(String string, int alignment, boolean graybackground) throws IOException, DocumentException {
        PdfPCell cell = new PdfPCell();
        cell.setBorder(Rectangle.NO_BORDER);
        cell.setPaddingBottom(5);
        if (graybackground) {
            cell.setGrayFill(0.8f);
        }
        Paragraph paragraph = new Paragraph(string, getFontNormal());
        paragraph.setAlignment(alignment);
        cell.addElement(paragraph);
        return cell;
    }

    private LineSeparator getHorizontalLine() {
        return new LineSeparator(1, 100, BaseColor.BLACK, Element.ALIGN_CENTER, 0);
    }

}
