/*
 * Holds the numeric datastore function codes as shorts, the same type as the function argument
 * that RPC's request builders write into the message header and that Response.function reads back;
 * the class has only these constants and no behaviour.
 */
package com.bralevo.odbms.net;

/**
 * The RPC function codes.
 */
final class RPCTypes {

    /**
     * The values are not consecutive and are not declared in numeric order, so a new code must be
     * checked against every constant here for a clash rather than taken as the next number.
     */
    static final short RPC_SSD_CONNECT = 0;

    static final short RPC_CONNECT = 1;

    static final short RPC_DISCON = 2;

    static final short RPC_OBJ_DELETE = 6;

    static final short RPC_TR_COMMIT1 = 9;

    static final short RPC_TR_COMLOG = 11;

    static final short RPC_TR_GETINFO = 14;

    static final short RPC_TR_INFO = 15;

    static final short RPC_TR_PARTCNT = 16;

    static final short RPC_TR_COUNT = 20;

    static final short RPC_UID_NEW = 30;

    static final short RPC_SCH_GETCLS = 31;

    static final short RPC_SCH_INSCLS = 32; // Insert a class

    static final short RPC_SCH_DELCLS = 33; // Delete a class definition

    static final short RPC_SCH_CRTIDX = 34; // Create an index

    static final short RPC_SCH_REMIDX = 35; // Remove an index

    static final short RPC_SCH_CRTSEG = 36; // Create a segment

    static final short RPC_SCH_DCLINST = 38; // Declares an instance of an
                                                         // existing class

    static final short RPC_SCH_DROPINST = 39; // Drops an instance of a
                                                          // class

    static final short RPC_SCH_GETSEG = 40;

    static final short RPC_SCH_SETSEG = 41;

    static final short RPC_MIS_DSKFREE = 67;

    static final short RPC_OBJ_GWRITE = 68;

    static final short RPC_OBJ_RD = 83;

    static final short RPC_OBJ_WRITE = 84;

    static final short RPC_OBJ_LOCK = 85;

    static final short RPC_TR_BEGIN = 86;

    static final short RPC_TR_BEGLOG = 87;

    static final short RPC_TR_COMMIT = 88;

    static final short RPC_TR_DONELOG = 89;

    static final short RPC_TR_ROLLBCK = 90;

    static final short RPC_TR_GETCOORD = 111;
    
    static final short RPC_CSR_FETCH = 134;

    static final short RPC_CSR_DEALLOC = 135;

    static final short RPC_OBJ_GREAD = 138;

    static final short RPC_SCH_QRYEVAL = 139;

    static final short RPC_CSR_ALLOC = 140;

    static final short RPC_QRY_EXECUTE = 174;

    /**
     * Declared out of numeric order: 163 sits between 174 and 183, and 117 and 109 come later
     * still, so declaration order says nothing about value.
     */
    static final short RPC_GET_DBSTATUS = 163; // Get DB Status



    static final short RPC_SET_SESSION_NAME = 183;


    static final short RPC_UT_GENERIC = 117;

    /**
     * RPC_QRY_FETCH (177) and RPC_QRY_CLOSE (178) follow RPC_QRY_EXECUTE (174) in value, though
     * other codes are declared between them.
     */
    static final short RPC_QRY_FETCH = 177;

    static final short RPC_QRY_CLOSE = 178;


    static final short RPC_TR_DONE_RECOVERY = 109;

    static final short RPC_UT_CRASH_TEST = 115;

}
