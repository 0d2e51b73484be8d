// Stand-in for the LovelyDialog library (com.yarolegovich.lovelydialog), written from this
// project's calls: a dialog around a layout of the caller's.
package com.yarolegovich.lovelydialog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

public class LovelyCustomDialog extends AbsLovelyDialog<LovelyCustomDialog> {
    private View customView;

    public LovelyCustomDialog(Context context) {
        super(context);
    }

    public LovelyCustomDialog setView(int layoutRes) {
        customView = LayoutInflater.from(context).inflate(layoutRes, content, false);
        content.addView(customView);
        return this;
    }

    /**
     * Hands the view set with setView to the configurator right away.
     */
    public LovelyCustomDialog configureView(ViewConfigurator configurator) {
        configurator.configureView(customView);
        return this;
    }

    public interface ViewConfigurator {
        void configureView(View v);
    }
}
