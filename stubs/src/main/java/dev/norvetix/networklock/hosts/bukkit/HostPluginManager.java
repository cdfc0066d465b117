/*
 * Stand-in host, not shipped: Bukkit's event delivery. registerEvents finds a listener's
 * @EventHandler methods (public or declared, one Event parameter); fire calls every handler whose
 * parameter type the event is, by EventPriority from LOWEST to MONITOR and in registration order
 * within one priority. A handler's exception is logged and the event goes on to the next one.
 */
package dev.norvetix.networklock.hosts.bukkit;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;

/**
 * Registered handlers of every plug-in.
 */
public final class HostPluginManager implements PluginManager {

    private record Handler(Plugin plugin, Listener listener, Method method, EventPriority priority) {
    }

    private final List<Handler> handlers = new CopyOnWriteArrayList<>();

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        Set<Method> methods = new LinkedHashSet<>(Arrays.asList(listener.getClass().getMethods()));
        methods.addAll(Arrays.asList(listener.getClass().getDeclaredMethods()));
        for (Method m : methods) {
            EventHandler annotation = m.getAnnotation(EventHandler.class);
            if (annotation == null || m.isBridge() || m.getParameterCount() != 1
                    || !Event.class.isAssignableFrom(m.getParameterTypes()[0])) {
                continue;
            }
            m.setAccessible(true);
            handlers.add(new Handler(plugin, listener, m, annotation.priority()));
        }
    }

    void fire(Event event) {
        for (EventPriority priority : EventPriority.values()) {
            for (Handler h : handlers) {
                if (h.priority() != priority || !h.method().getParameterTypes()[0].isInstance(event)) {
                    continue;
                }
                try {
                    h.method().invoke(h.listener(), event);
                } catch (InvocationTargetException | IllegalAccessException e) {
                    System.err.println("[SEVERE] Could not pass " + event.getClass().getSimpleName() + " to "
                            + h.plugin().getDescription().getName() + ": " + (e.getCause() != null ? e.getCause() : e));
                }
            }
        }
    }

    /** Drops every handler of the plug-in, as Bukkit does when it disables one. */
    void unregister(Plugin plugin) {
        handlers.removeIf(h -> h.plugin() == plugin);
    }
}
