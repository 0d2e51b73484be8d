/*
 * Renders a purchase order as an A4 PDF file, using iText tables for the layout and the app's
 * settings, database helpers and content provider for the data. createPdf is the only entry point:
 * it opens the writer on a file named after the order number, then stacks blocks in a fixed order:
 * the company header, the supplier and order-details table, the note, the product table and
 * optional closing text. The product table is the core. Settings and the order's discount state
 * decide which columns exist. The header, every product and description row, and every summary row
 * must add one cell per column in the same order as the width list, or iText shifts cells into the
 * wrong columns.
 */
package ch.huber.storagemanager.pdf;

import android.content.Context;
import android.database.Cursor;

import ch.huber.storagemanager.R;
import ch.huber.storagemanager.database.models.Company;
import ch.huber.storagemanager.database.models.Product;
import ch.huber.storagemanager.database.models.ProductStorageArea;
import ch.huber.storagemanager.database.models.PurchaseOrder;
import ch.huber.storagemanager.database.models.PurchaseOrderProduct;
import ch.huber.storagemanager.database.models.Supplier;
import ch.huber.storagemanager.filehandler.FileHandler;
import ch.huber.storagemanager.helper.calculations.PurchaseOrderProductCalc;
import ch.huber.storagemanager.helper.formats.DateTimeFormatHelper;
import ch.huber.storagemanager.helper.formats.FormatHelper;
import ch.huber.storagemanager.helper.product.ProductHelper;
import ch.huber.storagemanager.helper.tables.DBCompany;
import ch.huber.storagemanager.helper.tables.DBProduct;
import ch.huber.storagemanager.helper.tables.DBProductStorageArea;
import ch.huber.storagemanager.helper.tables.DBPurchaseOrderProduct;
import ch.huber.storagemanager.helper.tables.DBSupplier;
import ch.huber.storagemanager.helper.utils.UtilsHelper;
import ch.huber.storagemanager.provider.PurchaseorderproductProvider;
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
import com.itextpdf.text.Rectangle;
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
 * Font helpers such as getFontBold, getFontNormal and getFontSize, and addMetaData, are not
 * declared here and come from the Pdf superclass.
 */
public class PurchaseOrderPdf extends Pdf {

    /**
     * Used for settings lookups, string resources, database helpers and the content resolver
     * throughout the build.
     */
    Context context;
    /**
     * Per-call flag copied from createPdf; getDataTable reads it to decide whether the picture
     * column exists in every row it builds.
     */
    private boolean withPictures = false; // set only true if pdf is supposed to show product images

    public PurchaseOrderPdf(Context context) {
        super(context);
        this.context = context;
    }

    /**
     * Builds and writes the whole PDF for one order. IO and document errors raised while adding
     * content are caught and dropped, so a failed build leaves at most a partly written file and
     * nothing reaches the caller.
     */
    public void createPdf(PurchaseOrder purchaseOrder, boolean withPictures) {

        // Must be set before getDataTable runs, because the column widths and every row check this
        // field.
        this.withPictures = withPictures;

        Document document = getDocument();

        try {
            // The PdfWriter has to be bound to the document before open(), otherwise iText has
            // nowhere to send the pages.
            setPdfWriter(document, purchaseOrder);
            addMetaData(document, Settings.getPurchaseorderTitle(context));
            // Content can only be added after open(); every add below relies on this order.
            document.open();
            document.add(getHeader());
            // Blank single-space paragraphs act as vertical spacing between blocks; iText gives
            // each one a line of height.
            document.add(new Paragraph(" "));
            document.add(new Paragraph(" "));
            document.add(new Paragraph(" "));
            document.add(getSupplierTable(purchaseOrder));
            document.add(new Paragraph(" "));
            document.add(new Paragraph(" "));
            // getNoteParagraph returns an empty paragraph when the order has no note, so this add
            // is harmless in that case.
            document.add(getNoteParagraph(purchaseOrder));
            document.add(new Paragraph(" "));
            document.add(getDataTable(purchaseOrder));
            // The closing text block is added only when the setting holds a non-empty string,
            // together with one spacer line before it.
            if (!Settings.getPurchaseOrderAdditionalText(context).isEmpty()) {
                document.add(new Paragraph(" "));
                document.add(getAdditionalText());
            }
        } catch (DocumentException | IOException d) {
            // error
        }

        // Runs after both a successful build and a caught exception, so the output stream is
        // closed in either case.
        document.close();
    }

    private Document getDocument() {
        return new Document(PageSize.A4);
    }

    /**
     * Output file is "<order number>.pdf" in the purchase-order PDF directory; building the same
     * order again writes to the same path.
     */
    private Document setPdfWriter(Document document, PurchaseOrder purchaseOrder) throws FileNotFoundException, DocumentException {
        String filename = purchaseOrder.getPurchaseorderNr() + ".pdf";
        PdfWriter.getInstance(document, new FileOutputStream(new File(FileHandler.getPurchaseOrdersPdfDirectory(context), filename)));
        return document;
    }

    /**
     * Header row of the page: the logo beside the company data when a logo exists and the logo
     * setting is on, otherwise the company data alone across the full width.
     */
    private PdfPTable getHeader() throws DocumentException, IOException {

        PdfPTable headerTable;

        // getCompanyLogoCell calls getCompanyLogo again instead of reusing this result, so that
        // branch must only be reached after this check found a logo.
        if (getCompanyLogo() != null && Settings.isPurchaseorderLogo(context)) {
            headerTable = new PdfPTable(2);
            // Relative widths 1:1 split the full page width evenly, giving each cell half.
            headerTable.setWidths(new float[]{1, 1});
            headerTable.setWidthPercentage((float) 100);
            headerTable.addCell(getCompanyLogoCell());
            headerTable.addCell(getCompanyDataCell());
        } else {
            headerTable = new PdfPTable(1);
            headerTable.setWidths(new float[]{1});
            headerTable.setWidthPercentage((float) 100);
            headerTable.addCell(getCompanyDataCell());
        }

        return headerTable;
    }

    /**
     * Precondition: a company logo must be loadable, because the Image returned by getCompanyLogo
     * is used without a null check.
     */
    private PdfPCell getCompanyLogoCell() {
        Image image = getCompanyLogo();
        image.setBorder(Image.NO_BORDER);
        // scaleToFit keeps the aspect ratio while fitting inside 200 by 80 points; for example, a
        // 1000 by 200 image becomes 200 by 40.
        image.scaleToFit(200, 80);
        PdfPCell logoCell = new PdfPCell(image);
        logoCell.setBorder(Rectangle.NO_BORDER);
        logoCell.setPaddingTop(10);
        return logoCell;
    }

    /**
     * Builds the right-aligned block of the ordering company's own details from the single company
     * row. Each line appears only when its text is non-empty.
     */
    private PdfPCell getCompanyDataCell() throws IOException, DocumentException {

        PdfPCell companyDataCell = new PdfPCell();
        companyDataCell.setBorder(Rectangle.NO_BORDER);

        Company company = DBCompany.querySingle(context, null, null, null);

        // Defaults are empty strings, so with no company record every check below fails and the
        // cell holds an empty paragraph.
        String companyName = "";
        String companyAddressAddition = "";
        String companyContactDetails = "";
        String companyWebsite = "";
        String companyAddress = "";
        String companyTaxDetails = "";

        if (company != null) {
            companyName = company.getCompanyName();
            companyAddressAddition = company.getAddressAddition();
            // Contact details are only the two phone numbers, joined with ", "; the four trailing
            // empty arguments fill the address slots that are not used here.
            companyContactDetails = UtilsHelper.getAddress(", ", company.getPhone1(), company.getPhone2(), "", "", "", "");
            companyWebsite = company.getWebsite();
            // Each value gets its localized label in brackets only when the value is non-empty;
            // for example, a tax number "123" becomes "123 (<tax nr label>)", while an empty one
            // stays "".
            companyTaxDetails = UtilsHelper.getAddress(", ", company.getTaxNr() + (company.getTaxNr().isEmpty() ? "" : " (" + context.getString(R.string.tax_nr) + ")"), company.getFiscalCode() + (company.getFiscalCode().isEmpty() ? "" : " (" + context.getString(R.string.fiscal_code) + ")"), "", "", "", "");
            // Here the two leading slots are left empty and only street, zip code, city and
            // country are passed to the joiner.
            companyAddress = UtilsHelper.getAddress(", ", "", "", company.getStreet(), company.getZipCode(), company.getCity(), company.getCountry());
        }

        Paragraph companyParagraph = new Paragraph();
        companyParagraph.setAlignment(Element.ALIGN_RIGHT);
        // Lines go in a fixed order: the bold name, then the address addition, address, phones,
        // website and tax details in the normal font.
        if (!companyName.isEmpty()) companyParagraph.add(getCompanyParagraph(companyName, getFontBold(), Element.ALIGN_RIGHT));
        if (!companyAddressAddition.isEmpty()) companyParagraph.add(getCompanyParagraph(companyAddressAddition, getFontNormal(), Element.ALIGN_RIGHT));
        if (!companyAddress.isEmpty()) companyParagraph.add(getCompanyParagraph(companyAddress, getFontNormal(), Element.ALIGN_RIGHT));
        if (!companyContactDetails.isEmpty()) companyParagraph.add(getCompanyParagraph(companyContactDetails, getFontNormal(), Element.ALIGN_RIGHT));
        if (!companyWebsite.isEmpty()) companyParagraph.add(getCompanyParagraph(companyWebsite, getFontNormal(), Element.ALIGN_RIGHT));
        if (!companyTaxDetails.isEmpty()) companyParagraph.add(getCompanyParagraph(companyTaxDetails, getFontNormal(), Element.ALIGN_RIGHT));

        companyDataCell.addElement(companyParagraph);

        return companyDataCell;
    }

    private Paragraph getCompanyParagraph(String text, Font font, int align) {
        Paragraph p = new Paragraph(text, font);
        p.setAlignment(align);
        return p;
    }

    /**
     * Full-width black rule 1 point thick with no vertical offset; it is used under the order
     * title.
     */
    private LineSeparator getHorizontalLine() {
        return new LineSeparator(1f, 100F, BaseColor.BLACK, Element.ALIGN_CENTER, 0f);
    }

    private PdfPTable getSupplierTable(PurchaseOrder purchaseOrder) throws DocumentException, IOException {

        PdfPTable supplierTable = new PdfPTable(2);
        // Relative widths 3:2 give the supplier block 60% and the order details 40% of the page
        // width.
        supplierTable.setWidths(new float[]{3, 2});
        supplierTable.setWidthPercentage((float) 100);
        supplierTable.addCell(getSupplierDataCell(purchaseOrder));
        supplierTable.addCell(getPurchaseOrderDetailsCell(purchaseOrder));

        return supplierTable;
    }

    /**
     * The supplier address comes from fields stored on the purchase order itself. Only the tax
     * number and fiscal code are read from the current supplier record.
     */
    private PdfPCell getSupplierDataCell(PurchaseOrder purchaseOrder) throws IOException, DocumentException {

        PdfPCell supplierDataCell = new PdfPCell();
        supplierDataCell.setBorder(Rectangle.NO_BORDER);

        Paragraph supplierParagraph = new Paragraph();

        // Supplier
        supplierParagraph.add(new Paragraph(context.getString(R.string.supplier) + ":", getFontBold()));
        // The six address parts are joined with newlines so each prints on its own line.
        supplierParagraph.add(new Paragraph(UtilsHelper.getAddress("\n", purchaseOrder.getSupplierName(), purchaseOrder.getSupplierAddressAddition(), purchaseOrder.getSupplierStreet(), purchaseOrder.getSupplierZip(), purchaseOrder.getSupplierCity(), purchaseOrder.getSupplierCountry()), getFontNormal()));
        // Looked up by the order's supplier id; when no record is returned, the tax lines are
        // skipped and only the stored address is shown.
        Supplier supplier = DBSupplier.querySingle(context, purchaseOrder.getSupplierId());
        if (supplier != null) {
            // The tax-number line is printed when either the tax number or the fiscal code is
            // non-empty.
            if (!supplier.getTaxNr().isEmpty() || !supplier.getFiscalCode().isEmpty()) {
                supplierParagraph.add(new Paragraph(context.getString(R.string.tax_nr) + ": " + supplier.getTaxNr(), getFontNormal()));
            }
            // The fiscal code line is independent and follows the tax line when set.
            if (!supplier.getFiscalCode().isEmpty()) {
                supplierParagraph.add(new Paragraph(context.getString(R.string.fiscal_code) + ": " + supplier.getFiscalCode(), getFontNormal()));
            }
        }

        supplierDataCell.addElement(supplierParagraph);

        return supplierDataCell;
    }

    /**
     * Returns an empty paragraph rather than null when there is no note, so createPdf can add the
     * result unconditionally.
     */
    private Paragraph getNoteParagraph(PurchaseOrder purchaseOrder) throws IOException, DocumentException {
        Paragraph p = new Paragraph();
        if (!purchaseOrder.getNote().isEmpty()) {
            p.add(new Paragraph(context.getString(R.string.note) + ": ", getFontBold()));
            p.add(new Paragraph(purchaseOrder.getNote(), getFontNormal()));
        }
        return p;
    }

    /**
     * Right-hand block: the configured order title 5 points larger than the base font, a rule
     * under it, then a two-column label/value table with the number, the date and the optional
     * delivery text.
     */
    private PdfPCell getPurchaseOrderDetailsCell(PurchaseOrder purchaseOrder) throws DocumentException, IOException {

        PdfPCell purchaseOrderDetailsCell = new PdfPCell();
        purchaseOrderDetailsCell.setBorder(Rectangle.NO_BORDER);

        // headline
        Paragraph title = new Paragraph(Settings.getPurchaseorderTitle(context), getFontBold(getFontSize() + 5));
        // Adds 8 points of space between the title and the rule below it.
        title.setSpacingAfter(8);
        purchaseOrderDetailsCell.addElement(title);

        // line
        purchaseOrderDetailsCell.addElement(getHorizontalLine());

        // table with details
        PdfPTable table = new PdfPTable(2);
        table.setWidths(new float[]{1, 1});
        table.setWidthPercentage((float) 100);

        // Number
        table.addCell(getPurchaseOrderDetailsLineCell(Element.ALIGN_LEFT, context.getString(R.string.nr)));
        table.addCell(getPurchaseOrderDetailsLineCell(Element.ALIGN_RIGHT, String.valueOf(purchaseOrder.getPurchaseorderNr())));

        // Date
        table.addCell(getPurchaseOrderDetailsLineCell(Element.ALIGN_LEFT, context.getString(R.string.date)));

        // The setting chooses between the short date-and-time format and the date only, for the
        // same stored order date.
        if (Settings.isPurchaseorderPdfWithTime(context)) {
            table.addCell(getPurchaseOrderDetailsLineCell(Element.ALIGN_RIGHT, DateTimeFormatHelper.getDateTimeShort(purchaseOrder.getDate())));
        } else {
            table.addCell(getPurchaseOrderDetailsLineCell(Element.ALIGN_RIGHT, DateTimeFormatHelper.getDate(purchaseOrder.getDate())));
        }

        // Delivery
        if (!purchaseOrder.getDelivery().isEmpty()) {
            // The delivery label/value pair is added as a whole row only when the delivery text is
            // non-empty, keeping the two-column table balanced.
            table.addCell(getPurchaseOrderDetailsLineCell(Element.ALIGN_LEFT, context.getString(R.string.delivery)));
            table.addCell(getPurchaseOrderDetailsLineCell(Element.ALIGN_RIGHT, purchaseOrder.getDelivery()));
        }

        purchaseOrderDetailsCell.addElement(table);

        return purchaseOrderDetailsCell;
    }

    /**
     * Borderless label or value cell. Because the paragraph is added with addElement, iText lays
     * it out in composite mode, where the paragraph's own alignment counts; that is why the
     * alignment is set on the paragraph as well as on the cell.
     */
    private PdfPCell getPurchaseOrderDetailsLineCell(int align, String text) throws IOException, DocumentException {
        PdfPCell cell = new PdfPCell();
        cell.setBorder(Rectangle.NO_BORDER);
        cell.setHorizontalAlignment(align);
        Paragraph p = new Paragraph(text, getFontNormal());
        p.setAlignment(align);
        cell.addElement(p);
        return cell;
    }

    /**
     * Decides whether the discount column exists at all. It stops at the first line with a
     * discount above zero; with no lines, or only zero or negative discounts, it returns false.
     */
    private boolean isPurchaseOrderContainsDiscount(PurchaseOrder purchaseOrder) {
        // The "purchaseorder_nr" column is matched against the order's id, the same key that
        // getDataTable uses in its cursor query.
        List<PurchaseOrderProduct> purchaseOrderProducts = DBPurchaseOrderProduct.query(context, "purchaseorder_nr=?", new String[]{String.valueOf(purchaseOrder.getId())}, null);
        boolean containsDiscount = false;
        for (PurchaseOrderProduct pop : purchaseOrderProducts) {
            if (pop.getDiscount() > 0) {
                containsDiscount = true;
                break;
            }
        }
        return containsDiscount;
    }

    /**
     * Builds the product table plus the summary rows. The column set is chosen once from settings,
     * withPictures and containsDiscount, and every row below repeats the same conditions in the
     * same order so each row fills exactly one table width.
     */
    private PdfPTable getDataTable(PurchaseOrder purchaseOrder) throws IOException, DocumentException {

        DecimalFormat df = new DecimalFormat("0.00");

        // check if purchaseOrder contains discounts (only display column when purchaseOrder contains discount)
        boolean containsDiscount = isPurchaseOrderContainsDiscount(purchaseOrder);

        // Calculate column width
        ArrayList<Float> colWidthsList = new ArrayList<>();
        // Relative widths are added in display order; the list length becomes the column count.
        // For example, with no optional columns, prices on, no tax and no discount, this yields
        // [1,4,2,2,2], a sum of 11, so position gets about 9% of the width, product about 36% and
        // each of the rest about 18%.
        colWidthsList.add(new Float(1)); // 0 -> PosNr
        if (withPictures) colWidthsList.add(new Float(1.8)); // PRODUCT_PICTURE
        colWidthsList.add(new Float(4)); // 1-> PRODUCT
        if (Settings.isPurchaseorderWithEan(context)) colWidthsList.add(new Float(2)); // 2 -> EAN_CODE
        if (Settings.isPurchaseorderWithArticleNr(context)) colWidthsList.add(new Float(2)); // 3 -> ARTICLE_NR
        if (Settings.isPurchaseorderWithCustomAttr1(context)) colWidthsList.add(new Float(2)); // 4 -> CUSTOM_ATTR_1
        if (Settings.isPurchaseorderWithCustomAttr2(context)) colWidthsList.add(new Float(2)); // 5 -> CUSTOM_ATTR_2
        if (Settings.isPurchaseorderWithCustomAttr3(context)) colWidthsList.add(new Float(2)); // 6 -> CUSTOM_ATTR_3
        if (Settings.isPurchaseorderWithStorageArea(context)) colWidthsList.add(new Float(2)); // 7 -> STORAGE_AREA
        if (Settings.isPurchaseorderWithColor(context)) colWidthsList.add(new Float(2)); // 8 -> COLOR
        if (Settings.isPurchaseorderWithSize(context)) colWidthsList.add(new Float(2)); // 9 -> SIZE
        // The tax-rate column requires both prices on and a configured tax rate above zero; the
        // same pair of conditions guards this column in the header, the product rows and the
        // description rows.
        if (Settings.isPurchaseorderPrices(context) && Settings.getTaxVatMwst(context) > 0)
            colWidthsList.add(new Float(2)); // 10 -> VAT_MWST
        colWidthsList.add(new Float(2)); // 11 -> QUANTITY
        // Price, optional discount and line subtotal form a group that exists only when prices are
        // shown; the summary rows below are also built only in that case.
        if (Settings.isPurchaseorderPrices(context)) {
            colWidthsList.add(new Float(2)); // 12 -> PRICE
            if (containsDiscount) colWidthsList.add(new Float(2)); // 13 -> DISCOUNT
            colWidthsList.add(new Float(2)); // 14 -> TOTAL_PRICE
        }

        // convert Arraylist to Float[]
        float[] colWidths = new float[colWidthsList.size()];
        // PdfPTable takes a primitive float array, so the boxed list is unboxed value by value.
        for (int i = 0; i < colWidthsList.size(); i++) {
            colWidths[i] = colWidthsList.get(i);
        }

        PdfPTable table = new PdfPTable(colWidths);
        table.setWidthPercentage((float) 100);

        // table header
        table.addCell(getDataCellHeader(context.getString(R.string.position_short), Element.ALIGN_LEFT));
        // Header cells are added in exactly the width order above. The picture column gets a blank
        // heading.
        if (withPictures) {
            table.addCell(getDataCellHeader(" ", Element.ALIGN_LEFT));
        }
        table.addCell(getDataCellHeader(context.getString(R.string.product), Element.ALIGN_LEFT));
        if (Settings.isPurchaseorderWithEan(context)) table.addCell(getDataCellHeader(context.getString(R.string.ean_code), Element.ALIGN_LEFT));
        if (Settings.isPurchaseorderWithArticleNr(context)) table.addCell(getDataCellHeader(context.getString(R.string.article_nr), Element.ALIGN_LEFT));
        if (Settings.isPurchaseorderWithCustomAttr1(context)) table.addCell(getDataCellHeader(Settings.getProductCustomAttr1Name(context), Element.ALIGN_LEFT));
        if (Settings.isPurchaseorderWithCustomAttr2(context)) table.addCell(getDataCellHeader(Settings.getProductCustomAttr2Name(context), Element.ALIGN_LEFT));
        if (Settings.isPurchaseorderWithCustomAttr3(context)) table.addCell(getDataCellHeader(Settings.getProductCustomAttr3Name(context), Element.ALIGN_LEFT));
        if (Settings.isPurchaseorderWithStorageArea(context)) table.addCell(getDataCellHeader(context.getString(R.string.storagearea), Element.ALIGN_LEFT));
        if (Settings.isPurchaseorderWithColor(context)) table.addCell(getDataCellHeader(context.getString(R.string.color), Element.ALIGN_LEFT));
        if (Settings.isPurchaseorderWithSize(context)) table.addCell(getDataCellHeader(context.getString(R.string.size), Element.ALIGN_LEFT));
        // The tax column heading is the configured tax type put into a placeholder string
        // resource.
        if (Settings.isPurchaseorderPrices(context) && Settings.getTaxVatMwst(context) > 0) table.addCell(getDataCellHeader(context.getString(R.string.value_string_placeholder, Settings.getTaxType(context)), Element.ALIGN_RIGHT));
        table.addCell(getDataCellHeader(context.getString(R.string.quantity), Element.ALIGN_RIGHT));
        if (Settings.isPurchaseorderPrices(context)) {
            table.addCell(getDataCellHeader(context.getString(R.string.price), Element.ALIGN_RIGHT));
            if (containsDiscount) table.addCell(getDataCellHeader(context.getString(R.string.discount), Element.ALIGN_RIGHT));
            table.addCell(getDataCellHeader(context.getString(R.string.subtotal), Element.ALIGN_RIGHT));
        }

        // table data
        Cursor cursor = context.getContentResolver().query(PurchaseorderproductProvider.CONTENT_URI, null, "purchaseorder_nr=" + purchaseOrder.getId(), null, null);
        PurchaseOrderProduct purchaseOrderProduct;
        // On an empty result moveToFirst leaves the cursor after the last row, so the loop is
        // skipped and only the header and summary rows remain.
        cursor.moveToFirst();
        // One-based position number shown in the first column; it counts the rows read from the
        // cursor in order.
        int i = 1;
        while (!cursor.isAfterLast()) {

            purchaseOrderProduct = new PurchaseOrderProduct(cursor);
            // The product may be null when no product matches the stored id; the attribute cells
            // below then fall back to empty strings, while the title is taken from the order line
            // itself.
            Product product = DBProduct.querySingle(context, purchaseOrderProduct.getProduct());

            boolean showRastered = false;
            // When description rows follow, the product row draws no bottom border and the
            // description row closes the block instead; without descriptions each product row
            // draws its own line.
            if (!Settings.isPurchaseorderWithDescription(context)) showRastered = true;

            // Position
            table.addCell(getDataCellProduct(i + "", Element.ALIGN_LEFT, showRastered));

            // Product Image
            if (withPictures) {
                // A missing image and a failing lookup both end in the catch block, which adds a
                // blank cell. A null product makes getProductImage throw, and that is caught here
                // too, so this column always receives exactly one cell.
                try {
                    Image productImage = getProductImage(product);
                    if (productImage != null) {
                        productImage.setBorder(Image.NO_BORDER);
                        // Scaled to fit 38 by 38 points inside a cell fixed at 40 points high,
                        // leaving room for the 2-point right padding.
                        productImage.scaleToFit(38, 38);

                        PdfPCell productImageCell = new PdfPCell(productImage);
                        productImageCell.setPaddingRight(2);

                        // frame around product image
                        productImageCell.setBorderWidthTop(0);
                        productImageCell.setBorderWidthLeft(0);
                        productImageCell.setBorderWidthRight(0);
                        // The image cell copies getDataCellProduct's bottom-border rule so the
                        // row's separator line stays continuous.
                        if (showRastered) {
                            productImageCell.setBorderWidthBottom(0.5f);
                        } else {
                            productImageCell.setBorderWidthBottom(0);
                        }
                        productImageCell.setVerticalAlignment(Element.ALIGN_MIDDLE);
                        productImageCell.setFixedHeight(40);

                        table.addCell(productImageCell);
                    } else {
                        // Thrown on purpose so the null-image case shares the blank-cell fallback
                        // in the catch block.
                        throw new Exception();
                    }
                } catch (Exception e) {
                    table.addCell(getDataCellProduct(" ", Element.ALIGN_LEFT, showRastered));
                }
            }

            // Product Name
            table.addCell(getDataCellProduct(purchaseOrderProduct.getProductTitle(), Element.ALIGN_LEFT, showRastered));

            // EAN Code
            if (Settings.isPurchaseorderWithEan(context)) table.addCell(getDataCellProduct(product != null ? product.getEanCode() : "", Element.ALIGN_LEFT, showRastered));

            // Article Nr
            if (Settings.isPurchaseorderWithArticleNr(context)) table.addCell(getDataCellProduct(product != null ? product.getArticleNr() : "", Element.ALIGN_LEFT, showRastered));

            // Custom Attr 1
            if (Settings.isPurchaseorderWithCustomAttr1(context)) table.addCell(getDataCellProduct(product != null ? product.getCustomAttr1() : "", Element.ALIGN_LEFT, showRastered));

            // Custom Attr 2
            if (Settings.isPurchaseorderWithCustomAttr2(context)) table.addCell(getDataCellProduct(product != null ? product.getCustomAttr2() : "", Element.ALIGN_LEFT, showRastered));

            // Custom Attr 3
            if (Settings.isPurchaseorderWithCustomAttr3(context)) table.addCell(getDataCellProduct(product != null ? product.getCustomAttr3() : "", Element.ALIGN_LEFT, showRastered));

            // storage area
            if (Settings.isPurchaseorderWithStorageArea(context)) {
                String storageArea = "";
                // The storage area comes from the order line, not from the product; when no record
                // matches the id, the cell stays empty.
                ProductStorageArea productStorageArea = DBProductStorageArea.querySingle(context, purchaseOrderProduct.getProductStorageArea());
                if (productStorageArea != null) {
                    storageArea = ProductHelper.getProductStorageAreaAsText(context, productStorageArea);
                }
                table.addCell(getDataCellProduct(storageArea, Element.ALIGN_LEFT, showRastered));
            }

            // color
            if (Settings.isPurchaseorderWithColor(context)) table.addCell(getDataCellProduct(product != null ? product.getColor() : "", Element.ALIGN_LEFT, showRastered));

            // size
            if (Settings.isPurchaseorderWithSize(context)) table.addCell(getDataCellProduct(product != null ? product.getSize() : "", Element.ALIGN_LEFT, showRastered));

            // Tax MwSt
            if (Settings.isPurchaseorderPrices(context) && Settings.getTaxVatMwst(context) > 0)
                table.addCell(getDataCellProduct(FormatHelper.getFormattedPrice(purchaseOrderProduct.getTaxRate()) + "%", Element.ALIGN_RIGHT, showRastered));

            // Quantity
            table.addCell(getDataCellProduct(FormatHelper.getFormattedQuantity(context, purchaseOrderProduct.getQuantity()) + " " + (product != null ? product.getUnit() : Settings.getProductUnit(context)), Element.ALIGN_RIGHT, showRastered));

            // Per-line unit price, optional discount and subtotal; the subtotal is computed by
            // PurchaseOrderProductCalc for this line, while the currency comes from the order.
            if (Settings.isPurchaseorderPrices(context)) {
                // Single Price
                table.addCell(getDataCellProduct(FormatHelper.getFormattedPrice(purchaseOrderProduct.getUnitprice()) + " " + purchaseOrder.getCurrency(), Element.ALIGN_RIGHT, showRastered));

                // Product Discount
                if (containsDiscount)
                    table.addCell(getDataCellProduct(FormatHelper.getFormattedPrice(purchaseOrderProduct.getDiscount()) + " " + (purchaseOrderProduct.isDiscountInPercent() ? "%" : purchaseOrder.getCurrency()), Element.ALIGN_RIGHT, showRastered));

                // Total Price
                table.addCell(getDataCellProduct(FormatHelper.getFormattedPrice(PurchaseOrderProductCalc.getSubtotal(context, purchaseOrderProduct)) + " " + purchaseOrder.getCurrency(), Element.ALIGN_RIGHT, showRastered));
            }

            // The description row always draws its bottom border. It puts the product description
            // under the product column and a blank filler in every other column that exists,
            // matching the header conditions one by one.
            if (Settings.isPurchaseorderWithDescription(context)) {
                // Description
                table.addCell(getDataCellProduct(" ", Element.ALIGN_LEFT, true)); // position
                if (withPictures)
                    table.addCell(getDataCellProduct(" ", Element.ALIGN_LEFT, true)); // product image
                table.addCell(getDataCellProduct((product != null ? product.getDescription() : ""), Element.ALIGN_LEFT, true)); // description
                if (Settings.isPurchaseorderWithEan(context))
                    table.addCell(getDataCellProduct(" ", Element.ALIGN_LEFT, true));
                if (Settings.isPurchaseorderWithArticleNr(context))
                    table.addCell(getDataCellProduct(" ", Element.ALIGN_LEFT, true));
                if (Settings.isPurchaseorderWithCustomAttr1(context))
                    table.addCell(getDataCellProduct(" ", Element.ALIGN_LEFT, true));
                if (Settings.isPurchaseorderWithCustomAttr2(context))
                    table.addCell(getDataCellProduct(" ", Element.ALIGN_LEFT, true));
                if (Settings.isPurchaseorderWithCustomAttr3(context))
                    table.addCell(getDataCellProduct(" ", Element.ALIGN_LEFT, true));
                if (Settings.isPurchaseorderWithStorageArea(context))
                    table.addCell(getDataCellProduct(" ", Element.ALIGN_LEFT, true));
                if (Settings.isPurchaseorderWithColor(context))
                    table.addCell(getDataCellProduct(" ", Element.ALIGN_LEFT, true));
                if (Settings.isPurchaseorderWithSize(context))
                    table.addCell(getDataCellProduct(" ", Element.ALIGN_LEFT, true));
                if (Settings.isPurchaseorderPrices(context) && Settings.getTaxVatMwst(context) > 0)
                    table.addCell(getDataCellProduct(" ", Element.ALIGN_RIGHT, true)); // MwSt
                table.addCell(getDataCellProduct(" ", Element.ALIGN_RIGHT, true)); // quantity
                if (Settings.isPurchaseorderPrices(context)) {
                    table.addCell(getDataCellProduct(" ", Element.ALIGN_RIGHT, true)); // price
                    if (containsDiscount)
                        table.addCell(getDataCellProduct(" ", Element.ALIGN_RIGHT, true)); // discount
                    table.addCell(getDataCellProduct(" ", Element.ALIGN_RIGHT, true)); // subtotal
                }
            }

            // Advance the position counter and the cursor together; skipping moveToNext would loop
            // on the same row forever.
            i++;
            cursor.moveToNext();
        }
        // The cursor is closed only after the last row has been consumed.
        cursor.close();

        // Summary rows put their label in the price column and the amount in the last column. The
        // amounts are the order's stored subtotal, delivery cost, tax and total; they are not
        // summed from the rows above.
        if (Settings.isPurchaseorderPrices(context)) {

            // PurchaseOrder Subtotal
            table.addCell(getDataCellSubtotals(" ", Element.ALIGN_RIGHT)); // position
            if (withPictures)
                table.addCell(getDataCellSubtotals(" ", Element.ALIGN_RIGHT)); // product image
            table.addCell(getDataCellSubtotals(" ", Element.ALIGN_RIGHT)); // product
            if (Settings.isPurchaseorderWithEan(context))
                table.addCell(getDataCellSubtotals(" ", Element.ALIGN_LEFT));
            if (Settings.isPurchaseorderWithArticleNr(context))
                table.addCell(getDataCellSubtotals(" ", Element.ALIGN_LEFT));
            if (Settings.isPurchaseorderWithCustomAttr1(context))
                table.addCell(getDataCellSubtotals(" ", Element.ALIGN_LEFT));
            if (Settings.isPurchaseorderWithCustomAttr2(context))
                table.addCell(getDataCellSubtotals(" ", Element.ALIGN_LEFT));
            if (Settings.isPurchaseorderWithCustomAttr3(context))
                table.addCell(getDataCellSubtotals(" ", Element.ALIGN_LEFT));
            if (Settings.isPurchaseorderWithStorageArea(context))
                table.addCell(getDataCellSubtotals(" ", Element.ALIGN_LEFT));
            if (Settings.isPurchaseorderWithColor(context))
                table.addCell(getDataCellSubtotals(" ", Element.ALIGN_LEFT));
            if (Settings.isPurchaseorderWithSize(context))
                table.addCell(getDataCellSubtotals(" ", Element.ALIGN_LEFT));
            // Inside this block prices are already on, so checking only the tax rate matches the
            // header's two-part condition for the tax column.
            if (Settings.getTaxVatMwst(context) > 0)
                table.addCell(getDataCellSubtotals(" ", Element.ALIGN_RIGHT)); // MwSt
            table.addCell(getDataCellSubtotals(" ", Element.ALIGN_RIGHT)); // quantity
            // The label sits in the price column, which is the column just left of the discount
            // and total cells.
            table.addCell(getDataCellSubtotals(context.getString(R.string.subtotal), Element.ALIGN_LEFT)); // price
            if (containsDiscount)
                table.addCell(getDataCellSubtotals(" ", Element.ALIGN_RIGHT)); // discount
            table.addCell(getDataCellSubtotals(FormatHelper.getFormattedPrice(purchaseOrder.getSubtotal()) + " " + purchaseOrder.getCurrency(), Element.ALIGN_RIGHT)); // total

            // The delivery row appears for any non-zero cost, negative values included.
            if (purchaseOrder.getDeliveryCost() != 0) {
                // Delivery Price row
                table.addCell(getDataCellSubtotals(" ", Element.ALIGN_RIGHT)); // position
                if (withPictures)
                    table.addCell(getDataCellSubtotals(" ", Element.ALIGN_RIGHT)); // product image
                table.addCell(getDataCellSubtotals(" ", Element.ALIGN_RIGHT)); // product
                if (Settings.isPurchaseorderWithEan(context))
                    table.addCell(getDataCellSubtotals(" ", Element.ALIGN_LEFT));
                if (Settings.isPurchaseorderWithArticleNr(context))
                    table.addCell(getDataCellSubtotals(" ", Element.ALIGN_LEFT));
                if (Settings.isPurchaseorderWithCustomAttr1(context))
                    table.addCell(getDataCellSubtotals(" ", Element.ALIGN_LEFT));
                if (Settings.isPurchaseorderWithCustomAttr2(context))
                    table.addCell(getDataCellSubtotals(" ", Element.ALIGN_LEFT));
                if (Settings.isPurchaseorderWithCustomAttr3(context))
                    table.addCell(getDataCellSubtotals(" ", Element.ALIGN_LEFT));
                if (Settings.isPurchaseorderWithStorageArea(context))
                    table.addCell(getDataCellSubtotals(" ", Element.ALIGN_LEFT));
                if (Settings.isPurchaseorderWithColor(context))
                    table.addCell(getDataCellSubtotals(" ", Element.ALIGN_LEFT));
                if (Settings.isPurchaseorderWithSize(context))
                    table.addCell(getDataCellSubtotals(" ", Element.ALIGN_LEFT));
                if (Settings.getTaxVatMwst(context) > 0)
                    table.addCell(getDataCellSubtotals(" ", Element.ALIGN_RIGHT)); // MwSt
                table.addCell(getDataCellSubtotals(" ", Element.ALIGN_RIGHT)); // quantity
                table.addCell(getDataCellSubtotals(context.getString(R.string.delivery), Element.ALIGN_LEFT)); // price
                if (containsDiscount)
                    table.addCell(getDataCellSubtotals(" ", Element.ALIGN_RIGHT)); // discount
                table.addCell(getDataCellSubtotals(FormatHelper.getFormattedPrice(purchaseOrder.getDeliveryCost()) + " " + purchaseOrder.getCurrency(), Element.ALIGN_RIGHT));
            }

            // The tax row is tied to the configured tax rate, not to the order's tax amount, so a
            // zero amount still prints when a rate is set.
            if (Settings.getTaxVatMwst(context) > 0) {
                // Tax row
                table.addCell(getDataCellSubtotals(" ", Element.ALIGN_RIGHT)); // position
                if (withPictures)
                    table.addCell(getDataCellSubtotals(" ", Element.ALIGN_RIGHT)); // product image
                table.addCell(getDataCellSubtotals(" ", Element.ALIGN_RIGHT)); // product
                if (Settings.isPurchaseorderWithEan(context))
                    table.addCell(getDataCellSubtotals(" ", Element.ALIGN_LEFT));
                if (Settings.isPurchaseorderWithArticleNr(context))
                    table.addCell(getDataCellSubtotals(" ", Element.ALIGN_LEFT));
                if (Settings.isPurchaseorderWithCustomAttr1(context))
                    table.addCell(getDataCellSubtotals(" ", Element.ALIGN_LEFT));
                if (Settings.isPurchaseorderWithCustomAttr2(context))
                    table.addCell(getDataCellSubtotals(" ", Element.ALIGN_LEFT));
                if (Settings.isPurchaseorderWithCustomAttr3(context))
                    table.addCell(getDataCellSubtotals(" ", Element.ALIGN_LEFT));
                if (Settings.isPurchaseorderWithStorageArea(context))
                    table.addCell(getDataCellSubtotals(" ", Element.ALIGN_LEFT));
                if (Settings.isPurchaseorderWithColor(context))
                    table.addCell(getDataCellSubtotals(" ", Element.ALIGN_LEFT));
                if (Settings.isPurchaseorderWithSize(context))
                    table.addCell(getDataCellSubtotals(" ", Element.ALIGN_LEFT));
                table.addCell(getDataCellSubtotals(" ", Element.ALIGN_RIGHT)); // MwSt
                table.addCell(getDataCellSubtotals(" ", Element.ALIGN_RIGHT)); // quantity
                // Same placeholder resource and tax type as the tax column heading, so the label
                // and the heading read alike.
                table.addCell(getDataCellSubtotals(context.getString(R.string.value_string_placeholder, Settings.getTaxType(context)), Element.ALIGN_LEFT)); // price
                if (containsDiscount)
                    table.addCell(getDataCellSubtotals(" ", Element.ALIGN_RIGHT)); // discount
                table.addCell(getDataCellSubtotals(FormatHelper.getFormattedPrice(purchaseOrder.getTax()) + " " + purchaseOrder.getCurrency(), Element.ALIGN_RIGHT));
            }

            // Total row
            table.addCell(getDataCellTotal(" ", Element.ALIGN_RIGHT)); // position
            // The total row uses the grey bold style of the header so that it frames the table at
            // the bottom.
            if (withPictures)
                table.addCell(getDataCellTotal(" ", Element.ALIGN_RIGHT)); // product image
            table.addCell(getDataCellTotal(" ", Element.ALIGN_RIGHT)); // product
            if (Settings.isPurchaseorderWithEan(context))
                table.addCell(getDataCellTotal(" ", Element.ALIGN_RIGHT));
            if (Settings.isPurchaseorderWithArticleNr(context))
                table.addCell(getDataCellTotal(" ", Element.ALIGN_RIGHT));
            if (Settings.isPurchaseorderWithCustomAttr1(context))
                table.addCell(getDataCellTotal(" ", Element.ALIGN_LEFT));
            if (Settings.isPurchaseorderWithCustomAttr2(context))
                table.addCell(getDataCellTotal(" ", Element.ALIGN_LEFT));
            if (Settings.isPurchaseorderWithCustomAttr3(context))
                table.addCell(getDataCellTotal(" ", Element.ALIGN_LEFT));
            if (Settings.isPurchaseorderWithStorageArea(context))
                table.addCell(getDataCellTotal(" ", Element.ALIGN_LEFT));
            if (Settings.isPurchaseorderWithColor(context))
                table.addCell(getDataCellTotal(" ", Element.ALIGN_LEFT));
            if (Settings.isPurchaseorderWithSize(context))
                table.addCell(getDataCellTotal(" ", Element.ALIGN_LEFT));
            if (Settings.getTaxVatMwst(context) > 0)
                table.addCell(getDataCellTotal(" ", Element.ALIGN_RIGHT)); // MwSt
            table.addCell(getDataCellTotal(" ", Element.ALIGN_RIGHT)); // quantity
            table.addCell(getDataCellTotal(context.getString(R.string.total), Element.ALIGN_LEFT)); // price
            if (containsDiscount)
                table.addCell(getDataCellTotal(" ", Element.ALIGN_RIGHT)); // discount
            // Grand total from the order's stored total, followed by the order currency.
            table.addCell(getDataCellTotal(FormatHelper.getFormattedPrice(purchaseOrder.getTotal()) + " " + purchaseOrder.getCurrency(), Element.ALIGN_RIGHT)); // total
        }

        return table;
    }

    // get the logo of the company
    private Image getCompanyLogo() {
        // Returns null when there is no company, no logo file, or when reading or parsing the file
        // fails; getHeader relies on that null to fall back to the one-column layout.
        Image image = null;
        Company company = DBCompany.querySingle(context, null, null, null);
        if (company != null) {
            File logoFile = company.getLogo(context);
            if (logoFile != null) {
                // The buffer is sized from the file length, and readFully fills it completely or
                // throws, which also ends in the null result.
                byte imageBytes[] = new byte[(int) logoFile.length()];
                DataInputStream in = null;
                try {
                    in = new DataInputStream(new FileInputStream(logoFile));
                    in.readFully(imageBytes);
                    in.close();
                    // iText picks the image format from the bytes themselves, so the file name
                    // plays no part here.
                    image = Image.getInstance(imageBytes);
                } catch (IOException | BadElementException e) {
                    image = null;
                }
            }
        }
        return image;
    }

    /**
     * Same read-and-parse steps as getCompanyLogo for the product thumbnail. The product must not
     * be null; getDataTable catches the exception raised when it is.
     */
    private Image getProductImage(Product product) {
        Image image = null;
        File productPictureThumb = product.getPictureThumb(context);
        byte imageBytes[] = new byte[(int) productPictureThumb.length()];
        DataInputStream in = null;
        try {
            in = new DataInputStream(new FileInputStream(productPictureThumb));
            in.readFully(imageBytes);
            in.close();
            image = Image.getInstance(imageBytes);
        } catch (IOException | BadElementException e) {
            image = null;
        }
        return image;
    }

    /**
     * Header cell: no border, grey fill, small bold text and 10 points of bottom padding.
     */
    private PdfPCell getDataCellHeader(String text, int align) throws IOException, DocumentException {
        PdfPCell cell = new PdfPCell();
        cell.setBorder(Rectangle.NO_BORDER);
        cell.setPaddingBottom(10);
        // Gray fill runs from 0 (black) to 1 (white), so 0.8 gives a light grey band.
        cell.setGrayFill(0.8f);
        Paragraph p = new Paragraph(text, getFontBold(getFontSizeSmall()));
        p.setAlignment(align);
        cell.addElement(p);
        return cell;
    }

    /**
     * Product-table cell with only a possible bottom border. showRastered chooses between a
     * 0.5-point line with 10 points of padding and no line with no padding, which joins a product
     * row visually to its description row.
     */
    private PdfPCell getDataCellProduct(String text, int align, boolean showRastered) throws IOException, DocumentException {
        PdfPCell cell = new PdfPCell();
        cell.setBorderWidthTop(0);
        cell.setBorderWidthLeft(0);
        cell.setBorderWidthRight(0);
        if (showRastered) {
            cell.setBorderWidthBottom(0.5f);
            cell.setPaddingBottom(10);
        } else {
            cell.setBorderWidthBottom(0);
            cell.setPaddingBottom(0);
        }
        cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
        Paragraph p = new Paragraph(text, getFontNormal(getFontSizeSmall()));
        p.setAlignment(align);
        cell.addElement(p);
        return cell;
    }

    /**
     * Plain borderless cell for the subtotal, delivery and tax rows, in the small normal font.
     */
    private PdfPCell getDataCellSubtotals(String text, int align) throws IOException, DocumentException {
        PdfPCell cell = new PdfPCell();
        cell.setBorder(Rectangle.NO_BORDER);
        cell.setPaddingBottom(10);
        Paragraph p = new Paragraph(text, getFontNormal(getFontSizeSmall()));
        p.setAlignment(align);
        cell.addElement(p);
        return cell;
    }

    /**
     * Same layout as a header cell, so the total row visually matches the table header.
     */
    private PdfPCell getDataCellTotal(String text, int align) throws IOException, DocumentException {
        PdfPCell cell = new PdfPCell();
        cell.setBorder(Rectangle.NO_BORDER);
        cell.setPaddingBottom(10);
        cell.setGrayFill(0.8f);
        Paragraph p = new Paragraph(text, getFontBold(getFontSizeSmall()));
        p.setAlignment(align);
        cell.addElement(p);
        return cell;
    }

    /**
     * Closing text from settings, bold and centered; createPdf only calls this when the text is
     * non-empty.
     */
    private Paragraph getAdditionalText() throws IOException, DocumentException {
        Paragraph p = new Paragraph(Settings.getPurchaseOrderAdditionalText(context), getFontBold());
        p.setAlignment(Element.ALIGN_CENTER);
        return p;
    }

}
