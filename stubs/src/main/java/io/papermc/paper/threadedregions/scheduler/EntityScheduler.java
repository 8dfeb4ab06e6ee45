/* Stand-in for Folia's EntityScheduler: an entity's tasks, run by the server's ticks. */
package io.papermc.paper.threadedregions.scheduler;

import java.util.function.Consumer;

import org.bukkit.plugin.java.JavaPlugin;

public interface EntityScheduler {

    ScheduledTask runAtFixedRate(JavaPlugin plugin, Consumer<ScheduledTask> task, Runnable retired,
                                 long initialDelayTicks, long periodTicks);

    ScheduledTask runDelayed(JavaPlugin plugin, Consumer<ScheduledTask> task, Runnable retired, long delayTicks);
}
