/*
 * Tests AzureLogicAppDataCollector.fetchLogicAppTabularData for both the Standard and the
 * Consumption monitor types, against the local AzureManagementApi. The API host is set once for
 * the class. Each collect adds TriggerHistory and RunHistory interval rows. Global settings
 * (status filter, custom-interval permission and record limit) are reset after every test. The
 * tests cover the Standard workflow table with its history filtering, nextLink paging, the record
 * limit, an interval of 0 when custom intervals are allowed, and the messages for out-of-range
 * intervals.
 */
package com.me.apm.microsoftazure.logicapps.datacollection;

import static org.junit.jupiter.api.Assertions.*;


import java.io.File;
import java.time.Duration;
import java.time.Instant;
import java.util.Date;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.me.apm.microsoftazure.datafactories.datacollection.AzureDataFactoryDataCollectorTest;
import standin.AzureManagementApi;

class AzureLogicAppDataCollectorTest {

    private static final String GROUP = "/subscriptions/s1/resourceGroups/rg1/providers/";
    private static AzureManagementApi api;

    @BeforeAll
    static void startApi() throws Exception {
        api = new AzureManagementApi(0, new File("src/test/resources/azure"));
        api.start();
        // Points the collector at the local API for every test here, and is removed again after
        // all of them.
        AzureDataFactoryDataCollectorTest.sql("delete from AM_SERVERCONFIG where NAME='am.azure.management.api.host'");
        AzureDataFactoryDataCollectorTest.sql("insert into AM_SERVERCONFIG (NAME, VALUE) values ('am.azure.management.api.host', ?)", "http://127.0.0.1:" + api.getPort());
    }

    @AfterAll
    static void stopApi() throws Exception {
        api.stop();
        AzureDataFactoryDataCollectorTest.sql("delete from AM_SERVERCONFIG where NAME='am.azure.management.api.host'");
    }

    @AfterEach
    void removeRows() throws Exception {
        AzureDataFactoryDataCollectorTest.sql("delete from AM_DCCOMPONENT_CONFIG where RESOURCEID between 930010 and 930019");
        AzureDataFactoryDataCollectorTest.sql("delete from AM_GLOBALCONFIG where NAME in ('am.azure.logic.app.std.trigger.history.statuses', 'am.azure.logic.app.history.custom.dcc.allowed')");
        // Restores the record limit to 250 with an update, so a limit row must already exist.
        AzureDataFactoryDataCollectorTest.sql("update AM_GLOBALCONFIG set VALUE='250' where NAME='am.azure.logic.app.history.fetch.records.limit'");
        api.requests.clear();
    }

    /**
     * Both components get their own interval, so each test can put either history in or out of
     * range.
     */
    private static String collect(long resourceId, String monitorType, Set<String> errors, long triggerInterval, long runInterval) throws Exception {
        AzureDataFactoryDataCollectorTest.sql("insert into AM_DCCOMPONENT_CONFIG (RESOURCEID, COMPONENTNAME, POLLINTERVAL) values (?, 'TriggerHistory', ?), (?, 'RunHistory', ?)", resourceId, triggerInterval, resourceId, runInterval);
        Properties props = new Properties();
        props.setProperty("resourceid", String.valueOf(resourceId));
        props.setProperty("SubscriptionID", "s1");
        // A monitor poll interval of 5 minutes, which becomes the window when a custom interval of
        // 0 is allowed.
        props.setProperty("pollintervalinmin", "5");
        props.setProperty("AzureLogicAppStandardID", GROUP + "Microsoft.Web/sites/std1");
        // Both resource IDs are set, and monitorType decides which one the collector uses.
        props.setProperty("AzureLogicAppConsumptionID", GROUP + "Microsoft.Logic/workflows/la1");
        Properties token = new Properties();
        token.setProperty("access_token", "token");
        return new AzureLogicAppDataCollector(props, token, false, 1, errors, monitorType).fetchLogicAppTabularData();
    }

    private static String d(String zulu) {
        return Date.from(Instant.parse(zulu)).toString();
    }

    /** Minutes from the "startTime ge" of the first trigger history query to now */
    private static long windowMinutes() {
        String request = api.requests.stream().filter(r -> r.contains("/histories")).findFirst().orElseThrow();
        Matcher start = Pattern.compile("startTime ge (\\S+)").matcher(request);
        assertTrue(start.find(), request);
        // The window start is compared to now and truncated to whole minutes. This gives the
        // configured interval exactly while less than a minute has passed since the request.
        return Duration.between(Instant.parse(start.group(1)), Instant.now()).toMinutes();
    }

    @Test
    void standardWorkflowTableThenHistoriesOfHealthyWorkflows() throws Exception {
        // Status names are given in mixed case with spaces and one unknown value. The trigger rows
        // that come back are f1 Failed and s1 Succeeded.
        AzureDataFactoryDataCollectorTest.sql("insert into AM_GLOBALCONFIG (NAME, VALUE) values ('am.azure.logic.app.std.trigger.history.statuses', 'Failed, succeeded, Bogus')");
        Set<String> errors = new HashSet<>();
        String out = collect(930012, "AzureLogicAppStandard", errors, 120, 1440);
        // The workflow table lists only wf2, while both histories come from wf1 only. Standard
        // rows carry an extra WorkFlowName column. f1 did not fire, so its run identifier is N.D.
        assertEquals("<--table WorkflowHistory starts-->\nWorkflowName|WorkflowKind|WorkflowState|WorkflowHealthState|\nwf2|Stateless|Enabled|Unhealthy|\n<--table WorkflowHistory ends-->\n"
                + "<--table TriggerHistory starts-->\nTriggerHistoryIdentifier|TriggerHistoryStatus|TriggerHistoryStartTime|TriggerHistoryEndTime|TriggerHistoryDuration|TriggerHistoryFired|TriggerHistoryRunIdentifier|TriggerHistoryName|TriggerHistoryWorkFlowName|\n"
                + "f1|Failed|" + d("2024-05-01T10:00:00Z") + "|" + d("2024-05-01T10:00:05Z") + "|5|No|N.D|manual|wf1|\n"
                + "s1|Succeeded|" + d("2024-05-01T11:00:00Z") + "|" + d("2024-05-01T11:00:01Z") + "|1|Yes|run5|manual|wf1|\n<--table TriggerHistory ends-->\n"
                + "<--table RunHistory starts-->\nRunHistoryIdentifier|RunHistoryStatus|RunHistoryStartTime|RunHistoryEndTime|RunHistoryDuration|RunHistoryTriggerIdentifier|RunHistoryTriggerName|RunHistoryWorkFlowName|\n"
                + "run4|Failed|" + d("2024-05-01T10:00:05Z") + "|" + d("2024-05-01T10:01:05Z") + "|60|f1|manual|wf1|\n<--table RunHistory ends-->\n", out);
        // The trigger history window follows the TriggerHistory interval of 120 minutes.
        assertEquals(120, windowMinutes());
        assertTrue(api.requests.stream().noneMatch(r -> r.contains("wf2/") || r.contains("wf3/")), "no history of unhealthy or disabled workflows");
        assertTrue(errors.isEmpty());
    }

    @Test
    void consumptionHistoriesFollowNextLink() throws Exception {
        Set<String> errors = new HashSet<>();
        String out = collect(930011, "AzureLogicAppConsumption", errors, 60, 60);
        // Consumption tables have no workflow-name column. h3 has no end time, so it shows N.D
        // with a duration of 0.
        assertEquals("<--table TriggerHistory starts-->\nTriggerHistoryIdentifier|TriggerHistoryStatus|TriggerHistoryStartTime|TriggerHistoryEndTime|TriggerHistoryDuration|TriggerHistoryFired|TriggerHistoryRunIdentifier|TriggerHistoryName|\n"
                + "h1|Failed|" + d("2024-05-01T10:00:00Z") + "|" + d("2024-05-01T10:00:05Z") + "|5|Yes|run1|manual|\n"
                + "h3|Failed|" + d("2024-05-01T09:00:00Z") + "|N.D|0|No|N.D|manual|\n<--table TriggerHistory ends-->\n"
                + "<--table RunHistory starts-->\nRunHistoryIdentifier|RunHistoryStatus|RunHistoryStartTime|RunHistoryEndTime|RunHistoryDuration|RunHistoryTriggerIdentifier|RunHistoryTriggerName|\n"
                + "run1|Failed|" + d("2024-05-01T10:00:05Z") + "|" + d("2024-05-01T10:01:05Z") + "|60|h1|manual|\n<--table RunHistory ends-->\n", out);
        // Both intervals are 60, so the trigger history window is 60 minutes.
        assertEquals(60, windowMinutes());
        assertTrue(errors.isEmpty());
    }

    @Test
    void recordLimitStopsPagingAndCustomIntervalZeroTakesTheMonitors() throws Exception {
        // A limit of 1 keeps the first record and stops paging, so h3 from the next page never
        // appears and no $skiptoken request is made.
        AzureDataFactoryDataCollectorTest.sql("update AM_GLOBALCONFIG set VALUE='1' where NAME='am.azure.logic.app.history.fetch.records.limit'");
        AzureDataFactoryDataCollectorTest.sql("insert into AM_GLOBALCONFIG (NAME, VALUE) values ('am.azure.logic.app.history.custom.dcc.allowed', 'true')");
        // With custom intervals allowed, 0 falls back to the monitor's 5 minutes instead of being
        // rejected.
        String out = collect(930014, "AzureLogicAppConsumption", new HashSet<>(), 0, 0);
        assertTrue(out.contains("\nh1|") && !out.contains("\nh3|") && out.contains("\nrun1|"), out);
        assertTrue(api.requests.stream().noneMatch(r -> r.contains("$skiptoken")));
        assertEquals(5, windowMinutes());
    }

    @Test
    void intervalBeyondLimitsAddsMessageInsteadOfTable() throws Exception {
        Set<String> errors = new HashSet<>();
        // 30 minutes is below the 60 to 1440 range, so run history is replaced by a message while
        // trigger history, at 60, is still collected.
        String out = collect(930013, "AzureLogicAppConsumption", errors, 60, 30);
        assertTrue(out.contains("TriggerHistory") && !out.contains("RunHistory"), out);
        assertEquals(Set.of("Run history of this AzureLogicAppConsumption monitor is not collected: its polling interval must be between 60 and 1440 minutes."), errors);
        errors.clear();
        // 1441 is above 1440, and 0 is not allowed here without the custom setting. Both histories
        // are dropped, the output is empty and one combined message is added.
        assertEquals("", collect(930015, "AzureLogicAppConsumption", errors, 1441, 0));
        assertTrue(errors.iterator().next().startsWith("Trigger history and run history of this"), errors.toString());
    }
}
