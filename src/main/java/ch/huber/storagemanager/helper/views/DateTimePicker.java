/*
 * Keeps a date field and a time field in step with one timestamp, and opens a picker dialog when
 * either field is tapped. The constructor writes the given time, or the current time, into both
 * fields through set and then attaches the click listeners. A value picked in a dialog only
 * changes the field text and clears the stored millis, so a later getMillis rebuilds the timestamp
 * by parsing the text. Either field may be null; a null field is not filled, not listened to and
 * not parsed.
 */
package ch.huber.storagemanager.helper.views;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TimePicker;

import ch.huber.storagemanager.dialogs.DatePickerFragment;
import ch.huber.storagemanager.dialogs.TimePickerFragment;
import ch.huber.storagemanager.helper.formats.DateTimeFormatHelper;

import java.text.ParseException;
import java.util.Calendar;

public class DateTimePicker {

    private Context context;
    private EditText dateView;
    private EditText timeView;
    /**
     * Cached timestamp. getMillis returns it unchanged while it is above zero, and each dialog
     * callback resets it to zero so that edited text takes over.
     */
    private long millis = 0;

    public DateTimePicker(Context context, EditText dateView, EditText timeView) {
        this(context, dateView, timeView, System.currentTimeMillis());
    }

    public DateTimePicker(Context context, EditText dateView, EditText timeView, long millis) {
        this.context = context;
        this.dateView = dateView;
        this.timeView = timeView;
        set(millis);
        setListeners();
    }

    /**
     * Stores the value and shows it formatted in whichever fields exist. A value of zero or less
     * makes getMillis fall back to parsing the fields.
     */
    public void set(long dateMillis) {
        millis = dateMillis;

        if (dateView != null) {
            dateView.setText(DateTimeFormatHelper.getDate(dateMillis));
        }
        if (timeView != null) {
            timeView.setText(DateTimeFormatHelper.getTimeShort(dateMillis));
        }
    }

    private void setListeners() {
        if (dateView != null) {
            dateView.setOnClickListener(new OnDateClicked());
        }
        if (timeView != null) {
            timeView.setOnClickListener(new OnTimeClicked());
        }
    }

    private Calendar getDate() throws ParseException {
            return DateTimeFormatHelper.parseDateAsCalendar(dateView.getText().toString());
    }

    private Calendar getTime() throws ParseException {
        return DateTimeFormatHelper.parseTimeAsCalendar(timeView.getText().toString());
    }

    /**
     * Returns the parsed date as millis, or 0 when the date field is null or its text does not
     * parse.
     */
    private long getDateMillis() {
        long dateMillis = 0;
        try {
            Calendar date = null;
            if (dateView != null) {
                date = getDate();
                dateMillis = date.getTimeInMillis();
            }
        } catch (ParseException ignored) {}
        return dateMillis;
    }

    /**
     * Returns the parsed time as millis, or 0 when the time field is null or its text does not
     * parse.
     */
    private long getTimeMillis() {
        long timeMillis = 0;
        try {
            Calendar time = null;
            if (timeView != null) {
                time = getTime();
                timeMillis = time.getTimeInMillis();
            }
        } catch (ParseException ignored) {}
        return timeMillis;
    }

    /**
     * On the combined path, if the date text parses to some day and the time text to 14:30, the
     * time calendar is moved onto that day and the method returns that day at 14:30.
     */
    public long getMillis() {
        if (millis > 0) {
            return millis;
        } else if (dateView != null && timeView != null) {
            try {
                Calendar date = getDate();
                Calendar time = getTime();
                // Copies only year, month and day from the date calendar, so the hour and minute
                // of the time calendar are kept.
                time.set(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
                return time.getTimeInMillis();
            } catch (ParseException ignored) {}
        }
        // This is reached when both fields exist but one of them fails to parse, or when only one
        // field exists. With both fields present the date field alone decides, giving its millis,
        // or 0 if it also fails to parse.
        if (dateView != null) {
            return getDateMillis();
        } else if (timeView != null) {
            return getTimeMillis();
        }

        // With no cached value and no fields the result is 0.
        return 0;
    }

    private class OnDateClicked implements View.OnClickListener {
        /**
         * Pre-fills the dialog with the date now in the field, or with today if that text does not
         * parse. The context must be an Activity, because its fragment manager hosts the dialog.
         */
        @Override
        public void onClick(View view) {

            DatePickerFragment datePickerDialog = new DatePickerFragment();
            datePickerDialog.addOnDateSetListener(new OnDateSet());
            Calendar date = null;
            try {
                date = DateTimeFormatHelper.parseDateAsCalendar(dateView.getText().toString());
            } catch (ParseException e) {
                date = Calendar.getInstance();
            }
            datePickerDialog.setArguments(getBundle(date));
            datePickerDialog.show(((Activity) context).getFragmentManager(), "dateDialog");
        }

        /**
         * The month is Calendar's zero-based value, for example 0 for January.
         */
        private Bundle getBundle(Calendar date) {
            Bundle arguments = new Bundle();
            arguments.putInt("year", date.get(Calendar.YEAR));
            arguments.putInt("month", date.get(Calendar.MONTH));
            arguments.putInt("day", date.get(Calendar.DAY_OF_MONTH));
            return arguments;
        }
    }

    private class OnTimeClicked implements View.OnClickListener {
        @Override
        public void onClick(View view) {

            TimePickerFragment timePickerDialog = new TimePickerFragment();
            timePickerDialog.addOnTimeSetListener(new OnTimeSet());
            // Starts from now, so an unparsable time still seeds the dialog with the current hour
            // and minute.
            Calendar time = Calendar.getInstance();
            try {
                time = DateTimeFormatHelper.parseTimeAsCalendar(timeView.getText().toString());
            } catch (ParseException ignored) {}
            // The hour is the 24-hour HOUR_OF_DAY value, for example 14 for 2 pm.
            timePickerDialog.setArguments(getBundle(time.get(Calendar.HOUR_OF_DAY), time.get(Calendar.MINUTE)));
            timePickerDialog.show(((Activity) context).getFragmentManager(), "timeDialog");
        }

        private Bundle getBundle(int hour, int minute) {
            Bundle arguments = new Bundle();
            arguments.putInt("hour", hour);
            arguments.putInt("minute", minute);
            return arguments;
        }
    }

    private class OnDateSet implements DatePickerDialog.OnDateSetListener {
        @Override
        public void onDateSet(DatePicker datePicker, int year, int month, int day) {
            // Clearing the cache makes getMillis rebuild the timestamp from the field text, which
            // now holds this date.
            millis = 0;
            Calendar date = DateTimeFormatHelper.getCalendar(year, month, day, 0, 0, 0);
            // A calendar at or before the epoch is treated as invalid, and the field then shows
            // today's date instead.
            if (date.getTimeInMillis() > 0) {
                dateView.setText(DateTimeFormatHelper.getDate(date));
            } else {
                dateView.setText(DateTimeFormatHelper.getDate(System.currentTimeMillis()));
            }
        }
    }

    private class OnTimeSet implements TimePickerDialog.OnTimeSetListener {
        @Override
        public void onTimeSet(TimePicker timePicker, int hour, int minute) {
            // Clearing the cache makes the newly chosen time count in getMillis.
            millis = 0;
            // Only hour and minute matter here; the zero date parts serve just to build a calendar
            // for formatting the short time.
            Calendar time = DateTimeFormatHelper.getCalendar(0, 0, 0, hour, minute, 0);
            timeView.setText(DateTimeFormatHelper.getTimeShort(time));
        }
    }
}
