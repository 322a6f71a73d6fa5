package com.garralin.configtasklib.util;

/** The task module's name for core's CollectionUtil. */
public class CollectionUtil extends com.garralin.core.util.CollectionUtil {
}
