// Stand-in for Fabric API's Event: listeners in registration order behind one invoker.
package net.fabricmc.fabric.api.event;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

public final class Event<T> {
    private static final List<Event<?>> ALL = new ArrayList<>();

    private final List<T> listeners = new ArrayList<>();
    private final T invoker;

    public Event(Function<List<T>, T> invokerFactory) {
        this.invoker = invokerFactory.apply(listeners);
        ALL.add(this);
    }

    public T invoker() {
        return invoker;
    }

    public void register(T listener) {
        listeners.add(listener);
    }

    /** Drops every listener of every event, as a fresh game start has none. */
    public static void clearAll() {
        for (Event<?> event : ALL) event.listeners.clear();
    }
}
