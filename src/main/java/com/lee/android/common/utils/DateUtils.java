package com.lee.android.common.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 日期工具：formats times in milliseconds and dates as text, and measures the time between two
 * date texts.
 */
public class DateUtils {

	public static final String PATTERN_DATE = "yyyy-MM-dd";

	public static final String PATTERN_DATETIME = "yyyy-MM-dd HH:mm:ss";

	public static final String PATTERN_TIME = "yyyy-MM-dd HH:mm";

	private static final long MS_HOUR = 60L * 60 * 1000;

	private static final long MS_DAY = 24 * MS_HOUR;

	/**
	 * SimpleDateFormat is not thread-safe, so each call gets its own.
	 */
	private static SimpleDateFormat getFormat(String pattern) {
		return new SimpleDateFormat(pattern, Locale.CHINA);
	}

	/**
	 * The day of a time in milliseconds, e.g. "2015-03-08".
	 */
	public static String getDate(long ms) {
		return getFormat(PATTERN_DATE).format(new Date(ms));
	}

	/**
	 * The day and time of a time in milliseconds, e.g. "2015-03-08 14:05:09".
	 */
	public static String getDateTime(long ms) {
		return getFormat(PATTERN_DATETIME).format(new Date(ms));
	}

	/**
	 * The day of a date, e.g. "2015-03-08".
	 */
	public static String getFormatDate(Date date) {
		return getFormat(PATTERN_DATE).format(date);
	}

	/**
	 * The day and time to the minute of a date, e.g. "2015-03-08 14:05".
	 */
	public static String getFormatTime(Date date) {
		return getFormat(PATTERN_TIME).format(date);
	}

	/**
	 * The day part of a "yyyy-MM-dd HH:mm:ss" text, e.g. "2015-03-08 14:05:09" gives
	 * "2015-03-08".
	 */
	public static String dateFormat(String datetime) {
		return dateFormat(datetime, PATTERN_DATETIME, PATTERN_DATE);
	}

	/**
	 * A date text written again in another pattern, e.g. ("2015-03-08 14:05:09",
	 * "yyyy-MM-dd HH:mm:ss", "HH:mm") gives "14:05". A text that does not fit fromPattern is
	 * returned unchanged.
	 */
	public static String dateFormat(String datetime, String fromPattern, String toPattern) {
		if (datetime == null) {
			return null;
		}
		try {
			Date date = getFormat(fromPattern).parse(datetime);
			return getFormat(toPattern).format(date);
		} catch (ParseException e) {
			return datetime;
		}
	}

	/**
	 * The whole days from one "yyyy-MM-dd" day to another, negative when end is before start,
	 * e.g. ("2015-03-08", "2015-03-10") gives 2. A text that is not a day gives 0.
	 */
	public static long getIntervalDays(String start, String end) {
		try {
			SimpleDateFormat df = getFormat(PATTERN_DATE);
			long ms = df.parse(end).getTime() - df.parse(start).getTime();
			// Rounded, so a day that is an hour short or long still counts as one.
			return Math.round((double) ms / MS_DAY);
		} catch (ParseException e) {
			return 0;
		}
	}

	/**
	 * The time from one "yyyy-MM-dd HH:mm:ss" text to another as whole days and the hours left
	 * over, e.g. ("2015-03-08 10:00:00", "2015-03-09 13:30:00") gives {1, 3}.
	 */
	public static long[] getIntervalTime(String start, String end) throws ParseException {
		SimpleDateFormat df = getFormat(PATTERN_DATETIME);
		long ms = df.parse(end).getTime() - df.parse(start).getTime();
		long days = ms / MS_DAY;
		long hours = (ms % MS_DAY) / MS_HOUR;
		return new long[] { days, hours };
	}

}
