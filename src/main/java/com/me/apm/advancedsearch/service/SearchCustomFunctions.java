package com.me.apm.advancedsearch.service;

import com.adventnet.appmanager.db.AMConnectionPool;
import com.adventnet.appmanager.logging.AMLog;
import com.me.apm.advancedsearch.model.FilterComponentProperty;
import com.me.apm.advancedsearch.model.SearchCriteria;
import com.me.apm.advancedsearch.util.SearchOperationUtil;
import com.me.apm.core.common.util.QueryConditions;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Public static methods here are invoked by name from SearchCustomFunctionService. Each must take
 * (FilterComponentProperty, SearchCriteria, String).
 */
public class SearchCustomFunctions {

    /**
     *  Builds a filter condition on AM_ManagedObject.RESOURCEID that also covers the resources
     *  managed by grouped monitors (HAI), resolved through the hierarchical resource query.
     *  @param property : FilterComponentProperty Object
     *  @param criteria : SearchCriteria Object
     *  @param tableName : tableName
     *  @throws : Exception
     *  return : String (filter condition)
     */
    public static String monitorGroupFilter(FilterComponentProperty property, SearchCriteria criteria, String tableName) throws Exception {

        // Validate input parameters
        if (property == null) {
            // These argument checks run before the try, so they reach the caller as
            // IllegalArgumentException without wrapping.
            throw new IllegalArgumentException("FilterComponentProperty cannot be null");
        }
        if (criteria == null) {
            throw new IllegalArgumentException("SearchCriteria cannot be null");
        }
        if (tableName == null || tableName.trim().isEmpty()) {
            throw new IllegalArgumentException("Table name cannot be null or empty");
        }
        String condition = null;
        // The original values and key are captured before criteria is mutated below. Binding uses
        // these originals.
        List<Object> values = criteria.getValue();
        String column = criteria.getKey();

        if (column == null || column.trim().isEmpty()) {
            throw new IllegalArgumentException("Column key cannot be null or empty");
        }

        try {
            //Get HAI IDs based on the resource Name
            //The hierarchical function/methods is designed to return a list of res id based on  group Name
            criteria.setKey("DISPLAYNAME");
            String anchorCondn = "(" + SearchOperationUtil.buildFilterCondition(criteria, property, tableName) + ") AND AM_ManagedObject.TYPE = 'HAI'";
            String dynamicSubquery = "";
            String currentTableName = tableName;
            // Defaults to IN. It only becomes NOT_IN when a negative operator is moved out of the
            // subquery.
            String mainCondnOperator = QueryConditions.IN.getOper();
            // TEXT so the original values bind as strings in the subquery.
            property.setType("TEXT");

            // If user filtered by Resource ID: directly use resourceId list returned by the hierarchical query
            if (!"RESOURCEID".equalsIgnoreCase(column)) {
                //Negative operators are moved to the main query; the subquery always uses IN
                if (QueryConditions.NOT_EQUAL_TO.getOper().equals(criteria.getOperator()) || QueryConditions.NOT_IN.getOper().equals(criteria.getOperator())  ) {
                    criteria.setOperator(QueryConditions.IN.getOper());
                    mainCondnOperator = QueryConditions.NOT_IN.getOper();
                }

                //Get RESOURCE ID list which are associated with custom field
                if (column.startsWith("CF_LIST")) {
                    //This Join query gives resource id which are associated with label or list
                    currentTableName = "AM_MYFIELDS_TEMPLATEDATA";
                    dynamicSubquery += "select  RESOURCEID from AM_MYFIELDS_LISTDATA inner join AM_MYFIELDS_TEMPLATEDATA on AM_MYFIELDS_TEMPLATEDATA.VALUEID=AM_MYFIELDS_LISTDATA.VALUEID";
                    // Each buildFilterCondition adds its own placeholders. The list and label
                    // subqueries each need the values bound, see the second binding below.
                    dynamicSubquery += " WHERE " + SearchOperationUtil.buildFilterCondition(criteria.getOperator(), criteria.getValue(), "VALUE", currentTableName);
                    dynamicSubquery += "UNION select  RESOURCEID from AM_MYFIELDS_LABELDATA inner join AM_MYFIELDS_TEMPLATEDATA on AM_MYFIELDS_TEMPLATEDATA.VALUEID=AM_MYFIELDS_LABELDATA.VALUEID"; // append label based sql
                    dynamicSubquery += " WHERE " + SearchOperationUtil.buildFilterCondition(criteria.getOperator(), criteria.getValue(), "VALUE", currentTableName);
                }
                //Get RESOURCE ID list which are associated with custom field Text
                else if ("CF_TEXT".equals(column)) {
                    //This query gives resource id which are associated with TEXT
                    dynamicSubquery += "SELECT RESOURCEID FROM AM_MYFIELDS_TEXTDATA";
                    currentTableName = "AM_MYFIELDS_TEXTDATA";
                    dynamicSubquery += " WHERE " + SearchOperationUtil.buildFilterCondition(criteria.getOperator(), criteria.getValue(), "VALUE", currentTableName);
                }
                //Get RESOURCE ID list which are associated with custom field Location
                else if ("CF_LOCATION".equals(column)) {
                    //This Join query gives resource id which are associated with Location
                    dynamicSubquery += "select RESOURCEID from AM_MYFIELDS_ENTITYDATA  inner join AM_MYFIELDS_LOCATION  on AM_MYFIELDS_LOCATION.LOCATIONID=AM_MYFIELDS_ENTITYDATA.VALUEID";
                    currentTableName = "AM_MYFIELDS_LOCATION";
                    dynamicSubquery += " WHERE " + SearchOperationUtil.buildFilterCondition(criteria.getOperator(), criteria.getValue(), "LOCATION_NAME", currentTableName);
                }
                //Get RESOURCE ID list which are associated with custom field Label
                else if ("CF_LABEL".equals(column)) {
                    dynamicSubquery += "SELECT RESOURCEID FROM AM_MYFIELDS_LABELDATA inner join AM_MYFIELDS_TEMPLATEDATA on AM_MYFIELDS_TEMPLATEDATA.VALUEID=AM_MYFIELDS_LABELDATA.VALUEID";
                    currentTableName = "AM_MYFIELDS_TEMPLATEDATA";
                    dynamicSubquery += " WHERE " + SearchOperationUtil.buildFilterCondition(criteria.getOperator(), criteria.getValue(), "VALUE", currentTableName);
                }
                anchorCondn = " AM_ManagedObject.RESOURCEID IN ( " + dynamicSubquery + " )";
            }
            String query = SearchOperationUtil.getHierarchicalResourceIds(anchorCondn);
            if(query == null || query.trim().isEmpty()) {
                throw new IllegalStateException("Generated query is null or empty");
            }
            // Execute the hierarchical query
            PreparedStatement ps = null;
            ResultSet rs = null;
            try {
                ps = AMConnectionPool.getPreparedStatement(query);
                // With no values, no query runs and condition stays null. invokeCustomFunction
                // then reports a null result.
                if (values != null && !values.isEmpty()) {
                    List<String> valueTypes = new ArrayList<>();
                    // Uses the operator after any switch to IN, so tokens match the subquery's
                    // operator.
                    QueryConditions queryCondition = QueryConditions.fromOper(criteria.getOperator());
                    List<Object> psValues = new ArrayList<>();

                    for (Object value : values) {
                        valueTypes.add(property.getType());
                        psValues.add(queryCondition.getValueToken(value.toString()));
                    }
                    if (!psValues.isEmpty()) {
                        Map<Integer, List<String>> valueTypesMap = new HashMap<>();
                        Map<Integer, List<Object>> valueMap = new HashMap<>();
                        // Maps are keyed by filter id. Binding starts at index 1 and returns the
                        // next free index.
                        valueTypesMap.put(criteria.getFilterId(), valueTypes);
                        valueMap.put(criteria.getFilterId(), psValues);
                        int ind =  SearchOperationUtil.setPreparedStatementParameters(ps, valueMap, valueTypesMap, 1 );
                        //For CF_LIST columns the values are bound twice (list and label subqueries)
                        if (column.startsWith("CF_LIST")) { //  Add Values For Custom Label
                            // The label subquery's placeholders follow the list subquery's, so
                            // binding resumes at the returned index.
                            SearchOperationUtil.setPreparedStatementParameters(ps, valueMap, valueTypesMap, ind );
                        }
                        List<Object> newValues = new ArrayList<>();
                        rs = AMConnectionPool.executeQuery(ps);

                        if (rs != null) {
                            //Override the values to contain Resource IDs instead of the original values
                            while(rs.next()) {
                                // JDBC getLong returns 0 for SQL NULL.
                                Long resourceId = rs.getLong("RESOURCEID");
                                //Skip duplicate resource ids
                                if (!newValues.contains(resourceId)) {
                                    newValues.add(resourceId);
                                }
                            }
                        }

                        //Finally, the criteria and property are switched to the numeric resource id list with the IN operator,
                        //while the returned condition on AM_ManagedObject.RESOURCEID uses the main operator
                        criteria.setOperator(QueryConditions.IN.getOper());
                        // the IN list cannot be empty, so -1 is used as a placeholder resource id
                        if(newValues.isEmpty()){
                            // Example: no matches with main operator NOT_IN gives NOT IN (-1).
                            // With IN it gives IN (-1).
                            newValues.add(Integer.valueOf(-1));
                        }
                        criteria.setValue(newValues);
                        property.setType("NUMERIC");
                        // The returned condition uses the main operator, while criteria now holds
                        // IN with the id list.
                        condition = SearchOperationUtil.buildFilterCondition(mainCondnOperator, newValues, "RESOURCEID", "AM_ManagedObject");
                    }
                }
            }
            catch (SQLException ex) {
                AMLog.debug("SearchCustomFunctions::monitorGroupFilter::Database error executing hierarchical function: " + ex.getMessage(), ex);
                // The outer catch wraps this again, so the SQLException sits two causes deep.
                throw new Exception("Database operation failed in monitor group filter", ex);
            }
            finally
            {
                // close Statement and records
                AMConnectionPool.closeResultSetandPrepStmt(rs, ps);
            }
        }
        catch (Exception ex) {
            // The IllegalStateException for an empty query is also wrapped here.
            AMLog.debug("SearchCustomFunctions::monitorGroupFilter::Error executing hierarchical function: " + ex.getMessage(), ex);
            throw new Exception("Monitor group filter operation failed", ex);
        }
        return condition;
    }
}
