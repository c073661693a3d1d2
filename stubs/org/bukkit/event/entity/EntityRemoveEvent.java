// Stand-in for the Paper API's EntityRemoveEvent (stubs/): not the real server code.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;

public class EntityRemoveEvent extends EntityEvent {

    public enum Cause {
        /**
         * Bukkit lists many more causes than these three.
         */
        HIT, PLUGIN, UNLOAD
    }

    private final Cause cause;

    public EntityRemoveEvent(Entity entity, Cause cause) {
        super(entity);
        this.cause = cause;
    }

    public Cause getCause() {
        return cause;
    }
}
