// Stand-in for the Paper API's EntityScheduler (stubs/): not the real server code.
package io.papermc.paper.threadedregions.scheduler;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.bukkit.entity.Entity;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Runs tasks on the server tick while its entity is valid. A retired entity takes no task and
 * drops the pending ones; the retired callbacks are not run.
 */
public class EntityScheduler {

    private final Entity entity;
    private final List<ScheduledTask> tasks = new ArrayList<>();

    public EntityScheduler(Entity entity) {
        this.entity = entity;
    }

    /**
     * Returns false when the entity is retired.
     */
    public boolean execute(JavaPlugin plugin, Runnable run, Runnable retired, long delay) {
        // Ignores retired and plugin; Paper runs retired in place of run when the entity is
        // removed first.
        return schedule(task -> run.run(), delay, 0L) != null;
    }

    /**
     * Returns null when the entity is retired.
     */
    public ScheduledTask runAtFixedRate(JavaPlugin plugin, Consumer<ScheduledTask> body, Runnable retired,
            long initialDelay, long period) {
        return schedule(body, initialDelay, period);
    }

    private ScheduledTask schedule(Consumer<ScheduledTask> body, long delay, long period) {
        if (!entity.isValid()) {
            return null;
        }
        ScheduledTask task = new ScheduledTask(body, Math.max(1L, delay), period);
        tasks.add(task);
        return task;
    }

    /**
     * Host side, once a tick: runs the due tasks. A task scheduled meanwhile waits for a later
     * tick.
     */
    public void tick() {
        for (ScheduledTask task : List.copyOf(tasks)) {
            if (!entity.isValid()) {
                break;
            }
            if (!task.cancelled && --task.remaining <= 0) {
                task.body.accept(task);
                if (task.period > 0L) {
                    task.remaining = task.period;
                } else {
                    task.cancel();
                }
            }
        }
        tasks.removeIf(task -> task.cancelled);
    }

    /**
     * Host side: drops the pending tasks when the entity is removed or its player quits.
     */
    public void retire() {
        tasks.clear();
    }
}
