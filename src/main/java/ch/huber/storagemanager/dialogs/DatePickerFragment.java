/*
 * Shows a platform date picker seeded from the "year", "month" and "day" arguments, falling back
 * to today, and relays the picked date to one registered listener. The fragment itself is the
 * dialog's callback, so the listener only has to be set before the user confirms, and a later
 * addOnDateSetListener call replaces the earlier listener.
 */
package ch.huber.storagemanager.dialogs;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.widget.DatePicker;

import java.util.Calendar;

public class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener{

    private DatePickerDialog.OnDateSetListener listener;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        int year;
        int month;
        int day;

        // Only an exception, such as one from a null argument bundle, switches to today's date.
        // The month is zero-based, as in Calendar.
        try{
            year = getArguments().getInt("year");
            month = getArguments().getInt("month");
            day = getArguments().getInt("day");
        }catch (Exception e){
            //if no arguments passed, use actual date
            final Calendar cal = Calendar.getInstance();
            year  = cal.get(Calendar.YEAR);
            month = cal.get(Calendar.MONTH);
            day   = cal.get(Calendar.DAY_OF_MONTH);

        }

        return new DatePickerDialog(getActivity(), this, year, month, day);
    }

    public void addOnDateSetListener(DatePickerDialog.OnDateSetListener listener){
        this.listener = listener;
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
        if(listener != null){
            listener.onDateSet(view, year, month, dayOfMonth);
        }
    }
}
