package com.calvodex.apminsight.framework.db;

import com.adventnet.appmanager.db.AMConnectionPool;

import java.io.InputStream;
import java.sql.ResultSet;
import java.util.Properties;

/**
 * Runs the SQL of a query key, taken from queries.properties beside this class, on the product
 * database.
 */
public class SQLQueryAPI {

    private static final Properties QUERIES = new Properties();
    private static final QueryEnvironment QUERY_ENVIRONMENT = new QueryEnvironment();

    static {
        try (InputStream in = SQLQueryAPI.class.getResourceAsStream("queries.properties")) {
            QUERIES.load(in);
        } catch (Exception e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    /**
     * The SQL of the key with {0}, {1}, ... replaced by the numeric arguments as plain digits.
     */
    public static String getSQLString(String key, Object[] args) {
        String sql = QUERIES.getProperty(key);
        for (int i = 0; i < args.length; i++) {
            sql = sql.replace("{" + i + "}", String.valueOf(((Number) args[i]).longValue()));
        }
        return sql;
    }

    public static QueryEnvironment getQueryEnvironment() {
        return QUERY_ENVIRONMENT;
    }

    /**
     * The first row as an array of its column values, or null when there is no row.
     */
    public static Object[] getFirstResultAsArray(String sql, AMConnectionPool adapter) throws Exception {
        ResultSet rs = null;
        try {
            rs = adapter.executeQueryStmt(sql);
            if (!rs.next()) {
                return null;
            }
            Object[] row = new Object[rs.getMetaData().getColumnCount()];
            for (int i = 0; i < row.length; i++) {
                row[i] = rs.getObject(i + 1);
            }
            return row;
        } finally {
            AMConnectionPool.closeResultSet(rs);
        }
    }

    /**
     * The first column of the first row, or null when there is no row.
     */
    public static Object getFirstValue(String sql, AMConnectionPool adapter) throws Exception {
        Object[] row = getFirstResultAsArray(sql, adapter);
        return row == null ? null : row[0];
    }

    public static class QueryEnvironment {

        /**
         * The connection pool of the product database runs the queries.
         */
        public AMConnectionPool getDefaultAdapter() {
            return AMConnectionPool.getInstance();
        }
    }
}
