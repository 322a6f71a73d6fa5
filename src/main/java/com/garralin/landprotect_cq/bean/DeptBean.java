package com.garralin.landprotect_cq.bean;

/**
 * An organisation (the role a user takes) of a region, as the server lists them.
 */
public class DeptBean {
    private String organizationId;
    private String organizationName;

    public String getOrganizationId() {
        return organizationId;
    }

    public String getOrganizationName() {
        return organizationName;
    }
}
