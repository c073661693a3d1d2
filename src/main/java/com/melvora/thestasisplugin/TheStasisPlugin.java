/*
 * Owns all stasis state: the two tracking maps handed to StasisPearlListener and the per-player
 * stored entries, which persist in stasis-data.yml. onEnable loads that file before registering
 * the listener. Each change to stored entries queues a coalesced asynchronous save, and onDisable
 * writes once more synchronously. Config getters read the live config on every call and clamp
 * values to a minimum, so nothing is cached here.
 */
package com.melvora.thestasisplugin;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

public final class TheStasisPlugin extends JavaPlugin {

    private final ConcurrentMap<UUID, TrackedPearl> trackedPearls = new ConcurrentHashMap<>();
    private final ConcurrentMap<UUID, UUID> playerPearls = new ConcurrentHashMap<>();
    /**
     * One entry per player UUID; the only map that is written to disk.
     */
    private final ConcurrentMap<UUID, StoredStasis> storedStasises = new ConcurrentHashMap<>();
    /**
     * True while a save task is queued or running, which keeps saving to one task at a time.
     */
    private final AtomicBoolean dataSaveQueued = new AtomicBoolean(false);
    /**
     * Set on each change and cleared by the save task before it writes, so a change made during a
     * write forces another pass.
     */
    private final AtomicBoolean dataDirty = new AtomicBoolean(false);

    /**
     * Null before onEnable and after onDisable; saveStoredStasisesNow does nothing while it is
     * null.
     */
    private File stasisDataFile;

    @Override
    public void onEnable() {
        saveDefaultConfig();
        // A failed mkdirs only logs a warning; later saves then report their own IOException.
        if (!getDataFolder().exists() && !getDataFolder().mkdirs()) {
            getLogger().warning("Could not create plugin data folder.");
        }

        this.stasisDataFile = new File(getDataFolder(), "stasis-data.yml");
        // Loaded before the listener exists, so the first triggers already see persisted entries.
        loadStoredStasises();

        getServer().getPluginManager().registerEvents(
                new StasisPearlListener(this, trackedPearls, playerPearls),
                this
        );

        getLogger().info("thestasisplugin is enabled.");
    }

    @Override
    public void onDisable() {
        // Writes synchronously on the calling thread before the maps are cleared. The file is
        // dropped under the save lock, so a save task still pending or waiting on that lock
        // cannot write the cleared map over it.
        synchronized (this) {
            saveStoredStasisesNow();
            stasisDataFile = null;
        }
        trackedPearls.clear();
        playerPearls.clear();
        storedStasises.clear();
    }

    public StoredStasis getStoredStasis(UUID playerId) {
        return storedStasises.get(playerId);
    }

    public List<StoredStasis> getStoredStasisSnapshot() {
        // Returns a copy, so callers can iterate it while entries are added or removed.
        return new ArrayList<>(storedStasises.values());
    }

    public void putStoredStasis(StoredStasis storedStasis) {
        storedStasises.put(storedStasis.playerId(), storedStasis);
        queueStoredStasisSave();
    }

    public boolean removeStoredStasis(UUID playerId, StoredStasis expected) {
        // Removes only when the current entry equals expected under record equality across all
        // five fields; otherwise returns false and queues no save.
        boolean removed = storedStasises.remove(playerId, expected);
        if (removed) {
            queueStoredStasisSave();
        }
        return removed;
    }

    public StoredStasis removeStoredStasis(UUID playerId) {
        // Removes unconditionally; returns null when nothing was stored, and then queues no save.
        StoredStasis removed = storedStasises.remove(playerId);
        if (removed != null) {
            queueStoredStasisSave();
        }
        return removed;
    }

    public void replaceStoredStasis(StoredStasis storedStasis) {
        // Same as putStoredStasis: overwrites any entry for that player.
        storedStasises.put(storedStasis.playerId(), storedStasis);
        queueStoredStasisSave();
    }

    public boolean isDebugEnabled() {
        return getConfig().getBoolean("debug", false);
    }

    public boolean shouldApplyPearlDamage() {
        return getConfig().getBoolean("apply-pearl-damage", true);
    }

    public double getPearlDamageAmount() {
        return getConfig().getDouble("pearl-damage-amount", 5.0D);
    }

    public int getMinimumTrackedTicks() {
        // Values below 1 are raised to 1; the default is 30.
        return Math.max(1, getConfig().getInt("minimum-tracked-ticks", 30));
    }

    public int getMinimumStationaryTicks() {
        return Math.max(1, getConfig().getInt("minimum-stationary-ticks", 15));
    }

    public double getStationaryDistanceSquared() {
        // Squared here so that callers compare against distanceSquared without a square root: the
        // default 0.18 gives 0.0324, and values below 0.01 are raised to it.
        double distance = Math.max(0.01D, getConfig().getDouble("stationary-distance-threshold", 0.18D));
        return distance * distance;
    }

    public double getStationaryVelocitySquared() {
        // The default 0.08 gives 0.0064, which is compared against the squared length of the
        // pearl's velocity.
        double velocity = Math.max(0.0001D, getConfig().getDouble("stationary-velocity-threshold", 0.08D));
        return velocity * velocity;
    }

    public double getActivationRadiusSquared() {
        // The default 2.5 gives 6.25; radii below 0.5 become 0.5, which is 0.25 squared.
        double radius = Math.max(0.5D, getConfig().getDouble("activation-radius", 2.5D));
        return radius * radius;
    }

    public boolean shouldConsumeRegisteredPearl() {
        return getConfig().getBoolean("consume-registered-pearl", true);
    }

    public void debug(String message) {
        if (isDebugEnabled()) {
            getLogger().info(message);
        }
    }

    /**
     * Rebuilds the map from the file, with each entry keyed by player UUID under the stasis
     * section. Entries whose world cannot be resolved, or whose UUIDs fail to parse, are skipped
     * and not held in memory, so the next save writes the file without them.
     */
    private void loadStoredStasises() {
        storedStasises.clear();
        if (stasisDataFile == null || !stasisDataFile.exists()) {
            return;
        }

        YamlConfiguration data = YamlConfiguration.loadConfiguration(stasisDataFile);
        ConfigurationSection stasisSection = data.getConfigurationSection("stasis");
        if (stasisSection == null) {
            return;
        }

        for (String key : stasisSection.getKeys(false)) {
            ConfigurationSection section = stasisSection.getConfigurationSection(key);
            if (section == null) {
                continue;
            }

            try {
                UUID playerId = UUID.fromString(key);
                UUID pearlId = UUID.fromString(section.getString("pearl-id"));
                World world = resolveWorld(section.getString("world-uid"), section.getString("world"));
                if (world == null) {
                    debug("Skipping stored stasis for " + playerId + " because the world is unavailable.");
                    continue;
                }

                Location location = new Location(
                        world,
                        section.getDouble("x"),
                        section.getDouble("y"),
                        section.getDouble("z"),
                        (float) section.getDouble("yaw"),
                        (float) section.getDouble("pitch")
                );

                StoredStasis storedStasis = new StoredStasis(
                        playerId,
                        pearlId,
                        location,
                        section.getLong("created-at"),
                        section.getBoolean("pending-release", false)
                );
                storedStasises.put(playerId, storedStasis);
            } catch (IllegalArgumentException exception) {
                getLogger().warning("Skipping invalid stored stasis entry for key " + key + ".");
            }
        }

        if (!storedStasises.isEmpty()) {
            getLogger().info("Loaded " + storedStasises.size() + " stored stasis entries.");
        }
    }

    /**
     * Prefers the world UID and falls back to the name when the UID is malformed or matches no
     * loaded world.
     */
    private World resolveWorld(String worldUid, String worldName) {
        if (worldUid != null && !worldUid.isBlank()) {
            try {
                World byUid = Bukkit.getWorld(UUID.fromString(worldUid));
                if (byUid != null) {
                    return byUid;
                }
            } catch (IllegalArgumentException ignored) {
            }
        }

        if (worldName == null || worldName.isBlank()) {
            return null;
        }

        return Bukkit.getWorld(worldName);
    }

    // Coalesces saves into one async task that repeats while new changes arrive.
    private void queueStoredStasisSave() {
        // The dirty flag is set before the compareAndSet, so a change made while a task runs is
        // picked up by that task's loop even though no new task starts.
        dataDirty.set(true);
        if (!dataSaveQueued.compareAndSet(false, true)) {
            return;
        }

        // For example, three quick changes start one task; if the second and third land during its
        // first write, the loop makes one more pass. The finally re-check covers a change made
        // after the loop's last check but before dataSaveQueued is reset, which would otherwise
        // start no task.
        Bukkit.getAsyncScheduler().runNow(this, task -> {
            try {
                do {
                    dataDirty.set(false);
                    saveStoredStasisesNow();
                } while (dataDirty.get());
            } finally {
                dataSaveQueued.set(false);
                if (dataDirty.get()) {
                    queueStoredStasisSave();
                }
            }
        });
    }

    /**
     * Synchronized on the plugin, the same lock onDisable holds, so writes never overlap. Each
     * save rebuilds the whole file from a copy of the map, using the keys loadStoredStasises
     * reads; an IOException only logs a warning.
     */
    private synchronized void saveStoredStasisesNow() {
        if (stasisDataFile == null) {
            return;
        }

        YamlConfiguration data = new YamlConfiguration();
        Collection<StoredStasis> snapshot = List.copyOf(storedStasises.values());
        for (StoredStasis storedStasis : snapshot) {
            String path = "stasis." + storedStasis.playerId();
            Location location = storedStasis.location();
            World world = location.getWorld();

            data.set(path + ".pearl-id", storedStasis.pearlId().toString());
            data.set(path + ".world", world == null ? null : world.getName());
            data.set(path + ".world-uid", world == null ? null : world.getUID().toString());
            data.set(path + ".x", location.getX());
            data.set(path + ".y", location.getY());
            data.set(path + ".z", location.getZ());
            data.set(path + ".yaw", location.getYaw());
            data.set(path + ".pitch", location.getPitch());
            data.set(path + ".created-at", storedStasis.createdAtMillis());
            data.set(path + ".pending-release", storedStasis.pendingRelease());
        }

        try {
            data.save(stasisDataFile);
        } catch (IOException exception) {
            getLogger().warning("Could not save stasis-data.yml: " + exception.getMessage());
        }
    }
}
