/*
 * Translates a parsed query tree into the expression objects of the odbms query API. Each visit
 * method receives one node together with the already converted results of its children, reached
 * through the NodeVisitor adapter. Leaf visits turn fields, variables, parameters and literals
 * into SubExpression values, and operator visits combine them into Expression trees, ordering
 * terms or a ProjectionResult. Shared state lives in the instance: varNodeMap keeps one Variable
 * per identifier so later references and contains-style calls reuse it, and stringFields and
 * stringParams decide whether '+' adds or concatenates. processField resolves navigation chains
 * against metadata so that a literal compared to a field can be rewritten to that field's type
 * before the comparison is built.
 */
package com.bralevo.core.vds;

import com.bralevo.core.common.BindingSupportImpl;
import com.bralevo.core.jdo.query.AddNode;
import com.bralevo.core.jdo.query.AggregateCountStarNode;
import com.bralevo.core.jdo.query.AggregateNode;
import com.bralevo.core.jdo.query.AndNode;
import com.bralevo.core.jdo.query.ArgNode;
import com.bralevo.core.jdo.query.ArrayNode;
import com.bralevo.core.jdo.query.AsValueNode;
import com.bralevo.core.jdo.query.BinaryNode;
import com.bralevo.core.jdo.query.CastNode;
import com.bralevo.core.jdo.query.CastedThisNode;
import com.bralevo.core.jdo.query.CompareOpNode;
import com.bralevo.core.jdo.query.EqualNode;
import com.bralevo.core.jdo.query.ExistsNode;
import com.bralevo.core.jdo.query.FieldNavNode;
import com.bralevo.core.jdo.query.FieldNode;
import com.bralevo.core.jdo.query.GroupingNode;
import com.bralevo.core.jdo.query.ImportNode;
import com.bralevo.core.jdo.query.InNode;
import com.bralevo.core.jdo.query.LeafNode;
import com.bralevo.core.jdo.query.LikeNode;
import com.bralevo.core.jdo.query.LiteralInValueNode;
import com.bralevo.core.jdo.query.LiteralNode;
import com.bralevo.core.jdo.query.MatchRegexConverter;
import com.bralevo.core.jdo.query.MethodNode;
import com.bralevo.core.jdo.query.MultiplyNode;
import com.bralevo.core.jdo.query.Node;
import com.bralevo.core.jdo.query.NodeVisitor;
import com.bralevo.core.jdo.query.NotEqualNode;
import com.bralevo.core.jdo.query.OrNode;
import com.bralevo.core.jdo.query.OrderNode;
import com.bralevo.core.jdo.query.ParamNode;
import com.bralevo.core.jdo.query.ParamNodeProxy;
import com.bralevo.core.jdo.query.ParserBase;
import com.bralevo.core.jdo.query.PrimaryExprNode;
import com.bralevo.core.jdo.query.ReservedFieldNode;
import com.bralevo.core.jdo.query.ResultNode;
import com.bralevo.core.jdo.query.SubQueryNode;
import com.bralevo.core.jdo.query.UnaryNode;
import com.bralevo.core.jdo.query.UnaryOpNode;
import com.bralevo.core.jdo.query.VarBindingNode;
import com.bralevo.core.jdo.query.VarNode;
import com.bralevo.core.jdo.query.VarNodeProxy;
import com.bralevo.core.metadata.ClassMetaData;
import com.bralevo.core.metadata.FieldMetaData;
import com.bralevo.core.metadata.ModelMetaData;
import com.bralevo.core.vds.metadata.VdsField;
import com.bralevo.odbms.query.Expression;
import com.bralevo.odbms.query.ExpressionPart;
import com.bralevo.odbms.query.Field;
import com.bralevo.odbms.query.Operator;
import com.bralevo.odbms.query.OrderByExpression;
import com.bralevo.odbms.query.Parameter;
import com.bralevo.odbms.query.Projection;
import com.bralevo.odbms.query.StringWrapper;
import com.bralevo.odbms.query.SubExpression;
import com.bralevo.odbms.query.Variable;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;

/**
 * An instance is tied to the candidate class, parser, parameter list and naming policy given to
 * its constructor. Its maps fill up as nodes are visited and are never cleared in this class, so
 * state from earlier visits carries into later ones.
 */
public class Converter implements Visitor {

    // maps variable names to Variable.
    HashMap varNodeMap;

    // field names that are in String format
    HashSet stringFields;

    // Contains variable names of parameters that are of type String
    HashSet stringParams;

    /**
     * Model metadata taken from the candidate class; used to find the class metadata of variable
     * and parameter types.
     */
    ModelMetaData _jmd;
    /**
     * Candidate class metadata; unqualified field names in visit(FieldNode), isCollection, isMap
     * and their embedded variants are all looked up here.
     */
    ClassMetaData _cmd;
    /**
     * Declared parameters, kept for containsParam; may be null when none were given.
     */
    ParamNode[] _params;
    /**
     * Collects types reached while converting fields: visit(FieldNode) adds the field's
     * typeMetaData.cls and processField adds fmd.type for every navigated field that has type
     * metadata.
     */
    HashSet extraClasses;

    /**
     * Resolves variable, parameter and cast type names, and its isVod7QueryBehavior() result
     * changes how contains-style quantifiers are built and joined.
     */
    private ParserBase qParser;

    /**
     * Maps class metadata to the class names written into the produced expressions; the
     * constructor also hands it to the parser.
     */
    private NamingPolicy _namingPolicy;

    /**
     * Passed into each SubExpression built for a variable; false until setIsProjection changes it.
     */
    private boolean isProjection;

    /**
     * Shared by all instances and used only by the pattern method case in visit(MethodNode) to
     * turn a string literal into a match pattern plus wildcard and case flags.
     */
    private static final MatchRegexConverter matchRegexConverter = new MatchRegexConverter('*','?','\\');

    /**
     * Suffixes appended to a schema field name so the term addresses a collection's elements, a
     * map's keys or a map's values; for a collection stored as items, makeFieldNode yields
     * items.elements.
     */
    static final String ELEMENTS_POSTFIX = ".elements";
    static final String KEYS_POSTFIX = ".keys";
    static final String VALUES_POSTFIX = ".values";

    /**
     * Only parameters whose declared type is exactly the text String are recorded in stringParams,
     * so one declared as java.lang.String is not treated as a string by visit(AddNode). The naming
     * policy is also set on the parser here, before any node is visited.
     */
    public Converter(ClassMetaData cmd, ParserBase qparser, ParamNode[] params, NamingPolicy namingPolicy) {
        _cmd = cmd;
        _jmd = cmd.jmd;
        _namingPolicy = namingPolicy;

        qParser = qparser;
        qParser.setNamingPolicy(namingPolicy);
        varNodeMap = new HashMap();
        stringParams = new HashSet();
        stringFields = new HashSet();
        // A null parameter array leaves stringParams empty; _params keeps the null and
        // containsParam then answers -1.
        if (params != null)
            for (int i = 0; i < params.length; i++) {
                if ("String".equals(params[i].getType()))
                    stringParams.add(params[i].getIdentifier());
            }
        _params = params;
        extraClasses = new HashSet();
        isProjection = false;
    }

    /**
     * convert to + or - in VDS filters
     *
     * @param node
     * @param results
     * @return
     */
    public ExpressionPart visit(AddNode node, ExpressionPart[] results) {
        // Folds the operands from left to right: for a + b - c the first pass builds a + b and the
        // second subtracts c from that result, with node.ops[i] holding the operator between
        // operand i and i + 1. With a single operand the loop never runs and null is returned.
        SubExpression se1 = (SubExpression) results[0];
        SubExpression se2 = null;
        SubExpression sexpr = null;
        for (int i = 0; i < results.length - 1; i++) {
            se2 = (SubExpression) results[i + 1];
            // Operator code 0 is a plus, which becomes concatenation when either side is
            // string-like: an operand of type 4 with literal type code 3, a type 3 operand whose
            // text names a String parameter, or a type 2 operand whose text names a field that
            // visit(FieldNode) put in stringFields. Every other plus is numeric addition, and any
            // non-zero code subtracts.
            if (node.ops[i] == 0) {
                if ((se1.getType() == 4 &&
                        se1.getLiteralTypeCode() == 3)
                        || (se2.getType() == 4 &&
                        se2.getLiteralTypeCode() == 3)) {
                    sexpr = se1.concat(se2);
                } else if ((se1.getType() == 3 &&
                        stringParams.contains(se1.toString()))
                        || (se2.getType() == 3 &&
                        stringParams.contains(se2.toString()))) {
                    sexpr = se1.concat(se2);
                } else if ((se1.getType() == 2 &&
                        stringFields.contains(se1.toString()))
                        || (se2.getType() == 2 &&
                        stringFields.contains(se2.toString()))) {
                    sexpr = se1.concat(se2);
                } else
                    sexpr = se1.add(se2);
            } else {
                sexpr = se1.subtract(se2);
            }
            // The running result becomes the left operand of the next step.
            se1 = sexpr;
        }
        return sexpr;
    }

    /**
     * Convert multiply to *, / or % in VDS filters
     *
     * @param node
     * @param results
     * @return
     */
    public ExpressionPart visit(MultiplyNode node, ExpressionPart[] results) {
        // Left fold like visit(AddNode): for a * b % c the result is (a * b) % c. Code 2 takes the
        // modulo, 0 multiplies and any other code divides. Unlike addition, a single operand is
        // returned unchanged.
        SubExpression se1 = (SubExpression) results[0];
        SubExpression se2 = null;
        for (int i = 0; i < results.length - 1; i++) {
            se2 = (SubExpression) results[i + 1];

            if (node.ops[i] == 2) {
                se1 = se1.modulo(se2);
            } else if (node.ops[i] == 0)
                se1 = se1.multiply(se2);
            else
                se1 = se1.divide(se2);
        }
        return se1;
    }

    /**
     * Convert constants in VDS format.
     *
     * @param node
     * @param results
     * @return
     */
    public ExpressionPart visit(LiteralNode node, ExpressionPart[] results) {
        // Each literal kind is turned into a SubExpression of the matching Java value; a kind not
        // listed leaves sexpr null, and null is returned.
        SubExpression sexpr = null;
        String actualString;
        switch (node.type) {
            case 1:
                // NOTE: we assume that single quotes in the VOL have been
                // unescaped already.
                actualString = node.value;
                sexpr = new SubExpression(actualString);
                break;
            case 4:
                // Only the first character of the text is kept.
                sexpr = new SubExpression(node.value.charAt(0));
                break;
            case 5:
                // drop a trailing L suffix
                actualString = node.value;
                // For the text 123L the suffix is removed and 123 parsed; a value outside the long
                // range makes Long.valueOf throw NumberFormatException.
                if (actualString.endsWith("L") || actualString.endsWith("l")) {
                    actualString = actualString.substring(0, actualString.length() - 1);
                }
                sexpr = new SubExpression(Long.valueOf(actualString).longValue());
                break;
            case 3:
                // Inside an equality or inequality the text becomes a real boolean value so it can
                // be compared with a boolean field; anywhere else the literal stands alone as a
                // condition and convertToBooleanTree rewrites it as a constant comparison.
                // Boolean.valueOf yields true only for the text true in any letter case, so any
                // other text becomes false.
                if (node.parent instanceof EqualNode || node.parent instanceof NotEqualNode) {
                    // ???? hack for boolean comparisons
                    sexpr = new SubExpression(Boolean.valueOf(node.value).booleanValue());
                } else {
                    return convertToBooleanTree(node);
                }

                break;
            case 7:
                // Parsed with Double.valueOf, so text such as 1.5 or 2e3 becomes a double;
                // unparsable text throws NumberFormatException.
                sexpr = new SubExpression(Double.valueOf(node.value).doubleValue());
                break;
            case 8:
                // The cast to Object picks the object constructor, giving a null literal;
                // visit(FieldNode) checks for this literal kind when a collection is compared to
                // null.
                sexpr = new SubExpression((Object) null);
                break;
            case 9:
                // These two kinds keep the raw text as a string SubExpression.
                sexpr = new SubExpression(node.value);
                break;
            case 10:
                sexpr = new SubExpression(node.value);
                break;
        }

        return sexpr;
    }

    /**
     * Convert not-equals to VDS
     *
     * @param node
     * @param results
     * @return
     */
    public ExpressionPart visit(NotEqualNode node, ExpressionPart[] results) {
        // When both sides are plain values, a literal on one side may first be rewritten to the
        // other side's field type, then one comparison is built. If either side is already an
        // Expression it is a boolean condition, so inequality is expanded into an exclusive-or by
        // expandTree.
        if (results[0] instanceof SubExpression &&
                results[1] instanceof SubExpression) {
            // handleLiteralTypeToFieldType changes the SubExpression objects in results in place,
            // so the Expression built next sees the converted literal.
            handleLiteralTypeToFieldType(node, results);
            return new Expression((SubExpression) results[0], Operator.NOT_EQUALS,
                    (SubExpression) results[1]);
        }
        return expandTree(results[0], results[1], false);
    }

    /**
     * Convert equals to VDS equals
     *
     * @param node
     * @param results
     * @return
     */
    public ExpressionPart visit(EqualNode node, ExpressionPart[] results) {
        // Same shape as the not-equal case, but two boolean conditions are equal when both hold or
        // both fail, which expandTree builds when isEqual is true.
        if (results[0] instanceof SubExpression &&
                results[1] instanceof SubExpression) {
            handleLiteralTypeToFieldType(node, results);

            return new Expression((SubExpression) results[0], Operator.EQUALS,
                    (SubExpression) results[1]);
        }

        return expandTree(results[0], results[1], true);
    }

    /**
     * Convert like to VDS. The JDOQL wildcards % and _ are converted to the
     * VDS wildcards * and ?.
     *
     * @param node
     * @param results
     * @return
     */
    public ExpressionPart visit(LikeNode node, ExpressionPart[] results) {
        // Only a pair of plain values can become a match; otherwise the two sides are treated as
        // boolean conditions and joined by expandTree as an equality.
        if (results[0] instanceof SubExpression &&
                results[1] instanceof SubExpression) {
            SubExpression right = (SubExpression) results[1];
            if (right.isStringLiteral()) {
                boolean wild = false;
                // Each % becomes * and each _ becomes ?, and wild records whether any replacement
                // happened: ab%c_ turns into ab*c? and is matched, while abc has none and becomes
                // a plain equality. No escape characters are recognised.
                char[] x = right.getStringLiteralValue().toCharArray();
                for (int i = 0; i < x.length; i++) {
                    if (x[i] == '%') {
                        x[i] = '*';
                        wild = true;
                    } else if (x[i] == '_') {
                        x[i] = '?';
                        wild = true;
                    }
                }
                String pattern = new String(x);
                Operator.ComparisonOperator pred;
                if (wild) {
                    pred = Operator.MATCHES;
                } else {
                    pred = Operator.EQUALS;
                }

                return new Expression((SubExpression) results[0], pred,
                        new SubExpression(pattern));
            } else if (right.isParameter()) {
                return new Expression((SubExpression) results[0], Operator.MATCHES,
                        (SubExpression) results[1]);
            } else {
                // Any other right side, such as a field or a computed value, is rejected.
                throw BindingSupportImpl.getInstance().invalidOperation(
                        "like only supported for String Literals and Parameters")
                        .Throw();
            }
        }
        return expandTree(results[0], results[1], true);
    }

    /**
     * Convert <,>,>=,<= into VDS <,>,>=,<=
     *
     * @param node
     * @param results
     * @return
     */
    public ExpressionPart visit(CompareOpNode node, ExpressionPart[] results) {

        // Both sides must be plain values, since the casts below accept only SubExpression;
        // literals are aligned with the field type first, as for equality.
        handleLiteralTypeToFieldType(node, results);

        SubExpression se1 = (SubExpression) results[0];
        SubExpression se2 = (SubExpression) results[1];

        // Operator codes 1 to 4 map to >, <, >= and <= in that order; any other code gives null.
        if (node.op == 1)
            return new Expression(se1, Operator.GREATER_THAN, se2);
        else if (node.op == 2)
            return new Expression(se1, Operator.LESS_THAN, se2);
        else if (node.op == 3)
            return new Expression(se1, Operator.GREATER_THAN_OR_EQUALS, se2);
        else if (node.op == 4)
            return new Expression(se1, Operator.LESS_THAN_EQUALS, se2);

        // should not happen
        return null;
    }

    /**
     * Handles a wrapper around a child. A cast wrapper passes its child's result through, an
     * already built condition is returned as is, a lone boolean field becomes field == true, and
     * shapes that give no condition yield null.
     */
    public ExpressionPart visit(UnaryNode node, ExpressionPart[] results) {
        // empty unary node
        if (node.childList == null)
            return null;

        // skip casting (not supported yet).
        if (node instanceof CastNode)
            return results[0];

        //  processed some, but not all
        if (results[0] instanceof Expression) {
            return (Expression) results[0];
        }

        // look ahead for simple expressions values

        if (node.childList instanceof MethodNode
                && ((MethodNode) node.childList).getMethod() == 4) {
            // the case where there is an unbound variable is not supported
            throw BindingSupportImpl.getInstance().unsupportedOperation("unbound variable is not supported").Throw();
        }

        if (isBooleanNode(node.childList)) {
            return new Expression(new SubExpression("true"), Operator.EQUALS,
                    new SubExpression("true"));
        }

        // Only a single field child with typeCode 1 or 9 becomes an explicit comparison with true;
        // a field followed by siblings falls through to null.
        if (node.childList instanceof FieldNode && node.childList.next == null) {
            FieldNode fn = (FieldNode) node.childList;

            if (fn.fmd.typeCode == 1
                    || fn.fmd.typeCode == 9) {
                return new Expression((SubExpression) results[0], Operator.EQUALS,
                        new SubExpression(true));
            }
        }

        return null;
    }

    /**
     * Applies a prefix operator to the child's result. Codes 1 to 3 map to minus, plus and
     * complement on a value. Code 4 negates: a condition is negated, a boolean literal child is
     * replaced by its opposite through inverseBoolean, and a SubExpression of type 2 becomes value
     * == false. Any other combination returns null.
     */
    public ExpressionPart visit(UnaryOpNode node, ExpressionPart[] results) {

        if (node.op == 1) {
            return ((SubExpression) results[0]).minus();
        } else if (node.op == 2) {
            return ((SubExpression) results[0]).plus();
        } else if (node.op == 3) {
            return ((SubExpression) results[0]).complement();
        } else if (node.op == 4) {
            if (results[0] instanceof Expression) {
                return ((Expression) results[0]).negate();
            } else if (results[0] instanceof SubExpression
                    && isBooleanNode(node.childList)) {
                return inverseBoolean(node.childList);
            } else if (results[0] instanceof SubExpression
                    && ((SubExpression) results[0]).getType() == 2) {
                // ??? hack placed right in
                return new Expression((SubExpression) results[0], Operator.EQUALS,
                        new SubExpression(Boolean.valueOf(false)));
            }
        }

        // should not happen
        return null;
    }

    /**
     * A parameter becomes a named placeholder carrying only its identifier; child results are
     * ignored.
     */
    public ExpressionPart visit(ParamNode node, ExpressionPart[] results) {
        SubExpression s = new SubExpression(new Parameter(node.getIdentifier()));
        return s;
    }

    /**
     * Returns either a path segment or a full field term. Under a FieldNavNode the segment is a
     * StringWrapper with the schema field name, or the lexeme when no field metadata is attached,
     * and visit(FieldNavNode) joins the segments. Otherwise the field is looked up in the
     * candidate class and rendered with a suffix chosen by its category and the parent node.
     */
    public ExpressionPart visit(FieldNode node, ExpressionPart[] results) {

        if (node.parent instanceof FieldNavNode) {
            // only the first field nav node in the chain is responsible for
            // building the whole string.

            if (node.fmd != null)
                return new StringWrapper(((VdsField) node.fmd.storeField).schemaField.getName());

            return new StringWrapper(node.lexeme);
        }

        // Not the previous case, so we look for this field in the queried
        // class meta data
        FieldMetaData field = _cmd.getFieldMetaData(node.lexeme);
        // An unknown name is reported with the lexeme in the message.
        if (field == null) {
            throw BindingSupportImpl.getInstance().unsupportedOperation(
                    "Field not found: " + node.lexeme).Throw();
        }

        if (field.typeMetaData != null)
            extraClasses.add(field.typeMetaData.cls);

        // Figure out if field is String, there is a chance it is used with parameter
        // later.
        if ("java.lang.String".equals(field.type.getName()))
            stringFields.add(node.lexeme);

        // The embedded checks come before the plain collection and map checks because isCollection
        // and isMap are also true for embedded fields; swapping the order would send embedded
        // fields down the non-embedded branches.
        if (isEmbeddedCollection(node.lexeme)) {
            // hack for embedded collections
            return new SubExpression(makeFieldNode(node, ELEMENTS_POSTFIX));
        } else if (isEmbeddedMap(node.lexeme)) {
            // An embedded map accepts only parent method codes 4 and 6, giving the values and keys
            // suffixes; code 5, which a plain map accepts, falls through to the error here.
            if (node.parent instanceof MethodNode) {
                if (((MethodNode) node.parent).getMethod() == 4)
                    return new SubExpression(makeFieldNode(node, VALUES_POSTFIX));
                else if (((MethodNode) node.parent).getMethod() == 6)
                    return new SubExpression(makeFieldNode(node, KEYS_POSTFIX));
            }
            throw BindingSupportImpl.getInstance()
                    .unsupportedOperation(
                            "Query: " + node.parent + " on Map is not supported")
                    .Throw();
        } else if (isCollection(node.lexeme)) {
            // A comparison of a collection to null only checks whether the
            // collection is set, so the plain field is used here instead of
            // its elements.
            if ((node.parent instanceof EqualNode && ((EqualNode)
                    node.parent).getLeft() instanceof LiteralNode && ((LiteralNode)
                    ((EqualNode) node.parent).getLeft()).type == 8) ||
                    (node.parent instanceof EqualNode && ((EqualNode)
                            node.parent).getRight() instanceof LiteralNode && ((LiteralNode)
                            ((EqualNode) node.parent).getRight()).type == 8)) {
                // Both operand positions are checked because the null literal may be written on
                // either side of ==. A NotEqualNode parent does not qualify and gets the elements
                // form.
                return new SubExpression(makeFieldNode(node));
            }
            // hack for collections
            return new SubExpression(makeFieldNode(node, ELEMENTS_POSTFIX));
        } else if (isMap(node.lexeme)) {
            // A plain map maps parent method codes 4 and 5 to the values suffix and 6 to keys; a
            // map used anywhere else, including directly in a comparison, is rejected.
            if (node.parent instanceof MethodNode) {
                if (((MethodNode) node.parent).getMethod() == 4)
                    return new SubExpression(makeFieldNode(node, VALUES_POSTFIX));
                else if (((MethodNode) node.parent).getMethod() == 6)
                    return new SubExpression(makeFieldNode(node, KEYS_POSTFIX));
                else if (((MethodNode) node.parent).getMethod() == 5)
                    return new SubExpression(makeFieldNode(node, VALUES_POSTFIX));
            }
            throw BindingSupportImpl.getInstance()
                    .unsupportedOperation(
                            "Query: " + node.parent + " on Map is not supported")
                    .Throw();
        } else {
            // Non-embedded fields of category 8 are also addressed through their elements;
            // embedded ones and every other category use the plain schema name.
            if (field.category == 8
                    && !field.embedded ){
                return new SubExpression(makeFieldNode(node, ELEMENTS_POSTFIX));
            }
        }
        return new SubExpression(makeFieldNode(node));
    }

    /**
     * Shorthand for a term with no suffix.
     */
    private Field makeFieldNode(FieldNode fieldNode) {
        return makeFieldNode(fieldNode, "");
    }

    /**
     * The term uses the schema name of the field's store-side VdsField, not the query lexeme, so
     * fmd.storeField must be a VdsField for the cast to succeed.
     */
    private Field makeFieldNode(FieldNode fieldNode, String postfix) {
        return new Field(((VdsField) fieldNode.fmd.storeField).schemaField.getName() + postfix);
    }

    /**
     * Builds a navigation path such as a.b.c. Nested FieldNavNodes return StringWrapper segments
     * joined with dots on the way up, and only the outermost node produces a SubExpression, or a
     * type test when a CastNode sits above the chain. A cast on the node itself prefixes its
     * segment with the mapped class name in parentheses.
     */
    public ExpressionPart visit(FieldNavNode node, ExpressionPart[] results) {
        if (node instanceof ReservedFieldNode)
            return visit((ReservedFieldNode) node, results);

        // No child result means nothing follows this node, so the lexeme is the whole segment and
        // no dot is added.
        boolean isAisA = results.length == 0;
        String castTypeName = null;
        ClassMetaData castTypeCmd = null;
        String lexeme = node.lexeme;
        // The cast's class metadata is resolved once and cached on node.targetClass, so later
        // visits of the same node skip resolveCast.
        if (node.cast != null) {
            castTypeCmd = node.targetClass;
            if (castTypeCmd == null) {
                castTypeCmd = resolveCast(node.cast);
                node.targetClass = castTypeCmd;
            }
            castTypeName = nameClass(castTypeCmd);
            if (!isAisA) {
                lexeme = "(" + castTypeName + ")" + node.lexeme;
            }
        }

        // Inner link of a chain: for a.b.c the node for b returns b.c, which the node for a then
        // turns into a.b.c.
        if (node.parent instanceof FieldNavNode) {
            return isAisA ? new StringWrapper(lexeme)
                    : new StringWrapper(lexeme + "." +
                    ((StringWrapper) results[0]).toString());
        }

        Variable var;
        String fname;
        // A path starting at a variable takes the Variable registered earlier in varNodeMap, and
        // the field path is only the child part; without a child result there is no field name and
        // the variable itself becomes the term.
        if (node.var != null) {
            var = (Variable) varNodeMap.get(node.var.getIdentifier());
            fname = results != null && results.length > 0 ?
                    ((StringWrapper) results[0]).toString() : null;
        } else if (!isAisA) {
            var = null;
            fname = lexeme + "." + ((StringWrapper) results[0]).toString();
        } else {
            var = null;
            fname = lexeme;
        }

        ClassMetaData cmd;
        // Field metadata is looked up in the variable's class when there is one, otherwise in the
        // candidate class.
        if (var != null) {
            Class varCls = qParser.resolveVarType(var.getType());
            cmd = _jmd.getClassMetaData(varCls);
        } else {
            cmd = _cmd;
        }

        // There may have been a cast in the query
        // check back up the chain in case there are field navigations between the fieldnavnode and the cast node
        // e.g. project.upper.(CEO)project.manager.dept.grade.name
        Node potentialCastNode = node.parent;
        // The instanceof test already excludes null, so the loop stops at the first ancestor that
        // is not part of the navigation chain.
        while (potentialCastNode != null && potentialCastNode instanceof FieldNavNode) {
            potentialCastNode = potentialCastNode.parent;
        }

        // A cast around the path becomes a type test on the field or, with no field name, on the
        // variable, using the cast class's mapped name; the operator depends on whether that class
        // has persistent subclasses.
        if (potentialCastNode instanceof CastNode) {
            //  see if there is a cast value
            castTypeCmd = qParser.resolveCastType(((CastNode) potentialCastNode).type)[0];
            castTypeName = _namingPolicy.mapClassName(castTypeCmd);

            SubExpression subExpression;
            if (fname != null) {
                subExpression = new SubExpression(new Field(fname), var);
            } else {
                subExpression = new SubExpression(var, false);
            }

            if (castTypeCmd.pcSubclasses != null) {
                // instanceof is conditional and accepts subclasses
                return new Expression(subExpression, Operator.INSTANCEOF,
                        new SubExpression(castTypeName));
            } else {
                return new Expression(subExpression, Operator.ISA_EXACT,
                        new SubExpression(castTypeName));
            }

        } else if (node.parent instanceof CastedThisNode) {
            throw BindingSupportImpl.getInstance().unsupportedOperation(
                    "Query: Cast of candidate iterator not supported.").Throw();
        } else if (node instanceof CastedThisNode) {
            throw BindingSupportImpl.getInstance().unsupportedOperation(
                    "Query: cast or in for candidate iterator not supported.").Throw();
        } else {
            // Get the last FieldMetaData in the chain of FieldNavNodes
            FieldMetaData fmd = processField((castTypeCmd == null ? cmd : castTypeCmd),
                    node);
            // As the operand of a method call, a collection field (category 7) gets the elements
            // suffix and a map field (category 9) the keys suffix for method code 6 or the values
            // suffix for any other method. Outside a method call the path is used unchanged.
            if (node.parent instanceof MethodNode) {
                MethodNode methNode = (MethodNode) node.parent;
                if (fmd.category == 7) {
                    fname = fname + ELEMENTS_POSTFIX;
                } else if (fmd.category == 9) {
                    if (methNode.getMethod() == 6) {
                        fname = fname + KEYS_POSTFIX;
                    } else {
                        fname = fname + VALUES_POSTFIX;
                    }
                }
            }

            // The cast type name, or null when there was no cast, is carried on the term together
            // with the variable.
            return new SubExpression(new Field(fname), var, castTypeName);
        }
    }

    /**
     * Convert variables to VDS
     *
     * @param node
     * @param results
     * @return
     */
    public ExpressionPart visit(VarNode node, ExpressionPart[] results) {

        // One Variable per identifier: the first visit creates it with the mapped class name, or
        // the plain Java class name when the type has no class metadata, and later visits and
        // processContains reuse the same object.
        Variable var = (Variable) varNodeMap.get(node.getIdentifier());
        if (var == null) {
            String varType;
            if (node.getCmd() != null) {
                varType = _namingPolicy.mapClassName(node.getCmd());
            } else {
                varType = node.getCls().getName();
            }
            var = new Variable(node.getIdentifier(), varType);

            varNodeMap.put(node.getIdentifier(), var);
        }

        // A new SubExpression wraps the shared Variable on each visit, with the current
        // isProjection flag.
        SubExpression s = new SubExpression(var, isProjection);
        return s;
    }

    /**
     * For type 1 with one child result, the result is a field path relative to the candidate
     * class, with the same method suffixes as visit(FieldNavNode). Otherwise the node becomes a
     * Variable: for type 1 it stands for the candidate class and is named this, for other types it
     * takes its class from node.getTarget() and is named after its lexeme.
     */
    public ExpressionPart visit(ReservedFieldNode node, ExpressionPart[] results) {

        if (node.getType() == 1) {
            if (results.length == 1) {
                FieldMetaData fmd = null;
                if (node.childList instanceof FieldNode) {
                    fmd = processField(_cmd, (FieldNode)node.childList);
                } else if (node.childList instanceof FieldNavNode) {
                    fmd = processField(_cmd, (FieldNavNode)node.childList);
                }
                // The child result is the StringWrapper path built under this node; the suffixes
                // below follow the same rules as in visit(FieldNavNode).
                String fname = ((StringWrapper) results[0]).toString();
                if (node.parent instanceof MethodNode) {
                    MethodNode methNode = (MethodNode) node.parent;
                    if (fmd.category == 7) {
                        fname = fname + ELEMENTS_POSTFIX;
                    } else if (fmd.category == 9) {
                        if (methNode.getMethod() == 6) {
                            fname = fname + KEYS_POSTFIX;
                        } else {
                            fname = fname + VALUES_POSTFIX;
                        }
                    }
                }
                return new SubExpression(new Field(fname), null);  // not variable
            }
        }

        String varName = node.lexeme;
        Variable var = (Variable)
                varNodeMap.get(varName);  // TODO varNodeMap key should maybe have been VarNode not strings
        // The class name is mapped through the naming policy before the new Variable is cached for
        // later lookups.
        if (var == null) {
            ClassMetaData cmd;

            if (node.getType() == 1) {
                cmd = _cmd;
                varName = "this";
            } else {
                cmd = node.getTarget();
            }

            String VdsClassName = _namingPolicy.mapClassName(cmd);
            var = new Variable(varName, VdsClassName);
            varNodeMap.put(varName, var);
        }
        SubExpression s = new SubExpression(var, isProjection);
        return s;
    }

    public OrderByExpression visit(OrderNode node, ExpressionPart[] results) {
        // The ordered term is the single child result, and order == 1 is passed as the boolean
        // flag of OrderByExpression.
        OrderByExpression order = new OrderByExpression((SubExpression) results[0],
                node.order == 1);
        return order;
    }

    public ExpressionPart visit(ResultNode node, ExpressionPart[] results) {

        // A lone type-1 reserved node needs no projection, so null is returned instead; every
        // other result list becomes one Projection per column.
        if (results.length == 1 &&
                node.childList instanceof ReservedFieldNode &&
                ((ReservedFieldNode) node.childList).getType() == 1) {
            //its a select this
            return null; //... but query might be on this
        }

        // Every column must have converted to a plain value; a condition in the select list is
        // rejected.
        Projection[] projections = new Projection[results.length];
        for (int i = 0; i < results.length; i++) {
            if (results[i] instanceof SubExpression) {
                projections[i] = new Projection((SubExpression) results[i]);
            } else {
                throw BindingSupportImpl.getInstance().unsupportedOperation(
                        "expression type not supported in projection.").Throw();
            }
        }
        ClassMetaData cmd;
        FieldMetaData fmd;
        int columnIndex = 0;
        // The second pass walks the child nodes in the same order as results, so columnIndex pairs
        // each node with its projection. A collection field (category 7) names its element class,
        // other fields and navigations their own type class, and a reserved node its target.
        for (Node column = node.childList; column != null; column = column.next) {
            cmd = null;
            fmd = null;
            if (column instanceof FieldNode) {
                fmd = ((FieldNode) column).fmd;
                if (fmd.category == 7) {
                    cmd = fmd.elementTypeMetaData;
                } else {
                    cmd = fmd.typeMetaData;
                }
            } else if (column instanceof ReservedFieldNode) {
                cmd = ((ReservedFieldNode) column).getTarget();
            } else if (column instanceof FieldNavNode) {
                fmd = ((FieldNavNode) column).getResultFmd();
                cmd = fmd.typeMetaData;
            } else if (column instanceof AggregateCountStarNode) {
                throw BindingSupportImpl.getInstance().unsupportedOperation(
                        "count(*) not supported.").Throw();
            }

            // Class name and Java type are set only when known, so a column that is neither a
            // field nor a reserved node keeps neither.
            if (cmd != null) {
                projections[columnIndex].setClassName(_namingPolicy.mapClassName(cmd));
            }
            if (fmd != null) {
                projections[columnIndex].setProjectionType(fmd.type);
            }
            columnIndex++;
        }
        return new ProjectionResult(projections);
    }

    // special class used only for storing projection information from conversion to
    // vds query.  Otherwise information is lost.
    public static class ProjectionResult implements ExpressionPart {

        /**
         * The array is stored as given and getProjections returns that same array.
         */
        private Projection[] projs;

        ProjectionResult(Projection[] projs) {
            this.projs = projs;
        }

        public Projection[] getProjections() {
            return projs;
        }

        /**
         * Hints are not stored: setHint discards its argument and getHint always returns null.
         */
        public void setHint(String s) {
        }

        public String getHint() {
            return null;
        }
    }

    /**
     * An AsValueNode reaching conversion stands for an identifier that was not resolved, so the
     * walk stops with a query error naming it.
     */
    public ExpressionPart visit(AsValueNode node, ExpressionPart[] results) {
        throw BindingSupportImpl.getInstance()
                .query("The type for identifier \"" +
                node.value +
                "\" could not be resolved. (Did you misspell a field, variable, or " +
                "parameter name?)").Throw();
    }

    /**
     * Converts a method call by its code. Codes 1 and 2 build wildcard matches, 3 converts a
     * literal pattern, 4 and 6 go to processContains, 5 builds an emptiness test, 7 and 8 change
     * case; codes 9 and 10 and unknown codes are rejected with different messages.
     */
    public ExpressionPart visit(MethodNode node, ExpressionPart[] results) {

        int method = node.getMethod();

        switch (method) {
            // Appends a * wildcard to the argument, so the first operand must begin with it: the
            // argument ab gives the pattern ab*. Wildcard characters inside the argument are not
            // escaped.
            case 1:
                return new Expression((SubExpression) results[0], Operator.MATCHES,
                        ((SubExpression) results[1]).concat(
                                new SubExpression("*")));

            // Prepends a *, so the first operand must end with the argument: ab gives *ab.
            case 2:
                return new Expression((SubExpression) results[0], Operator.MATCHES,
                        (new SubExpression("*")).concat(((SubExpression) results[1])));

            case 3:
                // Only a LiteralNode of type 1, the kind visit(LiteralNode) keeps as plain text,
                // is accepted, since the pattern is converted here rather than at run time.
                if (node.childList.next instanceof LiteralNode &&
                        ((LiteralNode) node.childList.next).type == 1) {

                    MatchRegexConverter.MatchRegexConvertResult result =
                        matchRegexConverter.convert(((LiteralNode) node.childList.next).value);

                    Operator.ComparisonOperator pred;
                    // Without wildcards in the converted pattern an equality is enough. A
                    // case-insensitive pattern lowers both the operand and the pattern so the
                    // comparison ignores case.
                    if (result.wildCardMatches) {
                        pred = Operator.MATCHES;
                    } else {
                        pred = Operator.EQUALS;
                    }

                    if (result.caseInsensitive) {
                        return new Expression(((SubExpression) results[0]).toLowerCase(), pred, new SubExpression(result.matchRegex.toLowerCase()));
                    } else {
                        return new Expression((SubExpression) results[0], pred,
                                new SubExpression(result.matchRegex));
                    }
                } else {
                    throw BindingSupportImpl.getInstance().invalidOperation(
                            "matches() only supported on String Literals").Throw();
                }

            case 4:
            case 6:

                return processContains(node, results);

            case 5:

                // For a parameter the test uses a separate parameter named after it with _isempty
                // appended, for example items_isempty, compared with true.
                if (node.childList instanceof ParamNode) {
                    SubExpression paramExpr = new SubExpression(new Parameter(((ParamNode) node.childList).
                            getIdentifier() + "_isempty"));
                    return new Expression(paramExpr, Operator.EQUALS,
                        new SubExpression(Boolean.valueOf(true)));
                }

                // For a direct field the test is IS_EMPTY on the elements of a collection or, for
                // any other field, on its values, ORed with field == null so an unset field also
                // counts as empty. The name here is the query lexeme, not the schema name used by
                // makeFieldNode.
                if (node.childList instanceof FieldNode ){
                    String fname = ((FieldNode)node.childList).lexeme;
                    Expression expr;
                    if ( isCollection(fname)){
                        expr = new Expression(Operator.IS_EMPTY,
                             new SubExpression( new Field(fname +
                                ELEMENTS_POSTFIX)));
                    } else {
                        expr = new Expression(Operator.IS_EMPTY,
                             new SubExpression( new Field(fname +
                                VALUES_POSTFIX)));
                    }
                    // Support also the unset case.
                    return expr.or(
                            new Expression(
                                new SubExpression(new Field(fname)), Operator.EQUALS,
                                new SubExpression((Object)null)));
                }

                // Any other operand, such as a navigation path, is tested with IS_EMPTY on its
                // converted result directly.
                return new Expression(Operator.IS_EMPTY, (SubExpression) results[0]);

            case 7:
                return ((SubExpression) results[0]).toLowerCase();
            case 8:
                return ((SubExpression) results[0]).toUpperCase();

            // These two codes are recognised but not converted; they fall through to the error
            // after the switch.
            case 9:
            case 10:
                break;

            default:
                throw BindingSupportImpl.getInstance().unsupportedOperation(
                        "Unsupported method " + node.getName()).Throw();
        }

        throw BindingSupportImpl.getInstance().unsupportedOperation(
                "Not supported method: " + node.getName()).Throw();
    }

    /**
     * Convert AndNode into VDS. This uses the processAND helper method that
     * does all the work.
     *
     * @param node
     * @param results
     * @return
     */
    public ExpressionPart visit(AndNode node, ExpressionPart[] results) {

        // Two plain field operands are accepted only when both have typeCode 1 or 9; any other
        // pair of fields is rejected as a bitwise AND. Accepted pairs go on to processAND like
        // every other AND.
        if (node.childList instanceof FieldNode &&
                node.childList.next instanceof FieldNode) {

            FieldNode fn1 = (FieldNode) node.childList;
            FieldNode fn2 = (FieldNode) node.childList.next;

            if ((fn1.fmd.typeCode == 1 ||
                    fn1.fmd.typeCode == 9) &&
                    (fn2.fmd.typeCode == 1 ||
                    fn2.fmd.typeCode == 9)) {
                // logical AND of two boolean fields, handled by processAND
            } else {
                throw BindingSupportImpl.getInstance().invalidOperation(
                        "Bitwise AND operator is not supported by JDO").Throw();
            }
        }

        Expression expr = (Expression) processAND(results);

        return expr;
    }

    /**
     * Builds an EXISTS quantifier for a contains-style call: a Variable iterates over one operand
     * and a constraint relates it to the other. The argument shape decides how the variable's name
     * and type are chosen; every shape except a bound variable creates the Variable here and
     * registers it in varNodeMap, replacing any earlier entry with that name.
     */
    private Expression processContains(MethodNode node, Object[] results) {

        if (!((node.childList instanceof FieldNode || node.childList instanceof FieldNavNode) && node.childList.next instanceof VarNode)) {

            // Collection containing a parameter: the variable is named after the parameter and
            // typed by the parameter's class, mapped through the naming policy when it has
            // metadata and the plain Java name otherwise; the constraint is variable == parameter.
            if ((node.childList instanceof FieldNode || node.childList instanceof FieldNavNode) && (node.childList.next instanceof ParamNode || node.childList.next instanceof ParamNodeProxy)) {
                String varType = null;
                String varName = null;
                ParamNode paramNode;
                if (node.childList.next instanceof ParamNode) {
                    paramNode = (ParamNode) node.childList.next;
                } else {
                    paramNode = ((ParamNodeProxy) node.childList.next).getParamNode();
                }
                String paramType = paramNode.getType();
                Class paramCls = qParser.resolveParamType(paramType);
                ClassMetaData cmd = _jmd.getClassMetaData(paramCls);
                if (cmd != null) {
                    varType = _namingPolicy.mapClassName(cmd);
                } else {
                    varType = paramCls.getName();
                }

                varName = paramNode.getIdentifier();
                Variable var = new Variable(varName, varType);
                varNodeMap.put(varName, var);
                SubExpression field = ((SubExpression) results[0]);
                SubExpression iterExpr = new SubExpression(var, field);
                SubExpression param = (SubExpression) results[1];

                // The constraint is wrapped as a SubExpression so it can serve as the right side
                // of EXISTS.
                SubExpression dummy = new SubExpression(new Expression(new SubExpression(var, isProjection), Operator.EQUALS, param));
                return new Expression(iterExpr, Operator.EXISTS, dummy);
            }

            // Collection containing a literal: the variable takes the field's lexeme as its name
            // and the field's declared element type as its type. For a navigation, the innermost
            // FieldNavNode supplies the class: its variable's class if it has one, else its
            // field's type metadata.
            if ((node.childList instanceof FieldNode || node.childList instanceof FieldNavNode) && node.childList.next instanceof LiteralNode) {
                String varType = null;
                String varName = null;
                FieldNode fn = null;
                ClassMetaData cmd = null;
                if (node.childList instanceof FieldNode) {
                    fn = (FieldNode) node.childList;
                    cmd = _cmd;
                } else {
                    FieldNavNode fnn = (FieldNavNode) node.childList;
                    while (fnn.childList instanceof FieldNavNode) {
                        fnn = (FieldNavNode) fnn.childList;

                    }
                    fn = (FieldNode) fnn.childList;
                    cmd = fnn.var == null ? fnn.fmd.typeMetaData : fnn.var.getCmd();
                }
                // A type-1 reserved node as the collection operand uses this and the candidate
                // class instead.
                if (node.childList instanceof ReservedFieldNode && ((ReservedFieldNode) node.childList).getType() == 1) {
                    cmd = _cmd;
                    varName = "this";
                    varType = _namingPolicy.mapClassName(cmd);
                } else {
                    varName = fn.lexeme;
                    varType = cmd.getFieldMetaData(fn.lexeme).elementType.getName();
                }

                Variable var = new Variable(varName, varType);
                varNodeMap.put(varName, var);
                SubExpression field = ((SubExpression) results[0]);
                SubExpression iterExpr = new SubExpression(var, field);
                SubExpression literal = (SubExpression) results[1];

                SubExpression dummy = new SubExpression(new Expression(new SubExpression(var, isProjection), Operator.EQUALS, literal));
                return new Expression(iterExpr, Operator.EXISTS, dummy);
            }
            // Parameter containing a field value: roles are reversed, iterating over the parameter
            // with a variable named after the parameter and typed as the field, and requiring
            // variable == field.
            if (node.childList instanceof ParamNode && (node.childList.next instanceof FieldNode || node.childList.next instanceof FieldNavNode)) {
                String varType = null;
                String varName = null;
                FieldNode fn = null;
                ClassMetaData cmd = null;
                if (node.childList.next instanceof FieldNode) {
                    fn = (FieldNode) node.childList.next;
                    cmd = _cmd;
                } else if (!(node.childList.next instanceof ReservedFieldNode)) {
                    FieldNavNode fnn = (FieldNavNode) node.childList.next;
                    while (fnn.childList instanceof FieldNavNode) {
                        fnn = (FieldNavNode) fnn.childList;
                    }
                    fn = (FieldNode) fnn.childList;
                    cmd = fnn.var == null ? fnn.fmd.typeMetaData : fnn.var.getCmd();
                }
                if (node.childList.next instanceof ReservedFieldNode && ((ReservedFieldNode) node.childList.next).getType() == 1) {
                    cmd = _cmd;
                    varName = "this";
                    varType = _namingPolicy.mapClassName(cmd);
                } else {
                    varType = cmd.getFieldMetaData(fn.lexeme).type.getName();
                    varName = ((ParamNode) node.childList).getIdentifier();
                }

                Variable var = new Variable(varName, varType);
                varNodeMap.put(varName, var);
                SubExpression param = (SubExpression) results[0];
                SubExpression iterExpr = new SubExpression(var, param);
                SubExpression field = (SubExpression) results[1];

                SubExpression dummy = new SubExpression(new Expression(new SubExpression(var, isProjection), Operator.EQUALS, field));
                return new Expression(iterExpr, Operator.EXISTS, dummy);
            }
            // Parameter containing a variable: the variable node's declared type name is used
            // without mapping.
            if (node.childList instanceof ParamNode && node.childList.next instanceof VarNode) {
                String varType = ((VarNode) node.childList.next).getType();
                String varName = ((ParamNode) node.childList).getIdentifier();

                Variable var = new Variable(varName, varType);

                varNodeMap.put(varName, var);
                SubExpression field = (SubExpression) results[0];
                SubExpression iterExpr = new SubExpression(var, field);
                SubExpression statement = (SubExpression) results[1];

                SubExpression dummy = new SubExpression(new Expression(
                        new SubExpression(var, isProjection),
                        Operator.EQUALS, statement));
                return new Expression(iterExpr, Operator.EXISTS, dummy);
            }
            // Any other argument shape, such as a literal or a method call as the first operand,
            // is rejected.
            throw BindingSupportImpl.getInstance().unsupportedOperation(
                    "Unsupported contains method usage. "
                    + node.childList).Throw();
        }

        // Field containing a variable, the main case: the variable must be bound. It was
        // registered in varNodeMap when the VarNode child was visited, so the Variable is looked
        // up rather than created.
        if (!((VarNode) node.childList.next).bound)
            throw BindingSupportImpl.getInstance().unsupportedOperation(
                    "Only the constrained variable is supported for contains " +
                    node.childList.next).Throw();

        String fname = results[0].toString();
        if (fname.endsWith(ELEMENTS_POSTFIX))
            fname = fname.substring(0,
                    fname.length() - ELEMENTS_POSTFIX.length());

        Variable var = (Variable) varNodeMap.get(
                ((VarNode) node.childList.next).getIdentifier());
        SubExpression colExpr = (SubExpression) results[0];
        SubExpression iterExpr = new SubExpression(var, colExpr);

        SubExpression rhs = null;
        // If nothing follows this call among its siblings, or isVod7QueryBehavior() holds, the
        // quantifier gets a constant true constraint of its own. Otherwise the right side stays
        // null and processAND later attaches the following AND operands as the quantifier's
        // constraints.
        if (node.next == null || qParser.isVod7QueryBehavior()) {
            // quantifier with implicit variable, use true == true as right hand side.
            rhs = new SubExpression(new Expression(
                    new SubExpression(Boolean.valueOf(true)),
                    Operator.EQUALS,
                    new SubExpression(Boolean.valueOf(true))));
        }

        return new Expression(iterExpr, Operator.EXISTS, rhs);
    }

    /**
     * helper method for AND nodes
     *
     * @param results
     * @return
     */
    private Expression processAND(Object[] results) {

        // Joins AND operands recursively from the right: for a, b, c it first builds b AND c and
        // then joins a with that. A plain value operand becomes value == true. An empty array ends
        // the recursion with null.
        Expression expr = null;

        if (results.length == 0)
            return null;
        if (results[0] instanceof Expression) {
            expr = (Expression) results[0];
        } else {
            expr = new Expression((SubExpression) results[0], Operator.EQUALS,
                    new SubExpression(Boolean.valueOf(true)));
        }
        // Copies all operands after the first into a new array for the recursive call.
        Object[] expressions = new Object[results.length - 1];

        for (int i = 0; i < results.length - 1; i++) {
            expressions[i] = results[i + 1];
        }

        Expression expr2 = (Expression) processAND(expressions);
        if (expr2 == null)
            return expr;

        // An EXISTS quantifier absorbs the rest of the conjunction as its constraints instead of
        // being ANDed with it, when isVod7QueryBehavior() holds or when it has no right side and
        // nothing chained after it, the shape processContains leaves for a call followed by more
        // conditions. Example: contains(v) AND v.x == 1 becomes EXISTS v with the constraint v.x
        // == 1.
        if (expr.getNode().operator() == Operator.EXISTS && (
                qParser.isVod7QueryBehavior() ||
                        expr.getLast() == null && expr.getNode().rhs() == null)) {
            expr.quantifierConstraints(expr2);
        } else {
            expr = expr.and(expr2);
        }

        return expr;
    }

    /**
     * Convert OrNode into VDS
     *
     * @param node
     * @param results1
     * @return
     */
    public ExpressionPart visit(OrNode node, ExpressionPart[] results1) {

        // Same field-pair check as visit(AndNode): two fields are allowed only when both have
        // typeCode 1 or 9.
        if (node.childList instanceof FieldNode &&
                node.childList.next instanceof FieldNode) {

            FieldNode fn1 = (FieldNode) node.childList;
            FieldNode fn2 = (FieldNode) node.childList.next;

            if ((fn1.fmd.typeCode == 1 ||
                    fn1.fmd.typeCode == 9) &&
                    (fn2.fmd.typeCode == 1 ||
                    fn2.fmd.typeCode == 9)) {
                // logical OR of two boolean fields, handled below
            } else {
                throw BindingSupportImpl.getInstance().invalidOperation(
                        "Bitwise OR operator is not supported by JDO").Throw();
            }
        }

        // Plain values in the first two positions are turned into value == true conditions by
        // replacing them in the results array itself.
        if (results1[0] instanceof SubExpression) {
            results1[0] = new Expression((SubExpression) results1[0], Operator.EQUALS,
                    new SubExpression(Boolean.valueOf(true)));
        }
        if (results1[1] instanceof SubExpression) {
            results1[1] = new Expression((SubExpression) results1[1], Operator.EQUALS,
                    new SubExpression(Boolean.valueOf(true)));
        }

        Expression expr = ((Expression) results1[0]).or((Expression) results1[1]);
        // At least two results are required by the indexing above; further operands are chained
        // left to right onto the OR.
        if (results1.length > 2) {
            for (int i = 2; i < results1.length; i++) {
                if (results1[i] instanceof Expression) {
                    expr = expr.or((Expression) results1[i]);
                }
            }
        }
        return expr;
    }

    /**
     * Variable binding outside a supported contains-style shape is not converted; reaching this
     * node always fails.
     */
    public ExpressionPart visit(VarBindingNode node, ExpressionPart[] results) {
        throw BindingSupportImpl.getInstance().invalidOperation(
                "Unbound variable is not supported: " + node).Throw();
    }

    /**
     * Recognises a literal whose text is true or false in any letter case; other node kinds and
     * texts give false.
     */
    private boolean isBooleanNode(Node node) {
        return (node instanceof LiteralNode &&
                ("true".equalsIgnoreCase(((LiteralNode) node).value) ||
                        "false".equalsIgnoreCase(((LiteralNode) node).value)));
    }

    /**
     * The node must be a LiteralNode, as isBooleanNode checks; true gives false and every other
     * text gives true.
     */
    private SubExpression inverseBoolean(Node node) {
        String value = ((LiteralNode) node).value;
        if ("true".equalsIgnoreCase(value))
            return new SubExpression(Boolean.valueOf(false));

        return new SubExpression(Boolean.valueOf(true));
    }

    /**
     * Turns equality between boolean conditions into plain logic: with L and R as the two sides,
     * equality is (L and R) or (not L and not R) and inequality is (L and not R) or (not L and R).
     * Plain values are first made into value == true by getExpressionForm.
     */
    private Expression expandTree(ExpressionPart r1, ExpressionPart r2, boolean isEqual) {

        Expression lhs = getExpressionForm(r1);
        Expression lhsInvert = new Expression(lhs).negate();

        Expression rhs = getExpressionForm(r2);
        Expression rhsInvert = new Expression(rhs).negate();

        Expression expr1, expr2;
        if (isEqual) {
            expr1 = new Expression(lhs.and(rhs));
            expr2 = lhsInvert.and(rhsInvert);
        } else {
            expr1 = new Expression(lhs.and(rhsInvert));
            expr2 = lhsInvert.and(rhs);
        }
        Expression expr = expr1.or(expr2);

        return expr;
    }

    /**
     * A condition is used as is; a plain value becomes value == true.
     */
    private Expression getExpressionForm(ExpressionPart r) {
        Expression expr;
        if (r instanceof Expression) {
            expr = (Expression) r;
        } else {
            expr = new Expression((SubExpression) r, Operator.EQUALS,
                    new SubExpression(Boolean.valueOf(true)));
        }
        return expr;

    }

    // utility to convert boolean literals to non-boolean expressions
    // (1 == 1 for true, 1 == 2 for false)
    private Expression convertToBooleanTree(Node child) {
        // Any text other than true, in any letter case, keeps the 1 == 2 form.
        Expression expr = new Expression(new SubExpression(1), Operator.EQUALS,
                new SubExpression(2));
        if ("true".equalsIgnoreCase(((LiteralNode) child).value)) {
            expr = new Expression(new SubExpression(1), Operator.EQUALS,
                    new SubExpression(1));
        }
        return expr;
    }

    // returns position of parameter if present, otherwise -1;
    int containsParam(String name) {
        // A linear scan by identifier: with parameters a and b, containsParam of b returns 1, and
        // an unknown name or a null parameter array gives -1.
        if (_params == null)
            return -1;
        for (int i = 0; i < _params.length; i++) {
            if (_params[i].getIdentifier().equals(name))
                return i;
        }
        return -1;
    }

    // checks if field is a collection
    boolean isCollection(String fname) {

        // The name is looked up in the candidate class only; navigated fields are not checked
        // here.
        FieldMetaData fmd = _cmd.getFieldMetaData(fname);
        return (fmd.category == 7);
    }

    // convenience - for collections of embedded
    boolean isEmbeddedCollection(String fname) {
        // The embedded variants also require the matching category, so they are true only where
        // isCollection or isMap is.
        FieldMetaData fmd = _cmd.getFieldMetaData(fname);
        return (fmd.embedded && fmd.category == 7);
    }

    // checks if field is a map
    boolean isMap(String fname) {
        FieldMetaData fmd = _cmd.getFieldMetaData(fname);
        return (fmd.category == 9);
    }

    // convenience - for maps of embedded
    boolean isEmbeddedMap(String fname) {
        FieldMetaData fmd = _cmd.getFieldMetaData(fname);
        return (fmd.embedded && fmd.category == 9);
    }

    /**
     * resolveCastType returns an array; only its first entry is used.
     */
    private ClassMetaData resolveCast(String name) {
        return qParser.resolveCastType(name)[0];
    }

    private String nameClass(ClassMetaData cmd) {
        return _namingPolicy.mapClassName(cmd);
    }

    /**
     * Walks a navigation chain to its last field and returns that field's metadata. Starting from
     * cmd, each FieldNavNode either switches class by its cast or looks up its lexeme and moves to
     * that field's type metadata; the chain must end in a FieldNode, looked up in the class
     * reached. Example: from class C, a.b.c looks up a in C, b in the type of a, and returns the
     * metadata of c in the type of b.
     */
    FieldMetaData processField(ClassMetaData cmd, Node node) {
        FieldMetaData fmd = null;
        ClassMetaData fcmd = cmd;
        Node next = null;
        // When the chain starts at a variable, its first node names the variable, not a field, so
        // the walk begins at its child and the caller passes the variable's class as cmd.
        if (node instanceof FieldNavNode && ((FieldNavNode) node).var != null) {
            // Don't process the first field nav node is there is a variable
            next = node.childList;
        } else {
            next = node;
        }

        while (next != null && next instanceof FieldNavNode) {

            FieldNavNode fnn = (FieldNavNode) next;

            if (fnn.cast != null) {
                fcmd = resolveCast(fnn.cast);
            } else {
                // A previous field without type metadata leaves fcmd null, so navigating further
                // past it is reported here.
                if (fcmd == null) {
                    throw BindingSupportImpl.getInstance().runtime(
                            "Cannot found field type for: " +
                                    (((FieldNavNode) next).lexeme)).Throw();
                }
                //If its a field
                fmd = fcmd.getFieldMetaData(fnn.lexeme);
                if (fmd == null)
                    throw BindingSupportImpl.getInstance().runtime(
                            "Field " + fnn.lexeme + " can not be found in class " + fcmd).Throw();
                if (fmd.typeMetaData != null)
                    extraClasses.add(fmd.type);
                fcmd = fmd.typeMetaData;
            }
            next = next.childList;
        }

        // Reached when the chain ends in something other than a FieldNode, such as a method call,
        // or when node itself is neither kind.
        if (!(next instanceof FieldNode)) {
            throw BindingSupportImpl.getInstance().unsupportedOperation(
                    "Node " + next + " is not a FieldNode ").Throw();
        }

        FieldNode fn = (FieldNode) next;

        fmd = fcmd.getFieldMetaData(fn.lexeme);
        if (fmd == null)
            throw BindingSupportImpl.getInstance().runtime(
                    "Can not found the type of field for: " + fn.lexeme).Throw();

        return fmd;
    }

    /**
     * Same lookup as processField, but errors raised through BindingSupportImpl or as
     * UnsupportedOperationException give null, so callers treat an unresolvable operand as not
     * being a field; any other RuntimeException propagates.
     */
    FieldMetaData processFieldFilterException(ClassMetaData cmd, Node node) {
        FieldMetaData fmd = null;
        try {
            fmd = processField(cmd, node);
        } catch (RuntimeException exc) {
            if  (BindingSupportImpl.getInstance().isOwnException(exc) ||
                 UnsupportedOperationException.class.isAssignableFrom(exc.getClass())) {
                // Ignore exeption
            } else {
                throw exc;
            }
        }
        return fmd;
    }

    /**
     * Affects SubExpressions for variables built after the call; terms already built keep the
     * earlier value.
     */
    public void setIsProjection(boolean newValue) {
        isProjection = newValue;
    }

    /**
     * The adapter is an instance field, created with each Converter, and forwards to this object's
     * visit methods.
     */
    public NodeVisitor getAdapter() {
        return adapter;
    }

    // converts a String or long literal that is compared to a field into
    // a literal matching the type of that field
    private void handleLiteralTypeToFieldType(Node node,
                                              ExpressionPart[] results) {

        // results[0] and results[1] are the converted forms of node.childList and
        // node.childList.next, so a literal on one side is converted using the node on the other
        // side. String literals are handled before long literals, and nothing changes when both or
        // neither side is a literal of the same kind.
        boolean leftIsStringLiteral = false;
        boolean rightIsStringLiteral = false;
        boolean leftIsLongLiteral = false;
        boolean rightIsLongLiteral = false;
        if (results[0] instanceof SubExpression) {
            if (((SubExpression) results[0]).isStringLiteral()) {
                leftIsStringLiteral = true;
            }  else if (((SubExpression) results[0]).isLongLiteral()) {
                leftIsLongLiteral = true;
            }
        }

        if (results[1] instanceof SubExpression) {
            if (((SubExpression) results[1]).isStringLiteral()) {
                rightIsStringLiteral = true;
            } else if (((SubExpression) results[1]).isLongLiteral()) {
                rightIsLongLiteral = true;
            }
        }

        // When only the left result is a string literal, the right child node is resolved to a
        // field, and the other way round.
        if (leftIsStringLiteral && !rightIsStringLiteral) {
            converStringLiteral((SubExpression) results[0], node.childList.next);
        } else if (rightIsStringLiteral && !leftIsStringLiteral) {
            converStringLiteral((SubExpression) results[1], node.childList);
        } else if (leftIsLongLiteral && !rightIsLongLiteral) {
            converLongLiteral((SubExpression) results[0], node.childList.next);
        } else if (rightIsLongLiteral && !leftIsLongLiteral) {
            converLongLiteral((SubExpression) results[1], node.childList);
        }
    }

    /**
     * The class in which to resolve an operand: the candidate class, or for a navigation starting
     * at a variable the variable's class, replaced by the cast class when that first node carries
     * a cast.
     */
    ClassMetaData getCmdForExpression(Node expression) {
        ClassMetaData cmd = _cmd;
        if (expression instanceof FieldNavNode) {
            FieldNavNode fnn = (FieldNavNode) expression;
            if (fnn.var != null) { // TODO: don't know if the var is set here
                cmd = fnn.var.getCmd();

                if (fnn.cast != null) {
                    cmd = resolveCast(fnn.cast);
                }
            }
        }
        return cmd;
    }

    /**
     * Resolves the field on the other side; if that fails, the literal stays a string. Otherwise
     * the field type picks the conversion: a non-embedded reference becomes an object id, typeCode
     * 20, 43 or 78 a parsed Date, and typeCode 8, 16 or 77 a number taken from the first
     * character.
     */
    private void converStringLiteral(SubExpression stringLiteral, Node otherExpression) {
        FieldMetaData fmd = processFieldFilterException(getCmdForExpression(otherExpression), otherExpression);
        if (fmd == null) {
            return;
        }
        if (fmd.isRefType() && !fmd.isEmbeddedRef()) {
            converStringLiteralToOid(stringLiteral, fmd);
        } else if (fmd.typeCode == 20 ||
                   fmd.typeCode == 43 ||
                   fmd.typeCode == 78) {
            converStringLiteralToDate(stringLiteral, fmd);
        } else if (fmd.typeCode == 8 ||
                   fmd.typeCode == 16 ||
                   fmd.typeCode == 77) {
            converStringLiteralToLong(stringLiteral, fmd);
        }
    }

    /**
     * A long literal compared with a field of typeCode 48 or 83 becomes a string literal of the
     * same text, so 42 becomes the string 42.
     */
    private void converLongLiteral(SubExpression longLiteral, Node otherExpression) {
        FieldMetaData fmd = processFieldFilterException(getCmdForExpression(otherExpression), otherExpression);
        if (fmd == null) {
            return;
        }
        if (fmd.typeCode == 48 ||
                fmd.typeCode == 83) {
            longLiteral.convertToStringLiteral(longLiteral.toString());
        }
    }

    /**
     * Parses an object id from text in one of two forms. With a dash, everything after the first
     * dash is the long id: abc-42 gives 42. Otherwise the text needs two dots and splits into a
     * short, a short and an int combined as dbid << 48 | hval << 32 | lval, so 1.2.3 gives
     * 281483566645251. Any other shape or parse failure raises a query error naming the literal
     * and the field.
     */
    private void converStringLiteralToOid(SubExpression stringLiteral, FieldMetaData fmd) {
        long loid = 0;
        String string = stringLiteral.getStringLiteralValue();
        int dashIndex;
        int dotIndex1;
        int dotIndex2;
        boolean throwException = false;
        Exception cause = null;
        try {
            dashIndex = string.indexOf('-');
            if (dashIndex != -1) {
                String loidString = string
                    .substring(dashIndex + 1, string.length());
                loid = Long.parseLong(loidString);
            } else {
                dotIndex1 = string.indexOf('.');
                dotIndex2 = string.indexOf('.', dotIndex1 + 1);
                if (dotIndex1 != -1 && dotIndex2 != -1) {
                    String dbidString = string
                        .substring(0, dotIndex1);
                    String hvalString = string
                        .substring(dotIndex1 + 1, dotIndex2);
                    String lvalString = string.substring(dotIndex2 + 1,
                        string.length());
                    short dbid = Short.parseShort(dbidString);
                    short hval = Short.parseShort(hvalString);
                    int lval = Integer.parseInt(lvalString);
                    loid = ((long) dbid << 48) | ((long) hval << 32) | lval;
                } else {
                    throwException = true;
                }
            }
        } catch (Exception exc) {
            throwException = true;
            cause = exc;
        }
        if (throwException) {
            throw BindingSupportImpl.getInstance().query(
                "The literal " + string +
                    " could not be converted to a OID for the field " +
                    fmd.name + ".", cause).Throw();
        }

        stringLiteral.convertToLoidLiteral(loid);
    }

    /**
     * Parsed with the pattern y-M-d'T'H:m:s.S in the default time zone and locale of the JVM; text
     * that does not parse stays a string literal and no error is raised.
     */
    private void converStringLiteralToDate(SubExpression stringLiteral, FieldMetaData fmd) {
        try {
            Object result = null;
            DateFormat formater = new SimpleDateFormat("y-M-d'T'H:m:s.S");
            Date date = formater.parse(stringLiteral.getStringLiteralValue());
            result = date;
            stringLiteral.convertToObjectLiteral(result);
        } catch (ParseException exc) {
            // Ignore
        }
    }

    /**
     * Only the first character is used: its char value becomes the long literal, so the text A
     * gives 65.
     */
    private void converStringLiteralToLong(SubExpression stringLiteral, FieldMetaData fmd) {
        stringLiteral.convertToLongLiteral(new Character(stringLiteral.getStringLiteralValue().charAt(0)).charValue());
    }


    // Adapter that forwards NodeVisitor calls to the visit methods of this class.
    NodeVisitor adapter = new NodeVisitor() {

        // Every arrive callback and the visit callbacks for unsupported nodes throw through this
        // helper, with the node kind in the message.
        private RuntimeException notImpl(String msg) {
            return BindingSupportImpl.getInstance().unsupportedOperation(
                    "Not implemented: " + msg).Throw();
        }

        // The arrive callbacks take no part in conversion: each one throws, except the last two,
        // which return null.
        public Object arriveAddNode(AddNode node, Object msg) {
            throw notImpl("Add");
        }

        public Object arriveAggregateCountStarNode(AggregateCountStarNode node,
                                                   Object msg) {
            throw notImpl("CountStar");
        }

        public Object arriveAggregateNode(AggregateNode node, Object msg) {
            throw notImpl("Aggregate");
        }

        public Object arriveAndNode(AndNode node, Object msg) {
            throw notImpl("And");
        }

        public Object arriveArgNode(ArgNode node, Object msg) {
            throw notImpl("Arg");
        }

        public Object arriveArrayNode(ArrayNode node, Object msg) {
            throw notImpl("Array");
        }

        public Object arriveAsValueNode(AsValueNode node, Object msg) {
            throw notImpl("AsValue");
        }

        public Object arriveBinaryNode(BinaryNode node, Object msg) {
            throw notImpl("Binary");
        }

        public Object arriveCastNode(CastNode node, Object msg) {
            throw notImpl("Cast");
        }

        public Object arriveCastedThisNode(CastedThisNode castedThisNode,
                                           Object msg) {
            throw notImpl("CastedThis");
        }

        public Object arriveCompareOpNode(CompareOpNode node, Object msg) {
            throw notImpl("CompareOp");
        }

        public Object arriveEqualNode(EqualNode node, Object msg) {
            throw notImpl("Equal");
        }

        public Object arriveExistsNode(ExistsNode existsNode, Object msg) {
            throw notImpl("Exists");
        }

        public Object arriveFieldNavNode(FieldNavNode node, Object msg) {
            throw notImpl("FieldNav");
        }

        public Object arriveFieldNode(FieldNode node, Object msg) {
            throw notImpl("Field");
        }

        public Object arriveGroupingNode(GroupingNode node, Object msg) {
            throw notImpl("Grouping");
        }

        public Object arriveImportNode(ImportNode node, Object msg) {
            throw notImpl("Import");
        }

        public Object arriveLeafNode(LeafNode node, Object msg) {
            throw notImpl("Leaf");
        }

        public Object arriveLikeNode(LikeNode node, Object msg) {
            throw notImpl("Like");
        }

        public Object arriveLiteralNode(LiteralNode node, Object msg) {
            throw notImpl("Literal");
        }

        public Object arriveMethodNode(MethodNode node, Object msg) {
            throw notImpl("Method");
        }

        public Object arriveMultiplyNode(MultiplyNode node, Object msg) {
            throw notImpl("Multiply");
        }

        public Object arriveNotEqualNode(NotEqualNode node, Object msg) {
            throw notImpl("NotEqual");
        }

        public Object arriveOrNode(OrNode node, Object msg) {
            throw notImpl("Or");
        }

        public Object arriveOrderNode(OrderNode node, Object msg) {
            throw notImpl("Order");
        }

        public Object arriveParamNode(ParamNode node, Object msg) {
            throw notImpl("Param");
        }

        public Object arriveParamNodeProxy(ParamNodeProxy node, Object msg) {
            throw notImpl("ParamProxy");
        }

        public Object arrivePrimaryExprNode(PrimaryExprNode node, Object msg) {
            throw notImpl("PrimaryExpression");
        }

        public Object arriveReservedFieldNode(ReservedFieldNode node,
                                              Object msg) {
            throw notImpl("ReservedField");
        }

        public Object arriveResultNode(ResultNode node, Object msg) {
            throw notImpl("Result");
        }

        public Object arriveUnaryNode(UnaryNode node, Object msg) {
            throw notImpl("Unary");
        }

        public Object arriveUnaryOpNode(UnaryOpNode node, Object msg) {
            throw notImpl("UnaryOp");
        }

        public Object arriveVarBindingNode(VarBindingNode node, Object msg) {
            throw notImpl("VarBinding");
        }

        public Object arriveVarNode(VarNode node, Object msg) {
            throw notImpl("Var");
        }

        public Object arriveVarNodeProxy(VarNodeProxy node, Object msg) {
            throw notImpl("VarProxy");
        }

        public Object arriveInNode(InNode node, Object msg) {
            throw notImpl("InNode");
        }

        // Each supported visit callback casts the children's results to ExpressionPart[] and
        // forwards to the matching visit method of the enclosing Converter, so the array must have
        // been created as ExpressionPart[] or an array of a subtype; a plain Object[] fails the
        // cast.
        public Object visitAddNode(AddNode node, Object[] results) {
            return Converter.this.visit(node, (ExpressionPart[]) results);
        }

        // Aggregates, groupings and IN nodes are not converted.
        public Object visitAggregateCountStarNode(AggregateCountStarNode node,
                                                  Object[] results) {
            throw notImpl("AggregateCountStar");
        }

        public Object visitAggregateNode(AggregateNode node, Object[] results) {
            throw notImpl("Aggregate");
        }

        public Object visitAndNode(AndNode node, Object[] results) {
            return Converter.this.visit(node, (ExpressionPart[]) results);
        }

        public Object visitAsValueNode(AsValueNode node, Object[] results) {
            return Converter.this.visit(node, (ExpressionPart[]) results);
        }

        public Object visitCompareOpNode(CompareOpNode node, Object[] results) {
            return Converter.this.visit(node, (ExpressionPart[]) results);
        }

        public Object visitEqualNode(EqualNode node, Object[] results) {
            return Converter.this.visit(node, (ExpressionPart[]) results);
        }

        // visit(FieldNavNode) in turn dispatches ReservedFieldNode instances to their own visit
        // method.
        public Object visitFieldNavNode(FieldNavNode node, Object[] results) {
            return Converter.this.visit(node, (ExpressionPart[]) results);
        }

        public Object visitFieldNode(FieldNode node, Object[] results) {
            return Converter.this.visit(node, (ExpressionPart[]) results);
        }

        public Object visitGroupingNode(GroupingNode node, Object[] results) {
            throw notImpl("Groupings");
        }

        public Object visitLikeNode(LikeNode node, Object[] results) {
            return Converter.this.visit(node, (ExpressionPart[]) results);
        }

        public Object visitInNode(InNode node, Object[] results) {
            throw notImpl("In Node");
        }

        public Object visitLiteralNode(LiteralNode node, Object[] results) {
            return Converter.this.visit(node, (ExpressionPart[]) results);
        }

        public Object visitMethodNode(MethodNode node, Object[] results) {
            return Converter.this.visit(node, (ExpressionPart[]) results);
        }

        public Object visitMultiplyNode(MultiplyNode node, Object[] results) {
            return Converter.this.visit(node, (ExpressionPart[]) results);
        }

        public Object visitNotEqualNode(NotEqualNode node, Object[] results) {
            return Converter.this.visit(node, (ExpressionPart[]) results);
        }

        public Object visitOrNode(OrNode node, Object[] results) {
            return Converter.this.visit(node, (ExpressionPart[]) results);
        }

        public Object visitOrderNode(OrderNode node, Object[] results) {
            return Converter.this.visit(node, (ExpressionPart[]) results);
        }

        public Object visitParamNode(ParamNode node, Object[] results) {
            return Converter.this.visit(node, (ExpressionPart[]) results);
        }

        public Object visitResultNode(ResultNode node, Object[] results) {
            return Converter.this.visit(node, (ExpressionPart[]) results);
        }

        public Object visitUnaryNode(UnaryNode node, Object[] results) {
            return Converter.this.visit(node, (ExpressionPart[]) results);
        }

        public Object visitUnaryOpNode(UnaryOpNode node, Object[] results) {
            return Converter.this.visit(node, (ExpressionPart[]) results);
        }

        public Object visitVarBindingNode(VarBindingNode node, Object[] results) {
            return Converter.this.visit(node, (ExpressionPart[]) results);
        }

        public Object visitVarNode(VarNode node, Object[] results) {
            return Converter.this.visit(node, (ExpressionPart[]) results);
        }

        // These two callbacks return null instead of throwing.
        public Object arriveLiterInValueNode(LiteralInValueNode literalInValueNode, Object msg) {
            return null;
        }

        public Object arriveSubSelect(SubQueryNode subQueryNode, Object msg) {
            return null;
        }

    };

}
