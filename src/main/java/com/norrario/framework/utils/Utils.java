package com.norrario.framework.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.PhoneNumberUtils;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

public class Utils {

	/** Phone type codes of the server (as in Contact / RawContact). */
	private static final int TYPE_HOME = 1;
	private static final int TYPE_MOBILE = 3;
	private static final int TYPE_OFFICE = 10;
	private static final int TYPE_OTHER2 = 21;
	private static final int TYPE_OTHER1 = 30;

	/**
	 * True when the phone has a connected network.
	 */
	public static boolean isNetworkReachable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm == null) return false;
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/**
	 * The label of a server phone type: 3 mobile, 1 home, 10 office, 30 the fourth phone, 21 the
	 * fifth; "" for any other.
	 */
	public static String getPhoneTypeLabel(int numberType, Context context, int resMobile, int resHome,
			int resOffice, int resPhone4, int resPhone5) {
		switch (numberType) {
		case TYPE_MOBILE:
			return context.getString(resMobile);
		case TYPE_HOME:
			return context.getString(resHome);
		case TYPE_OFFICE:
			return context.getString(resOffice);
		case TYPE_OTHER1:
			return context.getString(resPhone4);
		case TYPE_OTHER2:
			return context.getString(resPhone5);
		default:
			return "";
		}
	}

	/**
	 * The label of a textual phone label ("mobilephone", "homephone", "officephone", ...) or of its
	 * type code; any other label is returned as it is.
	 */
	public static String translateNumberLabel(String label, Context context, int resMobile, int resHome,
			int resOffice) {
		if (label == null) return "";
		String l = label.toLowerCase();
		if (l.startsWith("mobile") || l.equals(String.valueOf(TYPE_MOBILE))) {
			return context.getString(resMobile);
		} else if (l.startsWith("home") || l.equals(String.valueOf(TYPE_HOME))) {
			return context.getString(resHome);
		} else if (l.startsWith("office") || l.startsWith("work") || l.equals(String.valueOf(TYPE_OFFICE))) {
			return context.getString(resOffice);
		}
		return label;
	}

	/**
	 * "today" or "yesterday" from the given strings, else the date in the locale's medium form.
	 */
	public static String getDateStringForCallsFormatWithDate(Context context, Date date, int resToday,
			int resYesterday) {
		Calendar day = Calendar.getInstance();
		day.setTime(date);
		Calendar now = Calendar.getInstance();
		if (sameDay(day, now)) {
			return context.getString(resToday);
		}
		now.add(Calendar.DAY_OF_MONTH, -1);
		if (sameDay(day, now)) {
			return context.getString(resYesterday);
		}
		return DateFormat.getDateInstance(DateFormat.MEDIUM).format(date);
	}

	private static boolean sameDay(Calendar a, Calendar b) {
		return a.get(Calendar.YEAR) == b.get(Calendar.YEAR) && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
	}

	/**
	 * A number as shown to the user, grouped the Dutch way where it is a valid number.
	 */
	public static String getTelephoneNumberFormat(String number) {
		if (number == null) return "";
		String formatted = PhoneNumberUtils.formatNumber(number, "NL");
		return formatted != null ? formatted : number;
	}

	/**
	 * A number with only what is dialled: no spaces, dashes, dots or brackets.
	 */
	public static String getFullNumberCleaned(String number) {
		return number == null ? null : PhoneNumberUtils.stripSeparators(number);
	}

	/**
	 * The form a number is stored in to be matched with the server's numbers: the cleaned number.
	 */
	public static String getFYNumberFormattedForCallWithString(String number) {
		return getFullNumberCleaned(number);
	}
}
