package com.bralevo.jpa.jpql.parser.antlr;

import java.sql.Time;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Reads the JPQL literals {d 'yyyy-mm-dd'}, {t 'hh:mm:ss'} and {ts 'yyyy-mm-dd hh:mm:ss[.f...]'}
 * in the query's time zone, into the java.sql types that TemporalType parameters are bound as.
 */
public class DateParser {

    private final TimeZone timeZone;

    public DateParser(TimeZone timeZone) {
        this.timeZone = timeZone;
    }

    /**
     * The literal as the lexer matched it, braces included; the lexer has checked its digits.
     */
    public Date parse(String literal) {
        // The kind is the text between '{' and the first quote, trimmed and upper-cased. "{ts
        // '...'}" gives "TS".
        int quote = literal.indexOf('\'');
        String kind = literal.substring(1, quote).trim().toUpperCase();
        String value = literal.substring(quote + 1, literal.lastIndexOf('\''));
        if (kind.equals("D")) {
            return new java.sql.Date(millis("yyyy-MM-dd", value));
        }
        if (kind.equals("T")) {
            return new Time(millis("HH:mm:ss", value));
        }
        // Any kind other than D or T is read as a timestamp. SimpleDateFormat has no field for
        // nanoseconds, so the fraction is cut off here and set afterwards.
        int dot = value.indexOf('.');
        Timestamp timestamp = new Timestamp(millis("yyyy-MM-dd HH:mm:ss", dot < 0 ? value : value.substring(0, dot)));
        if (dot >= 0) {
            // The fraction of a second, in nanoseconds: padded or cut to nine digits.
            timestamp.setNanos(Integer.parseInt((value.substring(dot + 1) + "00000000").substring(0, 9)));
        }
        return timestamp;
    }

    private long millis(String pattern, String value) {
        // A new format is made on each call because SimpleDateFormat is not thread-safe.
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        format.setTimeZone(timeZone);
        try {
            return format.parse(value).getTime();
        } catch (ParseException e) {
            // An unchecked exception is thrown, so parse declares no checked exception.
            throw new IllegalArgumentException("Illegal date literal: " + value, e);
        }
    }
}
