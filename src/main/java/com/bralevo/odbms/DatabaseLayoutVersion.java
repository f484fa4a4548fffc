package com.bralevo.odbms;

/**
 * Constants identifying datastore layout versions.
 */
public final class DatabaseLayoutVersion {

    /** Initial (default) layout */
    public static final int VtDBLAYOUT_VERSION_INITIAL = 0;
    /** Place-holder for not-applicable */
    public static final int VtDBLAYOUT_VERSION_NA = 1;
    /** VOD8 layout */
    public static final int VtDBLAYOUT_VERSION_VOD8 = 800;
    /** VOD8 layout with compound index support */
    public static final int VtDBLAYOUT_VERSION_COMPOUND_INDEX = 801;

}
