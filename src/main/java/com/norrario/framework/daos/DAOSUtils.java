/*
 * Supplies date strings in the fourteen-digit yyyyMMddHHmmss layout used by the REST calls, plus
 * fixed boundary values for the years 1970 and 3000.
 */
package com.norrario.framework.daos;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DAOSUtils {
    private static final long YEAR_1970_MILLIS = 0L;
    private static final String YEAR_3000_DATE_REST_FOTMAT = "30000101120000";
    private static final String YEAR_1970_DATE_REST_FORMAT = "19700101000000";
    /**
     * Created on the first call to getDateFormat and reused by every later call.
     */
    private static DateFormat mDateFormat;

    public static DateFormat getDateFormat() {
        if (mDateFormat == null) {
            mDateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
        }
        return mDateFormat;
    }

    public static String getYear3000DateWithRESTFormat() {
        return YEAR_3000_DATE_REST_FOTMAT;
    }

    public static String getYear1970() {
        return YEAR_1970_DATE_REST_FORMAT;
    }

    public static long getYear1970Millis() {
        return YEAR_1970_MILLIS;
    }

    /**
     * Devuelve la fecha actual en formato acceptado por el servicio REST
     * "yyyyMMddHHmmss".
     * 
     */
    public static String getCurrentDateWithRESTFormat() {
        // Uses the device's current time and default time zone. The year comes first and hours are
        // in 24-hour form, so the string sorts in time order.
        return getDateFormat().format(new Date());
    }
}
