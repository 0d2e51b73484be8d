// Stand-in for the FilePicker library (com.developer.filepicker), written from this project's
// calls: the selection mode and type values of DialogProperties.
package com.developer.filepicker.model;

public class DialogConfigs {
    public static final int SINGLE_MODE = 0;

    public static final int FILE_SELECT = 0;
    public static final int DIR_SELECT = 1;
    public static final int FILE_AND_DIR_SELECT = 2;
}
