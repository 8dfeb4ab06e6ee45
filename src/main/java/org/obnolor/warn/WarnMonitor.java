/*
 * Measures how long each player's region waits before running a task, the CPU use of the thread
 * that serves each region, and the JVM heap use, then warns players when a value stays above its
 * threshold for long enough. start schedules checkTick on the global region scheduler. Each run
 * swaps two sample maps, processes the samples gathered by the previous run, and queues a small
 * task on every online player's region that records its delay, its thread id and that thread's
 * cumulative CPU time. processResults groups players into 64×64-block region keys, takes each
 * region's maximum, and advances the per-region ExceedState timers; the warn methods then message
 * players through per-player cooldowns and start an alarm. stop cancels the repeating task.
 */
package org.obnolor.warn;

import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public class WarnMonitor {

    private final JavaPlugin plugin;
    private final WarnConfig config;
    private final MiniMessage miniMessage;
    /**
     * Holds the repeating global task; it is null before start and after stop.
     */
    private ScheduledTask mainTask;

    /**
     * Used inside the region tasks, so each reading is the CPU time of the region thread that ran
     * the task.
     */
    private final ThreadMXBean threadBean;

    // 測定値をプレイヤーごとに保持
    private record RegionSample(long delayNanos, long wallNanos, long threadId, long cpuNanos) {}
    private record ThreadCpuSnapshot(long wallNanos, long cpuNanos) {}

    // ダブルバッファリング: 直前tickの測定結果を次tickで処理する
    private final Map<UUID, RegionSample> bufferA = new ConcurrentHashMap<>();
    private final Map<UUID, RegionSample> bufferB = new ConcurrentHashMap<>();
    private boolean activeA = true;

    // スレッド CPU 累積時間のスナップショット（delta CPU% 計算用）
    // 処理のたびに新しいマップへ丸ごと差し替える
    private volatile Map<Long, ThreadCpuSnapshot> prevThreadSnapshots = Map.of();

    // 警告状態のトラッキング
    private static class ExceedState {
        long exceedStartMs = 0L;
        long lastWarnMs    = 0L;
    }

    /**
     * Keyed by region key. Entries for regions with no sampled players are removed at the end of
     * processResults.
     */
    private final Map<String, ExceedState> msptExceeds = new ConcurrentHashMap<>();
    private final Map<String, ExceedState> cpuExceeds  = new ConcurrentHashMap<>();
    /**
     * Heap use is server-wide, so RAM has a single state instead of a map.
     */
    private final ExceedState ramExceed = new ExceedState();

    // プレイヤーごとの個別警告クールダウン
    private final Map<UUID, Long> msptLastWarn = new ConcurrentHashMap<>();
    private final Map<UUID, Long> cpuLastWarn  = new ConcurrentHashMap<>();
    private final Map<UUID, Long> ramLastWarn  = new ConcurrentHashMap<>();

    // ウォームアップtickをスキップするためのカウンター
    private long tickCount = 0;

    /**
     * Example: block x 130 gives chunk 130>>4 = 8, which gives region 8>>2 = 2. Block −1 gives
     * chunk −1 and region −1, because arithmetic shifts round toward negative infinity.
     */
    private static final int REGION_SHIFT = 2; // 1 region = 4×4チャンク = 64×64ブロック

    public WarnMonitor(JavaPlugin plugin, WarnConfig config) {
        this.plugin      = plugin;
        this.config      = config;
        // Uses the plugin's shared MiniMessage when it is a WarnPlugin; otherwise a default
        // instance.
        this.miniMessage = plugin instanceof WarnPlugin wp
            ? wp.getMiniMessage()
            : MiniMessage.miniMessage();
        this.threadBean  = ManagementFactory.getThreadMXBean();
    }

    public void start() {
        // A check interval of 1 gives 20 ticks. Zero or a negative value is clamped to 1 tick.
        long intervalTicks = Math.max(1L, config.checkInterval * 20L);
        mainTask = plugin.getServer().getGlobalRegionScheduler().runAtFixedRate(
            plugin,
            this::checkTick,
            20L,           // 20 tick（1秒）後に初回実行
            intervalTicks  // config.checkInterval秒ごと
        );
    }

    public void stop() {
        if (mainTask != null) {
            mainTask.cancel();
            mainTask = null;
        }
    }

    /**
     * Runs on the global region thread. Only this method flips activeA and advances tickCount, so
     * these fields need no locking.
     */
    private void checkTick(ScheduledTask _task) {
        tickCount++;

        boolean needMspt = config.msptEnabled;
        boolean needCpu  = config.cpuEnabled;

        if (needMspt || needCpu) {
            // ダブルバッファの切り替え：前tickのデータ=readyBuffer, 今tickに書き込むbuffer=activeBuffer
            Map<UUID, RegionSample> readyBuffer  = activeA ? bufferA : bufferB;
            activeA = !activeA;
            Map<UUID, RegionSample> activeBuffer = activeA ? bufferA : bufferB;

            // 初回tickの結果は処理しない
            if (tickCount > 1 && !readyBuffer.isEmpty()) {
                processResults(readyBuffer);
            }
            // The map is cleared whether or not it was processed, so it is empty when it becomes
            // the write target again on the next run.
            readyBuffer.clear();

            // measureStartはループ前に確定することで全プレイヤーで同一の基準点を共有する
            Collection<? extends Player> onlinePlayers = Bukkit.getOnlinePlayers();
            if (!onlinePlayers.isEmpty()) {
                long measureStart = System.nanoTime();
                for (Player player : onlinePlayers) {
                    Location loc = player.getLocation();
                    try {
                        plugin.getServer().getRegionScheduler().execute(plugin, loc, () -> {
                            long wallNanos = System.nanoTime();
                            // A region runs the task on its next tick, so a busy region shows a
                            // larger delay. Example: a task that runs 48 ms after measureStart
                            // records 48,000,000 ns, read later as 48 ms.
                            long delay     = wallNanos - measureStart;
                            // 実行したregionスレッドのIDと累積CPU時間を取得
                            long tid = Thread.currentThread().threadId();
                            long cpu = threadBean.getCurrentThreadCpuTime();
                            // Keyed by player UUID, so each player has at most one sample per run.
                            // activeBuffer is captured here, so even a late-running task writes
                            // into the map of the run that queued it.
                            activeBuffer.put(player.getUniqueId(), new RegionSample(delay, wallNanos, tid, cpu));
                        });
                    } catch (Exception ignored) {
                        // スケジュールできなかったプレイヤーは今回の測定から外す
                    }
                }
            }
        }

        // The RAM check runs on every pass, whether or not MSPT or CPU is enabled.
        if (config.ramEnabled) checkRam();
    }

    /**
     * Example of the merge on 231: two samples from the same thread with wall times 100 and 105
     * keep the snapshot taken at 105.
     */
    private void processResults(Map<UUID, RegionSample> samples) {
        long now = System.currentTimeMillis();

        // スレッドごとに最も新しいサンプルを残す
        Map<Long, ThreadCpuSnapshot> currentSnapshots = new HashMap<>();
        for (RegionSample s : samples.values()) {
            currentSnapshots.merge(
                s.threadId,
                new ThreadCpuSnapshot(s.wallNanos, s.cpuNanos),
                (a, b) -> a.wallNanos >= b.wallNanos ? a : b
            );
        }

        Map<String, List<Player>> regionPlayers = new LinkedHashMap<>();
        Map<String, Double> regionMaxMspt = new LinkedHashMap<>();
        Map<String, Double> regionMaxCpu  = new LinkedHashMap<>();

        // Walks the current online players rather than the sample map, so players who left since
        // sampling are dropped and players without a sample are skipped. The region key uses the
        // player's current location.
        for (Player player : Bukkit.getOnlinePlayers()) {
            RegionSample s = samples.get(player.getUniqueId());
            if (s == null) continue;

            String regionKey = getRegionKey(player.getLocation());
            regionPlayers.computeIfAbsent(regionKey, k -> new ArrayList<>()).add(player);

            // Example: a delay of 52,300,000 ns becomes 52.3 ms.
            double delayMs   = s.delayNanos / 1_000_000.0;
            double effectiveMspt;
            if (delayMs <= 0.0) {
                // 負の値は0に丸める
                effectiveMspt = 0.0;
            } else {
                // 生のdelayをそのまま使用
                effectiveMspt = delayMs;
            }
            // A region's value is the largest delay among its players.
            regionMaxMspt.merge(regionKey, effectiveMspt, Math::max);

            // region単位CPU%: delta CPU time計算 ウォームアップスキップは prevThreadSnapshots.isEmpty() で暗示される
            if (config.cpuEnabled && prevThreadSnapshots != null) {
                ThreadCpuSnapshot prev = prevThreadSnapshots.get(s.threadId);
                ThreadCpuSnapshot curr = currentSnapshots.get(s.threadId);
                // CPU% is the CPU the thread used divided by the wall time between its previous
                // and current newest samples. Example: 45 ms of CPU over 50 ms of wall time gives
                // 90%. Regions served by the same thread get the same value.
                if (prev != null && curr != null && curr.wallNanos > prev.wallNanos) {
                    long deltaWall = curr.wallNanos - prev.wallNanos;
                    long deltaCpu  = curr.cpuNanos  - prev.cpuNanos;
                    if (deltaWall > 0) {
                        double cpuPct = (double) deltaCpu / deltaWall * 100.0;
                        regionMaxCpu.merge(regionKey, cpuPct, Math::max);
                    }
                }
            }
        }

        // Threads with no sample in this batch drop out of the snapshots, so a thread needs
        // samples in two consecutive batches to yield a CPU value.
        prevThreadSnapshots = currentSnapshots;

        for (var entry : regionMaxMspt.entrySet()) {
            String regionKey = entry.getKey();
            double mspt      = entry.getValue();
            List<Player> ps  = regionPlayers.getOrDefault(regionKey, List.of());

            if (config.msptEnabled) {
                ExceedState state = msptExceeds.computeIfAbsent(regionKey, k -> new ExceedState());
                if (mspt > config.msptThreshold) {
                    if (state.exceedStartMs == 0L) state.exceedStartMs = now;
                    long elapsed = (now - state.exceedStartMs) / 1000L;
                    // Elapsed time is counted in whole seconds. Example with duration 10 and
                    // cooldown 15: a region above the threshold from t = 0 warns at t ≥ 10 s, and
                    // then no sooner than 15 s after that while it stays high. Dropping below the
                    // threshold resets the start time but not lastWarnMs.
                    if (elapsed >= config.msptDuration && now - state.lastWarnMs >= config.warningCooldown * 1000L) {
                        state.lastWarnMs = now;
                        warnMspt(regionKey, mspt, ps);
                    }
                } else {
                    state.exceedStartMs = 0L;
                }
            }
        }

        // Regions with no CPU value in this batch leave their CPU state unchanged.
        for (var entry : regionMaxCpu.entrySet()) {
            String regionKey = entry.getKey();
            double cpuPct    = entry.getValue();
            List<Player> ps  = regionPlayers.getOrDefault(regionKey, List.of());

            if (config.cpuEnabled) {
                ExceedState state = cpuExceeds.computeIfAbsent(regionKey, k -> new ExceedState());
                if (cpuPct > config.cpuThreshold) {
                    if (state.exceedStartMs == 0L) state.exceedStartMs = now;
                    long elapsed = (now - state.exceedStartMs) / 1000L;
                    if (elapsed >= config.cpuDuration && now - state.lastWarnMs >= config.warningCooldown * 1000L) {
                        state.lastWarnMs = now;
                        warnCpu(regionKey, cpuPct, ps);
                    }
                } else {
                    state.exceedStartMs = 0L;
                }
            }
        }

        // States are removed only for regions with no sampled player. The timers of regions that
        // merely lacked a CPU value are kept.
        if (config.msptEnabled) msptExceeds.keySet().removeIf(k -> !regionPlayers.containsKey(k));
        if (config.cpuEnabled)  cpuExceeds.keySet().removeIf(k -> !regionPlayers.containsKey(k));
    }

    private void checkRam() {
        Runtime runtime = Runtime.getRuntime();
        long maxMem = runtime.maxMemory();
        if (maxMem <= 0) return;

        // Example: 3.6 GB used of a 4 GB maximum is 90.0%. That does not trigger the default
        // threshold of 90, because the comparison is strictly greater than.
        long usedMem    = runtime.totalMemory() - runtime.freeMemory();
        double ramPct   = (double) usedMem / maxMem * 100.0;
        long now        = System.currentTimeMillis();

        if (ramPct > config.ramThreshold) {
            if (ramExceed.exceedStartMs == 0L) ramExceed.exceedStartMs = now;
            long elapsed = (now - ramExceed.exceedStartMs) / 1000L;
            if (elapsed >= config.ramDuration && now - ramExceed.lastWarnMs >= config.warningCooldown * 1000L) {
                ramExceed.lastWarnMs = now;
                warnRam(ramPct);
            }
        } else {
            ramExceed.exceedStartMs = 0L;
        }
    }

    /**
     * Players with warn.notify or op receive the detailed template for a high region anywhere;
     * other players receive it only while standing in that region. All recipients share one MSPT
     * cooldown per player across regions, so a warning about one region suppresses another
     * region's warning for that player until the cooldown passes.
     */
    private void warnMspt(String regionKey, double mspt, List<Player> regionPlayers) {
        plugin.getLogger().warning(String.format(
            "⚠ MSPT %.1fms (threshold %.1fms) in region %s",
            mspt, config.msptThreshold, regionKey));

        String msptStr = String.format("%.1f", mspt);
        for (Player player : Bukkit.getOnlinePlayers()) {
            String playerRegion = getRegionKey(player.getLocation());
            boolean isOp = player.hasPermission("warn.notify") || player.isOp();
            if (isOp) {
                // OP権限: region名と中心座標を表示
                int[] coords = regionCenterCoords(regionKey);
                // unparsed placeholders insert the text without reading it as tags, so tag syntax
                // in a world name is shown literally.
                Component msg = miniMessage.deserialize(config.msgMsptWarningOp,
                    Placeholder.unparsed("mspt", msptStr),
                    Placeholder.unparsed("region", regionKey),
                    Placeholder.unparsed("x", String.valueOf(coords[0])),
                    Placeholder.unparsed("z", String.valueOf(coords[1])));
                sendIfCooldown(player, msptLastWarn, msg);
            } else if (playerRegion.equals(regionKey)) {
                Component msg = miniMessage.deserialize(config.msgMsptWarning,
                    Placeholder.unparsed("mspt", msptStr));
                sendIfCooldown(player, msptLastWarn, msg);
            }
        }
    }

    /**
     * Follows the same rules as warnMspt, using the CPU templates and the CPU cooldown map.
     */
    private void warnCpu(String regionKey, double cpuPct, List<Player> regionPlayers) {
        plugin.getLogger().warning(String.format(
            "⚠ CPU %.1f%% (threshold %.1f%%) in region %s",
            cpuPct, config.cpuThreshold, regionKey));

        String cpuStr = String.format("%.1f", cpuPct);
        for (Player player : Bukkit.getOnlinePlayers()) {
            String playerRegion = getRegionKey(player.getLocation());
            boolean isOp = player.hasPermission("warn.notify") || player.isOp();
            if (isOp) {
                int[] coords = regionCenterCoords(regionKey);
                Component msg = miniMessage.deserialize(config.msgCpuWarningOp,
                    Placeholder.unparsed("cpu", cpuStr),
                    Placeholder.unparsed("region", regionKey),
                    Placeholder.unparsed("x", String.valueOf(coords[0])),
                    Placeholder.unparsed("z", String.valueOf(coords[1])));
                sendIfCooldown(player, cpuLastWarn, msg);
            } else if (playerRegion.equals(regionKey)) {
                Component msg = miniMessage.deserialize(config.msgCpuWarning,
                    Placeholder.unparsed("cpu", cpuStr));
                sendIfCooldown(player, cpuLastWarn, msg);
            }
        }
    }

    private void warnRam(double ramPct) {
        plugin.getLogger().warning(String.format(
            "⚠ RAM usage %.1f%% exceeded threshold %.1f%%",
            ramPct, config.ramThreshold));

        String ramStr = String.format("%.1f", ramPct);
        for (Player player : Bukkit.getOnlinePlayers()) {
            // Every online player receives the RAM message, subject to the RAM cooldown.
            Component msg = miniMessage.deserialize(config.msgRamWarning,
                Placeholder.unparsed("ram", ramStr));
            sendIfCooldown(player, ramLastWarn, msg);
        }
    }

    private void sendIfCooldown(Player player, Map<UUID, Long> cooldownMap, Component message) {
        long now = System.currentTimeMillis();
        Long last = cooldownMap.get(player.getUniqueId());
        // The send time is recorded before sending, and the alarm plays only when a message is
        // actually sent.
        if (last == null || now - last >= config.warningCooldown * 1000L) {
            cooldownMap.put(player.getUniqueId(), now);
            player.sendMessage(message);
            playAlarm(player);
        }
    }

    // プレイヤーのスケジューラで音を繰り返し鳴らし、alarmDurationSec後に止める
    private void playAlarm(Player player) {
        if (!config.alarmEnabled) return;

        // Example: 3 seconds is 60 ticks; with an interval of 2, the sound plays about 30 times.
        long totalTicks    = config.alarmDurationSec * 20L;
        long intervalTicks = Math.max(1, config.alarmIntervalTicks);

        // The player's own scheduler runs the sound on whichever region currently owns the player.
        ScheduledTask soundTask = player.getScheduler().runAtFixedRate(
            plugin,
            task -> player.playSound(
                player.getLocation(),
                config.alarmSound,
                config.alarmVolume,
                config.alarmPitch
            ),
            null,
            1L,               // 1tick後に開始
            intervalTicks     // config.alarmIntervalTicksごと繰り返し
        );

        // A second, delayed task on the same scheduler cancels the repeating sound after
        // totalTicks.
        player.getScheduler().runDelayed(
            plugin, task -> soundTask.cancel(), null, totalTicks
        );
    }

    private String getRegionKey(Location loc) {
        if (loc.getWorld() == null) return "unknown";
        int cx = loc.getBlockX() >> 4;
        int cz = loc.getBlockZ() >> 4;
        // Example: block (130, −1) in "world" gives "world/r2,-1".
        return loc.getWorld().getName() + "/r" + (cx >> REGION_SHIFT) + "," + (cz >> REGION_SHIFT);
    }

    /**
     * Parses a key from getRegionKey back into the block coordinates of the region's center.
     * Example: "world/r2,-1" gives {2·64+32, −1·64+32} = {160, −32}. "unknown" and malformed keys
     * give {0, 0}. Splitting at the last slash still works when a world name contains a slash.
     */
    private static int[] regionCenterCoords(String regionKey) {
        // regionKey = "world/rX,Z"
        int slash = regionKey.lastIndexOf('/');
        if (slash < 0) return new int[]{0, 0};
        String coords = regionKey.substring(slash + 1); // "rX,Z"
        if (!coords.startsWith("r")) return new int[]{0, 0};
        String[] parts = coords.substring(1).split(",");
        if (parts.length != 2) return new int[]{0, 0};
        try {
            int rx = Integer.parseInt(parts[0]);
            int rz = Integer.parseInt(parts[1]);
            // 1 region = 2^REGION_SHIFT chunks × 16 blocks/chunk = 64 blocks wide
            final int regionBlockSize = 16 << REGION_SHIFT; // 64
            return new int[]{rx * regionBlockSize + regionBlockSize / 2,
                             rz * regionBlockSize + regionBlockSize / 2};
        } catch (NumberFormatException e) {
            return new int[]{0, 0};
        }
    }
}
