package com.bralevo.core.jdoql;

import com.bralevo.core.jdo.query.Node;

/**
 * Node abstraction for <code>OrNode</code>'s in JDOQL
 */
public class OrNode extends JDOQLNode{

   /**
    * The visitor returns a new query OrNode with no children.
    */
   public com.bralevo.core.jdo.query.Node visit(JDOQLVisitor visitor) {
      return visitor.onOr(this);
   }
}
