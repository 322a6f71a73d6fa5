package com.garralin.cloudlib.util;

/**
 * Core's DensityUtil under the name cloudlib uses.
 */
public class DensityUtil extends com.garralin.core.util.DensityUtil {
}
