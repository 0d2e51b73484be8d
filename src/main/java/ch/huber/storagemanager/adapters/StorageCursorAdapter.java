/*
 * Binds storage records to list rows with number, name and description. Each row is read straight
 * from the cursor into a Storage model with no further queries, and backgrounds alternate by
 * position.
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

public class StorageCursorAdapter extends CursorAdapter {

    public StorageCursorAdapter(Context context, Cursor cursor, boolean flags) {
        super(context, cursor, flags);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        TextView nrTextview = (TextView) view.findViewById(R.id.storage_list_row_nr_textview);
        TextView nameTextview = (TextView) view.findViewById(R.id.storage_list_row_name_textview);
        TextView descriptionTextview = (TextView) view.findViewById(R.id.storage_list_row_description_textview);

        // The model is read from the cursor's current row, which the adapter has moved to the
        // bound position before calling bindView.
        Storage storage = new Storage(cursor);

        nrTextview.setText(String.valueOf(storage.getNr()));
        nameTextview.setText(storage.getName());
        descriptionTextview.setText(storage.getDescription());

        // Even positions such as 0 and 2 get transparent and odd ones white; the color is set on
        // every bind because recycled views keep their earlier background.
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
        return inflater.inflate(R.layout.fragment_storage_list_row, parent, false);
    }
}
