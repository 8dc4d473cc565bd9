/*
 * Keeps one JDBC connection shared by the whole process, opened on first use from the params file
 * and reopened when it is found closed. getURL caches the url, and getConnection overwrites it on
 * every reconnect. Both methods synchronize on the class, so two threads cannot open connections
 * at once. Callers release results through closeResultSet or closeResultSetandPrepStmt, which also
 * close the statement behind the result.
 */
package com.adventnet.appmanager.db;

import com.adventnet.appmanager.logging.AMLog;
import com.adventnet.nms.util.DBParamsParser;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * The product database connection. It is opened on first use, and again whenever it has been
 * closed, from conf/database_params.conf under the working directory.
 */
public class AMConnectionPool {

    /**
     * The path is relative, so it resolves against the process's working directory.
     */
    private static final File DB_PARAMS_FILE = new File("conf", "database_params.conf");
    private static final AMConnectionPool INSTANCE = new AMConnectionPool();
    private static String url;
    private static Connection connection;

    public static AMConnectionPool getInstance() {
        return INSTANCE;
    }

    /**
     * The url of the product database, as conf/database_params.conf gives it.
     */
    static synchronized String getURL() throws Exception {
        // The file is read only once here, so a later change to the url is seen only after
        // getConnection reconnects.
        if (url == null) {
            url = DBParamsParser.getInstance(DB_PARAMS_FILE).getURL();
        }
        return url;
    }

    private static synchronized Connection getConnection() throws Exception {
        if (connection == null || connection.isClosed()) {
            // The params file is read again on each reconnect, so the url, user and password come
            // from its current contents.
            DBParamsParser dbpp = DBParamsParser.getInstance(DB_PARAMS_FILE);
            url = dbpp.getURL();
            connection = DriverManager.getConnection(url, dbpp.getUserName(), dbpp.getPassword());
            AMLog.debug("AMConnectionPool :: connected to " + url);
        }
        return connection;
    }

    public static PreparedStatement getPreparedStatement(String query) throws Exception {
        return getConnection().prepareStatement(query);
    }

    public static ResultSet executeQuery(PreparedStatement ps) throws SQLException {
        return ps.executeQuery();
    }

    /**
     * Unlike the other query methods, this one is an instance method. The Statement it creates is
     * closed only when the result later goes through closeResultSet.
     */
    public ResultSet executeQueryStmt(String query) throws Exception {
        return getConnection().createStatement().executeQuery(query);
    }

    /**
     * The result set and its statement are closed first, then ps, which is usually that same
     * statement; closing an already closed JDBC Statement has no effect.
     */
    public static void closeResultSetandPrepStmt(ResultSet rs, PreparedStatement ps) {
        closeResultSet(rs);
        close(ps);
    }

    /**
     * Closes the result set and the statement that produced it.
     */
    public static void closeResultSet(ResultSet rs) {
        if (rs == null) {
            return;
        }
        try {
            // The statement is fetched before rs.close(), because getStatement on a closed result
            // set throws SQLException.
            Statement statement = rs.getStatement();
            rs.close();
            close(statement);
        } catch (SQLException e) {
            AMLog.debug("AMConnectionPool :: closeResultSet :: " + e.getMessage());
        }
    }

    /**
     * Failures are logged rather than thrown, so a cleanup in a finally block does not replace the
     * caller's original exception.
     */
    private static void close(Statement statement) {
        try {
            if (statement != null) {
                statement.close();
            }
        } catch (SQLException e) {
            AMLog.debug("AMConnectionPool :: close :: " + e.getMessage());
        }
    }
}
