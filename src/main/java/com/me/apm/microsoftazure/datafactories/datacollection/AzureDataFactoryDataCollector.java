/*
 * Collects pipeline-run and trigger-run statistics for one Azure data factory and renders them as
 * pipe-delimited text tables, each followed by a success-rate line. The constructor calls
 * setMonitorProps, which fills in the resource ids, Azure resource path, poll interval, management
 * host and proxy settings that every later request reads. fetchRunStatistics builds one set of API
 * properties and calls getRunStatisticsAPIResponse for PipelineRuns and then TriggerRuns. Each
 * call checks that its component is enabled and sizes a time window from the poll interval. It
 * sends a query body, gathers results up to a configured record limit and passes the array to the
 * matching parser. Exceptions are logged, and API errors are added to the errorMessages set shared
 * with the caller.
 */
package com.me.apm.microsoftazure.datafactories.datacollection;

import com.adventnet.appmanager.cloud.utils.CloudUtility;
import com.adventnet.appmanager.logging.AMLog;
import com.adventnet.appmanager.util.AMSecurityUtil;
import com.adventnet.appmanager.util.DBUtil;
import com.adventnet.appmanager.util.DifferentialPollingUtil;
import com.adventnet.appmanager.util.FormatUtil;
import com.adventnet.appmanager.util.MathUtil;
import com.adventnet.appmanager.util.ProxyUtil;
import com.jayway.jsonpath.JsonPath;
import com.me.apm.microsoftazure.resources.util.AzureResourcesUtil;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class AzureDataFactoryDataCollector {

	// Azure Management API configuration
	private String azureManagementAPIHost = "management.azure.com";

	// Resource information
	private String resourceName = "N.D";
	/**
	 * Default until setMonitorProps copies the AzureDataFactoryID property here; it is the path
	 * prefix of both query URLs and the source of the resource and group names.
	 */
	private String azureResourceID = "N.D";
	/**
	 * Proxy settings keyed by management host; setMonitorProps stores the one entry, and the map
	 * is passed to every request and to the result gathering.
	 */
	private HashMap<String, Properties> proxyChecks = new HashMap<>();
	/**
	 * Poll interval in minutes from the pollintervalinmin property, 5 when that is not numeric;
	 * getStampDurationInMins falls back to it when no per-component interval is set.
	 */
	private long monitorPollInterval;
	private String monitorDisplayName;
	private long resourceID = -1;
	/**
	 * Stays at the constructor argument unless OAuth mode is on, where setMonitorProps replaces it
	 * with the providerId entry of props.
	 */
	private long providerID = -1;
	private String subscriptionID = null;
	private String resourceGroupName = null;
	private Properties props = null;
	private Properties accessToken = null;
	private boolean isOAuthMode = false;
	/**
	 * Set supplied by the caller; this class only adds localized failure messages to it, so the
	 * caller reads them after fetchRunStatistics returns.
	 */
	private Set<String> errorMessages = null;

	public AzureDataFactoryDataCollector(Properties props, Properties accessToken, boolean isOAuthMode, long providerID, Set<String> errorMessages) {
		this.providerID = providerID;
		this.props = props;
		this.isOAuthMode = isOAuthMode;
		this.accessToken = accessToken;
		this.errorMessages = errorMessages;
		// Runs last so that props and isOAuthMode are already assigned when it reads them.
		setMonitorProps();
	}

	/**
	 * Fetches statistics of the Azure Data Factory - Run statistics
	 *
	 * @return String
	 */
	public String fetchRunStatistics() {
		StringBuilder toReturn = new StringBuilder();
		try {
			// The same apiProps object serves both component calls, so the retry flag is set once
			// here.
			Properties apiProps = AzureResourcesUtil.toGetAPIErrorResponse(isOAuthMode, accessToken, true, true);
			apiProps.put("urlRetry", AzureResourcesUtil.checkIfRetryEnabled(props));

			// Pipeline output comes before trigger output; either part is an empty string when its
			// component is disabled or fails, so the result may hold both tables, one or none.
			toReturn.append(getRunStatisticsAPIResponse(apiProps, "PipelineRuns"));
			toReturn.append(getRunStatisticsAPIResponse(apiProps, "TriggerRuns"));
		} catch (Exception e) {
			AMLog.debug("Microsoft Azure::AzureDataFactory::ResID::" + this.resourceID + "::fetchRunStatistics()::MonitorName::" + this.monitorDisplayName + "::Exception occurred while fetching run statistics for data factory::Message=" + e.getMessage());
			e.printStackTrace();
		}
		return toReturn.toString();
	}

	/**
	 * Fetches run statistics of the Azure Data Factory
	 * @param apiProps
	 * @param dcComponent
	 * @return String
	 */
	public String getRunStatisticsAPIResponse(Properties apiProps, String dcComponent) {
		StringBuilder toReturn = new StringBuilder();
		try {
			boolean isDCComponentEnabled = CloudUtility.isDcComponentEnabled(this.props, dcComponent, (int) this.resourceID, "AzureDataFactory");
			// A disabled component returns an empty string and records no error message.
			if (!isDCComponentEnabled) {
				return toReturn.toString();
			}

			long dccPollInterval = DifferentialPollingUtil.getPollingIntervalForId(String.valueOf(this.resourceID), dcComponent);
			// For example, a per-component interval of 0 with a monitor poll interval of 5 gives a
			// 5-minute window, and 2000 gives 1440.
			long timeStampDurationInMins = getStampDurationInMins(dccPollInterval);
			JSONObject requestBody = getRequestBody(timeStampDurationInMins, dcComponent);
			// The same resource path is reused by getCompleteResponse for follow-up requests, so
			// it must not carry extra query parameters beyond the api-version.
			String urlPath = this.azureResourceID + ("PipelineRuns".equalsIgnoreCase(dcComponent) ? "/queryPipelineRuns?api-version=2018-06-01" : "/queryTriggerRuns?api-version=2018-06-01");
			String response = CloudUtility.getResponse(this.azureManagementAPIHost, "P", urlPath, this.isOAuthMode, this.providerID, this.proxyChecks, requestBody, false, apiProps, true);
			if (StringUtils.isNotBlank(response)) {
				String limitKey = "PipelineRuns".equalsIgnoreCase(dcComponent) ? "am.azure.df.pipeline.runs.limit" : "am.azure.df.trigger.runs.limit";
				Integer recordLimit = AMSecurityUtil.parseInt(DBUtil.getServerConfigValue(limitKey), false);
				// Missing, unparsable or out-of-range limits fall back to 200; for example 30
				// becomes 200, 300 stays 300 and 600 becomes 200.
				recordLimit = (recordLimit == null || recordLimit < 50 || recordLimit > 500) ? 200 : recordLimit;
				JSONObject jsonObject = new JSONObject(response);
				// Receives the same body and limit as the first request, so the whole result is
				// gathered under one time window and one cap.
				JSONArray resultArray = AzureResourcesUtil.getCompleteResponse(jsonObject, apiProps, this.azureManagementAPIHost, this.isOAuthMode, this.providerID, this.proxyChecks, this.resourceID, urlPath, recordLimit, -1, requestBody);
				toReturn.append("PipelineRuns".equalsIgnoreCase(dcComponent) ? parsePipelineRunStatisticsResponse(resultArray, recordLimit) : parseTriggerRunStatisticsResponse(resultArray, recordLimit));
			} else {
				// A blank response with no error keys in apiProps adds nothing to the output and
				// records no message.
				if (StringUtils.isNotBlank(apiProps.getProperty("error")) || StringUtils.isNotBlank(apiProps.getProperty("errorResponse"))) {
					String errorMsg = AzureResourcesUtil.setAPIErrorMessage(apiProps, this.resourceID, this.resourceName, this.resourceGroupName, this.subscriptionID, this.azureResourceID, "AzureDataFactory");
					errorMessages.add(FormatUtil.getString("am.azure.df.run.statistics.failed", new String[]{errorMsg}));
					AMLog.debug("Azure::AzureDataFactory::ResID::" + this.resourceID + "::getRunStatisticsAPIResponse()::" + "Error occurred while getting run statistics for data factory::Error::" + errorMsg);
				}
			}
		} catch (Exception e) {
			AMLog.debug("Microsoft Azure::AzureDataFactory::ResID::" + this.resourceID + "::getRunStatisticsAPIResponse()::MonitorName::" + this.monitorDisplayName + "::Exception occurred while getting run statistics for data factory::Message=" + e.getMessage());
			e.printStackTrace();
		}
		return toReturn.toString();
	}

	/**
	 * Parses the pipeline run statistics response of the Azure Data Factory
	 *
	 * @param pipelineRuns - JSONArray containing pipeline run data
	 * @return String - Parsed pipeline run statistics
	 */
	private String parsePipelineRunStatisticsResponse(JSONArray pipelineRuns, int recordLimit) {
		StringBuilder parsedOutput = new StringBuilder();
		// Eight columns; every data row below also ends with a trailing pipe so rows line up with
		// this header.
		parsedOutput.append("<--table PipelineRuns starts-->\n").append("PipelineRunID|PipelineName|PipelineRunStatus|PipelineRunStartTime|PipelineRunEndTime|PipelineRunDuration|PipelineTriggeredByID|PipelineTriggeredByName|\n");

		int totalPipeLineRuns = 0;
		int succeededPipeLineRuns = 0;
		try {
			// A null or empty input returns an empty string, with no table markers and no
			// success-rate line.
			if (pipelineRuns == null) {
				AMLog.info("Microsoft Azure::AzureDataFactory::ResID::" + this.resourceID + "::parsePipelineRunStatisticsResponse()::Pipeline runs array is null");
				return "";
			}
			try {
				// JsonPath projects each run onto just these keys, giving one map per run; keys
				// absent in a run read back as null below.
				String query = "$.[*].['runId', 'pipelineName', 'status', 'runStart', 'runEnd', 'durationInMs', 'invokedBy']";
				List<Map<String, Object>> pipelineRunsList = JsonPath.read(pipelineRuns.toString(), query);
				if (pipelineRunsList == null || pipelineRunsList.isEmpty()) {
					AMLog.info("Microsoft Azure::AzureDataFactory::ResID::" + this.resourceID + "::parsePipelineRunStatisticsResponse()::No pipeline runs data found to parse");
					return "";
				}
				totalPipeLineRuns = pipelineRunsList.size();
				// Only the first recordLimit entries in response order are kept, and the total is
				// recounted, so 350 runs with a limit of 200 leave 200 rows and a denominator of
				// 200.
				pipelineRunsList = (totalPipeLineRuns > recordLimit) ? pipelineRunsList.subList(0, recordLimit) : pipelineRunsList;
				totalPipeLineRuns = pipelineRunsList.size();
				for (Map<String, Object> obj : pipelineRunsList) {
					try {
						// Null or empty values become "N.D", which the later steps test for
						// instead of null.
						String runId = (obj.get("runId") != null && StringUtils.isNotEmpty(obj.get("runId").toString())) ? obj.get("runId").toString() : "N.D";
						String pipelineName = (obj.get("pipelineName") != null && StringUtils.isNotEmpty(obj.get("pipelineName").toString())) ? obj.get("pipelineName").toString() : "N.D";
						String status = (obj.get("status") != null && StringUtils.isNotEmpty(obj.get("status").toString())) ? obj.get("status").toString() : "N.D";
						// Success is counted before the runId check and before any parsing that
						// can throw, so a run that is skipped or dropped can still count as
						// succeeded.
						if ("Succeeded".equalsIgnoreCase(status)) {
							succeededPipeLineRuns++;
						}

						String runStart = (obj.get("runStart") != null && StringUtils.isNotEmpty(obj.get("runStart").toString())) ? obj.get("runStart").toString() : "N.D";
						String runEnd = (obj.get("runEnd") != null && StringUtils.isNotEmpty(obj.get("runEnd").toString())) ? obj.get("runEnd").toString() : "N.D";
						// Azure sends Zulu timestamps; they are converted to local Date and
						// written in Date.toString form.
						Date startDate = !"N.D".equalsIgnoreCase(runStart) ? CloudUtility.convertZuluToLocalDate(runStart) : null;
						runStart = (startDate != null) ? startDate.toString() : "N.D";
						Date endDate = !"N.D".equalsIgnoreCase(runEnd) ? CloudUtility.convertZuluToLocalDate(runEnd) : null;
						runEnd = (endDate != null) ? endDate.toString() : "N.D";

						String durationInMs = (obj.get("durationInMs") != null && StringUtils.isNotEmpty(obj.get("durationInMs").toString())) ? obj.get("durationInMs").toString() : "N.D";
						// Integer division drops the fraction, so 65432 ms becomes 65; a
						// non-numeric value throws, and the per-row catch drops the row.
						String durationInSeconds = !durationInMs.equalsIgnoreCase("N.D") ? String.valueOf(Long.parseLong(durationInMs) / 1000) : "N.D";

						// JsonPath hands nested objects back as maps, so invokedBy is wrapped in a
						// JSONObject to read its id and name with "N.D" defaults.
						JSONObject invokedByObj = (obj.get("invokedBy") != null && StringUtils.isNotEmpty(obj.get("invokedBy").toString())) ? new JSONObject((Map<?, ?>) obj.get("invokedBy")) : null;
						String invokeByName = "N.D";
						String invokeById = "N.D";
						if (invokedByObj != null) {
							invokeById = invokedByObj.optString("id", "N.D");
							invokeByName = invokedByObj.optString("name", "N.D");
						}

						// Runs without an id are left out of the table, though they stay in the
						// success-rate denominator.
						if (!"N.D".equalsIgnoreCase(runId)) {
							parsedOutput.append(runId).append("|")
									.append(pipelineName).append("|")
									.append(status).append("|")
									.append(runStart).append("|")
									.append(runEnd).append("|")
									.append(durationInSeconds).append("|")
									.append(invokeById).append("|")
									.append(invokeByName).append("|")
									.append("\n");
						}

					} catch (Exception e) {
						AMLog.debug("Microsoft Azure::AzureDataFactory::ResID::" + this.resourceID + "::parsePipelineRunStatisticsResponse()::Error processing pipeline run" + "::Message=" + e.getMessage());
						e.printStackTrace();
					}
				}
			} catch (Exception e) {
				AMLog.debug("Microsoft Azure::AzureDataFactory::ResID::" + this.resourceID + "::parsePipelineRunStatisticsResponse()::Error processing pipeline list" + "::Message=" + e.getMessage());
				e.printStackTrace();
			}
		} catch (Exception e) {
			AMLog.debug("Microsoft Azure::AzureDataFactory::ResID::" + this.resourceID + "::parsePipelineRunStatisticsResponse()::MonitorName::" + this.monitorDisplayName + "::Error parsing pipeline statistics" + "::Message=" + e.getMessage());
			e.printStackTrace();
		}
		// The end marker and rate are appended even when an exception cut the loop short; the rate
		// divides succeeded runs by kept runs.
		parsedOutput.append("<--table PipelineRuns ends-->\n");
		double pipelineSuccessRate = MathUtil.calculatePercentage(succeededPipeLineRuns, totalPipeLineRuns);
		parsedOutput.append("PipelineSuccessRate").append("=").append(pipelineSuccessRate).append("\n");

		return parsedOutput.toString();
	}

	/**
	 * Parses the trigger run statistics response of the Azure Data Factory
	 *
	 * @param triggerRuns - JSONArray containing trigger run data
	 * @return String - Parsed trigger run statistics
	 */
	private String parseTriggerRunStatisticsResponse(JSONArray triggerRuns, int recordLimit) {
		StringBuilder parsedOutput = new StringBuilder();
		// Eight columns; the last two hold the delay in seconds and the number of pipelines the
		// trigger started.
		parsedOutput.append("<--table TriggerRuns starts-->\n").append("TriggerRunID|TriggerName|TriggerType|TriggerRunStatus|TriggerRunScheduleTime|TriggerRunTriggeredTime|TriggerRunDelay|TriggerRunPipelines|\n");
		int totalTriggerRuns = 0;
		int succeededTriggerRuns = 0;
		try {
			if (triggerRuns == null) {
				AMLog.info("Microsoft Azure::AzureDataFactory::ResID::" + this.resourceID + "::parseTriggerRunStatisticsResponse()::Trigger runs array is null");
				return "";
			}

			try {
				// properties and triggeredPipelines are kept whole as maps so their inner fields
				// can be read below.
				String query = "$.[*].['triggerRunId', 'triggerName', 'triggerType', 'status', 'properties', 'triggeredPipelines']";
				List<Map<String, Object>> triggerRunsList = JsonPath.read(triggerRuns.toString(), query);
				if (triggerRunsList == null || triggerRunsList.isEmpty()) {
					AMLog.info("Microsoft Azure::AzureDataFactory::ResID::" + this.resourceID + "::parseTriggerRunStatisticsResponse()::No trigger runs data found");
					return "";
				}
				totalTriggerRuns = triggerRunsList.size();
				triggerRunsList = (totalTriggerRuns > recordLimit) ? triggerRunsList.subList(0, recordLimit) : triggerRunsList;
				totalTriggerRuns = triggerRunsList.size();
				for (Map<String, Object> obj : triggerRunsList) {
					try {
						String triggerRunId = (obj.get("triggerRunId") != null && StringUtils.isNotEmpty(obj.get("triggerRunId").toString())) ? obj.get("triggerRunId").toString() : "N.D";
						String triggerName = (obj.get("triggerName") != null && StringUtils.isNotEmpty(obj.get("triggerName").toString())) ? obj.get("triggerName").toString() : "N.D";
						String triggerType = (obj.get("triggerType") != null && StringUtils.isNotEmpty(obj.get("triggerType").toString())) ? obj.get("triggerType").toString() : "N.D";
						String status = (obj.get("status") != null && StringUtils.isNotEmpty(obj.get("status").toString())) ? obj.get("status").toString() : "N.D";
						if ("Succeeded".equalsIgnoreCase(status)) {
							succeededTriggerRuns++;
						}

						Map<String, Object> properties = (obj.get("properties") != null && StringUtils.isNotEmpty(obj.get("properties").toString())) ? (Map<String, Object>) obj.get("properties") : null;
						String scheduleTime = "N.D";
						String triggeredTime = "N.D";
						long runDelayInSec = 0;
						if (properties != null) {
							// Times arrive as MM/dd/yyyy HH:mm:ss and are rewritten into the Zulu
							// ISO form that the delay calculation and the local-date conversion
							// both expect.
							scheduleTime = properties.getOrDefault("ScheduleTime", "N.D").toString();
							scheduleTime = !"N.D".equalsIgnoreCase(scheduleTime) ? CloudUtility.convertTimeFormat(scheduleTime, "MM/dd/yyyy HH:mm:ss", "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'") : "N.D";

							triggeredTime = properties.getOrDefault("TriggerTime", "N.D").toString();
							triggeredTime = !"N.D".equalsIgnoreCase(triggeredTime) ? CloudUtility.convertTimeFormat(triggeredTime, "MM/dd/yyyy HH:mm:ss", "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'") : "N.D";
							// The delay is computed only when both times are present; otherwise it
							// stays 0, so 0 can mean either no delay or missing times.
							if (!"N.D".equalsIgnoreCase(scheduleTime) && !"N.D".equalsIgnoreCase(triggeredTime)) {
								runDelayInSec = CloudUtility.calculateDifferenceInSecondsForZuluDate(triggeredTime, scheduleTime);
							}

							// Conversion to local Date strings happens after the delay because the
							// delay helper needs the Zulu strings.
							Date scheduleDate = !"N.D".equalsIgnoreCase(scheduleTime) ? CloudUtility.convertZuluToLocalDate(scheduleTime) : null;
							scheduleTime = (scheduleDate != null) ? scheduleDate.toString() : "N.D";
							Date triggeredDate = !"N.D".equalsIgnoreCase(triggeredTime) ? CloudUtility.convertZuluToLocalDate(triggeredTime) : null;
							triggeredTime = (triggeredDate != null) ? triggeredDate.toString() : "N.D";
						}

						Map<String, Object> triggeredPipelines = (obj.get("triggeredPipelines") != null && StringUtils.isNotEmpty(obj.get("triggeredPipelines").toString())) ? (Map<String, Object>) obj.get("triggeredPipelines") : null;
						// Counts entries in the triggeredPipelines map, 0 when it is absent or
						// empty.
						int pipelinesTriggeredCount = triggeredPipelines != null ? triggeredPipelines.size() : 0;
						// Rows without a trigger run id are skipped, but they remain in the
						// success-rate total.
						if (!"N.D".equalsIgnoreCase(triggerRunId)) {
							parsedOutput.append(triggerRunId).append("|")
									.append(triggerName).append("|")
									.append(triggerType).append("|")
									.append(status).append("|")
									.append(scheduleTime).append("|")
									.append(triggeredTime).append("|")
									.append(runDelayInSec).append("|")
									.append(pipelinesTriggeredCount).append("|")
									.append("\n");
						}
					} catch (Exception e) {
						AMLog.debug("Microsoft Azure::AzureDataFactory::ResID::" + this.resourceID + "::parseTriggerRunStatisticsResponse()::Error processing trigger run" + "::Message=" + e.getMessage());
						e.printStackTrace();
					}
				}
			} catch (Exception e) {
				AMLog.debug("Microsoft Azure::AzureDataFactory::ResID::" + this.resourceID + "::parseTriggerRunStatisticsResponse()::Error processing trigger list" + "::Message=" + e.getMessage());
				e.printStackTrace();
			}
		} catch (Exception e) {
			AMLog.debug("Microsoft Azure::AzureDataFactory::ResID::" + this.resourceID + "::parseTriggerRunStatisticsResponse()::MonitorName::" + this.monitorDisplayName + "::Error parsing trigger statistics::Message=" + e.getMessage());
			e.printStackTrace();
		}
		parsedOutput.append("<--table TriggerRuns ends-->\n");
		// Success rate is succeeded trigger runs over kept trigger runs, computed even if the loop
		// ended early.
		double triggerSuccessRate = MathUtil.calculatePercentage(succeededTriggerRuns, totalTriggerRuns);
		parsedOutput.append("TriggerSuccessRate").append("=").append(triggerSuccessRate).append("\n");
		return parsedOutput.toString();
	}

	/**
	 * Creates the request body for Azure Data Factory API calls
	 *
	 * @return JSONObject - Request body for the API call
	 */
	private JSONObject getRequestBody(long timeStampDurationInMins, String dcComponent) {
		JSONObject requestBody = new JSONObject();
		try {
			// The window ends now and starts timeStampDurationInMins earlier; with 60 minutes at
			// 10:00Z, runs updated between 09:00Z and 10:00Z are requested.
			Instant currentTimeInstant = Instant.now();
			String currentTime = currentTimeInstant.toString();
			Instant pastTime = currentTimeInstant.minus(Duration.ofMinutes(timeStampDurationInMins));
			try {
				requestBody.put("lastUpdatedAfter", pastTime);
				requestBody.put("lastUpdatedBefore", currentTime);
				List<JSONObject> orderByList = new ArrayList<>();
				JSONObject orderByObj = new JSONObject();
				// Pipeline runs sort by RunStart and trigger runs by TriggerRunTimestamp, both
				// descending.
				orderByObj.put("orderBy", "PipelineRuns".equalsIgnoreCase(dcComponent) ? "RunStart" : "TriggerRunTimestamp");
				orderByObj.put("order", "DESC");
				orderByList.add(orderByObj);
				requestBody.put("orderBy", orderByList);
				// An empty filter list asks for all runs within the window.
				requestBody.put("filters", new ArrayList<>());
			} catch (Exception e) {
				AMLog.debug("Microsoft Azure::AzureDataFactory::ResID::" + this.resourceID + "::getRequestBody()::Error constructing JSON body" + "::Message=" + e.getMessage());
				e.printStackTrace();
				// On failure the body is reset to an empty object so that no partly built body is
				// sent.
				requestBody = new JSONObject();
			}
		} catch (Exception e) {
			AMLog.debug("Microsoft Azure::AzureDataFactory::ResID::" + this.resourceID + "::getRequestBody()::MonitorName::" + this.monitorDisplayName + "::Exception occurred while creating request body" + "::Message=" + e.getMessage());
			e.printStackTrace();
		}
		return requestBody;
	}

	/**
	 * Calculates the query time window in minutes from the DCC poll interval
	 *
	 * @return long timeStampDurationInMins
	 */
	private long getStampDurationInMins(long dccPollInterval) {
		long timeStampDurationInMins = dccPollInterval;
		try {
			// Zero means no per-component interval, so the monitor poll interval is used when it
			// lies in 1..1440, else one day; for example 0 with 5 gives 5, 30 stays 30, and 2880
			// or -1 gives 1440.
			if (dccPollInterval == 0) {
				timeStampDurationInMins = (monitorPollInterval > 0 && monitorPollInterval <= 24 * 60) ? monitorPollInterval : 24 * 60;
			} else if (dccPollInterval < 0 || dccPollInterval > 24 * 60) {
				timeStampDurationInMins = 24 * 60;
			}
		} catch (Exception e) {
			AMLog.debug("Microsoft Azure::AzureDataFactory::ResID::" + this.resourceID + "::getStampDurationInMins()::MonitorName::" + this.monitorDisplayName + "::Exception occurred while calculating timestamp duration in minutes from DCC configuration" + "::Message=" + e.getMessage());
			e.printStackTrace();
			timeStampDurationInMins = 24 * 60; // Default to 1 day
		}
		return timeStampDurationInMins;
	}

	/**
	 * Sets data factory information from properties
	 */
	private void setMonitorProps() {
		try {
			// Set first so that log lines from later failures carry the resource id.
			this.resourceID = AzureResourcesUtil.parseResourceID(this.props);
			this.subscriptionID = this.props.getProperty("SubscriptionID");
			this.monitorDisplayName = this.props.getProperty("displayname");
			String azureAccountType = AzureResourcesUtil.getAzureAccountType(this.props);
			this.azureResourceID = this.props.getProperty("AzureDataFactoryID");
			// Resource and group names are parsed from the Azure resource path, so the path must
			// be read first.
			Properties resourceProps = AzureResourcesUtil.getResourceNameAndResourceGroupNameFromAzureResourceID(this.azureResourceID);
			this.resourceGroupName = resourceProps.getProperty("ResourceGroupName");
			this.resourceName = resourceProps.getProperty("ResourceName");
			// StringUtils.isNumeric rejects a minus sign and blank text, so "-5" or "" gives 5; a
			// number too large for a long throws, and the remaining fields stay unset.
			this.monitorPollInterval = (StringUtils.isNumeric(this.props.getProperty("pollintervalinmin"))) ? Long.parseLong(this.props.getProperty("pollintervalinmin")) : 5;
			this.azureManagementAPIHost = AzureResourcesUtil.getAzureManagementAPIHost(azureAccountType);
			// The proxy check is looked up for the public management host but stored under the
			// account-specific host, which is the key requests use.
			this.proxyChecks.put(this.azureManagementAPIHost, ProxyUtil.proxyCheck("management.azure.com"));
			if (this.isOAuthMode) {
				// The cast fails if providerId is not stored as a Long; the catch below then
				// leaves providerID at the constructor value.
				this.providerID = (Long) this.props.get("providerId");
			}
		} catch (Exception e) {
			// Any failure stops the remaining assignments, leaving earlier fields set and later
			// ones at their defaults.
			AMLog.debug("Microsoft Azure::AzureDataFactory::ResID::" + this.resourceID + "::setMonitorProps()::Monitorname=" + this.monitorDisplayName + "::Exception occurred while setting data factory information from props" + "::Message=" + e.getMessage());
			e.printStackTrace();
		}
	}
}
