/*
 * A query node with id, address, name and region code; it has no setters, so its private fields
 * can only be filled by reflection.
 */
package com.garralin.cloudlib.bean;

/**
 * A query node as listByAppkey lists it.
 */
public class CloudNodeResult {
    private String id;
    private String ip;
    private String name;
    private String regioncode;

    public String getId() {
        return id;
    }

    public String getIp() {
        return ip;
    }

    public String getName() {
        return name;
    }

    public String getRegioncode() {
        return regioncode;
    }
}
