// Stand-in for the Paper API's ScheduledTask (stubs/): not the real server code.
package io.papermc.paper.threadedregions.scheduler;

import java.util.function.Consumer;

public class ScheduledTask {

    final Consumer<ScheduledTask> body;
    final long period;
    long remaining;
    volatile boolean cancelled;

    ScheduledTask(Consumer<ScheduledTask> body, long delay, long period) {
        this.body = body;
        this.remaining = delay;
        this.period = period;
    }

    /**
     * Paper's cancel returns a CancelledState; this one returns nothing.
     */
    public void cancel() {
        cancelled = true;
    }
}
