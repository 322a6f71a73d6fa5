/*
 * Holds the broadcast action string constant JF_CHANGE for shared use.
 */
package com.garralin.landprotect_cq.bean;

public class BroadcastFilter {

    public static final String JF_CHANGE = "com.garralin.landprotect_guiyang.jf.change";
}
