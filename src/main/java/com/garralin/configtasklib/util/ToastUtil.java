package com.garralin.configtasklib.util;

/** The task module's name for core's ToastUtil. */
public class ToastUtil extends com.garralin.core.util.ToastUtil {
}
