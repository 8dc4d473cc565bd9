/*
 * Looks up the polling interval of one data-collection component of a resource, falling back to 0
 * for a missing row or any failure.
 */
package com.adventnet.appmanager.util;

import com.adventnet.appmanager.db.AMConnectionPool;
import com.adventnet.appmanager.logging.AMLog;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

public class DifferentialPollingUtil {

    /**
     * The polling interval in minutes set for the resource's data-collection component
     * (AM_DCCOMPONENT_CONFIG.POLLINTERVAL); 0 when none is set.
     */
    public static long getPollingIntervalForId(String resourceId, String component) {
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = AMConnectionPool.getPreparedStatement("select POLLINTERVAL from AM_DCCOMPONENT_CONFIG where RESOURCEID=? and COMPONENTNAME=?");
            // The resource id arrives as text, so a non-numeric id throws NumberFormatException,
            // which is caught below and ends in the same 0 as a missing row.
            ps.setLong(1, Long.parseLong(resourceId));
            ps.setString(2, component);
            rs = AMConnectionPool.executeQuery(ps);
            // Only the first matching row is read. A NULL POLLINTERVAL comes back from getLong as
            // 0, the same as no setting.
            if (rs.next()) {
                return rs.getLong("POLLINTERVAL");
            }
        } catch (Exception e) {
            AMLog.debug("DifferentialPollingUtil :: unable to read the polling interval of " + resourceId + " / " + component + " :: " + e.getMessage());
        } finally {
            AMConnectionPool.closeResultSetandPrepStmt(rs, ps);
        }
        return 0;
    }
}
