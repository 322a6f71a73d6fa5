package com.garralin.configtasklib.net;

/** The task module's name for core's NetManager. */
public class NetManager extends com.garralin.core.net.NetManager {
}
