/*
 * Drives the ProbeTimeoutMonitor singleton. Private fields monitoringTask and scheduler are read,
 * and the private checkProbeTimeouts is invoked, through reflection, so each check runs at once
 * instead of on its schedule. The single test walks one sequence: count probe timeouts, fail a
 * probe at its third, ignore a second start while a task exists, cancel once the context reaches
 * SUCCESS, and keep the periodic task alive when a check throws. It ends by shutting the shared
 * scheduler down.
 */
package com.me.apm.bulkactions.core;

import com.me.apm.bulkactions.model.BulkActionStatus;
import org.junit.jupiter.api.Test;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import static com.me.apm.bulkactions.model.BulkActionState.*;
import static org.junit.jupiter.api.Assertions.*;

class ProbeTimeoutMonitorTest {

    /**
     * One shared instance, so the task left by each step carries into the next; the test stops it
     * and shuts it down at the end.
     */
    private final ProbeTimeoutMonitor monitor = ProbeTimeoutMonitor.getInstance();

    private Object field(String name) throws Exception {
        Field f = ProbeTimeoutMonitor.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(monitor);
    }

    // the 30 s periodic check, reached directly
    private void check(BulkActionContext context) throws Exception {
        Method m = ProbeTimeoutMonitor.class.getDeclaredMethod("checkProbeTimeouts", BulkActionContext.class);
        m.setAccessible(true);
        m.invoke(monitor, context);
    }

    @Test
    void countsTimeoutsFailsProbeAtThirdAndStops() throws Exception {
        // 61 s in the past is beyond the 60000 ms threshold used with hasTimedOut below, so these
        // probes count as timed out.
        long old = System.currentTimeMillis() - 61000L;
        BulkActionContext ctx = new BulkActionContext("ba-7", List.of(10000001L, 20000001L, 10000002L));
        BulkActionStatus third = new BulkActionStatus(IN_PROGRESS, old);
        // Two earlier timeouts make the coming check this probe's third.
        third.incrementTimeoutCount();
        third.incrementTimeoutCount();
        third.setSuccessCount(1);
        BulkActionStatus first = new BulkActionStatus(IN_PROGRESS, old);
        BulkActionStatus done = new BulkActionStatus(SUCCESS, old);
        BulkActionStatus fresh = new BulkActionStatus(IN_PROGRESS, System.currentTimeMillis());
        ctx.updateProbeStatus("1", third);
        ctx.updateProbeStatus("2", first);
        ctx.updateProbeStatus("3", done);
        ctx.updateProbeStatus("4", fresh);

        monitor.startMonitoring(ctx);
        ScheduledFuture<?> task = (ScheduledFuture<?>) field("monitoringTask");
        // The first run lies more than 25 s ahead, which fits the 30 s period.
        assertTrue(task.getDelay(TimeUnit.SECONDS) > 25);
        // Starting again while a task exists keeps the existing task instead of scheduling a
        // second one.
        monitor.startMonitoring(new BulkActionContext("other", List.of()));
        assertSame(task, field("monitoringTask"));

        check(ctx);
        // At the third timeout the probe fails. Two of the three entity IDs are listed as failed,
        // and the success count is reset to 0.
        assertEquals(FAILED, third.getOverallState());
        assertEquals(List.of(10000001L, 10000002L), third.getFailedIds());
        assertEquals(2, third.getFailedCount());
        assertEquals(0, third.getSuccessCount());
        // A first timeout only retries: the count becomes 1, the message shows 1/3, and the update
        // time is refreshed so the probe no longer reads as timed out.
        assertEquals(IN_PROGRESS, first.getOverallState());
        assertEquals(1, first.getTimeoutCount());
        assertEquals("Probe timeout detected. Retry 1/3", first.getMessage());
        assertFalse(first.hasTimedOut(60000L));
        // Probes that have finished, or were updated within the last minute, get no timeout.
        assertEquals(0, done.getTimeoutCount());
        assertEquals(0, fresh.getTimeoutCount());

        // With the context in SUCCESS, the next check cancels the task and clears the field.
        ctx.setCurrentState(SUCCESS);
        check(ctx);
        assertTrue(task.isCancelled());
        assertNull(field("monitoringTask"));

        monitor.startMonitoring(ctx);
        task = (ScheduledFuture<?>) field("monitoringTask");
        monitor.stopMonitoring();
        assertTrue(task.isCancelled());

        // a check that throws (no entity list to fail) leaves the periodic task scheduled
        BulkActionContext noEntities = new BulkActionContext("ba-8", null);
        // Reuses the already-failed status, reset to IN_PROGRESS, so the check fails it again and
        // needs the entity list, which here is null.
        noEntities.updateProbeStatus("1", third);
        third.setOverallState(IN_PROGRESS);
        monitor.startMonitoring(noEntities);
        task = (ScheduledFuture<?>) field("monitoringTask");
        ((Runnable) task).run();
        assertFalse(task.isDone());
        monitor.stopMonitoring();
        monitor.shutdown();
        // Shutdown leaves the scheduler read from the private field terminated.
        assertTrue(((ScheduledExecutorService) field("scheduler")).isTerminated());
    }
}
