/* Stand-in for Bukkit's CommandSender: an op holds every permission; messages are printed as plain text. */
package org.bukkit.command;

import java.util.Set;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Server;

public class CommandSender {

    protected final Server server;
    protected final String name;
    private final boolean op;
    private final Set<String> permissions;

    public CommandSender(Server server, String name, boolean op, Set<String> permissions) {
        this.server = server;
        this.name = name;
        this.op = op;
        this.permissions = permissions;
    }

    public boolean isOp() {
        return op;
    }

    public boolean hasPermission(String permission) {
        // Bukkit gives ops only permissions that default to op or true; here an op passes any
        // name.
        return op || permissions.contains(permission);
    }

    public void sendMessage(Component message) {
        server.print("[" + name + "] " + PlainTextComponentSerializer.plainText().serialize(message));
    }
}
