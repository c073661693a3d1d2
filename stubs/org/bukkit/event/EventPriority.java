// Stand-in for the Paper API's EventPriority (stubs/): not the real server code.
package org.bukkit.event;

/**
 * Handlers run in this order.
 */
public enum EventPriority {
    LOWEST, LOW, NORMAL, HIGH, HIGHEST, MONITOR
}
