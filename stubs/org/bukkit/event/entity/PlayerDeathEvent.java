// Stand-in for the Paper API's PlayerDeathEvent (stubs/): not the real server code.
package org.bukkit.event.entity;

import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerEvent;

public class PlayerDeathEvent extends PlayerEvent {

    /**
     * Bukkit's extends EntityDeathEvent, with drops and messages.
     */
    public PlayerDeathEvent(Player player) {
        super(player);
    }
}
