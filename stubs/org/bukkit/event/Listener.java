// Stand-in for the Paper API's Listener (stubs/): not the real server code.
package org.bukkit.event;

public interface Listener {
}
