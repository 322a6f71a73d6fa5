package com.garralin.landprotect_cq.bean;

/**
 * A plug-in as the server offers it: where to download it and its version.
 */
public class ApkInfo {
    public String path;
    public String version;
}
