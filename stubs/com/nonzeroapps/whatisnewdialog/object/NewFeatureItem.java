// Stand-in for the what's-new dialog library (com.nonzeroapps.whatisnewdialog), written from this
// project's calls: one feature entry of a version (title, text, picture).
package com.nonzeroapps.whatisnewdialog.object;

public class NewFeatureItem {
    private String featureTitle;
    private String featureDesc;
    private int imageResource;

    public String getFeatureTitle() {
        return featureTitle;
    }

    public void setFeatureTitle(String featureTitle) {
        this.featureTitle = featureTitle;
    }

    public String getFeatureDesc() {
        return featureDesc;
    }

    public void setFeatureDesc(String featureDesc) {
        this.featureDesc = featureDesc;
    }

    public int getImageResource() {
        return imageResource;
    }

    public void setImageResource(int imageResource) {
        this.imageResource = imageResource;
    }
}
