package com.garralin.cloudlib.manager;

/**
 * Core's CollectionUtil under the name cloudlib uses.
 */
public class CollectionUtil extends com.garralin.core.util.CollectionUtil {
}
