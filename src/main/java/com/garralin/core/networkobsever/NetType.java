/*
 * Kinds of connection NetworkManager reports; GPRS covers every connected non-Wi-Fi network.
 */
package com.garralin.core.networkobsever;

public enum NetType {
    /** any change */
    AUTO,
    NONE,
    WIFI,
    GPRS
}
