/*
 * Derives a coarse query type (NULL, BOOLEAN, NUMBER, STRING or LOID, or -1 when unmapped) plus an
 * array flag and a set of allowed operator codes, from a literal, a field node or a variable node.
 * Callers compare two sides with isCompatibleTo or isSameType and test an operator with
 * isCompatibleWith. Types built from field or variable nodes keep that node so isNullable, isField
 * and isVariable can consult it later; literal-built types keep none. All state is final and set
 * in the constructors, so an instance does not change after construction.
 */
package com.bralevo.odbms.query;

import com.bralevo.odbms.common.Logger;
import com.bralevo.odbms.model.DatastoreSchemaField;
import com.bralevo.odbms.model.PrimitiveSchemaClass;
import com.bralevo.odbms.model.SchemaFieldConstants;
import com.bralevo.odbms.model.SystemSchemaClass;
import com.bralevo.odbms.model.transcriber.Transcriber;
import com.bralevo.odbms.net.Constants;
import com.bralevo.odbms.net.Types;

import java.util.BitSet;

/**
 * Represents a type of a predicate/SubExpression.
 */
final class SubExpressionType {
  
  private final static String LOGNAME = SubExpressionType.class.getName();
  /**
   * Read once when the class loads; each constructor tests it first, so the log arguments are only
   * built when logging is on.
   */
  private static boolean LOGGING = PackageHelper.LOGGING;
  private final static Logger LOGGER = PackageHelper.LOGGER;

  //
  // CONSTANT
  //

  private final static int NULL = 0;
  /**
   * Internal categories, numbered independently of the query type codes switched on below; -1
   * stands for any code that maps to none of them.
   */
  private final static int BOOLEAN = 1;
  private final static int NUMBER = 2;
  private final static int STRING = 3;
  private final static int LOID = 4;

  /**
   * One instance shared by every NULL-typed literal, allowing only equals and not-equals; changing
   * it would change all of them.
   */
  private final static BitSet NULL_SUPPORTED_QUERY_OPERATORS = new BitSet(Constants.QUERY_OPERATOR_MAX_INDEX);

  static {
    NULL_SUPPORTED_QUERY_OPERATORS.set(Constants.QUERY_COMPARISON_OPERATOR_EQUALS);
    NULL_SUPPORTED_QUERY_OPERATORS.set(Constants.QUERY_COMPARISON_OPERATOR_NOT_EQUALS);
  }

  //
  // MEMBERS
  //

  /**
   * The type of the literal/field.
   */
  private final int _type;

  /**
   * Whether the literal/field is a collection.
   */
  private final boolean _isArray;

  /**
   * Bits of applicable operators are set to one.
   */
  private final BitSet _supportedOperators;

  /**
   * The node this type came from; null for literal-built types, which makes isField and isVariable
   * false and isNullable fall through to false.
   */
  private final Node _node;

  //
  // CONSTRUCTORS
  //

  /**
   * Constructor.
   * @param literal Derive the type from this literal.
   */
  public SubExpressionType(Literal literal) {

    if (LOGGING) LOGGER.entering(LOGNAME, "SubExpressionType", new Object[]{literal, new Integer(literal.getType())});
    // A null literal becomes a scalar NULL type that accepts only the two equality operators.
    if (literal.isNull()) {

      _type = NULL;
      _isArray = false;
      _supportedOperators = NULL_SUPPORTED_QUERY_OPERATORS;

    } else {

      _isArray = literal.isArray();

      // For arrays the component code decides the category, so a literal array of numbers gives
      // NUMBER with _isArray true, which isCompatibleTo matches against a number field of dynamic
      // cardinality.
      if (_isArray) {
        _type = getTypeFromLiteralTypecode(literal.getQueryComponentTypeCode());
      } else {
        _type = getTypeFromLiteralTypecode(literal.getQueryTypeCode());
      }

      // Taken from the literal even for arrays, though isCompatibleWith ignores this set when
      // _isArray is true.
      _supportedOperators = literal.getSupportedOperators();

    }
    _node = null;

    if (LOGGING) LOGGER.exiting(LOGNAME, "SubExpressionType", this);
  }

  /**
   * Constructor.
   * @param node Derive the type from this node.
   */
  public SubExpressionType(FieldNode node) {

    if (LOGGING) LOGGER.entering(LOGNAME, "SubExpressionType", node);
    _node = node;
    // The schema field reached at the end of the field's path supplies both the transcriber and
    // the type code.
    DatastoreSchemaField field = node.getPathType();

    Transcriber transcriber = field.getTranscriber();

    // Without a transcriber there is no operator set, so construction stops with
    // INVALID_FIELD_DOMAIN, logged through PackageHelper.
    if (transcriber == null) {
      throw PackageHelper.logException(LOGNAME, "SubExpressionType",
          new QueryException("INVALID_FIELD_DOMAIN", new Object[]{field.getName(), SystemSchemaClass.getDomainAsString(field)}));
    }
    _supportedOperators = transcriber.getSupportedQueryOperators();
    // Maps the field's query type code to a category; the array flag mostly depends on
    // cardinality, with different rules per code.
    switch (field.getQueryTypeCode()) {

      case 0:
      case 1:
      case 2:
      case 3:
      case 4:
      case 6:
      case 8:
      case 12:
      case 13:
      case 14:
      case 15:
      case 16:
      case 17: {

        _type = NUMBER;
        // Only DYNAMIC_CARDINALITY counts as an array here; any other cardinality gives a scalar.
        _isArray = field.getCardinality() == SchemaFieldConstants.DYNAMIC_CARDINALITY;
        break;
      }

      case 5: {

        // Code 5 splits three ways: single cardinality gives scalar NUMBER, list cardinality gives
        // STRING array, any other cardinality gives scalar STRING.
        if (field.getCardinality() == SchemaFieldConstants.SINGLE_CARDINALITY) {
          _type = NUMBER;
          _isArray = false;
        } else {
          _type = STRING;
          _isArray = field.getCardinality() == SchemaFieldConstants.LIST_CARDINALITY;
        }
        break;

      }

      case 7: {

        // Code 7 is BOOLEAN only when the domain is the O_BOOL instance itself; other domains with
        // this code are numbers.
        if (field.getDomain() == PrimitiveSchemaClass.O_BOOL) {
          _type = BOOLEAN;
        } else {
          _type = NUMBER;
        }
        _isArray = field.getCardinality() == SchemaFieldConstants.DYNAMIC_CARDINALITY;
        break;

      }

      // Code 19 is always a STRING array, whatever the field's cardinality.
      case 19: {

        _type = STRING;
        _isArray = true;
        break;

      }

      case 10: {

        _type = LOID;
        _isArray = field.getCardinality() == SchemaFieldConstants.DYNAMIC_CARDINALITY;
        break;

      }

      // Unmapped codes get -1; two such types still count as compatible with each other, and
      // toString prints an empty string for them.
      default: {

        _type = -1;
        _isArray = false;

      }

    }
    if (LOGGING) LOGGER.exiting(LOGNAME, "SubExpressionType", this);
  }

  /**
   * Constructor.
   * @param node Derive the type from this node.
   */
  public SubExpressionType(VariableNode node) {

    // The node must already be resolved, because both the transcriber and the schema class are
    // read from it.
    if (LOGGING) LOGGER.entering(LOGNAME, "SubExpressionType", node);
    _node = node;
    // Variable types are never arrays.
    _isArray = false;
    Transcriber transcriber = node.getDatastoreSchemaClassTranscriber();
    _supportedOperators = transcriber.getSupportedQueryOperators();
    final int type = node.getDatastoreSchemaClass().getQueryTypeCode();
    switch (type) {

      case 0:
      case 1:
      case 2:
      case 3:
      case 4:
      case 6:
      case 8:
      case 12:
      case 13:
      case 14:
      case 15:
      case 16:
      case 17: {

        _type = NUMBER;
        break;
      }

      // Unlike fields, code 5 here is always STRING, with no cardinality check.
      case 5: {

        _type = STRING;
        break;

      }

      case 7: {

        if (node.getDatastoreSchemaClass() == PrimitiveSchemaClass.O_BOOL) {
          _type = BOOLEAN;
        } else {
          _type = NUMBER;
        }
        break;

      }

      case 10: {

        _type = LOID;
        break;

      }

      default: {

        _type = -1;

      }

    }
    if (LOGGING) LOGGER.exiting(LOGNAME, "SubExpressionType", this);
  }

  //
  // GETTERS
  //

  /**
   * Whether type could be relevant for queries.
   * @param rhs To compare to.
   * @return <tt>true</tt> if this is compatible to <tt>rhs</tt>
   */
  public boolean isCompatibleTo(SubExpressionType rhs) {

    // Both category and array flag must match: number against number[] fails here but passes
    // isSameType, which ignores the flag.
    if (_type == rhs._type && _isArray == rhs._isArray) {
      return true;
    } else {
      return false;
    }

  }

  /**
   * @param rhs
   * @return <tt>true</tt> if this and <tt>rhs</tt> have the same type.
   */
  public boolean isSameType(SubExpressionType rhs) {

    if (_type == rhs._type) {
      return true;
    } else {
      return false;
    }

  }

  /**
   * Whether this type can be used with <tt>operator</tt>.
   * @param operator To check.
   * @return <tt>true</tt> if this is compatible with <tt>operator</tt>.
   */
  public boolean isCompatibleWith(Operator operator) {

    // Arrays accept only the listed emptiness, equality and set operators and never consult
    // _supportedOperators; inside this branch _isArray is true, so the listed ones return true.
    if (_isArray) {
      if (operator == Operator.IS_EMPTY
              || operator == Operator.NOT_IS_EMPTY
              || operator == Operator.EQUALS
              || operator == Operator.NOT_EQUALS
              || operator == Operator.EQUAL_SETS
              || operator == Operator.NOT_EQUAL_SETS
              || operator == Operator.INTERSECTS
              || operator == Operator.NOT_INTERSECTS
              || operator == Operator.SUPERSET_OF
              || operator == Operator.NOT_SUPERSET_OF
              || operator == Operator.SUBSET_OF
              || operator == Operator.NOT_SUBSET_OF) {
        return _isArray;
      } else {
        return false;
      }
    } else {
      // Scalars look up the operator's query type code as a bit index in the supported set.
      return _supportedOperators.get(operator.getQueryTypeCode());
    }

  }

  /**
   * @return <tt>true</tt> if this is an array type.
   */
  public boolean isArray() {

    return _isArray;

  }

  /**
   * @return <tt>true</tt> if this is the <tt>NULL</tt> type.
   */
  public boolean isNull() {

    if (_type == NULL) {
      return true;
    } else {
      return false;
    }

  }

  /**
   * A scalar LOID is always nullable; otherwise only field and variable types can be, and
   * literal-built types, the NULL type included, answer false.
   */
  public boolean isNullable() {

    if (!_isArray && _type == LOID) return true;

    if (_node != null) {
      if (_node instanceof FieldNode) {
        // A field with a NULL synthetic field is nullable regardless of its domain.
        boolean isNull = ((FieldNode) _node).getPathType().getSyntheticField(SchemaFieldConstants.NULL_SYNTHETIC_FIELD) != null;
        if (isNull) return isNull;
        Object domain = ((FieldNode) _node).getPathType().getDomain();
        // Otherwise only a primitive domain can be nullable, and then only if Types says its type
        // code is nullable in the backend.
        if (!(domain instanceof PrimitiveSchemaClass)) return false;
        return Types.isBackendNullable((byte) ((PrimitiveSchemaClass) domain).getTypeCode());
      } else if (_node instanceof VariableNode) {
        // Uses the flag set by VariableNode.resolve: true for schema classes, boxed classes and
        // String, false for primitive type names.
        return ((VariableNode) _node).isNullable();
      }
    }
    return false;
  }

  /**
   * @return <tt>true</tt> if this is the <tt>LOID</tt> type.
   */
  public boolean isLoid() {

    // Excludes arrays, so a LOID[] type is not a LOID here.
    if (!_isArray && _type == LOID) {
      return true;
    } else {
      return false;
    }

  }

  /**
   * @return <tt>true</tt> if this is a <tt>Field</tt> type.
   */
  public boolean isField() {

    if (_node != null && _node instanceof FieldNode) {
      return true;
    } else {
      return false;
    }

  }

  /**
   * @return <tt>true</tt> if this is a <tt>Variable</tt> type.
   */
  public boolean isVariable() {

    if (_node != null && _node instanceof VariableNode) {
      return true;
    } else {
      return false;
    }

  }

  /**
   * @return node
   */
  public Node getNode() {

    return _node;

  }

  /**
   * {@inheritDoc}
   */
  public String toString() {

    StringBuffer buffer = new StringBuffer();
    // Category name plus "[]" for arrays, e.g. a dynamic-cardinality LOID field prints "->[]".
    switch (_type) {

      case NULL: {

        buffer.append("null");
        break;

      }

      case BOOLEAN: {

        buffer.append("boolean");
        break;

      }

      case NUMBER: {

        buffer.append("number");
        break;

      }

      case STRING: {

        buffer.append("string");
        break;

      }

      case LOID: {

        buffer.append("->");
        break;

      }

    }
    if (_isArray) {
      buffer.append("[]");
    }
    return buffer.toString();

  }

  /**
   *
   * @param type typecode of query "typed" types
   * @return either one of {@link #BOOLEAN}, {@link #NUMBER},
   * {@link #STRING}, {@link #LOID} or -1 if the type has not been found
   */
  private static int getTypeFromLiteralTypecode(final int type) {

    // Literal type codes are numbered separately from the field codes used in the constructors:
    // literal code 8 gives BOOLEAN here, while field code 8 gives NUMBER.
    switch (type) {

      case 8: {

        return BOOLEAN;

      }

      case 1:
      case 2:
      case 9: {

        return NUMBER;

      }

      case 3: {

        return STRING;

      }

      case 4: {

        return LOID;

      }

      default:

        return -1;

    }

  }

}
