/*
 * Tells PostgreSQL apart from other databases by the prefix of the cached JDBC url, and treats a
 * url that cannot be read as not PostgreSQL.
 */
package com.adventnet.appmanager.db;

import com.adventnet.appmanager.logging.AMLog;

public class DBQueryUtil {

    /**
     * True when the product database is PostgreSQL.
     */
    public static boolean isPgsql() {
        try {
            return AMConnectionPool.getURL().startsWith("jdbc:postgresql:");
        } catch (Exception e) {
            AMLog.debug("DBQueryUtil :: isPgsql :: unable to read the database url :: " + e.getMessage());
            return false;
        }
    }
}
