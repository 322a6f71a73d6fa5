/*
 * Registration scans the subscriber's class and superclasses for @RegisterRxBus methods with at
 * most one parameter. Sends go into a serialized PublishSubject, so any thread may send. The one
 * subscription made in the constructor moves delivery to the main thread, where dispatch calls
 * each matching method.
 */
package com.garralin.core.databus;

import android.util.Log;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.subjects.PublishSubject;
import io.reactivex.subjects.Subject;

/**
 * The app's event bus: an action sent, with or without data, reaches on the main thread every
 * registered object's @RegisterRxBus method of that name.
 */
public class RxBus {
    private static final String TAG = "RxBus";
    private static final RxBus instance = new RxBus();

    /**
     * Keyed by the subscriber object: registering it again replaces its method list, and
     * unRegister removes the whole entry.
     */
    private final Map<Object, List<Method>> subscribers = new ConcurrentHashMap<>();
    /**
     * A PublishSubject keeps nothing, so an action reaches only objects registered by the time
     * dispatch runs.
     */
    private final Subject<Object[]> bus = PublishSubject.<Object[]>create().toSerialized();

    protected RxBus() {
        bus.observeOn(AndroidSchedulers.mainThread()).subscribe(event -> dispatch(event[0], (String) event[1]));
    }

    public static RxBus getInstance() {
        return instance;
    }

    public void register(Object subscriber) {
        List<Method> methods = new ArrayList<>();
        for (Class<?> c = subscriber.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Method method : c.getDeclaredMethods()) {
                if (actionOf(method) != null && method.getParameterTypes().length <= 1) {
                    method.setAccessible(true);
                    methods.add(method);
                }
            }
        }
        subscribers.put(subscriber, methods);
    }

    public void unRegister(Object subscriber) {
        subscribers.remove(subscriber);
    }

    public void sendDataActoin(String action) {
        sendDataActoin(null, action);
    }

    public void sendDataActoin(Object data, String action) {
        bus.onNext(new Object[]{data, action});
    }

    private void dispatch(Object data, String action) {
        for (Map.Entry<Object, List<Method>> entry : subscribers.entrySet()) {
            for (Method method : entry.getValue()) {
                // Exact, case-sensitive match against the annotation's method().
                if (!action.equals(actionOf(method))) continue;
                Class<?>[] params = method.getParameterTypes();
                try {
                    if (params.length == 0) {
                        method.invoke(entry.getKey());
                    } else if (data == null ? !params[0].isPrimitive() : wrap(params[0]).isInstance(data)) {
                        method.invoke(entry.getKey(), data);
                    }
                } catch (Exception e) {
                    Log.e(TAG, "dispatch " + action + " to " + method, e);
                }
            }
        }
    }

    /** The action the method is registered for, null when it is none of the bus's. */
    protected String actionOf(Method method) {
        RegisterRxBus register = method.getAnnotation(RegisterRxBus.class);
        return register == null ? null : register.method();
    }

    /**
     * Only int, long, boolean, double and float are mapped. Any other primitive comes back
     * unchanged, and isInstance on a primitive class is false.
     */
    private static Class<?> wrap(Class<?> type) {
        if (!type.isPrimitive()) return type;
        if (type == int.class) return Integer.class;
        if (type == long.class) return Long.class;
        if (type == boolean.class) return Boolean.class;
        if (type == double.class) return Double.class;
        if (type == float.class) return Float.class;
        return type;
    }
}
