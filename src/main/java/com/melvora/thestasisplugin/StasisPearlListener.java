/*
 * Detects ender pearls that stop in mid-flight, remembers per player where each stopped, and later
 * teleports the player there when redstone, pistons or block interaction happen nearby. A launch
 * starts a per-tick task on the pearl's own scheduler. That task feeds positions into a
 * TrackedPearl until the pearl looks stationary long enough, then stores a StoredStasis through
 * the plugin. Tracking lives in two maps shared with the plugin, pearl id to TrackedPearl and
 * player id to that player's pearl id, and cleanupTracking keeps them in step. A trigger removes
 * the stored entry before teleporting; an offline owner's entry is instead flagged for release
 * when they next join.
 */
package com.melvora.thestasisplugin;

import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentMap;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.EnderPearl;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockPistonExtendEvent;
import org.bukkit.event.block.BlockPistonRetractEvent;
import org.bukkit.event.block.BlockRedstoneEvent;
import org.bukkit.event.entity.EntityRemoveEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.entity.ProjectileLaunchEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerTeleportEvent;

public final class StasisPearlListener implements Listener {

    private final TheStasisPlugin plugin;
    /**
     * Keyed by pearl UUID. A pearl's tick task keeps running only while its key is present, since
     * tickPearl cancels itself once the entry is gone.
     */
    private final ConcurrentMap<UUID, TrackedPearl> trackedPearls;
    /**
     * Maps a player UUID to the UUID of the one pearl currently tracked for them; a new launch
     * drops the previous pearl through cleanupTracking.
     */
    private final ConcurrentMap<UUID, UUID> playerPearls;

    public StasisPearlListener(
            TheStasisPlugin plugin,
            ConcurrentMap<UUID, TrackedPearl> trackedPearls,
            ConcurrentMap<UUID, UUID> playerPearls
    ) {
        this.plugin = plugin;
        this.trackedPearls = trackedPearls;
        this.playerPearls = playerPearls;
    }

    /**
     * Runs at MONITOR and skips cancelled launches, so only pearls that actually fly are tracked.
     * A new throw discards the player's stored stasis and any pearl still tracked for them, so
     * each player has at most one of either. The launch position counts as the first observation:
     * observedTicks becomes 1 and stationaryTicks stays 0, because there is no earlier location to
     * compare with.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPearlLaunch(ProjectileLaunchEvent event) {
        if (!(event.getEntity() instanceof EnderPearl pearl)) {
            return;
        }

        if (!(pearl.getShooter() instanceof Player player)) {
            return;
        }

        UUID playerId = player.getUniqueId();
        plugin.removeStoredStasis(playerId);
        cleanupTracking(playerId);

        UUID pearlId = pearl.getUniqueId();
        playerPearls.put(playerId, pearlId);

        TrackedPearl trackedPearl = new TrackedPearl(pearlId, playerId);
        trackedPearl.recordLocation(
                pearl.getLocation(),
                plugin.getStationaryDistanceSquared(),
                pearl.getVelocity().lengthSquared(),
                plugin.getStationaryVelocitySquared()
        );
        trackedPearls.put(pearlId, trackedPearl);
        plugin.debug("Tracking pearl " + pearlId + " for " + playerId);

        schedulePearlMonitor(pearl, trackedPearl);
    }

    /**
     * Registered with ignoreCancelled false at HIGHEST, so every ender-pearl teleport of the
     * player, cancelled or not, ends their tracking and drops their stored stasis. Teleports
     * started by this listener use cause PLUGIN and stop at the first check.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = false)
    public void onPearlTeleport(PlayerTeleportEvent event) {
        if (event.getCause() != PlayerTeleportEvent.TeleportCause.ENDER_PEARL) {
            return;
        }

        UUID playerId = event.getPlayer().getUniqueId();
        // The flag is set before cleanupTracking, which removes the entry from the maps.
        TrackedPearl trackedPearl = getTrackedPearl(playerId);
        if (trackedPearl != null) {
            trackedPearl.markVanillaTeleportSeen();
        }

        cleanupTracking(playerId);
        plugin.removeStoredStasis(playerId);
        plugin.debug("Vanilla pearl teleport observed for " + playerId);
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        StoredStasis storedStasis = plugin.getStoredStasis(player.getUniqueId());
        if (storedStasis == null || !storedStasis.pendingRelease()) {
            return;
        }

        // Waits 20 ticks on the player's scheduler, then re-reads the entry, because death, a new
        // throw or another trigger may have removed or replaced it in the meantime.
        player.getScheduler().execute(plugin, () -> {
            StoredStasis refreshed = plugin.getStoredStasis(player.getUniqueId());
            if (refreshed == null || !refreshed.pendingRelease()) {
                return;
            }

            scheduleStoredStasisTeleport(refreshed, "join");
        }, null, 20L);
    }

    @EventHandler
    public void onDeath(PlayerDeathEvent event) {
        // Death ends tracking and discards the stored stasis, so no stasis outlives the player who
        // set it.
        UUID playerId = event.getPlayer().getUniqueId();
        cleanupTracking(playerId);
        plugin.removeStoredStasis(playerId);
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onPearlRemoved(EntityRemoveEvent event) {
        if (!(event.getEntity() instanceof EnderPearl pearl)) {
            return;
        }

        TrackedPearl trackedPearl = trackedPearls.get(pearl.getUniqueId());
        if (trackedPearl == null) {
            return;
        }

        // Handles a tracked pearl that disappears before tickPearl registered it: a looser check
        // still saves its last recorded position. The tracked-tick threshold is halved with a
        // floor of 5 (30 gives 15, 8 gives 5), while the stationary-tick threshold stays as
        // configured. Pearls removed by the consume step in tickPearl already have
        // hasRegisteredStasis set and skip this.
        if (!trackedPearl.hasRegisteredStasis() && !trackedPearl.hasVanillaTeleportSeen()) {
            int fallbackTrackedTicks = Math.max(5, plugin.getMinimumTrackedTicks() / 2);
            if (trackedPearl.looksLikeStasis(fallbackTrackedTicks, plugin.getMinimumStationaryTicks())) {
                Location fallbackLocation = trackedPearl.lastLocation();
                if (fallbackLocation != null) {
                    StoredStasis storedStasis = new StoredStasis(
                            trackedPearl.playerId(),
                            trackedPearl.pearlId(),
                            fallbackLocation,
                            System.currentTimeMillis(),
                            false
                    );
                    plugin.putStoredStasis(storedStasis);
                    plugin.debug("Late-registered stasis for " + trackedPearl.playerId() + " at " + describe(fallbackLocation));
                }
            }
        }

        plugin.debug("Tracked pearl " + trackedPearl.pearlId() + " removed with cause " + event.getCause());
        // Tracking for the owner is cleared whether or not a stasis was stored.
        cleanupTracking(trackedPearl.playerId());
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = false)
    public void onRedstone(BlockRedstoneEvent event) {
        // Any change in current counts, unpowering included, and cancelled events are seen too;
        // only an unchanged current is ignored.
        if (event.getOldCurrent() == event.getNewCurrent()) {
            return;
        }

        triggerStoredStasisNear(event.getBlock().getLocation(), "redstone");
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPistonExtend(BlockPistonExtendEvent event) {
        // Checks the piston itself and every block it moves, each at the position the event
        // reports.
        triggerStoredStasisNear(event.getBlock().getLocation(), "piston_extend");
        for (Block moved : event.getBlocks()) {
            triggerStoredStasisNear(moved.getLocation(), "piston_extend");
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPistonRetract(BlockPistonRetractEvent event) {
        triggerStoredStasisNear(event.getBlock().getLocation(), "piston_retract");
        for (Block moved : event.getBlocks()) {
            triggerStoredStasisNear(moved.getLocation(), "piston_retract");
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onInteract(PlayerInteractEvent event) {
        if (event.getClickedBlock() == null) {
            return;
        }

        // Only right-clicks on a block and physical actions such as stepping on a pressure plate
        // trigger.
        if (event.getAction() != Action.RIGHT_CLICK_BLOCK && event.getAction() != Action.PHYSICAL) {
            return;
        }

        triggerStoredStasisNear(event.getClickedBlock().getLocation(), "interact");
    }

    private void schedulePearlMonitor(EnderPearl pearl, TrackedPearl trackedPearl) {
        // Runs every tick on the pearl's own entity scheduler, starting one tick after launch; no
        // retired callback is given.
        pearl.getScheduler().runAtFixedRate(plugin, task -> tickPearl(pearl, trackedPearl, task), null, 1L, 1L);
    }

    /**
     * Each tick records the pearl's position and speed, then tests the recorded history. With the
     * defaults (30 tracked, 15 stationary ticks), registration comes at the earliest on the tick
     * observedTicks reaches 30, provided some run of 15 consecutive still ticks has occurred, even
     * if the pearl moved again afterwards.
     */
    private void tickPearl(EnderPearl pearl, TrackedPearl trackedPearl, ScheduledTask task) {
        // Tracking was cleared elsewhere (new throw, death, pearl teleport, pearl removal), so the
        // task stops itself.
        if (!trackedPearls.containsKey(trackedPearl.pearlId())) {
            task.cancel();
            return;
        }

        trackedPearl.recordLocation(
                pearl.getLocation(),
                plugin.getStationaryDistanceSquared(),
                pearl.getVelocity().lengthSquared(),
                plugin.getStationaryVelocitySquared()
        );

        if (!trackedPearl.looksLikeStasis(plugin.getMinimumTrackedTicks(), plugin.getMinimumStationaryTicks())) {
            return;
        }

        // Logs only on the first qualifying tick.
        if (trackedPearl.markStasisLogged()) {
            plugin.debug("Pearl "
                    + trackedPearl.pearlId()
                    + " looks like stasis after "
                    + trackedPearl.observedTicks()
                    + " ticks");
        }

        // markStasisRegistered succeeds once per pearl, so the entry is created once; the stored
        // location is the pearl's current position, not lastLocation.
        if (!trackedPearl.markStasisRegistered(pearl.getLocation())) {
            return;
        }

        Location stasisLocation = trackedPearl.registeredLocation();
        StoredStasis storedStasis = new StoredStasis(
                trackedPearl.playerId(),
                trackedPearl.pearlId(),
                stasisLocation,
                System.currentTimeMillis(),
                false
        );
        plugin.putStoredStasis(storedStasis);
        plugin.debug("Registered stasis for " + trackedPearl.playerId() + " at " + describe(stasisLocation));

        // With consumption on, the pearl is removed, so no vanilla pearl teleport happens and the
        // triggered teleport takes its place. That removal fires onPearlRemoved, which clears
        // tracking for the owner.
        if (plugin.shouldConsumeRegisteredPearl() && pearl.isValid()) {
            pearl.remove();
        }

        // Registration is final, so monitoring stops even when the pearl is kept.
        task.cancel();
    }

    private void triggerStoredStasisNear(Location source, String reason) {
        // Iterates a copy of the stored entries, so scheduling, which removes or replaces entries,
        // cannot disturb the loop. One event can fire several players' stases if their locations
        // are within the radius.
        List<StoredStasis> matches = new ArrayList<>();
        for (StoredStasis storedStasis : plugin.getStoredStasisSnapshot()) {
            if (isWithinActivationRadius(source, storedStasis.location())) {
                matches.add(storedStasis);
            }
        }

        for (StoredStasis storedStasis : matches) {
            scheduleStoredStasisTeleport(storedStasis, reason);
        }
    }

    private boolean isWithinActivationRadius(Location source, Location target) {
        if (source == null || target == null || source.getWorld() == null || target.getWorld() == null) {
            return false;
        }

        // Different worlds never match, and this check also keeps Location.distanceSquared from
        // throwing for locations in different worlds. With the default radius 2.5, the squared
        // limit is 6.25, so a source 2 blocks across and 1.5 up (4 + 2.25) just qualifies.
        if (!source.getWorld().getUID().equals(target.getWorld().getUID())) {
            return false;
        }

        return source.distanceSquared(target) <= plugin.getActivationRadiusSquared();
    }

    private void scheduleStoredStasisTeleport(StoredStasis storedStasis, String reason) {
        Player player = Bukkit.getPlayer(storedStasis.playerId());
        // An offline owner keeps the entry, flagged pendingRelease so that onJoin can fire it
        // later.
        if (player == null || !player.isOnline()) {
            StoredStasis pendingRelease = storedStasis.withPendingRelease(true);
            plugin.replaceStoredStasis(pendingRelease);
            plugin.debug("Queued pending stasis release for offline player "
                    + storedStasis.playerId()
                    + " via "
                    + reason);
            return;
        }

        // A conditional remove lets only the first of several triggers for the same entry proceed.
        // The passed record may be stale, for example a snapshot taken before the entry was
        // flagged pendingRelease. In that case only a current pending entry is accepted and
        // removed; any other state means another caller already handled it.
        if (!plugin.removeStoredStasis(storedStasis.playerId(), storedStasis)) {
            StoredStasis current = plugin.getStoredStasis(storedStasis.playerId());
            if (current == null || !current.pendingRelease()) {
                return;
            }

            if (!plugin.removeStoredStasis(current.playerId(), current)) {
                return;
            }
        }

        // Clears any pearl still tracked for the player so that its tick task stops.
        cleanupTracking(storedStasis.playerId());

        Location destination = storedStasis.location();
        plugin.debug("Triggering stored stasis for "
                + storedStasis.playerId()
                + " via "
                + reason
                + " at "
                + describe(destination));

        // execute returns false when the player entity can no longer run tasks; the entry is
        // already removed at this point, and that case is only logged.
        boolean scheduled = player.getScheduler().execute(plugin, () -> completeTeleport(player, destination), null, 1L);
        if (!scheduled) {
            plugin.getLogger().warning("Could not schedule stasis teleport for " + player.getName() + ".");
        }
    }

    /**
     * Keeps the player's current facing and takes only the position and world from the stored
     * location. Fall-distance reset and damage are handed back to the player's scheduler one tick
     * after the teleport completes, rather than done in the completion callback. A failed or
     * refused teleport only logs a warning.
     */
    private void completeTeleport(Player player, Location destination) {
        if (destination == null || destination.getWorld() == null) {
            return;
        }

        Location current = player.getLocation();
        Location target = destination.clone();
        target.setYaw(current.getYaw());
        target.setPitch(current.getPitch());

        if (player.isInsideVehicle()) {
            player.leaveVehicle();
        }

        plugin.debug("Teleporting " + player.getUniqueId() + " to " + describe(target));

        player.teleportAsync(target, PlayerTeleportEvent.TeleportCause.PLUGIN).whenComplete((success, throwable) -> {
            if (throwable != null) {
                plugin.getLogger().warning("Pearl teleport failed for " + player.getName() + ": " + throwable.getMessage());
                return;
            }

            if (!Boolean.TRUE.equals(success)) {
                plugin.getLogger().warning("Pearl teleport was rejected for " + player.getName() + ".");
                return;
            }

            player.getScheduler().execute(plugin, () -> {
                // Fall distance is reset first; then the configured pearl damage (default 5.0) is
                // applied unless disabled or the player is dead.
                player.setFallDistance(0.0F);
                if (plugin.shouldApplyPearlDamage() && !player.isDead()) {
                    player.damage(plugin.getPearlDamageAmount());
                }
            }, null, 1L);
        });
    }

    private TrackedPearl getTrackedPearl(UUID playerId) {
        // Returns null when the player has no tracked pearl or the pearl entry has already been
        // removed.
        UUID pearlId = playerPearls.get(playerId);
        if (pearlId == null) {
            return null;
        }

        return trackedPearls.get(pearlId);
    }

    private void cleanupTracking(UUID playerId) {
        // Removes both map entries for the player; the pearl's tick task sees its missing entry on
        // its next run and cancels.
        UUID pearlId = playerPearls.remove(playerId);
        if (pearlId != null) {
            trackedPearls.remove(pearlId);
        }
    }

    /**
     * Formats the world name and block coordinates, for example "world 10,64,-3", using "unknown"
     * when the location has no world.
     */
    private String describe(Location location) {
        World world = location.getWorld();
        String worldName = world == null ? "unknown" : world.getName();
        return worldName
                + " "
                + location.getBlockX()
                + ","
                + location.getBlockY()
                + ","
                + location.getBlockZ();
    }
}
