/* Stand-in for Paper's LifecycleEventType: names a kind of event E. */
package io.papermc.paper.plugin.lifecycle.event.types;

public final class LifecycleEventType<E> {}
