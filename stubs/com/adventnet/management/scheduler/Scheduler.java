// STUB: replacement for the server's task scheduler, which no registry serves. It runs each
// scheduled task once, at its time, on a thread of its own.
package com.adventnet.management.scheduler;

public class Scheduler {

    /**
     * Runs the task once at the given time (epoch milliseconds), on a new thread.
     */
    public void scheduleTask(Runnable task, long atMillis) {
        Thread thread = new Thread(() -> {
            try {
                long delay = atMillis - System.currentTimeMillis();
                if (delay > 0) {
                    Thread.sleep(delay);
                }
            } catch (InterruptedException e) {
                return;
            }
            task.run();
        }, "Scheduler-" + task.getClass().getSimpleName());
        thread.setDaemon(true);
        thread.start();
    }
}
