// Stand-in for the LovelyDialog library (com.yarolegovich.lovelydialog), written from this
// project's calls: a question dialog with a positive and a negative button.
package com.yarolegovich.lovelydialog;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class LovelyStandardDialog extends AbsLovelyDialog<LovelyStandardDialog> {

    public LovelyStandardDialog(Context context) {
        super(context);
    }

    public LovelyStandardDialog setPositiveButton(int textRes, View.OnClickListener listener) {
        setButton(DialogInterface.BUTTON_POSITIVE, textRes, listener);
        return this;
    }

    public LovelyStandardDialog setNegativeButton(int textRes, View.OnClickListener listener) {
        setButton(DialogInterface.BUTTON_NEGATIVE, textRes, listener);
        return this;
    }
}
