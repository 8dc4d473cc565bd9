/*
 * Checks AMMilestoneUtil against the live database. Each test inserts rows for resource ids in
 * 910000–919999 through the sql helper and calls the utility. Afterwards, removeRows deletes those
 * rows and the milestone limit setting. The tests cover the cached milestone count, lookups by
 * marker time, the values for a monitor with no rows, parsing of two time formats to the minute,
 * and each milestone's deviation from the one before it.
 */
package com.calvodex.apm.milestone.util;

import static org.junit.jupiter.api.Assertions.*;

import com.adventnet.appmanager.db.AMConnectionPool;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class AMMilestoneUtilTest {

    /**
     * Binds the arguments to 1-based parameters (hence i + 1). Returns the first column of the
     * first row when the statement yields a result set, otherwise null.
     */
    private static Object sql(String query, Object... args) throws Exception {
        PreparedStatement ps = AMConnectionPool.getPreparedStatement(query);
        for (int i = 0; i < args.length; i++) {
            ps.setObject(i + 1, args[i]);
        }
        Object first = null;
        if (ps.execute()) {
            ResultSet rs = ps.getResultSet();
            first = rs.next() ? rs.getObject(1) : null;
        }
        ps.close();
        return first;
    }

    private static long milestone(long resourceId, long markerTime) throws Exception {
        // RETURNING makes the insert yield a result set, so sql hands back the new MILESTONEID.
        return (Long) sql("insert into AM_MILESTONES (RESOURCEID, MARKERTIME, LABEL) values (?, ?, 'test') returning MILESTONEID", resourceId, markerTime);
    }

    @AfterEach
    void removeRows() throws Exception {
        // Every test here uses ids inside this range, so deleting the range undoes its inserts.
        sql("delete from AM_MILESTONES where RESOURCEID between 910000 and 919999");
        sql("delete from AM_ManagedObject where RESOURCEID between 910000 and 919999");
        sql("delete from AM_GLOBALCONFIG where NAME='am.milestone.creation.limit'");
    }

    @Test
    void countIsLoadedOnceAndCachedUntilSetOrCleared() throws Exception {
        Long monitor = 910001L;
        // Drops any count cached earlier for this id, so the first read loads from the table.
        AMMilestoneUtil.clearMilestoneCount(monitor);
        milestone(monitor, 1000L);
        milestone(monitor, 2000L);
        assertEquals(2, AMMilestoneUtil.getMilestoneCount(monitor));
        assertEquals(2, AMMilestoneUtil.getMilestoneUsedCount(monitor));
        milestone(monitor, 3000L);
        assertEquals(2, AMMilestoneUtil.getMilestoneUsedCount(monitor), "a hit serves the cache");
        AMMilestoneUtil.setMilestoneUsedCount(monitor, 7);
        assertEquals(7, AMMilestoneUtil.getMilestoneUsedCount(monitor), "a set value wins over the table");
        AMMilestoneUtil.clearMilestoneCount(monitor);
        assertEquals(3, AMMilestoneUtil.getMilestoneUsedCount(monitor), "a miss loads the count");
    }

    @Test
    void lookupByExactMarkerTimeAndNextMarkerTime() throws Exception {
        Long monitor = 910002L;
        // Inserted out of order, so getNextMarkerTime must pick the smallest later marker
        // (180000), not the next one inserted (300000).
        long id = milestone(monitor, 60000L);
        milestone(monitor, 300000L);
        milestone(monitor, 180000L);
        assertTrue(AMMilestoneUtil.isMilestonePresent(monitor, 60000L));
        assertEquals(id, AMMilestoneUtil.getMilestoneId(monitor, 60000L));
        assertEquals(180000L, AMMilestoneUtil.getNextMarkerTime(monitor, 60000L));
        long before = System.currentTimeMillis();
        // 300000 is the latest marker, so the result is the current time.
        Long last = AMMilestoneUtil.getNextMarkerTime(monitor, 300000L);
        assertTrue(last >= before && last <= System.currentTimeMillis(), "no later milestone gives now");
    }

    @Test
    void noRowReadsAsAbsent() {
        Long monitor = 910003L;
        AMMilestoneUtil.clearMilestoneCount(monitor);
        // Nothing was inserted for 910003, so the results are 0, false, -1 and null. With no
        // AM_ManagedObject row, the creation time is -1 too.
        assertEquals(0, AMMilestoneUtil.getMilestoneUsedCount(monitor));
        assertFalse(AMMilestoneUtil.isMilestonePresent(monitor, 60000L));
        assertEquals(-1L, AMMilestoneUtil.getMilestoneId(monitor, 60000L));
        assertNull(AMMilestoneUtil.getNextMarkerTime(monitor, 60000L));
        assertEquals(-1L, AMMilestoneUtil.getMOCreationTime(910003));
    }

    @Test
    void parsesBothFormatsToTheMinute() {
        // The short form is read in the JVM's default zone, so the expected value is built the
        // same way. The ISO form carries its own offset, and its 45 seconds are dropped.
        long shortForm = LocalDateTime.of(2024, 3, 5, 10, 15).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
        assertEquals(shortForm, AMMilestoneUtil.getAsMilliseconds("2024-03-05 10:15"));
        assertEquals(Instant.parse("2024-03-05T10:15:00Z").toEpochMilli(), AMMilestoneUtil.getAsMilliseconds("2024-03-05T10:15:45+0000"));
        assertEquals(shortForm, AMMilestoneUtil.calculateTime("2024-03-05 10:15"));
    }

    @Test
    void unparseableTextGivesNullAndNowToTheMinute() {
        assertNull(AMMilestoneUtil.getAsMilliseconds("05/03/2024 10:15"));
        assertNull(AMMilestoneUtil.getAsMilliseconds(null));
        // calculateTime falls back to now truncated to the minute, for example 12:34:56.789
        // becomes 12:34:00.000.
        long floor = System.currentTimeMillis() / 60000 * 60000;
        long time = AMMilestoneUtil.calculateTime("not a time");
        assertEquals(0, time % 60000);
        assertTrue(time >= floor && time <= System.currentTimeMillis());
    }

    @Test
    void eachLaterMilestoneGetsItsDeviationAndTheMonitorDetails() throws Exception {
        sql("insert into AM_GLOBALCONFIG (NAME, VALUE) values ('am.milestone.creation.limit', '37')");
        sql("insert into AM_ManagedObject (RESOURCEID, DISPLAYNAME, TYPE, CREATIONTIME) values (910004, 'm', 'T', 1700000000000)");
        JSONObject details = (JSONObject) new JSONParser().parse("{\"total_count\":3,\"milestone_data_list\":["
                + "{\"hits\":200,\"errors\":\"4\",\"info\":{\"label\":\"a\"},\"response_time_data\":{\"avg\":100,\"max\":300}},"
                + "{\"hits\":250,\"errors\":2,\"info\":{\"label\":\"b\"},\"response_time_data\":{\"avg\":100,\"max\":150}},"
                + "{\"hits\":250,\"errors\":3,\"info\":{\"label\":\"c\"},\"response_time_data\":{\"avg\":120,\"max\":150}}]}");
        // Each row is compared with the row just before it. Row 1: hits 200→250 gives 25.0, errors
        // "4"→2 gives -50.0 (the text is read as a number), and max 300→150 gives -50.0. Row 2:
        // errors 2→3 gives 50.0 and avg 100→120 gives 20.0.
        JSONObject result = AMMilestoneUtil.processMilestoneDetails(details, 910004L);
        JSONArray list = (JSONArray) result.get("milestone_data_list");
        assertNull(((JSONObject) list.get(0)).get("deviation"));
        assertEquals("25.0 increase, -50.0 decrease, 0.0 no change, -50.0 decrease", deviation(list, 1));
        assertEquals("0.0 no change, 50.0 increase, 20.0 increase, 0.0 no change", deviation(list, 2));
        // A total_count given as the number 3 comes back as the text "3".
        assertEquals("3", result.get("total_count"));
        assertEquals("37", result.get("milestone_limit"));
        assertEquals(1700000000000L, result.get("monitor_creation_time"));
    }

    private static String deviation(JSONArray list, int i) {
        JSONObject deviation = (JSONObject) ((JSONObject) list.get(i)).get("deviation");
        assertEquals(4, deviation.size(), "info and response_time_data are not compared as numbers");
        String text = "";
        for (String key : new String[] { "hits", "errors", "avg", "max" }) {
            JSONObject d = (JSONObject) deviation.get(key);
            text += (text.isEmpty() ? "" : ", ") + d.get("percent") + " " + d.get("change");
        }
        return text;
    }

    @Test
    void zeroPreviousValueGivesZeroPercentWithDirection() {
        // With a previous value of 0, the percent is 0.0 but the direction is still reported.
        JSONObject up = AMMilestoneUtil.calculateDeviation(0, 5);
        assertEquals(0.0, up.get("percent"));
        assertEquals("increase", up.get("change"));
        // (3.37038 − 3) / 3 × 100 = 12.346.
        assertEquals(12.346, AMMilestoneUtil.calculateDeviation(3, 3.37038).get("percent"));
    }
}
