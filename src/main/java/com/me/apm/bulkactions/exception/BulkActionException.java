package com.me.apm.bulkactions.exception;

import com.adventnet.appmanager.logging.AMLog;

/**
 * A bulk action error, with its code and details.
 */
public class BulkActionException extends Exception {

    public BulkActionException(BulkActionErrorCode.ErrorDetails errorDetails, Throwable cause) {
        super(errorDetails.getErrorCode() + " " + errorDetails.getInfo(), cause);
    }

    /**
     * Writes the error, its details and its cause to the server log.
     */
    public void logException() {
        AMLog.debug("BulkActionException :: " + getMessage(), getCause());
    }
}
