// Stand-in for the Paper server (stubs/): not the real server code. It holds the worlds, players
// and pearls, loads the plug-in that plugin.yml names, ticks the entity schedulers and turns
// console lines into the events that a real server fires.
package org.bukkit;

import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.block.Block;
import org.bukkit.entity.EnderPearl;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockPistonExtendEvent;
import org.bukkit.event.block.BlockPistonRetractEvent;
import org.bukkit.event.block.BlockRedstoneEvent;
import org.bukkit.event.entity.EntityRemoveEvent;
import org.bukkit.event.entity.ProjectileLaunchEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.util.Vector;

public class Server {

    private static final String USAGE = "usage: join|quit|ride|land|unload|kill|where <player>"
            + " | tp <player> <world> <x> <y> <z> <yaw> <pitch> | throw <player> <world> <x> <y> <z> <vx> <vy> <vz>"
            + " | pearl <player> <vx> <vy> <vz> | tick <n> | redstone <world> <x> <y> <z> <old> <new>"
            + " | piston extend|retract <world> <x> <y> <z> [<x> <y> <z>...]"
            + " | click <player> right|left|physical <world> <x> <y> <z> | stop";

    final Map<String, World> worlds = new LinkedHashMap<>();
    final Map<String, Player> players = new LinkedHashMap<>();
    final AsyncScheduler asyncScheduler = new AsyncScheduler();
    private final List<EnderPearl> pearls = new ArrayList<>();
    private final PluginManager pluginManager = new PluginManager();
    private final File pluginsFolder;
    private JavaPlugin plugin;

    /**
     * The plug-in's data folder is plugins/&lt;name&gt;/ under root. With no world names there is
     * one world, "world".
     */
    public Server(File root, String... worldNames) {
        this.pluginsFolder = new File(root, "plugins");
        for (String name : worldNames.length == 0 ? new String[] {"world"} : worldNames) {
            worlds.put(name, new World(name));
        }
        // Replaces any earlier server, so tests can build one per case; Bukkit's setServer refuses
        // a second server.
        Bukkit.server = this;
    }

    /**
     * The console: one command a line, until stop or the end of input.
     */
    public static void main(String[] args) throws Exception {
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%3$s %4$s] %5$s%n");
        Server server = new Server(new File("."), args);
        server.start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line = in.readLine(); line != null && !line.trim().equals("stop"); line = in.readLine()) {
            String output = server.run(line);
            if (output != null) {
                System.out.println(output);
            }
        }
        server.stop();
    }

    public JavaPlugin start() throws Exception {
        plugin = JavaPlugin.load(this, pluginsFolder);
        plugin.onEnable();
        return plugin;
    }

    /**
     * Disables the plug-in, then lets the async tasks already handed in finish.
     */
    public void stop() throws InterruptedException {
        plugin.onDisable();
        asyncScheduler.shutdown();
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public Player player(String name) {
        Player player = players.get(name);
        if (player == null) {
            throw new IllegalArgumentException("Unknown player " + name);
        }
        return player;
    }

    /**
     * Every live pearl moves by its velocity, then the due entity tasks run.
     */
    public void tick() {
        pearls.removeIf(pearl -> !pearl.isValid());
        pearls.forEach(EnderPearl::fly);
        List<Entity> entities = new ArrayList<>(players.values());
        entities.addAll(pearls);
        entities.forEach(entity -> entity.getScheduler().tick());
    }

    /**
     * Runs one console command and returns what it prints, or null.
     */
    public String run(String line) {
        String[] a = line.trim().split("\\s+");
        try {
            switch (a[0]) {
                case "" -> {
                    return null;
                }
                case "join" -> {
                    Player player = players.computeIfAbsent(a[1],
                            name -> new Player(name, new Location(worlds.values().iterator().next(), 0, 64, 0)));
                    player.setOnline(true);
                    pluginManager.callEvent(new PlayerJoinEvent(player));
                }
                case "quit" -> player(a[1]).setOnline(false);
                case "tp" -> player(a[1]).moveTo(location(a, 2, Float.parseFloat(a[6]), Float.parseFloat(a[7])));
                case "ride" -> player(a[1]).enterVehicle();
                case "throw" -> {
                    EnderPearl pearl = new EnderPearl(player(a[1]), location(a, 2, 0.0F, 0.0F), vector(a, 6));
                    pearls.add(pearl);
                    // The pearl is already added and stays whatever listeners do, whereas a real
                    // server drops a projectile whose launch is cancelled.
                    pluginManager.callEvent(new ProjectileLaunchEvent(pearl));
                }
                case "pearl" -> newestPearl(a[1]).setVelocity(vector(a, 2));
                case "land" -> {
                    EnderPearl pearl = newestPearl(a[1]);
                    Player player = player(a[1]);
                    Location target = pearl.getLocation();
                    target.setYaw(player.getLocation().getYaw());
                    target.setPitch(player.getLocation().getPitch());
                    // Moves the owner without the fall damage that a real pearl landing deals.
                    player.teleportAsync(target, PlayerTeleportEvent.TeleportCause.ENDER_PEARL);
                    pearl.remove(EntityRemoveEvent.Cause.HIT);
                }
                case "unload" -> newestPearl(a[1]).remove(EntityRemoveEvent.Cause.UNLOAD);
                case "tick" -> {
                    for (int i = Integer.parseInt(a[1]); i > 0; i--) {
                        tick();
                    }
                }
                case "redstone" -> pluginManager.callEvent(
                        new BlockRedstoneEvent(block(a[1], a, 2), Integer.parseInt(a[5]), Integer.parseInt(a[6])));
                case "piston" -> {
                    List<Block> moved = new ArrayList<>();
                    for (int i = 6; i < a.length; i += 3) {
                        moved.add(block(a[2], a, i));
                    }
                    Block piston = block(a[2], a, 3);
                    pluginManager.callEvent(switch (a[1]) {
                        case "extend" -> new BlockPistonExtendEvent(piston, moved);
                        case "retract" -> new BlockPistonRetractEvent(piston, moved);
                        default -> throw new IllegalArgumentException(a[1]);
                    });
                }
                case "click" -> pluginManager.callEvent(new PlayerInteractEvent(player(a[1]), switch (a[2]) {
                    case "right" -> Action.RIGHT_CLICK_BLOCK;
                    case "left" -> Action.LEFT_CLICK_BLOCK;
                    case "physical" -> Action.PHYSICAL;
                    default -> throw new IllegalArgumentException(a[2]);
                }, block(a[3], a, 4)));
                case "kill" -> player(a[1]).damage(player(a[1]).getHealth());
                case "where" -> {
                    Player player = player(a[1]);
                    Location at = player.getLocation();
                    return at.getWorld().getName() + " " + at.getX() + " " + at.getY() + " " + at.getZ()
                            + " facing " + at.getYaw() + " " + at.getPitch() + " health " + player.getHealth()
                            + " fall " + player.getFallDistance() + " vehicle " + player.isInsideVehicle();
                }
                default -> {
                    return USAGE;
                }
            }
        } catch (RuntimeException exception) {
            return USAGE;
        }
        return null;
    }

    private World world(String name) {
        World world = worlds.get(name);
        if (world == null) {
            throw new IllegalArgumentException("Unknown world " + name);
        }
        return world;
    }

    private Location location(String[] a, int at, float yaw, float pitch) {
        return new Location(world(a[at]), Double.parseDouble(a[at + 1]), Double.parseDouble(a[at + 2]),
                Double.parseDouble(a[at + 3]), yaw, pitch);
    }

    private Block block(String world, String[] a, int at) {
        return new Block(new Location(world(world), Integer.parseInt(a[at]), Integer.parseInt(a[at + 1]),
                Integer.parseInt(a[at + 2])));
    }

    private Vector vector(String[] a, int at) {
        return new Vector(Double.parseDouble(a[at]), Double.parseDouble(a[at + 1]), Double.parseDouble(a[at + 2]));
    }

    /**
     * The player's latest pearl that is still in the world.
     */
    private EnderPearl newestPearl(String name) {
        Player player = player(name);
        for (int i = pearls.size() - 1; i >= 0; i--) {
            if (pearls.get(i).isValid() && pearls.get(i).getShooter() == player) {
                return pearls.get(i);
            }
        }
        throw new IllegalArgumentException("No pearl of " + name);
    }
}
