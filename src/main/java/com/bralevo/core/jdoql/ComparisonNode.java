/*
 * Holds one comparison operator as an int code from 1 to 6 and dispatches to onComparison;
 * BaseTreeParser maps both "<>" and "!=" to NOT_EQUAL (6).
 */
package com.bralevo.core.jdoql;

import com.bralevo.core.jdo.query.Node;

public class ComparisonNode extends JDOQLNode {

    public static final int EQUAL = 1;
    public static final int GREATER = 2;
    public static final int GREATER_OR_EQUAL = 3;
    public static final int SMALLER = 4;
    public static final int SMALLER_OR_EQUAL = 5;
    public static final int NOT_EQUAL = 6;

    private int sign;

    public ComparisonNode(int sign) {
        this.sign = sign;
    }

    public int getSign() {
        return sign;
    }

    public Node visit(JDOQLVisitor visitor) {
        return visitor.onComparison(this);
    }
}
