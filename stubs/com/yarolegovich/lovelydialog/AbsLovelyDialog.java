// Stand-in for the LovelyDialog library (com.yarolegovich.lovelydialog), written from this
// project's calls: the shared part of its dialogs (coloured header with icon, title, message).
package com.yarolegovich.lovelydialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

/**
 * Builds the views in code on an AlertDialog. The setters return the concrete dialog so that
 * calls can be chained.
 */
@SuppressWarnings("unchecked")
public abstract class AbsLovelyDialog<T extends AbsLovelyDialog<T>> {
    protected final Context context;
    protected final AlertDialog dialog;
    protected final LinearLayout content;
    private final LinearLayout header;
    private final ImageView icon;
    private final TextView title;
    private final TextView message;

    public AbsLovelyDialog(Context context) {
        this.context = context;

        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);

        header = new LinearLayout(context);
        header.setPadding(dp(16), dp(16), dp(16), dp(16));
        icon = new ImageView(context);
        icon.setColorFilter(Color.WHITE);
        header.addView(icon, new LinearLayout.LayoutParams(dp(40), dp(40)));
        root.addView(header);

        content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(dp(24), dp(16), dp(24), 0);
        title = new TextView(context);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        title.setVisibility(View.GONE);
        content.addView(title);
        message = new TextView(context);
        message.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        message.setPadding(0, dp(8), 0, 0);
        message.setVisibility(View.GONE);
        content.addView(message);
        root.addView(content);

        dialog = new AlertDialog.Builder(context).setView(root).create();
    }

    public T setTopColorRes(int colorRes) {
        header.setBackgroundColor(ContextCompat.getColor(context, colorRes));
        return (T) this;
    }

    public T setIcon(int iconRes) {
        icon.setImageResource(iconRes);
        return (T) this;
    }

    public T setTitle(int titleRes) {
        return setTitle(context.getString(titleRes));
    }

    public T setTitle(CharSequence text) {
        setText(title, text);
        return (T) this;
    }

    public T setMessage(int messageRes) {
        return setMessage(context.getString(messageRes));
    }

    /**
     * Can also be called while the dialog is showing (progress text).
     */
    public T setMessage(CharSequence text) {
        setText(message, text);
        return (T) this;
    }

    public Dialog show() {
        dialog.show();
        return dialog;
    }

    public void dismiss() {
        dialog.dismiss();
    }

    /**
     * A click runs the listener (if any) with the clicked button, then the dialog dismisses.
     */
    protected void setButton(int which, int textRes, View.OnClickListener listener) {
        dialog.setButton(which, context.getString(textRes), (d, w) -> {
            if (listener != null) listener.onClick(dialog.getButton(w));
        });
    }

    protected int dp(int value) {
        return (int) (value * context.getResources().getDisplayMetrics().density);
    }

    private static void setText(TextView view, CharSequence text) {
        view.setText(text);
        view.setVisibility(text == null || text.length() == 0 ? View.GONE : View.VISIBLE);
    }
}
