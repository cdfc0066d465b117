/*
 * Stand-in host, not shipped: Sponge's event manager for the stand-in server. It collects a
 * plug-in's @Listener methods, calls them in Order, skips a listener whose @IsCancelled filter does
 * not match the event's cancelled state (without the filter it gets only events not cancelled; with
 * Tristate.UNDEFINED it gets all of them), and gives a generic event such as
 * RegisterCommandEvent<Command.Raw> only to listeners declared for that type argument.
 */
package dev.norvetix.networklock.hosts.sponge;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.spongepowered.api.event.Cancellable;
import org.spongepowered.api.event.Event;
import org.spongepowered.api.event.Listener;
import org.spongepowered.api.event.Order;
import org.spongepowered.api.event.filter.IsCancelled;
import org.spongepowered.api.util.Tristate;

/**
 * The listeners registered with the stand-in server, in call order.
 */
final class EventManager {

    /** One listener method, its order and the cancelled state it accepts. */
    private record Handler(Object owner, Method method, Order order, Tristate cancelled) {
    }

    private final List<Handler> handlers = new ArrayList<>();

    /** Registers every @Listener method of {@code listener}, as Sponge does for a plug-in instance. */
    void register(Object listener) {
        for (Method method : listener.getClass().getMethods()) {
            Listener annotation = method.getAnnotation(Listener.class);
            if (annotation == null) {
                continue;
            }
            if (method.getParameterCount() != 1 || Modifier.isStatic(method.getModifiers())
                    || !Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                throw new IllegalArgumentException("not a listener method: " + method);
            }
            IsCancelled filter = method.getAnnotation(IsCancelled.class);
            handlers.add(new Handler(listener, method, annotation.order(),
                    filter == null ? Tristate.FALSE : filter.value()));
        }
        handlers.sort(Comparator.comparing(Handler::order));
    }

    /**
     * Calls every listener for {@code event} in order; {@code typeArgument} is the type argument of
     * a generic event, null otherwise. A listener that throws is reported and the others still run.
     */
    void post(Event event, Class<?> typeArgument) {
        for (Handler h : handlers) {
            if (!h.method().getParameterTypes()[0].isInstance(event)
                    || !matches(h.method().getGenericParameterTypes()[0], typeArgument)) {
                continue;
            }
            if (event instanceof Cancellable c && h.cancelled() != Tristate.UNDEFINED
                    && c.isCancelled() != (h.cancelled() == Tristate.TRUE)) {
                continue;
            }
            try {
                h.method().invoke(h.owner(), event);
            } catch (InvocationTargetException e) {
                System.err.println("Could not pass " + event.getClass().getSimpleName() + " to " + h.method());
                e.getCause().printStackTrace();
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Whether a listener declared with {@code declared} takes a generic event of {@code argument}. */
    private static boolean matches(Type declared, Class<?> argument) {
        if (argument == null || !(declared instanceof ParameterizedType p)) {
            return true;
        }
        Type wanted = p.getActualTypeArguments()[0];
        return !(wanted instanceof Class<?>) || wanted == argument;
    }
}
