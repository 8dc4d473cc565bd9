package com.adventnet.appmanager.util;

import com.adventnet.appmanager.db.AMConnectionPool;
import com.adventnet.appmanager.logging.AMLog;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

public class DBUtil {

    /**
     * The VALUE of the AM_GLOBALCONFIG row with this NAME, or null when there is none.
     */
    public static String getGlobalConfigValue(String key) {
        return getConfigValue("select VALUE from AM_GLOBALCONFIG where NAME=?", key);
    }

    public static boolean getGlobalConfigValueasBoolean(String key) {
        return Boolean.parseBoolean(getGlobalConfigValue(key));
    }

    /**
     * The VALUE of the AM_SERVERCONFIG row with this NAME, or null when there is none.
     */
    public static String getServerConfigValue(String key) {
        return getConfigValue("select VALUE from AM_SERVERCONFIG where NAME=?", key);
    }

    private static String getConfigValue(String query, String key) {
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = AMConnectionPool.getPreparedStatement(query);
            ps.setString(1, key);
            rs = AMConnectionPool.executeQuery(ps);
            if (rs.next()) {
                return rs.getString("VALUE");
            }
        } catch (Exception e) {
            AMLog.debug("DBUtil :: unable to read the config value of " + key + " :: " + e.getMessage());
        } finally {
            AMConnectionPool.closeResultSetandPrepStmt(rs, ps);
        }
        return null;
    }
}
