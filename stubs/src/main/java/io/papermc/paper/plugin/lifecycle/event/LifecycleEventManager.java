/* Stand-in for Paper's LifecycleEventManager: a plug-in's handlers, which the server fires. */
package io.papermc.paper.plugin.lifecycle.event;

import io.papermc.paper.plugin.lifecycle.event.types.LifecycleEventType;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

public final class LifecycleEventManager {

    private final List<Map.Entry<LifecycleEventType<?>, Consumer<?>>> handlers = new ArrayList<>();

    public <E> void registerEventHandler(LifecycleEventType<E> type, Consumer<? super E> handler) {
        handlers.add(Map.entry(type, handler));
    }

    /**
     * Paper fires lifecycle events itself, but this stub exposes fire so callers run the matching
     * handlers.
     */
    @SuppressWarnings("unchecked")
    public <E> void fire(LifecycleEventType<E> type, E event) {
        for (var handler : handlers) {
            if (handler.getKey() == type) ((Consumer<E>) handler.getValue()).accept(event);
        }
    }
}
