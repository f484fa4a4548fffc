package com.bralevo.odbms;

/**
 * ProductContext contains constants that tell the rest of the code which product it
 * is built for.
 */

public class ProductContext {

    /**
     * Compile-time constants, so code branching on them is fixed when it is compiled.
     */
    public static final boolean IS_JDO = false;
    public static final boolean IS_JPA = true;
    public static final boolean IS_NET = false;
}
