package com.garralin.cloudlib.bean.jsonbean;

import java.util.List;
import java.util.Map;

/**
 * The result of one service of a query, as the server sends it.
 */
public class CloudResultBean {
    public String cloudId;
    /**
     * LocalCloud.SUCCESS, FAIL, or ANALYSIS while the server still works on it.
     */
    public int isSuccess;
    /**
     * Area of the query shape.
     */
    public double mj;
    public List<Image> images;
    public List<Table> tables;

    public static class Image {
        public String table;
        /**
         * Null except for the dated results of a temporal service.
         */
        public String date;
        /**
         * 0 通斤, 1 专题图.
         */
        public int imageType;
        /**
         * The picture, Base64.
         */
        public String image;
        /**
         * The picture's footprint.
         */
        public String wkt;
    }

    public static class Table {
        public String name;
        public String date;
        public List<Map<String, String>> rows;
    }
}
