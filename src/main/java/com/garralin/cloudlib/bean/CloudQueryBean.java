package com.garralin.cloudlib.bean;

import android.text.TextUtils;

import com.garralin.cloudlib.db.table.LocalCloud;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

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

    /**
     * The row that keeps this service of a query under the query's name, to be fetched once
     * analysed: its shapes as one WKT (the polygon, or a MULTIPOLYGON of them) and its centre as the
     * place name.
     */
    public LocalCloud toLocalCloud(String bhOrName, String cloudType) {
        LocalCloud row = new LocalCloud();
        row.requestId = requestId;
        row.bhOrName = bhOrName;
        row.localName = String.format(Locale.US, "%.6f,%.6f", x, y);
        row.cloudType = cloudType;
        row.tag = tag;
        row.noteId = nodeId;
        row.cloudId = cloudId;
        row.isSuccess = LocalCloud.ANALYSIS;
        row.createTime = System.currentTimeMillis();
        row.isFavorite = 0;
        if (wkts != null && wkts.size() == 1) {
            row.wkt = wkts.get(0);
        } else if (wkts != null && !wkts.isEmpty()) {
            List<String> rings = new ArrayList<>();
            for (String wkt : wkts) {
                rings.add(wkt.substring(wkt.indexOf('(')));
            }
            row.wkt = "MULTIPOLYGON (" + TextUtils.join(", ", rings) + ")";
        }
        row.analyzeType_exchange = analyzeType;
        return row;
    }
}
