package com.garralin.cloudlib.bean;

import java.io.Serializable;

/**
 * One request of the history list: its first row and the state counts of all its rows.
 */
public class ListCloudBean implements Serializable {
    public String requestId;
    public String bhOrName;
    public String address;
    public String wkt;
    public long createTime;
    public boolean isFavorite;
    public int finishNum;
    public int failNum;
    public int totalNum;
}
