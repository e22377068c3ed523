/*
 * Dispatches events by type to registered listeners. addListener files a listener under a class.
 * publish walks every registered class and calls the listeners of each class the event is an
 * instance of, so a listener on a supertype or interface also gets events of subclasses. Calls run
 * in order in the caller's thread, and a listener's exception is logged without stopping the
 * others.
 */
package ru.seltevo.bgbilling.kernel.event;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.Logger;

/**
 * Hands each published event to the listeners of its class, in the publisher's thread.
 */
public class EventProcessor {
    private static final Logger log = Logger.getLogger(EventProcessor.class);
    private static final EventProcessor instance = new EventProcessor();

    /**
     * Copy-on-write lists let addListener run while publish iterates the same list; an iteration
     * keeps the list as it was when it began.
     */
    private final Map<Class<?>, List<EventListener<?>>> listeners = new ConcurrentHashMap<Class<?>, List<EventListener<?>>>();

    public interface EventListener<E> {
        void notify(E event) throws Exception;
    }

    public static EventProcessor getInstance() {
        return instance;
    }

    public <E> void addListener(Class<E> type, EventListener<E> listener) {
        listeners.computeIfAbsent(type, k -> new CopyOnWriteArrayList<EventListener<?>>()).add(listener);
    }

    @SuppressWarnings("unchecked")
    public void publish(Object event) {
        for (Map.Entry<Class<?>, List<EventListener<?>>> e : listeners.entrySet()) {
            // isInstance, not equality: an event matching two registered classes, such as its own
            // class and Object, reaches both sets of listeners.
            if (e.getKey().isInstance(event)) {
                for (EventListener<?> listener : e.getValue()) {
                    try {
                        ((EventListener<Object>) listener).notify(event);
                    } catch (Exception ex) {
                        log.error("Event listener failed on " + event.getClass().getName(), ex);
                    }
                }
            }
        }
    }
}
