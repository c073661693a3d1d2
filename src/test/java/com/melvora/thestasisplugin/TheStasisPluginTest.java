/*
 * Runs the plug-in end to end on the stub server. Each test may write a config.yml under a
 * temporary root, then starts the server. It drives the server with console lines such as join,
 * throw, tick and redstone. It then checks the stored stasis, the player's state as printed by
 * where, the saved stasis-data.yml and the captured log messages. Saves happen on the async
 * scheduler thread, so file checks poll through awaitData, and register needs the player to have
 * joined first.
 */
package com.melvora.thestasisplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.LockSupport;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.entity.EnderPearl;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.ProjectileLaunchEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Drives the plug-in through the stand-in server in stubs/, as a console user would.
 */
class TheStasisPluginTest {

    /**
     * The text describe gives for the block that register throws at; the output of where also
     * begins with it.
     */
    private static final String AT_STASIS = "world 10.0 64.0 10.0";

    @TempDir
    Path root;

    /**
     * Thread-safe, since messages may be published from the async save thread while the test
     * thread reads the list.
     */
    private final List<String> logs = new CopyOnWriteArrayList<>();
    private final Handler capture = new Handler() {
        @Override
        public void publish(LogRecord record) {
            // Keeps the raw, unformatted message, so assertions match the exact text that was
            // logged.
            logs.add(record.getMessage());
        }

        @Override
        public void flush() {
        }

        @Override
        public void close() {
        }
    };
    private Server server;
    private TheStasisPlugin plugin;
    private EnderPearl lastPearl;

    @BeforeEach
    void captureLogs() {
        Logger.getLogger("TheStasisPlugin").addHandler(capture);
    }

    @AfterEach
    void stop() throws Exception {
        // Loggers outlive a test, so the handler must be removed or later tests would keep adding
        // to this list.
        Logger.getLogger("TheStasisPlugin").removeHandler(capture);
        if (server != null) {
            server.stop();
        }
    }

    /**
     * A null config lets the plug-in write its default config.yml; otherwise the file is in place
     * before the server loads the plug-in.
     */
    private void start(String config) throws Exception {
        if (config != null) {
            write("config.yml", config);
        }
        server = new Server(root.toFile(), "world", "nether");
        plugin = (TheStasisPlugin) server.start();
        // Records each launched projectile as the latest pearl; the cast holds because only the
        // throw command launches anything.
        server.getPluginManager().registerEvents(new Listener() {
            @EventHandler
            public void onLaunch(ProjectileLaunchEvent event) {
                lastPearl = (EnderPearl) event.getEntity();
            }
        }, plugin);
    }

    private void write(String name, String text) throws Exception {
        Path folder = Files.createDirectories(root.resolve("plugins/TheStasisPlugin"));
        Files.writeString(folder.resolve(name), text);
    }

    private void run(String... lines) {
        for (String line : lines) {
            // Server.run returns null on success and its usage text for an unknown or malformed
            // command, so a bad line fails here with itself as the message.
            assertNull(server.run(line), line);
        }
    }

    /**
     * Throws a still pearl at 10 64 10 and waits until it is stored.
     */
    private void register(String player) {
        // Zero velocity keeps the pearl still; with default settings it is stored on the 29th
        // tick, so 30 ticks leave one to spare.
        run("throw " + player + " world 10 64 10 0 0 0", "tick 30");
        assertNotNull(stored(player));
    }

    private StoredStasis stored(String player) {
        return plugin.getStoredStasis(server.player(player).getUniqueId());
    }

    /**
     * Polls 100 times, 50 ms apart, about five seconds, because the plug-in writes off the test
     * thread; a missing file counts as empty.
     */
    private String awaitData(String expected) throws Exception {
        Path file = root.resolve("plugins/TheStasisPlugin/stasis-data.yml");
        for (int i = 0; i < 100; i++) {
            String data = Files.exists(file) ? Files.readString(file) : "";
            if (data.contains(expected)) {
                return data;
            }
            Thread.sleep(50L);
        }
        // fail always throws, so this return never completes.
        return fail("stasis-data.yml lacks " + expected);
    }

    @Test
    void startWritesConfigAndLoadsValidEntriesOnly() throws Exception {
        // One entry body: the key's colon, a random pearl-id and coordinates at a four-space
        // indent, then a world name that the caller appends.
        String entry = ":\n    pearl-id: " + UUID.randomUUID() + "\n    x: 1.0\n    y: 70.0\n    z: 2.0\n    world: ";
        UUID kept = UUID.randomUUID();
        // Three entries: a UUID key in nether, a key not-a-uuid in world, and a UUID in mars,
        // which the server lacks; only the first may load.
        write("stasis-data.yml", "stasis:\n  " + kept + entry + "nether\n  not-a-uuid" + entry + "world\n  "
                + UUID.randomUUID() + entry + "mars\n");
        start(null);

        assertTrue(Files.exists(root.resolve("plugins/TheStasisPlugin/config.yml")));
        assertTrue(logs.contains("thestasisplugin is enabled."));
        List<StoredStasis> loaded = plugin.getStoredStasisSnapshot();
        assertEquals(1, loaded.size());
        assertEquals(kept, loaded.get(0).playerId());
        assertEquals("nether", loaded.get(0).location().getWorld().getName());
    }

    @Test
    void stillPearlRegistersAfterMinimumTrackedTicksAndMovingOneDoesNot() throws Exception {
        start(null);
        run("join alice", "join bob", "throw alice world 10 64 10 0 0 0", "tick 28");
        assertNull(stored("alice"));
        // The 29th tick stores the stasis, and by default the pearl itself is then removed.
        run("tick 1");
        assertEquals(AT_STASIS, describe(stored("alice").location()));
        assertFalse(lastPearl.isValid());
        awaitData(server.player("alice").getUniqueId().toString());

        // A pearl moving 0.5 blocks a tick never counts as still, so 40 ticks store nothing.
        run("throw bob world 10 64 10 0.5 0 0", "tick 40");
        assertNull(stored("bob"));
    }

    @Test
    void removedPearlRegistersLateWithHalfTheTrackedTicks() throws Exception {
        start("minimum-stationary-ticks: 5\n");
        // With minimum-stationary-ticks at 5, a still pearl unloaded after 14 ticks is stored and
        // one unloaded after 13 is not, so 14 is the boundary.
        run("join alice", "join bob", "throw alice world 10 64 10 0 0 0", "tick 14", "unload alice");
        assertNotNull(stored("alice"));
        run("throw bob world 10 64 10 0 0 0", "tick 13", "unload bob");
        assertNull(stored("bob"));
    }

    @Test
    void vanillaTeleportNewThrowAndDeathDropTheStasis() throws Exception {
        // Keeping the pearl is needed, because land looks up the owner's newest valid pearl and
        // fails on a removed one.
        start("consume-registered-pearl: false\n");
        run("join alice", "join bob", "join carol");
        register("alice");
        register("bob");
        register("carol");
        run("land alice", "throw bob world 0 64 0 1 0 0", "kill carol");
        assertNull(stored("alice"));
        assertNull(stored("bob"));
        assertNull(stored("carol"));
    }

    @Test
    void redstoneChangeInRangeTeleportsTheOwner() throws Exception {
        start(null);
        run("join alice");
        register("alice");
        // Alice waits in the nether facing 90 30 while riding; the final where shows that release
        // keeps her facing but clears the vehicle and the fall distance.
        run("tp alice nether 0 70 0 90 30", "ride alice");
        server.player("alice").setFallDistance(7.0F);
        // None of these release her: a change from 5 to 5 one block away, a change from 0 to 15
        // three blocks away, and a change in the nether. Tick 3 lets any scheduled teleport run.
        run("redstone world 11 64 10 5 5", "redstone world 13 64 10 0 15", "redstone nether 10 64 10 0 15", "tick 3");
        assertNotNull(stored("alice"));

        run("redstone world 11 64 10 0 15", "tick 3");
        assertNull(stored("alice"));
        // Health 15 is the starting 20 less 5, the pearl damage that the settings test turns off.
        assertEquals(AT_STASIS + " facing 90.0 30.0 health 15.0 fall 0.0 vehicle false", server.run("where alice"));
    }

    @Test
    void pistonsAndInteractionsTriggerOnceButLeftClicksDoNot() throws Exception {
        start(null);
        run("join alice");
        // Extend moves 11 64 10 and 12 64 10, retract moves 11 64 10, and both clicks touch that
        // block; each trigger gets a freshly registered stasis.
        List<String> triggers = List.of("piston extend world 30 64 10 11 64 10 12 64 10",
                "piston retract world 30 64 10 11 64 10", "click alice right world 11 64 10",
                "click alice physical world 11 64 10");
        for (int i = 0; i < triggers.size(); i++) {
            register("alice");
            run("click alice left world 11 64 10");
            assertNotNull(stored("alice"));
            run(triggers.get(i), "tick 3");
            assertNull(stored("alice"), triggers.get(i));
            // Each release costs 5 health and nothing heals it: 15 after the first trigger, then
            // 10, 5 and 0 after the fourth.
            assertEquals(15.0D - 5.0D * i, server.player("alice").getHealth(), triggers.get(i));
        }
    }

    @Test
    void offlineOwnerIsReleasedTwentyTicksAfterJoining() throws Exception {
        start(null);
        run("join alice");
        register("alice");
        // The trigger comes while alice is offline, so the stasis is only marked for release, and
        // that flag is saved.
        run("quit alice", "redstone world 11 64 10 0 15", "tick 5");
        assertTrue(stored("alice").pendingRelease());
        awaitData("pending-release: true");

        // After she rejoins, 19 ticks are too few; 3 more, 22 in all, complete the release at the
        // stasis.
        run("join alice", "tick 19");
        assertNotNull(stored("alice"));
        run("tick 3");
        assertNull(stored("alice"));
        assertTrue(server.run("where alice").startsWith(AT_STASIS));
    }

    @Test
    void restartLoadsWhatStopWrote() throws Exception {
        start(null);
        run("join alice");
        Path data = root.resolve("plugins/TheStasisPlugin/stasis-data.yml");
        // Holds back the save that registration queues until stop has written and cleared the entries.
        Bukkit.getAsyncScheduler().runNow(plugin, task -> {
            // The stub runs async tasks one at a time, so the queued save waits behind this loop.
            // The loop ends once stop has written the file and emptied the entries.
            while (!Files.exists(data) || !plugin.getStoredStasisSnapshot().isEmpty()) {
                LockSupport.parkNanos(1_000_000L);
            }
        });
        register("alice");
        UUID alice = server.player("alice").getUniqueId();
        server.stop();
        assertTrue(Files.readString(data).contains(alice.toString()));

        // A second server over the same root loads the file, and the after-each step stops it.
        start(null);
        assertEquals(AT_STASIS, describe(plugin.getStoredStasis(alice).location()));
    }

    @Test
    void settingsKeepThePearlSkipDamageAndLogSteps() throws Exception {
        start("consume-registered-pearl: false\napply-pearl-damage: false\ndebug: true\n");
        run("join alice");
        register("alice");
        assertTrue(lastPearl.isValid());
        run("redstone world 11 64 10 0 15", "tick 3");
        assertEquals(20.0D, server.player("alice").getHealth());
        assertTrue(logs.stream().anyMatch(line -> line.startsWith("Registered stasis for")));
    }

    @Test
    void settingsHaveFloors() throws Exception {
        // Zero and negative values are raised to floors: 1 for both tick counts. Of the squared
        // values, 0.0001 is 0.01 squared, 1e-8 is 0.0001 squared and 0.25 is 0.5 squared.
        start("minimum-tracked-ticks: 0\nminimum-stationary-ticks: -3\nstationary-distance-threshold: 0\n"
                + "stationary-velocity-threshold: 0\nactivation-radius: 0\n");
        assertEquals(1, plugin.getMinimumTrackedTicks());
        assertEquals(1, plugin.getMinimumStationaryTicks());
        assertEquals(0.0001D, plugin.getStationaryDistanceSquared(), 1e-12);
        assertEquals(1e-8D, plugin.getStationaryVelocitySquared(), 1e-15);
        assertEquals(0.25D, plugin.getActivationRadiusSquared(), 1e-12);
    }

    @Test
    void rejectedTeleportLeavesNoStasisAndNoDamage() throws Exception {
        start(null);
        server.getPluginManager().registerEvents(new Listener() {
            @EventHandler
            public void onTeleport(PlayerTeleportEvent event) {
                // Cancels only teleports with the PLUGIN cause, so other causes still pass.
                event.setCancelled(event.getCause() == PlayerTeleportEvent.TeleportCause.PLUGIN);
            }
        }, plugin);
        run("join alice");
        register("alice");
        run("redstone world 11 64 10 0 15", "tick 3");
        assertNull(stored("alice"));
        // She stays at her join spot with full health, yet the stasis is already gone.
        assertEquals("world 0.0 64.0 0.0 facing 0.0 0.0 health 20.0 fall 0.0 vehicle false", server.run("where alice"));
        assertTrue(logs.contains("Pearl teleport was rejected for alice."));
    }

    /**
     * Four still samples make a streak of 3. A sample too far, too fast or in another world
     * resets it, so one more still sample leaves the longest streak at 3.
     */
    @Test
    void stationaryStreakResetsAndKeepsTheLongest() {
        World world = new World("world");
        Location here = new Location(world, 0, 64, 0);
        List<Location> resets = List.of(new Location(world, 1, 64, 0), here, new Location(new World("nether"), 0, 64, 0));
        for (int i = 0; i < resets.size(); i++) {
            TrackedPearl pearl = new TrackedPearl(UUID.randomUUID(), UUID.randomUUID());
            for (int sample = 0; sample < 4; sample++) {
                pearl.recordLocation(here, 0.0324D, 0.0D, 0.0064D);
            }
            // Only the second case passes a non-zero second value, which makes the pearl too fast
            // while it stays in place. The third case needs recordLocation to cope with a world
            // change, since Location.distanceSquared throws across worlds.
            pearl.recordLocation(resets.get(i), 0.0324D, i == 1 ? 0.01D : 0.0D, 0.0064D);
            pearl.recordLocation(resets.get(i), 0.0324D, 0.0D, 0.0064D);
            assertEquals(3, pearl.maxStationaryTicks(), "reset " + i);
        }
    }

    private String describe(Location at) {
        return at.getWorld().getName() + " " + at.getX() + " " + at.getY() + " " + at.getZ();
    }
}
