package com.bralevo.jpa.util;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Reduces dates to their date or time part in a given time zone, as JPQL's CURRENT_DATE,
 * CURRENT_TIME and TemporalType parameters need.
 */
public class DateUtil {

    /**
     * Midnight of the given instant's day in the time zone.
     */
    public static java.sql.Date sqlDate(Date date, TimeZone timeZone) {
        // The Calendar uses the given zone, so midnight is that zone's midnight and not the JVM
        // default's.
        Calendar c = Calendar.getInstance(timeZone);
        c.setTime(date);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return new java.sql.Date(c.getTimeInMillis());
    }

    /**
     * The time of day of the given instant in the time zone, on 1 January 1970.
     */
    public static java.sql.Time sqlTime(Date date, TimeZone timeZone) {
        Calendar c = Calendar.getInstance(timeZone);
        c.setTime(date);
        // Hour, minute and second are kept. Only the date fields and the milliseconds are reset.
        c.set(Calendar.YEAR, 1970);
        c.set(Calendar.MONTH, Calendar.JANUARY);
        c.set(Calendar.DAY_OF_MONTH, 1);
        c.set(Calendar.MILLISECOND, 0);
        return new java.sql.Time(c.getTimeInMillis());
    }

    public static java.sql.Date currentDate(TimeZone timeZone) {
        return sqlDate(new Date(), timeZone);
    }

    public static java.sql.Time currentTime(TimeZone timeZone) {
        return sqlTime(new Date(), timeZone);
    }

    public static java.sql.Timestamp currentTimestamp(TimeZone timeZone) {
        return new java.sql.Timestamp(System.currentTimeMillis());
    }
}
