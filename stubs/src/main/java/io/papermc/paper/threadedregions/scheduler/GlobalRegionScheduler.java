/* Stand-in for Folia's GlobalRegionScheduler: tasks on the server's tick thread. */
package io.papermc.paper.threadedregions.scheduler;

import java.util.function.Consumer;

import org.bukkit.plugin.java.JavaPlugin;

public interface GlobalRegionScheduler {

    ScheduledTask runAtFixedRate(JavaPlugin plugin, Consumer<ScheduledTask> task, long initialDelayTicks, long periodTicks);
}
