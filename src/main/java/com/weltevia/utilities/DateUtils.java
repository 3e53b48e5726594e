package com.weltevia.utilities;

import android.content.Context;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Date formatting and parsing in the app's fixed patterns (day/month/year, 24-hour time) and in
 * the device language where a Context is given. Server times are UTC strings such as
 * "2018-05-01T10:00:00"; trailing fractions or zone letters are ignored.
 */
public class DateUtils {

    private static final String UTC_PATTERN = "yyyy-MM-dd'T'HH:mm:ss";

    /**
     * Hour of the day after which the current day's prices count as published.
     */
    private static final int BOUNDARY_HOUR = 12;

    private static String format(String pattern, Date date) {
        return new SimpleDateFormat(pattern, Locale.US).format(date);
    }

    private static SimpleDateFormat utcFormat() {
        SimpleDateFormat format = new SimpleDateFormat(UTC_PATTERN, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    public static Date getDateFromUtc(String utc) throws ParseException {
        return utcFormat().parse(utc);
    }

    /**
     * Same as getDateFromUtc, but a null or unparsable string gives null instead of an exception.
     */
    public static Date getDateFromUtc2(String utc) {
        try {
            return getDateFromUtc(utc);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The UTC string getDateFromUtc reads.
     */
    public static String getUtcString(Date date) {
        return utcFormat().format(date);
    }

    /**
     * For example 05/03/2018.
     */
    public static String getDateNumerical(Date date) {
        return format("dd/MM/yyyy", date);
    }

    /**
     * For example 03/2018.
     */
    public static String getDateNumericalMY(Date date) {
        return format("MM/yyyy", date);
    }

    /**
     * For example 2018-03-05, the key format of the exchange rate maps.
     */
    public static String getDateNumericalYMD(Date date) {
        return format("yyyy-MM-dd", date);
    }

    /**
     * For example 05/03/2018 14:30.
     */
    public static String getDateNumericalWithTime(Date date) {
        return format("dd/MM/yyyy HH:mm", date);
    }

    /**
     * Numeric date and time in the device language and clock setting.
     */
    public static String getDateNumericalWithTimeLang(Context context, Date date) {
        return android.text.format.DateUtils.formatDateTime(context, date.getTime(),
                android.text.format.DateUtils.FORMAT_SHOW_DATE | android.text.format.DateUtils.FORMAT_SHOW_YEAR
                        | android.text.format.DateUtils.FORMAT_NUMERIC_DATE | android.text.format.DateUtils.FORMAT_SHOW_TIME);
    }

    public static String getCurrentDateStamp(Context context) {
        return getDateNumericalWithTimeLang(context, new Date());
    }

    /**
     * For example 14:30.
     */
    public static String getTime(Date date) {
        return format("HH:mm", date);
    }

    /**
     * Conversation and last-seen time: the time for today, "Yesterday", otherwise the date.
     */
    public static String getDateString(Context context, Date date) {
        if (android.text.format.DateUtils.isToday(date.getTime())) {
            return android.text.format.DateFormat.getTimeFormat(context).format(date);
        }
        if (isYesterday(date)) {
            return getRelativeDay(date);
        }
        return getDateNumerical(date);
    }

    /**
     * Day header of the channel feeds: "Today", "Yesterday", otherwise the date in words.
     */
    public static String getSectionDate(Context context, Date date) {
        return getSectionDate(context, date, 0);
    }

    /**
     * Day header of the quote lists; like getSectionDate, with the weekday.
     */
    public static String getSectionDateForQuotes(Context context, Date date) {
        return getSectionDate(context, date, android.text.format.DateUtils.FORMAT_SHOW_WEEKDAY);
    }

    private static String getSectionDate(Context context, Date date, int extraFlags) {
        if (android.text.format.DateUtils.isToday(date.getTime()) || isYesterday(date)) {
            return getRelativeDay(date);
        }
        return android.text.format.DateUtils.formatDateTime(context, date.getTime(),
                android.text.format.DateUtils.FORMAT_SHOW_DATE | android.text.format.DateUtils.FORMAT_SHOW_YEAR | extraFlags);
    }

    private static String getRelativeDay(Date date) {
        return android.text.format.DateUtils.getRelativeTimeSpanString(date.getTime(), System.currentTimeMillis(),
                android.text.format.DateUtils.DAY_IN_MILLIS).toString();
    }

    private static boolean isYesterday(Date date) {
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DATE, -1);
        return isSameDay(date, yesterday.getTime());
    }

    public static boolean isSameDay(Date first, Date second) {
        return getDateNumericalYMD(first).equals(getDateNumericalYMD(second));
    }

    /**
     * True when first falls on the same calendar day as second or on an earlier day.
     */
    public static boolean isSameDayOrBefore(Date first, Date second) {
        return getDateNumericalYMD(first).compareTo(getDateNumericalYMD(second)) <= 0;
    }

    /**
     * True when the calendar's time is before now.
     */
    public static boolean isPast(Calendar calendar) {
        return calendar.getTimeInMillis() < System.currentTimeMillis();
    }

    /**
     * True from BOUNDARY_HOUR o'clock on the given date's day.
     */
    public static boolean isAfterBoundaryTime(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return calendar.get(Calendar.HOUR_OF_DAY) >= BOUNDARY_HOUR;
    }

    /**
     * Name part for saved screenshots, for example 20180305_143000.
     */
    public static String getFileNameStamp() {
        return format("yyyyMMdd_HHmmss", new Date());
    }

    /**
     * For example 20180305143000; used as the XMPP resource.
     */
    public static String getCurrentTimeStampForFile() {
        return format("yyyyMMddHHmmss", new Date());
    }

    /**
     * Packet id from the current time in milliseconds, for example 20180305143000123.
     */
    public static String getMsgIdStamp() {
        return format("yyyyMMddHHmmssSSS", new Date());
    }
}
