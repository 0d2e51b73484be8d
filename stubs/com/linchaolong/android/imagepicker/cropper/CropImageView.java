// Stand-in for the image picker library's cropper (com.linchaolong.android.imagepicker), written
// from this project's calls: only the crop option values the code passes.
package com.linchaolong.android.imagepicker.cropper;

public class CropImageView {

    public enum Guidelines {
        ON
    }

    public enum CropShape {
        RECTANGLE
    }
}
