/*
 * Bridges core's network watcher to this module. The manager registers itself with core, and on
 * each change it maps core's NetType to this module's by name. It then invokes every registered
 * observer's @Network methods whose value is AUTO or equals the new type. Observers are kept with
 * their matching methods in a concurrent map until unRegister drops them.
 */
package com.garralin.configtasklib.networkobsever;

import android.util.Log;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The task module's network watcher: it listens to core's NetworkManager and passes each change
 * on to this module's @Network methods.
 */
public class NetworkManager {
    private static final NetworkManager instance = new NetworkManager();

    /**
     * A concurrent map lets register and unRegister run while onNetChange is iterating.
     */
    private final Map<Object, List<Method>> observers = new ConcurrentHashMap<>();

    public static NetworkManager getDefalut() {
        return instance;
    }

    public void register(Object observer) {
        // (Again each time: core's unRegisterAll may have dropped this watcher.)
        com.garralin.core.networkobsever.NetworkManager.getDefalut().register(this);
        List<Method> methods = new ArrayList<>();
        // getDeclaredMethods sees only the observer's own class, not its superclasses, and a
        // method qualifies only with exactly one NetType parameter.
        for (Method method : observer.getClass().getDeclaredMethods()) {
            Class<?>[] params = method.getParameterTypes();
            if (method.isAnnotationPresent(Network.class) && params.length == 1 && params[0] == NetType.class) {
                method.setAccessible(true);
                methods.add(method);
            }
        }
        // Registering the same observer again replaces its method list.
        observers.put(observer, methods);
    }

    public void unRegister(Object observer) {
        observers.remove(observer);
    }

    @com.garralin.core.networkobsever.Network(com.garralin.core.networkobsever.NetType.AUTO)
    private void onNetChange(com.garralin.core.networkobsever.NetType coreType) {
        // Conversion goes by enum name, so valueOf throws for any core name this enum lacks.
        NetType type = NetType.valueOf(coreType.name());
        for (Map.Entry<Object, List<Method>> entry : observers.entrySet()) {
            for (Method method : entry.getValue()) {
                NetType wanted = method.getAnnotation(Network.class).value();
                // For example, a change to GPRS reaches @Network(AUTO) and @Network(GPRS) methods
                // but skips @Network(WIFI) ones.
                if (wanted != NetType.AUTO && wanted != type) continue;
                // A throwing observer is logged and the remaining methods are still called.
                try {
                    method.invoke(entry.getKey(), type);
                } catch (Exception e) {
                    Log.e("NetworkManager", "notify " + method, e);
                }
            }
        }
    }
}
