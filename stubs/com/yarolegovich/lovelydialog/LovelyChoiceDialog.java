// Stand-in for the LovelyDialog library (com.yarolegovich.lovelydialog), written from this
// project's calls: a list of items; tapping one reports it and closes the dialog.
package com.yarolegovich.lovelydialog;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.List;

public class LovelyChoiceDialog extends AbsLovelyDialog<LovelyChoiceDialog> {

    public LovelyChoiceDialog(Context context) {
        super(context);
    }

    public <T> LovelyChoiceDialog setItems(List<T> items, OnItemSelectedListener<T> listener) {
        ListView listView = new ListView(context);
        listView.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, items));
        listView.setOnItemClickListener((parent, view, position, id) -> {
            listener.onItemSelected(position, items.get(position));
            dismiss();
        });
        content.addView(listView);
        return this;
    }

    public interface OnItemSelectedListener<T> {
        void onItemSelected(int position, T item);
    }
}
