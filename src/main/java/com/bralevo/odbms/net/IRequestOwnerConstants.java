/*
 * Status values from IRequestOwner.getStatus that FTSRequest checks when it combines result ids
 * and schema versions.
 */
package com.bralevo.odbms.net;

public final class IRequestOwnerConstants {

    public static final int CLOSED = -1;
    public static final int NOT_REP = 0;
    public static final int IN_SYNC = 1;
    public static final int PRIMARY_FAILED = 2;
    public static final int SECONDARY_FAILED = 3;
    
}
