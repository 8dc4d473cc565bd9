/*
 * Collects Logic App history tables from the Azure management API for a single monitored resource
 * and returns them as pipe-delimited text blocks, each wrapped in start and end table markers. The
 * constructor resolves the subscription, resource group, resource name, host and poll interval
 * from the monitor properties. fetchLogicAppTabularData is the entry point. It first decides which
 * history components may run, then for Standard apps builds the WorkflowHistory table, which also
 * fills the shared workflowNames list. The trigger and run history queries then read that list.
 * All API paging and record capping goes through fetchApiResponse. Failures are logged and yield
 * partial or header-only tables rather than exceptions.
 */
package com.me.apm.microsoftazure.logicapps.datacollection;

import com.adventnet.appmanager.cloud.utils.CloudUtility;
import com.adventnet.appmanager.logging.AMLog;
import com.adventnet.appmanager.util.DBUtil;
import com.adventnet.appmanager.util.DifferentialPollingUtil;
import com.adventnet.appmanager.util.FormatUtil;
import com.adventnet.appmanager.util.ProxyUtil;
import com.jayway.jsonpath.JsonPath;
import com.jayway.jsonpath.PathNotFoundException;
import com.me.apm.microsoftazure.resources.constants.AzureLogicAppConstants;
import com.me.apm.microsoftazure.resources.util.AzureResourcesUtil;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public class AzureLogicAppDataCollector {
    /**
     * Default host, replaced in setMonitorProps by the host resolved for the account type; every
     * request in fetchApiResponse goes to this host.
     */
    private String azureManagementAPIHost = "management.azure.com";
    private String resourceName = "N.D";
    /**
     * Proxy settings keyed by API host, filled once in setMonitorProps and passed unchanged to
     * every request.
     */
    private HashMap<String, Properties> proxyChecks = new HashMap<>();
    private long monitorPollInterval;
    private String monitorDisplayName;
    /**
     * Stays -1 until setMonitorProps parses the monitor properties; the polling-interval lookups
     * and the log lines use it.
     */
    private long resourceID = -1;
    private long providerID = -1;
    private String subscriptionID = null;
    private String resourceGroupName = null;
    private Properties props = null;
    private Properties accessToken = null;
    private boolean isOAuthMode = false;
    /**
     * Set supplied by the caller and shared with it; isDCCEnabledAndWithinLimits adds a message
     * here when a history component is stopped for an out-of-range interval.
     */
    private Set<String> errorMessages = null;
    /**
     * Names of enabled, non-unhealthy Standard workflows, added by fetchWorkflowHistory and
     * iterated by fetchHistoryData, so the workflow table must be built before any Standard
     * history query.
     */
    private List<String> workflowNames = Collections.synchronizedList(new ArrayList<>());
    private String monitorType = null;
    private boolean customDccAllowed = false;
    /**
     * Per-query cap on history records; the 250 default is overwritten from global config before
     * any history fetch.
     */
    private long fetchApiRecordsLimit = 250;
    /**
     * True only for the "AzureLogicAppStandard" monitor type; it selects the Standard or
     * Consumption URIs, table headers, config keys and column sets throughout.
     */
    private boolean isStandard;
    /**
     * These two flags are set only by isDCCEnabledAndWithinLimits, and fetchLogicAppTabularData
     * reads them right after that call.
     */
    private boolean isTriggerHistoryEnabled = false;
    private boolean isRunHistoryEnabled = false;

    public AzureLogicAppDataCollector(Properties props, Properties accessToken, boolean isOAuthMode, long providerID, Set<String> errorMessages, String monitorType) {
        this.providerID = providerID;
        this.props = props;
        this.isOAuthMode = isOAuthMode;
        this.accessToken = accessToken;
        this.errorMessages = errorMessages;
        this.monitorType = monitorType;
        // Runs after every field it reads (props, monitorType, isOAuthMode) has been assigned,
        // because it derives the resource identity and overrides providerID from them.
        setMonitorProps();
    }

    /**
     * Tables are appended in a fixed order: WorkflowHistory (Standard only), then TriggerHistory,
     * then RunHistory. The order matters because the history queries for Standard apps reuse the
     * workflow names gathered by the first table. Each row ends with a trailing "|". An empty
     * string is returned when neither history component is active or when setup throws.
     */
    public String fetchLogicAppTabularData() {
        StringBuilder toReturn = new StringBuilder();
        try {
            // Request options are built once and shared by every API call made in this pass.
            Properties apiProps = AzureResourcesUtil.toGetAPIErrorResponse(isOAuthMode,accessToken, true, true);
            apiProps.put("urlRetry", AzureResourcesUtil.checkIfRetryEnabled(props));
            // Workflow history data is also enabled when DCC is enabled.
            if(isDCCEnabledAndWithinLimits()) {
                // The value is parsed with Long.parseLong, so a non-numeric config value throws.
                // The outer catch then handles it, and no table is produced for this pass.
                fetchApiRecordsLimit = Long.parseLong(DBUtil.getGlobalConfigValue("am.azure.logic.app.history.fetch.records.limit"));
                if (isStandard){
                    toReturn.append(fetchWorkflowHistory(apiProps));
                }
                if (isTriggerHistoryEnabled){
                    toReturn.append(fetchHistoryData(apiProps, true));
                }
                if (isRunHistoryEnabled){
                    toReturn.append(fetchHistoryData(apiProps, false));
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            AMLog.debug("Microsoft Azure::AzureLogicAppDataCollector::ResID::" + resourceID + "::MonitorName::" + monitorDisplayName + "::fetchLogicAppTabularData()::Monitorname=" + props.getProperty("displayname") + "::Exception occurred while fetching data::Message=" + e.getMessage());
        }
        return toReturn.toString();
    }

    /**
     * A configured component counts as enabled when its differential polling interval lies within
     * 60 to 1440 inclusive, or when the custom-DCC config flag allows any interval. For example,
     * with custom DCC off, TriggerHistory at 30 and RunHistory at 120, only run history is
     * enabled. In that case one error naming trigger history is recorded and the method returns
     * true.
     */
    private Boolean isDCCEnabledAndWithinLimits() {
        boolean isTriggerHistoryConfigured = CloudUtility.isDcComponentEnabled(props, "TriggerHistory", resourceID, monitorType);
        boolean isRunHistoryConfigured = CloudUtility.isDcComponentEnabled(props, "RunHistory", resourceID, monitorType);
        // The global config is not read when neither component is configured, and both flags keep
        // their current values.
        if (!isTriggerHistoryConfigured && !isRunHistoryConfigured) {
            return false;
        }
        customDccAllowed = DBUtil.getGlobalConfigValueasBoolean("am.azure.logic.app.history.custom.dcc.allowed");
        boolean isTriggerIntervalOutsideLimits = false, isRunIntervalOutsideLimits = false;
        long dccPollingInterval;
        if (isTriggerHistoryConfigured) {
            dccPollingInterval = DifferentialPollingUtil.getPollingIntervalForId(String.valueOf(resourceID), "TriggerHistory");
            isTriggerHistoryEnabled = (dccPollingInterval >= 60 && dccPollingInterval <= 1440) || customDccAllowed;
            isTriggerIntervalOutsideLimits = !isTriggerHistoryEnabled;
        }
        if (isRunHistoryConfigured) {
            dccPollingInterval = DifferentialPollingUtil.getPollingIntervalForId(String.valueOf(resourceID), "RunHistory");
            isRunHistoryEnabled = (dccPollingInterval >= 60 && dccPollingInterval <= 1440) || customDccAllowed;
            isRunIntervalOutsideLimits = !isRunHistoryEnabled;
        }

        if (isTriggerIntervalOutsideLimits || isRunIntervalOutsideLimits) {
            // The stopped-tables label names both components or just the one out of range, and it
            // is placed into the localized error message together with the monitor type.
            String stoppedTables = isTriggerIntervalOutsideLimits && isRunIntervalOutsideLimits
                    ? FormatUtil.getString("am.azure.logic.apps.trigger.and.run.history")
                    : isTriggerIntervalOutsideLimits
                    ? FormatUtil.getString("am.azure.logic.app.trigger.history")
                    : FormatUtil.getString("am.azure.logic.app.run.history");
            errorMessages.add(FormatUtil.getString("am.azure.logic.apps.history.beyond.limit.error.msg", new String[]{stoppedTables, monitorType}));
        }

        // If either TriggerHistory or RunHistory is enabled, return true
        return isTriggerHistoryEnabled || isRunHistoryEnabled;
    }

    /**
     * Up to 1000 workflows are listed for the site, and disabled workflows are skipped entirely.
     * Enabled workflows whose health is Unhealthy become rows in this table. Every other enabled
     * workflow, including one whose health is missing ("N.D"), only has its name recorded for the
     * later trigger and run history queries. The start marker, header and end marker are always
     * emitted, even when the listing fails.
     */
    private String fetchWorkflowHistory(Properties apiProps) {
        StringBuilder workflowHistoryData = new StringBuilder();
        workflowHistoryData.append("<--table WorkflowHistory starts-->\n");
        workflowHistoryData.append("WorkflowName|WorkflowKind|WorkflowState|WorkflowHealthState|\n");

        try {
            String workflowHistoryURI = String.format("/subscriptions/%s/resourceGroups/%s/providers/Microsoft.Web/sites/%s/workflows?api-version=2024-04-01",
                    subscriptionID, resourceGroupName, resourceName);
            List<Map<String, Object>> workflows = fetchApiResponse(workflowHistoryURI, apiProps, 1000);

            for (Map<String, Object> workflow : workflows) {
                try {
                    // getValue returns "N.D" for a missing path, so the comparisons below never
                    // see null.
                    String workflowHealthState = getValue(workflow, "$.properties.health.state");
                    String workflowState = getValue(workflow, "$.properties.flowState");

                    if ("Enabled".equalsIgnoreCase(workflowState)) {
                        if ("Unhealthy".equalsIgnoreCase(workflowHealthState)) {
                            // Append unhealthy workflow details to workflowHistoryData
                            workflowHistoryData.append(StringUtils.defaultString(formatWorkflowHistory(workflow)));
                        }
                        else {
                            // Add only workflow names to workflowNames
                            String workflowName = getValue(workflow, "$.name");
                            // The name may carry the site prefix, so only the text after the last
                            // "/" is kept. For example, "site1/orders" becomes "orders". A name
                            // without "/" is kept whole because lastIndexOf returns -1.
                            workflowName = workflowName.substring(workflowName.lastIndexOf("/") + 1);
                            // A missing name comes back as "N.D", which has no "/", so it survives
                            // the trim and is filtered out here.
                            if (StringUtils.isNotBlank(workflowName) && !"N.D".equals(workflowName)){
                                workflowNames.add(workflowName);
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    AMLog.debug("Microsoft Azure::AzureLogicAppDataCollector::ResID::" + resourceID + "::MonitorName::" + monitorDisplayName + "::fetchWorkflowHistory()::Exception occurred while fetching workflow data::Message=" + e.getMessage());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            AMLog.debug("Microsoft Azure::AzureLogicAppDataCollector::ResID::" + resourceID + "::MonitorName::" + monitorDisplayName + "::fetchWorkflowHistory()::Exception occurred while fetching workflow history data::Message=" + e.getMessage());
        }
        workflowHistoryData.append("<--table WorkflowHistory ends-->\n");
        return workflowHistoryData.toString();
    }

    /**
     * Builds one four-column row (name, kind, flow state, health state) in header order, and
     * returns null when the trimmed name is blank.
     */
    private String formatWorkflowHistory(Map<String, Object> workflow) {
        try {
            String workflowName = getValue(workflow, "$.name");
            workflowName = workflowName.substring(workflowName.lastIndexOf("/") + 1);

            if (!StringUtils.isNotBlank(workflowName)) {
                return null; // Skip if workflow name is missing
            }

            String workflowKind = getValue(workflow, "$.kind");
            String workflowState = getValue(workflow, "$.properties.flowState");
            String workflowHealthState = getValue(workflow, "$.properties.health.state");

            return String.join("|", workflowName, workflowKind, workflowState, workflowHealthState) + "|\n";

        } catch (Exception e) {
            e.printStackTrace();
            AMLog.debug("Microsoft Azure::AzureLogicAppStandardDataCollector::ResID::" + resourceID + "::MonitorName::" + monitorDisplayName + "::formatWorkflowHistory()::Exception occurred::Message=" + e.getMessage());
            return null;
        }
    }

    /**
     * The Standard headers add a trailing workflow-name column, because one table then merges
     * histories from several workflows. Consumption apps are a single workflow, so they omit it.
     * The per-status fetch methods append rows directly into the builder created here.
     */
    private String fetchHistoryData(Properties apiProps, boolean isTriggerHistory) {
        StringBuilder historyData = new StringBuilder();
        String tableStart = isTriggerHistory ? "<--table TriggerHistory starts-->\n" : "<--table RunHistory starts-->\n";
        String tableHeader = isStandard
                ? (isTriggerHistory
                ? "TriggerHistoryIdentifier|TriggerHistoryStatus|TriggerHistoryStartTime|TriggerHistoryEndTime|TriggerHistoryDuration|TriggerHistoryFired|TriggerHistoryRunIdentifier|TriggerHistoryName|TriggerHistoryWorkFlowName|\n"
                : "RunHistoryIdentifier|RunHistoryStatus|RunHistoryStartTime|RunHistoryEndTime|RunHistoryDuration|RunHistoryTriggerIdentifier|RunHistoryTriggerName|RunHistoryWorkFlowName|\n")
                : (isTriggerHistory
                ? "TriggerHistoryIdentifier|TriggerHistoryStatus|TriggerHistoryStartTime|TriggerHistoryEndTime|TriggerHistoryDuration|TriggerHistoryFired|TriggerHistoryRunIdentifier|TriggerHistoryName|\n"
                : "RunHistoryIdentifier|RunHistoryStatus|RunHistoryStartTime|RunHistoryEndTime|RunHistoryDuration|RunHistoryTriggerIdentifier|RunHistoryTriggerName|\n");

        historyData.append(tableStart).append(tableHeader);

        try {
            // An interval of 0 falls back to the monitor poll interval (5 when that property is
            // not numeric), so the time window is never empty.
            long dccPollingInterval = DifferentialPollingUtil.getPollingIntervalForId(String.valueOf(resourceID), isTriggerHistory ? "TriggerHistory" : "RunHistory");
            if(dccPollingInterval == 0) {
                dccPollingInterval = monitorPollInterval;
            }
            List<String> statuses = fetchValidStatuses(isTriggerHistory);

            // For Standard apps, one query series runs per workflow per status. For example, 3
            // workflows and 2 statuses give 6 trigger-list calls, each followed by up to 10
            // trigger-history queries. Consumption apps pass a null workflow name, which their
            // URIs do not use.
            if (isStandard) {
                //fetch the histories of each workflow which satisfy the status and time range.
                for (String workflowName : workflowNames) {
                    for (String status : statuses) {
                        if (isTriggerHistory) {
                            fetchAndStoreTriggerHistory(apiProps, historyData, workflowName, status, dccPollingInterval);
                        } else {
                            fetchAndStoreRunHistory(apiProps, historyData, workflowName, status, dccPollingInterval);
                        }
                    }
                }
            } else {
                for (String status : statuses) {
                    if (isTriggerHistory) {
                        fetchAndStoreTriggerHistory(apiProps, historyData, null, status, dccPollingInterval);
                    } else {
                        fetchAndStoreRunHistory(apiProps, historyData, null, status, dccPollingInterval);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            AMLog.debug("Microsoft Azure::AzureLogicAppDataCollector::ResID::" + resourceID + "::MonitorName::" + monitorDisplayName + "::fetchHistoryData()::Exception occurred while fetching history data::Message=" + e.getMessage());
        }

        historyData.append(isTriggerHistory ? "<--table TriggerHistory ends-->\n" : "<--table RunHistory ends-->\n");
        return historyData.toString();
    }

    /**
     * The triggers are listed first, capped at 10. Then each trigger's history is queried with the
     * status filter and a start-time lower bound, newest first. Each trigger has its own try
     * block, so one failing trigger does not stop the others, and successful rows are appended to
     * the caller's builder.
     */
    private void fetchAndStoreTriggerHistory(Properties apiProps, StringBuilder triggerHistoryData,
                                             String workflowName, String status, long dccPollingInterval) {
        try {
            String triggerListURI = isStandard
                    ? String.format("/subscriptions/%s/resourceGroups/%s/providers/Microsoft.Web/sites/%s/hostruntime/runtime/webhooks/workflow/api/management/workflows/%s/triggers?api-version=2024-04-01",
                    subscriptionID, resourceGroupName, resourceName, workflowName)
                    : String.format("/subscriptions/%s/resourceGroups/%s/providers/Microsoft.Logic/workflows/%s/triggers?api-version=2016-06-01",
                    subscriptionID, resourceGroupName, resourceName);

            // At most 10 triggers are fetched.
            List<Map<String, Object>> triggers = fetchApiResponse(triggerListURI, apiProps, 10);
            for (Map<String, Object> trigger : triggers) {
                try {
                    String triggerName = getValue(trigger, "$.name");
                    // The $top value only sets the page size requested. The total number of rows
                    // kept per trigger is capped by fetchApiRecordsLimit inside fetchApiResponse.
                    String triggerHistoryURI = isStandard
                            ? String.format("/subscriptions/%s/resourceGroups/%s/providers/Microsoft.Web/sites/%s/hostruntime/runtime/webhooks/workflow/api/management/workflows/%s/triggers/%s/histories?api-version=2024-04-01&$filter=status eq '%s' and startTime ge %s &$orderby=startTime desc&$top=250",
                            subscriptionID, resourceGroupName, resourceName, workflowName, triggerName, status, getStartTimeFromDuration(dccPollingInterval))
                            : String.format("/subscriptions/%s/resourceGroups/%s/providers/Microsoft.Logic/workflows/%s/triggers/%s/histories?api-version=2016-06-01&$filter=status eq '%s' and startTime ge %s &$orderby=startTime desc&$top=250",
                            subscriptionID, resourceGroupName, resourceName, triggerName, status, getStartTimeFromDuration(dccPollingInterval));
                    // Rows that fail to format return null and are skipped, so one bad record
                    // drops only its own line.
                    List<Map<String, Object>> triggerHistoryList = fetchApiResponse(triggerHistoryURI, apiProps, fetchApiRecordsLimit);
                    for (Map<String, Object> obj : triggerHistoryList) {
                        String triggerHistory = formatTriggerHistory(obj, triggerName, workflowName, isStandard);
                        if (triggerHistory != null) triggerHistoryData.append(triggerHistory);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    AMLog.debug("Microsoft Azure::AzureLogicAppDataCollector::ResID::" + resourceID + "::MonitorName::" + monitorDisplayName + "::fetchAndStoreTriggerHistory()::Exception occurred while fetching trigger history data::Message=" + e.getMessage());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            AMLog.debug("Microsoft Azure::AzureLogicAppDataCollector::ResID::" + resourceID + "::MonitorName::" + monitorDisplayName + "::fetchAndStoreTriggerHistory()::Exception occurred while fetching trigger list data::Message=" + e.getMessage());
        }
    }

    /**
     * Unlike the trigger path, this needs only one query per workflow and status, because runs are
     * listed directly with the status and start-time filter.
     */
    private void fetchAndStoreRunHistory(Properties apiProps, StringBuilder runHistoryData,
                                         String workflowName, String status, long dccPollingInterval) {
        try {
            String runHistoryURI = isStandard
                    ? String.format("/subscriptions/%s/resourceGroups/%s/providers/Microsoft.Web/sites/%s/hostruntime/runtime/webhooks/workflow/api/management/workflows/%s/runs?api-version=2024-04-01&$filter=status eq '%s' and startTime ge %s &$orderby=startTime desc&$top=250",
                    subscriptionID, resourceGroupName, resourceName, workflowName, status, getStartTimeFromDuration(dccPollingInterval))
                    : String.format("/subscriptions/%s/resourceGroups/%s/providers/Microsoft.Logic/workflows/%s/runs?api-version=2016-06-01&$filter=status eq '%s' and startTime ge %s &$orderby=startTime desc&$top=250",
                    subscriptionID, resourceGroupName, resourceName, status, getStartTimeFromDuration(dccPollingInterval));
            List<Map<String, Object>> runHistoryList = fetchApiResponse(runHistoryURI, apiProps, fetchApiRecordsLimit);
            for (Map<String, Object> obj : runHistoryList) {
                String runHistory = formatRunHistory(obj, workflowName);
                if (runHistory != null) runHistoryData.append(runHistory);
            }
        } catch (Exception e) {
            e.printStackTrace();
            AMLog.debug("Microsoft Azure::AzureLogicAppDataCollector::ResID::" + resourceID + "::MonitorName::" + monitorDisplayName + "::fetchAndStoreRunHistory()::Exception occurred while fetching run history data::Message=" + e.getMessage());
        }
    }

    /**
     * The column order must match the TriggerHistory header chosen in fetchHistoryData. Times that
     * are missing or cannot be converted become "N.D", and duration comes from the raw Zulu start
     * and end strings. The isStandard parameter is always passed the field's value.
     */
    private String formatTriggerHistory(Map<String, Object> obj, String triggerName, String workflowName, boolean isStandard) {
        try {
            String triggerHistoryIdentifier = getValue(obj, "$.name");
            String startTime = getValue(obj, "$.properties.startTime");
            String endTime = getValue(obj, "$.properties.endTime");
            String triggerHistoryStartTime = (StringUtils.isNotBlank(startTime) && !startTime.equals("N.D"))
                    ? (CloudUtility.convertZuluToLocalDate(startTime) != null ? CloudUtility.convertZuluToLocalDate(startTime).toString() : "N.D") : "N.D";
            String triggerHistoryEndTime = (StringUtils.isNotBlank(endTime) && !endTime.equals("N.D"))
                    ? (CloudUtility.convertZuluToLocalDate(endTime) != null ? CloudUtility.convertZuluToLocalDate(endTime).toString() : "N.D") : "N.D";
            String triggerHistoryStatus = getValue(obj, "$.properties.status");
            String triggerHistoryDuration = String.valueOf(CloudUtility.calculateDifferenceInSecondsForZuluDate(startTime, endTime));
            // Only a fired value equal to "true", ignoring case, gives "Yes"; a missing value
            // ("N.D") or anything else gives "No".
            String triggerHistoryFired = "true".equalsIgnoreCase(getValue(obj, "$.properties.fired")) ? "Yes" : "No";
            // For Standard, the run id is a full resource path, and it is reduced below to its
            // last segment. For example, ".../runs/ABC" becomes "ABC". For Consumption, the run
            // name is already the short identifier.
            String triggerHistoryRunIdentifier = isStandard ? getValue(obj, "$.properties.run.id") : getValue(obj, "$.properties.run.name");

            if (isStandard) {
                triggerHistoryRunIdentifier = triggerHistoryRunIdentifier.substring(triggerHistoryRunIdentifier.lastIndexOf("/") + 1);
                return String.join("|", triggerHistoryIdentifier, triggerHistoryStatus, triggerHistoryStartTime, triggerHistoryEndTime, triggerHistoryDuration, triggerHistoryFired, triggerHistoryRunIdentifier, triggerName, workflowName) + "|\n";
            } else {
                return String.join("|", triggerHistoryIdentifier, triggerHistoryStatus, triggerHistoryStartTime, triggerHistoryEndTime, triggerHistoryDuration, triggerHistoryFired, triggerHistoryRunIdentifier, triggerName) + "|\n";
            }
        } catch (Exception e) {
            e.printStackTrace();
            AMLog.debug("Microsoft Azure::AzureLogicAppDataCollector::ResID::" + resourceID + "::MonitorName::" + monitorDisplayName + "::formatTriggerHistory()::Exception occurred while formatting trigger history data::Message=" + e.getMessage());
            return null;
        }
    }

    /**
     * Builds a row that follows the RunHistory header order. The start and end times fall back to
     * "N.D" in the same way as trigger rows. The trigger identifier comes from the trigger's
     * origin history name, and the workflow-name column is added only for Standard.
     */
    private String formatRunHistory(Map<String, Object> obj, String workflowName) {
        try {
            String runHistoryIdentifier = getValue(obj, "$.name");
            String startTime = getValue(obj, "$.properties.startTime");
            String endTime = getValue(obj, "$.properties.endTime");
            String runHistoryStartTime = (StringUtils.isNotBlank(startTime) && !startTime.equals("N.D"))
                    ? (CloudUtility.convertZuluToLocalDate(startTime) != null ? CloudUtility.convertZuluToLocalDate(startTime).toString() : "N.D") : "N.D";
            String runHistoryEndTime = (StringUtils.isNotBlank(endTime) && !endTime.equals("N.D"))
                    ? (CloudUtility.convertZuluToLocalDate(endTime) != null ? CloudUtility.convertZuluToLocalDate(endTime).toString() : "N.D") : "N.D";
            String runHistoryStatus = getValue(obj, "$.properties.status");
            String runHistoryDuration = String.valueOf(CloudUtility.calculateDifferenceInSecondsForZuluDate(startTime, endTime));
            String runHistoryTriggerName = getValue(obj, "$.properties.trigger.name");
            String runHistoryTriggerIdentifier = getValue(obj, "$.properties.trigger.originHistoryName");

            if (isStandard) {
                return String.join("|", runHistoryIdentifier, runHistoryStatus, runHistoryStartTime, runHistoryEndTime, runHistoryDuration, runHistoryTriggerIdentifier, runHistoryTriggerName, workflowName) + "|\n";
            } else {
                return String.join("|", runHistoryIdentifier, runHistoryStatus, runHistoryStartTime, runHistoryEndTime, runHistoryDuration, runHistoryTriggerIdentifier, runHistoryTriggerName) + "|\n";
            }
        } catch (Exception e) {
            e.printStackTrace();
            AMLog.debug("Microsoft Azure::AzureLogicAppDataCollector::ResID::" + resourceID + "::MonitorName::" + monitorDisplayName + "::formatRunHistory()::Exception occurred while formatting run history data::Message=" + e.getMessage());
            return null;
        }
    }

    /**
     * Evaluates the JsonPath expression against an already-parsed map and turns any value into a
     * string. A missing path, a null value or any read error gives "N.D", which callers treat as
     * absent.
     */
    private String getValue(Map<String, Object> map, String jsonPath) {
        try {
            Object result = JsonPath.read(map, jsonPath);
            return result != null ? result.toString() : "N.D";
        } catch (Exception e) {
            return "N.D"; // Default value if key is missing
        }
    }

    /**
     * The config key depends on the app type and on whether trigger or run history is requested. A
     * blank value gives just ["Failed"]. Otherwise each comma-separated entry is trimmed and kept
     * only if it matches ALLOWED_STATUSES ignoring case, with its original casing. If nothing
     * remains, ["Failed"] is used. Duplicate entries are kept, so each one triggers its own query.
     */
    private List<String> fetchValidStatuses(boolean isTriggerHistory) {
        try {
            String statusConfigKey = null;
            if (isStandard) {
                statusConfigKey = isTriggerHistory
                        ? "am.azure.logic.app.std.trigger.history.statuses"
                        : "am.azure.logic.app.std.run.history.statuses";
            } else {
                statusConfigKey = isTriggerHistory
                        ? "am.azure.logic.app.con.trigger.history.statuses"
                        : "am.azure.logic.app.con.run.history.statuses";
            }

            String statusesFromDB = DBUtil.getGlobalConfigValue(statusConfigKey);

            if (StringUtils.isBlank(statusesFromDB) || "Failed".equalsIgnoreCase(statusesFromDB)) {
                return Collections.singletonList("Failed"); // Fetch only failed statuses
            }

            Set<String> allowedStatuses = new HashSet<>(AzureLogicAppConstants.ALLOWED_STATUSES);
            List<String> statusList = Arrays.stream(statusesFromDB.split(","))
                    .map(String::trim)
                    .filter(status -> allowedStatuses.stream().anyMatch(allowed -> allowed.equalsIgnoreCase(status)))
                    .collect(Collectors.toList());
            return statusList.isEmpty() ? Collections.singletonList("Failed") : statusList;
        } catch (Exception e) {
            e.printStackTrace();
            AMLog.debug("Microsoft Azure::AzureLogicAppDataCollector::ResID::" + resourceID + "::MonitorName::" + monitorDisplayName + "::fetchValidStatuses()::Exception occurred while fetching the filtered statuses::Message=" + e.getMessage());
            return Collections.singletonList("Failed"); // Fallback to failed statuses.
        }
    }

    /**
     * Returns the lower bound for the startTime filter: the current instant minus the interval in
     * minutes, in ISO-8601 UTC form. For example, an interval of 1440 looks back 24 hours.
     */
    private String getStartTimeFromDuration(long dccPollingInterval) {
        try {
            // Start of the time range: dccPollingInterval minutes ago
            Instant startTime = Instant.now().minus(Duration.ofMinutes(dccPollingInterval));
            return startTime.toString();
        } catch (Exception e) {
            e.printStackTrace();
            AMLog.debug("Microsoft Azure::AzureLogicAppDataCollector::ResID::" + resourceID + "::MonitorName::" + monitorDisplayName + "::getStartTimeFromDuration()::monitorName:: " + monitorDisplayName + "::Exception occurred while calculating start time::Message=" + e.getMessage());
            return null;
        }
    }

    /**
     * Follows nextLink pages until the link is blank or historyLimit records have been collected.
     * For example, with a limit of 250 and pages of 100, the first two pages leave 50 remaining.
     * Only the first 50 entries of the third page are then kept, and the loop stops. A blank
     * response returns what has been gathered so far.
     */
    private List<Map<String, Object>> fetchApiResponse(String uri, Properties apiProps, long historyLimit) {
        List<Map<String, Object>> historyData = new ArrayList<>();
        try {
            long remainingLimit = historyLimit;
            String nextLink = uri;
            while (StringUtils.isNotBlank(nextLink) && remainingLimit > 0) {
                String response = CloudUtility.getResponse(azureManagementAPIHost, "G", nextLink, isOAuthMode, providerID, proxyChecks, null, true, apiProps, true);
                if (StringUtils.isNotBlank(response)) {
                    try {
                        // If the "$.value" read fails, this page adds nothing, but the nextLink
                        // read below still runs, so paging can continue.
                        List<Map<String, Object>> data = JsonPath.read(response, "$.value");
                        if (data != null && !data.isEmpty()) {
                            if (data.size() > remainingLimit) {
                                historyData.addAll(data.subList(0, (int) remainingLimit)); // Take only required records
                                remainingLimit = 0;
                            } else {
                                historyData.addAll(data);
                                remainingLimit = remainingLimit - data.size();
                            }
                        }
                    } catch (Exception e) {
                        AMLog.debug("Microsoft Azure::AzureLogicAppDataCollector::fetchApiResponse()::ResID::" + resourceID + "::Monitorname=" + monitorDisplayName + "::Exception occurred while fetching the API response::Message=" + e.getMessage());
                    }
                    try {
                        nextLink = JsonPath.read(response, "$.nextLink");
                        if (StringUtils.isNotBlank(nextLink)) {
                            // The next link is an absolute URL. Because the host is passed to
                            // getResponse separately, only the path from "/subscriptions" onward
                            // is kept. A link without that segment becomes null and ends paging.
                            nextLink = nextLink.contains("/subscriptions") ? nextLink.substring(nextLink.indexOf("/subscriptions")) : null;
                        }
                    } catch (Exception e) {
                        nextLink = null; // Exit loop when there's no next page
                        // PathNotFoundException is the normal last-page case, with no nextLink in
                        // the response, so only other errors are logged.
                        if (!(e instanceof PathNotFoundException)) {
                            AMLog.debug("Microsoft Azure::AzureLogicAppDataCollector::fetchApiResponse()::ResID::" + resourceID + "::Monitorname=" + monitorDisplayName + "::Exception occurred while processing the nextLink::Message=" + e.getMessage());
                        }
                    }
                } else {
                    return historyData;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            AMLog.debug("Microsoft Azure::AzureLogicAppDataCollector::fetchApiResponse()::Exception occurred during API call::Message=" + e.getMessage());
        }
        return historyData;
    }

    /**
     * Every identity field used to build URIs is derived from props here. If a step throws, for
     * example because monitorType is null, the catch logs it, and the fields not yet set keep
     * their defaults, such as resourceID -1 and resourceName "N.D".
     */
    private void setMonitorProps() {
        try {
            workflowNames = new ArrayList<>();
            isStandard = monitorType.equals("AzureLogicAppStandard");
            resourceID = AzureResourcesUtil.parseResourceID(props);
            subscriptionID = props.getProperty("SubscriptionID");
            monitorDisplayName = props.getProperty("displayname");
            String azureAccountType = AzureResourcesUtil.getAzureAccountType(props);
            // Standard and Consumption monitors store the full Azure resource ID under different
            // property names, which are then split into the group and name parts.
            String azureResourceID = props.getProperty(isStandard ? "AzureLogicAppStandardID" : "AzureLogicAppConsumptionID");
            Properties resourceProps = AzureResourcesUtil.getResourceNameAndResourceGroupNameFromAzureResourceID(azureResourceID);
            resourceGroupName = resourceProps.getProperty("ResourceGroupName");
            resourceName = resourceProps.getProperty("ResourceName");
            // StringUtils.isNumeric is false for null, empty or signed values, so any of these
            // gives the default of 5 minutes.
            monitorPollInterval = StringUtils.isNumeric(props.getProperty("pollintervalinmin")) ? Long.parseLong(props.getProperty("pollintervalinmin")) : 5;
            azureManagementAPIHost = AzureResourcesUtil.getAzureManagementAPIHost(azureAccountType);
            // The proxy settings are looked up for the public management host but stored under the
            // resolved host, which is the key the requests use.
            proxyChecks.put(azureManagementAPIHost, ProxyUtil.proxyCheck("management.azure.com"));
            if (isOAuthMode) {
                // In OAuth mode, the provider ID from the properties replaces the constructor
                // argument, and the cast requires that property to be stored as a Long.
                providerID = (Long) props.get("providerId");
            }
        } catch (Exception e) {
            e.printStackTrace();
            AMLog.debug("Microsoft Azure::AzureLogicAppDataCollector::ResID::" + resourceID + "::setMonitorProps()::Monitorname=" + monitorDisplayName + "::Exception occurred while setting logic app data from props::Message=" + e.getMessage());
        }
    }

}
