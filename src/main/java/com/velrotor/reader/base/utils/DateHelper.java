package com.velrotor.reader.base.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Dates of the content API: "yyyy-MM-dd" strings in the publisher's time zone.
 */
public final class DateHelper {
  private static final String API_PATTERN = "yyyy-MM-dd";
  private static final TimeZone TIME_ZONE = TimeZone.getTimeZone("Europe/Copenhagen");

  private DateHelper() {
  }

  /**
   * A new format on every call, since SimpleDateFormat is not thread-safe.
   */
  private static SimpleDateFormat format(String pattern) {
    // The API pattern uses Locale.US so its digits stay ASCII whatever the device locale. Display
    // patterns use the device locale for names.
    SimpleDateFormat format = new SimpleDateFormat(pattern,
        API_PATTERN.equals(pattern) ? Locale.US : Locale.getDefault());
    // Every pattern is read and written in the publisher's zone, so a date string names the same
    // day on any device.
    format.setTimeZone(TIME_ZONE);
    return format;
  }

  /** Now, in the publisher's time zone. */
  public static Calendar getCalendar() {
    return Calendar.getInstance(TIME_ZONE);
  }

  /** Midnight starting the given "yyyy-MM-dd" day (now when it can't be read). */
  public static Calendar toCalendar(String date) {
    Calendar calendar = getCalendar();
    try {
      calendar.setTime(format(API_PATTERN).parse(date));
    } catch (ParseException e) {
      L.warn("DateHelper", "Unreadable date " + date);
    }
    // When parsing fails the calendar still holds now, not midnight.
    return calendar;
  }

  private static String dayFromToday(int days) {
    Calendar calendar = getCalendar();
    calendar.add(Calendar.DAY_OF_MONTH, days);
    return format(API_PATTERN).format(calendar.getTime());
  }

  public static String getToday() {
    return dayFromToday(0);
  }

  public static String getTomorrow() {
    return dayFromToday(1);
  }

  public static String getYesterday() {
    return dayFromToday(-1);
  }

  /** The day the given number of days before the date, as "yyyy-MM-dd". */
  public static String getPastDate(Date date, Integer days) {
    Calendar calendar = getCalendar();
    calendar.setTime(date);
    calendar.add(Calendar.DAY_OF_MONTH, -days);
    return format(API_PATTERN).format(calendar.getTime());
  }

  /** A "yyyy-MM-dd" date shown with the pattern. */
  public static String formatDate(String date, String pattern) {
    return convert(date, API_PATTERN, pattern);
  }

  /** The date rewritten from one pattern to another; unchanged when it doesn't match the first. */
  public static String convert(String date, String fromPattern, String toPattern) {
    if (date == null) {
      return "";
    }
    try {
      return format(toPattern).format(format(fromPattern).parse(date));
    } catch (ParseException e) {
      return date;
    }
  }
}
