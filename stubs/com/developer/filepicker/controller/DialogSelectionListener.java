// Stand-in for the FilePicker library (com.developer.filepicker), written from this project's
// calls: receives the chosen paths of FilePickerDialog.
package com.developer.filepicker.controller;

public interface DialogSelectionListener {
    void onSelectedFilePaths(String[] files);
}
