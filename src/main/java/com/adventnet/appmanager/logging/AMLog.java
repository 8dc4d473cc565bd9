/*
 * Sends messages to two java.util.logging loggers: debug goes out at FINE and info at INFO. The
 * bulk-action logger is named as a child of "AppManager", so its records also reach that logger's
 * handlers unless parent handlers are turned off.
 */
package com.adventnet.appmanager.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Server log, written through java.util.logging.
 */
public class AMLog {

    private static final Logger LOGGER = Logger.getLogger("AppManager");
    private static final Logger BULK_ACTION_LOGGER = Logger.getLogger("AppManager.BulkAction");

    public static void debug(String message) {
        LOGGER.fine(message);
    }

    public static void debug(String message, Throwable throwable) {
        LOGGER.log(Level.FINE, message, throwable);
    }

    public static void info(String message) {
        LOGGER.info(message);
    }

    public static void logBulkActionDebug(String message) {
        BULK_ACTION_LOGGER.fine(message);
    }
}
