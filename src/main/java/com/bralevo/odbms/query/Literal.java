package com.bralevo.odbms.query;

import com.bralevo.odbms.net.Constants;

import java.util.BitSet;

/**
 * <p>
 * A query component representing a literal value.
 * </p>
 * 
 * <p>
 * This is <em>not</em> exposed through the public API. It is only used 
 * in the construction of a {@link Query Query}.
 * </p>
 * 
 */
abstract class Literal {
    /** Boolean literal type */
    public static final int BOOLEAN_LITERAL = 1;

    /** Double literal type */
    public static final int DOUBLE_LITERAL = 2;

    /** Long literal type */
    public static final int LONG_LITERAL = 3;

    /** String literal type */
    public static final int STRING_LITERAL = 4;

    /** Object literal type */
    public static final int OBJECT_LITERAL = 5;

    /** LOID literal type */
    public static final int LOID_LITERAL = 6;

    /** LOID array literal type */
    public static final int LOID_LITERAL_ARRAY = 7;

    /** String literal array type */
    public static final int STRING_LITERAL_ARRAY = 8;

    /** The literal type */
    private final int _type;

    /**
     * type should be one of the *_LITERAL constants; it is separate from getQueryTypeCode().
     */
    public Literal(int type) {
        _type = type;
    }

    /**
     * Get the type constant
     *
     * @return one of the <code>*_LITERAL</code> type constants of this class
     */
    public int getType() {
        return _type;
    }

    /**
     * Retrieve the query type code for this literal.
     */
    public abstract int getQueryTypeCode();

    /**
     * Retrieve the query component type code for this literal.  This will
     * be different than the query literal type only in the case of arrays.
     */
    public int getQueryComponentTypeCode() {
        // -1 means the literal has no component type; only array literals override this.
        return -1;
    }

    /** Get the operators this can be used with */
    public abstract BitSet getSupportedOperators();

    /**
     * Get the bytes representation of this constant
     */
    public abstract byte[] toBytes(boolean isMssql);
    
    /**
     * True only when the literal stands for a null value.
     */
    public abstract boolean isNull();
    
    public abstract boolean isArray();

    /**
     * Return this literal as a string.
     */
    public String toString() {
        return print(new StringBuffer()).toString();
    }
    
    /**
     * To be overidden by all subclasses
     */
    abstract StringBuffer print(final StringBuffer buffer);
    
    /**
     * Provide an empty bit set for the supported operators.  
     */
    public static BitSet newSupportedOperatorsBitSet() {
        // Sized to hold the operator and sub-expression type codes used as bit indexes.
        return new BitSet(Constants.QUERY_OPERATOR_MAX_INDEX);
    }
}
