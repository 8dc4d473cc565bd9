package com.adventnet.appmanager.cloud.utils;

import com.adventnet.appmanager.db.AMConnectionPool;
import com.adventnet.appmanager.logging.AMLog;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.time.Instant;
import java.util.Date;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;

import org.json.JSONObject;

/**
 * HTTP calls to cloud management APIs and the date helpers of the cloud collectors.
 */
public class CloudUtility {

    /**
     * Sends a GET ("G") or POST ("P") to host + path and returns the body of a 2xx answer. Any other
     * answer, or no answer, gives "" after the "error" (status line or exception) and "errorResponse"
     * (body of the answer) that apiProps asks for (see AzureResourcesUtil.toGetAPIErrorResponse) are
     * recorded in apiProps. A host without a scheme is reached over https; one that carries its own
     * (http://127.0.0.1:PORT) is used as is. Characters that may not stand in a URL (spaces and the
     * like) are percent-encoded; what is already encoded is left as it is. A call that gets no answer
     * is tried once more when apiProps holds urlRetry = true.
     *
     * @param proxyChecks the proxy to use, keyed by host (ProxyUtil.proxyCheck); direct when none
     * @param jsonBody    the body of a POST, sent as JSON; null for none
     * @param isListCall  true for a GET of a list page; both kinds of call are sent the same way
     * @param sendToken   whether apiProps' accessToken is sent as the bearer token
     */
    public static String getResponse(String host, String method, String path, boolean isOAuthMode, long providerId, Map<String, Properties> proxyChecks, JSONObject jsonBody, boolean isListCall, Properties apiProps, boolean sendToken) {
        apiProps.remove("error");
        apiProps.remove("errorResponse");
        String url = (host.contains("://") ? host : "https://" + host) + encodeURLCharacters(path);
        boolean retry = Boolean.TRUE.equals(apiProps.get("urlRetry"));
        for (int attempt = 1; ; attempt++) {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection(getProxy(proxyChecks.get(host)));
                connection.setConnectTimeout(30000);
                connection.setReadTimeout(60000);
                connection.setRequestMethod("P".equals(method) ? "POST" : "GET");
                connection.setRequestProperty("Accept", "application/json");
                if (sendToken) {
                    connection.setRequestProperty("Authorization", "Bearer " + apiProps.getProperty("accessToken"));
                }
                if (jsonBody != null) {
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/json");
                    try (OutputStream out = connection.getOutputStream()) {
                        out.write(jsonBody.toString().getBytes(StandardCharsets.UTF_8));
                    }
                }
                int code = connection.getResponseCode();
                InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
                String body = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
                if (code >= 200 && code < 300) {
                    return body;
                }
                AMLog.debug("CloudUtility::getResponse()::ProviderID::" + providerId + "::" + method + " " + url + " answered " + code);
                recordError(apiProps, "HTTP " + code + " " + connection.getResponseMessage(), body);
                return "";
            } catch (IOException e) {
                AMLog.debug("CloudUtility::getResponse()::ProviderID::" + providerId + "::" + method + " " + url + " failed::attempt " + attempt + "::" + e);
                if (!retry || attempt > 1) {
                    recordError(apiProps, e.toString(), "");
                    return "";
                }
            }
        }
    }

    private static void recordError(Properties apiProps, String error, String errorResponse) {
        if (Boolean.TRUE.equals(apiProps.get("toGetError"))) {
            apiProps.setProperty("error", error);
        }
        if (Boolean.TRUE.equals(apiProps.get("toGetErrorResponse"))) {
            apiProps.setProperty("errorResponse", errorResponse);
        }
    }

    private static Proxy getProxy(Properties proxyProps) {
        if (proxyProps == null || proxyProps.getProperty("ProxyHost") == null) {
            return Proxy.NO_PROXY;
        }
        return new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyProps.getProperty("ProxyHost"), Integer.parseInt(proxyProps.getProperty("ProxyPort"))));
    }

    /**
     * Percent-encodes (UTF-8) the characters that may not appear in a URL, such as the spaces of
     * "$filter=status eq 'Failed'". Legal characters, '%' among them, are kept.
     */
    private static String encodeURLCharacters(String path) {
        StringBuilder encoded = new StringBuilder();
        for (byte b : path.getBytes(StandardCharsets.UTF_8)) {
            int c = b & 0xff;
            if (c <= 0x20 || c >= 0x7f || "\"<>\\^`{|}".indexOf(c) >= 0) {
                encoded.append('%').append(String.format("%02X", c));
            } else {
                encoded.append((char) c);
            }
        }
        return encoded.toString();
    }

    /**
     * Whether the data-collection component is configured for the resource (AM_DCCOMPONENT_CONFIG).
     */
    public static boolean isDcComponentEnabled(Properties props, String component, long resourceId, String monitorType) {
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = AMConnectionPool.getPreparedStatement("select 1 from AM_DCCOMPONENT_CONFIG where RESOURCEID=? and COMPONENTNAME=?");
            ps.setLong(1, resourceId);
            ps.setString(2, component);
            rs = AMConnectionPool.executeQuery(ps);
            return rs.next();
        } catch (Exception e) {
            AMLog.debug("CloudUtility::isDcComponentEnabled()::ResID::" + resourceId + "::" + monitorType + "::" + component + "::" + e.getMessage());
            return false;
        } finally {
            AMConnectionPool.closeResultSetandPrepStmt(rs, ps);
        }
    }

    /**
     * The instant of an ISO-8601 time such as 2024-05-01T10:00:00.1234567Z, or null when it cannot
     * be read.
     */
    public static Date convertZuluToLocalDate(String zuluTime) {
        Instant instant = parseInstant(zuluTime);
        return instant != null ? Date.from(instant) : null;
    }

    /**
     * Rewrites a time from one SimpleDateFormat pattern to another, both read in UTC; null when the
     * value does not fit the first pattern.
     */
    public static String convertTimeFormat(String value, String fromPattern, String toPattern) {
        try {
            SimpleDateFormat from = new SimpleDateFormat(fromPattern);
            from.setTimeZone(TimeZone.getTimeZone("UTC"));
            SimpleDateFormat to = new SimpleDateFormat(toPattern);
            to.setTimeZone(TimeZone.getTimeZone("UTC"));
            return to.format(from.parse(value));
        } catch (Exception e) {
            AMLog.debug("CloudUtility::convertTimeFormat()::" + value + "::" + e.getMessage());
            return null;
        }
    }

    /**
     * Seconds between the two ISO-8601 times, whichever comes first; 0 when either is missing or
     * cannot be read.
     */
    public static long calculateDifferenceInSecondsForZuluDate(String firstTime, String secondTime) {
        Instant first = parseInstant(firstTime);
        Instant second = parseInstant(secondTime);
        return (first == null || second == null) ? 0 : Math.abs(Duration.between(first, second).getSeconds());
    }

    private static Instant parseInstant(String time) {
        try {
            return Instant.parse(time);
        } catch (Exception e) {
            return null;
        }
    }
}
