package com.me.apm.bulkactions.model;

/**
 * State of a bulk action, or of one probe's part of it.
 */
public enum BulkActionState {
    IN_PROGRESS,
    SUCCESS,
    FAILED
}
