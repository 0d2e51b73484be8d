/*
 * Builds an inventory list as a PDF file with iText, from the products the app's content provider
 * returns. createPdf queries the products, filtered by category and archive flag and sorted by a
 * chosen key, and creates an A4 page set to portrait or landscape by a setting. It attaches a
 * writer that targets a fixed file, then adds a title-and-date header, an optional category
 * subtitle, a horizontal rule and the product table. The table's columns are switched on by
 * display settings: getDataTable builds the widths, and getDataHeaders and getData add cells in
 * that same column order. iText fills a table row by row, so these three methods must stay in
 * step, or every later cell slides into the wrong column.
 */
package ch.huber.storagemanager.pdf;

import android.content.Context;
import android.database.Cursor;

import ch.huber.storagemanager.R;
import ch.huber.storagemanager.database.models.Product;
import ch.huber.storagemanager.database.models.ProductCategory;
import ch.huber.storagemanager.database.models.ProductStorageArea;
import ch.huber.storagemanager.filehandler.FileHandler;
import ch.huber.storagemanager.helper.formats.DateTimeFormatHelper;
import ch.huber.storagemanager.helper.formats.FormatHelper;
import ch.huber.storagemanager.helper.product.ProductHelper;
import ch.huber.storagemanager.helper.product.ProductStockHelper;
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

/**
 * Relies on helpers inherited from Pdf, such as getFontBold, getFontNormal, the font-size getters
 * and addMetaData, for all fonts and document metadata.
 */
public class InventoryListPdf extends Pdf {

    /**
     * Shared by every method for string resources, Settings lookups, the content resolver, the
     * output directory and product pictures.
     */
    private Context context;

    public InventoryListPdf(Context context) {
        super(context);
        this.context = context;
    }

    /**
     * A null category lists products from all categories and leaves the subtitle empty.
     * instockTest drops products, and storage-area sub-rows, whose stock is not above zero.
     * showArchived also keeps rows whose archive flag is set. DocumentException and IOException
     * from the writing steps are caught and ignored. The cursor is closed in finally, and the
     * document is closed after the try.
     */
    public void createPdf(ProductCategory category, SortItem sortItem, boolean instockTest, boolean showArchived) {
        // The cursor is opened before the try so that the finally block can close it on every path
        // out of the writing steps.
        Cursor cursor = getProducts(category, sortItem, showArchived);

        Document document = getDocument();

        try {
            // The writer must be bound to the document before document.open(). The returned writer
            // is not kept, because the document holds the link to it.
            setPdfWriter(document);
            addMetaData(document, context.getString(R.string.inventory_list));

            document.open();

            document.add(getHeader());
            // A paragraph holding a single space serves as a blank line of vertical spacing
            // between blocks. The same spacer is used after the subtitle and after the rule.
            document.add(new Paragraph(" "));

            document.add(getSubtitle(category));
            document.add(new Paragraph(" "));

            document.add(getHorizontalLine());
            document.add(new Paragraph(" "));

            // Passes whether the list covers all categories, based on the category being null.
            document.add(getDataTable(cursor, category == null, instockTest));
        } catch (DocumentException e) {

        } catch (IOException e) {

        } finally {
            cursor.close();
        }

        // Closing the document is what finishes writing the PDF to the output file.
        document.close();
    }

    /**
     * Chooses one of four queries by combining an optional category filter with an optional
     * archive filter. "archive = ?" bound to "0" keeps only rows that are not archived. For
     * example, category id 7 with showArchived false selects "category = ? AND archive = ?" with
     * {"7","0"}. Every branch sorts by the SortItem key, case-insensitively and ascending.
     */
    private Cursor getProducts(ProductCategory category, SortItem sortItem, boolean showArchived) {
        if (category == null) {
            if (showArchived) {
                return context.getContentResolver().query(ProductProvider.CONTENT_URI, null, null,
                        null, sortItem.getKey() + " COLLATE NOCASE ASC");
            } else {
                return context.getContentResolver().query(ProductProvider.CONTENT_URI, null,
                        "archive = ? ",
                        new String[]{String.valueOf(0)},
                        sortItem.getKey() + " COLLATE NOCASE ASC");
            }
        } else {
            if (showArchived) {
                return context.getContentResolver().query(ProductProvider.CONTENT_URI, null,
                        "category = ? ",
                        new String[]{String.valueOf(category.getId())},
                        sortItem.getKey() + " COLLATE NOCASE ASC");
            } else {
                return context.getContentResolver().query(ProductProvider.CONTENT_URI, null,
                        "category = ? AND archive = ? ",
                        new String[]{String.valueOf(category.getId()), String.valueOf(0)},
                        sortItem.getKey() + " COLLATE NOCASE ASC");
            }
        }
    }

    /**
     * Portrait uses A4 as it is. Landscape uses PageSize.A4.rotate(), which swaps the width and
     * height of the page.
     */
    private Document getDocument() {
        Document document;
        if (Settings.isListsPortraitMode(context)) {
            document = new Document(PageSize.A4);
        } else {
            document = new Document(PageSize.A4.rotate());
        }
        return document;
    }

    /**
     * The file name is fixed, so each run replaces the previous inventory list in the lists
     * directory, because FileOutputStream truncates an existing file.
     */
    private PdfWriter setPdfWriter(Document document) throws FileNotFoundException, DocumentException {
        File file = new File(FileHandler.getListsPdfDirectory(context), "inventorylist.pdf");
        return PdfWriter.getInstance(document, new FileOutputStream(file));
    }

    /**
     * Builds a borderless two-column header table that spans the full page width. The relative
     * widths 4:1 give the title 80% of the width and the date 20%.
     */
    private PdfPTable getHeader() throws DocumentException, IOException {
        float[] colsWidth = {4f, 1f};
        PdfPTable table = new PdfPTable(2);
        table.setWidths(colsWidth);
        table.setWidthPercentage(100);

        PdfPCell cellTitle = getHeaderCell();
        PdfPCell cellDate = getHeaderCell();

        Paragraph paragraphTitle = new Paragraph(context.getString(R.string.inventory_list), getFontBold(getFontSizeTitle()));
        cellTitle.addElement(paragraphTitle);

        Paragraph paragraphDate = getDate();
        cellDate.addElement(paragraphDate);

        table.addCell(cellTitle);
        table.addCell(cellDate);

        return table;
    }

    /**
     * With no category the paragraph is still added with empty text, so the spacing below the
     * header does not change.
     */
    private Paragraph getSubtitle(ProductCategory category) throws IOException, DocumentException {
        String text = "";
        if (category != null) {
            text = context.getString(R.string.category) + ": " + category.getTitle();
        }
        Paragraph paragraph = new Paragraph(text, getFontNormal());

        return paragraph;
    }

    private PdfPCell getHeaderCell() {
        PdfPCell cell = new PdfPCell();
        cell.setBorder(Rectangle.NO_BORDER);
        return cell;
    }

    /**
     * Stamps the time of generation, formatted by DateTimeFormatHelper, and aligns it right in the
     * narrow header column.
     */
    private Paragraph getDate() throws IOException, DocumentException {
        Paragraph paragraph = new Paragraph(DateTimeFormatHelper.getDateTimeLong(System.currentTimeMillis()), getFontNormal());
        paragraph.setAlignment(Element.ALIGN_RIGHT);

        return paragraph;
    }

    /**
     * Each enabled setting adds the relative width of its column. Title and description share one
     * column of width 3.0 when either one is enabled, and storage area gets 2.0 for its longer
     * text. For example, with only picture, title and storage area enabled, the widths are {0.8,
     * 3.0, 2.0, 1.0}, which sum to 6.8, so the stock column gets 1/6.8, or about 14.7% of the page
     * width.
     */
    private PdfPTable getDataTable(Cursor cursor, boolean allCategories, boolean instockTest) throws DocumentException, IOException {
        float[] colsWidthFloat;
        ArrayList<Float> colsWidthArray = new ArrayList<>();

        if (Settings.isListsShowColumnPicture(context)) {
            colsWidthArray.add(0.8f);
        }
        if (Settings.isListsShowColumnTitle(context) || Settings.isListsShowColumnDescription(context)) {
            colsWidthArray.add(3.0f);
        }
        if (Settings.isListsShowColumnEan(context)) {
            colsWidthArray.add(1.0f);
        }
        if (Settings.isListsShowColumnArticleNr(context)) {
            colsWidthArray.add(1.0f);
        }
        if (Settings.isListsShowColumnCustomAttr1(context)) {
            colsWidthArray.add(1.0f);
        }
        if (Settings.isListsShowColumnCustomAttr2(context)) {
            colsWidthArray.add(1.0f);
        }
        if (Settings.isListsShowColumnCustomAttr3(context)) {
            colsWidthArray.add(1.0f);
        }
        if (Settings.isListsShowColumnUnit(context)) {
            colsWidthArray.add(1.0f);
        }
        if (Settings.isListsShowColumnColor(context)) {
            colsWidthArray.add(1.0f);
        }
        if (Settings.isListsShowColumnSize(context)) {
            colsWidthArray.add(1.0f);
        }
        if (Settings.isListsShowColumnCategory(context)) {
            colsWidthArray.add(1.0f);
        }
        if (Settings.isListsShowColumnStorageArea(context)) {
            colsWidthArray.add(2.0f);
        }
        if (Settings.isListsShowColumnPurchasePrice(context)) {
            colsWidthArray.add(1.0f);
        }
        if (Settings.isListsShowColumnSalePrice(context)) {
            colsWidthArray.add(1.0f);
        }
        if (Settings.isListsShowColumnTaxRate(context)) {
            colsWidthArray.add(1.0f);
        }
        if (Settings.isListsShowColumnMinStock(context)) {
            colsWidthArray.add(1.0f);
        }

        // The stock column is always present, so the table has at least one column even when every
        // optional column is off.
        colsWidthArray.add(1.0f);

        colsWidthFloat = new float[colsWidthArray.size()];

        //take values from Float ArrayList and put values into Float array
        for (int i = 0; i < colsWidthArray.size(); i++) {
            colsWidthFloat[i] = colsWidthArray.get(i);
        }
        // The number of entries in the width array sets the number of columns. Every header row
        // and data row must add exactly that many cells.
        PdfPTable table = new PdfPTable(colsWidthFloat);

        table.setWidthPercentage(100);

        // Headers are added before the data, so they form the first row of the table.
        table = getDataHeaders(table, allCategories);
        table = getData(table, cursor, allCategories, instockTest);

        return table;
    }

    /**
     * Adds one grey header cell for each enabled column, in the same order as getDataTable. When
     * title and description are both enabled, only the title header is added, because the two
     * share a single column.
     */
    private PdfPTable getDataHeaders(PdfPTable table, boolean allCategories) throws IOException, DocumentException {
        if (Settings.isListsShowColumnPicture(context)) {
            table.addCell(getDataHeaderCell(" ", Element.ALIGN_LEFT));
        }

        if (Settings.isListsShowColumnTitle(context)) {
            table.addCell(getDataHeaderCell(context.getString(R.string.title), Element.ALIGN_LEFT));
        } else if (Settings.isListsShowColumnDescription(context)) {
            table.addCell(getDataHeaderCell(context.getString(R.string.description), Element.ALIGN_LEFT));
        }

        if (Settings.isListsShowColumnEan(context)) {
            table.addCell(getDataHeaderCell(context.getString(R.string.ean_code), Element.ALIGN_LEFT));
        }

        if (Settings.isListsShowColumnArticleNr(context)) {
            table.addCell(getDataHeaderCell(context.getString(R.string.article_nr), Element.ALIGN_LEFT));
        }

        if (Settings.isListsShowColumnCustomAttr1(context)) {
            // Custom attribute columns take their header text from user-set names in Settings, not
            // from string resources.
            table.addCell(getDataHeaderCell(Settings.getProductCustomAttr1Name(context), Element.ALIGN_LEFT));
        }

        if (Settings.isListsShowColumnCustomAttr2(context)) {
            table.addCell(getDataHeaderCell(Settings.getProductCustomAttr2Name(context), Element.ALIGN_LEFT));
        }

        if (Settings.isListsShowColumnCustomAttr3(context)) {
            table.addCell(getDataHeaderCell(Settings.getProductCustomAttr3Name(context), Element.ALIGN_LEFT));
        }

        if (Settings.isListsShowColumnUnit(context)) {
            table.addCell(getDataHeaderCell(context.getString(R.string.unit), Element.ALIGN_LEFT));
        }

        if (Settings.isListsShowColumnColor(context)) {
            table.addCell(getDataHeaderCell(context.getString(R.string.color), Element.ALIGN_LEFT));
        }

        if (Settings.isListsShowColumnSize(context)) {
            table.addCell(getDataHeaderCell(context.getString(R.string.size), Element.ALIGN_LEFT));
        }

        if (Settings.isListsShowColumnCategory(context)) {
            table.addCell(getDataHeaderCell(context.getString(R.string.category), Element.ALIGN_LEFT));
        }

        if (Settings.isListsShowColumnStorageArea(context)) {
            table.addCell(getDataHeaderCell(context.getString(R.string.storagearea), Element.ALIGN_LEFT));
        }

        if (Settings.isListsShowColumnPurchasePrice(context)) {
            // The currency from Settings is added to the price headers, so the data cells below
            // show bare formatted numbers.
            table.addCell(getDataHeaderCell(context.getString(R.string.purchase_price) + " (" + Settings.getCurrency(context) + ")", Element.ALIGN_RIGHT));
        }

        if (Settings.isListsShowColumnSalePrice(context)) {
            table.addCell(getDataHeaderCell(context.getString(R.string.sale_price) + " (" + Settings.getCurrency(context) + ")", Element.ALIGN_RIGHT));
        }

        if (Settings.isListsShowColumnTaxRate(context)) {
            // Numeric columns such as tax, the prices, min stock and stock are aligned right in
            // both header and data cells.
            table.addCell(getDataHeaderCell(context.getString(R.string.tax) + " (%)", Element.ALIGN_RIGHT));
        }

        if (Settings.isListsShowColumnMinStock(context)) {
            table.addCell(getDataHeaderCell(context.getString(R.string.min_stock), Element.ALIGN_RIGHT));
        }

        table.addCell(getDataHeaderCell(context.getString(R.string.stock), Element.ALIGN_RIGHT));

        return table;
    }

    /**
     * Header cells have no border, a 0.8 grey fill, 10pt bottom padding and bold text in the given
     * alignment.
     */
    private PdfPCell getDataHeaderCell(String title, int align) throws IOException, DocumentException {
        PdfPCell cell = new PdfPCell();
        cell.setBorder(Rectangle.NO_BORDER);
        cell.setPaddingBottom(10f);
        cell.setGrayFill(0.8f);

        Paragraph paragraph = new Paragraph(title, getFontBold());
        paragraph.setAlignment(align);
        cell.addElement(paragraph);

        return cell;
    }

    /**
     * Walks the cursor and adds one row of cells for each product that passes the stock filter. It
     * can add extra sub-rows after a product for its storage areas. counter counts only the
     * products that are emitted, starting at 1, so the 2nd, 4th and other even products are
     * shaded. Filtered products do not upset the alternating shading, and a product's sub-rows
     * share its shade because counter is incremented only after them.
     */
    private PdfPTable getData(PdfPTable table, Cursor cursor, boolean allCategories, boolean instockTest) throws IOException, DocumentException {
        Product product;
        Image image;
        int counter = 1;

        // On an empty cursor, isAfterLast() is already true after moveToFirst(), so no rows are
        // added and the table holds only the header row.
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            product = new Product(cursor);

            // With instockTest off every product is listed. With it on, only products whose stock
            // is above zero are listed.
            if (!instockTest || product.getStock() > 0) {
                // Any exception while building the picture cell, including a missing or unreadable
                // file, falls through to a blank cell. This keeps the row's cell count equal to
                // the column count.
                try {
                    //IMAGE
                    if (Settings.isListsShowColumnPicture(context)) {
                        image = getProductImage(product);

                        if (image != null) {
                            image.setBorder(Rectangle.NO_BORDER);
                            // The true flag makes iText scale the image to fit the cell width, so
                            // large pictures do not widen the narrow picture column.
                            PdfPCell cellPicture = new PdfPCell(image, true);
                            cellPicture.setPaddingBottom(1f);
                            cellPicture.setPaddingRight(2f);
                            cellPicture.setBorder(Rectangle.NO_BORDER);
                            if (counter % 2 == 0) {
                                cellPicture.setGrayFill(0.8f);
                            }
                            table.addCell(cellPicture);
                        } else {
                            // Thrown on purpose so that a null image takes the same blank-cell
                            // fallback as any other failure.
                            throw new Exception();
                        }
                    }
                } catch (Exception e) {
                    table.addCell(getDataCell(" ", Element.ALIGN_LEFT, counter % 2 == 0));
                }

                //TITLE & DESCRIPTION
                if (Settings.isListsShowColumnTitle(context) && Settings.isListsShowColumnDescription(context)) {
                    table.addCell(getDataCell(product.getTitle() + "\n" + product.getDescription(), Element.ALIGN_LEFT, counter % 2 == 0));
                } else if (Settings.isListsShowColumnTitle(context)) {
                    table.addCell(getDataCell(product.getTitle(), Element.ALIGN_LEFT, counter % 2 == 0));
                } else if (Settings.isListsShowColumnDescription(context)) {
                    table.addCell(getDataCell(product.getDescription(), Element.ALIGN_LEFT, counter % 2 == 0));
                }

                //EANCODE
                if (Settings.isListsShowColumnEan(context)) {
                    table.addCell(getDataCell(product.getEanCode(), Element.ALIGN_LEFT, counter % 2 == 0));
                }

                //ARTICLE NR
                if (Settings.isListsShowColumnArticleNr(context)) {
                    table.addCell(getDataCell(product.getArticleNr(), Element.ALIGN_LEFT, counter % 2 == 0));
                }

                //CUSTOM ATTR 1
                if (Settings.isListsShowColumnCustomAttr1(context)) {
                    table.addCell(getDataCell(product.getCustomAttr1(), Element.ALIGN_LEFT, counter % 2 == 0));
                }

                //CUSTOM ATTR 2
                if (Settings.isListsShowColumnCustomAttr2(context)) {
                    table.addCell(getDataCell(product.getCustomAttr2(), Element.ALIGN_LEFT, counter % 2 == 0));
                }

                //CUSTOM ATTR 3
                if (Settings.isListsShowColumnCustomAttr3(context)) {
                    table.addCell(getDataCell(product.getCustomAttr3(), Element.ALIGN_LEFT, counter % 2 == 0));
                }

                //UNIT
                if (Settings.isListsShowColumnUnit(context)) {
                    table.addCell(getDataCell(product.getUnit(), Element.ALIGN_LEFT, counter % 2 == 0));
                }

                //COLOR
                if (Settings.isListsShowColumnColor(context)) {
                    table.addCell(getDataCell(product.getColor(), Element.ALIGN_LEFT, counter % 2 == 0));
                }

                //SIZE
                if (Settings.isListsShowColumnSize(context)) {
                    table.addCell(getDataCell(product.getSize(), Element.ALIGN_LEFT, counter % 2 == 0));
                }

                //CATEGORY
                if (Settings.isListsShowColumnCategory(context)) {
                    // Category text comes from ProductHelper and is not read directly from the
                    // product row.
                    table.addCell(getDataCell(ProductHelper.getCategoryAsText(context, product), Element.ALIGN_LEFT, counter % 2 == 0));
                }

                // Fetched once per product. Only its size and entries are used here, to decide on
                // and fill the breakdown sub-rows. The storage-area cell gets its text from a
                // separate helper call.
                List<ProductStorageArea> productStorageAreas = ProductHelper.getProductStorageAreas(context, product);

                //STORAGE AREA
                if (Settings.isListsShowColumnStorageArea(context)) {
                    table.addCell(getDataCell(ProductHelper.getProductStorageAreasAsText(context, product), Element.ALIGN_LEFT, counter % 2 == 0));
                }

                //PURCHASE PRICE
                if (Settings.isListsShowColumnPurchasePrice(context)) {
                    table.addCell(getDataCell(FormatHelper.getFormattedPrice(product.getPurchasePrice()), Element.ALIGN_RIGHT, counter % 2 == 0));
                }

                //SALE PRICE
                if (Settings.isListsShowColumnSalePrice(context)) {
                    table.addCell(getDataCell(FormatHelper.getFormattedPrice(product.getSalePrice()), Element.ALIGN_RIGHT, counter % 2 == 0));
                }

                //TAX
                if (Settings.isListsShowColumnTaxRate(context)) {
                    // Products set to use the default tax show the global tax rate from Settings
                    // instead of their own value. Both are formatted with the price formatter.
                    if (product.isUseDefaultTax()) {
                        table.addCell(getDataCell(FormatHelper.getFormattedPrice(Settings.getTaxVatMwst(context)), Element.ALIGN_RIGHT, counter % 2 == 0));
                    } else {
                        table.addCell(getDataCell(FormatHelper.getFormattedPrice(product.getTax()), Element.ALIGN_RIGHT, counter % 2 == 0));
                    }

                }

                //MIN STOCK
                if (Settings.isListsShowColumnMinStock(context)) {
                    // Quantities are formatted through FormatHelper with the context, which is not
                    // used for prices.
                    table.addCell(getDataCell(FormatHelper.getFormattedQuantity(context, product.getMinStockLevel()), Element.ALIGN_RIGHT, counter % 2 == 0));
                }

                //STOCK
                table.addCell(getDataCell(FormatHelper.getFormattedQuantity(context, product.getStock()) + " " + product.getUnit(), Element.ALIGN_RIGHT, counter % 2 == 0));

                //STORAGE AREAS BREAKDOWN
                if (Settings.isListsShowColumnStorageArea(context) && productStorageAreas.size() > 1) {
                    for (ProductStorageArea productStorageArea : productStorageAreas) {
                        if (!instockTest || ProductStockHelper.get(context, productStorageArea) > 0) {
                            //IMAGE
                            if (Settings.isListsShowColumnPicture(context)) {
                                // Each blank placeholder matches a column that getDataTable added.
                                // Each condition here has to mirror the ones above, or the sub-row
                                // will hold the wrong number of cells.
                                table.addCell(getDataCellSmall(" ", Element.ALIGN_LEFT, counter % 2 == 0));
                            }

                            //TITLE & DESCRIPTION
                            if (Settings.isListsShowColumnTitle(context) || Settings.isListsShowColumnDescription(context)) {
                                table.addCell(getDataCellSmall(" ", Element.ALIGN_LEFT, counter % 2 == 0));
                            }

                            //EANCODE
                            if (Settings.isListsShowColumnEan(context)) {
                                table.addCell(getDataCellSmall(" ", Element.ALIGN_LEFT, counter % 2 == 0));
                            }

                            //ARTICLE NR
                            if (Settings.isListsShowColumnArticleNr(context)) {
                                table.addCell(getDataCellSmall(" ", Element.ALIGN_LEFT, counter % 2 == 0));
                            }

                            //CUSTOM ATTR 1
                            if (Settings.isListsShowColumnCustomAttr1(context)) {
                                table.addCell(getDataCellSmall(" ", Element.ALIGN_LEFT, counter % 2 == 0));
                            }

                            //CUSTOM ATTR 2
                            if (Settings.isListsShowColumnCustomAttr2(context)) {
                                table.addCell(getDataCellSmall(" ", Element.ALIGN_LEFT, counter % 2 == 0));
                            }

                            //CUSTOM ATTR 3
                            if (Settings.isListsShowColumnCustomAttr3(context)) {
                                table.addCell(getDataCellSmall(" ", Element.ALIGN_LEFT, counter % 2 == 0));
                            }

                            //UNIT
                            if (Settings.isListsShowColumnUnit(context)) {
                                table.addCell(getDataCellSmall(" ", Element.ALIGN_LEFT, counter % 2 == 0));
                            }

                            //COLOR
                            if (Settings.isListsShowColumnColor(context)) {
                                table.addCell(getDataCellSmall(" ", Element.ALIGN_LEFT, counter % 2 == 0));
                            }

                            //SIZE
                            if (Settings.isListsShowColumnSize(context)) {
                                table.addCell(getDataCellSmall(" ", Element.ALIGN_LEFT, counter % 2 == 0));
                            }

                            //CATEGORY
                            if (Settings.isListsShowColumnCategory(context)) {
                                table.addCell(getDataCellSmall(" ", Element.ALIGN_LEFT, counter % 2 == 0));
                            }

                            //STORAGE AREA
                            if (Settings.isListsShowColumnStorageArea(context)) {
                                // Names one storage area, through the single-area helper, rather
                                // than listing all of the product's areas.
                                table.addCell(getDataCellSmall(ProductHelper.getProductStorageAreaAsText(context, productStorageArea), Element.ALIGN_LEFT, counter % 2 == 0));
                            }

                            //PURCHASE PRICE
                            if (Settings.isListsShowColumnPurchasePrice(context)) {
                                table.addCell(getDataCellSmall(" ", Element.ALIGN_RIGHT, counter % 2 == 0));
                            }

                            //SALE PRICE
                            if (Settings.isListsShowColumnSalePrice(context)) {
                                table.addCell(getDataCellSmall(" ", Element.ALIGN_RIGHT, counter % 2 == 0));
                            }

                            //TAX
                            if (Settings.isListsShowColumnTaxRate(context)) {
                                table.addCell(getDataCellSmall(" ", Element.ALIGN_RIGHT, counter % 2 == 0));
                            }

                            //MIN STOCK
                            if (Settings.isListsShowColumnMinStock(context)) {
                                table.addCell(getDataCellSmall(" ", Element.ALIGN_RIGHT, counter % 2 == 0));
                            }

                            //STOCK
                            table.addCell(getDataCellSmall(FormatHelper.getFormattedQuantity(context, ProductStockHelper.get(context, productStorageArea)) + " " + product.getUnit(), Element.ALIGN_RIGHT, counter % 2 == 0));
                        }
                    }
                }
                // Incremented only for products that were emitted, so skipped products do not
                // change the shading pattern.
                counter++;
            }
            // Advances to the next row whether or not the product passed the filter, so the loop
            // ends once the cursor passes its last row.
            cursor.moveToNext();
        }

        return table;
    }

    /**
     * Reads the product's large picture fully into a byte array sized from the file's length, then
     * lets iText detect the image format. On an IOException, which a missing file raises when the
     * stream opens, or on an unsupported format, it returns null. getData turns that null into a
     * blank cell.
     */
    private Image getProductImage(Product product) {
        File inputFile = product.getPictureLarge(context);
        byte[] byteArray = new byte[(int) inputFile.length()];
        DataInputStream in;

        try {
            in = new DataInputStream(new FileInputStream(inputFile));
            in.readFully(byteArray);
            in.close();

            return Image.getInstance(byteArray);
        } catch (IOException e) {
        } catch (BadElementException e) {
        }

        return null;
    }

    /**
     * Standard data cell with no border, 5pt bottom padding and the normal font. The grey flag
     * adds the same 0.8 fill that alternate rows use.
     */
    private PdfPCell getDataCell(String data, int align, boolean grey) throws IOException, DocumentException {
        PdfPCell cell = new PdfPCell();
        cell.setBorder(Rectangle.NO_BORDER);
        cell.setPaddingBottom(5f);

        if (grey) {
            cell.setGrayFill(0.8f);
        }
        Paragraph paragraph = new Paragraph(data, getFontNormal());
        paragraph.setAlignment(align);
        cell.addElement(paragraph);

        return cell;
    }

    /**
     * Same layout as getDataCell, but in the small font size, so storage-area breakdown rows stand
     * out below the main product row.
     */
    private PdfPCell getDataCellSmall(String data, int align, boolean grey) throws IOException, DocumentException {
        PdfPCell cell = new PdfPCell();
        cell.setBorder(Rectangle.NO_BORDER);
        cell.setPaddingBottom(5f);

        if (grey) {
            cell.setGrayFill(0.8f);
        }
        Paragraph paragraph = new Paragraph(data, getFontNormal(getFontSizeSmall()));
        paragraph.setAlignment(align);
        cell.addElement(paragraph);

        return cell;
    }

    /**
     * A solid black rule 1pt thick that spans 100% of the available width, centred, with no
     * vertical offset.
     */
    private LineSeparator getHorizontalLine() {
        return new LineSeparator(1.00f, 100f, BaseColor.BLACK, Element.ALIGN_CENTER, 0f);
    }
}
