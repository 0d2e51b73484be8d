// Stand-in for the what's-new dialog library (com.nonzeroapps.whatisnewdialog), written from this
// project's calls: shows the feature items of a version once per version name.
package com.nonzeroapps.whatisnewdialog;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.TypedValue;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.nonzeroapps.whatisnewdialog.object.NewFeatureItem;

import java.util.ArrayList;

public class NewItemDialog {
    private static final String PREFERENCES = "whatisnewdialog";
    private static final String KEY_SHOWN_VERSION_NAME = "shown_version_name";

    private final Context context;
    private String versionName;
    private String dialogTitle;
    private ArrayList<NewFeatureItem> items = new ArrayList<>();

    private NewItemDialog(Context context) {
        this.context = context;
    }

    public static NewItemDialog init(Context context) {
        return new NewItemDialog(context);
    }

    public NewItemDialog setVersionName(String versionName) {
        this.versionName = versionName;
        return this;
    }

    public NewItemDialog setDialogTitle(String dialogTitle) {
        this.dialogTitle = dialogTitle;
        return this;
    }

    public NewItemDialog setItems(ArrayList<NewFeatureItem> items) {
        this.items = items;
        return this;
    }

    /**
     * Shows the dialog unless it was already shown for this version name, and remembers the name.
     */
    public void showDialogIfConditionsSuitable(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        if (versionName.equals(preferences.getString(KEY_SHOWN_VERSION_NAME, null))) {
            return;
        }
        preferences.edit().putString(KEY_SHOWN_VERSION_NAME, versionName).apply();

        new AlertDialog.Builder(context)
                .setTitle(dialogTitle)
                .setView(createItemsView())
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    private ScrollView createItemsView() {
        int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
        LinearLayout list = new LinearLayout(context);
        list.setOrientation(LinearLayout.VERTICAL);
        list.setPadding(padding, padding, padding, 0);
        for (NewFeatureItem item : items) {
            TextView title = new TextView(context);
            title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            title.setText(item.getFeatureTitle());
            list.addView(title);
            TextView text = new TextView(context);
            text.setText(item.getFeatureDesc());
            list.addView(text);
            if (item.getImageResource() != 0) {
                ImageView picture = new ImageView(context);
                picture.setAdjustViewBounds(true);
                picture.setImageResource(item.getImageResource());
                picture.setPadding(0, padding / 2, 0, padding);
                list.addView(picture);
            }
        }
        ScrollView scrollView = new ScrollView(context);
        scrollView.addView(list);
        return scrollView;
    }
}
