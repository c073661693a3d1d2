// Stand-in for the Paper API's Event (stubs/): not the real server code.
package org.bukkit.event;

/**
 * Holds the cancelled flag of the events that can be cancelled.
 */
public abstract class Event {

    /**
     * Every event here has it; Bukkit's needs Cancellable.
     */
    private boolean cancelled;

    public boolean isCancelled() {
        return cancelled;
    }

    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }
}
