// Stand-in for the Paper API's EnderPearl (stubs/): not the real server code.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.util.Vector;

public class EnderPearl extends Entity {

    private final Entity shooter;
    private Vector velocity;

    public EnderPearl(Entity shooter, Location location, Vector velocity) {
        super(UUID.randomUUID(), location);
        this.shooter = shooter;
        this.velocity = velocity;
    }

    public Entity getShooter() {
        return shooter;
    }

    public Vector getVelocity() {
        return velocity;
    }

    public void setVelocity(Vector velocity) {
        this.velocity = velocity;
    }

    /**
     * Host side: one tick of flight.
     */
    public void fly() {
        // Adds velocity only; in the game, gravity and drag also act on pearls.
        location.add(velocity.getX(), velocity.getY(), velocity.getZ());
    }
}
