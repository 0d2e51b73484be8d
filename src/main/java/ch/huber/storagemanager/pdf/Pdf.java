/*
 * Base class for the list PDFs, providing document metadata and fonts. Every font getter ends in
 * getFont, which builds a new Font on a BaseFont from getBaseFont. getBaseFont loads the font from
 * a file that getFontFile copies out of the app assets into the PDF directory the first time it is
 * missing. The no-argument getters take their size from getFontSize, so a subclass that overrides
 * it changes the default size of all four styles.
 */
package ch.huber.storagemanager.pdf;

import android.content.Context;

import ch.huber.storagemanager.R;
import ch.huber.storagemanager.database.models.Company;
import ch.huber.storagemanager.filehandler.FileHandler;
import ch.huber.storagemanager.helper.tables.DBCompany;

import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Font;
import com.itextpdf.text.pdf.BaseFont;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Class to create a PDF.
 */
public class Pdf {

    public static final String PDF_EXPRESSION = ".pdf";
    /**
     * Name of the asset and also of the copy made in the PDF directory.
     */
    private static final String FONT = "FreeSans.ttf";
    /**
     * Sizes are in points: 10 for body text, 8 for small text and 28 for titles.
     */
    private static final int FONTSIZE_DEFAULT = 10;
    private static final int FONTSIZE_SMALL = 8;
    private static final int FONTSIZE_TITLE = 28;

    private Context context;

    public Pdf(Context context) {
        this.context = context;
    }

    /**
     * Adds meta data to the pdf.
     */
    protected Document addMetaData(Document document, String title) {
        // The same title string is used for both the title and the subject.
        document.addTitle(title);
        document.addSubject(title);
        document.addCreator(context.getString(R.string.app_name));

        // get company for author info
        Company company = DBCompany.querySingle(context, null, null, null);
        if (company != null) document.addAuthor(company.getCompanyName());
        else document.addAuthor("");
        // Stamps the time of this call as the creation date.
        document.addCreationDate();

        return document;
    }

    protected BaseFont getBaseFont() throws IOException, DocumentException {
        // "Identity-H" addresses glyphs by Unicode-based ids, and true embeds the font in the PDF.
        // createFont is called again for every Font requested, since nothing is cached here.
        return BaseFont.createFont(
                getFontFile(FONT).getAbsolutePath(),
                "Identity-H",
                true);
    }

    // normal font type, no additional style
    protected Font getFontNormal() throws IOException, DocumentException {
        return getFontNormal(getFontSize());
    }

    protected Font getFontNormal(int fontSize) throws IOException, DocumentException {
        return getFont(fontSize, Font.NORMAL);
    }

    // normal font type, as bold style
    protected Font getFontBold() throws IOException, DocumentException {
        return getFontBold(getFontSize());
    }

    protected Font getFontBold(int fontSize) throws IOException, DocumentException {
        return getFont(fontSize, Font.BOLD);
    }

    // normal font type, as italic style
    protected Font getFontItalic() throws IOException, DocumentException {
        return getFontItalic(getFontSize());
    }

    protected Font getFontItalic(int fontSize) throws IOException, DocumentException {
        return getFont(fontSize, Font.ITALIC);
    }

    // normal font type, as bold and italic style
    protected Font getFontBoldItalic() throws IOException, DocumentException {
        return getFontBoldItalic(getFontSize());
    }

    protected Font getFontBoldItalic(int fontSize) throws IOException, DocumentException {
        return getFont(fontSize, Font.BOLDITALIC);
    }

    protected int getFontSize() {
        return FONTSIZE_DEFAULT;
    }

    protected int getFontSizeSmall() {
        return FONTSIZE_SMALL;
    }

    protected int getFontSizeTitle() {
        return FONTSIZE_TITLE;
    }

    private Font getFont(int fontSize, int fontStyle) throws IOException, DocumentException {
        return new Font(getBaseFont(), fontSize, fontStyle);
    }

    private File getFontFile(String filename) {
        // An existing file is reused as it is, so the asset is copied only when the file is
        // missing.
        File file = new File(FileHandler.getPdfDirectory(context), filename);
        if (! file.exists()) {
            try (InputStream inputStream = context.getResources().getAssets().open(filename);
                 FileOutputStream outputStream = new FileOutputStream(file)) {
                int size;
                byte[] buffer = new byte[1024];
                // Copies in chunks of up to 1024 bytes; read returns -1 at end of stream, which
                // ends the loop.
                while ((size = inputStream.read(buffer)) > 0) {
                    outputStream.write(buffer,0,size);
                }
                outputStream.close();
                inputStream.close();
            } catch (IOException e) {
                // remove a partially copied file so it is copied again on the next call
                file.delete();
            }
        }
        // The file is returned whether or not the copy succeeded.
        return file;
    }

}
