/*
 * Sets up a single-selection file picker dialog rooted at "/mnt", with the selection type (files,
 * folders or both) chosen by the caller.
 */
package ch.huber.storagemanager.helper.filepicker;

import android.content.Context;

import com.developer.filepicker.model.DialogConfigs;
import com.developer.filepicker.model.DialogProperties;
import com.developer.filepicker.view.FilePickerDialog;

import java.io.File;

/**
 * Handles a FilePicker dialog
 */
public class FilePicker {
    private DialogProperties properties;

    public FilePicker(int selectionType) {
        properties = new DialogProperties();
        setDialogProperties(selectionType);
    }

    /**
     * Root and offset are both "/mnt", so browsing starts at that folder and cannot go above it.
     * No extension list is set.
     */
    private void setDialogProperties(int selection_type){
        properties.selection_type = selection_type;
        properties.selection_mode = DialogConfigs.SINGLE_MODE;
        properties.root = new File("/mnt");
        properties.offset = new File("/mnt");
        properties.extensions = null;
    }

    public FilePickerDialog getDialog(Context context, int titleStringId){
        FilePickerDialog dialog = new FilePickerDialog(context,properties);
        // titleStringId must be a string resource id.
        dialog.setTitle(titleStringId);

        return dialog;
    }
}
