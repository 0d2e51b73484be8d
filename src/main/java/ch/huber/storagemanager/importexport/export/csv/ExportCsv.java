/*
 * Base for the CSV exporters, holding the context, the target directory URI and the ".csv" suffix
 * used in file names.
 */
package ch.huber.storagemanager.importexport.export.csv;

import android.content.Context;
import android.net.Uri;

public class ExportCsv {
    protected Context context;
    protected static final String CSV_EXPRESSION = ".csv";
    protected Uri directoryUri;

    protected ExportCsv(Context context, Uri directoryUri)
    {
        this.context = context;
        this.directoryUri = directoryUri;
    }
}
