package com.garralin.configtasklib.util;

/** The task module's name for core's RxUtil. */
public class RxUtil extends com.garralin.core.util.RxUtil {
}
