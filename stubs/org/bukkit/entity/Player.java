// Stand-in for the Paper API's Player (stubs/): not the real server code.
package org.bukkit.entity;

import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerTeleportEvent;

public class Player extends Entity {

    private final String name;
    private boolean online;
    private boolean insideVehicle;
    private double health = 20.0D;
    private float fallDistance;

    /**
     * The id is derived from the name, so a player keeps it across restarts.
     */
    public Player(String name, Location location) {
        super(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), location);
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public boolean isOnline() {
        return online;
    }

    /**
     * Host side: join and quit. An offline player's scheduler is retired.
     */
    public void setOnline(boolean online) {
        this.online = online;
        if (!online) {
            getScheduler().retire();
        }
    }

    @Override
    public boolean isValid() {
        // Only online status counts, so a dead player stays valid; Bukkit's isValid is false once
        // dead.
        return online;
    }

    public boolean isInsideVehicle() {
        return insideVehicle;
    }

    /**
     * Host side: mounts a vehicle.
     */
    public void enterVehicle() {
        insideVehicle = true;
    }

    public boolean leaveVehicle() {
        boolean left = insideVehicle;
        insideVehicle = false;
        return left;
    }

    public double getHealth() {
        return health;
    }

    public boolean isDead() {
        return health <= 0.0D;
    }

    /**
     * Health falls from 20; at 0 the player is dead and PlayerDeathEvent fires.
     */
    public void damage(double amount) {
        if (isDead()) {
            return;
        }
        // No EntityDamageEvent fires first, unlike Bukkit, so nothing can cancel or change the
        // damage.
        health = Math.max(0.0D, health - amount);
        if (isDead()) {
            Bukkit.getServer().getPluginManager().callEvent(new PlayerDeathEvent(this));
        }
    }

    public float getFallDistance() {
        return fallDistance;
    }

    public void setFallDistance(float fallDistance) {
        this.fallDistance = fallDistance;
    }

    /**
     * Fires PlayerTeleportEvent; a cancelled one completes false, else the player moves.
     */
    public CompletableFuture<Boolean> teleportAsync(Location destination, PlayerTeleportEvent.TeleportCause cause) {
        PlayerTeleportEvent event = new PlayerTeleportEvent(this, cause);
        Bukkit.getServer().getPluginManager().callEvent(event);
        if (!event.isCancelled()) {
            moveTo(destination);
        }
        // Complete on return; Paper's may complete later, after loading chunks.
        return CompletableFuture.completedFuture(!event.isCancelled());
    }
}
