/*
 * Holds one query node: its id, address, name, region code and the query items it offers, each set
 * and read through plain accessors.
 */
package com.garralin.cloudlib.bean;

import java.util.List;

/**
 * A query node (national or provincial) with the query items it offers.
 */
public class CloudNode {
    private String id;
    private String ip;
    private String name;
    private String regioncode;
    /**
     * The node's analysis types; null until set.
     */
    private List<CloudQueryItem> items;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getRegioncode() {
        return regioncode;
    }

    public void setRegioncode(String regioncode) {
        this.regioncode = regioncode;
    }

    public List<CloudQueryItem> getItems() {
        return items;
    }

    public void setItems(List<CloudQueryItem> items) {
        this.items = items;
    }
}
