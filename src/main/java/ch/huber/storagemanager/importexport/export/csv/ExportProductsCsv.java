/*
 * Writes every product from the product content provider into a new CSV file in the chosen
 * document directory. startExport follows the same sequence as the customer export: create the
 * file, write the header, loop over the rows, flush, then close everything. addProduct builds each
 * row and runs further database lookups for the product's category title and its storage areas.
 * The headers, row values and processors are parallel lists of 19 entries in the same order. The
 * three custom attribute headers take their names from settings when those are set.
 */
package ch.huber.storagemanager.importexport.export.csv;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import androidx.documentfile.provider.DocumentFile;

import ch.huber.storagemanager.R;
import ch.huber.storagemanager.database.models.Product;
import ch.huber.storagemanager.database.models.ProductCategory;
import ch.huber.storagemanager.database.models.ProductStorageArea;
import ch.huber.storagemanager.database.models.StorageArea;
import ch.huber.storagemanager.helper.documents.DocumentsHelper;
import ch.huber.storagemanager.helper.product.ProductHelper;
import ch.huber.storagemanager.helper.tables.DBProductCategory;
import ch.huber.storagemanager.helper.tables.DBStorageArea;
import ch.huber.storagemanager.provider.ProductProvider;
import ch.huber.storagemanager.settings.Settings;

import java.io.FileDescriptor;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.supercsv.cellprocessor.ParseDouble;
import org.supercsv.cellprocessor.constraint.NotNull;
import org.supercsv.cellprocessor.ift.CellProcessor;
import org.supercsv.io.CsvListWriter;
import org.supercsv.prefs.CsvPreference;

public class ExportProductsCsv extends ExportCsv {

    public ExportProductsCsv(Context context, Uri directoryUri){
        super(context, directoryUri);
    }

    public String startExport() throws Exception{
        Cursor cursor = context.getContentResolver().query(ProductProvider.CONTENT_URI,
                null, null, null, "title COLLATE NOCASE ASC");
        // With no products the loop below never runs and the file holds only the header.
        cursor.moveToFirst();

        ParcelFileDescriptor pfd = null;
        FileWriter fileWriter = null;
        CsvListWriter csvWriter = null;
        String filename = getExportFileName();

        try {

            DocumentFile file = DocumentsHelper.createDocument(context, directoryUri, filename);
            // Opens the new document for writing through a file descriptor, which the FileWriter
            // wraps.
            pfd = context.getContentResolver().openFileDescriptor(file.getUri(), "w");
            FileDescriptor fd = pfd.getFileDescriptor();

            fileWriter = new FileWriter(fd);
            csvWriter = new CsvListWriter(fileWriter, CsvPreference.STANDARD_PREFERENCE);

            final CellProcessor[] processors = getProcessors();
            final String[] header = getHeaders();

            csvWriter.write(header);

            while(!cursor.isAfterLast()) {
                // Each row triggers its own category and storage-area queries. A product with a
                // null title fails its NotNull processor and aborts the whole export.
                csvWriter.write(addProduct(cursor), processors);
                cursor.moveToNext();
            }

            // Flushing before the finally block makes sure the rows reach the descriptor before it
            // is closed.
            csvWriter.flush();
            fileWriter.flush();
        }
        catch(Exception e){
            // Logs and rethrows, so the caller sees the failure. The partly written document stays
            // in the directory.
            e.printStackTrace();
            throw e;
        }
        finally {
            // Each close has its own try, so one failure does not stop the remaining closes or the
            // cursor close.
            try{
                if (pfd != null)
                    pfd.close();
            }catch (Exception ignored){}
            try{
                if (fileWriter != null)
                    fileWriter.close();
            }catch (Exception ignored){}
            try {
                if (csvWriter != null)
                    csvWriter.close();
            } catch (Exception ignored) {}
            cursor.close();
        }

        return filename;
    }

    private List<Object> addProduct(Cursor cursor)
    {
        // Product reads its fields from the cursor's current row.
        Product product = new Product(cursor);

        // The category defaults to an empty string, so a missing category still passes the NotNull
        // processor on that column.
        String category = "";
        ProductCategory pCategory = DBProductCategory.querySingle(context, product.getCategory());
        if (pCategory != null)
            category = pCategory.getTitle();

        String storageArea = "";
        List<ProductStorageArea> productStorageAreas = ProductHelper.getProductStorageAreas(context, product);
        // The storage area name is exported only when the product has exactly one storage area.
        // With none or with several, for example two areas, the cell stays "".
        if (productStorageAreas.size()==1){
            StorageArea pStorageArea = DBStorageArea.querySingle(context, productStorageAreas.get(0).getStorageAreaId());
            if (pStorageArea != null)
                storageArea = pStorageArea.getName();
        }

        // The numeric fields are cast to double so that these cells are Doubles, which ParseDouble
        // passes through unchanged. Archive becomes 1 or 0, and the order must match getHeaders
        // and getProcessors.
        return Arrays.asList(product.getTitle(), product.getDescription(), product.getEanCode(),
                product.getUnit(), product.getColor(), category,
                storageArea, (double) product.getPurchasePrice(),
                (double) product.getSalePrice(), (double) product.getTax(),(double)product.getMinStockLevel(), (double)product.getStock(),
                product.isArchive() ? 1 : 0,product.getSize(), product.getArticleNr(),
                product.getCustomAttr1(), product.getCustomAttr2(), product.getCustomAttr3(),
                product.getPictureFileName());
    }

    /**
     * The name is the localized products string, then the current local time as 14 digits from
     * year to second, then ".csv".
     */
    private String getExportFileName(){
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
        Calendar cal = Calendar.getInstance();

        return context.getString(R.string.products)
                + dateFormat.format(cal.getTime())
                + CSV_EXPRESSION;
    }

    private CellProcessor[] getProcessors() {

        // The ParseDouble columns reject null, and title and category use NotNull. The Optional
        // columns pass null through as empty fields.
        final CellProcessor[] processors = new CellProcessor[] {
                new NotNull(), // title
                new org.supercsv.cellprocessor.Optional(), // description
                new org.supercsv.cellprocessor.Optional(), // ean code
                new org.supercsv.cellprocessor.Optional(), // unit
                new org.supercsv.cellprocessor.Optional(), // color
                new NotNull(), // category
                new org.supercsv.cellprocessor.Optional(), // storage area
                new ParseDouble(), // purchase price
                new ParseDouble(), // sale price
                new ParseDouble(), // tax
                new ParseDouble(), // min stock
                new ParseDouble(), // stock
                new org.supercsv.cellprocessor.Optional(), // archive
                new org.supercsv.cellprocessor.Optional(), // size
                new org.supercsv.cellprocessor.Optional(), // article nr
                new org.supercsv.cellprocessor.Optional(), // custom attr 1
                new org.supercsv.cellprocessor.Optional(), // custom attr 2
                new org.supercsv.cellprocessor.Optional(), // custom attr 3
                new org.supercsv.cellprocessor.Optional()  // imagename
        };

        return processors;
    }

    private String[] getHeaders(){

        // Each custom attribute header uses the name configured in settings, or the default
        // resource string when that setting is empty. For example, an empty first setting gives
        // the attribute_1 resource text.
        String customAttr1Name = context.getString(R.string.attribute_1);
        if (!Settings.getProductCustomAttr1Name(context).isEmpty()){
            customAttr1Name = Settings.getProductCustomAttr1Name(context);
        }

        String customAttr2Name = context.getString(R.string.attribute_2);
        if (!Settings.getProductCustomAttr2Name(context).isEmpty()){
            customAttr2Name = Settings.getProductCustomAttr2Name(context);
        }

        String customAttr3Name = context.getString(R.string.attribute_3);
        if (!Settings.getProductCustomAttr3Name(context).isEmpty()){
            customAttr3Name = Settings.getProductCustomAttr3Name(context);
        }

        return new String[]{
                context.getString(R.string.title),
                context.getString(R.string.description),
                context.getString(R.string.ean_code),
                context.getString(R.string.unit),
                context.getString(R.string.color),
                context.getString(R.string.category),
                context.getString(R.string.storagearea),
                context.getString(R.string.purchase_price),
                context.getString(R.string.sale_price),
                context.getString(R.string.tax),
                context.getString(R.string.min_stock),
                context.getString(R.string.stock),
                context.getString(R.string.archive),
                context.getString(R.string.size),
                context.getString(R.string.article_nr),
                customAttr1Name,
                customAttr2Name,
                customAttr3Name,
                context.getString(R.string.imagename)
        };
    }
}
