// Stand-in for the LovelyDialog library (com.yarolegovich.lovelydialog), written from this
// project's calls: an information dialog closed with OK.
package com.yarolegovich.lovelydialog;

import android.content.Context;
import android.content.DialogInterface;

public class LovelyInfoDialog extends AbsLovelyDialog<LovelyInfoDialog> {

    public LovelyInfoDialog(Context context) {
        super(context);
        setButton(DialogInterface.BUTTON_POSITIVE, android.R.string.ok, null);
    }
}
