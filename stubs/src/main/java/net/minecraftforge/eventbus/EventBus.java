// Stand-in for the host (Minecraft / Forge / Mojang libraries); not the real code.
package net.minecraftforge.eventbus;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.WildcardType;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.GenericEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/**
 * A synchronous event bus: listeners run in registration order on the posting thread; a cancelled
 * event skips the listeners that do not receive cancelled events; listener exceptions propagate.
 * Registering a class or object without @SubscribeEvent methods is refused.
 */
public class EventBus implements IEventBus {
    /** Per consumer class (a lambda's class): for each event class, whether its bridge cast accepts it. */
    private static final Map<Class<?>, Map<Class<?>, Boolean>> CONSUMER_TYPES = new ConcurrentHashMap<>();

    /**
     * Listeners run in plain registration order; Forge's bus also orders them by EventPriority,
     * which cannot be set in this stub.
     */
    private final List<Listener> listeners = new ArrayList<>();
    private final Set<Object> registered = Collections.newSetFromMap(new IdentityHashMap<>());

    /** One listener: a @SubscribeEvent method (type known) or a consumer (type found by delivery). */
    private record Listener(Class<?> type, Type genericFilter, boolean receiveCanceled, Object owner, Method method,
                            Consumer<Event> consumer) {
    }

    @Override
    public void register(Object target) {
        if (!registered.add(target)) return;
        boolean isClass = target instanceof Class<?>;
        Class<?> type = isClass ? (Class<?>) target : target.getClass();
        Method[] methods = type.getMethods();
        Arrays.sort(methods, Comparator.comparing(Method::getName).thenComparing(Method::toString));
        int before = listeners.size();
        for (Method m : methods) {
            SubscribeEvent ann = m.getAnnotation(SubscribeEvent.class);
            if (ann == null || Modifier.isStatic(m.getModifiers()) != isClass) continue;
            Class<?>[] params = m.getParameterTypes();
            if (params.length != 1 || !Event.class.isAssignableFrom(params[0])) {
                throw new IllegalArgumentException("@SubscribeEvent method " + m + " must take exactly one Event argument");
            }
            m.setAccessible(true);
            listeners.add(new Listener(params[0], genericFilter(m.getGenericParameterTypes()[0]),
                    ann.receiveCanceled(), isClass ? null : target, m, null));
        }
        if (listeners.size() == before) {
            throw new IllegalArgumentException(type + " has no @SubscribeEvent methods, but register was called anyway");
        }
    }

    /** The generic type a GenericEvent listener is limited to (AttachCapabilitiesEvent<Entity> -> Entity), or null. */
    private static Type genericFilter(Type param) {
        if (!(param instanceof ParameterizedType p) || !GenericEvent.class.isAssignableFrom((Class<?>) p.getRawType())) {
            return null;
        }
        Type arg = p.getActualTypeArguments()[0];
        if (arg instanceof ParameterizedType pa) return pa.getRawType();
        if (arg instanceof WildcardType) return null;
        return arg;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Event> void addListener(Consumer<T> consumer) {
        // Forge resolves the consumer's event type when it is added; here the type is learned only
        // on delivery, by trying the cast.
        listeners.add(new Listener(null, null, false, null, null, (Consumer<Event>) consumer));
    }

    @Override
    public boolean post(Event event) {
        for (Listener l : List.copyOf(listeners)) {
            if (event.isCanceled() && !l.receiveCanceled()) continue;
            if (l.consumer() != null) {
                callConsumer(l.consumer(), event);
                continue;
            }
            if (!l.type().isInstance(event)) continue;
            if (l.genericFilter() != null
                    && !(event instanceof GenericEvent<?> g && l.genericFilter().equals(g.getGenericType()))) {
                continue;
            }
            try {
                l.method().invoke(l.owner(), event);
            } catch (InvocationTargetException e) {
                throw EventBus.<RuntimeException>sneaky(e.getCause());
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        return event.isCanceled();
    }

    /**
     * Gives the event to a consumer whose event type is unknown (a lambda or method reference). When
     * the event is not of that type, the consumer's own bridge cast throws a ClassCastException before
     * the target runs; that one (and only that one) is read as "not for this listener" and
     * remembered per consumer class and event class.
     */
    private static void callConsumer(Consumer<Event> consumer, Event event) {
        Map<Class<?>, Boolean> known = CONSUMER_TYPES.computeIfAbsent(consumer.getClass(), k -> new ConcurrentHashMap<>());
        Boolean accepts = known.get(event.getClass());
        if (Boolean.FALSE.equals(accepts)) return;
        try {
            consumer.accept(event);
        } catch (ClassCastException e) {
            if (accepts == null && isBridgeCast(e, consumer, event)) {
                known.put(event.getClass(), false);
                return;
            }
            throw e;
        }
        known.put(event.getClass(), true);
    }

    /** True when the cast failed in the consumer's entry frame (hidden for lambdas) right above callConsumer. */
    private static boolean isBridgeCast(ClassCastException e, Consumer<Event> consumer, Event event) {
        String msg = e.getMessage();
        if (msg == null || !msg.startsWith("class " + event.getClass().getName() + " cannot be cast")) return false;
        StackTraceElement[] st = e.getStackTrace();
        int i = 0;
        if (st.length > 0 && st[0].getClassName().equals(consumer.getClass().getName())) i++;
        return st.length > i && st[i].getClassName().equals(EventBus.class.getName())
                && st[i].getMethodName().equals("callConsumer");
    }

    @SuppressWarnings("unchecked")
    private static <E extends Throwable> E sneaky(Throwable t) throws E {
        throw (E) t;
    }

    /** Host side: forgets every listener (used when the mods are loaded again in the same JVM). */
    public void clearListeners() {
        listeners.clear();
        registered.clear();
    }
}
