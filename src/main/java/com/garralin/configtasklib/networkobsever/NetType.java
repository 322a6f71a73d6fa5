package com.garralin.configtasklib.networkobsever;

/** The task module's names for core's NetType, value for value. */
public enum NetType {
    /** any change */
    AUTO,
    NONE,
    WIFI,
    GPRS
}
