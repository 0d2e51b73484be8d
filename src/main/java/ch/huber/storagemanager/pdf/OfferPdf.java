/*
 * Builds an A4 offer document with iText and writes it to a file named after the offer number in
 * the offers PDF directory. createPdf drives the work: it attaches a writer, opens the document,
 * then adds in order a company header (optional logo plus right-aligned company data), the
 * customer and offer-details table, the note, the item table and an optional closing text. The
 * item table's columns depend on the app's Settings switches and on two per-call facts: the
 * withPictures flag kept in a field, and whether any line item has a discount. Every row of that
 * table repeats the same checks in the same order. Company, customer, product and storage-area
 * data are read through the DB helper classes and a content provider while the table is built.
 */
package ch.huber.storagemanager.pdf;

import android.content.Context;
import android.database.Cursor;

import ch.huber.storagemanager.R;
import ch.huber.storagemanager.database.models.Company;
import ch.huber.storagemanager.database.models.Customer;
import ch.huber.storagemanager.database.models.Offer;
import ch.huber.storagemanager.database.models.OfferProduct;
import ch.huber.storagemanager.database.models.Product;
import ch.huber.storagemanager.database.models.ProductStorageArea;
import ch.huber.storagemanager.filehandler.FileHandler;
import ch.huber.storagemanager.helper.calculations.OfferProductCalc;
import ch.huber.storagemanager.helper.formats.DateTimeFormatHelper;
import ch.huber.storagemanager.helper.formats.FormatHelper;
import ch.huber.storagemanager.helper.product.ProductHelper;
import ch.huber.storagemanager.helper.tables.DBCompany;
import ch.huber.storagemanager.helper.tables.DBCustomer;
import ch.huber.storagemanager.helper.tables.DBOfferProduct;
import ch.huber.storagemanager.helper.tables.DBProduct;
import ch.huber.storagemanager.helper.tables.DBProductStorageArea;
import ch.huber.storagemanager.helper.utils.UtilsHelper;
import ch.huber.storagemanager.provider.OfferproductProvider;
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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Fonts and metadata come from the inherited helpers (getFontBold, getFontNormal, getFontSize,
 * getFontSizeSmall, addMetaData). An instance holds only the context and the picture flag, and
 * createPdf resets the flag on every call.
 */
public class OfferPdf extends Pdf {
	
	/**
	 * Used for string resources, Settings lookups, database queries and the content resolver in
	 * nearly every builder method.
	 */
	private Context context;

	/**
	 * Switch for the picture column in the item table. createPdf assigns it before getDataTable
	 * reads it, so a value left over from an earlier call never reaches the table.
	 */
	private boolean  withPictures = false;
    	
	public OfferPdf(Context context) {
		super(context);
		 this.context = context;
	}


	/**
	 * Writes the PDF for one offer; withPictures adds a thumbnail column to the item table. The
	 * blank paragraphs only add vertical spacing between the sections. If a DocumentException or
	 * IOException stops the building part way, execution still reaches document.close() below.
	 */
	public void createPdf(Offer offer, boolean withPictures) {
        // Must happen before getDataTable runs, because that method and its row loop read the
        // field rather than a parameter.
        this.withPictures = withPictures;
        Document document = getDocument();

        try {
			// Runs before document.open() so the writer is registered with the document when it
			// opens and receives everything added afterwards.
			setPdfWriter(document, offer);
			// The document title metadata is the same configured title that getOfferDetailsCell
			// prints above the offer number.
			addMetaData(document, Settings.getOfferPdfTitle(context));
			document.open();

			document.add(getHeader());
            document.add(new Paragraph(" "));
            document.add(new Paragraph(" "));
            document.add(new Paragraph(" "));
			document.add(getCustomerTable(offer));
            document.add(new Paragraph(" "));
            document.add(new Paragraph(" "));
            document.add(getNoteParagraph(offer));
            document.add(new Paragraph(" "));


            document.add(getDataTable(offer));

			// The spacer and the closing text appear only when the configured additional text is
			// non-empty. With an empty setting the document ends at the item table.
			if(!Settings.getOfferPdfAdditionalText(context).isEmpty()) {
                document.add(new Paragraph(" "));
				document.add(getAdditionalText());
			}

		} catch (DocumentException | IOException e) {

		}
		
	    // Closing the document finishes the pages and writes them through the writer to the file
	    // opened in setPdfWriter.
	    document.close();
	}
	
	private Document getDocument() {
		// A4 page size with iText's default margins; each call gives a fresh document, so no
		// content carries over between offers.
		return new Document(PageSize.A4);
	}
	
	/**
	 * The file name is the offer number plus ".pdf", so offer number 1005 gives "1005.pdf" in the
	 * offers PDF directory. FileOutputStream replaces an existing file of that name, so
	 * regenerating an offer overwrites its earlier PDF. The returned document is the same object
	 * that was passed in.
	 */
	private Document setPdfWriter(Document document, Offer offer) throws FileNotFoundException, DocumentException {
		String fileName = offer.getOfferNr() + ".pdf";
        PdfWriter.getInstance(document,
                new FileOutputStream(new File(FileHandler.getOffersPdfDirectory(context), fileName)));

		return document;
	}
	
	/**
	 * Picks a one- or two-column layout. The logo column appears only when a logo image loads and
	 * the logo setting is on; otherwise the company data fills the full width. The logo is loaded
	 * here only to test for it, and getCompanyLogoCell loads it again.
	 */
	private PdfPTable getHeader() throws DocumentException, IOException {
        PdfPTable table;
		if(getCompanyLogo() == null || !Settings.isOfferPdfLogo(context)) {
			table = new PdfPTable(1);
			table.setWidths(new float[]{1});
			table.setWidthPercentage(100);
			table.addCell(getCompanyDataCell());
		} else {
			table = new PdfPTable(2);
			table.setWidths(new float[]{1, 1});
			table.setWidthPercentage(100);
			table.addCell(getCompanyLogoCell());
			table.addCell(getCompanyDataCell());
		}
		return table;
	}
	
	/**
	 * Precondition: getCompanyLogo must return an image, which getHeader checks before calling
	 * this. scaleToFit keeps the aspect ratio within 200 by 80 points, so a 400 by 100 logo
	 * becomes 200 by 50.
	 */
	private PdfPCell getCompanyLogoCell() {
		Image img = getCompanyLogo();
        img.setBorder(Image.NO_BORDER);
        img.scaleToFit(200f, 80f);
		PdfPCell cell = new PdfPCell(img);
	    cell.setBorder(PdfPCell.NO_BORDER);
	    cell.setPaddingTop(10f);
		return cell;
	}

	private PdfPCell getCompanyDataCell() throws IOException, DocumentException {
	    PdfPCell cell = new PdfPCell();
	    cell.setBorder(PdfPCell.NO_BORDER);
	    
	    // Every part starts empty, so when no company record exists all the checks below skip
	    // their line and the cell stays blank.
	    String name = "";
	    String nameAdr = "";
	    String contactDetails = "";
	    String address = "";
	    String website = "";
	    String taxDetails = "";

		// With no selection, arguments or sort order this reads the stored company record.
		Company company = DBCompany.querySingle(context, null, null, null);
		if(company != null) {
			name = company.getCompanyName();
			nameAdr = company.getAddressAddition();
	        contactDetails
                = UtilsHelper.getAddress(", ", company.getPhone1(), company.getPhone2(), "", "", "", "");
		    website = company.getWebsite();
	        // The tax number and the fiscal code each get their localized label in parentheses
	        // only when they are non-empty. A tax number "123" becomes "123 (label)", while an
	        // empty one stays "".
	        taxDetails = UtilsHelper.getAddress(", ", company.getTaxNr() +
		    		(company.getTaxNr().isEmpty() ? "" : " (" + context.getString(R.string.tax_nr) + ")"),
	        	company.getFiscalCode() + (company.getFiscalCode().isEmpty() ? "" : " (" + context.getString(R.string.fiscal_code) + ")"),
                "",
                "",
                "",
                "");
	        address = UtilsHelper.getAddress(", ", "", "",
                company.getStreet(),
                company.getZipCode(),
                company.getCity(),
                company.getCountry());
		}
		
		// Lines are added in a fixed order: bold name, address addition, postal address, phone
		// numbers, website, tax details. Each line is added only when its text is non-empty.
		Paragraph cellContent = new Paragraph();
		cellContent.setAlignment(Paragraph.ALIGN_RIGHT);

        if(!name.isEmpty()) {
            cellContent.add(getCompanyParagraph(name, getFontBold(), Paragraph.ALIGN_RIGHT));
        }
        if(!nameAdr.isEmpty()) {
            cellContent.add(getCompanyParagraph(nameAdr, getFontNormal(), Paragraph.ALIGN_RIGHT));
        }
        if(!address.isEmpty()) {
	        cellContent.add(getCompanyParagraph(address, getFontNormal(), Paragraph.ALIGN_RIGHT));
		}
        if(!contactDetails.isEmpty()) {
	        cellContent.add(getCompanyParagraph(contactDetails, getFontNormal(), Paragraph.ALIGN_RIGHT));
		}
        if(!website.isEmpty()) {
	        cellContent.add(getCompanyParagraph(website, getFontNormal(), Paragraph.ALIGN_RIGHT));
		}
        if(!taxDetails.isEmpty()) {
	        cellContent.add(getCompanyParagraph(taxDetails, getFontNormal(), Paragraph.ALIGN_RIGHT));
		}

		cell.addElement(cellContent);
		return cell;
	}

	/**
	 * Small factory for a single-font paragraph with the given alignment, used for each company
	 * line.
	 */
	private Paragraph getCompanyParagraph(String text, Font font, int alignment) {
		Paragraph p = new Paragraph(text, font);
		p.setAlignment(alignment);
		return p;
	}
	
	/**
	 * Full-width black rule, one unit thick, drawn under the offer title in the details cell.
	 */
	private LineSeparator getHorizontalLine() {
		return new LineSeparator(1, 100, BaseColor.BLACK, Element.ALIGN_CENTER, 0);
	}
	
	/**
	 * Two borderless cells side by side: the customer on the left takes 3/5 of the width and the
	 * offer details on the right take 2/5.
	 */
	private PdfPTable getCustomerTable(Offer offer) throws DocumentException, IOException {
		PdfPTable table = new PdfPTable(2);
		table.setWidths(new float[]{3, 2});
		table.setWidthPercentage(100);

		table.addCell(getCustomerDataCell(offer));
		table.addCell(getOfferDetailsCell(offer));

		return table;
	}
	
	/**
	 * The address lines come from fields stored on the offer itself, joined with line breaks. The
	 * tax and fiscal numbers are read from the current customer record by id. If that record no
	 * longer exists, only the offer's copy of the address is printed.
	 */
	private PdfPCell getCustomerDataCell(Offer offer) throws IOException, DocumentException {
		PdfPCell cell = new PdfPCell();
		cell.setBorder(PdfPCell.NO_BORDER);
        Paragraph p = new Paragraph();
        p.add(new Paragraph(context.getString(R.string.customer) + ":", getFontBold()));
		p.add(new Paragraph(UtilsHelper.getAddress("\n", offer.getCustomerName(),
				offer.getCustomerAddressAddition(),
				offer.getCustomerStreet(),
				offer.getCustomerZip(),
				offer.getCustomerCity(),
				offer.getCustomerCountry()),
                getFontNormal()));

		Customer customer = DBCustomer.querySingle(context, offer.getCustomerId());
		if(customer != null) {
			// The tax number line is printed only when the tax number is set.
			if (!customer.getTaxNr().isEmpty()) {
				p.add(new Paragraph(context.getString(R.string.tax_nr) + ": " + customer.getTaxNr(), getFontNormal()));
			}
			if (!customer.getFiscalCode().isEmpty()) {
				p.add(new Paragraph(context.getString(R.string.fiscal_code) + ": " + customer.getFiscalCode(), getFontNormal()));
			}
		}

		cell.addElement(p);
		return cell;
	}

    /**
     * Returns an empty paragraph when the offer has no note, so createPdf can add it
     * unconditionally without printing a bare label.
     */
    private Paragraph getNoteParagraph(Offer offer) throws IOException, DocumentException {
        Paragraph p = new Paragraph();

        if(!offer.getNote().isEmpty()) {

            p.add(new Paragraph(context.getString(R.string.note) + ": ", getFontBold()));
            p.add(new Paragraph(offer.getNote(), getFontNormal()));
        }
        return p;
    }

	/**
	 * The configured title prints five points above the base font size, followed by the rule and a
	 * two-column grid with the label on the left and the value on the right.
	 */
	private PdfPCell getOfferDetailsCell(Offer offer) throws DocumentException, IOException {
		PdfPCell cell = new PdfPCell();
		cell.setBorder(PdfPCell.NO_BORDER);
		Paragraph p = new Paragraph(Settings.getOfferPdfTitle(context), getFontBold(getFontSize() + 5));
		p.setSpacingAfter(8);
		cell.addElement(p);
		cell.addElement(getHorizontalLine());
		
		PdfPTable table = new PdfPTable(2);
		table.setWidths(new float[]{1, 1});
		table.setWidthPercentage(100);
		table.addCell(getOfferDetailsLineCell(Element.ALIGN_LEFT, context.getString(R.string.nr)));
		table.addCell(getOfferDetailsLineCell(Element.ALIGN_RIGHT, String.valueOf(offer.getOfferNr())));
		table.addCell(getOfferDetailsLineCell(Element.ALIGN_LEFT, context.getString(R.string.date)));
        // The offer date includes the time only when that setting is on; otherwise only the date
        // part is shown.
        if(Settings.isOfferPdfWithTime(context)) {
            table.addCell(getOfferDetailsLineCell(Element.ALIGN_RIGHT, DateTimeFormatHelper.getDateTimeShort(offer.getDate())));
        } else {
            table.addCell(getOfferDetailsLineCell(Element.ALIGN_RIGHT, DateTimeFormatHelper.getDate(offer.getDate())));
        }
		// The delivery row is added only for a non-empty delivery text. Both cells are added
		// together so the two-column grid stays aligned.
		if(!offer.getDelivery().isEmpty()) {
			table.addCell(getOfferDetailsLineCell(Element.ALIGN_LEFT, context.getString(R.string.delivery)));
			table.addCell(getOfferDetailsLineCell(Element.ALIGN_RIGHT, offer.getDelivery()));
		}

		cell.addElement(table);
		return cell;
	}

    /**
     * Borderless cell whose paragraph and cell share the same horizontal alignment, so labels sit
     * left and values sit right.
     */
    private PdfPCell getOfferDetailsLineCell(int alignment, String text) throws IOException, DocumentException {
        PdfPCell cell = new PdfPCell();
        cell.setBorder(PdfPCell.NO_BORDER);
        cell.setHorizontalAlignment(alignment);

        Paragraph p = new Paragraph(text, getFontNormal());
        p.setAlignment(alignment);
        cell.addElement(p);

        return cell;
    }
	
	/**
	 * Returns true as soon as any line item of the offer has a discount above zero, and false for
	 * an offer without items. This decides whether the discount column exists at all. Example:
	 * items with discounts 0, 0 and 5 give true, so every row of the table gets a discount cell.
	 */
	private boolean isOfferContainsDiscount(Offer offer) {
	    List<OfferProduct> offerProducts = DBOfferProduct.query(context,
                "offer=?",
				new String[]{String.valueOf(offer.getId())},
                null);
		for(OfferProduct offerProduct : offerProducts) {
			if(offerProduct.getDiscount() > 0) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Fixes the column set once from the settings, then adds a header row, one or two rows per
	 * line item and, when prices are shown, subtotal, delivery, tax and total rows. PdfPTable
	 * fills cells left to right and wraps after the last column. So every row must add exactly one
	 * cell per column, with the same conditions in the same order as widthsList; a missing or
	 * extra cell shifts every following row.
	 */
	private PdfPTable getDataTable(Offer offer) throws IOException, DocumentException {
		// Computed once so the header, item rows and summary rows all agree on whether the
		// discount column exists.
		boolean isOfferContainsDiscount = isOfferContainsDiscount(offer);
		
		// Relative widths: position 1, optional picture 1.8, product 4, then 2 for each optional
		// column, the quantity and the price columns. Example: with pictures, EAN, prices, a
		// positive tax value and a discount, the list is 1, 1.8, 4, 2, 2, 2, 2, 2, 2, giving nine
		// columns in which the product takes 4/18.8 of the width.
		List<Float> widthsList = new ArrayList<>(Arrays.asList(1f));

		if (withPictures) {widthsList.add(1.8f);}
		widthsList.add(4f);

		if(Settings.isOfferPdfWithEan(context)) {widthsList.add(2f);}
		if(Settings.isOfferPdfWithArticleNr(context)) {widthsList.add(2f);}
		if(Settings.isOfferPdfWithCustomAttr1(context)) {widthsList.add(2f);}
		if(Settings.isOfferPdfWithCustomAttr2(context)) {widthsList.add(2f);}
		if(Settings.isOfferPdfWithCustomAttr3(context)) {widthsList.add(2f);}
		if(Settings.isOfferPdfWithStorageArea(context)) {widthsList.add(2f);}
		if(Settings.isOfferPdfWithColor(context)) {widthsList.add(2f);}
		if(Settings.isOfferPdfWithSize(context)) {widthsList.add(2f);}
		// The tax-rate column exists only when prices are shown and the configured tax value is
		// positive.
		if(Settings.isOfferPrices(context) && Settings.getTaxVatMwst(context) > 0) {widthsList.add(2f);}

		widthsList.add(2f);

		if(Settings.isOfferPrices(context)) {
			widthsList.add(2f);
			if (isOfferContainsDiscount) {widthsList.add(2f);}
			widthsList.add(2f);
		}

		// PdfPTable takes a primitive float array, so the boxed list is copied element by element.
		float[] floatWidths = new float[widthsList.size()];
		for (int i = 0; i < widthsList.size(); i++) {
			floatWidths[i] = widthsList.get(i);
		}

		PdfPTable table = new PdfPTable(floatWidths);
		table.setWidthPercentage(100);

		table.addCell(getDataCellHeader(context.getString(R.string.position_short), Element.ALIGN_LEFT));
		if (withPictures) {table.addCell(getDataCellHeader(" ", Element.ALIGN_LEFT));}
		table.addCell(getDataCellHeader(context.getString(R.string.product), Element.ALIGN_LEFT));
		if(Settings.isOfferPdfWithEan(context)) {table.addCell(getDataCellHeader(context.getString(R.string.ean_code), Element.ALIGN_LEFT));}
		if(Settings.isOfferPdfWithArticleNr(context)) {table.addCell(getDataCellHeader(context.getString(R.string.article_nr), Element.ALIGN_LEFT));}
		if(Settings.isOfferPdfWithCustomAttr1(context)) {table.addCell(getDataCellHeader(Settings.getProductCustomAttr1Name(context), Element.ALIGN_LEFT));}
		if(Settings.isOfferPdfWithCustomAttr2(context)) {table.addCell(getDataCellHeader(Settings.getProductCustomAttr2Name(context), Element.ALIGN_LEFT));}
		if(Settings.isOfferPdfWithCustomAttr3(context)) {table.addCell(getDataCellHeader(Settings.getProductCustomAttr3Name(context), Element.ALIGN_LEFT));}
		if(Settings.isOfferPdfWithStorageArea(context)) {table.addCell(getDataCellHeader(context.getString(R.string.storagearea), Element.ALIGN_LEFT));}
		if(Settings.isOfferPdfWithColor(context)) {table.addCell(getDataCellHeader(context.getString(R.string.color), Element.ALIGN_LEFT));}
		if(Settings.isOfferPdfWithSize(context)) {table.addCell(getDataCellHeader(context.getString(R.string.size), Element.ALIGN_LEFT));}
		// The tax column header is the configured tax type inserted into a string resource,
		// right-aligned like the other numeric headers.
		if(Settings.isOfferPrices(context) && Settings.getTaxVatMwst(context) > 0) {table.addCell(getDataCellHeader(context.getString(R.string.value_string_placeholder, Settings.getTaxType(context)), Element.ALIGN_RIGHT));}
		table.addCell(getDataCellHeader(context.getString(R.string.quantity), Element.ALIGN_RIGHT));
		if(Settings.isOfferPrices(context)) {
			table.addCell(getDataCellHeader(context.getString(R.string.price), Element.ALIGN_RIGHT));
			if (isOfferContainsDiscount) {table.addCell(getDataCellHeader(context.getString(R.string.discount), Element.ALIGN_RIGHT));}
			table.addCell(getDataCellHeader(context.getString(R.string.subtotal), Element.ALIGN_RIGHT));
		}

		// Selects the line items whose offer column equals this offer's id, in the provider's
		// default order. With no matching rows the cursor is already past the end after
		// moveToFirst, so no item rows are added.
		Cursor cursor = context.getContentResolver().query(
                OfferproductProvider.CONTENT_URI,
                null,
                "offer=" + offer.getId(),
                null,
                null);
		cursor.moveToFirst();

		// Position numbers are printed 1, 2, 3 in cursor order and are not read from the stored
		// items.
		int position = 1;
		while (!cursor.isAfterLast()) {
			OfferProduct offerProduct = new OfferProduct(cursor);

			// Can be null when the product record no longer exists. Each product-derived cell
			// below then prints an empty string, while the title comes from the line item itself.
			Product product = DBProduct.querySingle(context, offerProduct.getProduct());

			// When descriptions are off, each item is a single row whose cells carry the bottom
			// separator line. When they are on, the item row has no line, and a second description
			// row below it carries the line.
			boolean hidePartOfRow = !Settings.isOfferPdfWithDescription(context);

			table.addCell(getDataCellProduct(position + "", Element.ALIGN_LEFT, hidePartOfRow));

			// Any exception here falls through to a blank cell, so the column count stays intact.
			// That covers a null product reaching getProductImage, a missing thumbnail and an
			// unreadable file. The image is scaled to at most 38 points inside a 40-point
			// fixed-height cell.
			if (withPictures) {
				try {
					Image img = getProductImage(product);
					// A null image is turned into an exception only to reach the same blank-cell
					// fallback as a read failure.
					if(img == null) {throw new Exception();}
					img.setBorder(Image.NO_BORDER);
					img.scaleToFit(38f, 38f);
					PdfPCell cell = new PdfPCell(img);
					cell.setPaddingRight(2f);
					cell.setBorderWidthTop(0f);
					cell.setBorderWidthLeft(0f);
					cell.setBorderWidthRight(0f);
					if (hidePartOfRow) {cell.setBorderWidthBottom(.5f);
					} else {cell.setBorderWidthBottom(0f);}
					cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
					cell.setFixedHeight(40f);
					table.addCell(cell);
				} catch (Exception e) {
					table.addCell(getDataCellProduct(" ", Element.ALIGN_LEFT, hidePartOfRow));
				}
			}

			table.addCell(getDataCellProduct(offerProduct.getProductTitle(), Element.ALIGN_LEFT, hidePartOfRow));
			if (Settings.isOfferPdfWithEan(context)) {table.addCell(getDataCellProduct(product != null ? product.getEanCode() : "", Element.ALIGN_LEFT, hidePartOfRow));}
			if (Settings.isOfferPdfWithArticleNr(context)) {table.addCell(getDataCellProduct(product != null ? product.getArticleNr() : "", Element.ALIGN_LEFT, hidePartOfRow));}
			if (Settings.isOfferPdfWithCustomAttr1(context)) {table.addCell(getDataCellProduct(product != null ? product.getCustomAttr1() : "", Element.ALIGN_LEFT, hidePartOfRow));}
			if (Settings.isOfferPdfWithCustomAttr2(context)) {table.addCell(getDataCellProduct(product != null ? product.getCustomAttr2() : "", Element.ALIGN_LEFT, hidePartOfRow));}
			if (Settings.isOfferPdfWithCustomAttr3(context)) {table.addCell(getDataCellProduct(product != null ? product.getCustomAttr3() : "", Element.ALIGN_LEFT, hidePartOfRow));}
			// The storage area comes from the line item's stored storage-area id, not from the
			// product, and prints empty when that record is missing.
			if (Settings.isOfferPdfWithStorageArea(context)) {ProductStorageArea productStorageArea = DBProductStorageArea.querySingle(context, offerProduct.getProductStorageArea());
				table.addCell(getDataCellProduct(productStorageArea != null ? ProductHelper.getProductStorageAreaAsText(context, productStorageArea) : "", Element.ALIGN_LEFT, hidePartOfRow));
			}
			if (Settings.isOfferPdfWithColor(context)) {table.addCell(getDataCellProduct(product != null ? product.getColor() : "", Element.ALIGN_LEFT, hidePartOfRow));}
			if (Settings.isOfferPdfWithSize(context)) {table.addCell(getDataCellProduct(product != null ? product.getSize() : "", Element.ALIGN_LEFT, hidePartOfRow));}
			// Shows the tax rate stored on the line item followed by "%", not the global tax
			// setting.
			if (Settings.isOfferPrices(context) && Settings.getTaxVatMwst(context) > 0) {table.addCell(getDataCellProduct(FormatHelper.getFormattedPrice(offerProduct.getTaxRate()) + "%", Element.ALIGN_RIGHT, hidePartOfRow));}
			// The quantity is followed by the product's unit, or by the default unit from Settings
			// when the product is missing.
			table.addCell(getDataCellProduct(FormatHelper.getFormattedQuantity(context, offerProduct.getQuantity()) +
					" " + (product != null ? product.getUnit() : Settings.getProductUnit(context)), Element.ALIGN_RIGHT, hidePartOfRow));
			if(Settings.isOfferPrices(context)) {
				table.addCell(getDataCellProduct(FormatHelper.getFormattedPrice(offerProduct.getUnitprice()) + " " + offer.getCurrency(), Element.ALIGN_RIGHT, hidePartOfRow));
				// The discount shows "%" when it is stored as a percentage and the offer currency
				// otherwise. Items without a discount still get this cell, with their zero value,
				// because the column is table-wide.
				if(isOfferContainsDiscount) {table.addCell(getDataCellProduct(
						FormatHelper.getFormattedPrice(offerProduct.getDiscount()) + " " + (offerProduct.isDiscountInPercent() ? "%" : offer.getCurrency()), Element.ALIGN_RIGHT, hidePartOfRow));}
				// The line subtotal is computed by OfferProductCalc from the line item, whereas
				// the summary rows below print the amounts stored on the offer.
				table.addCell(getDataCellProduct(FormatHelper.getFormattedPrice(OfferProductCalc.getSubtotal(context, offerProduct)) + " " + offer.getCurrency(), Element.ALIGN_RIGHT, hidePartOfRow));
			}

			// The description row puts the product description under the product column and blanks
			// everywhere else. All its cells use the separator style, so the line closes the item
			// under its description.
			if(!hidePartOfRow) {
                // Description
				table.addCell(getDataCellProduct(" ", Element.ALIGN_LEFT, true));
				if (withPictures) {table.addCell(getDataCellProduct(" ", Element.ALIGN_LEFT, true));}
				table.addCell(getDataCellProduct(product != null ? product.getDescription() : "", Element.ALIGN_LEFT, true));
				if(Settings.isOfferPdfWithEan(context)) {table.addCell(getDataCellProduct(" ", Element.ALIGN_LEFT, true));}
				if(Settings.isOfferPdfWithArticleNr(context)) {table.addCell(getDataCellProduct(" ", Element.ALIGN_LEFT, true));}
				if(Settings.isOfferPdfWithCustomAttr1(context)) {table.addCell(getDataCellProduct(" ", Element.ALIGN_LEFT, true));}
				if(Settings.isOfferPdfWithCustomAttr2(context)) {table.addCell(getDataCellProduct(" ", Element.ALIGN_LEFT, true));}
				if(Settings.isOfferPdfWithCustomAttr3(context)) {table.addCell(getDataCellProduct(" ", Element.ALIGN_LEFT, true));}
				if(Settings.isOfferPdfWithStorageArea(context)) {table.addCell(getDataCellProduct(" ", Element.ALIGN_RIGHT, true));}
				if(Settings.isOfferPdfWithColor(context)) {table.addCell(getDataCellProduct(" ", Element.ALIGN_LEFT, true));}
				if(Settings.isOfferPdfWithSize(context)) {table.addCell(getDataCellProduct(" ", Element.ALIGN_LEFT, true));}
				if(Settings.isOfferPrices(context) && Settings.getTaxVatMwst(context) > 0) {table.addCell(getDataCellProduct(" ", Element.ALIGN_RIGHT, true));}
				table.addCell(getDataCellProduct(" ", Element.ALIGN_RIGHT, true));
				if(Settings.isOfferPrices(context)) {
					table.addCell(getDataCellProduct(" ", Element.ALIGN_RIGHT, true));
					if (isOfferContainsDiscount) {table.addCell(getDataCellProduct(" ", Element.ALIGN_RIGHT, true));}
					table.addCell(getDataCellProduct(" ", Element.ALIGN_RIGHT, true));
				}
			}

			position++;

			cursor.moveToNext();
		}
		cursor.close();

		// Summary rows exist only when prices are shown. Each row leaves every column before the
		// price column blank, puts its label in the price column, leaves any discount column blank
		// and puts the amount in the subtotal column. Inside this block the price condition
		// already holds, so the tax-column check reduces to the tax value being positive.
		if(Settings.isOfferPrices(context)) {
			// Subtotal
			table.addCell(getDataCellSubtotals(" ", Element.ALIGN_RIGHT));
			if (withPictures) {table.addCell(getDataCellSubtotals(" ", Element.ALIGN_RIGHT));}
			table.addCell(getDataCellSubtotals(" ", Element.ALIGN_RIGHT));
			if(Settings.isOfferPdfWithEan(context)) {table.addCell(getDataCellSubtotals(" ", Element.ALIGN_LEFT));}
			if(Settings.isOfferPdfWithArticleNr(context)) {table.addCell(getDataCellSubtotals(" ", Element.ALIGN_LEFT));}
			if(Settings.isOfferPdfWithCustomAttr1(context)) {table.addCell(getDataCellSubtotals(" ", Element.ALIGN_LEFT));}
			if(Settings.isOfferPdfWithCustomAttr2(context)) {table.addCell(getDataCellSubtotals(" ", Element.ALIGN_LEFT));}
			if(Settings.isOfferPdfWithCustomAttr3(context)) {table.addCell(getDataCellSubtotals(" ", Element.ALIGN_LEFT));}
			if(Settings.isOfferPdfWithStorageArea(context)) {table.addCell(getDataCellSubtotals(" ", Element.ALIGN_LEFT));}
			if(Settings.isOfferPdfWithColor(context)) {table.addCell(getDataCellSubtotals(" ", Element.ALIGN_LEFT));}
			if(Settings.isOfferPdfWithSize(context)) {table.addCell(getDataCellSubtotals(" ", Element.ALIGN_LEFT));}
			if(Settings.getTaxVatMwst(context) > 0) {table.addCell(getDataCellSubtotals(" ", Element.ALIGN_RIGHT));}
			table.addCell(getDataCellSubtotals(" ", Element.ALIGN_RIGHT));
			table.addCell(getDataCellSubtotals(context.getString(R.string.subtotal), Element.ALIGN_LEFT));
			if (isOfferContainsDiscount) {table.addCell(getDataCellSubtotals(" ", Element.ALIGN_RIGHT));}
			// Prints the subtotal stored on the offer, not a sum of the line cells above.
			table.addCell(getDataCellSubtotals(FormatHelper.getFormattedPrice(offer.getSubtotal()) + " " + offer.getCurrency(), Element.ALIGN_RIGHT));

			// Delivery
			if (offer.getDeliveryCost() != 0) {
				table.addCell(getDataCellSubtotals(" ", Element.ALIGN_RIGHT));
				if (withPictures) {
					table.addCell(getDataCellSubtotals(" ", Element.ALIGN_RIGHT));}
				table.addCell(getDataCellSubtotals(" ", Element.ALIGN_RIGHT));
				if(Settings.isOfferPdfWithEan(context)) {table.addCell(getDataCellSubtotals(" ", Element.ALIGN_LEFT));}
				if(Settings.isOfferPdfWithArticleNr(context)) {table.addCell(getDataCellSubtotals(" ", Element.ALIGN_LEFT));}
				if(Settings.isOfferPdfWithCustomAttr1(context)) {table.addCell(getDataCellSubtotals(" ", Element.ALIGN_LEFT));}
				if(Settings.isOfferPdfWithCustomAttr2(context)) {table.addCell(getDataCellSubtotals(" ", Element.ALIGN_LEFT));}
				if(Settings.isOfferPdfWithCustomAttr3(context)) {table.addCell(getDataCellSubtotals(" ", Element.ALIGN_LEFT));}
				if(Settings.isOfferPdfWithStorageArea(context)) {table.addCell(getDataCellSubtotals(" ", Element.ALIGN_LEFT));}
				if(Settings.isOfferPdfWithColor(context)) {table.addCell(getDataCellSubtotals(" ", Element.ALIGN_LEFT));}
				if(Settings.isOfferPdfWithSize(context)) {table.addCell(getDataCellSubtotals(" ", Element.ALIGN_LEFT));}
				if(Settings.getTaxVatMwst(context) > 0) {table.addCell(getDataCellSubtotals(" ", Element.ALIGN_RIGHT));}
				table.addCell(getDataCellSubtotals(" ", Element.ALIGN_RIGHT));
				table.addCell(getDataCellSubtotals(context.getString(R.string.delivery), Element.ALIGN_LEFT));
				if (isOfferContainsDiscount) {table.addCell(getDataCellSubtotals(" ", Element.ALIGN_RIGHT));}
				table.addCell(getDataCellSubtotals(FormatHelper.getFormattedPrice(offer.getDeliveryCost()) + " " + offer.getCurrency(), Element.ALIGN_RIGHT));
			}

			// TaxVatMwst
			if(Settings.getTaxVatMwst(context) > 0) {
				table.addCell(getDataCellSubtotals(" ", Element.ALIGN_RIGHT));
				if (withPictures) {
					table.addCell(getDataCellSubtotals(" ", Element.ALIGN_RIGHT));}
				table.addCell(getDataCellSubtotals(" ", Element.ALIGN_RIGHT));
				if(Settings.isOfferPdfWithEan(context)) {table.addCell(getDataCellSubtotals(" ", Element.ALIGN_LEFT));}
				if(Settings.isOfferPdfWithArticleNr(context)) {table.addCell(getDataCellSubtotals(" ", Element.ALIGN_LEFT));}
				if(Settings.isOfferPdfWithCustomAttr1(context)) {table.addCell(getDataCellSubtotals(" ", Element.ALIGN_LEFT));}
				if(Settings.isOfferPdfWithCustomAttr2(context)) {table.addCell(getDataCellSubtotals(" ", Element.ALIGN_LEFT));}
				if(Settings.isOfferPdfWithCustomAttr3(context)) {table.addCell(getDataCellSubtotals(" ", Element.ALIGN_LEFT));}
				if(Settings.isOfferPdfWithStorageArea(context)) {table.addCell(getDataCellSubtotals(" ", Element.ALIGN_LEFT));}
				if(Settings.isOfferPdfWithColor(context)) {table.addCell(getDataCellSubtotals(" ", Element.ALIGN_LEFT));}
				if(Settings.isOfferPdfWithSize(context)) {table.addCell(getDataCellSubtotals(" ", Element.ALIGN_LEFT));}
				// This row exists only when the tax value is positive, so the tax column is always
				// present and needs no check. This blank fills the tax column and the next one
				// fills the quantity column.
				table.addCell(getDataCellSubtotals(" ", Element.ALIGN_RIGHT));
				table.addCell(getDataCellSubtotals(" ", Element.ALIGN_RIGHT));
				// The label is the configured tax type inserted into the same string resource as
				// the tax column header.
				table.addCell(getDataCellSubtotals(context.getString(R.string.value_string_placeholder, Settings.getTaxType(context)), Element.ALIGN_LEFT));
				if (isOfferContainsDiscount) {table.addCell(getDataCellSubtotals(" ", Element.ALIGN_RIGHT));}
				table.addCell(getDataCellSubtotals(FormatHelper.getFormattedPrice(offer.getTax()) + " " + offer.getCurrency(), Element.ALIGN_RIGHT));
			}

			// Total
			table.addCell(getDataCellTotal(" ", Element.ALIGN_RIGHT));
			if (withPictures) {
				table.addCell(getDataCellTotal(" ", Element.ALIGN_RIGHT));}
			table.addCell(getDataCellTotal(" ", Element.ALIGN_RIGHT));
			if(Settings.isOfferPdfWithEan(context)) {table.addCell(getDataCellTotal(" ", Element.ALIGN_RIGHT));}
			if(Settings.isOfferPdfWithArticleNr(context)) {table.addCell(getDataCellTotal(" ", Element.ALIGN_RIGHT));}
			if(Settings.isOfferPdfWithCustomAttr1(context)) {table.addCell(getDataCellTotal(" ", Element.ALIGN_LEFT));}
			if(Settings.isOfferPdfWithCustomAttr2(context)) {table.addCell(getDataCellTotal(" ", Element.ALIGN_LEFT));}
			if(Settings.isOfferPdfWithCustomAttr3(context)) {table.addCell(getDataCellTotal(" ", Element.ALIGN_LEFT));}
			if(Settings.isOfferPdfWithStorageArea(context)) {table.addCell(getDataCellTotal(" ", Element.ALIGN_LEFT));}
			if(Settings.isOfferPdfWithColor(context)) {table.addCell(getDataCellTotal(" ", Element.ALIGN_LEFT));}
			if(Settings.isOfferPdfWithSize(context)) {table.addCell(getDataCellTotal(" ", Element.ALIGN_LEFT));}
			if(Settings.getTaxVatMwst(context) > 0) {table.addCell(getDataCellTotal(" ", Element.ALIGN_RIGHT));}
			table.addCell(getDataCellTotal(" ", Element.ALIGN_RIGHT));
			table.addCell(getDataCellTotal(context.getString(R.string.total), Element.ALIGN_LEFT));
			if (isOfferContainsDiscount) {table.addCell(getDataCellTotal(" ", Element.ALIGN_RIGHT));}
			table.addCell(getDataCellTotal(FormatHelper.getFormattedPrice(offer.getTotal()) + " " + offer.getCurrency(), Element.ALIGN_RIGHT));
		}
		
		return table;
	
	}
	
	/**
	 * Reads the product thumbnail fully into a byte array sized by the file length and lets iText
	 * detect the image format from the bytes. Returns null when reading or decoding fails. A null
	 * product or a null thumbnail file raises a NullPointerException instead, which the caller in
	 * getDataTable catches.
	 */
	private Image getProductImage(Product product) {
		try {
            File imageFile = product.getPictureThumb(context);

            byte[] fileBytes = new byte[(int) imageFile.length()];
            DataInputStream dis = new DataInputStream(new FileInputStream(imageFile));
            dis.readFully(fileBytes);

            dis.close();
            return Image.getInstance(fileBytes);
		} catch (IOException | BadElementException ioe) {
			return null;
		}
	}
	
	/**
	 * Returns null when no company record exists, when it has no logo file, or when the file
	 * cannot be read or decoded. getHeader treats null as no logo.
	 */
	private Image getCompanyLogo() {
		try {
            Company company = DBCompany.querySingle(context, null, null, null);
            if(company != null) {
                File imageFile = company.getLogo(context);
                if(imageFile != null) {
                    byte[] fileBytes = new byte[(int) imageFile.length()];
                    DataInputStream dis = new DataInputStream(new FileInputStream(imageFile));
                    dis.readFully(fileBytes);

                    dis.close();
                    return Image.getInstance(fileBytes);
                }
            }
		} catch (IOException | BadElementException ioe) {
		}
        return null;
	}

	/**
	 * Header cells have no border, 10 points of bottom padding, a light gray fill (0.8 on iText's
	 * scale from 0 black to 1 white) and bold small text.
	 */
	private PdfPCell getDataCellHeader(String text, int alignment) throws IOException, DocumentException {
		PdfPCell cell = new PdfPCell();
		cell.setBorder(PdfPCell.NO_BORDER);
		cell.setPaddingBottom(10f);
		cell.setGrayFill(0.8f);

		Paragraph p = new Paragraph(text, getFontBold(getFontSizeSmall()));
		p.setAlignment(alignment);
		cell.addElement(p);

		return cell;
	}
	
	/**
	 * Only a bottom border is ever drawn. With hidePartOfRow true the cell gets a 0.5-point bottom
	 * line and 10 points of padding, marking the end of an item. With false both are zero, so the
	 * item row runs straight into its description row.
	 */
	private PdfPCell getDataCellProduct(String text, int alignment, boolean hidePartOfRow) throws IOException, DocumentException {
		PdfPCell cell = new PdfPCell();
		cell.setBorderWidthTop(0f);
		cell.setBorderWidthLeft(0f);
		cell.setBorderWidthRight(0f);
		if(hidePartOfRow) {
			cell.setBorderWidthBottom(.5f);
			cell.setPaddingBottom(10f);
		} else {
			cell.setBorderWidthBottom(0f);
			cell.setPaddingBottom(0f);
		}
		cell.setVerticalAlignment(Element.ALIGN_MIDDLE);

		Paragraph p = new Paragraph(text, getFontNormal(getFontSizeSmall()));
		p.setAlignment(alignment);
		cell.addElement(p);

		return cell;
	}
	
	/**
	 * Summary cells are borderless with normal small text, separated only by 10 points of bottom
	 * padding.
	 */
	private PdfPCell getDataCellSubtotals(String text, int alignment) throws IOException, DocumentException {
		PdfPCell cell = new PdfPCell();
		cell.setBorder(PdfPCell.NO_BORDER);
		cell.setPaddingBottom(10f);
		
		Paragraph p = new Paragraph(text, getFontNormal(getFontSizeSmall()));
		p.setAlignment(alignment);
		cell.addElement(p);
		
		return cell;
	}
	
	/**
	 * Same styling as the header cells, used only for the total row.
	 */
	private PdfPCell getDataCellTotal(String text, int alignment) throws IOException, DocumentException {
		PdfPCell cell = new PdfPCell();
		cell.setBorder(PdfPCell.NO_BORDER);
		cell.setPaddingBottom(10f);
		cell.setGrayFill(0.8f);
		
		Paragraph p = new Paragraph(text, getFontBold(getFontSizeSmall()));
		p.setAlignment(alignment);
		cell.addElement(p);
		
		return cell;
	}

	/**
	 * Centered bold text taken from Settings. createPdf adds it only when that text is non-empty.
	 */
	private Paragraph getAdditionalText() throws IOException, DocumentException {
        Paragraph p = new Paragraph(Settings.getOfferPdfAdditionalText(context), getFontBold());
        p.setAlignment(Paragraph.ALIGN_CENTER);
        return p;
    }
}
