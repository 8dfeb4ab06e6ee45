/* Stand-in for Folia's RegionScheduler: tasks on the thread of the region that holds a location. */
package io.papermc.paper.threadedregions.scheduler;

import org.bukkit.Location;
import org.bukkit.plugin.java.JavaPlugin;

public interface RegionScheduler {

    void execute(JavaPlugin plugin, Location location, Runnable run);
}
