/*
 * Binds storage areas to list rows that show the area's number, name, optional barcode and the
 * name of the storage that holds it. bindView reads a StorageArea from the cursor's current row
 * and then queries its parent Storage by storage id, one lookup for each bound row. Rows alternate
 * transparent and white backgrounds by cursor position.
 */
package ch.huber.storagemanager.adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.cursoradapter.widget.CursorAdapter;

import ch.huber.storagemanager.R;
import ch.huber.storagemanager.database.models.Storage;
import ch.huber.storagemanager.database.models.StorageArea;
import ch.huber.storagemanager.helper.tables.DBStorage;

public class StorageAreaCursorAdapter extends CursorAdapter {

    public StorageAreaCursorAdapter(Context context, Cursor cursor, boolean flags) {
        super(context, cursor, flags);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        TextView nrTextview = (TextView) view.findViewById(R.id.storagearea_list_row_nr_textview);
        TextView nameTextview = (TextView) view.findViewById(R.id.storagearea_list_row_name_textview);
        TextView barcodeTextview = (TextView) view.findViewById(R.id.storagearea_list_row_barcode_textview);
        TextView storageTextview = (TextView) view.findViewById(R.id.storagearea_list_row_storage_textview);

        StorageArea storageArea = new StorageArea(cursor);
        // The parent storage is fetched by the area's storage id, and its name fills the storage
        // column.
        Storage storage = DBStorage.querySingle(context, storageArea.getStorageId());

        // An empty barcode hides its view; the else branch shows it again for a recycled row that
        // was hidden before.
        if(storageArea.getBarcode().isEmpty()){
            barcodeTextview.setVisibility(View.GONE);
        } else {
            barcodeTextview.setVisibility(View.VISIBLE);
        }

        nrTextview.setText(String.valueOf(storageArea.getNr()));
        nameTextview.setText(storageArea.getName());
        barcodeTextview.setText(storageArea.getBarcode());
        storageTextview.setText(storage.getName());

        // Even positions get transparent and odd ones white; the color is set on every bind
        // because recycled rows keep the old background.
        if (cursor.getPosition() % 2 == 0) {
            view.setBackgroundColor(ContextCompat.getColor(context, R.color.transparent));
        } else {
            view.setBackgroundColor(ContextCompat.getColor(context, R.color.white));
        }

    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(context);
        // Passing false leaves attaching the row to the list.
        return inflater.inflate(R.layout.fragment_storagearea_list_row, parent, false);
    }
}
