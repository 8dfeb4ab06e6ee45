/* Stand-in for Bukkit's Player: a player standing at one place; sounds are printed, not played. */
package org.bukkit.entity;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;

import java.util.Set;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.Sound;
import org.bukkit.command.CommandSender;

public class Player extends CommandSender {

    private final UUID uniqueId = UUID.randomUUID();
    private final Location location;

    public Player(Server server, String name, Location location, boolean op, Set<String> permissions) {
        super(server, name, op, permissions);
        this.location = location;
    }

    public UUID getUniqueId() {
        return uniqueId;
    }

    public Location getLocation() {
        return location;
    }

    /** The player's tasks run on the server's ticks. */
    public EntityScheduler getScheduler() {
        return server;
    }

    public void playSound(Location location, Sound sound, float volume, float pitch) {
        server.print("[" + name + "] sound " + sound.key() + " " + volume + " " + pitch);
    }
}
