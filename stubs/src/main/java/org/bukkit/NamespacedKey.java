/*
 * Stand-in for Bukkit's NamespacedKey: "namespace:key", minecraft when no namespace is given. The
 * constructor refuses characters a key may not hold; fromString answers null for them.
 */
package org.bukkit;

public record NamespacedKey(String namespace, String key) {

    public NamespacedKey {
        if (!namespace.matches("[a-z0-9._-]+") || !key.matches("[a-z0-9/._-]+")) {
            throw new IllegalArgumentException("Invalid key. Must be [a-z0-9/._-]: " + namespace + ":" + key);
        }
    }

    public static NamespacedKey minecraft(String key) {
        return new NamespacedKey("minecraft", key);
    }

    public static NamespacedKey fromString(String string) {
        int colon = string.indexOf(':');
        try {
            return colon < 0 ? minecraft(string) : new NamespacedKey(string.substring(0, colon), string.substring(colon + 1));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    public String value() {
        return key;
    }

    @Override
    public String toString() {
        return namespace + ":" + key;
    }
}
