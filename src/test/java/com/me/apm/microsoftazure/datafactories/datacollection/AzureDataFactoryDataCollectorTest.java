/*
 * Tests AzureDataFactoryDataCollector.fetchRunStatistics against a local AzureManagementApi that
 * serves JSON files from a directory tree. The API host comes from AM_SERVERCONFIG, and each
 * component's poll interval from AM_DCCOMPONENT_CONFIG. The output is a set of pipe-separated
 * tables between start and end markers, each followed by a success rate. The tests cover
 * continuation paging, the record limit and its fallback, the query-window cap, skipping
 * components with no config row, and the message added when a call fails.
 */
package com.me.apm.microsoftazure.datafactories.datacollection;

import static org.junit.jupiter.api.Assertions.*;

import com.adventnet.appmanager.db.AMConnectionPool;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.PreparedStatement;
import java.time.Duration;
import java.time.Instant;
import java.util.Date;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.AzureManagementApi;

public class AzureDataFactoryDataCollectorTest {

    /**
     * Serves as part of the factory resource ID and as the directory layout that the local API
     * serves from.
     */
    private static final String FACTORIES = "subscriptions/s1/resourceGroups/rg1/providers/Microsoft.DataFactory/factories/";
    private static AzureManagementApi api;

    /**
     * Binds each argument by position with setObject before executing. The logic app tests use it
     * too.
     */
    public static void sql(String query, Object... args) throws Exception {
        PreparedStatement ps = AMConnectionPool.getPreparedStatement(query);
        for (int i = 0; i < args.length; i++) {
            ps.setObject(i + 1, args[i]);
        }
        ps.execute();
        ps.close();
    }

    @BeforeAll
    static void startApi() throws Exception {
        // Port 0 lets the server pick a free port, read back later through getPort.
        api = new AzureManagementApi(0, new File("src/test/resources/azure"));
        api.start();
    }

    @AfterAll
    static void stopApi() {
        api.stop();
    }

    @AfterEach
    void removeRows() throws Exception {
        // Clears the rows in this class's resource ID range and both config keys. Requests are
        // cleared so that windowMinutes only sees the next test's traffic.
        sql("delete from AM_DCCOMPONENT_CONFIG where RESOURCEID between 930000 and 930009");
        sql("delete from AM_SERVERCONFIG where NAME in ('am.azure.management.api.host', 'am.azure.df.pipeline.runs.limit')");
        api.requests.clear();
    }

    /** components as NAME=POLLINTERVAL */
    private static String collect(AzureManagementApi server, long resourceId, String factory, Set<String> errors, String... components) throws Exception {
        // Deleted before inserting, so a host left by an earlier call or test is replaced.
        sql("delete from AM_SERVERCONFIG where NAME='am.azure.management.api.host'");
        sql("insert into AM_SERVERCONFIG (NAME, VALUE) values ('am.azure.management.api.host', ?)", "http://127.0.0.1:" + server.getPort());
        for (String component : components) {
            // "PipelineRuns=0" splits into a component name and an interval of 0 minutes.
            String[] c = component.split("=");
            sql("insert into AM_DCCOMPONENT_CONFIG (RESOURCEID, COMPONENTNAME, POLLINTERVAL) values (?, ?, ?)", resourceId, c[0], Long.parseLong(c[1]));
        }
        Properties props = new Properties();
        props.setProperty("resourceid", String.valueOf(resourceId));
        props.setProperty("SubscriptionID", "s1");
        props.setProperty("pollintervalinmin", "15");
        // Begins with "/" and ends in the factory name, so a factory with no served file makes the
        // calls fail.
        props.setProperty("AzureDataFactoryID", "/" + FACTORIES + factory);
        Properties token = new Properties();
        token.setProperty("access_token", "token");
        return new AzureDataFactoryDataCollector(props, token, false, 1, errors).fetchRunStatistics();
    }

    /**
     * Formats with Date.toString in the JVM's default zone, the same text the collector writes for
     * times.
     */
    private static String d(String zulu) {
        return Date.from(Instant.parse(zulu)).toString();
    }

    /** Minutes between lastUpdatedAfter and lastUpdatedBefore of the first request to the path */
    private static long windowMinutes(String path) {
        String request = api.requests.stream().filter(r -> r.contains(path)).findFirst().orElseThrow();
        JSONObject body = new JSONObject(request.substring(request.indexOf("{\"")));
        return Duration.between(Instant.parse(body.getString("lastUpdatedAfter")), Instant.parse(body.getString("lastUpdatedBefore"))).toMinutes();
    }

    @Test
    void pipelineAndTriggerRunTablesWithRates() throws Exception {
        Set<String> errors = new HashSet<>();
        String out = collect(api, 930001, "df1", errors, "PipelineRuns=0", "TriggerRuns=0");
        assertTrue(out.startsWith("<--table PipelineRuns starts-->\nPipelineRunID|PipelineName|"), out);
        // A seven-digit fraction of a second parses, and 10:00:00 to 10:01:30 gives a duration of
        // 90.
        assertTrue(out.contains("\nr1|copy|Succeeded|" + d("2024-05-01T10:00:00.1234567Z") + "|" + d("2024-05-01T10:01:30Z") + "|90|t1|daily|\n"), out);
        assertTrue(out.contains("\nr2|copy|Failed|" + d("2024-05-01T09:00:00Z") + "|N.D|1|t2|manual|\n"), out);
        // r3 comes from the continuationToken page. Two of three runs succeeded, so the rate is
        // 66.666…
        assertTrue(out.contains("\nr3|load|Succeeded|N.D|N.D|N.D|t1|daily|\n<--table PipelineRuns ends-->\nPipelineSuccessRate=66.66666666666667\n"), "continuationToken page: " + out);
        assertTrue(out.contains("\ntr1|daily|ScheduleTrigger|Succeeded|" + d("2024-05-01T10:00:00Z") + "|" + d("2024-05-01T10:00:42Z") + "|42|1|\n"), out);
        // One of two trigger runs succeeded, so the rate is 50.0.
        assertTrue(out.endsWith("\ntr2|daily|ScheduleTrigger|Failed|N.D|N.D|0|0|\n<--table TriggerRuns ends-->\nTriggerSuccessRate=50.0\n"), out);
        // An interval of 0 takes the monitor's 15 minutes as the query window.
        assertEquals(15, windowMinutes("queryPipelineRuns"), "interval 0 takes the monitor's");
        assertTrue(errors.isEmpty());
    }

    /**
     * Builds 40 runs named g<from> to g<from+39>, all with one status. putOpt skips a null token,
     * so the last page carries no continuationToken.
     */
    private static String page(int from, String status, String token) {
        JSONArray runs = new JSONArray();
        for (int i = from; i < from + 40; i++) {
            runs.put(new JSONObject().put("runId", "g" + i).put("status", status));
        }
        return new JSONObject().put("value", runs).putOpt("continuationToken", token).toString();
    }

    @Test
    void recordLimitKeepsTheNewestRunsAndFallsBackTo200(@TempDir Path dir) throws Exception {
        Path factory = Files.createDirectories(dir.resolve(FACTORIES + "df9"));
        // The first page holds g0 to g39 as Succeeded and points to p2; the second holds g40 to
        // g79 as Failed.
        Files.writeString(factory.resolve("queryPipelineRuns.json"), page(0, "Succeeded", "p2"));
        Files.writeString(factory.resolve("queryPipelineRuns.p2.json"), page(40, "Failed", null));
        AzureManagementApi pages = new AzureManagementApi(0, dir.toFile());
        pages.start();
        try {
            sql("insert into AM_SERVERCONFIG (NAME, VALUE) values ('am.azure.df.pipeline.runs.limit', '50')");
            String out = collect(pages, 930004, "df9", new HashSet<>(), "PipelineRuns=0");
            // Each row starts with "\ng", so splitting on it counts the rows.
            assertEquals(50, out.split("\ng").length - 1, out);
            // A limit of 50 keeps g0 to g49: 40 succeeded and 10 failed, a rate of 80.0.
            assertTrue(out.contains("\ng49|") && !out.contains("\ng50|") && out.endsWith("PipelineSuccessRate=80.0\n"), out);
            sql("update AM_SERVERCONFIG set VALUE='40' where NAME='am.azure.df.pipeline.runs.limit'");
            out = collect(pages, 930005, "df9", new HashSet<>(), "PipelineRuns=0");
            // 40 is under 50, so the limit becomes 200 and all 80 runs are kept. 40 of 80
            // succeeded, giving 50.0.
            assertEquals(80, out.split("\ng").length - 1, "a limit under 50 becomes 200");
            assertTrue(out.endsWith("PipelineSuccessRate=50.0\n"), out);
        } finally {
            pages.stop();
        }
    }

    @Test
    void windowIsCappedAndDisabledComponentIsNotQueried() throws Exception {
        // There is no TriggerRuns row, so that component is neither output nor requested. The
        // 2000-minute interval is capped at 1440.
        String out = collect(api, 930002, "df1", new HashSet<>(), "PipelineRuns=2000");
        assertTrue(out.contains("PipelineSuccessRate=") && !out.contains("TriggerRuns"), out);
        assertTrue(api.requests.stream().noneMatch(r -> r.contains("queryTriggerRuns")));
        assertEquals(1440, windowMinutes("queryPipelineRuns"));
    }

    @Test
    void failedCallAddsItsMessage() throws Exception {
        Set<String> errors = new HashSet<>();
        // The factory "missing" has no served file. Output is empty and exactly one message is
        // added, naming the factory, resource group, subscription and error code.
        assertEquals("", collect(api, 930003, "missing", errors, "PipelineRuns=0"));
        assertEquals(1, errors.size());
        String message = errors.iterator().next();
        assertTrue(message.startsWith("Run statistics of the data factory could not be fetched: AzureDataFactory missing (resource group rg1, subscription s1): ResourceNotFound: "), message);
    }
}
