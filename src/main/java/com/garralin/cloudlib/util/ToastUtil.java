package com.garralin.cloudlib.util;

/**
 * Core's ToastUtil under the name cloudlib uses.
 */
public class ToastUtil extends com.garralin.core.util.ToastUtil {
}
