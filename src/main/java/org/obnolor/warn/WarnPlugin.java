/*
 * Serves as the Paper plugin's entry point: on enable it creates a shared MiniMessage, copies the
 * default config, builds a WarnConfig, starts a WarnMonitor, and registers the /warn reload
 * command. reload rereads the file, stops the running monitor, and starts a new monitor with a
 * fresh config, so every timer, cooldown and CPU snapshot starts over.
 */
package org.obnolor.warn;

import io.papermc.paper.command.brigadier.Commands;
import io.papermc.paper.plugin.lifecycle.event.types.LifecycleEvents;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.plugin.java.JavaPlugin;

public final class WarnPlugin extends JavaPlugin {

    private WarnConfig config;
    private WarnMonitor monitor;
    private MiniMessage miniMessage;

    @Override
    public void onEnable() {
        // Created before the monitor, because WarnMonitor's constructor fetches it through
        // getMiniMessage.
        this.miniMessage = MiniMessage.miniMessage();

        // Runs before WarnConfig is built, so the values are read from the saved file.
        saveDefaultConfig();
        this.config = new WarnConfig(this);

        this.monitor = new WarnMonitor(this, this.config);
        this.monitor.start();

        registerCommands();
        getLogger().info("Warn plugin enabled!");
    }

    @Override
    public void onDisable() {
        // The null check covers a disable that happens before onEnable created the monitor.
        if (this.monitor != null) this.monitor.stop();
        getLogger().info("Warn plugin disabled!");
    }

    public void reload() {
        reloadConfig();
        this.config = new WarnConfig(this);
        // The old monitor is stopped before the new one starts, so only one global check task
        // runs.
        this.monitor.stop();
        this.monitor = new WarnMonitor(this, this.config);
        this.monitor.start();
        getLogger().info("Configuration reloaded!");
    }

    public MiniMessage getMiniMessage() {
        return miniMessage;
    }

    private void registerCommands() {
        getLifecycleManager().registerEventHandler(LifecycleEvents.COMMANDS, event -> {
            Commands registrar = event.registrar();
            registrar.register(
                Commands.literal("warn")
                    .requires(src -> src.getSender().hasPermission("warn.admin"))
                    .then(Commands.literal("reload")
                        .executes(ctx -> {
                            reload();
                            ctx.getSource().getSender().sendMessage(
                                Component.text("Warn configuration reloaded!")
                            );
                            // Returning 1 reports success to Brigadier.
                            return 1;
                        })
                    )
                    .build()
            );
        });
    }
}
