// Stand-in for the Paper API's ProjectileLaunchEvent (stubs/): not the real server code.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;

public class ProjectileLaunchEvent extends EntityEvent {

    public ProjectileLaunchEvent(Entity projectile) {
        super(projectile);
    }
}
