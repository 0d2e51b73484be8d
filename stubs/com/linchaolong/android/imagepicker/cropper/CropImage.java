// Stand-in for the image picker library's cropper (com.linchaolong.android.imagepicker), written
// from this project's calls: keeps the crop settings; there is no cropping screen.
package com.linchaolong.android.imagepicker.cropper;

import android.net.Uri;

public class CropImage {

    public static ActivityBuilder activity(Uri uri) {
        return new ActivityBuilder(uri);
    }

    public static class ActivityBuilder {
        public final Uri uri;
        public boolean multiTouchEnabled;
        public CropImageView.Guidelines guidelines;
        public CropImageView.CropShape cropShape;
        public boolean fixAspectRatio;
        public float initialCropWindowPaddingRatio;

        private ActivityBuilder(Uri uri) {
            this.uri = uri;
        }

        public ActivityBuilder setMultiTouchEnabled(boolean multiTouchEnabled) {
            this.multiTouchEnabled = multiTouchEnabled;
            return this;
        }

        public ActivityBuilder setGuidelines(CropImageView.Guidelines guidelines) {
            this.guidelines = guidelines;
            return this;
        }

        public ActivityBuilder setCropShape(CropImageView.CropShape cropShape) {
            this.cropShape = cropShape;
            return this;
        }

        public ActivityBuilder setFixAspectRatio(boolean fixAspectRatio) {
            this.fixAspectRatio = fixAspectRatio;
            return this;
        }

        public ActivityBuilder setInitialCropWindowPaddingRatio(float initialCropWindowPaddingRatio) {
            this.initialCropWindowPaddingRatio = initialCropWindowPaddingRatio;
            return this;
        }
    }
}
