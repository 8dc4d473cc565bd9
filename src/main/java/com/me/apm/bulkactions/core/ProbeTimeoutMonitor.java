package com.me.apm.bulkactions.core;

import com.adventnet.appmanager.logging.AMLog;
import com.adventnet.appmanager.util.EnterpriseUtil;
import com.me.apm.bulkactions.model.BulkActionState;
import com.me.apm.bulkactions.model.BulkActionStatus;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Probe Timeout Monitor
 * 
 * Dedicated single-threaded monitor that detects probe timeouts
 * and marks timed-out probes and their entities as failed.
 * 
 */
public class ProbeTimeoutMonitor {
    
    // Single instance of the timeout monitor
    private static final ProbeTimeoutMonitor INSTANCE = new ProbeTimeoutMonitor();
    
    // Single-threaded executor for timeout monitoring
    private final ScheduledExecutorService scheduler;
    private volatile boolean isRunning = false;
    private volatile ScheduledFuture<?> monitoringTask;
    private volatile BulkActionContext monitoredContext;
    
    // Private constructor for singleton pattern
    private ProbeTimeoutMonitor() {
        // A single thread means checks never overlap. Making it a daemon thread keeps the monitor
        // from holding the JVM open.
        this.scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "ProbeTimeoutMonitor");
            t.setDaemon(true);
            return t;
        });
    }
    
    /**
     * Gets the singleton instance of the timeout monitor
     * 
     * @return ProbeTimeoutMonitor instance
     */
    public static ProbeTimeoutMonitor getInstance() {
        return INSTANCE;
    }
    
    /**
     * Starts the probe timeout monitoring service
     * 
     * @param context BulkActionContext to monitor for timeouts
     */
    public synchronized void startMonitoring(BulkActionContext context) {
        if (context == null) {
            AMLog.logBulkActionDebug("[TIMEOUT_MONITOR] Cannot start monitoring with null context");
            return;
        }
        
        // Only one context is monitored at a time. A start while running is ignored, even for a
        // different action.
        if (isRunning) {
            AMLog.logBulkActionDebug("[TIMEOUT_MONITOR] Monitoring already running for action: " + context.getActionId());
            return;
        }
        
        // The first check runs 30 s after start, then every 30 s, and each check applies a 60 s
        // timeout.
        isRunning = true;
        monitoredContext = context;
        
        // Schedule monitoring task to run every 30 seconds. A check that throws is logged, so
        // the executor does not drop the later runs.
        monitoringTask = scheduler.scheduleAtFixedRate(
            () -> {
                try {
                    checkProbeTimeouts(context);
                } catch (RuntimeException e) {
                    AMLog.logBulkActionDebug("[TIMEOUT_MONITOR] Timeout check failed for action: " + context.getActionId() + ": " + e);
                }
            },
            30, // Initial delay: 30 seconds
            30, // Period: 30 seconds
            TimeUnit.SECONDS
        );
        
        AMLog.logBulkActionDebug("[TIMEOUT_MONITOR] Started probe timeout monitoring for action: " + context.getActionId());
    }
    
    /**
     * Stops the probe timeout monitoring service
     */
    public synchronized void stopMonitoring() {
        isRunning = false;
        if (monitoringTask != null && !monitoringTask.isCancelled()) {
            monitoringTask.cancel(false);
            monitoringTask = null;
        }
        AMLog.logBulkActionDebug("[TIMEOUT_MONITOR] Stopped probe timeout monitoring");
    }
    
    /**
     * Checks for probe timeouts and handles them accordingly
     * 
     * @param context BulkActionContext to check for timeouts
     */
    private void checkProbeTimeouts(BulkActionContext context) {
        // This runs on the scheduler thread. cancel(false) in stopMonitoring does not interrupt
        // it, and this check returns immediately after.
        if (context == null || context.getCurrentState() != BulkActionState.IN_PROGRESS) {
            // Stop monitoring if action is no longer in progress, unless a newer action took over
            synchronized (this) {
                if (monitoredContext == context) {
                    stopMonitoring();
                }
            }
            return;
        }
        
        Map<String, BulkActionStatus> probeStatusMap = context.getProbeStatusMap();
        
        for (Map.Entry<String, BulkActionStatus> entry : probeStatusMap.entrySet()) {
            String probeId = entry.getKey();
            BulkActionStatus status = entry.getValue();
            
            // Skip probes that are already completed successfully or failed
            if (status.getOverallState() == BulkActionState.SUCCESS || status.getOverallState() == BulkActionState.FAILED) {
                // Probes already in a terminal state are skipped, so their final counts are never
                // overwritten.
                continue;
            }
            
            // Check if probe has timed out (60 seconds)
            if (status.hasTimedOut(60000L)) {
                handleProbeTimeout(context, probeId, status);
            }
        }
    }
    
    /**
     * Handles a timed-out probe by incrementing timeout count and marking as failed if needed
     * 
     * @param context BulkActionContext
     * @param probeId Probe identifier that timed out
     * @param status BulkActionStatus for the probe
     */
    private void handleProbeTimeout(BulkActionContext context, String probeId, BulkActionStatus status) {
        // Increment timeout count
        status.incrementTimeoutCount();
        
        // The literal 3 also appears in hasExceededMaxTimeouts and in the failure messages; change
        // them all together.
        AMLog.logBulkActionDebug("[TIMEOUT_MONITOR] Probe " + probeId + " timeout detected (count: " + 
            status.getTimeoutCount() + "/" + 3 + ")");
        
        // Check if maximum timeouts exceeded
        if (status.hasExceededMaxTimeouts(3)) {
            markProbeAsFailed(context, probeId, status);
        } else {
            // Update last updated timestamp to reset timeout detection
            status.updateLastUpdated();
            // Refreshing lastUpdated restarts the 60 s window, so the next count needs another
            // full timeout. The message then reads, for example, "Retry 2/3".
            status.setMessage("Probe timeout detected. Retry " + status.getTimeoutCount() + "/" + 
                3);
        }
    }
    
    /**
     * Marks a probe as failed after maximum timeout count is exceeded
     * 
     * @param context BulkActionContext
     * @param probeId Probe identifier
     * @param status BulkActionStatus for the probe
     */
    private void markProbeAsFailed(BulkActionContext context, String probeId, BulkActionStatus status) {
        // Entities are resolved from the current probe assignment, not from the probe's previous
        // status counts.
        AMLog.logBulkActionDebug("[TIMEOUT_MONITOR] Marking probe " + probeId + " as FAILED after " + 3 + " timeouts");
        
        // Get all entity IDs currently assigned to this probe
        List<Long> probeEntityIds = getEntityIdsForProbe(context, probeId);
        
        // Update probe status to FAILED
        status.setOverallState(BulkActionState.FAILED);
        status.setEndTime(System.currentTimeMillis());
        status.setDuration(status.getEndTime() - status.getStartTime());
        status.setMessage("Probe failed after 3 consecutive timeouts");
        
        // Mark all probe entities as failed
        status.setFailedIds(probeEntityIds);
        // Success and in-progress counts are zeroed, so every entity assigned to this probe,
        // including ones that had already succeeded, is reported as failed.
        status.setFailedCount(probeEntityIds.size());
        status.setSuccessCount(0);
        status.setInProgressCount(0);
        
        // Update the probe status in context
        context.updateProbeStatus(probeId, status);
        
        AMLog.logBulkActionDebug("[TIMEOUT_MONITOR] Probe " + probeId + " marked as FAILED. " + 
            probeEntityIds.size() + " entities marked as failed");
    }
    
    /**
     * Gets all entity IDs currently assigned to a specific probe
     * Uses EnterpriseUtil.getManagedServerIndex to determine probe assignment
     * 
     * @param context BulkActionContext containing entity IDs
     * @param probeId Probe identifier to filter entities for
     * @return List of entity IDs assigned to the specified probe
     */
    private List<Long> getEntityIdsForProbe(BulkActionContext context, String probeId) {
        List<Long> probeEntityIds = new ArrayList<>();
        
        try {
            // A non-numeric probe id gives an empty list, and the probe is then marked failed with
            // zero failed entities.
            int probeIdInt = Integer.parseInt(probeId);
            
            // Iterate through all entity IDs in the context
            for (Long entityId : context.getEntityIds()) {
                // Get the probe index for this entity
                int assignedProbeId = EnterpriseUtil.getManagedServerIndex(entityId.intValue());
                
                // If this entity is assigned to the timed-out probe, include it
                if (assignedProbeId == probeIdInt) {
                    // Entity ids are narrowed with intValue() before lookup, so ids beyond the int
                    // range are looked up by their truncated value.
                    probeEntityIds.add(entityId);
                }
            }
        } catch (NumberFormatException e) {
            AMLog.logBulkActionDebug("[TIMEOUT_MONITOR] Invalid probe ID format: " + probeId);
        }
        
        return probeEntityIds;
    }
    
    /**
     * Shuts down the timeout monitor and releases resources
     */
    public void shutdown() {
        // After shutdown the executor cannot accept work, so a later startMonitoring on this
        // singleton throws RejectedExecutionException. By default, the periodic check is not run
        // again once shutdown begins.
        isRunning = false;
        
        // Shutdown scheduler
        scheduler.shutdown();
        try {
            // Waits up to 5 s for a check already running, then interrupts it.
            if (!scheduler.awaitTermination(5, TimeUnit.SECONDS)) {
                scheduler.shutdownNow();
            }
        } catch (InterruptedException e) {
            scheduler.shutdownNow();
            // Restores the interrupt flag so callers can still see the interruption.
            Thread.currentThread().interrupt();
        }
    }
}
