package com.bralevo.odbms.query;

import com.bralevo.odbms.model.DatastoreObject;
import com.bralevo.odbms.net.Constants;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * A &quot;regular&quot; expression that can be used within a boolean
 * expression.
 * 
 * @see Expression
 * @see MethodExpression
 */
public final class SubExpression implements ExpressionPart {

    //
    // OPERATORS
    //
    
    /**
     * Addition operator.
     * Typical usage: <tt>price.<b>add</b>(getProfit())</tt>
     */
    public static final BinaryOperator ADDITION = new BinaryOperator(
            "+", Constants.QUERY_BINARY_OPERATOR_PLUS);
    
    /**
     * Subtraction operator.
     * Typical usage: <tt>totalPrice.<b>subtract</b>(price)</tt>
     */
    public static final BinaryOperator SUBTRACTION = new BinaryOperator(
            "-", Constants.QUERY_BINARY_OPERATOR_MINUS);
    
    /**
     * Multiplication operator.
     * Typical usage: <tt>product.price().<b>multiply</b>(numberOfProducts)</tt>
     */
    public static final BinaryOperator MULTIPLICATION = new BinaryOperator(
            "*", Constants.QUERY_BINARY_OPERATOR_MULTIPLY);
    
    /**
     * Division operator.
     * Typical usage: <tt>totalPrice.<b>divide</b>(getDiscount)</tt>
     */
    public static final BinaryOperator DIVISION = new BinaryOperator(
            "/", Constants.QUERY_BINARY_OPERATOR_DIVIDE);
    
    /**
     * Remainder operator.
     * Typical usage: <tt>numberOfItems.<b>modulo</b>(coarsening)</tt>
     */
    public static final BinaryOperator MODULO = new BinaryOperator(
            "%", Constants.QUERY_BINARY_OPERATOR_MODULO);
    
    /**
     * String concatenation operator.
     * Typical usage: <tt>product.commodityGroup().name().<b>concat</b>(product.name())</tt>
     */
    public static final BinaryOperator CONCATENATION = new BinaryOperator(
            "+", Constants.QUERY_BINARY_OPERATOR_CONCAT);
    
    /**
     * Unary plus operator. This does nothing (returns the operand).
     */
    public static final UnaryOperator PLUS = new UnaryOperator(
            "+", Constants.QUERY_UNARY_OPERATOR_PLUS);
    
    /**
     * Unary minus operator. This negates the operand.
     */ 
    public static final UnaryOperator MINUS = new UnaryOperator(
            "-", Constants.QUERY_UNARY_OPERATOR_MINUS);
    
    /**
     * Absolute value operator. This gets the absolute value of the operand.
     */
    public static final UnaryOperator ABS = new UnaryOperator(
            "abs", Constants.QUERY_UNARY_OPERATOR_ABS);
    
    /**
     * Complement operator. This &quot;flips&quot; all the bits of the operand.
     * &quot;Flipping&quot; merely refers to changing the bit's value,
     * i.e., 1 is made 0 or vice versa.
     */
    public static final UnaryOperator COMPLEMENT = new UnaryOperator(
            "~", Constants.QUERY_UNARY_OPERATOR_COMPLEMENT);

    /**
     * Conversion to upper case operator.
     * Typical usage: <tt>order.country().name().<b>toUpperCase</b>()
     * .<b>compareEqualTo</b>(&quot;US&quot;)</tt>
     */
    public static final UnaryOperator TO_UPPER_CASE = new UnaryOperator(
            "toUpperCase", Constants.QUERY_UNARY_OPERATOR_TOUPPER);

    /**
     * Conversion to lower case operator.
     * Typical usage: <tt>order.country().name().<b>toLowerCase</b>()
     * .<b>compareEqualTo</b>(&quot;us&quot;)</tt>
     */
    public static final UnaryOperator TO_LOWER_CASE = new UnaryOperator(
            "toLowerCase", Constants.QUERY_UNARY_OPERATOR_TOLOWER);

    //
    // CONSTANTS
    //
    
    /** Type specifier for operators. */
    public final static int OPERATOR_TYPE = 1;
    
    /** Type specifier for fields. */
    public final static int FIELD_TYPE = 2;
    
    /** Type specifier for parameters. */
    public final static int PARAMETER_TYPE = 3;
    
    /** Type specifier for literals. */
    public final static int LITERAL_TYPE = 4;
    
    /** Type specifier for sub expressions. */
    public final static int SUBEXPRESSION_TYPE = 5;
    
    //
    // OPERATOR
    //
    
    /**
     * An operator that must be used by unitary sub expressions.
     */
    public static class UnaryOperator extends Operator {

        /**
         * Constructor.
         * @param op The name of the operator.
         * @param queryTypeCode The type code.
         */
        public UnaryOperator(String op, int queryTypeCode) {
            // The last argument is the operand count of one.
            super(UNARY_OPERATOR, op, queryTypeCode, 1);
        }
        
    }
    
    /**
     * An operator that must be used by binary sub expressions.
     */
    public static class BinaryOperator extends Operator {

        /**
         * Constructor.
         * @param op The name of the operator.
         * @param queryTypeCode The type code.
         */
        public BinaryOperator(String op, int queryTypeCode) {
            // The last argument is the operand count of two.
            super(BINARY_OPERATOR, op, queryTypeCode, 2);
        }
        
    }
    
    //
    // MEMBERS
    //
    
    /**
     * Contains the node generated by the constructor or changed by
     * operators.
     */
    private Node _node;

    /**
     * Contains instances of {@link ParameterNode} that this sub expression
     * uses.
     */
    final List _parameters = new ArrayList();
    
    /**
     * Contains instances of {@link FieldNode} that this sub expression uses.
     */
    final List _fields = new ArrayList();
    
    /**
     * Private constructor.
     */
    private SubExpression() {
        
    }
    
    //
    // CONSTRUCTORS
    //
    
    /**
     * Constructor. Points <tt>this</tt> to whatever the specified
     * field points to independently of any context.
     * @param field Field <tt>this</tt> will point to.
     * @throws IllegalArgumentException If field points to <tt>null</tt>.
     */
    public SubExpression(Field field) {

        this(field, null, null);

    }

    /**
     * Constructor. Points <tt>this</tt> to whatever the specified
     * field points to in the specified context.
     * @param field Field <tt>this</tt> will point to.
     * @param context Context of the field.
     * @throws IllegalArgumentException If <tt>field</tt> points to
     * <tt>null</tt>.
     */
    public SubExpression(Field field, Variable context) {

        this(field, context, null);

    }

    /**
     * Constructor. Points <tt>this</tt> to whatever the specified
     * field points to in the specified context.
     * This version can be used for casting (if casting is allowed).
     * @param field Field <tt>this</tt> will point to.
     * @param context Context of the field.
     * @param castedVariableType The new variable type of the cast.
     * @throws IllegalArgumentException If <tt>field</tt> points to
     * <tt>null</tt>.
     */
    public SubExpression(Field field, Variable context, String castedVariableType) {

        // The check runs before a node exists, so a null field leaves no half-built node and no
        // entry in the field list.
        if (field == null) throw new IllegalArgumentException();
        _node = new FieldNode(field, context, castedVariableType);
        // The node is registered so later operators and enclosing expressions can collect every
        // field this tree refers to.
        _fields.add(_node);

    }

    /**
     * Constructor.
     * @param parameter The parameter this sub expression points to.
     */
    public SubExpression(Parameter parameter) {

        if (parameter == null) throw new IllegalArgumentException();
        _node = new ParameterNode(parameter);
        // The parameter node is listed so enclosing expressions can later find and bind every
        // parameter this tree uses.
        _parameters.add(_node);

    }
    
    /**
     * Constructor. Points <tt>this</tt> to the specified literal.
     * @param literal Literal of the sub expression.
     */
    public SubExpression(boolean literal) {

        _node = new LiteralNode(new BooleanLiteral(literal));

    }

    /**
     * Constructor. Points <tt>this</tt> to the specified literal.
     * @param literal Literal of the sub expression.
     */
    public SubExpression(byte literal) {

        // The byte, char, int, long and short constructors all widen to a long literal, so numeric
        // literals compare as one kind whatever their source width.
        _node = new LiteralNode(new LongLiteral(literal));

    }

    /**
     * Constructor. Points <tt>this</tt> to the specified literal.
     * @param literal Literal of the sub expression.
     */
    public SubExpression(char literal) {

        _node = new LiteralNode(new LongLiteral(literal));

    }

    /**
     * Constructor. Points <tt>this</tt> to the specified literal.
     * @param literal Literal of the sub expression.
     */
    public SubExpression(double literal) {

        // Float and double both become a double literal, so a float value is widened before it is
        // stored.
        _node = new LiteralNode(new DoubleLiteral(literal));

    }

    /**
     * Constructor. Points <tt>this</tt> to the specified literal.
     * @param literal Literal of the sub expression.
     */
    public SubExpression(float literal) {

        _node = new LiteralNode(new DoubleLiteral(literal));

    }

    /**
     * Constructor. Points <tt>this</tt> to the specified literal.
     * @param literal Literal of the sub expression.
     */
    public SubExpression(int literal) {

        _node = new LiteralNode(new LongLiteral(literal));

    }
    
    /**
     * Constructor. Points <tt>this</tt> to the specified literal.
     * @param literal Literal of the sub expression.
     */
    public SubExpression(long literal) {

        _node = new LiteralNode(new LongLiteral(literal));

    }
    
    /**
     * Constructor. Points <tt>this</tt> to the specified literal.
     * @param literal Literal of the sub expression.
     */
    public SubExpression(short literal) {

        _node = new LiteralNode(new LongLiteral(literal));

    }
    
    /**
     * Constructor. Points <tt>this</tt> to the specified literal.
     * @param literal Literal of the sub expression.
     */
    public SubExpression(String literal) {

        _node = new LiteralNode(new StringLiteral(literal));

    }

    /**
     * Constructor. Points <tt>this</tt> to the specified literal.
     * @param literal Literal of the sub expression.
     */
    public SubExpression(Object literal) {

        _node = new LiteralNode(new ObjectLiteral(literal));

    }

    /**
     * Constructor. Points <tt>this</tt> to the specified literal.
     * @param literal Literal of the sub expression.
     */
    public SubExpression(DatastoreObject literal) {

        _node = new LiteralNode(new LoidLiteral(literal));

    }

    /**
     * Constructor. Points <tt>this</tt> to the specified literal.
     * @param literal Literal of the sub expression.
     */
    public SubExpression(DatastoreObject[] literal) {

        _node = new LiteralNode(new LoidLiteralArray(literal));

    }
    
    /**
     * Constructor. Represents the &quot;contains&quot; operation of
     * a collection.
     * @param context Represents the context of the collection.
     * @param collectionExpression Represents the source collection.
     */
    public SubExpression(Variable context, SubExpression collectionExpression) {

        // The iterator node keeps the collection expression as its source, so that expression's
        // fields and parameters are copied here to stay visible to the outer query.
        _node = new CollectionIteratorNode(context, collectionExpression);
        _fields.addAll(collectionExpression._fields);
        _parameters.addAll(collectionExpression._parameters);

    }
    
    /**
     * Constructor. Points <tt>this</tt> to whatever the specified
     * variable points to in the specified context.
     * @param variable Variable <tt>this</tt> will point to.
     * @param isProjection If true it generates a <tt>SelfOidNode</tt>
     * if the variable's name is <tt>this</tt>.
     */
    public SubExpression(Variable variable, boolean isProjection) {

        // "this" becomes a self-oid node only for projections; in any other position it stays an
        // ordinary variable node.
        if (isProjection && "this".equals(variable.getName())) {
            _node = new SelfOidNode(variable);
        } else {
            _node = new VariableNode(variable);
        }

    }

    /**
     * Constructor. Points <tt>this</tt> to whatever the specified
     * expression points to.
     * @param expression Expression <tt>this</tt> will point to.
     * @throws NullPointerException If <tt>expression</tt> points to
     * <tt>null</tt>.
     */
    public SubExpression(Expression expression) {

        // A null expression fails here with a NullPointerException before any list is touched.
        _node = new ExpressionNode(expression);
        _fields.addAll(expression._fields);
        // Parameters are held per key in the expression's map, each key with a list of nodes; all
        // of them are flattened into one list, so a parameter used twice appears twice.
        Iterator iter = expression._parameters.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry entry = (Map.Entry) iter.next();
            List list = (List) entry.getValue();
            for (int i = 0; i < list.size(); ++i) {
                ParameterNode pn = (ParameterNode) list.get(i);
                _parameters.add(pn);
            }
        }

    }
    
    //
    // OPERATORS
    //
    
    /**
     * Queries for &quot;this + rhs&quot; if applied to a
     * numeric expression.
     * Also see the constant {@link #ADDITION}.
     * @param rhs The right hand side expression.
     * @return <tt>this</tt> for chaining.
     * @throws IllegalArgumentException If <tt>rhs</tt> points to
     * <tt>null</tt>.
     */
    public SubExpression add(SubExpression rhs) {

        if (rhs == null) throw new IllegalArgumentException();
        // The old node becomes the left operand, so chaining a.add(b).multiply(c) builds ((a + b)
        // * c), evaluated strictly left to right with no operator precedence.
        _node = new OperatorNode(_node, ADDITION, rhs._node);
        // The fields and parameters of rhs are merged only after the node is rebuilt; rhs itself
        // is left unchanged and can still be read.
        update(rhs);
        return this;

    }

    /**
     * Queries for &quot;this - rhs&quot; if applied to a
     * numeric expression.
     * Also see the constant {@link #SUBTRACTION}.
     * @param rhs The right hand side expression.
     * @return <tt>this</tt> for chaining.
     * @throws IllegalArgumentException If <tt>rhs</tt> points to
     * <tt>null</tt>.
     */
    public SubExpression subtract(SubExpression rhs) {

        if (rhs == null) throw new IllegalArgumentException();
        _node = new OperatorNode(_node, SUBTRACTION, rhs._node);
        update(rhs);
        return this;

    }

    /**
     * Queries for &quot;this * rhs&quot; if applied to a
     * numeric expression.
     * Also see the constant {@link #MULTIPLICATION}.
     * @param rhs The right hand side expression.
     * @return <tt>this</tt> for chaining.
     * @throws IllegalArgumentException If <tt>rhs</tt> points to
     * <tt>null</tt>.
     */
    public SubExpression multiply(SubExpression rhs) {

        if (rhs == null) throw new IllegalArgumentException();
        _node = new OperatorNode(_node, MULTIPLICATION, rhs._node);
        update(rhs);
        return this;

    }

    /**
     * Queries for &quot;this / rhs&quot; if applied to a
     * numeric expression.
     * Also see the constant {@link #DIVISION}.
     * @param rhs The right hand side expression.
     * @return <tt>this</tt> for chaining.
     * @throws IllegalArgumentException If <tt>rhs</tt> points to
     * <tt>null</tt>.
     */
    public SubExpression divide(SubExpression rhs) {

        if (rhs == null) throw new IllegalArgumentException();
        _node = new OperatorNode(_node, DIVISION, rhs._node);
        update(rhs);
        return this;

    }

    /**
     * Queries for &quot;this % rhs&quot; if applied to a
     * numeric expression.
     * Also see the constant {@link #MODULO}.
     * @param rhs The right hand side expression.
     * @return <tt>this</tt> for chaining.
     * @throws IllegalArgumentException If <tt>rhs</tt> points to
     * <tt>null</tt>.
     */
    public SubExpression modulo(SubExpression rhs) {

        if (rhs == null) throw new IllegalArgumentException();
        _node = new OperatorNode(_node, MODULO, rhs._node);
        update(rhs);
        return this;

    }
    
    /**
     * Queries for &quot;this + rhs&quot; if applied to a
     * string expression.
     * Also see the constant {@link #CONCATENATION}.
     * @param rhs The right hand side expression.
     * @return <tt>this</tt> for chaining.
     * @throws IllegalArgumentException If <tt>rhs</tt> points to
     * <tt>null</tt>.
     */
    public SubExpression concat(SubExpression rhs) {

        if (rhs == null) throw new IllegalArgumentException();
        _node = new OperatorNode(_node, CONCATENATION, rhs._node);
        update(rhs);
        return this;

    }
    
    /**
     * Queries for &quot;abs(this)&quot;.
     * Also see the constant {@link #ABS}.
     * @return <tt>this</tt> for chaining.
     */
    public SubExpression abs() {
        
        // Unary operators wrap the current node and add no fields or parameters, so the lists need
        // no update.
        _node = new OperatorNode(ABS, _node);
        return this;
        
    }
    
    /**
     * Queries for the plus operator.
     * Also see the constant {@link #PLUS}.
     * @return <tt>this</tt> for chaining.
     */
    public SubExpression plus() {
        
        _node = new OperatorNode(PLUS, _node);
        return this;
        
    }
    
    /**
     * Queries for the minus operator.
     * Also see the constant {@link #MINUS}.
     * @return <tt>this</tt> for chaining.
     */
    public SubExpression minus() {
        
        _node = new OperatorNode(MINUS, _node);
        return this;
        
    }

    /**
     * Queries for the complement operator.
     * Also see the constant ({@link #COMPLEMENT}).
     * @return <tt>this</tt> for chaining.
     */
    public SubExpression complement() {
        
        _node = new OperatorNode(COMPLEMENT, _node);
        return this;
        
    }

    /**
     * Converts all letters to uppercase of the expression that this sub
     * expression points to.
     * Also see the constant {@link #TO_UPPER_CASE}.
     * @return <tt>this</tt> for chaining.
     */
    public SubExpression toUpperCase() {

        _node = new OperatorNode(TO_UPPER_CASE, _node);
        return this;

    }

    /**
     * Converts all letters to lowercase of the expression that this sub
     * expression points to.
     * Also see the constant {@link #TO_LOWER_CASE}.
     * @return <tt>this</tt> for chaining.
     */
    public SubExpression toLowerCase() {

        // A string literal is lowercased at once, so the query carries the result as a constant
        // and no operator node is added; toUpperCase has no such shortcut and always wraps.
        if (isStringLiteral()) {
            _node = new LiteralNode(
                    new StringLiteral(((StringLiteral) ((LiteralNode) _node)
                    .getLiteral()).getStringLiteral().toLowerCase()));
        } else {
            _node = new OperatorNode(TO_LOWER_CASE, _node);
        }
        return this;

    }
    
    //
    // GETTERS
    //
    
    /**
     * @return <tt>true</tt> if this is a literal pointing to a string,
     * otherwise <tt>false</tt>.
     */
    public boolean isStringLiteral() {

        // A literal type code of 4 marks a string literal; the cast is reached only once the node
        // type is LITERAL_TYPE.
        if (getType() == LITERAL_TYPE
                && ((LiteralNode) _node).getLiteral().getType()
                == 4) {
            return true;
        } else {
            return false;
        }

    }

    /**
     * @return <tt>true</tt> if this is a literal pointing to a number,
     * otherwise <tt>false</tt>.
     */
    public boolean isLongLiteral() {

        // A literal type code of 3 marks a number literal here.
        if (getType() == LITERAL_TYPE
                && ((LiteralNode) _node).getLiteral().getType()
                == 3) {
            return true;
        } else {
            return false;
        }

    }

    /**
     * @return <tt>true</tt> if this is a parameter,
     * otherwise <tt>false</tt>.
     */
    public boolean isParameter() {

        if (getType() == PARAMETER_TYPE) {
            return true;
        } else {
            return false;
        }

    }

    /**
     * @return Gets the string stored in the literal node or <tt>null</tt>
     *   if the literal is not a string literal.
     */
    public String getStringLiteralValue() {

        if (isStringLiteral()) {
            return ((StringLiteral) ((LiteralNode) _node).getLiteral())
                    .getStringLiteral();
        } else {
            return null;
        }

    }

    /**
     * @return The type of the expression. See the constants: 
     * {@link #OPERATOR_TYPE}, {@link #FIELD_TYPE}, {@link #PARAMETER_TYPE},
     * {@link #LITERAL_TYPE} and {@link #SUBEXPRESSION_TYPE}.
     */
    public int getType() {

        return _node.getType();

    }

    /**
     * If this is a literal sub expression, the identification code
     * of that type.
     * @return Type if this is literal or -1.
     */
    public int getLiteralTypeCode() {
      // -1 is returned for any node that is not a literal, so callers must check for it before
      // treating the value as a type code.
      if (_node.getType() == LITERAL_TYPE) {
        return ((LiteralNode) _node).getLiteral().getQueryTypeCode();
      }
      return -1;
    }
    
    //
    // OVERRIDDEN METHODS
    //

    /**
     * @see java.lang.Object#toString()
     */
    public String toString() {
        
        return print(new StringBuffer()).toString();
        
    }
    
    //
    // PACKAGE INTERFACE
    //

    /**
     * @return The node of this sub expression.
     */
    Node getNode() {
        
        return _node;
        
    }
    
    /**
     * @param buffer To print to.
     * @return Given buffer.
     */
    StringBuffer print(StringBuffer buffer) {

        // A null node prints nothing, so the buffer comes back unchanged.
        print(buffer, _node);
        return buffer;
        
    }
    
    //
    // HELPERS
    //
    
    /**
     * Updates the list of fields and parameters.
     * @param rhs Contains the fields and parameters to be added.
     */
    private void update(SubExpression rhs) {
        
        // Lists are appended without removing duplicates, so combining an expression with itself
        // lists each field twice.
        _fields.addAll(rhs._fields);
        _parameters.addAll(rhs._parameters);
        
    }

    /**
     * Calls the print method of the node.
     * @param buffer To print to.
     * @param node Node to print.
     */
    private void print(StringBuffer buffer, Node node) {

        if (node != null) node.print(buffer);
        
    }

    public String getHint() {

        // The hint lives on the current root node, so a hint set before an operator is applied
        // stays on the old node, which becomes a child.
        return _node.getHint();

    }

    public void setHint(String hint) {

        _node.setHint(hint);

    }

  /**
   * Converts this subexpression to a literal
   * @param literal The literal object
   */
  public void convertToObjectLiteral(Object literal) {
    // The convert methods replace only the node; the field and parameter lists keep what the
    // earlier node had gathered.
    _node = new LiteralNode(new ObjectLiteral(literal));
  }
  
  /**
   * Converts this subexpression to a literal
   * @param literal The literal loid
   */
  public void convertToLoidLiteral(long literal) {
    _node = new LiteralNode(new LoidLiteral(literal));
  }
  
  /**
   * Converts this subexpression to a literal
   * @param literal The literal string
   */
  public void convertToStringLiteral(String literal) {
    _node = new LiteralNode(new StringLiteral(literal));
  }
  
  /**
   * Converts this subexpression to a literal
   * @param literal The literal number
   */
  public void convertToLongLiteral(long literal) {
    _node = new LiteralNode(new LongLiteral(literal));
  }
  
}
