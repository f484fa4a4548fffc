/*
 * Holds the datastore's numeric error codes as public static final int fields, with no methods and
 * no state beyond these constants. Codes are grouped by name prefix, and each prefix mostly keeps
 * to its own numeric band: VSL_ at 1–149, SL_ at 900–978, SM_ at 1000–2998, NET_ at 3000–3038, OM_
 * and STAT_ at 4000–4363, the OB_, ARC_, RST_, QRY_, CSR_, VSN_, CHK_, SCH_, FS*, CONT_, ACT_ and
 * EV_ groups between 5000 and 6532, UT_ and LIC_ at 7000–7254, and a mixed group at 16000–16046.
 * Every field is a constant variable set from a literal, so javac copies its value into each class
 * that reads it, and a changed number reaches those classes only after they are recompiled. A
 * reported code is matched against these fields by equality or as a switch case label, so two
 * fields used in one switch must not share a value.
 */
package com.bralevo.odbms;

/**
 * Numeric error codes reported by the datastore.
 */
public final class DatastoreErrorCodes {

    /**
     * The first run climbs one by one from 4000 to 4020 with no value skipped. OM_BAD_OPTIONS, at
     * 4018, sits inside this run although it lacks the OM_SE_ prefix, so selecting codes by the
     * name prefix and selecting them by the range 4000–4020 give different sets.
     */
    public static final int OM_SE_NOT_FOUND = 4000;
    public static final int OM_SE_ALREADY_IN = 4001;
    public static final int OM_SE_NAME_EXISTS = 4002;
    public static final int OM_SE_INVAL = 4003;
    public static final int OM_SE_NOT_PARENT = 4004;
    public static final int OM_SE_PARENT = 4005;
    /**
     * ACT_NO_SESSION further down holds 6402, a different value, so a check against
     * OM_SE_NO_SESSION (4006) never matches a code reported as 6402.
     */
    public static final int OM_SE_NO_SESSION = 4006;
    public static final int OM_SE_NO_JOIN = 4007;
    /**
     * Three similarly named codes hold three distinct values: this one is 4008, NET_INVUSRNM is
     * 3011 and INVALID_USERNAME is 16023. A handler must compare against the exact field for the
     * layer that raised the code.
     */
    public static final int OM_SE_INVAL_USERNAME = 4008;
    public static final int OM_SE_INVAL_SESSNAME = 4009;
    public static final int OM_SE_NOT_IN_THREAD = 4010;
    public static final int OM_SE_IN_THREAD = 4011;
    public static final int OM_SE_NOT_IN_SESSION = 4012;
    public static final int OM_SE_NOT_IN_TABLE = 4013;
    public static final int OM_SE_INVALID_PID = 4014;
    public static final int OM_SE_NOT_THREAD_SAFE = 4015;
    public static final int OM_SE_SHARE_UNSUPPORTED = 4016;
    /**
     * NET_THREADS_REQUIRED is also declared, with the value 3037, so the two thread-requirement
     * codes cannot be caught by a single equality test.
     */
    public static final int OM_SE_THREADS_REQUIRED = 4017;
    public static final int OM_BAD_OPTIONS = 4018;
    public static final int OM_SE_SESSION_IN_USE = 4019;
    public static final int OM_SE_FE_LOCKFILE_ERR = 4020;
    /**
     * No constant in this class holds 4022 or 4023, so the OM_TR_ codes split into 4021 and then
     * an unbroken run from 4024 to 4037. A new code placed in that gap collides with nothing
     * declared here.
     */
    public static final int OM_TR_NOT_EXISTS = 4021;
    /**
     * SM_TR_EXISTS carries the same suffix but the value 2921. The OM_TR_ and SM_TR_ groups never
     * share a number, so a code must be tested against each field separately.
     */
    public static final int OM_TR_EXISTS = 4024;
    public static final int OM_TR_INVAL_ACTION = 4025;
    public static final int OM_TR_NO_LOGGING = 4026;
    public static final int OM_TR_IS_ABORTABLE = 4027;
    public static final int OM_TR_JOIN_IMPLICIT = 4028;
    public static final int OM_TR_BEGIN_IMPLICIT = 4029;
    public static final int OM_TR_IMPLICIT = 4030;
    public static final int OM_TR_PARENT_PROC = 4031;
    /**
     * INVALID_TXNAME, declared below, holds 16025, and this field holds 4032. The longer-name case
     * has its own code, 4033, in the next field.
     */
    public static final int OM_TR_INVAL_TRNAME = 4032;
    public static final int OM_TR_INVAL_LONG_TRNAME = 4033;
    public static final int OM_TR_BEGIN_FAIL = 4034;
    public static final int OM_TR_DBDOWN = 4035;
    public static final int OM_TR_INVALID_TS = 4036;
    public static final int OM_TR_INVALID_XID = 4037;
    /**
     * The values jump here from 4037 to 4081. The codes between them, 4041–4064, are declared
     * further down, so the source order of this block does not follow the values. The OM_DB_ codes
     * themselves run from 4081 to 4090 without a gap.
     */
    public static final int OM_DB_NOT_FOUND = 4081;
    public static final int OM_DB_NOT_STARTED = 4082;
    public static final int OM_DB_NAME_INVALID = 4083;
    public static final int OM_DB_TOO_MANY_CONN = 4084;
    public static final int OM_DB_CANT_DISCONN_PRIM = 4085;
    public static final int OM_DB_PERSONAL = 4086;
    public static final int OM_DB_DISCONN_DIRTY = 4087;
    public static final int OM_DB_LIST_DB_NOT_FOUND = 4088;
    public static final int OM_DB_LIST_NOT_FOUND = 4089;
    public static final int OM_DB_LIST_EXISTS = 4090;
    /**
     * The OM_LO_ codes range over 4101–4116. No field here holds 4105, 4106 or 4111.
     * OM_LO_FE_INVAL, at 4108, is declared on its own after the OM_LK_ block rather than among
     * these fields.
     */
    public static final int OM_LO_FE_IN_USE = 4101;
    public static final int OM_LO_FE_INVAL_OBJECT = 4102;
    public static final int OM_LO_FE_NO_LONG_TR = 4103;
    public static final int OM_LO_FE_NO_PRIMARY = 4104;
    /**
     * Three "would block" codes carry different values: 4107 here, SM_LOCK_WOULDBLOCK at 2901 and
     * SL_MSG_WOULDBLOCK at 931. A retry loop keyed on one of them does not react to the other two.
     */
    public static final int OM_LO_BE_WOULDBLOCK = 4107;
    public static final int OM_LO_BE_LOCK_BROKEN = 4109;
    public static final int OM_LO_BE_NO_UPGRADE = 4110;
    public static final int OM_LO_BE_NOTFOUND = 4112;
    public static final int OM_LO_RESERVED = 4113;
    public static final int OM_LO_BE_INVAL = 4114;
    public static final int OM_LO_BE_INCOMPAT = 4115;
    public static final int OM_LO_PLOCK_NOTFOUND = 4116;
    /**
     * These four codes, 4061–4064, are declared after the 4101-range codes even though their
     * values are lower. SM_SHM_NOT_READY, further down, holds 2961 rather than this field's 4061.
     */
    public static final int OM_SHM_NOT_READY = 4061;
    public static final int OM_ODA_STACK_SIZE = 4062;
    public static final int OM_INVALID_OID_TABLE = 4063;
    public static final int OM_INVALID_CLASS_TABLE = 4064;
    /**
     * OM_PS_ holds 4041–4044 without a gap. SM_PS_NOT_FOUND, at 2981, is a separate code that a
     * test for 4041 never matches.
     */
    public static final int OM_PS_NOT_FOUND = 4041;
    public static final int OM_PS_NARGS = 4042;
    public static final int OM_PS_WAITING = 4043;
    public static final int OM_PS_NO_ROOT = 4044;
    /**
     * The OM_PROF_ codes run from 4121 to 4125, and OM_INTERNAL_ERROR continues the same run at
     * 4126. The class has several other internal-error codes with unrelated values: SM_E_INTERNAL
     * is 1001, NET_INTERNAL 3025, UT_ER_INTERNAL 7070 and INTERNAL_ERR 16031.
     */
    public static final int OM_PROF_DONE = 4121;
    public static final int OM_PROF_SYNTAX = 4122;
    public static final int OM_PROF_NEGATIVE = 4123;
    public static final int OM_PROF_FILE = 4124;
    public static final int OM_PROF_EOF = 4125;
    public static final int OM_INTERNAL_ERROR = 4126;
    /**
     * No field holds 4162, so the heap code at 4161 is followed directly by the OM_COD_ run at
     * 4163–4165. UT_ER_HEAP_NOMEM is the separate value 7056.
     */
    public static final int OM_HEAP_NOMEM = 4161;
    public static final int OM_COD_PAGE_INFO = 4163;
    public static final int OM_COD_ALIGNMENT = 4164;
    public static final int OM_COD_ALREADY_FREE = 4165;
    /**
     * The OM_CM_ codes form eight consecutive values from 4280 to 4287. They are declared before
     * the lower STAT_ and OM_SERIAL_ values, so this block is not in numeric order.
     */
    public static final int OM_CM_WRONG_MODE = 4280;
    public static final int OM_CM_INCOMPATIBLE = 4281;
    public static final int OM_CM_ISSMART = 4282;
    public static final int OM_CM_ISNOTSMART = 4283;
    public static final int OM_CM_HAS_MEMBERS = 4284;
    public static final int OM_CM_HAS_SMART = 4285;
    public static final int OM_CM_INVALID_MIGRATE = 4286;
    public static final int OM_CM_NO_SMART_CLASS = 4287;
    /**
     * The STAT_ codes take ten consecutive values, 4260–4269. Despite their different prefix they
     * lie inside the 4000–4363 band used by the OM_ codes, so a range test over that band includes
     * them.
     */
    public static final int STAT_AUTOCOLLECT_OPEN = 4260;
    public static final int STAT_AUTOCOLLECT_NOT_STARTED = 4261;
    public static final int STAT_AUTOCOLLECT_ALREADY_STARTED = 4262;
    public static final int STAT_ERRORTABLE_NO_MATCH = 4263;
    public static final int STAT_BAD_TIME_ENV = 4264;
    public static final int STAT_BAD_STATS_ENV = 4265;
    public static final int STAT_BAD_FUNCS_ENV = 4266;
    public static final int STAT_FILE_WRITE = 4267;
    public static final int STAT_INVALID_STATISTIC = 4268;
    public static final int STAT_MISSING_STATISTIC = 4269;
    /**
     * From 4230 to 4242 the values run without a gap, but the names mix several prefixes:
     * OM_SERIAL_ at 4230–4231, OM_REPLICA_ at 4232–4238 and 4240, and single fields at 4239, 4241
     * and 4242. Grouping by prefix therefore splits this numeric run.
     */
    public static final int OM_SERIAL_NEG_ADD = 4230;
    public static final int OM_SERIAL_OVERFLOW = 4231;
    public static final int OM_REPLICA_MISMATCH = 4232;
    public static final int OM_REPLICA_DOUBLE_FAIL = 4233;
    public static final int OM_REPLICA_WRONG_LIST = 4234;
    public static final int OM_REPLICA_NET_PARTITION = 4235;
    public static final int OM_REPLICA_SYN_FAIL = 4236;
    public static final int OM_REPLICA_SYN_DONE = 4237;
    public static final int OM_REPLICA_REC_FAIL = 4238;
    public static final int OM_FE_DELETE_VERSIONED_OBJS = 4239;
    public static final int OM_REPLICA_UNSUPPORTED = 4240;
    public static final int OM_SYMT_TABLE_NOT_FOUND = 4241;
    public static final int OM_REP_ACTICE_XA_XACT = 4242;

    /**
     * The OM_LK_ codes hold six consecutive values, 4201–4206. They sit numerically between the
     * OM_COD_ run ending at 4165 and the 4230 run, though they are declared after both.
     */
    public static final int OM_LK_MODELEXISTS = 4201;
    public static final int OM_LK_MODELSIZE = 4202;
    public static final int OM_LK_MODELTABLESIZE = 4203;
    public static final int OM_LK_NOTALLOWED = 4204;
    public static final int OM_LK_MODELNOTFOUND = 4205;
    public static final int OM_LK_MODELNOTUNIQUE = 4206;

    /**
     * The value 4108 fills the slot between OM_LO_BE_WOULDBLOCK (4107) and OM_LO_BE_LOCK_BROKEN
     * (4109). Because it is declared apart from the other OM_LO_ fields, reading that block alone
     * does not show this value.
     */
    public static final int OM_LO_FE_INVAL = 4108;

    /**
     * The OM_PSR_ codes take 23 consecutive values from 4341 to 4363, the highest values in the
     * OM_ band. OM_PSR_NOMEM (4341) is one of several memory codes with distinct numbers,
     * alongside VSL_MEM_NOMEM 53, SL_MEM_NOMEM 903, SM_E_NOMEM 1100 and SCH_NOMEM 6009.
     */
    public static final int OM_PSR_NOMEM = 4341;
    public static final int OM_PSR_NULLQUERY = 4342;
    public static final int OM_PSR_SYNTAX_ERROR = 4343;
    public static final int OM_PSR_MIXED_TYPE = 4344;
    public static final int OM_PSR_TYPE_OVERFLOW = 4345;
    public static final int OM_PSR_SET_PREDICATE_NOT_SUPPORTED = 4346;
    public static final int OM_PSR_ATTR_NOT_FOUND_IN_DOMAIN = 4347;
    public static final int OM_PSR_DOMAIN_NOT_FOUND = 4348;
    public static final int OM_PSR_NOT_AGG_TO_SCALAR = 4349;
    public static final int OM_PSR_NOT_AGG_OF_CHAR = 4350;
    public static final int OM_PSR_UNSUPPORTED_DBTYPE = 4351;
    public static final int OM_PSR_OBJCLASS_NOT_FOUND = 4352;
    public static final int OM_PSR_ATTRCLASS_NOT_FOUND = 4353;
    public static final int OM_PSR_CLASS_NOT_FOUND = 4354;
    public static final int OM_PSR_TYPE_MISMATCH = 4355;
    public static final int OM_PSR_FIND_ATTR_FAIL = 4356;
    public static final int OM_PSR_ATTR_NOT_FOUND = 4357;
    public static final int OM_PSR_NO_VALUE_INSERT = 4358;
    public static final int OM_PSR_NULL_RESULT = 4359;
    public static final int OM_PSR_ATTRS_OUTBOUND = 4360;
    public static final int OM_PSR_PATHATTRS_OUTBOUND = 4361;
    public static final int OM_PSR_BCD_NOT_SUPPORT = 4362;
    public static final int OM_PSR_PARAMETER_TWICE = 4363;
    /**
     * DB is already suspended.
     */
    public static final int UT_DB_ALREADY_SUSPENDED = 7254;
    /**
     * DB is in the wrong state.
     */
    public static final int UT_DB_WRONG_STATE = 7253;
    /**
     * DB is not empty.
     */
    public static final int UT_DB_NOT_EMPTY = 7252;
    /**
     * Partition already exists.
     */
    public static final int UT_ER_PTN_EXIST = 7249;
    /**
     * Invalid sequence in backup or recovery.
     */
    public static final int UT_ER_INVALID_SEQNO = 7248;
    /**
     * The Logger is running; the database can not be used to push data into.
     */
    public static final int UT_ER_TERM_LOGGER = 7246;
    /**
     * OSC DBA privileges required
     */
    public static final int UT_DBA_PRIVILEGE = 7245;
    /**
     * Utility can't connect with the personal database
     */
    public static final int UT_CANT_CONNECT_PDB = 7244;
    /**
     * Invalid sequence in ReplicaFailOver.
     */
    public static final int UT_ER_RF_INVALIDREC = 7243;
    /**
     * ReplicaFailOver handle for sequence number too large.
     */
    public static final int UT_ER_RFREC_TOO_LARGE = 7242;
    /**
     * Archiving is still pending.
     */
    public static final int UT_ER_ARCHIVING_PENDING = 7240;
    /**
     * Archiving is off.
     */
    public static final int UT_ER_ARCHIVING_OFF = 7236;
    /**
     * ReplicaFailOver already on.
     */
    public static final int UT_ER_ALREADYON = 7233;
    /**
     * Badly encoded DBID string.
     */
    public static final int UT_ER_WRONGID = 7239;
    /**
     * ReplicaFailOver recovery needs to be executed first.
     */
    public static final int UT_ER_RECOVERY_OFF = 7241;
    /**
     * Some or all of the incremental backup files are missing.
     */
    public static final int UT_ER_BACKUP_NOCONFIRM = 7238;
    /**
     * The upper UT_ codes above are not in strict value order. After 7240 comes 7236, then 7233,
     * then 7239 and 7241, and this field holds 7237. Three more values in the same band, 7247,
     * 7250 and 7251, are declared in the sorted list further down. Together these fields take
     * every value from 7220 to 7254, so a new code in this band needs a number above 7254.
     */
    public static final int UT_ER_BACKUP_OFF = 7237;
    /**
     * Invalid argument
     */
    public static final int UT_ER_INVALIDARG = 7235;

    /**
     * UT_ER_DBID_EXISTS (7120) and UT_ER_OSC_DBID_EXISTS (7076) are declared further down with
     * different values. With the fields around it, this code helps fill 7230–7234. UT_ER_ALREADYON
     * (7233) is declared well above UT_ER_ALREADYOFF (7234), although their values are adjacent.
     */
    public static final int UT_ER_DBID_IN_USE = 7230;
    /**
     * Superuser required
     */
    public static final int UT_ER_NOT_SUPER_USER = 7231;
    /**
     * Can not open database replication file
     */
    public static final int UT_OPEN_REPLICA_FILE_FAIL = 7232;
    /**
     * ReplicaFailOver Already off.
     */
    public static final int UT_ER_ALREADYOFF = 7234;
    /**
     * VG group required
     */
    public static final int UT_GROUP_REQUIRED = 7228;
    /**
     * Transaction log required
     */
    public static final int UT_LOGGING_REQUIRED = 7227;
    /**
     * Objects not the same in NoLog Databases
     */
    public static final int UT_OBJECT_VALUES_DIFFERENT = 7226;
    /**
     * Object integrity lost in NoLog Databases
     */
    public static final int UT_OBJECT_NOT_IN_DB2 = 7225;
    /**
     * Object integrity lost in NoLog Databases
     */
    public static final int UT_OBJECT_NOT_IN_DB1 = 7224;
    /**
     * Outstanding Orphaned objects could not be moved.
     */
    public static final int UT_FAILED_TO_MOVE_ALL_OBJECTS = 7123;
    /**
     * Objects could not be Cloned.
     */
    public static final int UT_FAILED_TO_CLONE_OBJECTS = 7223;
    /**
     * With the fields declared around it, each value from 7220 to 7229 is held by exactly one UT_
     * constant. UT_FAILED_TO_MOVE_ALL_OBJECTS, declared in this stretch, holds 7123 instead. That
     * places it numerically beside TARGET_DB_NOT_CREATED at 7122 and UT_NO_REPLICA_MOVE at 7124,
     * not beside the 722x codes around it in the source.
     */
    public static final int UT_USE_REMOVEREPLICA = 7229;
    /**
     * The replica-related UT_ codes are not contiguous: 7124, 7220–7222, 7229, 7232 and 7247 all
     * carry replica in their names. A range check cannot stand in for naming each one.
     */
    public static final int UT_MULTIPLE_REPLICA_INFOS = 7222;
    public static final int UT_NO_REPLICA_ENTRY = 7220;
    /**
     * Attempt to cloneToNoLog an already replica'ed DB
     */
    public static final int UT_IS_ALREADY_A_REPLICA_DB = 7221;
    /**
     * Indicates that the target database has not been created.
     */
    public static final int TARGET_DB_NOT_CREATED = 7122;
    /**
     * A newer level 2 backup exists.
     */
    public static final int UT_W_NEWER_LEVEL_2 = 7203;
    /**
     * Indicates that the Mounted Database has been modified since last update
     */
    public static final int UT_W_DB_MODIFIED = 7204;
    /**
     * Found the end of backup file
     */
    public static final int UT_W_END_OF_BACKUP = 7205;
    /**
     * The values 7200 and 7203–7208 are taken, and no field holds 7201 or 7202. The UT_W_ marker
     * stops at 7205, while 7206–7208 continue the same numeric run without it. So the marker and
     * the value range pick different sets.
     */
    public static final int UT_DB_NOT_IN_DBID = 7206;
    /**
     * This code, at 7207, sits between UT_DB_NOT_IN_DBID at 7206 and UT_API_UNSUPPORTED at 7208 in
     * the run that begins at 7203.
     */
    public static final int UT_ABNORMAL_EXIT = 7207;
    /**
     * Transaction Files needed to run the API are not installed.
     */
    public static final int UT_API_UNSUPPORTED = 7208;
    /**
     * The database is not the most recent one.
     */
    public static final int UT_W_NOT_LATEST = 7200;

    /**
     * Around this value the taken numbers are 7119–7124, 7126 and 7127. UT_VBACKUP_INCOMPLETE
     * holds 7127 further down, and no field holds 7125.
     */
    public static final int UT_VMOVEDB_INVALID_TARGET = 7126;
    /**
     * This value, 7124, lies one above UT_FAILED_TO_MOVE_ALL_OBJECTS (7123), which is declared far
     * away among the 722x codes.
     */
    public static final int UT_NO_REPLICA_MOVE = 7124;

    /**
     * The driver has timed out trying to get a network connection.
     */
    public static final int UT_SS_CONNECTION_TIMEOUT = 7085;
    /**
     * An attempt to access a non-local database containing transaction files
     * was attempted. This is not allowed.
     */
    public static final int UT_SS_UNAUTHORIZED_ACCESS = 7083;

    /**
     * The LIC_ERR_ codes take seven consecutive values, 7180–7186. They fall inside the 7000s
     * band, between the last 71xx UT_ code (7127) and UT_W_NOT_LATEST (7200), so a test for "any
     * value 7000–7254" cannot tell them apart from UT_ codes.
     */
    public static final int LIC_ERR_ARGS = 7180;
    public static final int LIC_ERR_NODE = 7181;
    public static final int LIC_ERR_DATE = 7182;
    public static final int LIC_ERR_ENVVARIABLE = 7183;
    public static final int LIC_ERR_FILENOTFOUND = 7184;
    public static final int LIC_ERR_FILESYNTAX = 7185;
    public static final int LIC_ERR_TEXTIGNORE = 7186;

    /**
     * The SL_ fields in this block hold values from 911 to 976 in no particular order. SL_MEM_
     * (900–903) and SL_MESSAGE_ (977–978) extend the same band further down. All SL_ values stay
     * below 1000, the lowest SM_ value, and above 149, the highest VSL_ value, so the three bands
     * never overlap.
     */
    public static final int SL_CANT_CREATE_KEY = 963;
    public static final int SL_CRASH_NOTALLOWED = 976;
    public static final int SL_DB_PANIC_MESSAGE = 972;
    public static final int SL_PANIC_MESSAGE = 971;
    public static final int SL_AREA_ALREADY_FREE = 969;
    public static final int SL_BAD_PAGE_STATUS = 970;
    public static final int SL_CANT_GET_LATCH_TWICE = 973;
    public static final int SL_INVALID_HEAP_ADDRESS = 968;
    public static final int SL_CANT_ALLOC_PAGE = 967;
    public static final int SL_CANT_GET_LATCH = 966;
    public static final int SL_CANT_RELEASE_LATCH = 965;
    /**
     * The value 956 sits between SL_CANT_ATTACH_CONTIGUOUS (955) and SL_CANT_ATTACH_RIGHT (957),
     * which are declared after it. The SL_ values 950–958 are all taken by the fields of this
     * block.
     */
    public static final int SL_HEAP_SHOULD_EXTEND = 956;
    public static final int SL_ATTACH_EXTEND_SEG = 964;
    public static final int SL_WRONG_SDA_VERSION  = 961;
    public static final int SL_WRONG_ODA_VERSION = 962;
    public static final int SL_BAD_SHARED_MAGIC = 960;
    public static final int SL_CANT_ATTACH_RIGHT = 957;
    public static final int SL_SEGMENT_TABLE_FULL = 958;
    public static final int SL_CANT_ATTACH_CONTIGUOUS = 955;
    public static final int SL_CANT_CREATE_LOCAL = 950;
    public static final int SL_PATH_NOHOME = 941;
    public static final int SL_DBNAME_TOOLONG = 942;
    public static final int SL_USERNAME_TOOLONG = 943;
    public static final int SL_NODENAME_TOOLONG = 944;
    /**
     * SL_MSG_ALONE (932) and SL_MSG_WOULDBLOCK (931) are adjacent values declared in reverse
     * order.
     */
    public static final int SL_MSG_ALONE = 932;
    public static final int SL_MSG_WOULDBLOCK = 931;
    public static final int SL_CANT_CREATE_SHARED = 951;
    public static final int SL_CANT_EXTEND_LOCAL = 952;
    public static final int SL_CANT_EXTEND_SHARED = 953;
    /**
     * In the 911–915 run, 911, 912, 914 and 915 are taken and no field holds 913. SL_BAD_BUFFER,
     * at 915, is declared after a blank line below.
     */
    public static final int SL_BAD_VSTR = 914;
    public static final int SL_BUFFER_READ = 974;
    public static final int SL_VERSION_MISMATCH = 975;

    public static final int SL_BAD_BUFFER = 915;
    public static final int SL_BAD_ITEM = 912;
    public static final int SL_BAD_LIST = 911;
    /**
     * The OB_ codes lie in 5000–5028. No field holds 5007. OB_ANON_NOT_IN_CONT (5010) and
     * OB_BADLOCK (5000) are declared at the end, so the field order here is not numeric.
     */
    public static final int OB_WLOCK = 5001;
    public static final int OB_NULL = 5002;
    public static final int OB_NOPIN = 5003;
    public static final int OB_RESIDENT = 5004;
    public static final int OB_WRONG_DB = 5005;
    /**
     * SM_E_NO_SUCH_OBJECT holds 1030, a value distinct from this field's 5006, so the
     * storage-level and object-level "no such object" codes must be tested separately.
     */
    public static final int OB_NO_SUCH_OBJECT = 5006;
    public static final int OB_CANT_DEL_CHKOUT_OBJ = 5008;
    public static final int OB_COMP_OBJ = 5009;
    public static final int OB_NULL_LOID_PTR = 5011;
    public static final int OB_INVALID_ANON = 5012;
    public static final int OB_NULL_CLS_OBJ = 5013;
    public static final int OB_NOT_ARCHIVED = 5014;
    public static final int OB_INVALID_OBJ_TYPE = 5015;
    public static final int OB_NO_REGION_NUMBERS = 5016;
    public static final int OB_ROOT_PIN_REGION = 5017;
    public static final int OB_BAD_PRINTABLE_LOID = 5018;
    /**
     * The maximum-counter code is declared before the zero-counter code, although its value (5020)
     * is one higher than OB_LOCK_COUNTER_ZERO (5019).
     */
    public static final int OB_LOCK_COUNTER_MAXIMUM = 5020;
    public static final int OB_LOCK_COUNTER_ZERO = 5019;
    public static final int OB_NULL_OBJECTS = 5021;
    public static final int OB_OBJ_NOT_REGULAR = 5022;
    public static final int OB_NO_LOCK_TO_DOWNGRADE = 5023;
    public static final int OB_DOWNGRADE_TO_NOLOCK_ONLY = 5024;
    public static final int OB_CANT_DEL_SCHEMA_OBJ = 5025;
    public static final int OB_NEWOBJ = 5026;
    public static final int OB_ANON_NOT_IN_CONT = 5010;
    public static final int OB_SINGLE_GRW_MRSW = 5027;
    public static final int OB_OBJS_FROM_DIFF_DBS = 5028;
    /**
     * At 5000, OB_BADLOCK is the lowest OB_ value, even though it is the last OB_ field declared.
     */
    public static final int OB_BADLOCK = 5000;

    /**
     * From here to the end, fields are arranged by name rather than by value, so a field's
     * neighbours in the source are mostly not its numeric neighbours. ACTIVE_TX sorts among the
     * ACT_ names but belongs to the 16000 band, one above INACTIVE_TX at 16012.
     */
    public static final int ACTIVE_TX = 16013;
    /**
     * Every other ACT_ code lies between 6401 and 6414, and each value in that span is taken once.
     * The codes are literals, not ACT_BASE plus an offset. For example, ACT_WRONG_MODE stays 6401
     * even if ACT_BASE is changed, so editing a base value moves no other field.
     */
    public static final int ACT_BASE = 6400;
    public static final int ACT_NESTED_PROC_ERR = 6411;
    public static final int ACT_NOT_FOUND = 6409;
    public static final int ACT_NOT_IMPLEMENTED = 6408;
    public static final int ACT_NO_ACTIVITY = 6404;
    public static final int ACT_NO_MEM = 6405;
    public static final int ACT_NO_NESTED_PROC = 6410;
    public static final int ACT_NO_PROCESS = 6403;
    public static final int ACT_NO_SESSION = 6402;
    public static final int ACT_NULL_TRID = 6414;
    public static final int ACT_OUTSTANDING_ACT = 6407;
    public static final int ACT_PROCROOT_ACT = 6406;
    public static final int ACT_ROOT_ACT_EXISTS = 6413;
    public static final int ACT_SHOULD_ROLLBACK = 6412;
    public static final int ACT_WRONG_MODE = 6401;
    /**
     * ARCHIVED_OBJ (5224) and OP_NOT_ALLOWED_ON_ARCDB (5225) share the archive band with the ARC_
     * and RST_ codes. Together they take every value from 5202 to 5227. ARC_ holds 5202–5216 and
     * 5227, and RST_ holds 5217–5223 and 5226.
     */
    public static final int ARCHIVED_OBJ = 5224;
    public static final int ARC_ARCNAME_TOOLONG = 5202;
    public static final int ARC_BAD_ARCNAME = 5206;
    /**
     * ARC_BASE (5200) is lower than every ARC_ code. The first ARC_ value is 5202, not 5201, and
     * no field in the class holds 5201.
     */
    public static final int ARC_BASE = 5200;
    public static final int ARC_CHKOUT_OBJ = 5210;
    public static final int ARC_CLSOBJ = 5213;
    public static final int ARC_CLS_NOT_IN_DB = 5214;
    public static final int ARC_INCOMPAT_SCHEMA = 5215;
    public static final int ARC_INCOMPLETE = 5208;
    public static final int ARC_MORE_THAN_ONE_PDB = 5227;
    public static final int ARC_NO_DBA = 5216;
    public static final int ARC_NO_VALID_OBJS = 5207;
    public static final int ARC_NULL_ARCNAME = 5203;
    public static final int ARC_NULL_OBJECTS = 5205;
    public static final int ARC_OBJ_NOT_REGULAR = 5211;
    public static final int ARC_SAME_DBS = 5204;
    public static final int ARC_SYSOBJ = 5209;
    public static final int ARC_VSNOBJ = 5212;
    /**
     * BIND_PARAM_MISCNT (16008) belongs to the 16000 band, which is shared by many unrelated
     * prefixes spread through this sorted list.
     */
    public static final int BIND_PARAM_MISCNT = 16008;
    public static final int CHK_BAD_DBNAME = 5803;
    public static final int CHK_BAD_PLOCK_MODE = 5812;
    /**
     * The CHK_ codes lie at 5801–5818, above CHK_BASE (5800). No field holds 5804 or 5805, so the
     * run breaks after CHK_BAD_DBNAME (5803) and resumes at CHK_INTO_WRONG_DB (5806).
     */
    public static final int CHK_BASE = 5800;
    public static final int CHK_CANT_CHECKOUT_VSN_FROM_PDB = 5818;
    public static final int CHK_CANT_CHECK_COMPOBJ = 5815;
    public static final int CHK_CANT_CHECK_SYSOBJ = 5814;
    public static final int CHK_CANT_CHKIN_GLOBOBJ = 5810;
    public static final int CHK_CANT_CHK_FROM_PDB = 5809;
    public static final int CHK_CANT_CHK_INTO_PDB = 5808;
    public static final int CHK_CANT_CHK_SAME_DB = 5811;
    public static final int CHK_CLS_IN_RW = 5801;
    public static final int CHK_FROM_WRONG_DB = 5807;
    public static final int CHK_INTO_WRONG_DB = 5806;
    public static final int CHK_NO_PERSONAL_DB = 5816;
    public static final int CHK_NULLDB_FOR_NEWOBJ = 5817;
    public static final int CHK_NULL_CLSNAME = 5813;
    public static final int CHK_NULL_DBNAME = 5802;
    public static final int CONNECT_CLOSE = 16002;
    public static final int CONN_DB_FAIL = 16014;
    /**
     * The CONT_ codes run from 6302 to 6333. No field holds 6301 or 6321, so the first CONT_ code
     * is two above CONT_BASE.
     */
    public static final int CONT_BASE = 6300;
    public static final int CONT_BE_NO_OBJ_TO_DELETE = 6309;
    public static final int CONT_CANNOT_EMBED_CONTAINERS = 6312;
    public static final int CONT_CANNOT_INSERT_AT = 6308;
    public static final int CONT_CANNOT_REF_OWN_CONTAINER = 6319;
    public static final int CONT_CANT_CREATE_SYSOBJ = 6305;
    public static final int CONT_MEM_NO_MEM = 6310;
    public static final int CONT_MEM_NULL_DB = 6322;
    public static final int CONT_MEM_ROOT_IS_PINNED = 6333;
    public static final int CONT_MOVE_PLOCK_OBJ = 6332;
    public static final int CONT_MOVE_VERSIONED_OBJ = 6331;
    public static final int CONT_NOT_ANON_OBJ = 6307;
    public static final int CONT_NULL_CLS_OBJECT = 6304;
    public static final int CONT_NULL_DBNAME = 6302;
    public static final int CONT_NULL_OBJECT = 6306;
    public static final int CONT_NULL_PARAM = 6328;
    public static final int CONT_OBJ_INVALID_OBJ = 6311;
    public static final int CONT_OBJ_NOT_CONTAINER = 6303;
    public static final int CONT_OBJ_SCH_OBJ = 6330;
    public static final int CONT_READ_NO_MEM = 6313;
    public static final int CONT_ROOT_BAD_TYPE = 6315;
    public static final int CONT_ROOT_NO_MEM = 6314;
    public static final int CONT_SCH_NOT_ANON_OBJ = 6317;
    public static final int CONT_SCH_NULL_ANON = 6324;
    public static final int CONT_SCH_OBJ_NOT_PINNED = 6316;
    public static final int CONT_SE_TOO_MANY_CONTAINERS = 6329;
    public static final int CONT_VAR_NO_MEM = 6318;
    public static final int CONT_VAR_REF_DEL_OBJ = 6325;
    public static final int CONT_VAR_REF_TO_ANON = 6323;
    public static final int CONT_WRITE_BAD_TYPE = 6327;
    public static final int CONT_WRITE_NO_DISK_SPACE = 6320;
    public static final int CONT_WRITE_REF_DEL_OBJ = 6326;
    public static final int CSR_BAD_FLAGS = 5502;
    public static final int CSR_BAD_OPTIONS = 5505;
    /**
     * The CSR_ group is compact: CSR_BASE at 5500 and five codes at 5501–5505, with no value
     * skipped.
     */
    public static final int CSR_BASE = 5500;
    public static final int CSR_NOEXIST = 5501;
    public static final int CSR_POS_UNDEF = 5503;
    public static final int CSR_RELS_CURSOR = 5504;
    public static final int DISCONN_DB_FAIL = 16015;
    public static final int EV_AUX_INFO_MISMATCH = 6505;
    public static final int EV_BAD_BUFFER_PTR = 6504;
    public static final int EV_BAD_DEF_FLAGS = 6520;
    public static final int EV_BAD_EVENT_PAIR = 6519;
    public static final int EV_BAD_EVENT_TYPE = 6521;
    public static final int EV_BAD_FLAGS = 6523;
    public static final int EV_BAD_HANDLE = 6515;
    public static final int EV_BAD_IPC_ID = 6510;
    public static final int EV_BAD_OPTION = 6522;
    public static final int EV_BAD_USER_DATA = 6501;
    /**
     * The EV_ codes take every value from 6501 to 6532, 32 fields in all, with EV_BASE at 6500. A
     * new EV_ code therefore needs 6533 or higher to avoid a clash.
     */
    public static final int EV_BASE = 6500;
    public static final int EV_BUFFER_TOO_SMALL = 6503;
    public static final int EV_CANT_START_DD = 6511;
    public static final int EV_DAEMON_NOT_RUN = 6524;
    public static final int EV_EVENT_LOST = 6512;
    public static final int EV_INVALID_KEY = 6507;
    public static final int EV_INVALID_REG_ID = 6517;
    public static final int EV_IPC_NOT_EXIST = 6508;
    public static final int EV_IPC_REMOVED = 6509;
    public static final int EV_IPC_VIOLATED = 6527;
    public static final int EV_NOT_ACTIVATED = 6516;
    public static final int EV_NOT_INITIALIZED = 6531;
    public static final int EV_NOT_REG_OWNER = 6518;
    public static final int EV_NO_MSG = 6528;
    public static final int EV_NO_REG = 6529;
    public static final int EV_NULL_EVENT = 6525;
    public static final int EV_NULL_OID = 6502;
    public static final int EV_OBJ_NOT_EXIST = 6526;
    public static final int EV_OP_NOT_ALLOWED = 6513;
    public static final int EV_PROCESS_INIT = 6514;
    public static final int EV_PTR_CAN_NOT_NULL = 6532;
    public static final int EV_STILL_ACTIVATED = 6530;
    public static final int EV_WRONG_EVENT_ORDER = 6506;
    public static final int FSD_BAD_ATTROBJ = 6203;
    public static final int FSD_CANT_DUMP_LOGGED = 6207;
    public static final int FSD_CANT_DUMP_REMOTEOBJ = 6205;
    public static final int FSL_BAD_ATTROBJ = 6204;
    public static final int FSL_CANT_LOAD_REMOTEOBJ = 6206;
    public static final int FSL_OBJ_NOT_FOUND = 6208;
    public static final int FSL_TOO_MANY_DBIDS = 6209;
    /**
     * The FSD_ codes take the odd values 6203, 6205 and 6207, and the FSL_ codes take 6204, 6206,
     * 6208 and 6209, so the two prefixes interleave above FS_BASE (6200). No field holds 6201 or
     * 6202.
     */
    public static final int FS_BASE = 6200;
    /**
     * The 16000 band holds 16000 and 16002–16026, plus the INTERNAL_ run at 16031–16046. No field
     * holds 16001 or 16027–16030. Its members are scattered through this name-ordered list under
     * many prefixes.
     */
    public static final int GROUP_OP_FAILED = 16004;
    public static final int INACTIVE_TX = 16012;
    public static final int INTERNAL_BAD_CONSTANT_TAG = 16042;
    public static final int INTERNAL_BAD_DESC_ERR = 16043;
    public static final int INTERNAL_BAD_OPCODE = 16044;
    public static final int INTERNAL_BAD_PUSH_CONSTANT_ARGUMENT = 16046;
    public static final int INTERNAL_CLS_FORMAT_ERR = 16041;
    public static final int INTERNAL_ENCODE_ERR = 16035;
    /**
     * The INTERNAL_ codes take all sixteen values from 16031 to 16046. INTERNAL_ERR is the lowest,
     * and INTERNAL_BAD_PUSH_CONSTANT_ARGUMENT (16046) is the highest in the class.
     */
    public static final int INTERNAL_ERR = 16031;
    public static final int INTERNAL_FIELD_ACCESS_EX = 16032;
    public static final int INTERNAL_ILLEGAL_ARG = 16038;
    public static final int INTERNAL_INTERFACE_UNKNOWN = 16039;
    public static final int INTERNAL_LOAD_INTERFACE = 16040;
    public static final int INTERNAL_LOCK_ERR = 16034;
    public static final int INTERNAL_PARSE_ERR = 16033;
    public static final int INTERNAL_STATE_ERR = 16036;
    public static final int INTERNAL_TARGET_SET = 16045;
    public static final int INTERNAL_UNKNOWN_STATE_ERR = 16037;
    /**
     * Several argument-related codes carry distinct values: SM_E_BAD_PARAM is 1003,
     * UT_INVALID_PARAMETER 7012, UT_ER_INVALIDARG 7235 and this field 16026. A single equality
     * test covers only one of them.
     */
    public static final int INVALID_ARG = 16026;
    public static final int INVALID_CLS_DEF = 16010;
    public static final int INVALID_MANAGER = 16011;
    public static final int INVALID_NONTXREAD = 16022;
    public static final int INVALID_OBJID_CLS = 16006;
    public static final int INVALID_OBJ_STATE = 16007;
    public static final int INVALID_SESSNAME = 16024;
    public static final int INVALID_TXNAME = 16025;
    public static final int INVALID_USERNAME = 16023;
    /**
     * The NET_ codes range over 3000–3038, and no field holds 3028. They are the only fields in
     * the 3000s, so a value between 3000 and 3038 identifies a NET_ code.
     */
    public static final int NET_CLIENT_NAME = 3027;
    public static final int NET_E2MANYOBJ = 3017;
    public static final int NET_EACCESS = 3035;
    public static final int NET_ECONLOST = 3016;
    public static final int NET_ECONNECT = 3009;
    /**
     * VSL_EINPTR (50) has the same suffix but a different value from this field's 3000, because
     * each prefix keeps its own band.
     */
    public static final int NET_EINPTR = 3000;
    public static final int NET_ENODNAM = 3006;
    public static final int NET_ENOMEM = 3002;
    public static final int NET_ENOOSCGRP = 3018;
    public static final int NET_ENOPN = 3003;
    public static final int NET_ENOSTREAM = 3013;
    public static final int NET_EPCREAT = 3015;
    public static final int NET_EREAD = 3004;
    public static final int NET_ETIMEO = 3001;
    public static final int NET_EWRITE = 3005;
    public static final int NET_EXECSERV = 3030;
    public static final int NET_INITMSG = 3026;
    public static final int NET_INTERNAL = 3025;
    public static final int NET_INVCONSTR = 3012;
    public static final int NET_INVHOST = 3008;
    public static final int NET_INVREQ = 3007;
    /**
     * NET_INVREQ2 holds 3014 and NET_INVREQ holds 3007. The digit suffix does not mean the values
     * are adjacent.
     */
    public static final int NET_INVREQ2 = 3014;
    public static final int NET_INVSERV = 3020;
    public static final int NET_INVSERV_INFO = 3022;
    public static final int NET_INVUSRNM = 3011;
    public static final int NET_NETINIT = 3024;
    public static final int NET_NETWORK_TYPE = 3023;
    public static final int NET_NOT_IN_USERLIST = 3031;
    public static final int NET_NO_POLLING_YET = 3032;
    public static final int NET_NO_UNUSED_PORT = 3038;
    public static final int NET_NULLDRVR = 3019;
    public static final int NET_OBSOLETE = 3033;
    public static final int NET_PURGE_STREAM = 3021;
    public static final int NET_ROOTPATH = 3029;
    public static final int NET_RW_ACCESS_REQUIRED = 3036;
    public static final int NET_TCP_ESOCK = 3010;
    public static final int NET_THREADS_REQUIRED = 3037;
    public static final int NET_UNIMPLEMENTED = 3034;
    /**
     * Not-implemented conditions are spread over four values: NET_UNIMPLEMENTED 3034,
     * QRY_STPTR_NOT_IMP 5420, ACT_NOT_IMPLEMENTED 6408 and this field, 16000, which is the lowest
     * value in the 16000 band.
     */
    public static final int NOT_IMPLEMENTED = 16000;
    public static final int NOT_PERSIST_CLS = 16005;
    public static final int NOT_PERSIST_OBJ = 16003;
    public static final int NULL_CLS_OBJ = 16021;
    /**
     * Despite its prefix, this field's value, 5225, lies in the archive band between
     * RST_OBJ_NOT_IN_ARCHIVE (5223) and RST_NO_TOMBSTONE_ENTRY (5226).
     */
    public static final int OP_NOT_ALLOWED_ON_ARCDB = 5225;
    public static final int PARSE_BYTE_CONV_EX = 16017;
    public static final int PARSE_EX = 16016;
    /**
     * This QRY_ field holds 16009, well outside the 5400 band of the other QRY_ codes. A test
     * against QRY_BASE through QRY_BASE plus 99 does not match it.
     */
    public static final int QRY_ATTR_TYPE_MISMATCH = 16009;
    public static final int QRY_ATTR_WITHOUT_VSTR = 5414;
    public static final int QRY_BAD_ATTRIBUTE = 5402;
    public static final int QRY_BAD_DOMAIN = 5404;
    public static final int QRY_BAD_KEYLEN = 5419;
    public static final int QRY_BAD_OP = 5401;
    public static final int QRY_BAD_OPTIONS = 5421;
    /**
     * Apart from QRY_ATTR_TYPE_MISMATCH, the QRY_ codes take every value from 5401 to 5421, just
     * above QRY_BASE (5400).
     */
    public static final int QRY_BASE = 5400;
    public static final int QRY_CLS_WITH_VSTR = 5412;
    public static final int QRY_FIRST_PATH_NOT_LOID = 5405;
    public static final int QRY_LOID_EXPECTED = 5403;
    public static final int QRY_NOTREACHED = 5408;
    public static final int QRY_NO_ATTR_WITH_VSTR = 5417;
    public static final int QRY_NO_CLASS = 5411;
    public static final int QRY_NO_CLS_WITHOUT_VSTR = 5415;
    public static final int QRY_NO_OBJ_WITH_VSTR = 5416;
    public static final int QRY_OBJ_WITHOUT_VSTR = 5413;
    public static final int QRY_OR_BLOCK_NOT_SINGLE = 5410;
    public static final int QRY_STPTR_NOT_IMP = 5420;
    public static final int QRY_TYPETYPE_BAD = 5418;
    public static final int QRY_TYPETYPE_NOT_SPECIFIED = 5406;
    public static final int QRY_TYPETYPE_UNKNOWN = 5407;
    public static final int QRY_ZERO_TERM_BLOCK = 5409;
    public static final int REMOTE_EX = 16019;
    public static final int RMI_CLIENT_EX = 16018;
    /**
     * The RST_ codes occupy 5217–5223 and 5226. The values between them, 5224 and 5225, are held
     * by ARCHIVED_OBJ and OP_NOT_ALLOWED_ON_ARCDB.
     */
    public static final int RST_ARCNAME_TOOLONG = 5217;
    public static final int RST_BAD_ARCNAME = 5219;
    public static final int RST_INCOMPLETE = 5222;
    public static final int RST_INVALID_OBJ = 5220;
    public static final int RST_NO_TOMBSTONE_ENTRY = 5226;
    public static final int RST_NO_VALID_OBJS = 5221;
    public static final int RST_NULL_ARCNAME = 5218;
    public static final int RST_OBJ_NOT_IN_ARCHIVE = 5223;
    public static final int SCH_ATTRNAME_TOOLONG = 6032;
    public static final int SCH_BAD_ATTRNAME = 6005;
    public static final int SCH_BAD_ATTROBJ = 6017;
    public static final int SCH_BAD_ATTR_OFF = 6049;
    public static final int SCH_BAD_ATTR_POS = 6050;
    public static final int SCH_BAD_BUFFER = 6008;
    public static final int SCH_BAD_CACHE = 6011;
    public static final int SCH_BAD_CLSOBJ = 6012;
    public static final int SCH_BAD_CLS_STRUCT = 6030;
    public static final int SCH_BAD_CLS_TBL = 6042;
    public static final int SCH_BAD_DOMAIN = 6007;
    public static final int SCH_BAD_INDEXTYPE = 6055;
    public static final int SCH_BAD_METHNAME = 6006;
    public static final int SCH_BAD_METHOBJ = 6018;
    public static final int SCH_BAD_SCH_CACHE = 6043;
    public static final int SCH_BAD_SUPERCLASS = 6004;
    /**
     * Every other SCH_ code lies above SCH_BASE (6000), between 6001 and 6080. The SCH_ fields are
     * written as literals and stay put if SCH_BASE is edited.
     */
    public static final int SCH_BASE = 6000;
    public static final int SCH_CANT_CACHE_GDBCLS = 6019;
    public static final int SCH_CANT_CREATE_SYSOBJ = 6038;
    public static final int SCH_CANT_DROP_INHR_ATTR = 6028;
    public static final int SCH_CANT_DROP_INHR_METH = 6029;
    public static final int SCH_CANT_DROP_SYSTEM_CLASS = 6076;
    public static final int SCH_CANT_DROP_SYSTEM_CLASS_ATTR = 6075;
    public static final int SCH_CANT_EVOLVE_IF_DBDOWN = 6069;
    public static final int SCH_CANT_EXPAND_MEM = 6047;
    public static final int SCH_CANT_INDEX_SYSCLS = 6036;
    public static final int SCH_CANT_INHERIT_SELF = 6044;
    public static final int SCH_CANT_MODIFY_SYSTEM_CLASS = 6077;
    public static final int SCH_CANT_MOVE_CHKOUT_OBJ = 6048;
    public static final int SCH_CANT_MOVE_CLSOBJ = 6026;
    public static final int SCH_CANT_MOVE_COMP = 6051;
    public static final int SCH_CANT_MOVE_SYSOBJ = 6039;
    public static final int SCH_CANT_MOVE_VSNOBJ = 6025;
    public static final int SCH_CANT_RENAME_INHR_ATTR = 6066;
    public static final int SCH_CANT_RENAME_SYSTEM_CLASS = 6079;
    public static final int SCH_CANT_RENAME_SYSTEM_CLASS_ATTR = 6078;
    public static final int SCH_CANT_UPD_CLS = 6020;
    public static final int SCH_CANT_UPD_DOMAIN = 6041;
    public static final int SCH_CANT_UPD_INHRDOMAIN = 6040;
    public static final int SCH_CANT_UPD_SYSCLS = 6035;
    public static final int SCH_CANT_UPD_SYSOBJ = 6037;
    public static final int SCH_CLASS_DEFINED = 6001;
    public static final int SCH_CLASS_NOT_IN_SOURCE_DB = 6064;
    public static final int SCH_CLASS_UNDEFINED = 6002;
    public static final int SCH_CLSDEF_CHANGED = 6068;
    public static final int SCH_CLSDEF_CONFLICT = 6046;
    public static final int SCH_CLSNAME_TOOLONG = 6031;
    public static final int SCH_CLS_INIT_FAILED = 6059;
    public static final int SCH_CLS_MUST_BE_EMPTY = 6074;
    public static final int SCH_CREATE_CLSOBJ = 6013;
    public static final int SCH_CRT_RESOBJ_FAILED = 6061;
    public static final int SCH_DBNAME_NOTMATCH = 6024;
    public static final int SCH_DUP_ATTRNAME = 6053;
    public static final int SCH_DUP_METHNAME = 6054;
    public static final int SCH_DUP_PARTITIONS = 6080;
    public static final int SCH_GENERATE_RESOBJ_FAILED = 6058;
    public static final int SCH_INDEX_CONFLICT = 6073;
    public static final int SCH_LAYOUT_ATTR_NAME = 6071;
    public static final int SCH_LAYOUT_ATTR_TYPE = 6072;
    public static final int SCH_METHNAME_TOOLONG = 6033;
    public static final int SCH_MIGR_NO_VALID_OBJS = 6063;
    public static final int SCH_NOMEM = 6009;
    public static final int SCH_NON_INDEXABLE = 6022;
    public static final int SCH_NON_LEAF_CLASS = 6010;
    public static final int SCH_NO_CLASS_CLASS = 6057;
    public static final int SCH_NO_SUCH_INDEX = 6021;
    public static final int SCH_NULL_ATTRNAME = 6015;
    public static final int SCH_NULL_CLSNAME = 6003;
    public static final int SCH_NULL_DBNAME = 6014;
    public static final int SCH_NULL_METHNAME = 6016;
    public static final int SCH_NULL_OBJECT = 6023;
    public static final int SCH_NULL_OBJECTS = 6062;
    public static final int SCH_OBJ_HAS_NO_ATTR = 6067;
    public static final int SCH_OBJ_NOT_FOUND = 6045;
    public static final int SCH_OBJ_NOT_REGULAR = 6065;
    public static final int SCH_OBJ_SIZE_MISMATCH = 6056;
    public static final int SCH_REF_TO_ANON = 6052;
    public static final int SCH_RELEASE_RESOBJ_FAILED = 6060;
    public static final int SCH_WRONG_SIZE_VSTR = 6070;
    /**
     * The SL_MEM_ codes hold 900, 902 and 903, and no field holds 901. At 900, SL_MEM_INVAL_SIZE
     * is the lowest SL_ value and sits just below the 911–978 codes declared earlier.
     */
    public static final int SL_MEM_INVAL_SIZE = 900;
    public static final int SL_MEM_NOELEMENT = 902;
    public static final int SL_MEM_NOMEM = 903;
    /**
     * SL_MESSAGE_TEST (977) and SL_MESSAGE_TRACE (978) are the top of the SL_ band. They continue
     * past SL_VERSION_MISMATCH (975) and SL_CRASH_NOTALLOWED (976) from the block above.
     */
    public static final int SL_MESSAGE_TEST = 977;
    public static final int SL_MESSAGE_TRACE = 978;
    /**
     * The SM_ codes fall in two separate bands, 1000–1107 and 2500–2998, with no SM_ value between
     * 1107 and 2500. The non-E fields such as this one cluster at the top of the upper band,
     * 2982–2994.
     */
    public static final int SM_CANT_FLUSH_BUFFER = 2982;
    public static final int SM_CANT_GET_CONFIG_INFO = 2983;
    public static final int SM_DBA_MODE_SET = 2989;
    public static final int SM_DBA_NOT_ALONE = 2988;
    public static final int SM_DBA_ONLY = 2987;
    public static final int SM_DB_IS_UNSTARTABLE = 2990;
    /**
     * The SM_E_ codes use both SM_ bands, for example 1008 for SM_E_BAD_ACCESS_MODE and 2709 here.
     * The prefix alone does not tell which band a code comes from.
     */
    public static final int SM_E_ACCESSVIOLATION = 2709;
    public static final int SM_E_ATT_NOT_FOUND = 1068;
    public static final int SM_E_BADCURSOR = 2701;
    public static final int SM_E_BADDATATYPE = 2784;
    public static final int SM_E_BADFILENO = 2705;
    public static final int SM_E_BADHEADER = 2764;
    public static final int SM_E_BADMODEPARM = 2717;
    public static final int SM_E_BADOPENFILENUM = 2742;
    public static final int SM_E_BADRELOCATION = 2703;
    public static final int SM_E_BADSCANID = 2706;
    public static final int SM_E_BADSCANTYPE = 2702;
    public static final int SM_E_BADSLOTCOUNT = 2730;
    public static final int SM_E_BADSLOTNUMBER = 2769;
    public static final int SM_E_BAD_ACCESS_MODE = 1008;
    public static final int SM_E_BAD_ATT_TYPE = 1017;
    public static final int SM_E_BAD_BUFFER_SIZE = 1047;
    public static final int SM_E_BAD_CLS_ID = 1051;
    public static final int SM_E_BAD_CLS_NAME = 1053;
    public static final int SM_E_BAD_CLS_TYPE = 1064;
    public static final int SM_E_BAD_COMPARATOR = 1006;
    public static final int SM_E_BAD_CSR_ID = 1032;
    public static final int SM_E_BAD_CSR_POSITION = 1010;
    public static final int SM_E_BAD_CURSOR_TYPE = 1015;
    public static final int SM_E_BAD_DOMAIN_TYPE = 1011;
    public static final int SM_E_BAD_KEY_LENGTH = 1005;
    public static final int SM_E_BAD_MO_TAILINFO = 1081;
    public static final int SM_E_BAD_NAME_LENGTH = 1018;
    public static final int SM_E_BAD_NDX_ID = 1031;
    public static final int SM_E_BAD_NDX_TYPE = 1080;
    public static final int SM_E_BAD_NODE_OPER = 1002;
    public static final int SM_E_BAD_OPER = 1034;
    public static final int SM_E_BAD_PARAM = 1003;
    public static final int SM_E_BAD_READ_LEN = 1036;
    public static final int SM_E_BAD_READ_OFFSET = 1035;
    public static final int SM_E_BAD_SEG_ID = 1050;
    public static final int SM_E_BAD_SEG_NAME = 1056;
    public static final int SM_E_BAD_SYS_CLS_ID = 1057;
    public static final int SM_E_BAD_SYS_SEG_ID = 1048;
    public static final int SM_E_BAD_USER_PARAM = 1007;
    public static final int SM_E_BUF_WRONGSIZE = 2998;
    public static final int SM_E_CANTINSERTOBJ = 2781;
    public static final int SM_E_CLS_EXISTS = 1045;
    public static final int SM_E_CLS_NOT_EMPTY = 1046;
    public static final int SM_E_CLS_NOT_FOUND = 1021;
    public static final int SM_E_CLS_SEG_NOT_FOUND = 1078;
    public static final int SM_E_CNVT_OVERFLOW = 1105;
    public static final int SM_E_CNVT_UNDERFLOW = 1104;
    public static final int SM_E_CNVT_WRONG_TYPE = 1106;
    public static final int SM_E_CREATFAILED = 2788;
    public static final int SM_E_CSR_NOT_OPENED = 1027;
    public static final int SM_E_DELNOEXTOBJ = 2777;
    public static final int SM_E_DEVREADERROR = 2751;
    public static final int SM_E_DEVSEEKERROR = 2750;
    public static final int SM_E_DEVWRITEERROR = 2752;
    public static final int SM_E_DISMOUNTFAILED = 2754;
    public static final int SM_E_DUPLICATEKEY = 2725;
    public static final int SM_E_DUPLICATEKEYPTR = 2726;
    public static final int SM_E_ENDOFFILE = 2779;
    public static final int SM_E_FATAL = 1102;
    public static final int SM_E_FIDPIDNOTMATCH = 2760;
    public static final int SM_E_FILEALREADYEXISTS = 2738;
    public static final int SM_E_FILENAMETOOLONG = 2732;
    public static final int SM_E_FILENOTINUSE = 2761;
    public static final int SM_E_FILESTILLOPEN = 2741;
    public static final int SM_E_IDS_NOT_FOUND = 1071;
    public static final int SM_E_ID_EXISTS = 1040;
    public static final int SM_E_ID_NOT_FOUND = 1028;
    public static final int SM_E_ILLEGALCURSOR = 2734;
    public static final int SM_E_ILLEGALOP = 2785;
    public static final int SM_E_INCOMPAT_KEY_TYPE = 1107;
    public static final int SM_E_INDEXNUMTOOLARGE = 2728;
    public static final int SM_E_INDEX_NOT_FOUND = 1014;
    public static final int SM_E_INTERNAL = 1001;
    public static final int SM_E_INVALIDBUF = 2997;
    public static final int SM_E_INVALIDFID = 2763;
    public static final int SM_E_INVALIDPID = 2762;
    public static final int SM_E_INVTIMESTAMP = 2718;
    public static final int SM_E_KEYALREADYEXISTS = 2731;
    public static final int SM_E_KEYLENGTHTOOLONG = 2729;
    /**
     * This field (2727) and SM_E_KEY_NOT_FOUND (1009) differ only by underscores in their names
     * but hold different values in different bands. Picking the wrong name compiles without error
     * and silently matches the other code.
     */
    public static final int SM_E_KEYNOTFOUND = 2727;
    public static final int SM_E_KEY_NOT_FOUND = 1009;
    public static final int SM_E_LISTOFEMPTYSLOTS = 2770;
    public static final int SM_E_MAX_OPENFILES = 1077;
    public static final int SM_E_MODECONFLICT = 2746;
    public static final int SM_E_MOUNTFAILED = 2753;
    public static final int SM_E_NAMEINUSE = 2768;
    public static final int SM_E_NAME_EXISTS = 1049;
    /**
     * SM_E_NDXSEG_NOT_FOUND (1076) and SM_E_NDX_SEG_NOT_FOUND (1079) differ only by an underscore,
     * and so do SM_E_SEGMENT_NOT_FOUND (1073) and SM_E_SEG_NOT_FOUND (1043). Each pair holds two
     * distinct values.
     */
    public static final int SM_E_NDXSEG_NOT_FOUND = 1076;
    public static final int SM_E_NDX_NOT_FOUND = 1020;
    public static final int SM_E_NDX_SEG_NOT_FOUND = 1079;
    public static final int SM_E_NOFILENO = 2704;
    public static final int SM_E_NOFIRSTINDEX = 2721;
    public static final int SM_E_NOFREEBUFFERS = 2713;
    public static final int SM_E_NOLASTINDEX = 2722;
    public static final int SM_E_NOMEM = 1100;
    /**
     * The digit suffixes on these three fields do not rise with their values: 0 holds 2759, 2
     * holds 2739 and 3 holds 2708. The same holds for the NONEXTOID and NOPREVOID pairs below.
     */
    public static final int SM_E_NOMOREMEMORY0 = 2759;
    public static final int SM_E_NOMOREMEMORY2 = 2739;
    public static final int SM_E_NOMOREMEMORY3 = 2708;
    public static final int SM_E_NOMORESLICES = 2783;
    public static final int SM_E_NONEXTKEY = 2719;
    public static final int SM_E_NONEXTOID2 = 2723;
    public static final int SM_E_NONEXTOID3 = 2710;
    public static final int SM_E_NOOIDMATCH = 2733;
    public static final int SM_E_NOPERMISSION = 2749;
    public static final int SM_E_NOPREVKEY = 2720;
    public static final int SM_E_NOPREVOID2 = 2724;
    public static final int SM_E_NOPREVOID3 = 2711;
    public static final int SM_E_NOROOMONPAGE = 2771;
    public static final int SM_E_NOSPACEONDISK = 2758;
    public static final int SM_E_NOSUCHFILE = 2736;
    public static final int SM_E_NO_SPACE = 1037;
    public static final int SM_E_NO_SUCH_OBJECT = 1030;
    public static final int SM_E_NO_SYS_SEGMENTS = 1038;
    public static final int SM_E_NULLBUFPTR = 2767;
    public static final int SM_E_NULLFIDPARM = 2715;
    public static final int SM_E_NULLFIDPTR0 = 2766;
    public static final int SM_E_NULLFIDPTR2 = 2774;
    public static final int SM_E_NULLOBJADDR = 2776;
    public static final int SM_E_NULLOIDPTR = 2772;
    public static final int SM_E_NULLPAGEPTR = 2775;
    public static final int SM_E_NULLPIDPARM = 2716;
    public static final int SM_E_NULLPIDPTR0 = 2765;
    public static final int SM_E_NULLPIDPTR2 = 2773;
    public static final int SM_E_OBJID_NOT_FOUND = 1041;
    public static final int SM_E_OBJWONTFIT = 2780;
    public static final int SM_E_OUTOF_CACHE_MEMORY = 2996;
    public static final int SM_E_OUT_OF_CSR_SPACE = 1033;
    public static final int SM_E_OUT_OF_VOL_SPACE = 1083;
    public static final int SM_E_PAGENOTFOUND = 2712;
    public static final int SM_E_PAGENOTINFILE = 2778;
    public static final int SM_E_PARTITIONALREADYEXISTS = 2789;
    public static final int SM_E_PERMISSIONDENIED = 2748;
    public static final int SM_E_REMOVE_AT_SEG = 1039;
    public static final int SM_E_REMOVE_SYS_CLS = 1054;
    public static final int SM_E_REMOVE_SYS_SEG = 1055;
    public static final int SM_E_SAMEKEYFOUND = 2995;
    public static final int SM_E_SCANFILENOTMATCH = 2707;
    public static final int SM_E_SDA_CRASHED = 1099;
    public static final int SM_E_SDA_INIT = 1103;
    public static final int SM_E_SEGMENT_NOT_FOUND = 1073;
    public static final int SM_E_SEGMENT_OPEN_ERROR = 1075;
    public static final int SM_E_SEGMENT_OWNERCNT = 1074;
    public static final int SM_E_SEGMENT_REFCNT = 1072;
    public static final int SM_E_SEG_EXISTS = 1042;
    public static final int SM_E_SEG_NOT_EMPTY = 1044;
    public static final int SM_E_SEG_NOT_FOUND = 1043;
    public static final int SM_E_TOOMANYFILES = 2757;
    public static final int SM_E_TOOMANYOPENFILES = 2744;
    public static final int SM_E_TOOMANYVOLS = 2756;
    public static final int SM_E_TOOMANYVOLUMES = 2740;
    public static final int SM_E_TOO_MANY_BOOLEANS = 1004;
    public static final int SM_E_TOO_MANY_INDEXES = 1013;
    /**
     * SM_E_UNKNOWN holds 1000, the lowest SM_ value. The SM_ band starts right above the highest
     * SL_ value, 978.
     */
    public static final int SM_E_UNKNOWN = 1000;
    public static final int SM_E_UNKNOWNMODE = 2745;
    public static final int SM_E_UNKNOWNPROT = 2747;
    public static final int SM_E_VOLALREADYOPEN = 2737;
    public static final int SM_E_VOLEXISTS = 2787;
    public static final int SM_E_VOLMOUNTED = 2786;
    public static final int SM_E_VOLNOTMOUNTED = 2755;
    public static final int SM_E_VOLNOTOPEN = 2735;
    public static final int SM_E_VOLUMESTILLACTIVE = 2782;
    public static final int SM_E_VOL_NOT_FOUND = 1019;
    public static final int SM_E_WRONGBUFFER = 2714;
    public static final int SM_E_WRONGUSER = 2743;
    public static final int SM_KILL_BE_CLEANUP = 2985;
    public static final int SM_KILL_FE_CLEANUP = 2984;
    public static final int SM_KILL_PROCESS = 2986;
    /**
     * The SM_LOCK_ codes take all thirteen values from 2901 to 2913 with none skipped, so a new
     * lock code needs 2914 or higher to avoid a clash.
     */
    public static final int SM_LOCK_DEADLOCK = 2902;
    public static final int SM_LOCK_DELETED = 2904;
    public static final int SM_LOCK_INVALID = 2906;
    public static final int SM_LOCK_LMNOTCHANGED = 2908;
    public static final int SM_LOCK_MODLM = 2907;
    public static final int SM_LOCK_NOLKONOBJ = 2910;
    public static final int SM_LOCK_NOTSUPER = 2909;
    public static final int SM_LOCK_NOUPGRADE = 2905;
    public static final int SM_LOCK_NO_EXCACC = 2911;
    public static final int SM_LOCK_OWN_EXCACC = 2912;
    public static final int SM_LOCK_TIMEDOUT = 2903;
    public static final int SM_LOCK_TS_CHANGED = 2913;
    public static final int SM_LOCK_WOULDBLOCK = 2901;
    /**
     * The SM_LOG_ codes fill every value from 2500 to 2527, 28 fields in all. This run starts the
     * upper SM_ band.
     */
    public static final int SM_LOG_BAD_BGN_REC = 2513;
    public static final int SM_LOG_BAD_LOGPTR = 2514;
    public static final int SM_LOG_CANNOT_EXTEND = 2503;
    public static final int SM_LOG_CANNOT_EXTEND_LLOG = 2524;
    public static final int SM_LOG_CANNOT_EXTEND_PLOG = 2523;
    public static final int SM_LOG_DISABLE_CP = 2520;
    public static final int SM_LOG_END_OF_UNIT = 2527;
    public static final int SM_LOG_FATAL = 2502;
    public static final int SM_LOG_FILE_CORRUPTED = 2518;
    public static final int SM_LOG_INCOMPAT_VERSION = 2512;
    public static final int SM_LOG_INVALID_LLOG = 2511;
    public static final int SM_LOG_INVALID_PARM = 2500;
    public static final int SM_LOG_INVALID_PLOG = 2510;
    public static final int SM_LOG_LLOG_NOT_EMPTY = 2522;
    public static final int SM_LOG_MEM_CORRUPTED = 2517;
    public static final int SM_LOG_NOPACKSPACE = 2509;
    public static final int SM_LOG_NOT_EMPTY = 2526;
    public static final int SM_LOG_NO_ACTIVE_TR = 2501;
    public static final int SM_LOG_NO_LLOG_FILE = 2508;
    public static final int SM_LOG_NO_LLOG_SPACE = 2506;
    public static final int SM_LOG_NO_LOG_ADR = 2504;
    public static final int SM_LOG_NO_PARENT_TR = 2515;
    public static final int SM_LOG_NO_PLOG_FILE = 2507;
    public static final int SM_LOG_NO_PLOG_SPACE = 2505;
    public static final int SM_LOG_OVERFLOW = 2516;
    public static final int SM_LOG_PLOG_NOT_EMPTY = 2521;
    public static final int SM_LOG_UIDTOOSMALL = 2519;
    public static final int SM_LOG_WRONG_DB_VERSION = 2525;
    public static final int SM_NOT_IN_USER_LIST = 2994;
    public static final int SM_PS_NOT_FOUND = 2981;
    /**
     * This field holds 2961, while OM_SHM_NOT_READY holds 4061. The two readiness codes come from
     * different bands and need separate checks.
     */
    public static final int SM_SHM_NOT_READY = 2961;
    public static final int SM_SHM_SHUTTING_DOWN = 2962;
    /**
     * The SM_TR_ codes take every value from 2921 to 2934, fourteen fields, between the SM_LOCK_
     * run and the SM_SHM_ pair.
     */
    public static final int SM_TR_ALREADY_ATTACHED = 2932;
    public static final int SM_TR_CANT_LOCK_OBJECT = 2929;
    public static final int SM_TR_COMPATIBILITY = 2927;
    public static final int SM_TR_EXISTS = 2921;
    public static final int SM_TR_FAIL = 2922;
    public static final int SM_TR_LOG_RECORD_TYPE = 2928;
    public static final int SM_TR_MULTIPLE_LOCKS = 2926;
    public static final int SM_TR_NEW_XACTS_BLOCKED = 2933;
    public static final int SM_TR_NOTFOUND = 2923;
    public static final int SM_TR_NO_LOG = 2924;
    public static final int SM_TR_OBJ_NOTFOUND = 2925;
    public static final int SM_TR_RECOVERING = 2931;
    public static final int SM_TR_UPDATES_BLOCKED = 2934;
    public static final int SM_TR_WRONG_COUNT = 2930;
    public static final int SM_UNSTARTABLE_MODE_SET = 2991;
    public static final int STREAM_CORRUPT_EX = 16020;
    /**
     * The UT_ codes in this sorted stretch mostly lie in 7000–7127. Three of them, 7247, 7250 and
     * 7251, fill the upper band declared near the top of the class.
     */
    public static final int UT_ALIGN_NOT_POWER_OF_2 = 7095;
    public static final int UT_BE_PROFILE_ERROR = 7004;
    public static final int UT_DBID_EXCEED_LIMIT = 7111;
    public static final int UT_DB_ALREADY_STARTED = 7008;
    public static final int UT_DB_EXISTS = 7011;
    public static final int UT_DB_IS_UNSTARTABLE = 7092;
    /**
     * OM_DB_NOT_FOUND (4081) and UT_ER_UNKNOWN_DB (7059) carry related names but different values
     * from this field's 7001.
     */
    public static final int UT_DB_NOT_FOUND = 7001;
    public static final int UT_DB_NOT_PERSONAL = 7002;
    public static final int UT_DB_NO_ACCESS = 7003;
    public static final int UT_DIFFERENT_HOSTS = 7108;
    public static final int UT_ER_ADD_USR_TO_PDB = 7094;
    public static final int UT_ER_ARCHIVE_REP = 7247;
    public static final int UT_ER_BACKING_UP = 7106;
    public static final int UT_ER_BACKUP_NO_LEVEL_0 = 7251;
    public static final int UT_ER_BAD_GEN_OP = 7077;
    public static final int UT_ER_BAD_GEN_REP_MODEL = 7078;
    public static final int UT_ER_BEGIN_SESSION = 7043;
    public static final int UT_ER_BEPROF_EXISTS = 7097;
    public static final int UT_ER_CHGGROUP_BEPROFILE = 7020;
    public static final int UT_ER_CHGGROUP_DBDIR = 7015;
    public static final int UT_ER_CHGOWNER_BEPROFILE = 7017;
    public static final int UT_ER_CHGOWNER_DBDIR = 7014;
    public static final int UT_ER_CHGOWNER_FEPROFILE = 7019;
    public static final int UT_ER_CLEANBE = 7055;
    public static final int UT_ER_CLEANFE = 7099;
    public static final int UT_ER_CREATE_BEPROFILE = 7016;
    public static final int UT_ER_CREATE_DBDIR = 7013;
    public static final int UT_ER_CREATE_FEDIR = 7018;
    public static final int UT_ER_DBALOGGING_LEVEL_IS_ZERO = 7119;
    public static final int UT_ER_DBDIR_EXISTS = 7096;
    public static final int UT_ER_DBDIR_NOACCESS = 7021;
    public static final int UT_ER_DBID_CREATE = 7066;
    public static final int UT_ER_DBID_EXISTS = 7120;
    public static final int UT_ER_DBID_LOCK = 7067;
    public static final int UT_ER_DBID_NOACCESS = 7031;
    public static final int UT_ER_DB_ENTRY_EXISTS = 7121;
    public static final int UT_ER_DB_INCONSISTENT = 7046;
    public static final int UT_ER_DB_INUSE = 7045;
    public static final int UT_ER_DB_LOCKED = 7061;
    public static final int UT_ER_DETACH_ODA = 7062;
    public static final int UT_ER_EXCEED_MAXVOLUMES = 7075;
    public static final int UT_ER_FEPROF_EXISTS = 7098;
    public static final int UT_ER_FE_CLEANUP = 7058;
    public static final int UT_ER_FORMAT_DATABASE = 7033;
    public static final int UT_ER_FORMAT_LOGFILES = 7032;
    public static final int UT_ER_HEAP_NOMEM = 7056;
    public static final int UT_ER_INTERNAL = 7070;
    public static final int UT_ER_LOCKMODEL_FILE = 7060;
    public static final int UT_ER_LOGICALLOG_CREATE = 7030;
    public static final int UT_ER_LOGICALLOG_FILE_TYPE = 7029;
    public static final int UT_ER_LOGICALLOG_NOACCESS = 7028;
    public static final int UT_ER_MAKE_DB_DIRECTORY = 7068;
    public static final int UT_ER_MOUNT_TAPE = 7057;
    public static final int UT_ER_NEED_LEVEL_0 = 7101;
    public static final int UT_ER_NEED_LEVEL_1 = 7102;
    public static final int UT_ER_NOFILE = 7006;
    public static final int UT_ER_NOT_DB_OWNER = 7064;
    public static final int UT_ER_NOT_GROUP_MEMBER = 7065;
    public static final int UT_ER_NO_DBID = 7104;
    public static final int UT_ER_NO_DIRECTORY = 7105;
    public static final int UT_ER_NO_MSG = 7007;
    public static final int UT_ER_OSC_DBID_EXISTS = 7076;
    public static final int UT_ER_OSC_PATH_NOT_FOUND = 7089;
    public static final int UT_ER_PARSE_BEPROFILE = 7063;
    public static final int UT_ER_PHYSICALLOG_CREATE = 7027;
    public static final int UT_ER_PHYSICALLOG_FILE_TYPE = 7026;
    public static final int UT_ER_PHYSICALLOG_NOACCESS = 7025;
    public static final int UT_ER_PROCESS_INIT = 7053;
    public static final int UT_ER_READ_BE_PROFILE = 7071;
    public static final int UT_ER_READ_FE_PROFILE = 7073;
    public static final int UT_ER_RECOVERY = 7054;
    public static final int UT_ER_REMOTE_ACCESS = 7069;
    public static final int UT_ER_RESTORE_PREV_VER = 7114;
    public static final int UT_ER_ROLLBACK = 7050;
    public static final int UT_ER_SDA_CRASHED = 7051;
    public static final int UT_ER_SDA_GRPSHARE = 7052;
    public static final int UT_ER_SDA_INIT = 7034;
    public static final int UT_ER_STARTDB = 7036;
    public static final int UT_ER_SYSTEMVOL_CREATE = 7024;
    public static final int UT_ER_SYSTEMVOL_FILE_TYPE = 7023;
    public static final int UT_ER_SYSTEMVOL_NOACCESS = 7022;
    /**
     * UT_SS_UNAUTHORIZED_ACCESS, declared near the top, holds 7083. This field holds 7044, so the
     * two unauthorized-access codes never compare equal.
     */
    public static final int UT_ER_UNAUTHORIZED_ACCESS = 7044;
    public static final int UT_ER_UNKNOWN_DB = 7059;
    public static final int UT_ER_UNKNOWN_LEVEL = 7100;
    public static final int UT_ER_USER_FOUND = 7048;
    public static final int UT_ER_USER_IS_DBA = 7049;
    public static final int UT_ER_USER_NOTFOUND = 7047;
    public static final int UT_ER_VOLUME_CREATE = 7040;
    public static final int UT_ER_VOLUME_DELETE = 7042;
    public static final int UT_ER_VOLUME_DUPENTRY = 7112;
    public static final int UT_ER_VOLUME_EXISTS = 7039;
    public static final int UT_ER_VOLUME_FORMAT = 7041;
    public static final int UT_ER_VOLUME_NEEDADD = 7113;
    public static final int UT_ER_VOLUME_NOACCESS = 7038;
    public static final int UT_ER_VOLUME_OFFSET = 7037;
    public static final int UT_ER_VOLUME_SIZE = 7035;
    public static final int UT_ER_WRITE_BE_PROFILE = 7072;
    public static final int UT_ER_WRITE_FE_PROFILE = 7074;
    public static final int UT_ER_WRONG_DBID = 7103;
    public static final int UT_ER_WRONG_OSC_PATH = 7088;
    public static final int UT_FE_PROFILE_ERROR = 7005;
    public static final int UT_FTS_INVALID_PDELAY = 7250;
    public static final int UT_INCOMPATIBLE_LOCKFILE = 7091;
    public static final int UT_INVALID_PARAMETER = 7012;
    public static final int UT_LOCAL_ONLY = 7109;
    public static final int UT_LOCKFILE_NOT_FOUND = 7093;
    /**
     * Although named UT_OK, this field holds 7000, not 0. A test of code == 0 does not match it,
     * and no constant in the class has the value 0.
     */
    public static final int UT_OK = 7000;
    /**
     * The UT_SS_ codes declared here, together with the two declared near the top (7083 and 7085),
     * take every value from 7080 to 7087. This field sits apart at 7090.
     */
    public static final int UT_SS_BAD_BUFSIZE = 7090;
    public static final int UT_SS_CONNECTION_DROPPED = 7086;
    public static final int UT_SS_INCOMPATIBLE_RELEASE = 7087;
    public static final int UT_SS_LOGIN_ERROR = 7081;
    public static final int UT_SS_SEND_ERROR = 7082;
    public static final int UT_SS_UNKNOWN_CLIENT = 7080;
    public static final int UT_SS_UNKNOWN_PATH = 7084;
    public static final int UT_TRIAL_EXPIRED = 7110;
    public static final int UT_UNCONVERTED_AND_STARTED = 7107;
    public static final int UT_UNKNOWN_UTILITY = 7010;
    public static final int UT_VBACKUP_INCOMPLETE = 7127;
    public static final int UT_WRONG_OBE_VERS = 7009;
    /**
     * The VSL_ codes hold the smallest values in the class, 1 to 149, well below the SL_ band at
     * 900. Most sub-prefixes occupy short runs, such as CLK_ at 9–13, SEM_ at 23–36 and VOL_ at
     * 41–49.
     */
    public static final int VSL_BLKNO_INVAL = 3;
    public static final int VSL_BLKSZ_INVAL = 2;
    public static final int VSL_CLK_ESTART = 9;
    public static final int VSL_CLK_ESYNC = 11;
    public static final int VSL_CLK_ETIMDAT = 13;
    public static final int VSL_CLK_NBUF = 12;
    public static final int VSL_CLK_NSTART = 10;
    public static final int VSL_CV_EDESTROY = 132;
    public static final int VSL_CV_EINIT = 129;
    public static final int VSL_CV_ELOCK = 130;
    public static final int VSL_CV_EUNLOCK = 131;
    public static final int VSL_EAUTHPATH = 84;
    public static final int VSL_EBUFSIZ = 51;
    public static final int VSL_ECONFIGFILE = 75;
    public static final int VSL_EDBIDNODE = 74;
    public static final int VSL_EDBIDPATH = 73;
    public static final int VSL_EDBPATH = 72;
    public static final int VSL_EINPTR = 50;
    public static final int VSL_EINVALIDVERS = 81;
    public static final int VSL_ELIBSYSINFO = 76;
    public static final int VSL_ENOLOCALHOSTINFO = 78;
    public static final int VSL_ENOVERSANTROOT = 79;
    public static final int VSL_EOSCPATH = 71;
    public static final int VSL_ESTRINGTOOLONG = 80;
    public static final int VSL_EUNKNOWNKEYWORD = 77;
    public static final int VSL_EUSERNAM = 52;
    public static final int VSL_EXEC_ASYNC = 101;
    public static final int VSL_EXEC_SYNC = 102;
    /**
     * The VSL_FILE_ codes run from 133 to 146, but 136 in that run belongs to VSL_TLS_EDELETE. The
     * other TLS_ codes sit at 125–127.
     */
    public static final int VSL_FILE_EACCES = 142;
    public static final int VSL_FILE_EEXIST = 141;
    public static final int VSL_FILE_EOF = 144;
    public static final int VSL_FILE_EXISTS = 143;
    public static final int VSL_FILE_FSYNC = 139;
    public static final int VSL_FILE_MMAP = 135;
    public static final int VSL_FILE_OPEN = 133;
    public static final int VSL_FILE_READ = 138;
    public static final int VSL_FILE_SEEK = 137;
    public static final int VSL_FILE_STAT = 146;
    public static final int VSL_FILE_TRUNCATE = 140;
    public static final int VSL_FILE_UNABLE_TO_LOCK = 145;
    public static final int VSL_FILE_WRITE = 134;
    public static final int VSL_FIXED_ADDRESS = 63;
    public static final int VSL_FIXED_ATTACH = 66;
    public static final int VSL_FIXED_CREATE = 65;
    public static final int VSL_FIXED_DETACH = 67;
    public static final int VSL_FIXED_DEV_ZERO = 61;
    public static final int VSL_FIXED_MAP = 62;
    public static final int VSL_FIXED_REMOVE = 68;
    public static final int VSL_FIXED_UNMAP = 64;
    /**
     * At 1, VSL_KEY_INVAL is the lowest value of any constant here. No field is 0 or negative.
     */
    public static final int VSL_KEY_INVAL = 1;
    public static final int VSL_MEM_NOMEM = 53;
    public static final int VSL_MSG_CANT_CONTROL = 114;
    public static final int VSL_MSG_CANT_GET_QUEUE = 111;
    public static final int VSL_MSG_CANT_RECEIVE = 113;
    public static final int VSL_MSG_CANT_SEND = 112;
    public static final int VSL_MSG_EXIST = 115;
    public static final int VSL_MUT_EDESTROY = 124;
    public static final int VSL_MUT_EINIT = 121;
    public static final int VSL_MUT_ELOCK = 122;
    public static final int VSL_MUT_EUNLOCK = 123;
    public static final int VSL_OSERR = 149;
    public static final int VSL_PR_ECREAT = 16;
    public static final int VSL_PR_EKILL = 20;
    public static final int VSL_PR_EPTBL = 14;
    public static final int VSL_PR_EWAIT = 21;
    public static final int VSL_PR_EXEC = 18;
    public static final int VSL_PR_NARGS = 17;
    public static final int VSL_PR_NEXIST = 19;
    /**
     * VSL_PR_NPERM holds 55, apart from the other VSL_PR_ codes at 14–22. VSL_SHM_EEXIST (54)
     * likewise sits apart from the VSL_SHM_ run at 4–8.
     */
    public static final int VSL_PR_NPERM = 55;
    public static final int VSL_PR_NSLOT = 15;
    public static final int VSL_PR_TBLBUSY = 22;
    public static final int VSL_SEM_BUSY = 29;
    public static final int VSL_SEM_ECREATE = 31;
    public static final int VSL_SEM_EFREE = 24;
    public static final int VSL_SEM_EGETINFO = 33;
    public static final int VSL_SEM_EGNCNT = 25;
    public static final int VSL_SEM_EINIT = 23;
    public static final int VSL_SEM_ENTRIES = 34;
    public static final int VSL_SEM_EPOST = 30;
    public static final int VSL_SEM_ERETRY = 28;
    public static final int VSL_SEM_ESETVAL = 32;
    public static final int VSL_SEM_ETIMEO = 26;
    public static final int VSL_SEM_EWAIT = 27;
    public static final int VSL_SEM_NOLATCHES = 36;
    public static final int VSL_SEM_UPGRADE = 35;
    public static final int VSL_SHM_ACCESS = 5;
    public static final int VSL_SHM_ALLOC = 4;
    public static final int VSL_SHM_BUSY = 7;
    public static final int VSL_SHM_EEXIST = 54;
    public static final int VSL_SHM_ELOCAT = 6;
    public static final int VSL_SHM_ERM = 8;
    public static final int VSL_STAT_EOSSTATS = 83;
    public static final int VSL_STAT_NBUF = 82;
    public static final int VSL_THR_ECREATE = 128;
    public static final int VSL_THR_JOIN = 147;
    public static final int VSL_TLS_ECREATE = 125;
    public static final int VSL_TLS_EDELETE = 136;
    public static final int VSL_TLS_EGET = 126;
    public static final int VSL_TLS_ESET = 127;
    public static final int VSL_TRACE_WRONG_VERSION = 148;
    public static final int VSL_VOL_ECLOSE = 41;
    public static final int VSL_VOL_EDESTROY = 48;
    public static final int VSL_VOL_EOPEN = 46;
    public static final int VSL_VOL_EREAD = 43;
    public static final int VSL_VOL_ESEEK = 45;
    public static final int VSL_VOL_ESTAT = 47;
    public static final int VSL_VOL_EWRITE = 44;
    public static final int VSL_VOL_EXISTS = 42;
    public static final int VSL_VOL_INVALID = 49;
    /**
     * The VSN_ codes take every value from 5600 to 5617. Unlike the groups with a *_BASE field,
     * the hundred itself, 5600, is a real code here (VSN_NON_VERSION), and no VSN_BASE is
     * declared.
     */
    public static final int VSN_BAD_CLASSNAME = 5606;
    public static final int VSN_BAD_DEFAULT = 5613;
    public static final int VSN_BAD_INDEX = 5612;
    public static final int VSN_BAD_INPUT = 5616;
    public static final int VSN_BAD_NODE = 5615;
    public static final int VSN_BAD_STATUS = 5603;
    public static final int VSN_BAD_VSNNO = 5614;
    public static final int VSN_CANT_DELE_RELEASE = 5601;
    public static final int VSN_CANT_UPD = 5607;
    public static final int VSN_CANT_VSN_COMPOBJ = 5611;
    public static final int VSN_CLASS_NOT_COMP = 5605;
    public static final int VSN_COUT_NON_VSN = 5609;
    public static final int VSN_DELETED = 5617;
    public static final int VSN_NON_LEAF = 5608;
    public static final int VSN_NON_VERSION = 5600;
    public static final int VSN_NO_CLASSOBJ = 5602;
    public static final int VSN_NO_CYCLIC_VDG = 5610;
    public static final int VSN_NO_SUCH_VERSION = 5604;
}
