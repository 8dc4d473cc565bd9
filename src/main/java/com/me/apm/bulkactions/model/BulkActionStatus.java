package com.me.apm.bulkactions.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Status of a bulk action on one server (a probe), as pushed to the admin server.
 */
public class BulkActionStatus {

    private BulkActionState overallState;
    private String serverId;
    private final long startTime;
    private long endTime;
    private long duration;
    private volatile long lastUpdatedTime;
    private int timeoutCount;
    private String message;
    private int successCount;
    private int failedCount;
    private int inProgressCount;
    private List<Long> failedIds = new ArrayList<>();

    /**
     * @param overallState state of the action on this server
     * @param startTime    when the action started there; it also counts as the last update
     */
    public BulkActionStatus(BulkActionState overallState, long startTime) {
        this.overallState = overallState;
        this.startTime = startTime;
        this.lastUpdatedTime = startTime;
    }

    /**
     * @return true when the status was last updated more than timeoutMillis ago
     */
    public boolean hasTimedOut(long timeoutMillis) {
        return System.currentTimeMillis() - lastUpdatedTime > timeoutMillis;
    }

    public void updateLastUpdated() {
        lastUpdatedTime = System.currentTimeMillis();
    }

    public void incrementTimeoutCount() {
        timeoutCount++;
    }

    /**
     * @return true once the timeout count has reached maxTimeouts
     */
    public boolean hasExceededMaxTimeouts(int maxTimeouts) {
        return timeoutCount >= maxTimeouts;
    }

    public BulkActionState getOverallState() {
        return overallState;
    }

    public void setOverallState(BulkActionState overallState) {
        this.overallState = overallState;
    }

    public String getServerId() {
        return serverId;
    }

    public void setServerId(String serverId) {
        this.serverId = serverId;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public long getLastUpdatedTime() {
        return lastUpdatedTime;
    }

    public int getTimeoutCount() {
        return timeoutCount;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public int getSuccessCount() {
        return successCount;
    }

    public void setSuccessCount(int successCount) {
        this.successCount = successCount;
    }

    public int getFailedCount() {
        return failedCount;
    }

    public void setFailedCount(int failedCount) {
        this.failedCount = failedCount;
    }

    public int getInProgressCount() {
        return inProgressCount;
    }

    public void setInProgressCount(int inProgressCount) {
        this.inProgressCount = inProgressCount;
    }

    public List<Long> getFailedIds() {
        return failedIds;
    }

    public void setFailedIds(List<Long> failedIds) {
        this.failedIds = failedIds;
    }
}
