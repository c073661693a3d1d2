/*
 * An immutable record of one player's stasis: pearl, location, creation time and whether release
 * waits for the player's next join. Location is copied both in and out, so callers never share the
 * stored instance.
 */
package com.melvora.thestasisplugin;

import java.util.UUID;

import org.bukkit.Location;

public record StoredStasis(UUID playerId, UUID pearlId, Location location, long createdAtMillis, boolean pendingRelease) {

    public StoredStasis {
        location = location.clone();
    }

    @Override
    public Location location() {
        return location.clone();
    }

    public StoredStasis withPendingRelease(boolean pendingRelease) {
        return new StoredStasis(playerId, pearlId, location, createdAtMillis, pendingRelease);
    }
}
