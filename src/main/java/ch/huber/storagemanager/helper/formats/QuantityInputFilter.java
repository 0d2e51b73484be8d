/*
 * Rejects any edit to a quantity field that would leave text other than up to seven integer
 * digits, optionally followed by a dot and up to the configured number of decimals.
 */
package ch.huber.storagemanager.helper.formats;

import android.content.Context;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;

import ch.huber.storagemanager.settings.Settings;

import java.util.regex.Pattern;

/**
 * Input filter to ensure correct entry for quantities
 */
public class QuantityInputFilter implements InputFilter {
    private Context context;

    public QuantityInputFilter(Context context) {
        this.context = context;
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        String replacement = source.subSequence(start, end).toString();
        // Splices the replacement into the current text to check the value as it would read after
        // the edit, not just the typed characters.
        String newVal = TextUtils.concat(dest.subSequence(0, dstart), replacement, dest.subSequence(dend, dest.length())).toString();

        // The pattern is rebuilt on each edit, so a change to the decimal-places setting applies
        // at once. With 2 places, "12.3" passes and "12.345" fails, and the alternatives also
        // allow empty text or a lone dot.
        Pattern pattern = Pattern.compile("[0-9]{0,7}+((\\.[0-9]{0," + Settings.getDecimalPlaces(context) + "})?)||(\\.)?");

        // Returning "" drops the edit, and returning null keeps it unchanged.
        if (!pattern.matcher(newVal).matches())
            return "";
        else return null;
    }
}
