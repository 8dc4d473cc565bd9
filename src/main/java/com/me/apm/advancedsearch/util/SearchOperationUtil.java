package com.me.apm.advancedsearch.util;

import com.adventnet.appmanager.db.DBQueryUtil;
import com.adventnet.appmanager.logging.AMLog;
import com.adventnet.appmanager.util.AMSecurityUtil;
import com.me.apm.advancedsearch.model.FilterComponentProperty;
import com.me.apm.advancedsearch.model.SearchCriteria;
import com.me.apm.core.common.util.QueryConditions;

import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.Timestamp;
import java.util.List;
import java.util.Map;

/**
 * Utility class for search operations including SQL query building and parameter handling
 *
 */
public class SearchOperationUtil {

    /**
     * Generates a SQL query to find all hierarchical resource IDs
     * from both anchor part and recursive child relationships.
     * <p>
     * The query retrieves resource IDs that match the anchor part condition
     * and all their descendants in the hierarchy.
     * </p>
     *
     * @param anchorPartCondition the WHERE clause condition for anchor part
     * @return String containing the complete SQL query without parameter values, or null if the condition is null or empty
     */
    public static String getHierarchicalResourceIds(String anchorPartCondition) {
        // A null or blank condition yields null instead of a query, so callers must check for null
        // before executing the result.
        if (anchorPartCondition == null || anchorPartCondition.trim().isEmpty()) {
            AMLog.debug("SearchOperationUtil::getHierarchicalResourceIds::Anchor part condition is null or empty, returning empty list");
            return null;
        }

        // The query is a recursive CTE. The anchor member selects the rows matching the condition.
        // The recursive member then adds their children through AM_PARENTCHILDMAPPER, round after
        // round, until a round finds no new rows.
        StringBuilder hierarchicalQuery = new StringBuilder();

        // WITH Common Table Expression for recursive hierarchy
        hierarchicalQuery.append("WITH ");
        
        // Postgresql requires RECURSIVE in WITH queries
        if (DBQueryUtil.isPgsql()) {
            // Only PostgreSQL gets the keyword; every other database receives the plain WITH form.
            hierarchicalQuery.append("RECURSIVE ");
        }

        hierarchicalQuery.append("ManagedObjectHierarchy AS (\n");
        // Anchor part: base query for resources matching anchor conditions
        hierarchicalQuery.append("    SELECT\n");
        hierarchicalQuery.append("        AM_ManagedObject.RESOURCEID,\n");
        hierarchicalQuery.append("        AM_ManagedObject.DISPLAYNAME,\n");
        hierarchicalQuery.append("        AM_ManagedObject.TYPE\n");
        hierarchicalQuery.append("    FROM\n");
        hierarchicalQuery.append("        AM_ManagedObject \n");
        hierarchicalQuery.append("        INNER JOIN AM_ManagedResourceType ON  AM_ManagedResourceType.RESOURCETYPE = AM_ManagedObject.TYPE\n");
        hierarchicalQuery.append("    WHERE\n");
        // The condition is inserted verbatim. Only AM_ManagedObject and AM_ManagedResourceType are
        // in scope for it, and any '?' placeholders it contains must be bound by the caller.
        hierarchicalQuery.append("        ").append(anchorPartCondition).append("\n");

        // UNION ALL keeps repeats, so a resource reached through more than one parent appears more
        // than once in the CTE. The DISTINCT in the final select collapses them.
        hierarchicalQuery.append("    UNION ALL\n");

        // Recursive part: child resources from parent-child relationships
        hierarchicalQuery.append("    SELECT\n");
        // This column list must keep the same count and order as the anchor member's, or the union
        // fails.
        hierarchicalQuery.append("        AM_ManagedObject.RESOURCEID,\n");
        hierarchicalQuery.append("        AM_ManagedObject.DISPLAYNAME,\n");
        hierarchicalQuery.append("        AM_ManagedObject.TYPE\n");
        hierarchicalQuery.append("    FROM\n");
        hierarchicalQuery.append("        AM_PARENTCHILDMAPPER pcm\n");
        // Joining back to the CTE is what makes this member recursive: each round adds the
        // children of the rows found in the previous round.
        hierarchicalQuery.append("        INNER JOIN ManagedObjectHierarchy moh ON pcm.PARENTID = moh.RESOURCEID\n");
        hierarchicalQuery.append("        INNER JOIN AM_ManagedObject ON pcm.CHILDID = AM_ManagedObject.RESOURCEID\n");
        // Children whose TYPE has no AM_ManagedResourceType row are dropped here, and their
        // descendants are never reached.
        hierarchicalQuery.append("        INNER JOIN AM_ManagedResourceType ON  AM_ManagedResourceType.RESOURCETYPE = AM_ManagedObject.TYPE\n");
        hierarchicalQuery.append(")\n");

        hierarchicalQuery.append("SELECT\n");
        hierarchicalQuery.append("    DISTINCT RESOURCEID\n");
        hierarchicalQuery.append("FROM\n");
        hierarchicalQuery.append("    ManagedObjectHierarchy moh\n");
        hierarchicalQuery.append("ORDER BY RESOURCEID");
        
        
        AMLog.debug("SearchOperationUtil::getHierarchicalResourceIds::Generated query: " + hierarchicalQuery.toString());

        return hierarchicalQuery.toString();
    }

    
    /**
     * Builds dynamic filter condition for WHERE clause based on filter configuration.
     * 
     * This method constructs SQL WHERE clause conditions dynamically based on
     * filter operators, table information, and column names. It supports both single-value
     * and multi-value operators, handling parameterized queries appropriately.
     * 
     * @param operator the SQL operator (e.g., "=", "LIKE", "IN", ">")
     * @param values the list of values to use with the operator
     * @param columnName the database column name to apply the condition to
     * @param tableName the table name for the filter condition
     * @return formatted SQL WHERE condition string
     * @throws Exception if the operator is unsupported and no values are provided, or a name is refused
     */
    public static String buildFilterCondition(String operator, List<Object> values, String columnName, String tableName) throws Exception {
        StringBuilder filterData = new StringBuilder();
        QueryConditions queryCondition = null;
        
        try {
        	// An unknown operator throws IllegalArgumentException here, and the catch below builds
        	// the equals condition instead. A name refused further on is thrown to the caller.
        	queryCondition=QueryConditions.fromOper(operator);
            String sqlOperator=queryCondition.getSqlCondition();
            // IN and NOT IN emit a single placeholder list. Every other operator except EMPTY and
            // NOT_EMPTY repeats the whole comparison once per value.
            boolean isMultiValuedCondn = queryCondition.equals(QueryConditions.IN) || queryCondition.equals(QueryConditions.NOT_IN);
            boolean isNegativeCondition = isNegativeCondition(queryCondition);
            
            if (isMultiValuedCondn) {
            	tableName = AMSecurityUtil.matchTableNamePattern(tableName);
            	columnName = AMSecurityUtil.matchColumnNamePattern(columnName);
            	operator =AMSecurityUtil.matchColumnConditionPattern(operator);
                // Use IN / NOT IN with one placeholder per value
                filterData.append(tableName).append(".").append(columnName);
                filterData.append(" ").append(sqlOperator).append(" ");
                
                filterData.append(" (");
                // One placeholder per value. For example, 3 values give "(?, ?, ?)", matching the
                // 3 bindings made later.
                for (int i = 0; i < values.size(); i++) {
                    if (i < values.size() - 1) {
                        filterData.append("?, ");
                    } else {
                        filterData.append("?");
                    }
                }
                filterData.append(") ");
                
            }else if(queryCondition.equals(QueryConditions.EMPTY)||queryCondition.equals(QueryConditions.NOT_EMPTY)) { 
            	// EMPTY and NOT_EMPTY take no placeholder, so values are ignored here and nothing
            	// needs to be bound for this filter.
            	filterData.append(" ( ");
            	filterData.append(tableName).append(".").append(columnName);
            	filterData.append(" ").append(sqlOperator).append(" ");
            	filterData.append(" ) ");
            } else {
                // Use individual conditions for multiple values
                // Values of the same filter are ORed, or ANDed for negative conditions
                for (int i = 0; i < values.size(); i++) {
                    filterData.append(" ( ");
                    filterData.append(tableName).append(".").append(columnName);
                    filterData.append(" ").append(sqlOperator).append(" ");
                    filterData.append("?");
                    filterData.append(" ) ");
                    
                    if (i < values.size() - 1) {
                    	// Negative comparisons must be ANDed. "x <> a OR x <> b" is true for every
                    	// row whenever a and b differ, so the exclusion would do nothing.
                    	filterData.append(isNegativeCondition? " AND " : " OR ");
                    }
                }
            }
            
        } catch (IllegalArgumentException e) {
            if (queryCondition != null) {
                throw e;
            }
            AMLog.debug("SearchOperationUtil::buildFilterCondition::Unsupported operator: " + operator + ", using default equals");
            
            // For an unknown operator, only a null or empty value list turns the caught exception
            // into a thrown one.
            if (values == null || values.isEmpty()) {
                throw new Exception("No values provided for filter condition");
            }
            return buildFilterCondition(QueryConditions.EQUAL_TO.getOper(), values, columnName, tableName);
        }
        
        return filterData.toString();
    }
    
    
    /**
     * Builds dynamic filter condition with FilterComponentProperty and SearchCriteria.
     * 
     * This method constructs SQL WHERE clause conditions dynamically based on
     * the filter operator and values from the criteria and the column name from the property.
     * 
     * @param criteria the search criteria containing operator and values
     * @param property the filter component property containing field information
     * @param tableName the table name for the filter condition
     * @return formatted SQL WHERE condition string
     * @throws Exception if the operator is unsupported and no values are provided, or a name is refused
     */
    public static String buildFilterCondition(SearchCriteria criteria, FilterComponentProperty property, String tableName) throws Exception {
        String operator = criteria.getOperator();
        List<Object> values = criteria.getValue();
        String columnName = property.getColumnName();
        // Both criteria and property must be non-null; they are dereferenced without checks.
        return buildFilterCondition(operator, values, columnName, tableName);
    }
    
    
    /**
     * Determines if a query condition is considered negative/exclusionary in nature.
     * <p>
     * Negative conditions (NOT_EQUAL_TO, NOT_IN) exclude matching records, while 
     * positive conditions (EQUAL_TO, IN, etc.) include matching records. The filter
     * builder joins repeated values with AND for negative conditions and OR otherwise.
     * </p>
     *
     * @param queryCondition the query condition to evaluate
     * @return true if the condition is negative/exclusionary, false otherwise
     */
    private static boolean isNegativeCondition(QueryConditions queryCondition) {
        // Only NOT_EQUAL_TO and NOT_IN are considered negative conditions
        // This handles field exclusion: exclude resources where field equals/contains these values
        return queryCondition.equals(QueryConditions.NOT_EQUAL_TO) 
            || queryCondition.equals(QueryConditions.NOT_IN);
    }
    
    
    /**
     * Sets prepared statement parameters based on filter values and their data types.
     * 
     * This method handles type-specific parameter setting for different data types
     * including strings, numbers, dates, and timestamps. It processes all filter
     * values and assigns them to the appropriate prepared statement parameter positions.
     * 
     * @param ps the PreparedStatement to set parameters on
     * @param values map of parameter values by filter ID
     * @param valueDataTypes map of data types by filter ID
     * @param startIndex the starting parameter index in the prepared statement
     * @return the next available parameter index after processing all values
     * @throws Exception if parameter setting fails or data type conversion fails
     */
    public static int setPreparedStatementParameters(PreparedStatement ps, 
                                                    Map<Integer, List<Object>> values, 
                                                    Map<Integer, List<String>> valueDataTypes, int startIndex) throws Exception {
        // JDBC parameter indexes start at 1. The returned index lets the caller continue binding
        // after these values.
        int currentIndex = startIndex;
        
        if (values == null || values.isEmpty()) {
            return currentIndex;
        }
        
        // Values are bound in keySet() iteration order. That order must match the order in which
        // the filters' placeholders appear in the SQL text, or values land on the wrong columns.
        for (int filterId : values.keySet()) {
            List<Object> filterValues = values.get(filterId);
            // A filter with no type list, or with fewer types than values, binds the extra values
            // as strings.
            List<String> filterDataTypes = (valueDataTypes != null) ? valueDataTypes.get(filterId) : null;
            
            // A null list consumes no indexes, so the following filters shift down into those
            // positions.
            if (filterValues == null) continue;
            
            for (int i = 0; i < filterValues.size(); i++) {
                Object value = filterValues.get(i);
                String dataType = (filterDataTypes != null && i < filterDataTypes.size()) ? 
                                filterDataTypes.get(i) : "STRING";
                
                // Set parameter based on data type
                if ("INTEGER".equalsIgnoreCase(dataType) || "INT".equalsIgnoreCase(dataType)) {
                    // Non-Integer values are parsed from toString(). A NumberFormatException
                    // propagates to the caller, and a null value throws NullPointerException.
                    ps.setInt(currentIndex, value instanceof Integer ? (Integer) value : Integer.parseInt(value.toString()));
                } else if ("LONG".equalsIgnoreCase(dataType) || "BIGINT".equalsIgnoreCase(dataType) || "NUMERIC".equalsIgnoreCase(dataType)) {
                    // NUMERIC is bound with setLong, so a fractional value such as "1.5" fails to
                    // parse.
                    ps.setLong(currentIndex, value instanceof Long ? (Long) value : Long.parseLong(value.toString()));
                } else if ("DOUBLE".equalsIgnoreCase(dataType) || "DECIMAL".equalsIgnoreCase(dataType)) {
                    ps.setDouble(currentIndex, value instanceof Double ? (Double) value : Double.parseDouble(value.toString()));
                } else if ("DATE".equalsIgnoreCase(dataType)) {
                    if (value instanceof Date) {
                        ps.setDate(currentIndex, (Date) value);
                    } else {
                        // Pass non-Date values as strings
                        ps.setString(currentIndex, value.toString());
                    }
                } else if ("TIMESTAMP".equalsIgnoreCase(dataType) || "DATETIME".equalsIgnoreCase(dataType)) {
                    if (value instanceof Timestamp) {
                        ps.setTimestamp(currentIndex, (Timestamp) value);
                    } else {
                        ps.setString(currentIndex, value.toString());
                    }
                } else {
                    // Default to string for all other types
                    ps.setString(currentIndex, value.toString());
                }
                
                // Exactly one index is consumed per value, matching one "?" per value in the built
                // condition.
                currentIndex++;
            }
        }
        
        AMLog.debug("SearchOperationUtil::setPreparedStatementParameters::Set " + (currentIndex - startIndex) + " prepared statement parameters");
        return currentIndex;
    }
    
    
	
}
