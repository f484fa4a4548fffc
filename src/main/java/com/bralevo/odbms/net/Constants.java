/*
 * Holds fixed numeric codes, bit masks and byte sizes for talking to the database server and
 * building queries. Every member is a static final primitive set from a constant expression, so
 * Java copies the value into each class that reads it; code compiled against an old value keeps
 * that value until it is recompiled. Members without public are reachable only inside
 * com.bralevo.odbms.net.
 */
package com.bralevo.odbms.net;

/**
 * Protocol, storage and query constants shared with the database server.
 */
public final class Constants {


    /**
     * The three collection-kind codes are distinct, with single the only positive one, so a new
     * kind must not reuse 1, -1 or -2.
     */
    public static final int   O_SINGLE          =         1;
    public static final int   O_DYNA_VECTOR     =        -1;
    public static final int   O_LIST            =        -2;

    public static final int   O_NAME_SIZE       =        32;
    public static final int   O_PATH_SIZE       =       256;


/*
 *      constants in common of definition of OSCS
 *      and data server
 */

    public static final int   O_DB_PERSONAL = 1;
    /**
     * Database scopes take the contiguous codes 1 to 3.
     */
    public static final int   O_DB_GROUP = 2;
    public static final int   O_DB_UNIVERSAL = 3;

    public static final int    DEFAULT_OSCSSD_PORT    = 5019;

    public static final int    O_ARCH_SPARC    = 1;
    /**
     * Architecture codes are not contiguous, so code must not treat them as a dense range or array
     * index.
     */
    public static final int    O_ARCH_WINNT    = 11;

/** mem db field constants  **/
    public static final int TR_FB_ABORTABLE = (1 << 4);
    /**
     * Each TR_FB value is a one-bit mask, combined with OR and tested with AND; for example
     * ABORTABLE | COORD gives 0x10 | 0x01 = 0x11.
     */
    public static final int TR_FB_ROOT = (1 << 2);
    public static final int TR_FB_PARENT_PROC = (1 << 6);
    public static final int TR_FB_OPT_LK = (1 << 7);
    public static final int TR_FB_COORD = (1 << 0);
    public static final int TR_FB_LOG = (1 << 1);
    public static final int TR_FB_RELEASE = (1 << 2);
/** memdb flags **/
    public static final int LG_R_ABORT = (1 << 0);
    /**
     * Log record flags occupy bits 0 to 3, so all four set gives 1 | 2 | 4 | 8 = 15.
     */
    public static final int LG_R_COMMIT_1 = (1 << 1);
    public static final int LG_R_COMMIT_2 = (1 << 2);
    public static final int LG_R_DONE = (1 << 3);
/** this flags are ored with the non-mandatory flags **/
    public static final int DB_F_LOCKING = (1 << 3);
    /**
     * Locking and logging are bits 3 and 4, values 8 and 16.
     */
    public static final int DB_F_LOGGING = (1 << 4);

/** index type, these are ored with the non-mandatory flags **/
    public static final int   BTREE_INDEX = ( 1 << 4);
    public static final int   HASH_INDEX  = ( 1 << 5);
    /**
     * Each unique kind includes its base bit: 0x10 | 0x40 = 0x50 for a unique btree and 0x20 |
     * 0x80 = 0xA0 for a unique hash, so an AND with BTREE_INDEX or HASH_INDEX is nonzero for the
     * unique form too.
     */
    public static final int   UNIQUE_BTREE_INDEX = (BTREE_INDEX | (1 << 6));
    public static final int   UNIQUE_HASH_INDEX  = (HASH_INDEX | (1 << 7));

/** network constants **/

    public static final int    RPC_HEADER_TYPE1                = 0x0001;
    /**
     * No header type 3 is defined among these codes.
     */
    public static final int    RPC_HEADER_TYPE2                = 0x0002;
    public static final int    RPC_HEADER_TYPE4                = 0x0004;
    public static final int    RPC_HEADER_TYPE5                = 0x0005;
    public static final int    RPC_HEADER_TYPE6                = 0x0006;
    public static final int    RPC_MSG_STREAM                  = 0x1000;

    /**
     * In decimal these message sizes are 2048 and 256.
     */
    public static final int    RPC_SIZEOF_SSD_MSG              = 0x0800;
    public static final int    RPC_SIZEOF_ENET_MSG             = 0x0100;


    /**
     * The public hex LOID size and the package-private SIZEOF_LOID below are both 8, and keeping
     * them equal keeps both callers in step.
     */
    public static final int    RPC_SIZEOF_LOID                 = 0x0008;
    /**
     * Type 1 and type 2 headers are both 0x18 = 24 bytes, while a type 4 header is 0x0C = 12.
     */
    static final int    RPC_SIZEOF_T1HDR                = 0x0018;
    static final int    RPC_SIZEOF_T2HDR                = 0x0018;
    static final int    RPC_SIZEOF_T4HDR                = 0x000C;
    static final int    RPC_SIZEOF_PROTOCOL_INFO        = 0x0020;
    static final int    RPC_SIZEOF_TIMESTAMP            = 0x0004;
    /**
     * This hex lock-info size is 20 and the decimal SIZEOF_LOCKINFO below is 24, so the two are
     * not interchangeable and each caller must use the one its layout reads.
     */
    static final int    RPC_SIZEOF_LOCK_INFO            = 0x0014;
    static final int    RPC_SIZEOF_CHUNK_HEADER         = 0x0010;
    static final int    RPC_SIZEOF_OBJECT_HEADER        = 0x0028;
    /**
     * 0x34 is 52 bytes.
     */
    static final int    RPC_SIZEOF_IOVEC                = 0x0034;

    /**
     * The hex transaction-info size is 32, while SIZEOF_TRANSACTIONNFO below is 52.
     */
    static final int    RPC_SIZEOF_TRANSACTION_INFO     = 0x0020;

    /**
     * These decimal byte sizes have no public modifier, so only code in com.bralevo.odbms.net can
     * use them.
     */
    static final int SIZEOF_QC_HEADER = 10;
    /**
     * SIZEOF_INT matches the four bytes of a Java int.
     */
    static final int SIZEOF_INT = 4;
    static final int SIZEOF_LOID = 8;
    static final int SIZEOF_BYTE = 1;
    static final int SIZEOF_LOCKINFO = 24;
    static final int SIZEOF_TRANSACTIONNFO = 52;
    static final int SIZEOF_CONNECTINFO = 916;

    /**
     * Constants for Query Clause type.
     */
    public static final short QUERY_FROM_CLAUSE = 1;  /* QueryClause */
    /**
     * Clause kinds are the contiguous short codes 1 to 6.
     */
    public static final short QUERY_WHERE_CLAUSE = 2; /* ExprPredicateDNF */
    public static final short QUERY_GROUPBY_CLAUSE = 3;      /* ExprPredicateDNF */
    public static final short QUERY_HAVING_CLAUSE = 4;       /* ExprPredicateDNF */
    public static final short QUERY_PROJECTION_CLAUSE = 5;   /* Expr */
    public static final short QUERY_ORDERBY_CLAUSE = 6;

    /**
     * Constants for query from clause.
      */
    public static final short QUERY_FROM_CLAUSE_TYPE_CLASS =  1;
    /**
     * Bit 28 is 268435456, far above the small from-clause type codes, so an option and a type can
     * share one int without overlap; 1 | (1 << 28) gives 268435457.
     */
    public static final int    QUERY_FROM_CLAUSE_OPTION_QUERY_SUBCLASSES = 1 << 28;
    public static final short QUERY_FROM_CLAUSE_TYPE_CANDIDATES =  2;

    /**
     * QUERY_NEXT_TERM is bit 8, value 256.
     */
    public static final int    QUERY_NEXT_TERM = 1 << 8;
    static final int    QUERY_EMPTY_TRUE = 2;
    /**
     * Constants for query Literal Type.
     */
    public static final int QUERY_LITERAL_TYPE_UNSUPPORTED = -1;
    /**
     * Unsupported is -1, kept apart from the positive literal kinds.
     */
    public static final int QUERY_LITERAL_TYPE_LONG = 1;
    public static final int QUERY_LITERAL_TYPE_DOUBLE = 2;
    public static final int QUERY_LITERAL_TYPE_STRING = 3;
    public static final int QUERY_LITERAL_TYPE_LOID = 4;
    public static final int QUERY_LITERAL_TYPE_BOOLEAN = 8;
    public static final int QUERY_LITERAL_TYPE_COLLECTION = 6;
    public static final int QUERY_LITERAL_TYPE_SIGNED_DATA = 7;
    public static final int QUERY_LITERAL_TYPE_UNSIGNED_DATA = 8;
    public static final int QUERY_LITERAL_TYPE_UNSIGNED_LONG = 9;

    /**
     * Properties of QueryExpr.
     */
    public static final char QUERY_EXPR_PATH_ATTRIBUTE_SEPERATOR = '\t';

    /**
     * Opcodes of QueryExpr.
     */
    public static final int QUERY_EXPR_PATH_ATTRIBUTE = 3002;
    /**
     * These opcodes lie in the 3000 to 8000 range, apart from the operator codes 0 to 23 and 1001
     * to 2006 below, so an opcode and an operator never share a value.
     */
    public static final int QUERY_EXPR_ITERATOR = 7001;
    public static final int QUERY_EXPR_PREDICATE_DNF = 5002;
    public static final int QUERY_EXPR_VARIABLE = 6001;
    public static final int QUERY_EXPR_SELFOID = 8001;

    /**
    * Operators of QueryExpr, starting value.
     * Operator codes must be under this range.
    */
    public static final int QUERY_OPERATOR_MAX_INDEX = 2008;

   /**
    * Operators of QueryExpr, starting value of specific categories.
   */
    public static final int QUERY_UNARY_OPERATOR_PLUS = 1001;
    /**
     * Unary codes run 1001 to 1008 with no 1006, all below QUERY_OPERATOR_MAX_INDEX.
     */
    public static final int QUERY_UNARY_OPERATOR_MINUS = 1002;
    public static final int QUERY_UNARY_OPERATOR_ABS = 1003;
    public static final int QUERY_UNARY_OPERATOR_COMPLEMENT = 1004;
    public static final int QUERY_UNARY_OPERATOR_INVERSE = 1005;
    public static final int QUERY_UNARY_OPERATOR_TOLOWER = 1007;
    public static final int QUERY_UNARY_OPERATOR_TOUPPER = 1008;

    /**
     * Binary codes 2001 to 2006 stay below 2008, as QUERY_OPERATOR_MAX_INDEX requires.
     */
    public static final int QUERY_BINARY_OPERATOR_PLUS = 2001;
    public static final int QUERY_BINARY_OPERATOR_MINUS = 2002;
    public static final int QUERY_BINARY_OPERATOR_MULTIPLY = 2003;
    public static final int QUERY_BINARY_OPERATOR_DIVIDE = 2004;
    public static final int QUERY_BINARY_OPERATOR_MODULO = 2005;
    public static final int QUERY_BINARY_OPERATOR_CONCAT = 2006;

    /**
     * Comparison codes fill 0 to 5, and the defined operators below continue the same sequence
     * from 6.
     */
    public static final int QUERY_COMPARISON_OPERATOR_EQUALS = 0;
    public static final int QUERY_COMPARISON_OPERATOR_NOT_EQUALS = 1;
    public static final int QUERY_COMPARISON_OPERATOR_LESS_THAN = 2;
    public static final int QUERY_COMPARISON_OPERATOR_LESS_THAN_OR_EQUALS = 3;
    public static final int QUERY_COMPARISON_OPERATOR_GREATER_THAN = 4;
    public static final int QUERY_COMPARISON_OPERATOR_GREATER_THAN_OR_EQUALS = 5;

    /**
     * Operators of QueryExpr, Defined Operators.
     */
    public static final int QUERY_OPERATOR_MATCHES = 6;
    /**
     * From 6 to 19 and for 22 and 23 each operator sits on an even code with its negated form one
     * higher; FORALL (20) and EXISTS (21) are not such a pair.
     */
    public static final int QUERY_OPERATOR_NOT_MATCHES = 7;
    public static final int QUERY_OPERATOR_ISA = 8;
    public static final int QUERY_OPERATOR_NOT_ISA = 9;
    public static final int QUERY_OPERATOR_INTERSECTS = 10;
    public static final int QUERY_OPERATOR_NOT_INTERSECTS = 11;
    public static final int QUERY_OPERATOR_SUPERSET_OF = 12;
    public static final int QUERY_OPERATOR_NOT_SUPERSET_OF = 13;
    public static final int QUERY_OPERATOR_SUBSET_OF = 14;
    public static final int QUERY_OPERATOR_NOT_SUBSET_OF = 15;
    public static final int QUERY_OPERATOR_EQUAL_SETS = 16;
    public static final int QUERY_OPERATOR_NOT_EQUAL_SETS = 17;
    public static final int QUERY_OPERATOR_IS_EMPTY = 18;
    public static final int QUERY_OPERATOR_NOT_IS_EMPTY = 19;
    public static final int QUERY_OPERATOR_FORALL = 20;
    public static final int QUERY_OPERATOR_EXISTS = 21;
    public static final int QUERY_OPERATOR_INSTANCEOF = 22;
    public static final int QUERY_OPERATOR_NOT_INSTANCEOF = 23;

    /**
     * Constants of Server.
     */
    public static final int SM_TYPE_CODE_4B = 0;
    /**
     * Server type codes run 0 to 17 and then 19; 18 has no name here.
     */
    public static final int SM_TYPE_CODE_U4B = 1;
    public static final int SM_TYPE_CODE_2B = 2;
    public static final int SM_TYPE_CODE_FLOAT = 3;
    public static final int SM_TYPE_CODE_DOUBLE = 4;
    public static final int SM_TYPE_CODE_STRING = 5;
    public static final int SM_TYPE_CODE_1B = 6;
    public static final int SM_TYPE_CODE_U1B = 7;
    public static final int SM_TYPE_CODE_U2B = 8;
    public static final int SM_TYPE_CODE_OBJID = 9;
    public static final int SM_TYPE_CODE_LOID = 10;
    public static final int SM_TYPE_CODE_BCD = 11;
    public static final int SM_TYPE_CODE_8B = 12;
    public static final int SM_TYPE_CODE_U8B = 13;
    public static final int SM_TYPE_CODE_DATE = 14;
    public static final int SM_TYPE_CODE_TIME = 15;
    public static final int SM_TYPE_CODE_TIMESTAMP = 16;
    public static final int SM_TYPE_CODE_INTERVAL = 17;

    public static final int SM_TYPE_CODE_STRING_COLLECTION = 19;

    /**
     * CHAR reuses the STRING code 5 and BOOL reuses the U1B code 7, so a value tagged with either
     * cannot be told apart from its base type by code alone.
     */
    public static final int SM_TYPE_CODE_CHAR = SM_TYPE_CODE_STRING;
    public static final int SM_TYPE_CODE_BOOL = SM_TYPE_CODE_U1B;

    /**
     * Constants for database flags.
     */
    public static final int RPC_SET_DBA_ONLY_SINGLE_CONNECTION = 1;
    public static final int RPC_SET_UNSTARTABLE = 1;
    /**
     * Multi-user and recover take separate bits 2 and 4, so both together give 2 | 4 = 6.
     */
    public static final int RPC_SET_MULTI_USER = 2;
    public static final int RPC_CONNECT_TO_RECOVER = 4;

}
