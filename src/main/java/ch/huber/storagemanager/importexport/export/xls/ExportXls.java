/*
 * Holds what the XLS exporters share: the context, the target directory URI, the .xls suffix,
 * workbook settings with an English locale and Cp1252 encoding, and a bold Arial 12 header font.
 * Subclasses implement startExport and return the name of the file they wrote.
 */
package ch.huber.storagemanager.importexport.export.xls;

import android.content.Context;
import android.net.Uri;

import java.util.Locale;

import jxl.WorkbookSettings;
import jxl.write.WritableFont;

public abstract class ExportXls {

    protected static final String XLS_EXPRESSION = ".xls";
    protected Context context;
    protected Uri directoryUri;


    public ExportXls(Context context, Uri directoryUri) {
        this.context = context;
        this.directoryUri = directoryUri;
    }


    protected WorkbookSettings getWorkbookSettings() {
        WorkbookSettings ws = new WorkbookSettings();
        ws.setLocale(new Locale("en", "EN"));
        ws.setEncoding("Cp1252");
        return ws;
    }

    protected WritableFont getFont() {
        return new WritableFont(WritableFont.ARIAL, 12, WritableFont.BOLD);
    }

    public abstract String startExport() throws Exception;
}
