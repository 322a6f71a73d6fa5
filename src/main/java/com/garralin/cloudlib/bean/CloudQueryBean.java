package com.garralin.cloudlib.bean;

import java.util.List;

/**
 * A cloud query: sent with its shapes and centre, it comes back as one bean a service, each with
 * the request's id and its own cloudId.
 */
public class CloudQueryBean {
    public String appkey;
    /**
     * One WKT a drawn polygon.
     */
    public List<String> wkts;
    /**
     * The centre, longitude and latitude.
     */
    public double x;
    public double y;

    public String requestId;
    public String cloudId;
    public String nodeId;
    public String tag;
    /**
     * The service's analysis types joined by "、".
     */
    public String analyzeType;
}
