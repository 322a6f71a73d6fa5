package com.garralin.configtasklib.databus;

import java.lang.reflect.Method;

/** The task module's own bus: core's, over this module's @RegisterRxBus methods. */
public class RxBus extends com.garralin.core.databus.RxBus {
    private static final RxBus instance = new RxBus();

    public static RxBus getInstance() {
        return instance;
    }

    @Override
    protected String actionOf(Method method) {
        RegisterRxBus register = method.getAnnotation(RegisterRxBus.class);
        return register == null ? null : register.method();
    }
}
