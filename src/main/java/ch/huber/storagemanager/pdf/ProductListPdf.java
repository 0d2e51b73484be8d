/*
 * Builds a product list as a PDF from the product content provider, filtered by an optional
 * category, an optional storage area and the archive flag, and sorted by an optional key.
 * createPdf queries the cursor first, then picks the page orientation, attaches a writer to a file
 * in the lists directory, and adds the header, subtitle, separator line and data table in that
 * order. The visible columns come from Settings flags that are read again at each stage.
 * getDataTable's widths, getDataHeaders' headers and getData's cells must all follow the same
 * column order and inclusion rules, because a PdfPTable fills its cells left to right, row by row.
 * Products with more than one storage area get extra small-font sub-rows, one per area; fonts,
 * font sizes and metadata come from inherited Pdf methods.
 */
package ch.huber.storagemanager.pdf;

import android.content.Context;
import android.database.Cursor;

import ch.huber.storagemanager.R;
import ch.huber.storagemanager.database.models.Product;
import ch.huber.storagemanager.database.models.ProductCategory;
import ch.huber.storagemanager.database.models.ProductStorageArea;
import ch.huber.storagemanager.database.models.StorageArea;
import ch.huber.storagemanager.filehandler.FileHandler;
import ch.huber.storagemanager.helper.formats.DateTimeFormatHelper;
import ch.huber.storagemanager.helper.formats.FormatHelper;
import ch.huber.storagemanager.helper.product.ProductHelper;
import ch.huber.storagemanager.helper.tables.DBProductStorageArea;
import ch.huber.storagemanager.pdf.sort.SortItem;
import ch.huber.storagemanager.provider.ProductProvider;
import ch.huber.storagemanager.settings.Settings;

import com.itextpdf.text.BadElementException;
import com.itextpdf.text.BaseColor;
import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Element;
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
import java.util.ArrayList;
import java.util.List;

public class ProductListPdf extends Pdf
{
	/**
	 * Used for resource strings, Settings lookups, the content resolver and the output directory.
	 */
	private Context context;

	public ProductListPdf(Context context)
	{
		super(context);
		this.context = context;
	}

	/**
	 * The cursor is opened before the try, so the finally block can close it whatever happens
	 * while the document is built. DocumentException and IOException are swallowed, so the caller
	 * gets no signal when building fails.
	 */
	public void createPdf(ProductCategory category, StorageArea storageArea, SortItem sortItem, boolean showArchivedProducts)
	{
		Cursor productsCursor = this.getProducts(category, storageArea, sortItem, showArchivedProducts);
		Document document = getDocument();
		try
		{
			// The writer must be attached before open(); otherwise the content added below is not
			// written to the output file.
			setPdfWriter(document);
			addMetaData(document, context.getString(R.string.product_list));
			document.open();
			document.add(getHeader());
			// Empty paragraphs act as vertical spacers between the blocks.
			document.add(new Paragraph(" "));
			document.add(getSubtitle(category, storageArea));
			document.add(new Paragraph(" "));
			document.add(getHorizontalLine());
			document.add(new Paragraph(" "));
			// getDataTable reads the cursor from its first row to the end, so nothing may move it
			// beforehand.
			document.add(getDataTable(productsCursor));
		}
		catch (DocumentException | IOException e)
		{
			//no action required
		}
		finally
		{
			productsCursor.close();//dont forget to close the cursor
		}
		// Runs after the try/catch, so the document is finished and the file completed even when
		// an element could not be added.
		document.close();
	}

	/**
	 * Builds a selection string with ? placeholders and a parallel argument list, joining each
	 * active filter with AND. For example, category id 5, a storage area linked to products 7 and
	 * 9, and archived products hidden give, whitespace aside, "(category = ?) AND (_id = ? OR _id
	 * = ?) AND (archive = ?)" with arguments 5, 7, 9, 0.
	 */
	private Cursor getProducts(ProductCategory category, StorageArea storageArea, SortItem sortItem, boolean showArchivedProducts)
	{
		String where = "";
		String orderBy = null;
		List<String> selectionArgsList = new ArrayList<>();
		// Stays null when no filter applies, matching the null selection passed at the query.
		String[] selectionArgs = null;

		//category
		if (category != null)
		{
			where += where.isEmpty() ? "" : " AND ";
			where += "(category = ? )";

			selectionArgsList.add(String.valueOf(category.getId()));
			// The array is rebuilt after every filter, so it always holds all the arguments
			// collected so far, in placeholder order.
			selectionArgs = selectionArgsList.toArray(new String[selectionArgsList.size()]);
		}

		//StorageArea
		if(storageArea!= null)
		{
			// Fetches the product links for this storage area; each entry carries the id of one
			// product stored there.
			List<ProductStorageArea> productStorageAreaList = DBProductStorageArea.query(context, "storageAreaId = ?", new String[]{String.valueOf(storageArea.getId())}, null);
			// With no linked products, the filter must still exclude everything. Dropping the
			// clause would instead make every product match.
			if (productStorageAreaList.isEmpty())
			{
				where += where.isEmpty() ? "" : " AND ";
				where += " ( _id = ? ) ";
				selectionArgsList.add(String.valueOf(0));  //here we add 0, which won't return any result
			}
			else
			{
				// The first link opens the parenthesised group; later links are joined with OR, so
				// the whole group combines with the other filters as a single AND term.
				boolean isFirstEntry = true;
				for (ProductStorageArea productStorageArea : productStorageAreaList)
				{
					if (isFirstEntry)
					{
						where += where.isEmpty() ? "" : " AND ";
						where += " ( ";
					}
					else
					{
						where += " OR ";
					}
					where += "_id = ? ";

					isFirstEntry = false;
					selectionArgsList.add(String.valueOf(productStorageArea.getProductId()));
				}
				if(!isFirstEntry)
				{
					where += " ) ";
				}
			}

			selectionArgs = selectionArgsList.toArray(new String[selectionArgsList.size()]);
		}

		//exclude archived products
		if (!showArchivedProducts)
		{
			where += where.isEmpty() ? "" : " AND ";
			where += "(archive = ? )";

			selectionArgsList.add(String.valueOf(0)); //here we add 0, which stands for archive = false.
			selectionArgs = selectionArgsList.toArray(new String[selectionArgsList.size()]);
		}

		//sorting
		if (sortItem != null)
		{
			// The sort key is placed directly into the order clause. COLLATE NOCASE makes the
			// ascending order ignore letter case.
			orderBy = sortItem.getKey() + " COLLATE NOCASE ASC ";
		}

		// An empty where string is passed as null, which means no selection, so every product is
		// returned.
		return context.getContentResolver().query(ProductProvider.CONTENT_URI, null, where.isEmpty() ? null : where, selectionArgs, orderBy);
	}

	/**
	 * The portrait setting picks A4 portrait; otherwise A4 is rotated to landscape.
	 */
	private Document getDocument()
	{
		if (Settings.isListsPortraitMode(context))
		{
			return new Document(PageSize.A4);
		}
		else
		{
			return new Document(PageSize.A4.rotate());
		}
	}

	private Document setPdfWriter(Document document) throws FileNotFoundException, DocumentException
	{
		// The file name is fixed, and FileOutputStream truncates an existing file, so each run
		// replaces the previous product list.
		PdfWriter.getInstance(document, new FileOutputStream(new File(FileHandler.getListsPdfDirectory(context), "productlist.pdf")));
		return document;
	}

	/**
	 * Builds a borderless two-column table at full width. The 4:1 widths give the title 80% and
	 * the date 20% of the line.
	 */
	private PdfPTable getHeader() throws DocumentException, IOException
	{
		PdfPTable header = new PdfPTable(2);
		header.setWidths(new float[]{4, 1});
		header.setWidthPercentage(100f);

		PdfPCell cellLeft = getHeaderCell();
		PdfPCell cellRight = getHeaderCell();

		cellLeft.addElement(new Paragraph(context.getString(R.string.product_list), getFontNormal(getFontSizeTitle())));
		cellRight.addElement(getDate());

		header.addCell(cellLeft);
		header.addCell(cellRight);

		return header;
	}

	/**
	 * Joins the category part and the storage area part with " / ". When both are null, the
	 * paragraph is empty.
	 */
	private Paragraph getSubtitle(ProductCategory category, StorageArea storageArea) throws IOException, DocumentException
	{
		String subtitle = "";

		if(category!= null)
		{
			subtitle += context.getString(R.string.category) + ": " + category.getTitle();
		}

		if(storageArea!= null)
		{
			subtitle += subtitle.isEmpty() ? "" : " / ";
			subtitle += context.getString(R.string.storagearea) + ": " + ProductHelper.getStorageAreaAsText(context, storageArea);
		}

		return new Paragraph(subtitle, getFontNormal());
	}

	private PdfPCell getHeaderCell()
	{
		PdfPCell cell = new PdfPCell();
		cell.setBorder(Rectangle.NO_BORDER);
		return cell;
	}

	/**
	 * The current time in long date-time form, right-aligned so it sits at the outer edge of the
	 * header's narrow cell.
	 */
	private Paragraph getDate() throws IOException, DocumentException
	{
		Paragraph date = new Paragraph(DateTimeFormatHelper.getDateTimeLong(System.currentTimeMillis()), getFontNormal());
		date.setAlignment(Element.ALIGN_RIGHT);
		return date;
	}

	/**
	 * Collects one relative width per visible column, in the same order used by getDataHeaders and
	 * getData. Title and description share one column of width 3. For example, with picture,
	 * title, EAN and storage area shown, the widths are 0.8, 3, 1 and 2, a total of 6.8, so the
	 * title column gets 3/6.8, about 44% of the page width.
	 */
	private PdfPTable getDataTable(Cursor productsCursor) throws IOException, DocumentException
	{
		ArrayList<Float> relativeWidthArrayList = new ArrayList<>();

		//relative width for cell 1 to X
		if (Settings.isListsShowColumnPicture(context))
		{
			relativeWidthArrayList.add(0.8f);
		}

		if (Settings.isListsShowColumnTitle(context) || Settings.isListsShowColumnDescription(context))
		{
			relativeWidthArrayList.add(3f);
		}

		if (Settings.isListsShowColumnEan(context))
		{
			relativeWidthArrayList.add(1f);
		}

		if (Settings.isListsShowColumnArticleNr(context))
		{
			relativeWidthArrayList.add(1f);
		}

		if (Settings.isListsShowColumnCustomAttr1(context))
		{
			relativeWidthArrayList.add(1f);
		}

		if (Settings.isListsShowColumnCustomAttr2(context))
		{
			relativeWidthArrayList.add(1f);
		}

		if (Settings.isListsShowColumnCustomAttr3(context))
		{
			relativeWidthArrayList.add(1f);
		}

		if (Settings.isListsShowColumnUnit(context))
		{
			relativeWidthArrayList.add(1f);
		}

		if (Settings.isListsShowColumnColor(context))
		{
			relativeWidthArrayList.add(1f);
		}

		if (Settings.isListsShowColumnSize(context))
		{
			relativeWidthArrayList.add(1f);
		}

		if (Settings.isListsShowColumnCategory(context))
		{
			relativeWidthArrayList.add(1f);
		}

		if (Settings.isListsShowColumnStorageArea(context))
		{
			relativeWidthArrayList.add(2f);
		}

		if (Settings.isListsShowColumnPurchasePrice(context))
		{
			relativeWidthArrayList.add(1f);
		}

		if (Settings.isListsShowColumnSalePrice(context))
		{
			relativeWidthArrayList.add(1f);
		}

		if (Settings.isListsShowColumnTaxRate(context))
		{
			relativeWidthArrayList.add(1f);
		}

		if (Settings.isListsShowColumnMinStock(context))
		{
			relativeWidthArrayList.add(1f);
		}

		//relative width, each cell has a different width
		float[] relativeWidths = new float[relativeWidthArrayList.size()];
		for (int counter = 0; counter < relativeWidthArrayList.size(); counter++)
		{
			relativeWidths[counter] = relativeWidthArrayList.get(counter);
		}

		// The number of columns equals the length of the array, so every later row must add
		// exactly that many cells.
		PdfPTable table = new PdfPTable(relativeWidths);
		table.setWidthPercentage(100f);

		table = getDataHeaders(table);

		table = getData(table, productsCursor);

		return table;
	}

	/**
	 * The picture column gets a blank header. The shared text column is labelled "title" when
	 * titles are shown, otherwise "description". Price, tax and minimum-stock headers are
	 * right-aligned to match their numeric cells, and prices show the configured currency.
	 */
	private PdfPTable getDataHeaders(PdfPTable table) throws IOException, DocumentException
	{
		//add headers for the existing columns
		if (Settings.isListsShowColumnPicture(context))
		{
			table.addCell(getDataHeaderCell(" ", PdfPCell.ALIGN_LEFT));
		}
		if (Settings.isListsShowColumnTitle(context))
		{
			table.addCell(getDataHeaderCell(context.getString(R.string.title), PdfPCell.ALIGN_LEFT));
		}
		else if (Settings.isListsShowColumnDescription(context))
		{
			table.addCell(getDataHeaderCell(context.getString(R.string.description), PdfPCell.ALIGN_LEFT));
		}

		if (Settings.isListsShowColumnEan(context))
		{
			table.addCell(getDataHeaderCell(context.getString(R.string.ean_code), PdfPCell.ALIGN_LEFT));
		}

		if (Settings.isListsShowColumnArticleNr(context))
		{
			table.addCell(getDataHeaderCell(context.getString(R.string.article_nr), PdfPCell.ALIGN_LEFT));
		}

		if (Settings.isListsShowColumnCustomAttr1(context))
		{
			table.addCell(getDataHeaderCell(Settings.getProductCustomAttr1Name(context), PdfPCell.ALIGN_LEFT));
		}

		if (Settings.isListsShowColumnCustomAttr2(context))
		{
			table.addCell(getDataHeaderCell(Settings.getProductCustomAttr2Name(context), PdfPCell.ALIGN_LEFT));
		}

		if (Settings.isListsShowColumnCustomAttr3(context))
		{
			table.addCell(getDataHeaderCell(Settings.getProductCustomAttr3Name(context), PdfPCell.ALIGN_LEFT));
		}

		if (Settings.isListsShowColumnUnit(context))
		{
			table.addCell(getDataHeaderCell(context.getString(R.string.unit), PdfPCell.ALIGN_LEFT));
		}

		if (Settings.isListsShowColumnColor(context))
		{
			table.addCell(getDataHeaderCell(context.getString(R.string.color), PdfPCell.ALIGN_LEFT));
		}

		if (Settings.isListsShowColumnSize(context))
		{
			table.addCell(getDataHeaderCell(context.getString(R.string.size), PdfPCell.ALIGN_LEFT));
		}

		if (Settings.isListsShowColumnCategory(context))
		{
			table.addCell(getDataHeaderCell(context.getString(R.string.category), PdfPCell.ALIGN_LEFT));
		}

		if (Settings.isListsShowColumnStorageArea(context))
		{
			table.addCell(getDataHeaderCell(context.getString(R.string.storagearea), PdfPCell.ALIGN_LEFT));
		}

		if (Settings.isListsShowColumnPurchasePrice(context))
		{
			table.addCell(getDataHeaderCell(context.getString(R.string.purchase_price) + " (" + Settings.getCurrency(context) + ")", PdfPCell.ALIGN_RIGHT));
		}

		if (Settings.isListsShowColumnSalePrice(context))
		{
			table.addCell(getDataHeaderCell(context.getString(R.string.sale_price) + " (" + Settings.getCurrency(context) + ")", PdfPCell.ALIGN_RIGHT));
		}

		if (Settings.isListsShowColumnTaxRate(context))
		{
			table.addCell(getDataHeaderCell(context.getString(R.string.tax) + " (%)", PdfPCell.ALIGN_RIGHT));
		}

		if (Settings.isListsShowColumnMinStock(context))
		{
			table.addCell(getDataHeaderCell(context.getString(R.string.min_stock), PdfPCell.ALIGN_RIGHT));
		}

		return table;
	}

	/**
	 * Header cells are borderless, grey-filled at 0.8, use the bold font and have 10 points of
	 * bottom padding.
	 */
	private PdfPCell getDataHeaderCell(String content, int align) throws IOException, DocumentException
	{
		PdfPCell cell = new PdfPCell();
		cell.setBorder(Rectangle.NO_BORDER);
		cell.setPaddingBottom(10);

		cell.setGrayFill(0.8f);

		Paragraph paragraph = new Paragraph(content, getFontBold());
		paragraph.setAlignment(align);
		cell.addElement(paragraph);
		return cell;
	}

	/**
	 * Adds one main row per product and, where needed, storage-area sub-rows, shading every
	 * even-numbered product. Sub-rows take the shading of their product, so each product with its
	 * areas reads as one band.
	 */
	private PdfPTable getData(PdfPTable table, Cursor productsCursor) throws IOException, DocumentException
	{
		// On an empty cursor, moveToFirst fails and isAfterLast is true, so the table keeps only
		// its header row.
		productsCursor.moveToFirst();
		// Starts at 1, so the first product row is unshaded and the second is grey.
		int row = 1;
		while (!productsCursor.isAfterLast())
		{
			Product product = new Product(productsCursor);
			//image
			try
			{
				if (Settings.isListsShowColumnPicture(context))
				{
					Image itextImage = getProductImage(product);
					if (itextImage == null)
					{
						// A missing or unreadable image is routed to the catch below, which still
						// adds a cell, so the row keeps its column count.
						throw new Exception();
					}

					itextImage.setBorder(Rectangle.NO_BORDER);

					// The true flag makes iText scale the image to fit the cell width.
					PdfPCell cell = new PdfPCell(itextImage, true);
					cell.setPaddingBottom(1);
					cell.setPaddingRight(2);
					cell.setBorder(Rectangle.NO_BORDER);

					if (row % 2 == 0)
					{
						cell.setGrayFill(0.8f);
					}

					table.addCell(cell);
				}
			}
			catch (Exception e)
			{
				// Also catches any runtime failure while loading the picture; the blank cell keeps
				// the columns aligned.
				table.addCell(getDataCell(" ", PdfPCell.ALIGN_LEFT, (row % 2 == 0)));
			}

			//title
			if (Settings.isListsShowColumnTitle(context) && Settings.isListsShowColumnDescription(context))
			{
				// When both are enabled, title and description share one cell on two lines,
				// matching the single width reserved for them.
				table.addCell(getDataCell(product.getTitle() + "\n" + product.getDescription(), PdfPCell.ALIGN_LEFT, (row % 2 == 0)));
			}
			else if (Settings.isListsShowColumnTitle(context))
			{
				table.addCell(getDataCell(product.getTitle(), PdfPCell.ALIGN_LEFT, (row % 2 == 0)));
			}
			else if (Settings.isListsShowColumnDescription(context))
			{
				table.addCell(getDataCell(product.getDescription(), PdfPCell.ALIGN_LEFT, (row % 2 == 0)));
			}

			//ean
			if (Settings.isListsShowColumnEan(context))
			{
				table.addCell(getDataCell(product.getEanCode(), PdfPCell.ALIGN_LEFT, (row % 2 == 0)));
			}

			//ArticlNr
			if (Settings.isListsShowColumnArticleNr(context))
			{
				table.addCell(getDataCell(product.getArticleNr(), PdfPCell.ALIGN_LEFT, (row % 2 == 0)));
			}

			//CustomAttr1
			if (Settings.isListsShowColumnCustomAttr1(context))
			{
				table.addCell(getDataCell(product.getCustomAttr1(), PdfPCell.ALIGN_LEFT, (row % 2 == 0)));
			}

			//CustomAttr2
			if (Settings.isListsShowColumnCustomAttr2(context))
			{
				table.addCell(getDataCell(product.getCustomAttr2(), PdfPCell.ALIGN_LEFT, (row % 2 == 0)));
			}

			//CustomAttr3
			if (Settings.isListsShowColumnCustomAttr3(context))
			{
				table.addCell(getDataCell(product.getCustomAttr3(), PdfPCell.ALIGN_LEFT, (row % 2 == 0)));
			}

			//Unit
			if (Settings.isListsShowColumnUnit(context))
			{
				table.addCell(getDataCell(product.getUnit(), PdfPCell.ALIGN_LEFT, (row % 2 == 0)));
			}

			//Color
			if (Settings.isListsShowColumnColor(context))
			{
				table.addCell(getDataCell(product.getColor(), PdfPCell.ALIGN_LEFT, (row % 2 == 0)));
			}

			//Size
			if (Settings.isListsShowColumnSize(context))
			{
				table.addCell(getDataCell(product.getSize(), PdfPCell.ALIGN_LEFT, (row % 2 == 0)));
			}

			//Category
			if (Settings.isListsShowColumnCategory(context))
			{
				table.addCell(getDataCell(ProductHelper.getCategoryAsText(context, product), PdfPCell.ALIGN_LEFT, (row % 2 == 0)));
			}

			//StorageArea
			List<ProductStorageArea> productStorageAreaList = ProductHelper.getProductStorageAreas(context, product);
			// The storage area list is fetched above, outside this check, because the sub-row
			// block below also uses it.
			if (Settings.isListsShowColumnStorageArea(context))
			{
				table.addCell(getDataCell(ProductHelper.getProductStorageAreasAsText(context, product), PdfPCell.ALIGN_LEFT, (row % 2 == 0)));
			}

			//PurchasePrice
			if (Settings.isListsShowColumnPurchasePrice(context))
			{
				table.addCell(getDataCell(FormatHelper.getFormattedPrice(product.getPurchasePrice()), PdfPCell.ALIGN_RIGHT, (row % 2 == 0)));
			}

			//SalePrice
			if (Settings.isListsShowColumnSalePrice(context))
			{
				table.addCell(getDataCell(FormatHelper.getFormattedPrice(product.getSalePrice()), PdfPCell.ALIGN_RIGHT, (row % 2 == 0)));
			}

			//Tax
			if (Settings.isListsShowColumnTaxRate(context))
			{
				// Products set to use the default tax show the global rate from Settings instead
				// of their own value; both go through the price formatter.
				if (product.isUseDefaultTax())
				{
					table.addCell(getDataCell(FormatHelper.getFormattedPrice(Settings.getTaxVatMwst(context)), PdfPCell.ALIGN_RIGHT, (row % 2 == 0)));
				}
				else
				{
					table.addCell(getDataCell(FormatHelper.getFormattedPrice(product.getTax()), PdfPCell.ALIGN_RIGHT, (row % 2 == 0)));
				}
			}

			//MinStock
			if (Settings.isListsShowColumnMinStock(context))
			{
				table.addCell(getDataCell(FormatHelper.getFormattedQuantity(context, product.getMinStockLevel()), PdfPCell.ALIGN_RIGHT, (row % 2 == 0)));
			}

			//in case the product has multiple storage areas, add each single area as an additional line.
			if (Settings.isListsShowColumnStorageArea(context) && productStorageAreaList.size() > 1)
			{
				for (ProductStorageArea productStorageArea : productStorageAreaList)
				{
					//add empty cells and font to signalize that this is a "subline"
					//image
					if (Settings.isListsShowColumnPicture(context))
					{
						table.addCell(getDataCellSmall(" ", PdfPCell.ALIGN_LEFT, (row % 2 == 0)));
					}
					//title
					if (Settings.isListsShowColumnTitle(context) || Settings.isListsShowColumnDescription(context))
					{
						table.addCell(getDataCellSmall(" ", PdfPCell.ALIGN_LEFT, (row % 2 == 0)));
					}
					//ean
					if (Settings.isListsShowColumnEan(context))
					{
						table.addCell(getDataCellSmall(" ", PdfPCell.ALIGN_LEFT, (row % 2 == 0)));
					}
					//ArticlNr
					if (Settings.isListsShowColumnArticleNr(context))
					{
						table.addCell(getDataCellSmall(" ", PdfPCell.ALIGN_LEFT, (row % 2 == 0)));
					}
					//CustomAttr1
					if (Settings.isListsShowColumnCustomAttr1(context))
					{
						table.addCell(getDataCellSmall(" ", PdfPCell.ALIGN_LEFT, (row % 2 == 0)));
					}
					//CustomAttr2
					if (Settings.isListsShowColumnCustomAttr2(context))
					{
						table.addCell(getDataCellSmall(" ", PdfPCell.ALIGN_LEFT, (row % 2 == 0)));
					}
					//CustomAttr3
					if (Settings.isListsShowColumnCustomAttr3(context))
					{
						table.addCell(getDataCellSmall(" ", PdfPCell.ALIGN_LEFT, (row % 2 == 0)));
					}
					//Unit
					if (Settings.isListsShowColumnUnit(context))
					{
						table.addCell(getDataCellSmall(" ", PdfPCell.ALIGN_LEFT, (row % 2 == 0)));
					}
					//Color
					if (Settings.isListsShowColumnColor(context))
					{
						table.addCell(getDataCellSmall(" ", PdfPCell.ALIGN_LEFT, (row % 2 == 0)));
					}
					//Size
					if (Settings.isListsShowColumnSize(context))
					{
						table.addCell(getDataCellSmall(" ", PdfPCell.ALIGN_LEFT, (row % 2 == 0)));
					}
					//Category
					if (Settings.isListsShowColumnCategory(context))
					{
						table.addCell(getDataCellSmall(" ", PdfPCell.ALIGN_LEFT, (row % 2 == 0)));
					}
					//Storage
					if (Settings.isListsShowColumnStorageArea(context))
					{
						// Text for this single link, so each sub-row names exactly one area.
						table.addCell(getDataCellSmall(ProductHelper.getProductStorageAreaAsText(context, productStorageArea), PdfPCell.ALIGN_LEFT, (row % 2 == 0)));
					}
					//PurchasePrice
					if (Settings.isListsShowColumnPurchasePrice(context))
					{
						table.addCell(getDataCellSmall(" ", PdfPCell.ALIGN_RIGHT, (row % 2 == 0)));
					}
					//SalePrice
					if (Settings.isListsShowColumnSalePrice(context))
					{
						table.addCell(getDataCellSmall(" ", PdfPCell.ALIGN_RIGHT, (row % 2 == 0)));
					}
					//Tax
					if (Settings.isListsShowColumnTaxRate(context))
					{
						table.addCell(getDataCellSmall(" ", PdfPCell.ALIGN_RIGHT, (row % 2 == 0)));
					}
					//MinStock
					if (Settings.isListsShowColumnMinStock(context))
					{
						table.addCell(getDataCellSmall(" ", PdfPCell.ALIGN_RIGHT, (row % 2 == 0)));
					}
				}
			}

			// Counts products, not table rows, so sub-rows never flip the shading.
			row++;
			productsCursor.moveToNext();
		}
		return table;
	}

	/**
	 * Reads the whole large picture into a byte array sized by the file length, and lets iText
	 * detect the image format from the bytes. For a missing file, length() is 0 and opening the
	 * stream throws FileNotFoundException, so the method returns null. A read error or an
	 * unsupported format also gives null.
	 */
	private Image getProductImage(Product product)
	{
		// large picture
		Image itextImage;
		File picture = product.getPictureLarge(context);
		byte[] pictureBytes = new byte[(int) picture.length()];
		try
		{
			DataInputStream dataInputStream = new DataInputStream(new FileInputStream(picture));
			try
			{
				dataInputStream.readFully(pictureBytes);
			}
			finally
			{
				// Closed in finally, so the stream is released even when readFully fails.
				dataInputStream.close();
			}

			itextImage = Image.getInstance(pictureBytes);
		}
		catch (IOException | BadElementException e)
		{
			return null;
		}
		return itextImage;
	}

	/**
	 * Body cells are borderless with 5 points of bottom padding; marked rows get the same 0.8 grey
	 * as the header.
	 */
	private PdfPCell getDataCell(String content, int align, boolean marked) throws IOException, DocumentException
	{
		PdfPCell cell = new PdfPCell();
		cell.setBorder(Rectangle.NO_BORDER);
		cell.setPaddingBottom(5);

		if (marked)
		{
			cell.setGrayFill(0.8f);
		}

		Paragraph paragraph = new Paragraph(content, getFontNormal());
		paragraph.setAlignment(align);
		cell.addElement(paragraph);
		return cell;
	}

	/**
	 * Same as getDataCell but uses the small font size, which marks storage area sub-rows as
	 * secondary to the product row.
	 */
	private PdfPCell getDataCellSmall(String content, int align, boolean marked) throws IOException, DocumentException
	{
		PdfPCell cell = new PdfPCell();
		cell.setBorder(Rectangle.NO_BORDER);
		cell.setPaddingBottom(5);

		if (marked)
		{
			cell.setGrayFill(0.8f);
		}

		Paragraph paragraph = new Paragraph(content, getFontNormal(getFontSizeSmall()));
		paragraph.setAlignment(align);
		cell.addElement(paragraph);
		return cell;
	}

	private LineSeparator getHorizontalLine()
	{
		return new LineSeparator(1f, 100f, BaseColor.BLACK, Element.ALIGN_CENTER, 0);
	}
}
