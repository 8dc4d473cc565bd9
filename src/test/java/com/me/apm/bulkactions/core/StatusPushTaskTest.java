/*
 * Tests StatusPushTask, which posts a context's live status as JSON to an admin server and
 * reschedules itself through a Scheduler. The admin server's URL and the managed server index are
 * read from AM_SERVERCONFIG. A local AdminServer on a free port records each posted body and
 * answers with a chosen status code. The counting scheduler only counts reschedules and never runs
 * the task, so most tests call run by hand and compare how many runs rescheduled. The stop
 * conditions covered are a terminal state, stop(), three refused pushes, five null live statuses
 * and ten failed connections.
 */
package com.me.apm.bulkactions.core;

import com.adventnet.appmanager.db.AMConnectionPool;
import com.adventnet.management.scheduler.Scheduler;
import com.me.apm.bulkactions.model.BulkActionState;
import com.me.apm.bulkactions.model.BulkActionStatus;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import standin.AdminServer;

import java.net.ServerSocket;
import java.sql.PreparedStatement;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import static com.me.apm.bulkactions.model.BulkActionState.*;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.*;

class StatusPushTaskTest {

    private static final String URL_KEY = "am.adminserver.url";
    private static final String INDEX_KEY = "am.managedserver.index";
    /**
     * Reset by run and read back afterwards, and also incremented by the real scheduler in the
     * first test.
     */
    private final AtomicInteger scheduled = new AtomicInteger();
    // counts the reschedules of tasks run by hand
    private final Scheduler counting = new Scheduler() {
        @Override
        public void scheduleTask(Runnable task, long atMillis) {
            scheduled.incrementAndGet();
        }
    };
    private AdminServer admin;

    /**
     * A null value deletes the key. Any other value is upserted with ON CONFLICT, so a key left by
     * an earlier run is overwritten.
     */
    private static void config(String name, String value) throws Exception {
        PreparedStatement ps = AMConnectionPool.getPreparedStatement(value == null
                ? "delete from AM_SERVERCONFIG where NAME=?"
                : "insert into AM_SERVERCONFIG (NAME, VALUE) values (?, ?) on conflict (NAME) do update set VALUE=excluded.VALUE");
        ps.setString(1, name);
        if (value != null) {
            ps.setString(2, value);
        }
        ps.executeUpdate();
        ps.close();
    }

    /**
     * Binding port 0 makes the system pick a free port, which is released before use.
     */
    private static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    private void startAdmin(int statusResponseCode) throws Exception {
        int port = freePort();
        admin = new AdminServer(port, statusResponseCode);
        admin.start();
        config(URL_KEY, "http://127.0.0.1:" + port);
    }

    private static BulkActionContext context(BulkActionState liveState) {
        BulkActionContext ctx = new BulkActionContext("ba-7", List.of(30000001L));
        // A null state leaves the context with no live status at all.
        ctx.setLiveStatus(liveState == null ? null : new BulkActionStatus(liveState, System.currentTimeMillis()));
        return ctx;
    }

    // runs the task n times by hand and gives how many of the runs rescheduled it
    private int run(StatusPushTask task, int n) {
        // Cleared first so that only reschedules from these runs are counted.
        scheduled.set(0);
        for (int i = 0; i < n; i++) {
            task.run();
        }
        return scheduled.get();
    }

    @BeforeEach
    void setUp() throws Exception {
        // Index 3 shows up as serverId "3" in every pushed body.
        config(INDEX_KEY, "3");
    }

    @AfterEach
    void tearDown() throws Exception {
        if (admin != null) {
            admin.stop();
        }
        config(URL_KEY, null);
        config(INDEX_KEY, null);
    }

    @Test
    void pushesLiveStatusEveryThreeSecondsUntilSuccess() throws Exception {
        startAdmin(200);
        BulkActionContext ctx = context(IN_PROGRESS);
        ctx.getLiveStatus().setInProgressCount(1);
        // Counts each scheduling and still hands it to the real scheduler, so the task runs and
        // repeats on its own.
        Scheduler scheduler = new Scheduler() {
            @Override
            public void scheduleTask(Runnable task, long atMillis) {
                scheduled.incrementAndGet();
                super.scheduleTask(task, atMillis);
            }
        };
        // This initial scheduling is the first of the two counted at the end.
        scheduler.scheduleTask(new StatusPushTask(ctx, scheduler), System.currentTimeMillis());

        JSONObject pushed = new JSONObject(admin.statuses.poll(5, SECONDS));
        assertEquals("ba-7", pushed.getString("actionId"));
        assertEquals("3", pushed.getString("serverId"));
        assertEquals("IN_PROGRESS", pushed.getString("state"));
        assertEquals(1, pushed.getInt("inProgressCount"));
        ctx.setLiveStatus(new BulkActionStatus(SUCCESS, System.currentTimeMillis()));
        long sent = System.currentTimeMillis();
        // The second push carries SUCCESS and arrives more than 2 s after the first, which fits
        // the 3 s interval.
        assertEquals("SUCCESS", new JSONObject(admin.statuses.poll(6, SECONDS)).getString("state"));
        assertTrue(System.currentTimeMillis() - sent > 2000L);
        Thread.sleep(500L);
        // Two schedulings: the initial one and one after the IN_PROGRESS push. The SUCCESS push
        // schedules nothing.
        assertEquals(2, scheduled.get());
    }

    @Test
    void stopsOnTerminalStateAndOnStop() throws Exception {
        startAdmin(200);
        // A terminal state is still pushed once but not rescheduled.
        assertEquals(0, run(new StatusPushTask(context(FAILED), counting), 1));
        StatusPushTask task = new StatusPushTask(context(IN_PROGRESS), counting);
        // A task stopped before running still pushes once and then does not reschedule, which is
        // why two bodies arrive in total.
        task.stop();
        assertEquals(0, run(task, 1));
        assertEquals(2, admin.statuses.size());
    }

    @Test
    void stopsAfterThreeRefusedPushes() throws Exception {
        startAdmin(500);
        // Every 500 answer counts as refused. The first two runs reschedule and the third stops,
        // with all three bodies recorded.
        assertEquals(2, run(new StatusPushTask(context(IN_PROGRESS), counting), 3));
        assertEquals(3, admin.statuses.size());
    }

    @Test
    void stopsAfterFiveNullLiveStatuses() throws Exception {
        startAdmin(200);
        // No live status means nothing is posted. Runs one to four reschedule and the fifth stops.
        assertEquals(4, run(new StatusPushTask(context(null), counting), 5));
        assertTrue(admin.statuses.isEmpty());
    }

    @Test
    void stopsAfterAdminServerDownTenTimes() throws Exception {
        // A freshly released port, so connections to the admin URL fail.
        config(URL_KEY, "http://127.0.0.1:" + freePort());
        // Ten failed connections give nine reschedules; the tenth run stops.
        assertEquals(9, run(new StatusPushTask(context(IN_PROGRESS), counting), 10));
    }
}
