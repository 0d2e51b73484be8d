// Stand-in for the LovelyDialog library (com.yarolegovich.lovelydialog), written from this
// project's calls: a dialog with a running progress indicator and a changeable message.
package com.yarolegovich.lovelydialog;

import android.content.Context;
import android.widget.ProgressBar;

public class LovelyProgressDialog extends AbsLovelyDialog<LovelyProgressDialog> {

    public LovelyProgressDialog(Context context) {
        super(context);
        ProgressBar progressBar = new ProgressBar(context);
        progressBar.setIndeterminate(true);
        progressBar.setPadding(0, dp(16), 0, dp(16));
        content.addView(progressBar);
    }
}
