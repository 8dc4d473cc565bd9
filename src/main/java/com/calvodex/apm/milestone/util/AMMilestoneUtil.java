/*
 * Answers milestone questions for a monitor and turns a list of milestone snapshots into a
 * response with per-field deviations. Counts come from AM_MILESTONES and are kept in a static
 * per-monitor cache. Time strings become whole-minute epoch milliseconds. processMilestoneDetails
 * pairs each entry with the one before it and compares their numeric fields through
 * calculateDeviation, then adds the count, the limit and the monitor creation time. Methods that
 * touch the database catch failures and return a default such as 0, false, -1, null or a partly
 * filled object.
 */
package com.calvodex.apm.milestone.util;

import com.adventnet.appmanager.db.AMConnectionPool;
import com.adventnet.appmanager.logging.AMLog;
import com.adventnet.appmanager.util.DBUtil;
import com.calvodex.apminsight.framework.db.SQLQueryAPI;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class AMMilestoneUtil {
    
    /**
     * Per-monitor counts shared across threads. An entry stays until setMilestoneUsedCount
     * replaces it or clearMilestoneCount removes it, so the database is read only on a miss.
     */
    private static final Map<Long, Integer> MILESTONECOUNTCACHE = new ConcurrentHashMap<>();
    
    /**
     * On a miss the count is read from the database; a failed read gives 0, and that 0 is cached
     * like a real count. getOrDefault still returns the local count if clearMilestoneCount removed
     * the entry after the put.
     */
    public static int getMilestoneUsedCount(Long monitorId){
        int milestoneCount = 0;
        if(MILESTONECOUNTCACHE.get(monitorId) == null){
            milestoneCount = getMilestoneCount(monitorId);
            // A count set by another thread meanwhile is newer and stays.
            MILESTONECOUNTCACHE.putIfAbsent(monitorId, milestoneCount);
        }
        return MILESTONECOUNTCACHE.getOrDefault(monitorId, milestoneCount);
    }
    
    public static void setMilestoneUsedCount(Long monitorId, int count){
        MILESTONECOUNTCACHE.put(monitorId, count);
    }
    
    public static void clearMilestoneCount(Long monitorId){
        MILESTONECOUNTCACHE.remove(monitorId);
    }

    /**
     * Queries the table directly and bypasses the cache. Any exception, including a null monitorId
     * failing to unbox in setLong, leaves the result at 0.
     */
    public static int getMilestoneCount(Long monitorId) {
        int count = 0;
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            String query = "select count(*) as COUNT from AM_MILESTONES where RESOURCEID=?";
            ps = AMConnectionPool.getPreparedStatement(query);
            ps.setLong(1, monitorId);
            rs = AMConnectionPool.executeQuery(ps);
            if(rs.next()){
                count = rs.getInt("COUNT");
            }
        } catch (Exception e) {
            AMLog.debug("MilestoneUtil :: getMilestoneUsedCount ::  Exception while retrieving milestone used count for the monitor: " + monitorId+e.getMessage());
        }finally{
            AMConnectionPool.closeResultSetandPrepStmt(rs, ps);
        }
        return count;
    }


    /**
     * A query failure is logged and reported as false, which looks the same as no match.
     */
    public static boolean isMilestonePresent(Long monitorId, Long time) {
        try {
            String query = SQLQueryAPI.getSQLString(AMMilestoneConstants.QUERY_GET_MONITOR_MILESTONES, new Object[] { monitorId, time });
            Object result = SQLQueryAPI.getFirstResultAsArray(query, SQLQueryAPI.getQueryEnvironment().getDefaultAdapter());
            return result != null;
        } catch (Exception e) {
            AMLog.debug("MilestoneUtil :: isMilestonePresent :: Exception which checking milestone availablity for the monitor: " + monitorId+e.getMessage());
        }
        return false;
    }

    /**
     * A null monitorId returns the current time, and no milestone at markerTime returns null.
     * Otherwise the method returns the next-milestones query's first value, or the current time
     * when that query yields nothing. Failures also return null.
     */
    public static Long getNextMarkerTime(Long monitorId, Long markerTime) {
            try {
            if (monitorId == null) {
                AMLog.debug("MilestoneUtil :: getNextMarkerTime ::  monitorId or markerTime is null. ");
                return System.currentTimeMillis();
            }
            if(!isMilestonePresent(monitorId, markerTime))
                return null;
            Object nextMarkerTime = SQLQueryAPI.getFirstValue(SQLQueryAPI.getSQLString(AMMilestoneConstants.QUERY_GET_MILESTONE_BY_TIME, new Object[]{monitorId, markerTime}), SQLQueryAPI.getQueryEnvironment().getDefaultAdapter());
            return nextMarkerTime != null ? (Long) nextMarkerTime : System.currentTimeMillis();

        } catch (Exception e) {
            AMLog.debug("MilestoneUtil :: getNextMarkerTime ::  Exception while retrieving next marker time for the monitor: " + monitorId+e.getMessage());
        }
        return null;
    }
    
    /**
     * A null string is only logged; it then makes Pattern.matches throw, so it ends in the catch
     * and returns null, as unparsable text does.
     */
    public static Long getAsMilliseconds(String timeStr) {
        try {
            if (timeStr == null) {
                AMLog.debug("MilestoneUtil :: getAsMilliseconds ::  Input time string is null. ");
            }
            String dateFormat = (Pattern.matches(AMMilestoneConstants.DATEFORMAT_PATTERN, timeStr)) ? AMMilestoneConstants.DATE_FORMAT_SHORT : AMMilestoneConstants.DATE_FORMAT_WITH_TIMEZONE;
            SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);           
            // drop the seconds so the time falls on a whole minute
            return (sdf.parse(timeStr).getTime() - (sdf.getCalendar().get(Calendar.SECOND) * 1000));
        } catch (Exception e) {
            AMLog.debug("MilestoneUtil :: getAsMilliseconds ::  Error parsing time value "+timeStr+" :: "+e.getMessage());
        }
        return null;
    }

    /**
     * The percent is (curr - prev) / prev * 100, forced to 0 when prev is 0, and change follows
     * only the sign of the difference. Example: prev 200 and curr 150 give -50, so -25.0 and
     * decrease; prev 0 and curr 5 give 0 and increase.
     */
    public static JSONObject calculateDeviation(double prev, double curr) {
        JSONObject result = new JSONObject();
        double abs = curr - prev;
        double percent = (prev == 0) ? 0 : roundToThreeDecimals((abs / prev) * 100);
        result.put(AMMilestoneConstants.JSON_PERCENT, percent);
        result.put(AMMilestoneConstants.JSON_CHANGE, (abs > 0) ? AMMilestoneConstants.JSON_CHANGE_INCREASE : (abs < 0) ? AMMilestoneConstants.JSON_CHANGE_DECREASE : AMMilestoneConstants.JSON_CHANGE_NO_CHANGE);
        return result;
    }

    /**
     * Numeric text such as 12.5 parses. Non-numeric text throws NumberFormatException and null
     * throws NullPointerException, both left to the caller.
     */
    public static double convertObjectToDouble(Object val) {
        if (val instanceof Number) {
            return ((Number) val).doubleValue();
        }
        return Double.parseDouble(val.toString());
    }

    /**
     * Example: 12.34567 becomes 12345.67, rounds to 12346, and returns 12.346.
     */
    private static double roundToThreeDecimals(double val) {
        return Math.round(val * 1000.0) / 1000.0;
    }

    /**
     * An unparsable string falls back to the current minute: at 125000 ms, 125000 % 60000 = 5000,
     * giving 120000.
     */
    public static Long calculateTime(String timeStr) {
        Long curTime = System.currentTimeMillis();
        Long time = getAsMilliseconds(timeStr);
        time = (time==null)?curTime-(curTime % (60 * 1000)):time;
        return time;
    }
    
        /**
         * Returns the first column of the first row from the query isMilestonePresent uses, or -1
         * when there is no row or the query fails.
         */
        public static Long getMilestoneId(Long monitorId, Long time) {
        Long milestoneId = -1L;
        try {
            String query = SQLQueryAPI.getSQLString(AMMilestoneConstants.QUERY_GET_MONITOR_MILESTONES, new Object[]{monitorId, time});
            Object result = SQLQueryAPI.getFirstResultAsArray(query, SQLQueryAPI.getQueryEnvironment().getDefaultAdapter());
            if (result != null) {
                milestoneId = (Long)((Object[]) result)[0];
            }
        } catch (Exception e) {
            AMLog.debug("MilestoneUtil :: getMilestoneId ::  Exception while retrieving milestone id for the time: " + time+e.getMessage());
        }
        return milestoneId;
    }
    
    /**
     * Changes the input entries in place: from index 1 on, each gets a deviation against the entry
     * before it, so a list of one entry gets no deviations. If a later step throws, for example
     * Math.toIntExact on an id beyond int range, the result keeps only the keys already set.
     */
    public static JSONObject processMilestoneDetails(JSONObject milestoneDetails, Long resourceId) {
        JSONObject result = new JSONObject();
        try {
            if (milestoneDetails == null || milestoneDetails.get(AMMilestoneConstants.MILESTONE_DATA_LIST) == null) {
                return new JSONObject();
            }
            JSONArray milestoneDataList = (JSONArray) milestoneDetails.get(AMMilestoneConstants.MILESTONE_DATA_LIST);
            for (int i = 1; i < milestoneDataList.size(); i++) {
                JSONObject curr = (JSONObject) milestoneDataList.get(i);
                JSONObject prev = (JSONObject) milestoneDataList.get(i - 1);
                JSONObject deviation = calculateMilestoneDeviation(curr, prev);
                curr.put(AMMilestoneConstants.DEVIATION, deviation);
            }
            result.put(AMMilestoneConstants.MILESTONE_DATA_LIST, milestoneDataList);
            String milestone_limit = DBUtil.getGlobalConfigValue(AMMilestoneConstants.MILESTONE_CREATION_DEFAULT_LIMIT);
            String total_count = milestoneDetails.get(AMMilestoneConstants.JSON_MILESTONE_TOTALCOUNT) != null ? String.valueOf(milestoneDetails.get(AMMilestoneConstants.JSON_MILESTONE_TOTALCOUNT)) : "";
            result.put(AMMilestoneConstants.JSON_MILESTONE_TOTALCOUNT, total_count);
            result.put(AMMilestoneConstants.JSON_MILESTONE_LIMIT, milestone_limit);
            result.put(AMMilestoneConstants.JSON_MONITOR_CREATION_TIME, getMOCreationTime(Math.toIntExact(resourceId)));
        } catch (Exception e) {
            AMLog.debug("MilestoneUtil :: processMilestoneDetails ::  Exception while processing milestone details: " + e.getMessage());
        }
        return result;
    }

    /**
     * Compares only keys present in both entries and skips info and response-time data. A value
     * that cannot become a double stops the loop and also skips addResponseTimeDeviations, because
     * both share one try.
     */
    private static JSONObject calculateMilestoneDeviation(JSONObject curr, JSONObject prev) {
        JSONObject deviation = new JSONObject();
        try {
            for (Object keyObj : curr.keySet()) {
                String key = (String) keyObj;
                if (!AMMilestoneConstants.MILESTONE_INFO.equals(key) && !AMMilestoneConstants.RESPONSE_TIME_DATA.equals(key) && prev.containsKey(key)) {
                    deviation.put(key, calculateDeviation(convertObjectToDouble(prev.get(key)), convertObjectToDouble(curr.get(key))));
                }
            }
            addResponseTimeDeviations(curr, prev, deviation);
        } catch (Exception e) {
            AMLog.debug("MilestoneUtil :: calculateMilestoneDeviation ::  Exception while calculating milestone deviation: " + e.getMessage());
        }
        return deviation;
    }

    /**
     * Nested keys are written at the top level of the same deviation object, so a key with the
     * same name as a top-level field replaces that field's deviation.
     */
    private static void addResponseTimeDeviations(JSONObject curr, JSONObject prev, JSONObject deviation) {
        try {
            JSONObject currResp = (JSONObject) curr.get(AMMilestoneConstants.RESPONSE_TIME_DATA);
            JSONObject prevResp = (JSONObject) prev.get(AMMilestoneConstants.RESPONSE_TIME_DATA);
            if (currResp == null || prevResp == null) {
                return;
            }
            for (Object nestedKey : currResp.keySet()) {
                if (prevResp.containsKey(nestedKey)) {
                    double prevValue = Double.parseDouble(prevResp.get(nestedKey).toString());
                    double currValue = Double.parseDouble(currResp.get(nestedKey).toString());
                    deviation.put(nestedKey, calculateDeviation(prevValue, currValue));
                }
            }
        } catch (Exception e) {
            AMLog.debug("MilestoneUtil :: addResponseTimeDeviations ::  Exception while adding response time deviations: " + e.getMessage());
        }
    }
     /**
      * Returns -1 when there is no row or the query fails; failures are printed rather than logged
      * through AMLog.
      */
     public static Long getMOCreationTime(int resourceid) {
        AMConnectionPool con = AMConnectionPool.getInstance();
        String moQuery = "select CREATIONTIME from AM_ManagedObject where RESOURCEID=" + resourceid;
        ResultSet rs = null;
        Long creationTime = -1L;
        try {
            rs = con.executeQueryStmt(moQuery);
            if (rs.next()) {
                creationTime = rs.getLong("CREATIONTIME");
            }

        } catch (Exception ee) {
            ee.printStackTrace();
        } finally {
            AMConnectionPool.closeResultSet(rs);
        }
        return creationTime;
    }

}
