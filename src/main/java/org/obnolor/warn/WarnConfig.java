/*
 * Loads the plugin's configuration once, at construction, into public final fields, and uses the
 * built-in default for any key that is missing. WarnMonitor reads these values on every check: the
 * thresholds, the durations and cooldown in seconds, the alarm settings, and the MiniMessage
 * templates whose <mspt>, <cpu>, <ram>, <region>, <x> and <z> tags it fills in. A reload does not
 * change an instance; it builds a new one and passes it to a new monitor.
 */
package org.obnolor.warn;

import org.bukkit.NamespacedKey;
import org.bukkit.Registry;
import org.bukkit.Sound;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

public class WarnConfig {

    /**
     * The MSPT threshold is in milliseconds and is compared with the largest scheduling delay
     * among a region's players. The duration is the number of whole seconds the threshold must
     * stay exceeded before the first warning.
     */
    public final boolean msptEnabled;
    public final double msptThreshold;
    public final int msptDuration;

    /**
     * The CPU threshold is a percentage: the CPU time of the region thread divided by the wall
     * time between two samples of it.
     */
    public final boolean cpuEnabled;
    public final double cpuThreshold;
    public final int cpuDuration;

    /**
     * The RAM threshold is a percentage of the JVM's maximum heap.
     */
    public final boolean ramEnabled;
    public final double ramThreshold;
    public final int ramDuration;

    /**
     * The check interval is in seconds; WarnMonitor.start multiplies it by 20 to get ticks. The
     * warning cooldown, also in seconds, applies both to each exceed state and to each player.
     */
    public final int checkInterval;
    public final int warningCooldown;

    public final boolean alarmEnabled;
    public final Sound alarmSound;
    public final float alarmVolume;
    public final float alarmPitch;
    /**
     * The alarm duration is in seconds, while the alarm interval is in ticks; playAlarm clamps the
     * interval to at least 1.
     */
    public final int alarmDurationSec;
    public final int alarmIntervalTicks;

    public final String msgMsptWarning;
    public final String msgMsptWarningOp;
    public final String msgCpuWarning;
    public final String msgCpuWarningOp;
    public final String msgRamWarning;

    public WarnConfig(JavaPlugin plugin) {
        FileConfiguration cfg = plugin.getConfig();
        msptEnabled   = cfg.getBoolean("mspt.enabled", true);
        msptThreshold = cfg.getDouble("mspt.threshold", 45.0);
        msptDuration  = cfg.getInt("mspt.duration", 10);
        cpuEnabled    = cfg.getBoolean("cpu.enabled", true);
        cpuThreshold  = cfg.getDouble("cpu.threshold", 90.0);
        cpuDuration   = cfg.getInt("cpu.duration", 10);
        ramEnabled    = cfg.getBoolean("ram.enabled", true);
        ramThreshold  = cfg.getDouble("ram.threshold", 90.0);
        ramDuration   = cfg.getInt("ram.duration", 10);
        checkInterval    = cfg.getInt("check-interval", 1);
        warningCooldown  = cfg.getInt("warning-cooldown", 15);

        alarmEnabled       = cfg.getBoolean("alarm.enabled", true);
        // Bukkit stores only doubles here, so volume and pitch are narrowed to the float that
        // playSound takes.
        alarmVolume        = (float) cfg.getDouble("alarm.volume", 1.0);
        alarmPitch         = (float) cfg.getDouble("alarm.pitch", 1.0);
        alarmDurationSec   = cfg.getInt("alarm.duration", 3);
        alarmIntervalTicks = cfg.getInt("alarm.interval", 2);
        String soundName   = cfg.getString("alarm.sound", "BLOCK_NOTE_BLOCK_PLING");
        alarmSound         = resolveSound(soundName, plugin);

        msgMsptWarning = cfg.getString("messages.mspt-warning",
            "<red>⚠ MSPT is high (<mspt>ms) in your region!</red>");
        msgMsptWarningOp = cfg.getString("messages.mspt-warning-op",
            "<red>⚠ MSPT is high (<mspt>ms) in region <region> (<x> <z>)!</red>");
        msgCpuWarning = cfg.getString("messages.cpu-warning",
            "<red>⚠ CPU usage is high (<cpu>%) in your region!</red>");
        msgCpuWarningOp = cfg.getString("messages.cpu-warning-op",
            "<red>⚠ CPU usage is high (<cpu>%) in region <region> (<x> <z>)!</red>");
        msgRamWarning = cfg.getString("messages.ram-warning",
            "<red>⚠ Server RAM usage is high (<ram>%)!</red>");
    }

    /** configの文字列からSoundを解決。存在しなければ安全に PLING に退避しwarnも吐く */
    private static Sound resolveSound(String name, JavaPlugin plugin) {
        // The lowercased name is tried first as a key in the minecraft namespace (unless it holds a
        // colon), then as a full "namespace:key" string, then as an enum-style name such as
        // BLOCK_NOTE_BLOCK_PLING, against each key with its dots read as underscores. A miss on
        // all is logged and replaced by the note block pling sound.
        Sound s = name.indexOf(':') < 0 ? Registry.SOUNDS.get(NamespacedKey.minecraft(name.toLowerCase())) : null;
        if (s == null) s = Registry.SOUNDS.get(NamespacedKey.fromString(name.toLowerCase()));
        // The loop does not stop at a match, so when several keys match, the one iterated last is
        // kept.
        if (s == null) for (Sound t : Registry.SOUNDS) if (t.key().value().replace('.', '_').equals(name.toLowerCase())) s = t;
        if (s != null) return s;
        plugin.getLogger().warning(
            "Unknown alarm sound '" + name + "', falling back to BLOCK_NOTE_BLOCK_PLING");
        return Registry.SOUNDS.get(NamespacedKey.minecraft("block.note_block.pling"));
    }
}
