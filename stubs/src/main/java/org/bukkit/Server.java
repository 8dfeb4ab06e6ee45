/*
 * Stand-in for the Paper/Folia server: Bukkit's Server and the host that loads plug-in jars, ticks 20
 * times a second, runs each region of 64 by 64 blocks on a thread of its own and reads console lines.
 * It is written for the calls of the plug-ins it runs, and is not the real server.
 */
package org.bukkit;

import io.papermc.paper.command.brigadier.Commands;
import io.papermc.paper.plugin.lifecycle.event.types.LifecycleEvents;
import io.papermc.paper.threadedregions.scheduler.EntityScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import io.papermc.paper.threadedregions.scheduler.RegionScheduler;
import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

import net.kyori.adventure.text.Component;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

public class Server implements GlobalRegionScheduler, RegionScheduler, EntityScheduler {

    private static final class Task implements ScheduledTask {
        private final Consumer<ScheduledTask> body;
        private final long period;
        private long next;
        private volatile boolean cancelled;

        private Task(Consumer<ScheduledTask> body, long next, long period) {
            this.body = body;
            this.next = next;
            this.period = period;
        }

        @Override
        public void cancel() {
            cancelled = true;
        }
    }

    /** A region's own thread, and the milliseconds of busy CPU it spends in each of its ticks. */
    private record Region(ExecutorService thread, AtomicLong lagMillis) {}

    private final File root;
    private final PrintStream out;
    private final World world = new World("world");
    private final CommandSender console = new CommandSender(this, "Console", true, Set.of());
    private final Commands commands = new Commands();
    private final Map<String, Player> players = new LinkedHashMap<>();
    private final List<JavaPlugin> plugins = new ArrayList<>();
    private final List<Task> tasks = new CopyOnWriteArrayList<>();
    private final Map<String, Region> regions = new ConcurrentHashMap<>();
    private long currentTick;

    /** A server whose plug-ins keep their data under root/plugins and whose console output goes to out. */
    public Server(File root, PrintStream out) {
        this.root = root;
        this.out = out;
        Bukkit.setServer(this);
    }

    /** Loads the plug-in jars named on the command line, then ticks and runs console lines until stop. */
    public static void main(String[] args) throws Exception {
        Server server = new Server(new File("."), System.out);
        for (String jar : args) server.load(new File(jar));
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            Scanner in = new Scanner(System.in);
            while (in.hasNextLine()) lines.add(in.nextLine());
            lines.add("stop");
        });
        reader.setDaemon(true);
        reader.start();
        while (true) {
            long start = System.nanoTime();
            try {
                for (String line; (line = lines.poll()) != null; ) {
                    if (!server.console(line)) {
                        server.stop();
                        return;
                    }
                }
                server.tick();
            } catch (RuntimeException e) {
                server.print("Error: " + e);
            }
            Thread.sleep(Math.max(0, 50 - (System.nanoTime() - start) / 1_000_000));
        }
    }

    /** Loads a plug-in jar (or classes folder) by its plugin.yml, enables it and hands it the command registrar. */
    public void load(File file) throws Exception {
        URLClassLoader loader = new URLClassLoader(new URL[] {file.toURI().toURL()}, Server.class.getClassLoader());
        Map<String, Object> description;
        try (InputStream in = loader.findResource("plugin.yml").openStream()) {
            description = new Yaml().load(in);
        }
        String name = (String) description.get("name");
        JavaPlugin plugin = (JavaPlugin) loader.loadClass((String) description.get("main"))
            .getDeclaredConstructor().newInstance();
        plugin.init(this, name, new File(root, "plugins/" + name));
        plugins.add(plugin);
        plugin.onEnable();
        plugin.getLifecycleManager().fire(LifecycleEvents.COMMANDS, () -> commands);
    }

    /** Runs one console line: join, lag, sudo, stop, or a command typed at the console. False for stop. */
    public boolean console(String line) {
        String[] words = line.trim().split(" +");
        switch (words[0]) {
            case "join" -> {
                Set<String> permissions = new HashSet<>(Arrays.asList(words).subList(4, words.length));
                Location location = new Location(world, Integer.parseInt(words[2]), 64, Integer.parseInt(words[3]));
                players.put(words[1], new Player(this, words[1], location, permissions.remove("op"), permissions));
            }
            case "lag" -> region(world, Integer.parseInt(words[1]), Integer.parseInt(words[2]))
                .lagMillis().set(Long.parseLong(words[3]));
            case "sudo" -> type(players.get(words[1]), line.trim().split(" +", 3)[2]);
            case "stop" -> {
                return false;
            }
            default -> type(console, line);
        }
        return true;
    }

    private void type(CommandSender sender, String line) {
        if (!commands.dispatch(sender, line)) {
            sender.sendMessage(Component.text("Unknown command or no permission: " + line.trim()));
        }
    }

    /** One tick: every region starts its tick, due tasks run, then the tick waits until every region is done. */
    public void tick() {
        currentTick++;
        for (Region region : regions.values()) region.thread().execute(() -> busy(region.lagMillis().get()));
        for (Task task : tasks) {
            if (task.cancelled) {
                tasks.remove(task);
            } else if (task.next <= currentTick) {
                if (task.period > 0) task.next += task.period;
                else task.cancel();
                // Every task, entity tasks included, runs here on the thread calling tick, not on
                // a region's thread as in Folia.
                task.body.accept(task);
            }
        }
        for (Region region : regions.values()) CompletableFuture.runAsync(() -> {}, region.thread()).join();
    }

    private static void busy(long millis) {
        long end = System.nanoTime() + millis * 1_000_000;
        while (System.nanoTime() < end) Thread.onSpinWait();
    }

    /** Disables every plug-in and ends the region threads. */
    public void stop() {
        for (JavaPlugin plugin : plugins) plugin.onDisable();
        for (Region region : regions.values()) region.thread().shutdown();
    }

    public void print(String line) {
        out.println(line);
    }

    public Collection<Player> getOnlinePlayers() {
        return players.values();
    }

    public GlobalRegionScheduler getGlobalRegionScheduler() {
        return this;
    }

    public RegionScheduler getRegionScheduler() {
        return this;
    }

    private Region region(World world, int blockX, int blockZ) {
        return regions.computeIfAbsent(world.getName() + "/" + (blockX >> 6) + "," + (blockZ >> 6), key -> new Region(
            Executors.newSingleThreadExecutor(run -> {
                Thread thread = new Thread(run, "Region " + key);
                thread.setDaemon(true);
                return thread;
            }),
            new AtomicLong()));
    }

    private ScheduledTask schedule(Consumer<ScheduledTask> body, long delay, long period) {
        Task task = new Task(body, currentTick + delay, period);
        tasks.add(task);
        return task;
    }

    @Override
    public ScheduledTask runAtFixedRate(JavaPlugin plugin, Consumer<ScheduledTask> task, long initialDelayTicks,
                                        long periodTicks) {
        // Folia's global scheduler treats a delay or period below 1 as 1. Here a period of 0 or
        // less runs the task once and cancels it, and delays of 0 and 1 both first run on the next
        // tick.
        return schedule(task, initialDelayTicks, periodTicks);
    }

    @Override
    public ScheduledTask runAtFixedRate(JavaPlugin plugin, Consumer<ScheduledTask> task, Runnable retired,
                                        long initialDelayTicks, long periodTicks) {
        // retired is ignored and players never leave. Folia runs it when the entity is removed,
        // and returns null if the entity is already gone.
        return schedule(task, initialDelayTicks, periodTicks);
    }

    @Override
    public ScheduledTask runDelayed(JavaPlugin plugin, Consumer<ScheduledTask> task, Runnable retired, long delayTicks) {
        return schedule(task, delayTicks, 0);
    }

    @Override
    public void execute(JavaPlugin plugin, Location location, Runnable run) {
        region(location.getWorld(), location.getBlockX(), location.getBlockZ()).thread().execute(run);
    }
}
