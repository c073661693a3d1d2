// Stand-in for the Paper API's Entity (stubs/): not the real server code.
package org.bukkit.entity;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;

import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.event.entity.EntityRemoveEvent;

public class Entity {

    private final UUID uniqueId;
    private final EntityScheduler scheduler = new EntityScheduler(this);
    protected Location location;
    private boolean removed;

    public Entity(UUID uniqueId, Location location) {
        this.uniqueId = uniqueId;
        this.location = location.clone();
    }

    public UUID getUniqueId() {
        return uniqueId;
    }

    public Location getLocation() {
        return location.clone();
    }

    /**
     * Host side: a plain move that fires no event.
     */
    public void moveTo(Location location) {
        this.location = location.clone();
    }

    public EntityScheduler getScheduler() {
        return scheduler;
    }

    /**
     * A retired entity is not valid, and its scheduler takes no more tasks.
     */
    public boolean isValid() {
        return !removed;
    }

    public void remove() {
        remove(EntityRemoveEvent.Cause.PLUGIN);
    }

    /**
     * Host side: retires the entity, then fires EntityRemoveEvent.
     */
    public void remove(EntityRemoveEvent.Cause cause) {
        if (removed) {
            return;
        }
        removed = true;
        scheduler.retire();
        Bukkit.getServer().getPluginManager().callEvent(new EntityRemoveEvent(this, cause));
    }
}
