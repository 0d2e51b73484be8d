/*
 * Builds an A4 invoice PDF for one order and writes it into the orders PDF directory, named after
 * the order number. createPdf runs a fixed sequence: it attaches a writer, sets metadata, opens
 * the document, adds the company header, the customer and order-details table, the note, the
 * product table and optional closing blocks, then closes the document. Content comes from database
 * lookups of the company, customer, order products, products and storage areas. Invoice settings
 * decide which header parts, columns and footer rows appear, and they are read again wherever they
 * are needed. The only per-call state is withPictures, which createPdf sets and getDataTable
 * reads; fonts and metadata helpers are inherited.
 */
package ch.huber.storagemanager.pdf;

import android.content.Context;
import android.database.Cursor;

import ch.huber.storagemanager.R;
import ch.huber.storagemanager.database.models.Company;
import ch.huber.storagemanager.database.models.Customer;
import ch.huber.storagemanager.database.models.Order;
import ch.huber.storagemanager.database.models.OrderProduct;
import ch.huber.storagemanager.database.models.Product;
import ch.huber.storagemanager.database.models.ProductStorageArea;
import ch.huber.storagemanager.filehandler.FileHandler;
import ch.huber.storagemanager.helper.calculations.OrderProductCalc;
import ch.huber.storagemanager.helper.formats.DateTimeFormatHelper;
import ch.huber.storagemanager.helper.formats.FormatHelper;
import ch.huber.storagemanager.helper.product.ProductHelper;
import ch.huber.storagemanager.helper.tables.DBCompany;
import ch.huber.storagemanager.helper.tables.DBCustomer;
import ch.huber.storagemanager.helper.tables.DBOrderProduct;
import ch.huber.storagemanager.helper.tables.DBProduct;
import ch.huber.storagemanager.helper.tables.DBProductStorageArea;
import ch.huber.storagemanager.helper.utils.UtilsHelper;
import ch.huber.storagemanager.provider.OrderproductProvider;
import ch.huber.storagemanager.settings.Settings;

import com.itextpdf.text.BadElementException;
import com.itextpdf.text.BaseColor;
import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Element;
import com.itextpdf.text.Font;
import com.itextpdf.text.Image;
import com.itextpdf.text.PageSize;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;
import com.itextpdf.text.pdf.draw.LineSeparator;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Each instance keeps the context for settings, string resources and database access, so one
 * instance can produce several invoices one after another.
 */
public class OrderInvoicePdf extends Pdf {

    /**
     * Used for every settings lookup, resource string, content resolver query and file location in
     * this class.
     */
    private Context context;
    /**
     * Set at the start of each createPdf call. getDataTable reads it to decide whether a thumbnail
     * column is added to the widths, the header, each product row, the description rows and the
     * footer rows.
     */
    private boolean withPictures = false;

    public OrderInvoicePdf(Context context) {
        super(context);
        this.context = context;
    }

    /**
     * Elements are added in the order they appear on the page. Single-space paragraphs act as
     * vertical spacers between blocks. DocumentException and IOException are caught and dropped,
     * so the caller gets no signal when the file could not be written. Any other runtime
     * exception, such as one from a database lookup, propagates.
     */
    public void createPdf(Order order, boolean withPictures) {
        this.withPictures = withPictures;
        Document document = getDocument();
        try {
            // The writer has to be attached before open(); otherwise the document has no output to
            // render into.
            setPdfWriter(document, order);
            addMetaData(document, Settings.getInvoiceTitle(context));
            // Metadata is set before open() because it is written when the document opens.
            document.open();
            document.add(getHeader());
            // Three blank lines separate the company header from the customer block; fewer blank
            // lines are used further down.
            document.add(new Paragraph(" "));
            document.add(new Paragraph(" "));
            document.add(new Paragraph(" "));
            document.add(getCustomerTable(order));
            document.add(new Paragraph(" "));
            document.add(new Paragraph(" "));
            document.add(getNoteParagraph(order));
            document.add(new Paragraph(" "));
            document.add(getDataTable(order));
            // The additional text block and its spacer appear only when the configured text is
            // non-empty.
            if (!Settings.getInvoiceAdditionalText(context).isEmpty()) {
                document.add(new Paragraph(" "));
                document.add(getAdditionalText());
            }

            // The bank block is added whenever the setting is on. getBankData may return an empty
            // paragraph, in which case only the spacer shows.
            if (Settings.isInvoiceBankdata(context)) {
                document.add(new Paragraph(" "));
                document.add(getBankData());
            }

        } catch (DocumentException | IOException ex) {
        }
        // Runs after the try block whether or not an exception was caught, which flushes and
        // finishes whatever output has been written.
        document.close();
    }

    /**
     * A fresh A4 document with default margins is created for each invoice.
     */
    private Document getDocument() {
        return new Document(PageSize.A4);
    }

    /**
     * The file is the order number plus ".pdf" inside the orders PDF directory. FileOutputStream
     * truncates an existing file of the same name, so creating the invoice again replaces the
     * earlier file. Returns the same document it was given.
     */
    private Document setPdfWriter(Document document, Order order) throws FileNotFoundException, DocumentException {
        String filename = order.getOrderNr() + ".pdf";
        PdfWriter.getInstance(document, new FileOutputStream(new File(FileHandler.getOrdersPdfDirectory(context), filename)));
        return document;
    }

    /**
     * Uses two equal columns, logo left and company data right, only when a logo image can be
     * loaded and the logo setting is on. Otherwise a single full-width column holds just the
     * company data.
     */
    private PdfPTable getHeader() throws DocumentException, IOException {
        // getCompanyLogo is evaluated first, so the logo file is read even when the logo setting
        // is off. getCompanyLogoCell then loads it a second time.
        if (getCompanyLogo() != null && Settings.isInvoiceLogo(context)) {
            PdfPTable header = new PdfPTable(2);
            // Equal weights 1 and 1 give each column half of the full page width set on the next
            // line.
            header.setWidths(new float[]{1, 1});
            header.setWidthPercentage(100);
            header.addCell(getCompanyLogoCell());
            header.addCell(getCompanyDataCell());
            return header;
        } else {
            PdfPTable header = new PdfPTable(1);
            header.setWidths(new float[]{1});
            header.setWidthPercentage(100);
            header.addCell(getCompanyDataCell());
            return header;
        }
    }

    /**
     * Only called after getHeader has confirmed that getCompanyLogo returns an image, since logo
     * is dereferenced without a null check.
     */
    private PdfPCell getCompanyLogoCell() {
        Image logo = getCompanyLogo();
        logo.setBorder(Image.NO_BORDER);
        // Shrinks or grows the image to fit within 200 by 80 points while keeping its aspect
        // ratio.
        logo.scaleToFit(200, 80);
        PdfPCell cell = new PdfPCell(logo);
        cell.setBorder(PdfPCell.NO_BORDER);
        cell.setPaddingTop(10);
        return cell;
    }

    /**
     * Builds a borderless, right-aligned stack of company lines. Every field defaults to an empty
     * string, and each line is added only when its text is non-empty. When no company row exists,
     * the cell ends up holding an empty paragraph.
     */
    private PdfPCell getCompanyDataCell() throws IOException, DocumentException {
        PdfPCell cell = new PdfPCell();
        cell.setBorder(PdfPCell.NO_BORDER);
        // Fetches the single company record with no selection, arguments or sort order.
        Company company = DBCompany.querySingle(context, null, null, null);
        String name = "";
        String addressAddition = "";
        String phone = "";
        String email = "";
        String website = "";
        String address = "";
        String taxNr = "";
        // All fields stay empty when there is no company record, so every check below skips its
        // line.
        if (company != null) {
            name = company.getCompanyName();
            addressAddition = company.getAddressAddition();
            // The two phone numbers are passed as the first two of the six parts, with ", " as the
            // separator and the remaining parts empty.
            phone = UtilsHelper.getAddress(", ", company.getPhone1(), company.getPhone2(), "", "", "", "");
            email = company.getEmail();
            website = company.getWebsite();
            // Each label is appended only to a non-empty value. A tax number "123" with an empty
            // fiscal code becomes "123 (label)" followed by an empty part, joined with ", ".
            taxNr = UtilsHelper.getAddress(", ", company.getTaxNr() + (company.getTaxNr().isEmpty() ? "" : " (" + context.getString(R.string.tax_nr) + ")"),
                    company.getFiscalCode() + (company.getFiscalCode().isEmpty() ? "" : " (" + context.getString(R.string.fiscal_code) + ")"),
                    "", "", "", "");
            // Street, zip code, city and country fill the last four parts, and the first two are
            // left empty.
            address = UtilsHelper.getAddress(", ", "", "", company.getStreet(), company.getZipCode(), company.getCity(), company.getCountry());
        }
        // The outer paragraph is right-aligned, and each child paragraph also gets ALIGN_RIGHT
        // through getCompanyParagraph.
        Paragraph paragraph = new Paragraph();
        paragraph.setAlignment(Paragraph.ALIGN_RIGHT);
        if (!name.isEmpty()) {
            paragraph.add(getCompanyParagraph(name, getFontBold(), Paragraph.ALIGN_RIGHT));
        }
        if (!addressAddition.isEmpty()) {
            paragraph.add(getCompanyParagraph(addressAddition, getFontNormal(), Paragraph.ALIGN_RIGHT));
        }
        if (!address.isEmpty()) {
            paragraph.add(getCompanyParagraph(address, getFontNormal(), Paragraph.ALIGN_RIGHT));
        }
        if (!phone.isEmpty()) {
            paragraph.add(getCompanyParagraph(phone, getFontNormal(), Paragraph.ALIGN_RIGHT));
        }
        if (!email.isEmpty()) {
            paragraph.add(getCompanyParagraph(email, getFontNormal(), Paragraph.ALIGN_RIGHT));
        }
        if (!website.isEmpty()) {
            paragraph.add(getCompanyParagraph(website, getFontNormal(), Paragraph.ALIGN_RIGHT));
        }
        if (!taxNr.isEmpty()) {
            paragraph.add(getCompanyParagraph(taxNr, getFontNormal(), Paragraph.ALIGN_RIGHT));
        }
        cell.addElement(paragraph);
        return cell;
    }

    /**
     * Small factory used only for the company lines, so that font and alignment are set in one
     * place.
     */
    private Paragraph getCompanyParagraph(String text, Font font, int alignment) {
        Paragraph paragraph = new Paragraph(text, font);
        paragraph.setAlignment(alignment);
        return paragraph;
    }

    /**
     * A black rule one point thick spanning 100 percent of the available width, centred, with no
     * vertical offset. It is drawn under the invoice title.
     */
    private LineSeparator getHorizontalLine() {
        return new LineSeparator(1, 100, BaseColor.BLACK, Element.ALIGN_CENTER, 0f);
    }

    /**
     * Weights 3 and 2 give the customer address 60 percent of the width and the invoice title and
     * details 40 percent.
     */
    private PdfPTable getCustomerTable(Order order) throws DocumentException, IOException {
        PdfPTable customerTable = new PdfPTable(2);
        customerTable.setWidths(new float[]{3, 2});
        customerTable.setWidthPercentage(100);
        customerTable.addCell(getCustomerDataCell(order));
        customerTable.addCell(getOrderDetailsCell(order));
        return customerTable;
    }

    /**
     * The name and address come from the copies stored on the order itself. Tax number and fiscal
     * code come from the live customer record, which is looked up by the order's customer id.
     */
    private PdfPCell getCustomerDataCell(Order order) throws IOException, DocumentException {
        PdfPCell cell = new PdfPCell();
        cell.setBorder(PdfPCell.NO_BORDER);
        Paragraph paragraph = new Paragraph();
        paragraph.add(new Paragraph(context.getString(R.string.customer) + ":", getFontBold()));
        // The six address parts are joined with line breaks, so each part can appear on its own
        // line in one paragraph.
        paragraph.add(new Paragraph(UtilsHelper.getAddress("\n", order.getCustomerName(), order.getCustomerAddressAddition(), order.getCustomerStreet(), order.getCustomerZip(), order.getCustomerCity(), order.getCustomerCountry()), getFontNormal()));

        // When the customer no longer exists, no exception is raised; only the tax and fiscal
        // lines are omitted.
        Customer customer = DBCustomer.querySingle(context, order.getCustomerId());
        if (customer != null) {
            // The tax number line is shown only when the tax number is present.
            if (!customer.getTaxNr().isEmpty())
                paragraph.add(new Paragraph(context.getString(R.string.tax_nr) + ": " + customer.getTaxNr(), getFontNormal()));
            // Same rule as the tax number: the fiscal code line is shown only for a non-empty
            // value.
            if (!customer.getFiscalCode().isEmpty())
                paragraph.add(new Paragraph(context.getString(R.string.fiscal_code) + ": " + customer.getFiscalCode(), getFontNormal()));
        }
        cell.addElement(paragraph);
        return cell;
    }

    /**
     * Always returns a paragraph. When the note is empty it is an empty paragraph, and createPdf
     * still adds it along with its spacers.
     */
    private Paragraph getNoteParagraph(Order order) throws IOException, DocumentException {
        Paragraph paragraph = new Paragraph();
        if (!order.getNote().isEmpty()) {
            paragraph.add(new Paragraph(context.getString(R.string.note) + ": ", getFontBold()));
            paragraph.add(new Paragraph(order.getNote(), getFontNormal()));
        }
        return paragraph;
    }

    /**
     * Shows the configured invoice title five points larger than the base size, a rule, and a
     * two-column label/value table for number, date and, when present, delivery.
     */
    private PdfPCell getOrderDetailsCell(Order order) throws DocumentException, IOException {
        PdfPCell cell = new PdfPCell();
        cell.setBorder(PdfPCell.NO_BORDER);
        Paragraph title = new Paragraph(Settings.getInvoiceTitle(context), getFontBold(getFontSize() + 5));
        title.setSpacingAfter(8);
        cell.addElement(title);
        cell.addElement(getHorizontalLine());
        // Inner table with equal halves, so labels align left and values align right within the
        // details cell.
        PdfPTable table = new PdfPTable(2);
        table.setWidths(new float[]{1, 1});
        table.setWidthPercentage(100);

        table.addCell(getOrderDetailsLineCell(Element.ALIGN_LEFT, context.getString(R.string.nr)));
        table.addCell(getOrderDetailsLineCell(Element.ALIGN_RIGHT, String.valueOf(order.getOrderNr())));

        table.addCell(getOrderDetailsLineCell(Element.ALIGN_LEFT, context.getString(R.string.date)));
        // The invoice setting chooses between short date plus time and date only.
        if (Settings.isInvoiceWithTime(context)) {
            table.addCell(getOrderDetailsLineCell(Element.ALIGN_RIGHT, DateTimeFormatHelper.getDateTimeShort(order.getDate())));
        } else {
            table.addCell(getOrderDetailsLineCell(Element.ALIGN_RIGHT, DateTimeFormatHelper.getDate(order.getDate())));
        }

        // The delivery row appears only when the order has non-empty delivery text.
        if (!order.getDelivery().isEmpty()) {
            table.addCell(getOrderDetailsLineCell(Element.ALIGN_LEFT, context.getString(R.string.delivery)));
            table.addCell(getOrderDetailsLineCell(Element.ALIGN_RIGHT, order.getDelivery()));
        }
        cell.addElement(table);
        return cell;
    }

    /**
     * Borderless cell used for every label and value in the details table. The alignment is set on
     * both the cell and its paragraph.
     */
    private PdfPCell getOrderDetailsLineCell(int alignment, String text) throws IOException, DocumentException {
        PdfPCell cell = new PdfPCell();
        cell.setBorder(PdfPCell.NO_BORDER);
        cell.setHorizontalAlignment(alignment);
        Paragraph paragraph = new Paragraph(text, getFontNormal());
        paragraph.setAlignment(alignment);
        cell.addElement(paragraph);
        return cell;
    }

    /**
     * Returns true as soon as one order product has a discount above zero, and false for an order
     * with no products. The result decides whether the discount column exists anywhere in the
     * product table.
     */
    private boolean isOrderContainsDiscount(Order order) {
        // The order_nr column is matched against the order's database id, not its displayed order
        // number. The cursor query in getDataTable does the same.
        List<OrderProduct> orderProducts = DBOrderProduct.query(context, "order_nr=?", new String[]{String.valueOf(order.getId())}, null);
        for (OrderProduct product : orderProducts) {
            if (product.getDiscount() > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds the product table in four parts that must agree on the column count: widths, header,
     * one row per order product (plus a description row when enabled), and the price footer rows.
     * Each optional column is guarded by the same settings check in every part, so adding a column
     * means adding it in all of them in the same position.
     */
    private PdfPTable getDataTable(Order order) throws IOException, DocumentException {
        // Computed once so that the header, rows and footer all use the same answer.
        boolean containsDiscount = isOrderContainsDiscount(order);

        // Relative column weights. With prices on, a tax rate above zero, no pictures, no optional
        // columns, no discounts and no returns, the list is 1, 4, 2, 2, 2, 2 for position,
        // product, tax, quantity, price and subtotal. The product column then gets 4 of 13 parts,
        // about 31 percent of the page width.
        ArrayList<Float> widthList = new ArrayList<>();
        widthList.add(1f);
        if (withPictures)
            widthList.add(1.8f);
        widthList.add(4f);
        if (Settings.isInvoiceWithEan(context))
            widthList.add(2f);
        if (Settings.isInvoiceWithArticleNr(context))
            widthList.add(2f);
        if (Settings.isInvoiceWithCustomAttr1(context))
            widthList.add(2f);
        if (Settings.isInvoiceWithCustomAttr2(context))
            widthList.add(2f);
        if (Settings.isInvoiceWithCustomAttr3(context))
            widthList.add(2f);
        if (Settings.isInvoiceWithStorageArea(context))
            widthList.add(2f);
        if (Settings.isInvoiceWithColor(context))
            widthList.add(2f);
        if (Settings.isInvoiceWithSize(context))
            widthList.add(2f);
        // The tax-rate column needs both prices shown and a configured tax rate above zero.
        if (Settings.isInvoicePrices(context) && Settings.getTaxVatMwst(context) > 0)
            widthList.add(2f);
        // The quantity column is always present.
        widthList.add(2f);
        if (hasOrderProductsWithReturnBookings(order))
            widthList.add(2f);
        // Price and subtotal come as a pair, with discount between them only when some product has
        // a discount.
        if (Settings.isInvoicePrices(context)) {
            widthList.add(2f);
            if (containsDiscount)
                widthList.add(2f);
            widthList.add(2f);
        }

        // PdfPTable needs a primitive float array, so the boxed list is copied element by element.
        float[] widths = new float[widthList.size()];
        for (int i = 0; i < widthList.size(); i++) {
            widths[i] = widthList.get(i);
        }
        // The number of widths fixes the number of columns. Cells are then placed left to right,
        // wrapping to a new row once that many have been added.
        PdfPTable table = new PdfPTable(widths);
        table.setWidthPercentage(100);

        // Add header
        table.addCell(getDataCellHeader(context.getString(R.string.position_short), Element.ALIGN_LEFT));
        // The picture column header is a blank cell, kept only so the header stays aligned with
        // the thumbnail cells below.
        if (withPictures)
            table.addCell(getDataCellHeader(" ", Element.ALIGN_LEFT));
        table.addCell(getDataCellHeader(context.getString(R.string.product), Element.ALIGN_LEFT));
        if (Settings.isInvoiceWithEan(context))
            table.addCell(getDataCellHeader(context.getString(R.string.ean_code), Element.ALIGN_LEFT));
        if (Settings.isInvoiceWithArticleNr(context))
            table.addCell(getDataCellHeader(context.getString(R.string.article_nr), Element.ALIGN_LEFT));
        if (Settings.isInvoiceWithCustomAttr1(context))
            table.addCell(getDataCellHeader(Settings.getProductCustomAttr1Name(context), Element.ALIGN_LEFT));
        if (Settings.isInvoiceWithCustomAttr2(context))
            table.addCell(getDataCellHeader(Settings.getProductCustomAttr2Name(context), Element.ALIGN_LEFT));
        if (Settings.isInvoiceWithCustomAttr3(context))
            table.addCell(getDataCellHeader(Settings.getProductCustomAttr3Name(context), Element.ALIGN_LEFT));
        if (Settings.isInvoiceWithStorageArea(context))
            table.addCell(getDataCellHeader(context.getString(R.string.storagearea), Element.ALIGN_LEFT));
        if (Settings.isInvoiceWithColor(context))
            table.addCell(getDataCellHeader(context.getString(R.string.color), Element.ALIGN_LEFT));
        if (Settings.isInvoiceWithSize(context))
            table.addCell(getDataCellHeader(context.getString(R.string.size), Element.ALIGN_LEFT));
        // The header text fills the placeholder string with the configured tax type name.
        if (Settings.isInvoicePrices(context) && Settings.getTaxVatMwst(context) > 0)
            table.addCell(getDataCellHeader(context.getString(R.string.value_string_placeholder, Settings.getTaxType(context)), Element.ALIGN_RIGHT));
        table.addCell(getDataCellHeader(context.getString(R.string.quantity), Element.ALIGN_RIGHT));
        // Each call runs its own query. The header, every product row and every footer row each
        // call hasOrderProductsWithReturnBookings again to decide on the returns column.
        if (hasOrderProductsWithReturnBookings(order))
            table.addCell(getDataCellHeader(context.getString(R.string.returns), Element.ALIGN_RIGHT));
        if (Settings.isInvoicePrices(context)) {
            table.addCell(getDataCellHeader(context.getString(R.string.price), Element.ALIGN_RIGHT));
            if (containsDiscount)
                table.addCell(getDataCellHeader(context.getString(R.string.discount), Element.ALIGN_RIGHT));
            table.addCell(getDataCellHeader(context.getString(R.string.subtotal), Element.ALIGN_RIGHT));
        }


        // Add data rows
        Cursor cursor = context.getContentResolver().query(OrderproductProvider.CONTENT_URI, null, "order_nr=" + order.getId(), null, null);
        // dec is not referenced later in this method; prices are formatted through FormatHelper.
        DecimalFormat dec = new DecimalFormat("0.00");
        // On an order without products the cursor is immediately after the last row, so the loop
        // body never runs and the table has only the header and footer.
        cursor.moveToFirst();
        // Position numbers start at 1 and increase by one for each order product, in the order the
        // provider returns them.
        int i = 1;
        // Every pass adds one full row of cells. With descriptions on, it adds a second full row
        // as well.
        while (!cursor.isAfterLast()) {
            // The OrderProduct is built from the cursor's current row. The product record is then
            // looked up separately and can be null; each product-based column falls back to an
            // empty string in that case.
            OrderProduct orderProduct = new OrderProduct(cursor);
            int align = Element.ALIGN_RIGHT;
            Product product = DBProduct.querySingle(context, orderProduct.getProduct());
            // With descriptions on, the main row is drawn without a bottom border or bottom
            // padding. The description row under it carries the bottom line, so the two rows read
            // as one item.
            boolean hasDescription = Settings.isInvoiceWithDescription(context);
            boolean hasBorderWidth = !hasDescription;

            // Add position
            table.addCell(getDataCellProduct(i + "", Element.ALIGN_LEFT, hasBorderWidth));

            // Add Thumbnail
            if (withPictures) {
                // Any failure while loading or placing the thumbnail, including a null product
                // reaching getProductImage, lands in the catch block. There a blank cell keeps the
                // column count intact.
                try {
                    Image pic = getProductImage(product);
                    // A missing image is turned into an exception so it takes the same blank-cell
                    // path as a failed load.
                    if (pic == null)
                        throw new Exception();
                    pic.setBorder(PdfPCell.NO_BORDER);
                    // A 38-point box inside a cell fixed at 40 points high keeps every thumbnail
                    // row the same height.
                    pic.scaleToFit(38f, 38f);
                    PdfPCell cell = new PdfPCell(pic);
                    cell.setPaddingRight(2f);
                    cell.setBorderWidthTop(0f);
                    cell.setBorderWidthLeft(0f);
                    cell.setBorderWidthRight(0f);
                    // Mirrors the border rule of getDataCellProduct, so the thumbnail cell lines
                    // up with the text cells of the same row.
                    if (hasBorderWidth) {
                        cell.setBorderWidthBottom(0.5f);
                    } else {
                        cell.setBorderWidthBottom(0f);
                    }
                    cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
                    // A fixed height means taller content would be clipped rather than enlarging
                    // the row.
                    cell.setFixedHeight(40);
                    table.addCell(cell);
                } catch (Exception ex) {
                    // Placeholder for a product without a usable picture, with the same border
                    // rule as the other cells of the row.
                    table.addCell(getDataCellProduct(" ", Element.ALIGN_LEFT, hasBorderWidth));
                }
            }

            // Add designation
            table.addCell(getDataCellProduct(orderProduct.getProductTitle(), Element.ALIGN_LEFT, hasBorderWidth));
            // Each optional text column falls back to an empty string when the product record is
            // missing, so the row still gets exactly one cell per column.
            if (Settings.isInvoiceWithEan(context))
                table.addCell(getDataCellProduct(product != null ? product.getEanCode() : "", Element.ALIGN_LEFT, hasBorderWidth));
            if (Settings.isInvoiceWithArticleNr(context))
                table.addCell(getDataCellProduct(product != null ? product.getArticleNr() : "", Element.ALIGN_LEFT, hasBorderWidth));
            if (Settings.isInvoiceWithCustomAttr1(context))
                table.addCell(getDataCellProduct(product != null ? product.getCustomAttr1() : "", Element.ALIGN_LEFT, hasBorderWidth));
            if (Settings.isInvoiceWithCustomAttr2(context))
                table.addCell(getDataCellProduct(product != null ? product.getCustomAttr2() : "", Element.ALIGN_LEFT, hasBorderWidth));
            if (Settings.isInvoiceWithCustomAttr3(context))
                table.addCell(getDataCellProduct(product != null ? product.getCustomAttr3() : "", Element.ALIGN_LEFT, hasBorderWidth));
            if (Settings.isInvoiceWithStorageArea(context)) {
                // The storage area is looked up from the order product's own storage area
                // reference, not from the product, and is shown as text only when it exists.
                ProductStorageArea productStorageArea = DBProductStorageArea.querySingle(context, orderProduct.getProductStorageArea());
                table.addCell(getDataCellProduct(productStorageArea != null ? ProductHelper.getProductStorageAreaAsText(context, productStorageArea) : "", Element.ALIGN_LEFT, hasBorderWidth));
            }
            if (Settings.isInvoiceWithColor(context))
                table.addCell(getDataCellProduct(product != null ? product.getColor() : "", Element.ALIGN_LEFT, hasBorderWidth));
            if (Settings.isInvoiceWithSize(context))
                table.addCell(getDataCellProduct(product != null ? product.getSize() : "", Element.ALIGN_LEFT, hasBorderWidth));
            // Shows the tax rate stored on the order product, formatted as a price number followed
            // by a percent sign.
            if (Settings.isInvoicePrices(context) && Settings.getTaxVatMwst(context) > 0)
                table.addCell(getDataCellProduct(FormatHelper.getFormattedPrice(orderProduct.getTaxRate()) + "%", align, hasBorderWidth));
            // The unit comes from the product. When the product no longer exists, the default
            // product unit from the settings is used.
            table.addCell(getDataCellProduct(FormatHelper.getFormattedQuantity(context, orderProduct.getQuantity()) + " " + (product != null ? product.getUnit() : Settings.getProductUnit(context)), align, hasBorderWidth));
            // The quantity returned is formatted like the quantity, with the same unit fallback.
            if (hasOrderProductsWithReturnBookings(order))
                table.addCell(getDataCellProduct(FormatHelper.getFormattedQuantity(context, orderProduct.getQuantityReturn()) + " " + (product != null ? product.getUnit() : Settings.getProductUnit(context)), align, hasBorderWidth));
            if (Settings.isInvoicePrices(context)) {
                // Unit price stored on the order product, followed by the order's currency.
                table.addCell(getDataCellProduct(FormatHelper.getFormattedPrice(orderProduct.getUnitprice()) + " " + order.getCurrency(), align, hasBorderWidth));
                // A discount is shown with a percent sign or with the order currency, depending on
                // how it was entered. A product without a discount still gets a cell here whenever
                // any product in the order has one.
                if (containsDiscount)
                    table.addCell(getDataCellProduct(FormatHelper.getFormattedPrice(orderProduct.getDiscount()) + " " + (orderProduct.isDiscountInPercent() ? "%" : order.getCurrency()), align, hasBorderWidth));
                // The line subtotal is computed by OrderProductCalc from the order product, not
                // read from a stored field.
                table.addCell(getDataCellProduct(FormatHelper.getFormattedPrice(OrderProductCalc.getSubtotal(context, orderProduct)) + " " + order.getCurrency(), align, hasBorderWidth));
            }

            // Add Description
            if (hasDescription) {
                // The description row repeats every column as a blank bordered cell, except the
                // product column, which holds the product description.
                table.addCell(getDataCellProduct(" ", Element.ALIGN_LEFT, true));
                if (withPictures)
                    table.addCell(getDataCellProduct(" ", Element.ALIGN_LEFT, true));
                // A deleted product yields an empty description, though the row is still drawn.
                table.addCell(getDataCellProduct(product != null ? product.getDescription() : "", Element.ALIGN_LEFT, true));
                if (Settings.isInvoiceWithEan(context))
                    table.addCell(getDataCellProduct(" ", Element.ALIGN_LEFT, true));
                if (Settings.isInvoiceWithArticleNr(context))
                    table.addCell(getDataCellProduct(" ", Element.ALIGN_LEFT, true));
                if (Settings.isInvoiceWithCustomAttr1(context))
                    table.addCell(getDataCellProduct(" ", Element.ALIGN_LEFT, true));
                if (Settings.isInvoiceWithCustomAttr2(context))
                    table.addCell(getDataCellProduct(" ", Element.ALIGN_LEFT, true));
                if (Settings.isInvoiceWithCustomAttr3(context))
                    table.addCell(getDataCellProduct(" ", Element.ALIGN_LEFT, true));
                if (Settings.isInvoiceWithStorageArea(context))
                    table.addCell(getDataCellProduct(" ", Element.ALIGN_LEFT, true));
                if (Settings.isInvoiceWithColor(context))
                    table.addCell(getDataCellProduct(" ", Element.ALIGN_LEFT, true));
                if (Settings.isInvoiceWithSize(context))
                    table.addCell(getDataCellProduct(" ", Element.ALIGN_LEFT, true));
                if (Settings.isInvoicePrices(context) && Settings.getTaxVatMwst(context) > 0)
                    table.addCell(getDataCellProduct(" ", align, true));
                table.addCell(getDataCellProduct(" ", align, true));
                if (hasOrderProductsWithReturnBookings(order))
                    table.addCell(getDataCellProduct(" ", align, true));
                if (Settings.isInvoicePrices(context)) {
                    table.addCell(getDataCellProduct(" ", align, true));
                    if (containsDiscount)
                        table.addCell(getDataCellProduct(" ", align, true));
                    table.addCell(getDataCellProduct(" ", align, true));
                }
            }
            // Only incremented once per order product, so the description row shares the position
            // number of the row above it.
            i++;
            // Advancing after both rows are built keeps the OrderProduct and the product lookups
            // tied to the same cursor row.
            cursor.moveToNext();
        }
        // The cursor is closed before the footer is built; the footer reads only order-level
        // totals.
        cursor.close();

        // Add subtotals
        if (Settings.isInvoicePrices(context)) {
            // Each footer row first places blank cells for every column up to and including
            // returns. The label then sits in the price column, a blank in the discount column,
            // and the amount in the subtotal column. In the six-column example this gives blank,
            // blank, blank, blank, "Subtotal", amount.
            table.addCell(getDataCellSubtotals(" ", Element.ALIGN_RIGHT));
            if (withPictures) table.addCell(getDataCellSubtotals(" ", Element.ALIGN_RIGHT));
            table.addCell(getDataCellSubtotals(" ", Element.ALIGN_RIGHT));
            if (Settings.isInvoiceWithEan(context)) table.addCell(getDataCellSubtotals(" ", Element.ALIGN_LEFT));
            if (Settings.isInvoiceWithArticleNr(context))table.addCell(getDataCellSubtotals(" ", Element.ALIGN_LEFT));
            if (Settings.isInvoiceWithCustomAttr1(context)) table.addCell(getDataCellSubtotals(" ", Element.ALIGN_LEFT));
            if (Settings.isInvoiceWithCustomAttr2(context)) table.addCell(getDataCellSubtotals(" ", Element.ALIGN_LEFT));
            if (Settings.isInvoiceWithCustomAttr3(context)) table.addCell(getDataCellSubtotals(" ", Element.ALIGN_LEFT));
            if (Settings.isInvoiceWithStorageArea(context)) table.addCell(getDataCellSubtotals(" ", Element.ALIGN_LEFT));
            if (Settings.isInvoiceWithColor(context)) table.addCell(getDataCellSubtotals(" ", Element.ALIGN_LEFT));
            if (Settings.isInvoiceWithSize(context)) table.addCell(getDataCellSubtotals(" ", Element.ALIGN_LEFT));
            // This check needs no prices test of its own, because the whole footer is already
            // inside the prices block, which matches the tax column rule used in the header.
            if (Settings.getTaxVatMwst(context) > 0) table.addCell(getDataCellSubtotals(" ", Element.ALIGN_RIGHT));
            table.addCell(getDataCellSubtotals(" ", Element.ALIGN_RIGHT));
            if (hasOrderProductsWithReturnBookings(order)) table.addCell(getDataCellSubtotals(" ", Element.ALIGN_RIGHT));

            // The label is left-aligned in the price column so it reads against the right-aligned
            // amount next to it.
            table.addCell(getDataCellSubtotals(context.getString(R.string.subtotal), Element.ALIGN_LEFT));
            if (containsDiscount) table.addCell(getDataCellSubtotals(" ", Element.ALIGN_RIGHT));
            // The order's stored subtotal is used, not a sum of the line subtotals shown above.
            table.addCell(getDataCellSubtotals(FormatHelper.getFormattedPrice(order.getSubtotal()) + " " + order.getCurrency(), Element.ALIGN_RIGHT));

            // Add delivery if not 0
            if (order.getDeliveryCost() != 0) {
                // The delivery row appears only for a non-zero delivery cost; a negative cost also
                // passes this check.
                table.addCell(getDataCellSubtotals(" ", Element.ALIGN_RIGHT));
                if (withPictures) table.addCell(getDataCellSubtotals(" ", Element.ALIGN_RIGHT));
                table.addCell(getDataCellSubtotals(" ", Element.ALIGN_RIGHT));
                if (Settings.isInvoiceWithEan(context)) table.addCell(getDataCellSubtotals(" ", Element.ALIGN_LEFT));
                if (Settings.isInvoiceWithArticleNr(context))table.addCell(getDataCellSubtotals(" ", Element.ALIGN_LEFT));
                if (Settings.isInvoiceWithCustomAttr1(context)) table.addCell(getDataCellSubtotals(" ", Element.ALIGN_LEFT));
                if (Settings.isInvoiceWithCustomAttr2(context)) table.addCell(getDataCellSubtotals(" ", Element.ALIGN_LEFT));
                if (Settings.isInvoiceWithCustomAttr3(context)) table.addCell(getDataCellSubtotals(" ", Element.ALIGN_LEFT));
                if (Settings.isInvoiceWithStorageArea(context)) table.addCell(getDataCellSubtotals(" ", Element.ALIGN_LEFT));
                if (Settings.isInvoiceWithColor(context)) table.addCell(getDataCellSubtotals(" ", Element.ALIGN_LEFT));
                if (Settings.isInvoiceWithSize(context)) table.addCell(getDataCellSubtotals(" ", Element.ALIGN_LEFT));
                if (Settings.getTaxVatMwst(context) > 0) table.addCell(getDataCellSubtotals(" ", Element.ALIGN_RIGHT));
                table.addCell(getDataCellSubtotals(" ", Element.ALIGN_RIGHT));
                if (hasOrderProductsWithReturnBookings(order)) table.addCell(getDataCellSubtotals(" ", Element.ALIGN_RIGHT));
                table.addCell(getDataCellSubtotals(context.getString(R.string.delivery), Element.ALIGN_LEFT));
                if (containsDiscount) table.addCell(getDataCellSubtotals(" ", Element.ALIGN_RIGHT));
                table.addCell(getDataCellSubtotals(FormatHelper.getFormattedPrice(order.getDeliveryCost()) + " " + order.getCurrency(), Element.ALIGN_RIGHT));
            }

            // Add tax if > 0
            if (Settings.getTaxVatMwst(context) > 0) {
                // The tax row is added only when a tax rate above zero is configured, which
                // matches the condition for the tax column.
                table.addCell(getDataCellSubtotals(" ", Element.ALIGN_RIGHT));
                if (withPictures) table.addCell(getDataCellSubtotals(" ", Element.ALIGN_RIGHT));
                table.addCell(getDataCellSubtotals(" ", Element.ALIGN_RIGHT));
                if (Settings.isInvoiceWithEan(context)) table.addCell(getDataCellSubtotals(" ", Element.ALIGN_LEFT));
                if (Settings.isInvoiceWithArticleNr(context))table.addCell(getDataCellSubtotals(" ", Element.ALIGN_LEFT));
                if (Settings.isInvoiceWithCustomAttr1(context)) table.addCell(getDataCellSubtotals(" ", Element.ALIGN_LEFT));
                if (Settings.isInvoiceWithCustomAttr2(context)) table.addCell(getDataCellSubtotals(" ", Element.ALIGN_LEFT));
                if (Settings.isInvoiceWithCustomAttr3(context)) table.addCell(getDataCellSubtotals(" ", Element.ALIGN_LEFT));
                if (Settings.isInvoiceWithStorageArea(context)) table.addCell(getDataCellSubtotals(" ", Element.ALIGN_LEFT));
                if (Settings.isInvoiceWithColor(context)) table.addCell(getDataCellSubtotals(" ", Element.ALIGN_LEFT));
                if (Settings.isInvoiceWithSize(context)) table.addCell(getDataCellSubtotals(" ", Element.ALIGN_LEFT));
                // Inside this block the tax rate is known to be above zero. The first of these two
                // unconditional blanks therefore fills the tax column and the second fills the
                // quantity column.
                table.addCell(getDataCellSubtotals(" ", Element.ALIGN_RIGHT));
                table.addCell(getDataCellSubtotals(" ", Element.ALIGN_RIGHT));
                if (hasOrderProductsWithReturnBookings(order)) table.addCell(getDataCellSubtotals(" ", Element.ALIGN_RIGHT));
                // Uses the same tax type label as the tax column header.
                table.addCell(getDataCellSubtotals(context.getString(R.string.value_string_placeholder, Settings.getTaxType(context)), Element.ALIGN_LEFT));
                if (containsDiscount) table.addCell(getDataCellSubtotals(" ", Element.ALIGN_RIGHT));
                // The tax amount stored on the order, not one recalculated here.
                table.addCell(getDataCellSubtotals(FormatHelper.getFormattedPrice((order.getTax())) + " " + order.getCurrency(), Element.ALIGN_RIGHT));
            }

            // Add total
            table.addCell(getDataCellTotal(" ", Element.ALIGN_RIGHT));
            // The total row uses gray, bold cells. Its blank cells still cover every column before
            // the label so the amount lands in the subtotal column.
            if (withPictures)  table.addCell(getDataCellTotal(" ", Element.ALIGN_RIGHT));
            table.addCell(getDataCellTotal(" ", Element.ALIGN_RIGHT));
            if (Settings.isInvoiceWithEan(context))table.addCell(getDataCellTotal(" ", Element.ALIGN_RIGHT));
            if (Settings.isInvoiceWithArticleNr(context))table.addCell(getDataCellTotal(" ", Element.ALIGN_RIGHT));
            if (Settings.isInvoiceWithCustomAttr1(context)) table.addCell(getDataCellTotal(" ", Element.ALIGN_LEFT));
            if (Settings.isInvoiceWithCustomAttr2(context)) table.addCell(getDataCellTotal(" ", Element.ALIGN_LEFT));
            if (Settings.isInvoiceWithCustomAttr3(context)) table.addCell(getDataCellTotal(" ", Element.ALIGN_LEFT));
            if (Settings.isInvoiceWithStorageArea(context)) table.addCell(getDataCellTotal(" ", Element.ALIGN_LEFT));
            if (Settings.isInvoiceWithColor(context)) table.addCell(getDataCellTotal(" ", Element.ALIGN_LEFT));
            if (Settings.isInvoiceWithSize(context)) table.addCell(getDataCellTotal(" ", Element.ALIGN_LEFT));
            if (Settings.getTaxVatMwst(context) > 0) table.addCell(getDataCellTotal(" ", Element.ALIGN_RIGHT));
            table.addCell(getDataCellTotal(" ", Element.ALIGN_RIGHT));
            if (hasOrderProductsWithReturnBookings(order)) table.addCell(getDataCellTotal(" ", Element.ALIGN_RIGHT));
            // Add bold
            table.addCell(getDataCellTotal(context.getString(R.string.total), Element.ALIGN_LEFT));
            // Keeps the discount column empty so the total amount stays aligned with the line
            // subtotals.
            if (containsDiscount) table.addCell(getDataCellTotal(" ", Element.ALIGN_RIGHT));
            // The order's stored total, followed by its currency.
            table.addCell(getDataCellTotal(FormatHelper.getFormattedPrice(order.getTotal()) + " " + order.getCurrency(), Element.ALIGN_RIGHT));
        }

        // When prices are off, the table ends after the product rows with no footer rows at all.
        return table;
    }

    /**
     * Returns true if any order product has a returned quantity above zero, and false for an order
     * with no products. Every call runs a fresh query.
     */
    private boolean hasOrderProductsWithReturnBookings(Order order) {
        List<OrderProduct> orderProducts = DBOrderProduct.query(context, "order_nr = ?", new String[]{String.valueOf(order.getId())}, null);
        for (OrderProduct op : orderProducts) {
            if (op.getQuantityReturn() > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns null on read or image-format errors. A null product or thumbnail file is not handled
     * here and throws, which the caller's catch turns into a blank cell.
     */
    private Image getProductImage(Product product) {
        File file = product.getPictureThumb(context);
        // The buffer is sized to the file length cast to int. A missing file reports a length of 0
        // and then fails to open in the try block.
        byte[] buffer = new byte[(int) file.length()];
        DataInputStream in;
        try {
            in = new DataInputStream(new FileInputStream(file));
            // readFully keeps reading until the buffer is full, so the whole file is read and not
            // just the first chunk.
            in.readFully(buffer);
            in.close();
            // The image format is detected from the bytes, so any format iText recognises is
            // accepted.
            return Image.getInstance(buffer);
        } catch (IOException | BadElementException ex) {
            // Returning null lets the caller fall back to a blank cell.
            return null;
        }
    }
    
    /**
     * Returns null when there is no company, no logo file, or the file cannot be read or decoded.
     * getHeader relies on that null to choose the single-column layout.
     */
    private Image getCompanyLogo() {
        Company company = DBCompany.querySingle(context, null, null, null);
        if (company != null) {
            // A null file means no logo is configured, and the method falls through to null.
            File file = company.getLogo(context);
            if (file != null) {
                // Same read-and-decode steps as getProductImage: the whole file into one buffer,
                // then decoded by iText.
                byte[] buffer = new byte[(int) file.length()];
                DataInputStream in;
                try {
                    in = new DataInputStream(new FileInputStream(file));
                    in.readFully(buffer);
                    in.close();
                    return Image.getInstance(buffer);
                } catch (IOException | BadElementException ex) {
                    return null;
                }
            }
        }
        // Covers both a missing company record and a missing logo file.
        return null;
    }

    /**
     * Header cells are borderless, in bold small type on a light gray fill, with extra bottom
     * padding. The total row reuses the same look.
     */
    private PdfPCell getDataCellHeader(String text, int defaultAlignement) throws IOException, DocumentException {
        PdfPCell cell = new PdfPCell();
        cell.setBorder(PdfPCell.NO_BORDER);
        cell.setPaddingBottom(10);
        // 0.8 on iText's gray scale, where 0 is black and 1 is white, gives a light gray
        // background.
        cell.setGrayFill(0.8f);
        Paragraph paragraph = new Paragraph(text, getFontBold(getFontSizeSmall()));
        paragraph.setAlignment(defaultAlignement);
        cell.addElement(paragraph);
        return cell;
    }

    /**
     * Only the bottom border can be drawn; top, left and right widths are zero. addBorderWidth
     * switches between a closing row, with a 0.5-point line and 10 points of padding, and a row
     * that flows into the description row below it.
     */
    private PdfPCell getDataCellProduct(String text, int defaultAlignement, boolean addBorderWidth) throws IOException, DocumentException {
        PdfPCell cell = new PdfPCell();
        cell.setBorderWidthTop(0f);
        cell.setBorderWidthLeft(0f);
        cell.setBorderWidthRight(0f);
        // False is passed for main rows when descriptions are on; description rows always pass
        // true.
        if (addBorderWidth) {
            cell.setBorderWidthBottom(0.5f);
            cell.setPaddingBottom(10);
        } else {
            cell.setBorderWidthBottom(0f);
            cell.setPaddingBottom(0);
        }
        // Vertical centring lines the text up with a 40-point thumbnail cell in the same row.
        cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
        Paragraph paragraph = new Paragraph(text, getFontNormal(getFontSizeSmall()));
        paragraph.setAlignment(defaultAlignement);
        cell.addElement(paragraph);
        return cell;
    }

    /**
     * Plain borderless cells in normal small type for the subtotal, delivery and tax rows.
     */
    private PdfPCell getDataCellSubtotals(String text, int defaultAlignement) throws IOException, DocumentException {
        PdfPCell cell = new PdfPCell();
        cell.setBorder(PdfPCell.NO_BORDER);
        cell.setPaddingBottom(10);
        Paragraph paragraph = new Paragraph(text, getFontNormal(getFontSizeSmall()));
        paragraph.setAlignment(defaultAlignement);
        cell.addElement(paragraph);
        return cell;
    }

    /**
     * Same style as the header cells, so the total row is framed visually like the table head.
     */
    private PdfPCell getDataCellTotal(String text, int defaultAlignement) throws IOException, DocumentException {
        PdfPCell cell = new PdfPCell();
        cell.setBorder(PdfPCell.NO_BORDER);
        cell.setPaddingBottom(10);
        cell.setGrayFill(0.8f);
        Paragraph paragraph = new Paragraph(text, getFontBold(getFontSizeSmall()));
        paragraph.setAlignment(defaultAlignement);
        cell.addElement(paragraph);
        return cell;
    }

    /**
     * Bold, centred text taken straight from the invoice settings. createPdf calls this only when
     * that text is non-empty.
     */
    private Paragraph getAdditionalText() throws IOException, DocumentException {
        Paragraph paragraph = new Paragraph(Settings.getInvoiceAdditionalText(context), getFontBold());
        paragraph.setAlignment(Paragraph.ALIGN_CENTER);
        return paragraph;
    }

    /**
     * Returns an empty paragraph when there is no company or every bank field is empty. Otherwise
     * it adds a separator, a title and one labelled line for each non-empty field.
     */
    private Paragraph getBankData() throws IOException, DocumentException {
        Paragraph paragraph = new Paragraph();
        Company company = DBCompany.querySingle(context, null, null, null);
        // At least one non-empty bank field is needed before the separator and title are shown, so
        // no bare heading appears.
        if(company != null && (
                !company.getBankName().isEmpty()
                ||!company.getIbanCode().isEmpty()
                || !company.getBicCode().isEmpty()
                || !company.getAccountHolder().isEmpty()
                || !company.getAccountNumber().isEmpty()
                || !company.getBranchCode().isEmpty()
                || !company.getReference().isEmpty()
        )) {
            // A row of dashes serves as the separator, in place of a drawn line.
            paragraph.add(new Paragraph("----------------------------------------------------", getFontBold()));
            paragraph.add(new Paragraph(context.getString(R.string.bank_data), getFontBold()));
            if(!company.getBankName().isEmpty())
                paragraph.add(new Paragraph(context.getString(R.string.bankname) + ":  " + company.getBankName(), getFontNormal()));
            if(!company.getIbanCode().isEmpty())
                paragraph.add(new Paragraph(context.getString(R.string.iban) + ":  " + company.getIbanCode(), getFontNormal()));
            if(!company.getBicCode().isEmpty())
                paragraph.add(new Paragraph(context.getString(R.string.bic_swift) + ": " + company.getBicCode(), getFontNormal()));
            if(!company.getAccountHolder().isEmpty())
                paragraph.add(new Paragraph(context.getString(R.string.account_holder) + ": " + company.getAccountHolder(), getFontNormal()));
            if(!company.getAccountNumber().isEmpty())
                paragraph.add(new Paragraph(context.getString(R.string.account_number) + ": " + company.getAccountNumber(), getFontNormal()));
            if(!company.getBranchCode().isEmpty())
                paragraph.add(new Paragraph(context.getString(R.string.branch_code) + ": " + company.getBranchCode(), getFontNormal()));
            if(!company.getReference().isEmpty())
                paragraph.add(new Paragraph(context.getString(R.string.reference) + ": " + company.getReference(), getFontNormal()));
        }
        // createPdf adds the result whatever its content, so an empty paragraph simply adds
        // nothing visible.
        return paragraph;
    }
}
