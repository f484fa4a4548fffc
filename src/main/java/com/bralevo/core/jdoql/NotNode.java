/*
 * A JDOQL node whose visit returns null without calling the visitor.
 */
package com.bralevo.core.jdoql;

import com.bralevo.core.jdo.query.Node;

public class NotNode extends JDOQLNode{

   public com.bralevo.core.jdo.query.Node visit(JDOQLVisitor visitor) {
      return null;
   }
}
