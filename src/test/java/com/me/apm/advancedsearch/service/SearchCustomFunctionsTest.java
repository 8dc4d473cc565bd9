/*
 * Runs monitorGroupFilter against the database: seeded rows with ids from 922000 to 922999 form a
 * small group tree and custom-field data. filter() calls the function through
 * SearchCustomFunctionService, runs the returned condition with the rewritten criteria values
 * bound, and returns the matching resource ids. After all tests the seeded rows are deleted by
 * that id range, along with the SRCH_B type.
 */
package com.me.apm.advancedsearch.service;

import com.adventnet.appmanager.db.AMConnectionPool;
import com.me.apm.advancedsearch.model.FilterComponentProperty;
import com.me.apm.advancedsearch.model.SearchCriteria;
import com.me.apm.advancedsearch.util.SearchOperationUtil;
import com.me.apm.advancedsearch.util.SearchOperationUtilTest;
import org.junit.jupiter.api.*;

import java.sql.*;
import java.util.*;

import static org.junit.jupiter.api.Assertions.*;

class SearchCustomFunctionsTest {

    /**
     * Hold the last call's criteria and condition so tests can check the rewritten values and SQL
     * after filter() returns.
     */
    static SearchCriteria criteria;
    static String condition;

    @BeforeAll
    static void insertRows() throws Exception {
        // 922001 SrchGroup (type HAI) is parent of 922002, which is parent of 922003. List data
        // links 922004 and label data links 922005 to value srchVal, 922003 has text, and 922002
        // has location SrchCity. ON CONFLICT DO NOTHING lets type rows that already exist stay.
        SearchOperationUtilTest.sql("INSERT INTO AM_ManagedResourceType VALUES ('HAI'),('SRCH_B') ON CONFLICT DO NOTHING",
            "INSERT INTO AM_ManagedObject (RESOURCEID, DISPLAYNAME, TYPE) VALUES (922001,'SrchGroup','HAI'),(922002,'SrchSub','HAI'),"
                + "(922003,'m3','SRCH_B'),(922004,'m4','SRCH_B'),(922005,'m5','SRCH_B'),(922006,'m6','SRCH_B')",
            "INSERT INTO AM_PARENTCHILDMAPPER VALUES (922001,922002),(922002,922003)",
            "INSERT INTO AM_MYFIELDS_TEMPLATEDATA VALUES (922101,'srchVal')",
            "INSERT INTO AM_MYFIELDS_LISTDATA VALUES (922004,922101)",
            "INSERT INTO AM_MYFIELDS_LABELDATA VALUES (922005,922101)",
            "INSERT INTO AM_MYFIELDS_TEXTDATA VALUES (922003,'srchText')",
            "INSERT INTO AM_MYFIELDS_LOCATION VALUES (922201,'SrchCity')",
            "INSERT INTO AM_MYFIELDS_ENTITYDATA VALUES (922002,922201)");
    }

    @AfterAll
    static void deleteRows() throws Exception {
        for (String t : List.of("AM_PARENTCHILDMAPPER WHERE PARENTID", "AM_ManagedObject WHERE RESOURCEID", "AM_MYFIELDS_TEMPLATEDATA WHERE VALUEID",
                "AM_MYFIELDS_LISTDATA WHERE RESOURCEID", "AM_MYFIELDS_LABELDATA WHERE RESOURCEID", "AM_MYFIELDS_TEXTDATA WHERE RESOURCEID",
                "AM_MYFIELDS_LOCATION WHERE LOCATIONID", "AM_MYFIELDS_ENTITYDATA WHERE RESOURCEID")) {
            // Each entry names a table and its id column, completed here with the seeded id range.
            SearchOperationUtilTest.sql("DELETE FROM " + t + " BETWEEN 922000 AND 922999");
        }
        // Only the SRCH_B type row is removed; HAI stays.
        SearchOperationUtilTest.sql("DELETE FROM AM_ManagedResourceType WHERE RESOURCETYPE = 'SRCH_B'");
    }

    /** Runs the filter by name, then the condition it returns. */
    static List<Long> filter(String key, String operator, Object... values) throws Exception {
        FilterComponentProperty property = new FilterComponentProperty();
        property.setCustomFunction("monitorGroupFilter");
        property.setColumnName("DISPLAYNAME");
        criteria = new SearchCriteria();
        // Filter id 6 is the key under which values and types are bound below.
        criteria.setFilterId(6);
        criteria.setKey(key);
        criteria.setOperator(operator);
        criteria.setValue(new ArrayList<>(List.of(values)));
        condition = SearchCustomFunctionService.invokeCustomFunction(property, criteria, "AM_ManagedObject");
        // The function leaves the operator as IN even when the condition uses NOT IN, as the last
        // test shows.
        assertEquals("IN", criteria.getOperator());
        List<Long> ids = new ArrayList<>();
        try (PreparedStatement ps = AMConnectionPool.getPreparedStatement("SELECT RESOURCEID FROM AM_ManagedObject WHERE "
                + condition + " AND RESOURCEID BETWEEN 922000 AND 922999 ORDER BY 1")) {
            // Binds the rewritten id values from parameter index 1, with one property type per
            // value.
            SearchOperationUtil.setPreparedStatementParameters(ps, Map.of(6, criteria.getValue()),
                    Map.of(6, Collections.nCopies(criteria.getValue().size(), property.getType())), 1);
            ResultSet rs = ps.executeQuery();
            while (rs.next()) ids.add(rs.getLong(1));
        }
        return ids;
    }

    @Test
    void groupNameFindsGroupsWithDescendants() throws Exception {
        // The group name matches 922001 and brings in its child 922002 and grandchild 922003;
        // those ids replace the value, one placeholder each.
        assertEquals(List.of(922001L, 922002L, 922003L), filter("RESOURCEID", "=", "SrchGroup"));
        assertEquals(List.of(922001L, 922002L, 922003L), criteria.getValue());
        assertEquals("AM_ManagedObject.RESOURCEID IN  (?, ?, ?) ", condition);
    }

    @Test
    void severalGroupNamesMatchOnlyGroups() throws Exception {
        // The TYPE check holds for every value, not only the last one of the ORed conditions
        assertEquals(List.of(922001L, 922002L, 922003L), filter("RESOURCEID", "=", "m4", "SrchGroup"));
    }

    @Test
    void customFieldsFindResourcesAndDescendants() throws Exception {
        // The list and label fields match by template value, text matches by LIKE on a substring,
        // and location matches 922002 plus its child 922003.
        assertEquals(List.of(922004L, 922005L), filter("CF_LIST_7", "IN", "srchVal"));
        assertEquals(List.of(922003L), filter("CF_TEXT", "LIKE", "rchTex"));
        assertEquals(List.of(922002L, 922003L), filter("CF_LOCATION", "=", "SrchCity"));
        assertEquals(List.of(922005L), filter("CF_LABEL", "=", "srchVal"));
    }

    @Test
    void negativeOperatorMovesOutToNotInAndNoMatchGivesMinusOne() throws Exception {
        // With "!=" the function collects the matching id 922005 and the condition becomes NOT IN,
        // so every other seeded row is returned.
        assertEquals(List.of(922001L, 922002L, 922003L, 922004L, 922006L), filter("CF_LABEL", "!=", "srchVal"));
        assertEquals(List.of(922005L), criteria.getValue());
        // When nothing matches, -1 is bound, so NOT IN (-1) keeps all six seeded rows.
        assertEquals(List.of(922001L, 922002L, 922003L, 922004L, 922005L, 922006L), filter("CF_TEXT", "NOT IN", "none"));
        assertEquals("AM_ManagedObject.RESOURCEID NOT IN  (?) ", condition);
        assertEquals(List.of(-1), criteria.getValue());
    }
}
