package com.bralevo.odbms.query;

/**
 * <p>
 * Marker interface for parts of the expression.
 * </p>
 * 
 * <p>
 * This is <em>not</em> exposed through the public API. It is only used 
 * in the construction of a {@link Query Query}.
 * </p>
 * 
 */
public interface ExpressionPart extends Hintable {

}
