package com.garralin.landprotect_cq.bean;

import java.io.Serializable;

/**
 * A region (province 1, city 2, district 3, town 4, village 5), as the server lists them.
 */
public class RegionBean implements Serializable {
    private String code;
    private String name;
    private int level;

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    public int getLevel() {
        return level;
    }
}
