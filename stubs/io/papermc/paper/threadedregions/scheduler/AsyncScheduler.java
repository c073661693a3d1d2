// Stand-in for the Paper API's AsyncScheduler (stubs/): not the real server code.
package io.papermc.paper.threadedregions.scheduler;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.bukkit.plugin.java.JavaPlugin;

public class AsyncScheduler {

    private final ExecutorService executor = Executors.newSingleThreadExecutor(run -> {
        Thread thread = new Thread(run, "async-scheduler");
        thread.setDaemon(true);
        return thread;
    });

    /**
     * Runs the task on another thread.
     */
    public ScheduledTask runNow(JavaPlugin plugin, Consumer<ScheduledTask> body) {
        // Runs tasks one at a time on a single thread; Paper's async scheduler uses a thread pool.
        ScheduledTask task = new ScheduledTask(body, 0L, 0L);
        executor.execute(() -> body.accept(task));
        return task;
    }

    /**
     * Host side, at stop: waits for the tasks already handed in.
     */
    public void shutdown() throws InterruptedException {
        executor.shutdown();
        executor.awaitTermination(10L, TimeUnit.SECONDS);
    }
}
