package com.elvalio.itelmobiledialer.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Date and time texts of the call log and the audio players. {@link #formatDate} is also the
 * day key that the call-log store groups calls by, so two times of one local day give the same
 * text; its part before the comma is the short date the detail screen shows.
 */
public final class DateUtils {
    private DateUtils() {
    }

    /** Local day of {@code millis}, e.g. "05 Mar 2024, Tue". */
    public static String formatDate(long millis) {
        return new SimpleDateFormat("dd MMM yyyy, EEE", Locale.getDefault()).format(new Date(millis));
    }

    /** Local time of day of {@code millis}, e.g. "14:07". */
    public static String formatTime(long millis) {
        return new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date(millis));
    }

    /** A duration in milliseconds (a media player position) as m:ss, or h:mm:ss from an hour. */
    public static String formatDuration(int millis) {
        long seconds = Math.max(millis, 0) / 1000L;
        long h = seconds / 3600, m = (seconds / 60) % 60, s = seconds % 60;
        return h > 0 ? String.format(Locale.US, "%d:%02d:%02d", h, m, s)
                : String.format(Locale.US, "%d:%02d", m, s);
    }
}
