/* Stand-in for Bukkit's Sound: a sound known by its key. */
package org.bukkit;

public record Sound(NamespacedKey key) {}
