// Stand-in for the FilePicker library (com.developer.filepicker), written from this project's
// calls: what FilePickerDialog lists and what may be chosen.
package com.developer.filepicker.model;

import java.io.File;

public class DialogProperties {
    public int selection_mode = DialogConfigs.SINGLE_MODE;
    public int selection_type = DialogConfigs.FILE_SELECT;
    /** Browsing can't go above this folder. */
    public File root = new File("/");
    /** The folder shown first. */
    public File offset = new File("/");
    /** File extensions shown (without dot); null shows every file. */
    public String[] extensions = null;
}
