/* Stand-in for Brigadier's CommandContext. */
package com.mojang.brigadier.context;

public interface CommandContext<S> {

    S getSource();
}
