/*
 * JPQL as far as the query tree of com.bralevo.query.ast can hold it. The lexer reads the query
 * through an upper-casing stream (see AntlrJpqlParser), so keywords are written in upper case here
 * and match in any case, while token text keeps the query's own case.
 */
grammar Jpql;

@header {
package com.bralevo.jpa.jpql.parser.antlr;

import static com.bralevo.query.ast.QueryNodeFactory.*;

import com.bralevo.query.ast.*;

import java.util.ArrayList;
import java.util.List;
}

@lexer::header {
package com.bralevo.jpa.jpql.parser.antlr;
}

@lexer::members {
    /**
     * The first error met while reading tokens, or null; the lexer goes on past it.
     */
    RecognitionException error;

    @Override
    public void reportError(RecognitionException e) {
        if (error == null) {
            error = e;
        }
    }
}

@members {
    private DateParser dateParser;

    public JpqlParser(TokenStream input, DateParser dateParser) {
        this(input);
        this.dateParser = dateParser;
    }

    /**
     * Errors are thrown rather than recovered from, so a query parses whole or not at all.
     */
    @Override
    protected Object recoverFromMismatchedToken(IntStream input, int ttype, BitSet follow) throws RecognitionException {
        throw new MismatchedTokenException(ttype, input);
    }

    @Override
    public Object recoverFromMismatchedSet(IntStream input, RecognitionException e, BitSet follow) throws RecognitionException {
        throw e;
    }

    /**
     * A quoted string literal without its quotes; a doubled quote stands for one.
     */
    private static String string(String quoted) {
        return unquote(quoted).replace("''", "'");
    }

    /**
     * A '.', an exponent or an F or D suffix makes a floating point literal; an L suffix, or a value
     * past int, a long.
     */
    private static LiteralPrimary numberLit(String text) {
        String upper = text.toUpperCase();
        if (upper.endsWith("F")) {
            return lit(Float.parseFloat(text));
        }
        if (upper.endsWith("D") || upper.contains(".") || upper.contains("E")) {
            return lit(Double.parseDouble(text));
        }
        boolean isLong = upper.endsWith("L");
        long value = Long.parseLong(isLong ? text.substring(0, text.length() - 1) : text);
        if (isLong || value != (int) value) {
            return lit(value);
        }
        return lit((int) value);
    }
}

@rulecatch {
    catch (RecognitionException e) {
        throw e;
    }
}

query returns [QueryRootNode node]
@init {
    boolean distinct = false;
    List<Selectable> select = new ArrayList<Selectable>();
    List<FromVariable> from = new ArrayList<FromVariable>();
    Condition where = StaticCondition.TRUE;
    List<OrderByItem> order = new ArrayList<OrderByItem>();
}
    : SELECT (DISTINCT { distinct = true; })?
      s=selectItem { select.add($s.node); } (',' s=selectItem { select.add($s.node); })*
      FROM f=fromItem { from.add($f.node); } (',' f=fromItem { from.add($f.node); })*
      (WHERE c=condition { where = $c.node; })?
      (ORDER BY o=orderItem { order.add($o.node); } (',' o=orderItem { order.add($o.node); })*)?
      EOF
      { $node = root(select, distinct, from, where, order); }
    ;

selectItem returns [Selectable node]
    : NEW n=qualifiedName '(' a=arguments ')' { $node = unsupportedCtorInvocation($n.text, $a.list); }
    | o=operand { $node = $o.node; }
    ;

fromItem returns [FromVariable node]
    : x=ident AS? v=ident { $node = rangeVar($x.text, $v.text); }
    | IN '(' p=path ')' AS? w=ident { $node = collVar($p.node, $w.text); }
    ;

orderItem returns [OrderByItem node]
@init {
    OrderByDirection dir = OrderByDirection.ASC;
}
    : p=path (ASC | DESC { dir = OrderByDirection.DESC; })? { $node = orderBy($p.node, dir); }
    ;

condition returns [Condition node]
    : a=conjunction { $node = $a.node; } (OR b=conjunction { $node = or($node, $b.node); })*
    ;

conjunction returns [Condition node]
    : a=negation { $node = $a.node; } (AND b=negation { $node = and($node, $b.node); })*
    ;

negation returns [Condition node]
    : NOT n=negation { $node = not($n.node); }
    | '(' c=condition ')' { $node = $c.node; }
    | p=predicate { $node = $p.node; }
    ;

/*
 * IS NULL and IS NOT NULL compare with NULL by = and <>; NOT LIKE and NOT IN wrap their comparison
 * in NOT.
 */
predicate returns [Condition node]
    : l=operand
      ( op=operator r=operand { $node = cmp($l.node, $op.op, $r.node); }
      | IS (n=NOT)? NULL
        { $node = cmp($l.node, $n == null ? ComparisonOperator.EQUALS : ComparisonOperator.NOT_EQUALS, nullLit()); }
      | (m=NOT)?
        ( LIKE p=pattern { $node = cmp($l.node, ComparisonOperator.LIKE, $p.node); }
        | IN i=inOperand { $node = cmp($l.node, ComparisonOperator.IN, $i.node); }
        )
        { if ($m != null) $node = not($node); }
      )
    ;

operator returns [ComparisonOperator op]
    : '=' { $op = ComparisonOperator.EQUALS; }
    | '<>' { $op = ComparisonOperator.NOT_EQUALS; }
    | '>' { $op = ComparisonOperator.GREATER; }
    | '>=' { $op = ComparisonOperator.GREATER_EQUALS; }
    | '<' { $op = ComparisonOperator.SMALLER; }
    | '<=' { $op = ComparisonOperator.SMALLER_EQUALS; }
    ;

pattern returns [LikePattern node]
@init {
    LikePatternValue value = null;
    Character escape = null;
}
    : ( s=STRING { value = likePattern(lit(string($s.text))); }
      | p=parameter { value = likePattern($p.node); }
      )
      ( ESCAPE { input.LA(1) != STRING || string(input.LT(1).getText()).length() == 1 }?
        x=STRING { escape = string($x.text).charAt(0); }
      )?
      { $node = like(value, escape); }
    ;

/*
 * A list of literals and parameters, or one parameter bound to a collection.
 */
inOperand returns [ComparisonOperand node]
@init {
    List<LiteralPrimary> items = new ArrayList<LiteralPrimary>();
}
    : '(' a=inItem { items.add($a.node); } (',' a=inItem { items.add($a.node); })* ')'
      { $node = new InLiteralList(items); }
    | p=parameter { $node = $p.node; }
    ;

inItem returns [LiteralPrimary node]
    : l=literal { $node = $l.node; }
    | p=parameter { $node = $p.node; }
    ;

operand returns [Primary node]
    : p=path { $node = $p.node; }
    | q=parameter { $node = $q.node; }
    | l=literal { $node = $l.node; }
    | f=function { $node = $f.node; }
    ;

/*
 * The functions of FunctionRegistry; any other name goes to unsupportedFunction, which keeps no
 * arguments.
 */
function returns [Primary node]
    : UPPER '(' a=operand ')' { $node = upperFunction($a.node); }
    | LOWER '(' a=operand ')' { $node = lowerFunction($a.node); }
    | CONCAT '(' a=operand ',' r=arguments ')' { $r.list.add(0, $a.node); $node = concatFunction($r.list); }
    | MOD '(' a=operand ',' b=operand ')' { $node = modFunction($a.node, $b.node); }
    | ABS '(' a=operand ')' { $node = absFunction($a.node); }
    | CURRENT_DATE { $node = currentDate(); }
    | CURRENT_TIME { $node = currentTime(); }
    | CURRENT_TIMESTAMP { $node = currentTimestamp(); }
    | n=ident '(' arguments? ')' { $node = unsupportedFunction($n.text); }
    ;

arguments returns [List<Primary> list]
@init {
    $list = new ArrayList<Primary>();
}
    : a=operand { $list.add($a.node); } (',' a=operand { $list.add($a.node); })*
    ;

parameter returns [InputParameter node]
    : { isValidIdentifier(input.LT(1).getText().substring(1)) }? PARAM { $node = param($PARAM.text.substring(1)); }
    ;

literal returns [LiteralPrimary node]
    : s=STRING { $node = lit(string($s.text)); }
    | (m='-')? NUMBER { $node = numberLit(($m == null ? "" : "-") + $NUMBER.text); }
    | TRUE { $node = lit(true); }
    | FALSE { $node = lit(false); }
    | d=DATE_LITERAL { $node = lit(dateParser.parse($d.text)); }
    ;

path returns [FieldPath node]
    : r=ident { $node = fieldPath($r.text); } ('.' f=ident { $node = $node.append($f.text); })*
    ;

qualifiedName
    : ident ('.' ident)*
    ;

/*
 * ID takes any character past ASCII; the predicate keeps the Java identifiers among them.
 */
ident
    : { input.LA(1) != ID || isValidIdentifier(input.LT(1).getText()) }? ID
    ;

SELECT : 'SELECT';
DISTINCT : 'DISTINCT';
FROM : 'FROM';
AS : 'AS';
IN : 'IN';
WHERE : 'WHERE';
AND : 'AND';
OR : 'OR';
NOT : 'NOT';
IS : 'IS';
NULL : 'NULL';
LIKE : 'LIKE';
ESCAPE : 'ESCAPE';
TRUE : 'TRUE';
FALSE : 'FALSE';
ORDER : 'ORDER';
BY : 'BY';
ASC : 'ASC';
DESC : 'DESC';
NEW : 'NEW';
UPPER : 'UPPER';
LOWER : 'LOWER';
CONCAT : 'CONCAT';
MOD : 'MOD';
ABS : 'ABS';
CURRENT_DATE : 'CURRENT_DATE';
CURRENT_TIME : 'CURRENT_TIME';
CURRENT_TIMESTAMP : 'CURRENT_TIMESTAMP';

ID : ID_START (ID_START | DIGIT)*;

PARAM : ':' ID_START (ID_START | DIGIT)*;

NUMBER : DIGIT+ ('.' DIGIT+)? ('E' ('+' | '-')? DIGIT+)? ('L' | 'F' | 'D')?;

STRING : '\'' (~'\'' | '\'\'')* '\'';

/*
 * {d 'yyyy-mm-dd'}, {t 'hh:mm:ss'} and {ts 'yyyy-mm-dd hh:mm:ss[.f...]'}; DateParser reads them.
 */
DATE_LITERAL
    : '{' SPACE* ( 'D' SPACE* '\'' DATE '\''
                 | 'T' SPACE* '\'' TIME '\''
                 | 'TS' SPACE* '\'' DATE ' ' TIME ('.' DIGIT+)? '\''
                 ) SPACE* '}'
    ;

WS : SPACE+ { skip(); };

fragment SPACE : ' ' | '\t' | '\r' | '\n' | '\f';

fragment ID_START : 'A'..'Z' | '_' | '$' | '\u0080'..'\uFFFE';

fragment DIGIT : '0'..'9';

fragment DATE : DIGIT DIGIT DIGIT DIGIT '-' DIGIT DIGIT '-' DIGIT DIGIT;

fragment TIME : DIGIT DIGIT ':' DIGIT DIGIT ':' DIGIT DIGIT;
