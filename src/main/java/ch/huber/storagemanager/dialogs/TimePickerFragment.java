/*
 * Shows a platform time picker seeded from the "hour" and "minute" arguments, falling back to the
 * current time, and forwards the picked time to one registered listener. The dialog follows the
 * device's 12/24-hour setting, and a later addOnTimeSetListener call replaces the earlier
 * listener.
 */
package ch.huber.storagemanager.dialogs;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.widget.TimePicker;

import java.util.Calendar;

public class TimePickerFragment extends DialogFragment implements TimePickerDialog.OnTimeSetListener {

    private TimePickerDialog.OnTimeSetListener listener;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        int hour;
        int minute;

        // Only a NullPointerException, such as one from a missing argument bundle, switches to the
        // current time. The hour is on the 0–23 scale either way.
        try {
            hour = getArguments().getInt("hour");
            minute = getArguments().getInt("minute");
        } catch (NullPointerException e) {
            final Calendar c = Calendar.getInstance();
            hour = c.get(Calendar.HOUR_OF_DAY);
            minute = c.get(Calendar.MINUTE);
        }

        return new TimePickerDialog(getActivity(), this, hour, minute,
                DateFormat.is24HourFormat(getActivity()));
    }

    public void addOnTimeSetListener(TimePickerDialog.OnTimeSetListener listener){
        this.listener = listener;
    }

    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        if(listener != null){
            listener.onTimeSet(view, hourOfDay, minute);
        }
    }
}
