/*
 * Turns timestamps and Calendars into strings using the device locale's short and medium date/time
 * styles, and parses short date or time strings back into Calendars. Each call builds a fresh
 * DateFormat from the private factory methods, so no formatter instance is shared between calls or
 * threads.
 */
package ch.huber.storagemanager.helper.formats;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Formatter for date/time values
 */

public class DateTimeFormatHelper {
    /**
     * month is zero-based, as in Calendar, so month 0 is January.
     */
    public static Calendar getCalendar(int year, int month, int dayOfMonth, int hour, int minute, int second) {
        Calendar cal = Calendar.getInstance();

        cal.set(year, month, dayOfMonth, hour, minute, second);
        // Calendar.getInstance carries the current time's milliseconds, which set(...) leaves
        // untouched, so they are cleared to make two calendars built from the same fields compare
        // equal.
        cal.set(Calendar.MILLISECOND, 0);

        return cal;
    }

    public static String getDate(long millis) {
        return getDateFormat().format(new Date(millis));
    }

    public static String getDate(Calendar calendar) {
        return getDateFormat().format(calendar.getTime());
    }

    public static String getTimeLong(long millis) {
        return getTimeFormatLong().format(new Date(millis));
    }

    public static String getTimeLong(Calendar calendar) {
        return getTimeFormatLong().format(calendar.getTime());
    }

    public static String getTimeShort(long millis) {
        return getTimeFormatShort().format(new Date(millis));
    }

    public static String getTimeShort(Calendar calendar) {
        return getTimeFormatShort().format(calendar.getTime());
    }

    public static String getDateTimeLong(long millis) {
        return getDateTimeFormatLong().format(new Date(millis));
    }

    public static String getDateTimeLong(Calendar calendar) {
        return getDateTimeFormatLong().format(calendar.getTime());
    }

    public static String getDateTimeShort(long millis) {
        return getDateTimeFormatShort().format(new Date(millis));
    }

    public static String getDateTimeShort(Calendar calendar) {
        return getDateTimeFormatShort().format(calendar.getTime());
    }

    /**
     * The input must match the locale's SHORT date pattern or a ParseException is thrown, and the
     * time fields of the result are midnight.
     */
    public static Calendar parseDateAsCalendar(String dateString) throws ParseException {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(parseDate(dateString));
        return calendar;
    }

    /**
     * Only the SHORT time pattern is parsed, so the date fields of the result come from the epoch
     * rather than from the current day.
     */
    public static Calendar parseTimeAsCalendar(String timeString) throws ParseException {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(parseTime(timeString));
        return calendar;
    }

    private static Date parseDate(String dateString) throws ParseException {
        return getDateFormat().parse(dateString);
    }

    private static Date parseTime(String timeString) throws ParseException {
        return getTimeFormatShort().parse(timeString);
    }

    private static DateFormat getDateFormat() {
        return DateFormat.getDateInstance(DateFormat.SHORT);
    }

    /**
     * "Long" times use the MEDIUM style, which shows seconds, while the SHORT style shows only
     * hours and minutes.
     */
    private static DateFormat getTimeFormatLong() {
        return DateFormat.getTimeInstance(DateFormat.MEDIUM);
    }

    private static DateFormat getTimeFormatShort() {
        return DateFormat.getTimeInstance(DateFormat.SHORT);
    }

    /**
     * Date is always SHORT, and only the time part differs between the long and short variants.
     */
    private static DateFormat getDateTimeFormatLong() {
        return DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM);
    }

    private static DateFormat getDateTimeFormatShort() {
        return DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
    }

    /**
     * format is a SimpleDateFormat pattern applied in the default locale, and an invalid pattern
     * throws IllegalArgumentException.
     */
    public static String getMillisAsCustomString(long millis, String format) {
        return new SimpleDateFormat(format).format(millis);
    }
}
