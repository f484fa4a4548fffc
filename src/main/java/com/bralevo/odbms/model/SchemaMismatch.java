package com.bralevo.odbms.model;

/**
 A <code>SchemaMismatch</code> object describes a schema mismatch.
 It contains an error code
 and an indication whether it was compensated.
 */
public interface SchemaMismatch {

    /**
     Get the code identifying by numbers
     the schema mismatch.
     */
    public int getCode();

    /**
     Sets whether the schema mismatch was compensated.
     */
    public void setCompensated(boolean b);

    /**
     Tells whether the schema mismatch was compensated.
     */
    public boolean isCompensated();

}
