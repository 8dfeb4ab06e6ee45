/* Stand-in for Bukkit's Registry: SOUNDS holds a few real sound keys and answers null for others. */
package org.bukkit;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Bukkit's Registry is an interface, not a final class.
 */
public final class Registry<T> implements Iterable<T> {

    public static final Registry<Sound> SOUNDS = new Registry<>();

    static {
        for (String key : new String[] {"block.note_block.pling", "block.note_block.bell", "block.anvil.land",
                "entity.experience_orb.pickup", "entity.player.levelup"}) {
            SOUNDS.entries.put(NamespacedKey.minecraft(key), new Sound(NamespacedKey.minecraft(key)));
        }
    }

    private final Map<NamespacedKey, T> entries = new HashMap<>();

    public T get(NamespacedKey key) {
        return entries.get(key);
    }

    @Override
    public Iterator<T> iterator() {
        return entries.values().iterator();
    }
}
