package com.bralevo.odbms.model.transcriber;

import java.sql.Time;
import java.sql.Timestamp;
import java.util.Date;

/**
 * Converter class for converting between ODBMS 'datetime' values
 * and various Java Date formats.
 */
public final class DateConverter {

    public static long toNanoseconds(java.util.Date date) {
        if (date == null) return 0L;
        long millisecs = date.getTime();
        // Milliseconds times one million, e.g. 1500 ms becomes 1,500,000,000 ns; overflows beyond
        // roughly 292 years from the epoch.
        long nanosecs = millisecs * 1000000L;
        return nanosecs;
    }

    public static long toNanoseconds(Timestamp timestamp) {
        if (timestamp == null) return 0L;
        // Adds only the sub-millisecond nanos, since getTime already holds whole milliseconds;
        // e.g. nanos 123456789 adds 456789.
        long nanosecs = timestamp.getTime() * 1000000L + (timestamp.getNanos() % 1000000);
        return nanosecs;
    }

    public static java.util.Date toDate(long nanoseconds) {
        return new java.util.Date(nanoseconds / 1000000L);
    }

    public static java.sql.Date toSqlDate(long nanoseconds) {
        return new java.sql.Date(nanoseconds / 1000000L);
    }

    public static Time toSqlTime(long nanoseconds) {
        return new Time(nanoseconds / 1000000L);
    }

    public static Timestamp toSqlTimestamp(long nanoseconds) {
        // Integer division truncates toward zero, so negative inputs need the correction below.
        long seconds = nanoseconds / 1000000000L;
        int fractions = (int) (nanoseconds % 1000000000L);
        if (fractions < 0) {
            // keep the fraction non-negative for values before the epoch
            fractions += 1000000000;
            seconds--;
        }

        Timestamp timestamp = new Timestamp(seconds * 1000L);
        timestamp.setNanos(fractions);
        return timestamp;
    }

    /**
     * Legacy conversion that treats the value as shifted by 6 bits instead of nanoseconds.
     */
    public static java.util.Date toWrongJdoDate(long nanoseconds) {
        // Right shift by 6 divides by 64, not by one million; kept only as the inverse of
        // toWrongJdoNanoseconds.
        return new java.util.Date(nanoseconds >> 6);
    }

    /**
     * Legacy conversion that shifts the milliseconds by 6 bits instead of converting to nanoseconds.
     */
    public static long toWrongJdoNanoseconds(java.util.Date date) {
        // Throws on a null date, unlike toNanoseconds.
        return date.getTime() << 6;
    }

    public static Object[] deepcopy(Object src[]) {
        // Null elements stay null; every other element must be a java.util.Date or the cast fails.
        Object dest[] = new Object[src.length];
        for (int j=0; j < src.length; ++j) {
            if (src[j] != null) {
                dest[j] = ((java.util.Date) src[j]).clone();
            }
        }
        return dest;
    }
}
