package com.adventnet.appmanager.util;

import com.adventnet.appmanager.logging.AMLog;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Where this server stands among the admin server and its managed servers.
 */
public class EnterpriseUtil {

    /**
     * Server config row holding the admin server's base URL, e.g. http://host:port
     */
    public static final String ADMIN_SERVER_URL_KEY = "am.adminserver.url";

    /**
     * Server config row holding this managed server's index
     */
    private static final String MANAGED_SERVER_INDEX_KEY = "am.managedserver.index";

    /**
     * Each managed server allocates resource ids from its own block of this size: server n owns
     * the ids from n * RESOURCE_ID_RANGE up to the next block.
     */
    private static final int RESOURCE_ID_RANGE = 10000000;

    private static final int CONNECT_TIMEOUT_MILLIS = 5000;

    /**
     * @return the index of this server, as server config gives it
     */
    public static int getManagedServerIndex() {
        return Integer.parseInt(DBUtil.getServerConfigValue(MANAGED_SERVER_INDEX_KEY));
    }

    /**
     * @return the index of the managed server that allocated the resource id
     */
    public static int getManagedServerIndex(int resourceId) {
        return resourceId / RESOURCE_ID_RANGE;
    }

    /**
     * @return true when the admin server answers 200 at its URL
     */
    public static boolean isAdminServerRunning() {
        String adminServerUrl = DBUtil.getServerConfigValue(ADMIN_SERVER_URL_KEY);
        if (adminServerUrl == null) {
            AMLog.debug("EnterpriseUtil :: no admin server URL in server config");
            return false;
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(adminServerUrl).openConnection();
            connection.setConnectTimeout(CONNECT_TIMEOUT_MILLIS);
            connection.setReadTimeout(CONNECT_TIMEOUT_MILLIS);
            return connection.getResponseCode() == HttpURLConnection.HTTP_OK;
        } catch (Exception e) {
            AMLog.debug("EnterpriseUtil :: admin server at " + adminServerUrl + " does not answer :: " + e.getMessage());
            return false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
