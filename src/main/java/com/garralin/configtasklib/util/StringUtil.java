package com.garralin.configtasklib.util;

/** The task module's name for core's StringUtil. */
public class StringUtil extends com.garralin.core.util.StringUtil {
}
