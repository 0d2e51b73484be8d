// Stand-in for the FilePicker library (com.developer.filepicker), written from this project's
// calls: lists the folders and files under DialogProperties.root in a dialog. Tapping a folder
// enters it, tapping a file chooses it (unless only folders are chosen), and OK chooses the
// shown folder (unless only files are chosen). The chosen path goes to the listener.
package com.developer.filepicker.view;

import android.content.Context;
import android.content.DialogInterface;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.developer.filepicker.controller.DialogSelectionListener;
import com.developer.filepicker.model.DialogConfigs;
import com.developer.filepicker.model.DialogProperties;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FilePickerDialog extends AlertDialog {
    private static final String PARENT = "..";

    private final DialogProperties properties;
    private final ArrayAdapter<String> adapter;
    private final List<File> files = new ArrayList<>();
    private DialogSelectionListener listener;
    private File current;

    public FilePickerDialog(Context context, DialogProperties properties) {
        super(context);
        this.properties = properties;
        adapter = new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, new ArrayList<>());
        ListView listView = new ListView(context);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener((parent, view, position, id) -> {
            File file = files.get(position);
            if (file.isDirectory()) {
                showFolder(file);
            } else {
                choose(file);
                dismiss();
            }
        });
        setView(listView);
        if (properties.selection_type != DialogConfigs.FILE_SELECT) {
            setButton(DialogInterface.BUTTON_POSITIVE, context.getString(android.R.string.ok), (d, w) -> choose(current));
        }
        setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(android.R.string.cancel), (d, w) -> { });
        showFolder(properties.offset);
    }

    public void setDialogSelectionListener(DialogSelectionListener listener) {
        this.listener = listener;
    }

    private void choose(File file) {
        if (listener != null) listener.onSelectedFilePaths(new String[]{file.getAbsolutePath()});
    }

    private void showFolder(File folder) {
        current = folder;
        files.clear();
        adapter.clear();
        if (!folder.equals(properties.root) && folder.getParentFile() != null) {
            files.add(folder.getParentFile());
            adapter.add(PARENT);
        }
        File[] children = folder.listFiles();
        if (children != null) {
            Arrays.sort(children);
            for (File child : children) {
                if (isShown(child)) {
                    files.add(child);
                    adapter.add(child.isDirectory() ? child.getName() + "/" : child.getName());
                }
            }
        }
    }

    private boolean isShown(File file) {
        if (file.isDirectory()) return true;
        if (properties.selection_type == DialogConfigs.DIR_SELECT) return false;
        if (properties.extensions == null) return true;
        String name = file.getName().toLowerCase();
        for (String extension : properties.extensions) {
            if (name.endsWith("." + extension.toLowerCase())) return true;
        }
        return false;
    }
}
