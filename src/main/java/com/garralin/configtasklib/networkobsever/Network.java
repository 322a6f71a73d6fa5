package com.garralin.configtasklib.networkobsever;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a method taking a NetType that the task module's NetworkManager calls when the connection
 * changes to value(), or on every change for AUTO.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Network {
    NetType value();
}
