/*
 * Pushes one server's bulk-action status to the admin server. It builds a JSON body from the
 * action id and the status fields, then POSTs it to the admin server URL from server config plus
 * /bulkactions/status. It returns the response code and body. Each call opens its own connection
 * and disconnects it when done, also when writing or reading throws.
 */
package com.me.apm.bulkactions.core;

import com.adventnet.appmanager.util.DBUtil;
import com.adventnet.appmanager.util.EnterpriseUtil;
import com.calvodex.eum.url.httpclient.HTTPResponse;
import com.me.apm.bulkactions.model.BulkActionStatus;
import org.json.JSONObject;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class BulkActionUtil {

    /**
     * Path of the status push under the admin server's URL
     */
    private static final String STATUS_PUSH_PATH = "/bulkactions/status";

    /**
     * Applies separately to connecting and to each read, so a server that never answers fails the
     * call after 10 s instead of blocking.
     */
    private static final int TIMEOUT_MILLIS = 10000;

    /**
     * POSTs the status of the action as JSON to the admin server whose URL server config gives.
     *
     * @return the response code and body of the admin server
     */
    public static HTTPResponse performStatusPushApiCall(BulkActionStatus status, BulkActionContext context) throws Exception {
        JSONObject json = new JSONObject();
        json.put("actionId", context.getActionId());
        json.put("serverId", status.getServerId());
        // Sent as the enum name, for example IN_PROGRESS.
        json.put("state", status.getOverallState().name());
        json.put("startTime", status.getStartTime());
        json.put("endTime", status.getEndTime());
        json.put("duration", status.getDuration());
        json.put("lastUpdatedTime", status.getLastUpdatedTime());
        json.put("timeoutCount", status.getTimeoutCount());
        json.put("message", status.getMessage());
        json.put("successCount", status.getSuccessCount());
        json.put("failedCount", status.getFailedCount());
        json.put("inProgressCount", status.getInProgressCount());
        // org.json turns the list into a JSON array, for example [12,15].
        json.put("failedIds", status.getFailedIds());

        URL url = new URL(DBUtil.getServerConfigValue(EnterpriseUtil.ADMIN_SERVER_URL_KEY) + STATUS_PUSH_PATH);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            connection.setDoOutput(true);
            // Closing the output stream completes the request body before the response code is
            // read.
            try (OutputStream out = connection.getOutputStream()) {
                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
            }
            int responseCode = connection.getResponseCode();
            // For codes of 400 and up, getInputStream throws, so the error stream is read instead.
            // For example, 200 reads the input stream and 500 reads the error stream. The error
            // stream can be null, which leaves the body empty.
            InputStream in = responseCode < HttpURLConnection.HTTP_BAD_REQUEST ? connection.getInputStream() : connection.getErrorStream();
            String body = "";
            if (in != null) {
                try (InputStream stream = in) {
                    body = new String(stream.readAllBytes(), StandardCharsets.UTF_8);
                }
            }
            return new HTTPResponse(responseCode, body);
        } finally {
            connection.disconnect();
        }
    }
}
