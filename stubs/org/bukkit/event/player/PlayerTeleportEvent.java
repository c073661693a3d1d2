// Stand-in for the Paper API's PlayerTeleportEvent (stubs/): not the real server code.
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public class PlayerTeleportEvent extends PlayerEvent {

    public enum TeleportCause {
        ENDER_PEARL, PLUGIN
    }

    /**
     * Bukkit's also carries from and to locations.
     */
    private final TeleportCause cause;

    public PlayerTeleportEvent(Player player, TeleportCause cause) {
        super(player);
        this.cause = cause;
    }

    public TeleportCause getCause() {
        return cause;
    }
}
