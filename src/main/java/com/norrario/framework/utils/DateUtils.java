package com.norrario.framework.utils;

import com.norrario.framework.daos.DAOSUtils;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Dates in the REST format of DAOSUtils ("yyyyMMddHHmmss"), read and written in UTC, so that
 * new Date(0) gives DAOSUtils.getYear1970(); and the day tests of the voicemail list.
 */
public class DateUtils {

	private static DateFormat getRestFormat() {
		DateFormat format = (DateFormat) DAOSUtils.getDateFormat().clone();
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format;
	}

	public static String stringFromDate(Date date) {
		return getRestFormat().format(date);
	}

	/**
	 * Returns null when the text is not a REST date.
	 */
	public static Date dateFromString(String text) {
		try {
			return getRestFormat().parse(text);
		} catch (ParseException e) {
			return null;
		}
	}

	public static boolean isToday(Date date) {
		Calendar now = Calendar.getInstance();
		Calendar day = Calendar.getInstance();
		day.setTime(date);
		return now.get(Calendar.YEAR) == day.get(Calendar.YEAR)
				&& now.get(Calendar.DAY_OF_YEAR) == day.get(Calendar.DAY_OF_YEAR);
	}

	/**
	 * True when the date falls in the current calendar week (weeks start as the locale says).
	 */
	public static boolean isDayOfThisWeek(Date date) {
		Calendar start = Calendar.getInstance();
		start.set(Calendar.HOUR_OF_DAY, 0);
		start.set(Calendar.MINUTE, 0);
		start.set(Calendar.SECOND, 0);
		start.set(Calendar.MILLISECOND, 0);
		while (start.get(Calendar.DAY_OF_WEEK) != start.getFirstDayOfWeek()) {
			start.add(Calendar.DAY_OF_MONTH, -1);
		}
		Calendar end = (Calendar) start.clone();
		end.add(Calendar.DAY_OF_MONTH, 7);
		return !date.before(start.getTime()) && date.before(end.getTime());
	}
}
