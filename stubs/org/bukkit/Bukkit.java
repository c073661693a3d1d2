// Stand-in for the Paper API's Bukkit (stubs/): not the real server code.
package org.bukkit;

import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;

import java.util.UUID;

import org.bukkit.entity.Player;

public final class Bukkit {

    static Server server;

    private Bukkit() {
    }

    public static Server getServer() {
        return server;
    }

    public static World getWorld(String name) {
        // An exact, case-sensitive lookup; the real server ignores case in world names.
        return server.worlds.get(name);
    }

    public static World getWorld(UUID uid) {
        return server.worlds.values().stream().filter(world -> world.getUID().equals(uid)).findFirst().orElse(null);
    }

    /**
     * Online players only.
     */
    public static Player getPlayer(UUID id) {
        return server.players.values().stream()
                .filter(player -> player.isOnline() && player.getUniqueId().equals(id)).findFirst().orElse(null);
    }

    public static AsyncScheduler getAsyncScheduler() {
        return server.asyncScheduler;
    }
}
