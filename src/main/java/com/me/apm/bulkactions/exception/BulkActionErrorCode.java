package com.me.apm.bulkactions.exception;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Errors of bulk actions.
 */
public enum BulkActionErrorCode {
    STATUS_UPDATE_FAILED;

    /**
     * Starts the details of one occurrence of this error. The details live in the returned
     * holder, never on the shared constant.
     */
    public ErrorDetails setInfo(String key, Object value) {
        return new ErrorDetails(this).setInfo(key, value);
    }

    /**
     * An error code with the details of one occurrence.
     */
    public static class ErrorDetails {

        private final BulkActionErrorCode errorCode;
        private final Map<String, Object> info = new LinkedHashMap<>();

        private ErrorDetails(BulkActionErrorCode errorCode) {
            this.errorCode = errorCode;
        }

        public ErrorDetails setInfo(String key, Object value) {
            info.put(key, value);
            return this;
        }

        public BulkActionErrorCode getErrorCode() {
            return errorCode;
        }

        public Map<String, Object> getInfo() {
            return info;
        }
    }
}
