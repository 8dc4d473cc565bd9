package com.me.apm.microsoftazure.resources.util;

import com.adventnet.appmanager.cloud.utils.CloudUtility;
import com.adventnet.appmanager.logging.AMLog;
import com.adventnet.appmanager.util.DBUtil;

import java.util.Map;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Shared steps of the Azure resource collectors: monitor properties, management host, paging and
 * error messages.
 */
public class AzureResourcesUtil {

    /**
     * Server-config setting that replaces the cloud's management host, e.g. http://127.0.0.1:PORT
     * for the local stand-in.
     */
    public static final String MANAGEMENT_API_HOST_KEY = "am.azure.management.api.host";

    /**
     * The apiProps of one collection: the bearer token (accessToken's access_token) in, and which
     * error details CloudUtility.getResponse records out: "error" when toGetError, "errorResponse"
     * when toGetErrorResponse.
     */
    public static Properties toGetAPIErrorResponse(boolean isOAuthMode, Properties accessToken, boolean toGetError, boolean toGetErrorResponse) {
        Properties apiProps = new Properties();
        apiProps.setProperty("accessToken", accessToken.getProperty("access_token", ""));
        apiProps.put("toGetError", toGetError);
        apiProps.put("toGetErrorResponse", toGetErrorResponse);
        return apiProps;
    }

    /**
     * Whether a call that gets no answer is tried once more: the monitor's urlRetry property.
     */
    public static boolean checkIfRetryEnabled(Properties props) {
        return Boolean.parseBoolean(props.getProperty("urlRetry"));
    }

    /**
     * The "value" items of the first page, then of each further page: the same POST again with the
     * last page's continuationToken in its body. Stops once recordLimit items are held, when a page
     * has no token, when a call fails, or after maxPages pages (-1: no page limit).
     */
    public static JSONArray getCompleteResponse(JSONObject firstResponse, Properties apiProps, String host, boolean isOAuthMode, long providerId, Map<String, Properties> proxyChecks, long resourceId, String urlPath, int recordLimit, int maxPages, JSONObject requestBody) {
        JSONArray items = new JSONArray();
        JSONObject page = firstResponse;
        for (int pages = 1; ; pages++) {
            JSONArray values = page.optJSONArray("value");
            if (values != null) {
                values.forEach(items::put);
            }
            String continuationToken = page.optString("continuationToken", null);
            if (items.length() >= recordLimit || StringUtils.isBlank(continuationToken) || (maxPages != -1 && pages >= maxPages)) {
                return items;
            }
            requestBody.put("continuationToken", continuationToken);
            String response = CloudUtility.getResponse(host, "P", urlPath, isOAuthMode, providerId, proxyChecks, requestBody, false, apiProps, true);
            if (StringUtils.isBlank(response)) {
                AMLog.debug("Microsoft Azure::ResID::" + resourceId + "::getCompleteResponse()::page " + (pages + 1) + " of " + urlPath + " not fetched::" + apiProps.getProperty("error"));
                return items;
            }
            page = new JSONObject(response);
        }
    }

    /**
     * A readable message of the failed call recorded in apiProps, naming the resource: Azure's
     * error message (errorResponse {"error":{"code","message"}}) when there is one, else the
     * recorded error.
     */
    public static String setAPIErrorMessage(Properties apiProps, long resourceID, String resourceName, String resourceGroupName, String subscriptionID, String azureResourceID, String resourceType) {
        String detail = apiProps.getProperty("error", "");
        try {
            JSONObject error = new JSONObject(apiProps.getProperty("errorResponse")).getJSONObject("error");
            detail = error.optString("code") + ": " + error.optString("message");
        } catch (Exception e) {
            AMLog.debug("Microsoft Azure::ResID::" + resourceID + "::setAPIErrorMessage()::no Azure error in the response of " + azureResourceID);
        }
        return resourceType + " " + resourceName + " (resource group " + resourceGroupName + ", subscription " + subscriptionID + "): " + detail;
    }

    /**
     * The monitor's resource id (property resourceid).
     */
    public static long parseResourceID(Properties props) {
        return Long.parseLong(props.getProperty("resourceid"));
    }

    /**
     * The Azure cloud of the monitor (property AzureAccountType): AzureCloud, AzureChinaCloud or
     * AzureUSGovernment; AzureCloud when not set.
     */
    public static String getAzureAccountType(Properties props) {
        return props.getProperty("AzureAccountType", "AzureCloud");
    }

    /**
     * ResourceGroupName and ResourceName of an id such as
     * /subscriptions/{id}/resourceGroups/{group}/providers/{namespace}/{type}/{name}.
     */
    public static Properties getResourceNameAndResourceGroupNameFromAzureResourceID(String azureResourceID) {
        Properties resourceProps = new Properties();
        String[] parts = StringUtils.strip(azureResourceID, "/").split("/");
        for (int i = 0; i < parts.length - 1; i++) {
            if ("resourceGroups".equalsIgnoreCase(parts[i])) {
                resourceProps.setProperty("ResourceGroupName", parts[i + 1]);
            }
        }
        resourceProps.setProperty("ResourceName", parts[parts.length - 1]);
        return resourceProps;
    }

    /**
     * The management host of the Azure cloud, unless the server-config setting
     * am.azure.management.api.host names another.
     */
    public static String getAzureManagementAPIHost(String accountType) {
        String configuredHost = DBUtil.getServerConfigValue(MANAGEMENT_API_HOST_KEY);
        if (StringUtils.isNotBlank(configuredHost)) {
            return configuredHost;
        }
        if ("AzureChinaCloud".equalsIgnoreCase(accountType)) {
            return "management.chinacloudapi.cn";
        }
        return "AzureUSGovernment".equalsIgnoreCase(accountType) ? "management.usgovcloudapi.net" : "management.azure.com";
    }
}
