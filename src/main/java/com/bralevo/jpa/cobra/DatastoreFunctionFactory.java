package com.bralevo.jpa.cobra;

import com.bralevo.odbms.query.SubExpression;

import java.util.TimeZone;

/**
 * An interface that abstracts the creation of function call sub-expressions in a datastore query.
 */
public interface DatastoreFunctionFactory {

    /**
     * Returns the upper case of a string-valued sub-expression.
     */
    SubExpression toUpperCase(SubExpression exp);

    /**
     * Returns the lower case of a string-valued sub-expression.
     */
    SubExpression toLowerCase(SubExpression exp);
    
    /**
     * Returns the concatenation of a set of string-valued sub-expressions.
     */
    SubExpression concat(SubExpression first, SubExpression... others);
    
    /**
     * Returns first % second.
     */
    SubExpression mod(SubExpression first, SubExpression second);
    
    /**
     * Returns Abs(exp).
     */
    SubExpression abs(SubExpression exp);

    /**
     * Returns the current date in the context of timezone.
     */
    SubExpression currentDate(TimeZone timeZone);
    
    /**
     * Returns the current time of day in the context of timezone.
     */
    SubExpression currentTime(TimeZone timeZone);
    
    /**
     * Returns the current date and time in the context of timezone.
     */
    SubExpression currentTimestamp(TimeZone timeZone);
}
