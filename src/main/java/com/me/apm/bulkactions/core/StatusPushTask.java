package com.me.apm.bulkactions.core;

import com.adventnet.appmanager.logging.AMLog;
import com.adventnet.appmanager.util.EnterpriseUtil;
import com.adventnet.management.scheduler.Scheduler;
import com.calvodex.eum.url.httpclient.HTTPResponse;
import com.me.apm.bulkactions.exception.BulkActionErrorCode;
import com.me.apm.bulkactions.exception.BulkActionException;
import com.me.apm.bulkactions.model.BulkActionState;
import com.me.apm.bulkactions.model.BulkActionStatus;

import javax.ws.rs.core.Response;

/**
 * Task for pushing status updates to Central server
 * 
 * This task pushes status updates to Central at regular intervals
 * It implements the Runnable interface to be used with the Scheduler
 * It stops pushing status after 3 consecutive failed API calls
 *
 */
public class StatusPushTask implements Runnable {

    private final BulkActionContext context;
    private final Scheduler scheduler;
    /**
     * The flag is volatile because stop() may be called from another thread. A stop only takes
     * effect in the finally of the next run, which still fetches and may push once.
     */
    private volatile boolean shouldStop = false;
    
    // Failure tracking for consecutive API call failures
    private int consecutiveFailures = 0;
    /**
     * These counters are plain ints. This instance reschedules itself only from the end of run(),
     * so its runs follow one another.
     */
    private int consecutiveNullStatusCount = 0;
    private int consecutiveAdminServerDownCount = 0;
    
    /**
     * Maximum number of consecutive failures allowed before stopping status push
     */
    private static final int MAX_CONSECUTIVE_FAILURES = 3;
    
    /**
     * Maximum number of consecutive null status retrievals allowed before stopping status push
     */
    private static final int MAX_CONSECUTIVE_NULL_STATUS = 5;
    
    /**
     * Maximum number of consecutive admin server down occurrences allowed before stopping status push
     */
    private static final int MAX_CONSECUTIVE_ADMIN_SERVER_DOWN = 10;

    /**
     * Creates a new status push task
     * 
     * @param context Bulk action context
     * @param scheduler Scheduler to use
     */
    public StatusPushTask(BulkActionContext context, Scheduler scheduler) {
        this.context = context;
        this.scheduler = scheduler;
    }

    /**
     * Stops the status push task
     */
    public void stop() {
        shouldStop = true;
    }

    /**
     * This is the method that gets executed when the task is run
     */
    @Override
    public void run() {
        // Get the live status and then check if it is null or not
        BulkActionStatus liveStatus = context.getLiveStatus();
        // The status is fetched before the try so the finally block can inspect it. An exception
        // from getLiveStatus itself skips the try and the finally, so nothing is rescheduled.
        try {
            // If the live status is null, skip pushing until valid live status is available
            if (liveStatus == null) {
                consecutiveNullStatusCount++;
                AMLog.logBulkActionDebug("Live status is null for action " + context.getActionId() + 
                        ". Consecutive null count: " + consecutiveNullStatusCount + "/" + MAX_CONSECUTIVE_NULL_STATUS);
                
                // Stop the task if we have reached the maximum consecutive null status retrievals
                if (consecutiveNullStatusCount >= MAX_CONSECUTIVE_NULL_STATUS) {
                    AMLog.logBulkActionDebug("Maximum consecutive null status retrievals (" + 
                            MAX_CONSECUTIVE_NULL_STATUS + ") reached. Stopping status push task for action " + context.getActionId());
                    shouldStop = true;
                }
            }
            else {
                // Reset the null counter since we have a valid live status
                if (consecutiveNullStatusCount > 0) {
                    AMLog.logBulkActionDebug("Live status available after " + consecutiveNullStatusCount + 
                            " consecutive null status retrievals for action " + context.getActionId());
                    consecutiveNullStatusCount = 0;
                }
                
                liveStatus.setServerId(String.valueOf(EnterpriseUtil.getManagedServerIndex()));
                pushStatusToCentral(liveStatus);
            }
        } catch (Exception ex) {
            // Exceptions are logged but neither stop the task nor count toward
            // consecutiveFailures, so the task keeps rescheduling.
            BulkActionException bex = new BulkActionException(BulkActionErrorCode.STATUS_UPDATE_FAILED
                .setInfo("actionId", context.getActionId())
                .setInfo("reason", ex.getMessage()), ex);
            bex.logException();
        } finally {
            // Check if terminal state reached and stop scheduler if needed
            if (liveStatus != null && isTerminalState(liveStatus.getOverallState())) {
                AMLog.logBulkActionDebug("Terminal state reached, stopping scheduler for action " + context.getActionId());
                shouldStop = true;
            }
            
            // Check if stop flag is set and don't schedule if set
            if (shouldStop) {
                AMLog.logBulkActionDebug("Stopping scheduler for action " + context.getActionId() + " as stop flag is set.");
            } else {
                // Schedule the next execution in 3 seconds if not terminal state and stop flag not set
                scheduler.scheduleTask(this, System.currentTimeMillis() + 3000L);
            }
        }
    }

    /**
     * Pushes status to Central server
     * 
     * @param status Status to push to Central
     * @throws Exception if an error occurs while pushing status to Central
     */
    private void pushStatusToCentral(BulkActionStatus status) throws Exception {
        
        // Check if admin server is running before making API call to central
        if (!EnterpriseUtil.isAdminServerRunning()) {
            // Admin-down runs leave consecutiveFailures untouched; each counter tracks only its
            // own cause. Ten in a row is roughly 30 s of downtime.
            consecutiveAdminServerDownCount++;
            AMLog.logBulkActionDebug("Admin server is not running, skipping status push for action " + 
                    context.getActionId() + ". Consecutive admin server down count: " + consecutiveAdminServerDownCount + "/" + MAX_CONSECUTIVE_ADMIN_SERVER_DOWN);
            
            // Stop the task if we have reached the maximum consecutive admin server down occurrences
            if (consecutiveAdminServerDownCount >= MAX_CONSECUTIVE_ADMIN_SERVER_DOWN) {
                AMLog.logBulkActionDebug("Maximum consecutive admin server down occurrences (" + 
                        MAX_CONSECUTIVE_ADMIN_SERVER_DOWN + ") reached. Stopping status push task for action " + context.getActionId());
                shouldStop = true;
            }
            return;
        } else {
            // Reset the counter since admin server is running again
            if (consecutiveAdminServerDownCount > 0) {
                AMLog.logBulkActionDebug("Admin server is running after " + consecutiveAdminServerDownCount + 
                        " consecutive down occurrences for action " + context.getActionId());
                consecutiveAdminServerDownCount = 0;
            }
        }
        HTTPResponse result = BulkActionUtil.performStatusPushApiCall(status, context);
        int responseCode = result.getResponseCode();
        // Any code other than 200 counts as a failure, including other 2xx codes.
        if (responseCode != Response.Status.OK.getStatusCode()) {
            consecutiveFailures++;
            String errorMessage = result.getResponse();

            AMLog.logBulkActionDebug("Error pushing status to central for action " + context.getActionId() + ": " + errorMessage);
            AMLog.logBulkActionDebug("Failed to push status to central. Response code: " + responseCode + ". Consecutive failures: " + consecutiveFailures + " for action " + context.getActionId());
            
            // Stop the task if we have reached the maximum consecutive failures
            if (consecutiveFailures >= MAX_CONSECUTIVE_FAILURES) {
                AMLog.logBulkActionDebug("Maximum consecutive failures (" + MAX_CONSECUTIVE_FAILURES + ") reached. Stopping status push for action " + context.getActionId());
                shouldStop = true;
                return;
            }
        } else {
            // Reset failure counter on successful API call
            if (consecutiveFailures > 0) {
                AMLog.logBulkActionDebug("Status push successful after " + consecutiveFailures + " consecutive failures for action " + context.getActionId());
                consecutiveFailures = 0;
            }
        }
        AMLog.logBulkActionDebug("Pushing status to central: " + status.getOverallState() + " for action " + context.getActionId());
    }

    /**
     * Checks if a state is a terminal state
     * 
     * @param state Bulk action state
     * @return True if the state is terminal, false otherwise
     */
    private boolean isTerminalState(BulkActionState state) {
        // Only SUCCESS and FAILED end the task; every other state keeps it rescheduling.
        return state == BulkActionState.SUCCESS || state == BulkActionState.FAILED;
    }
}
