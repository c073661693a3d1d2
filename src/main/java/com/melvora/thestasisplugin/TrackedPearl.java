/*
 * Keeps the motion history of one pearl, used to decide whether it has come to rest.
 * recordLocation is fed once per tick and counts consecutive near-still ticks, keeping the longest
 * run; looksLikeStasis compares the total and longest-run counts with thresholds. One-shot flags
 * are atomics set by compareAndSet, while positions and counters are guarded by the object's
 * monitor because both the pearl task and event handlers read them.
 */
package com.melvora.thestasisplugin;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import org.bukkit.Location;

public final class TrackedPearl {

    private final UUID pearlId;
    private final UUID playerId;
    /**
     * Set when an ender-pearl teleport of the owner is seen; never reset.
     */
    private final AtomicBoolean vanillaTeleportSeen = new AtomicBoolean(false);
    private final AtomicBoolean customTeleportScheduled = new AtomicBoolean(false);
    private final AtomicBoolean stasisLogged = new AtomicBoolean(false);
    /**
     * Flips at most once; after that, registeredLocation holds the place where the stasis was
     * stored.
     */
    private final AtomicBoolean stasisRegistered = new AtomicBoolean(false);

    private Location lastLocation;
    private Location registeredLocation;
    /**
     * Counts every recordLocation call, including the first one at launch.
     */
    private int observedTicks;
    /**
     * Length of the current run of still ticks; any tick that fails the still test resets it to 0.
     */
    private int stationaryTicks;
    private int maxStationaryTicks;

    public TrackedPearl(UUID pearlId, UUID playerId) {
        this.pearlId = pearlId;
        this.playerId = playerId;
    }

    public UUID pearlId() {
        return pearlId;
    }

    public UUID playerId() {
        return playerId;
    }

    public void markVanillaTeleportSeen() {
        vanillaTeleportSeen.set(true);
    }

    public boolean hasVanillaTeleportSeen() {
        return vanillaTeleportSeen.get();
    }

    public boolean markCustomTeleportScheduled() {
        return customTeleportScheduled.compareAndSet(false, true);
    }

    public boolean markStasisLogged() {
        return stasisLogged.compareAndSet(false, true);
    }

    /**
     * Only the first caller wins the flag and stores a copy of the location; later calls return
     * false and leave the location unchanged.
     */
    public boolean markStasisRegistered(Location location) {
        if (!stasisRegistered.compareAndSet(false, true)) {
            return false;
        }

        synchronized (this) {
            this.registeredLocation = location.clone();
        }
        return true;
    }

    public boolean hasRegisteredStasis() {
        return stasisRegistered.get();
    }

    /**
     * A tick counts as still only when a previous position in the same world exists, the squared
     * distance moved since it is within the threshold, and the squared speed is within its limit.
     * With the defaults, moving 0.15 blocks (0.0225 ≤ 0.0324) at speed 0.05 (0.0025 ≤ 0.0064)
     * extends the run; a world change or one faster tick restarts it at 0.
     */
    public synchronized void recordLocation(
            Location current,
            double stationaryThresholdSquared,
            double velocitySquared,
            double stationaryVelocityThresholdSquared
    ) {
        Location copy = current.clone();

        if (lastLocation != null
                && lastLocation.getWorld() != null
                && copy.getWorld() != null
                && lastLocation.getWorld().getUID().equals(copy.getWorld().getUID())
                && lastLocation.distanceSquared(copy) <= stationaryThresholdSquared
                && velocitySquared <= stationaryVelocityThresholdSquared) {
            stationaryTicks++;
        } else {
            stationaryTicks = 0;
        }

        // The longest run is kept, so a pearl that rested for 15 ticks and then moved still
        // qualifies.
        if (stationaryTicks > maxStationaryTicks) {
            maxStationaryTicks = stationaryTicks;
        }

        lastLocation = copy;
        observedTicks++;
    }

    public synchronized boolean looksLikeStasis(int minimumObservedTicks, int minimumStationaryTicks) {
        return observedTicks >= minimumObservedTicks && maxStationaryTicks >= minimumStationaryTicks;
    }

    public synchronized int observedTicks() {
        return observedTicks;
    }

    public synchronized int maxStationaryTicks() {
        return maxStationaryTicks;
    }

    public synchronized Location lastLocation() {
        return lastLocation == null ? null : lastLocation.clone();
    }

    public synchronized Location registeredLocation() {
        return registeredLocation == null ? null : registeredLocation.clone();
    }
}
