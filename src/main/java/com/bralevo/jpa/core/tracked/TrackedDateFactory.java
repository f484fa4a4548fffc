/*
 * Turns a date value, or an array of dates, into tracked date objects bound to the given owner and
 * attribute number. Single values are matched by their exact class, and arrays are converted
 * element by element through the same method.
 */
package com.bralevo.jpa.core.tracked;

import com.bralevo.jpa.core.StateManagerImpl;

import java.lang.reflect.Array;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Date;

/**
 * Factory for "tracked" Date classes. This provides a common point for creation of these objects.
 *
 */
public class TrackedDateFactory {

  public static Object getTrackedDate(StateManagerImpl owner, int absAttrNo, Object value) {
    if (value == null) {
      return null;
    }
    // Already tracked dates also match here, so the result is always a new instance that copies
    // only the time value and takes the new owner.
    if (value.getClass() == Date.class  || value.getClass() == TrackedUtilDate.class) {
      return new TrackedUtilDate(((Date) value).getTime(), owner, absAttrNo);
    } else if (value.getClass() == java.sql.Date.class || value.getClass() == TrackedSqlDate.class) {
      return new TrackedSqlDate(((java.sql.Date) value).getTime(), owner, absAttrNo);
    } else if (value.getClass() == Time.class || value.getClass() == TrackedSqlTime.class) {
      return new TrackedSqlTime(((Time) value).getTime(), owner, absAttrNo);
    } else if (value.getClass() == Timestamp.class || value.getClass() == TrackedSqlTimestamp.class) {
      Timestamp ts = (Timestamp)value;
      // The nanoseconds are passed on separately because getTime holds only milliseconds.
      return new TrackedSqlTimestamp(ts.getTime(), ts.getNanos(), owner, absAttrNo);
    } else if (value.getClass() == Date[].class || value.getClass() == TrackedUtilDate[].class
        || value.getClass() == java.sql.Date[].class || value.getClass() == TrackedSqlDate[].class
        || value.getClass() == Time[].class || value.getClass() == TrackedSqlTime[].class
        || value.getClass() == Timestamp[].class || value.getClass() == TrackedSqlTimestamp[].class) {
      Object[] values = (Object[])value;
      // The copy keeps the source component type, so a Timestamp[] of three gives a Timestamp[] of
      // three tracked timestamps, and null elements stay null.
      Object[] dates = (Object[])Array.newInstance(value.getClass().getComponentType(),values.length);
      for (int i = 0; i < dates.length; i++) {
        dates[i] = getTrackedDate(owner, absAttrNo, values[i]);
      }
      return dates;
    } else {
      throw new RuntimeException("internal error, unexpected type: " + value.getClass().getName());
    }
  }

}
