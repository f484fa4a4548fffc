/*
 * Holds fixed build and version details as compile-time constants and exposes them through getters
 * on one shared instance obtained from get(). No value is computed at runtime: each getter returns
 * its constant unchanged, and toString joins a subset of them into a multi-line summary.
 */
package com.bralevo.core.version;

import java.util.Date;

/**
 * Cobra version information.
 */
public class Version {

    /**
     * Returned by getNumber, this string is kept separately and is not assembled from the
     * individual number fields below, so changing one of them does not update it.
     */
    private static final String VISIBLE_NUMBER = "8.0.0";
    private static final String MAJOR_NUMBER = "8";
    private static final String MINOR_NUMBER = "0";
    private static final String MINOR_MAINT = "0";
    private static final String MINOR_RELEASE = "0";
    private static final String SERVICE_NUMBER = "0";
    private static final String PATCH_NUMBER = "0";
    private static final String BUILD_NUMBER = "0";
    private static final String REVISION_NUMBER = "0";
    /**
     * Fixed instant in epoch milliseconds; getBuildDate hands out this same Date object on every
     * call.
     */
    private static final Date BUILD_DATE = new Date(1307431680000L);
    private static final String BUILD_MACHINE = "build-host.example";
    private static final String BUILD_JDK = "Java(TM) 2 Runtime Environment, Standard Edition 1.5.0_22-b03";
    private static final String BUILD_USER = "builduser";
    private static final String BUILD_INFO = "INTERNAL DEVELOPMENT BUILD";
    private static final String COPYRIGHT_FROM_YEAR = "1988";
    private static final String COPYRIGHT_TO_YEAR = "2011";
    /**
     * Created once during class initialization; get() returns this instance rather than building a
     * new one.
     */
    private static Version version = new Version();

    public static Version get() {
        return version;
    }

    public String getMajorNumber() {
        return MAJOR_NUMBER;
    }

    public String getMinorNumber() {
        return MINOR_NUMBER;
    }

    public String getMaintNumber() {
        return MINOR_MAINT;
    }

    public String getReleaseNumber() {
        return MINOR_RELEASE;
    }

    public String getServiceNumber() {
        return SERVICE_NUMBER;
    }

    public String getPatchNumber() {
        return PATCH_NUMBER;
    }

    public String getBuildNumber() {
        return BUILD_NUMBER;
    }

    public String getRevisionNumber() {
        return REVISION_NUMBER;
    }

    public Date getBuildDate() {
        return BUILD_DATE;
    }

    public String getBuildMachine() {
        return BUILD_MACHINE;
    }

    public String getBuildJDK() {
        return BUILD_JDK;
    }

    public String getBuildUser() {
        return BUILD_USER;
    }

    public String getBuildInfo() {
        return BUILD_INFO;
    }

    public String getNumber() {
        return VISIBLE_NUMBER;
    }

    /**
     * Lists number, patch, build, revision, date and machine on separate lines; the date is
     * printed with Date.toString, so its text depends on the JVM default time zone.
     */
    public String toString() {
        return new StringBuilder("Version :").append(
            getNumber()).append("\n Patch: ").append(getPatchNumber()).append(
            "\nBuild: ").append(getBuildNumber()).append("\nRevision: ").append(
            getRevisionNumber()).append("\nDate: ").append(getBuildDate())
            .append("\n Machine: ").append(getBuildMachine()).toString();
    }

    public String getCopyrightFromYear() {
        return COPYRIGHT_FROM_YEAR;
    }

    public String getCopyrightToYear() {
        return COPYRIGHT_TO_YEAR;
    }
}
