/*
 * Parses JPQL strings and compares the trees with trees built by the QueryNodeFactory helpers, so
 * each assertion fixes both the grammar and the node shapes. Date, time and timestamp literals
 * depend on the zone given to DateParser. A constructor expression and SIZE parse into unsupported
 * placeholders that only SupportCheckingVisitor rejects. Errors report a one-based line and a
 * zero-based column.
 */
package com.bralevo.jpa.jpql.parser.antlr;

import static com.bralevo.query.ast.ComparisonOperator.*;
import static com.bralevo.query.ast.QueryNodeFactory.*;
import static org.junit.Assert.*;

import com.bralevo.jpa.core.NotSupportedException;
import com.bralevo.jpa.jpql.parser.JpqlParserException;
import com.bralevo.query.ast.Comparison;
import com.bralevo.query.ast.FieldPath;
import com.bralevo.query.ast.InLiteralList;
import com.bralevo.query.ast.OrderByDirection;
import com.bralevo.query.ast.QueryNode;
import com.bralevo.query.ast.QueryRootNode;
import com.bralevo.query.ast.StaticCondition;
import com.bralevo.query.ast.support.SupportCheckingVisitor;

import java.util.Date;
import java.util.TimeZone;

import org.junit.Test;

/**
 * The JPQL parser: the tree of each construct, date literals in the query's time zone, the
 * constructs left to the unsupported helpers, and syntax errors with their position.
 */
public class AntlrJpqlParserTest {

    static final TimeZone UTC = TimeZone.getTimeZone("UTC");

    static QueryRootNode parse(TimeZone zone, String query) throws JpqlParserException {
        return new AntlrJpqlParser(new DateParser(zone)).parse(query);
    }

    /**
     * Wraps a condition in a fixed query over Employee e and returns only its WHERE tree.
     */
    static QueryNode where(String condition) throws JpqlParserException {
        return parse(UTC, "SELECT e FROM Employee e WHERE " + condition).where;
    }

    static FieldPath e(String field) {
        return fieldPath("e", field);
    }

    @Test
    public void eachConstruct() throws Exception {
        // Keywords are matched in any case. Orderings without a direction default to ASC, and
        // IN(e.projects) p becomes a collection-member variable.
        QueryRootNode q = parse(UTC, "select DISTINCT e, e.boss.name from Employee AS e, in(e.projects) p order by e.name, e.age desc");
        assertTrue(q.distinct);
        // without WHERE the condition is StaticCondition.TRUE
        assertEquals(root(list(fieldPath("e"), fieldPath("e", "boss", "name")),
                fromList(rangeVar("Employee", "e"), collVar(e("projects"), "p")), StaticCondition.TRUE,
                list(orderBy(e("name"), OrderByDirection.ASC), orderBy(e("age"), OrderByDirection.DESC))), q);

        // NOT binds tighter than AND, and AND tighter than OR, so a OR b AND NOT c becomes or(a,
        // and(b, not(c))).
        assertEquals(or(cmp(e("age"), GREATER, lit(1)), and(cmp(e("age"), SMALLER, lit(2)), not(cmp(e("age"), NOT_EQUALS, lit(3))))),
                where("e.age > 1 OR e.age < 2 AND NOT e.age <> 3"));
        // ANDs group from the left, giving and(and(x, y), z). IS NULL becomes EQUALS against a
        // null literal, and IS NOT NULL becomes NOT_EQUALS.
        assertEquals(and(and(or(cmp(e("age"), GREATER_EQUALS, lit(18)), cmp(e("age"), SMALLER_EQUALS, lit(1))),
                        cmp(e("boss"), EQUALS, nullLit())), cmp(e("boss"), NOT_EQUALS, nullLit())),
                where("(e.age >= 18 or e.age <= 1) AND e.boss IS NULL AND e.boss is not null"));
        // The ESCAPE character becomes the like node's second argument, while NOT LIKE wraps the
        // comparison in not.
        assertEquals(or(cmp(e("name"), LIKE, like("A!%", '!')), not(cmp(e("name"), LIKE, like(likePattern(param("p")))))),
                where("e.name LIKE 'A!%' ESCAPE '!' OR e.name NOT LIKE :p"));
        // A doubled quote stands for one quote, so 'it''s' reads it's. The suffix L gives a long,
        // F a float, and 1.5 a double.
        assertEquals(or(cmp(e("code"), IN, new InLiteralList(list(lit("it's"), lit(1), lit(2L), lit(1.5), lit(-2.5F), lit(true), param("c")))),
                        not(cmp(e("code"), IN, param("codes")))),
                where("e.code IN ('it''s', 1, 2L, 1.5, -2.5F, TRUE, :c) OR e.code NOT IN :codes"));

        assertEquals(cmp(upperFunction(e("name")), EQUALS, lowerFunction(param("n"))), where("UPPER(e.name) = lower(:n)"));
        assertEquals(cmp(concatFunction(e("name"), lit("x"), e("code")), NOT_EQUALS, modFunction(e("age"), absFunction(lit(-2)))),
                where("CONCAT(e.name, 'x', e.code) <> MOD(e.age, ABS(-2))"));
        assertEquals(and(cmp(e("hired"), SMALLER, currentDate()), cmp(currentTime(), SMALLER_EQUALS, currentTimestamp())),
                where("e.hired < CURRENT_DATE AND CURRENT_TIME <= current_timestamp"));
    }

    @Test
    public void dateLiteralsAreReadInTheQueryTimeZone() throws Exception {
        String query = "SELECT e FROM Employee e WHERE e.hired = {d '2011-05-01'}";
        // Midnight of 2011-05-01 in UTC is 1304208000000 ms. In GMT+02:00 local midnight comes two
        // hours earlier, so 7200000 ms are subtracted.
        assertEquals(lit(new Date(1304208000000L)), ((Comparison) parse(UTC, query).where).right);
        assertEquals(lit(new Date(1304208000000L - 2 * 3600000)),
                ((Comparison) parse(TimeZone.getTimeZone("GMT+02:00"), query).where).right);
        // The time falls on the epoch day: 10*3600+20*60+30 = 37230 s. The timestamp is midnight
        // plus 36930 s plus 500 ms, which gives 1304244930500.
        assertEquals(cmp(lit(new Date(37230000L)), SMALLER, lit(new Date(1304244930500L))),
                where("{t '10:20:30'} < {ts '2011-05-01 10:15:30.5'}"));
    }

    @Test
    public void unknownFunctionsAndConstructorsGoThroughTheUnsupportedHelpers() throws Exception {
        // The parser accepts both constructs as placeholder nodes; only the support check rejects
        // them.
        QueryRootNode q = parse(UTC, "SELECT NEW com.x.Row(e.name, e.age) FROM Employee e WHERE SIZE(e.projects) > 1");
        assertEquals(unsupportedCtorInvocation("com.x.Row", e("name"), e("age")), q.select.get(0));
        assertEquals(cmp(unsupportedFunction("SIZE"), GREATER, lit(1)), q.where);
        try {
            SupportCheckingVisitor.check(parse(UTC, "SELECT e FROM Employee e WHERE SIZE(e.projects) > 1"));
            fail();
        } catch (NotSupportedException ex) {
            assertEquals("Unsupported function: SIZE", ex.getMessage());
        }
    }

    @Test
    public void syntaxErrorsCarryTheirPosition() {
        // Columns count from zero: in the second line the second = sits at index 15, and # at
        // index 31 of the single line.
        assertError(2, 15, "SELECT e FROM Employee e\nWHERE e.name = = 'x'");
        assertError(1, 31, "SELECT e FROM Employee e WHERE #");
    }

    static void assertError(int line, int column, String query) {
        try {
            parse(UTC, query);
            fail();
        } catch (JpqlParserException ex) {
            assertEquals(line, ex.line());
            assertEquals(column, ex.column());
            // The message starts with the same line:column pair that line() and column() return.
            assertTrue(ex.getMessage(), ex.getMessage().startsWith("line " + line + ":" + column + " "));
        }
    }
}
