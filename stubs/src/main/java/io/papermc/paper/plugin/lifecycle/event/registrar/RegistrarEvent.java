/* Stand-in for Paper's RegistrarEvent. */
package io.papermc.paper.plugin.lifecycle.event.registrar;

public interface RegistrarEvent<R> {

    R registrar();
}
