/*
 * Tests SearchOperationUtil in three ways. The two forms of buildFilterCondition are checked by
 * comparing the SQL fragments they render for each operator. getHierarchicalResourceIds produces a
 * recursive query that is run against real tables, which the test seeds and then cleans up.
 * setPreparedStatementParameters is checked by recording its calls through a proxy statement.
 */
package com.me.apm.advancedsearch.util;

import com.adventnet.appmanager.db.AMConnectionPool;
import com.me.apm.advancedsearch.model.FilterComponentProperty;
import com.me.apm.advancedsearch.model.SearchCriteria;
import org.junit.jupiter.api.Test;

import java.lang.reflect.Proxy;
import java.sql.*;
import java.util.*;

import static org.junit.jupiter.api.Assertions.*;

public class SearchOperationUtilTest {

    /**
     * Uses column C and table T, so the expected fragments read T.C. The varargs are copied into
     * an ArrayList, which hands the method a mutable list.
     */
    static String build(String op, Object... values) throws Exception {
        return SearchOperationUtil.buildFilterCondition(op, new ArrayList<>(List.of(values)), "C", "T");
    }

    /**
     * Runs each statement in order with executeUpdate and closes each one through
     * try-with-resources. The first statement that fails stops the rest.
     */
    public static void sql(String... statements) throws Exception {
        for (String s : statements) {
            try (PreparedStatement ps = AMConnectionPool.getPreparedStatement(s)) {
                ps.executeUpdate();
            }
        }
    }

    @Test
    void buildsConditionForEveryOperatorInBothForms() throws Exception {
        SearchCriteria c = new SearchCriteria();
        c.setOperator("IN");
        c.setValue(new ArrayList<>(List.of("a", "b", "c")));
        FilterComponentProperty p = new FilterComponentProperty();
        p.setColumnName("DISPLAYNAME");
        // The object form qualifies the column with the given table name. IN writes one
        // placeholder per value, so three values give (?, ?, ?).
        assertEquals("AM_ManagedObject.DISPLAYNAME IN  (?, ?, ?) ", SearchOperationUtil.buildFilterCondition(c, p, "AM_ManagedObject"));
        assertEquals("T.C NOT IN  (?, ?) ", build("NOT IN", "x", "y"));
        // Comparison operators give each value its own parenthesised condition and join them with
        // OR. "!=" becomes <> joined with AND instead.
        assertEquals(" ( T.C = ? )  OR  ( T.C = ? ) ", build("=", "x", "y"));
        assertEquals(" ( T.C > ? )  OR  ( T.C > ? ) ", build(">", "x", "y"));
        assertEquals(" ( T.C LIKE ? )  OR  ( T.C LIKE ? ) ", build("LIKE", "x", "y"));
        assertEquals(" ( T.C <> ? )  AND  ( T.C <> ? ) ", build("!=", "x", "y"));
        // EMPTY ignores its values and renders a single IS NULL. NOT EMPTY needs no values at all.
        assertEquals(" ( T.C IS NULL  ) ", build("EMPTY", "x", "y"));
        assertEquals(" ( T.C IS NOT NULL  ) ", build("NOT EMPTY"));
    }

    @Test
    void unknownOperatorUsesEqualsWithValuesAndFailsWithoutAndBadNameFails() throws Exception {
        // An unrecognised operator falls back to "=" for each value.
        assertEquals(" ( T.C = ? )  OR  ( T.C = ? ) ", build("~", "x", "y"));
        // A table name containing ";" and "--" is refused with IllegalArgumentException before any
        // SQL is built.
        assertThrows(IllegalArgumentException.class, () -> SearchOperationUtil.buildFilterCondition("IN", new ArrayList<>(List.of("x")), "C", "T;--"));
        // The same fallback with no values fails, and the test checks only its message.
        assertEquals("No values provided for filter condition", assertThrows(Exception.class, () -> build("~")).getMessage());
    }

    @Test
    void hierarchicalQueryReturnsMatchesAndDescendantsOnPostgres() throws Exception {
        // A blank condition (a single space) yields null instead of a query.
        assertNull(SearchOperationUtil.getHierarchicalResourceIds(" "));
        String query = SearchOperationUtil.getHierarchicalResourceIds("AM_ManagedObject.RESOURCEID = ?");
        assertTrue(query.startsWith("WITH RECURSIVE "));
        // Seeds a chain 921001 → 921002 → 921003 and an unlinked 921004, all in a private ID
        // range.
        sql("INSERT INTO AM_ManagedResourceType VALUES ('SRCH_A') ON CONFLICT DO NOTHING",
            "INSERT INTO AM_ManagedObject (RESOURCEID, DISPLAYNAME, TYPE) VALUES (921001,'g','SRCH_A'),(921002,'s','SRCH_A'),(921003,'m','SRCH_A'),(921004,'x','SRCH_A')",
            "INSERT INTO AM_PARENTCHILDMAPPER VALUES (921001,921002),(921002,921003)");
        List<Long> ids = new ArrayList<>();
        try (PreparedStatement ps = AMConnectionPool.getPreparedStatement(query)) {
            ps.setLong(1, 921001);
            ResultSet rs = ps.executeQuery();
            while (rs.next()) ids.add(rs.getLong(1));
        } finally {
            // Runs in finally so the rows are removed even when the query fails. Deletion goes in
            // reverse of insertion: mappings, then objects, then the type.
            sql("DELETE FROM AM_PARENTCHILDMAPPER WHERE PARENTID BETWEEN 921000 AND 921999",
                "DELETE FROM AM_ManagedObject WHERE RESOURCEID BETWEEN 921000 AND 921999",
                "DELETE FROM AM_ManagedResourceType WHERE RESOURCETYPE = 'SRCH_A'");
        }
        // The root matched by the condition comes first, followed by its child and grandchild.
        // 921004 is absent because it neither matches nor descends from 921001.
        assertEquals(List.of(921001L, 921002L, 921003L), ids);
    }

    @Test
    void bindsEachValueByItsTypeAndReturnsNextIndex() throws Exception {
        List<String> calls = new ArrayList<>();
        // Every method call is recorded as name + first argument + "=" + second argument, and the
        // call returns null. The ternary only discards the boolean from add.
        PreparedStatement ps = (PreparedStatement) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{PreparedStatement.class},
                (p, m, a) -> calls.add(m.getName() + a[0] + "=" + a[1]) ? null : null);
        Map<Integer, List<Object>> values = new LinkedHashMap<>();
        // Index 1 has seven values with seven matching types. Index 2 is null and binds nothing.
        // Index 3 has no type list, and its value is bound with setString.
        values.put(1, List.of(7, "8", "1.5", java.sql.Date.valueOf("2024-01-02"), "2024-01-02", new Timestamp(0), "s"));
        values.put(2, null);
        values.put(3, List.of("t"));
        Map<Integer, List<String>> types = Map.of(1, List.of("INT", "NUMERIC", "DOUBLE", "DATE", "DATE", "TIMESTAMP", "TEXT"));
        // Binding starts at parameter 2, so the eight values take positions 2 to 9 and the method
        // returns the next free index, 10.
        assertEquals(10, SearchOperationUtil.setPreparedStatementParameters(ps, values, types, 2));
        // The type and the value's class decide the setter. NUMERIC with "8" uses setLong, and
        // DOUBLE with "1.5" uses setDouble. DATE uses setDate for a Date object but setString for
        // the string "2024-01-02".
        assertEquals(List.of("setInt2=7", "setLong3=8", "setDouble4=1.5", "setDate5=2024-01-02", "setString6=2024-01-02",
                "setTimestamp7=" + new Timestamp(0), "setString8=s", "setString9=t"), calls);
    }
}
