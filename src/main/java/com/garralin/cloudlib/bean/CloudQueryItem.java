/*
 * Describes one analysis type: the service tag and node it belongs to, its display name and sort
 * value, and a TableContent naming the result table, its ordered field list and the picture table.
 * The field list is both the column order the table pages read and the heading they show.
 * ComonCloudDetailTableAdapter finds the area column in it by name.
 */
package com.garralin.cloudlib.bean;

import java.util.List;

/**
 * One analysis type of a service (tag) on a node, with the result table and picture table its
 * results are kept in.
 */
public class CloudQueryItem {
    private String tag;
    private String nodeId;
    private String analyzeType;
    private int sort;
    /**
     * The text of this type's tab in CloudServiceDetailAnalyseRecyclerAdapter.
     */
    private String displayname;
    private String datasource;
    private TableContent tableContent;

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public String getNodeId() {
        return nodeId;
    }

    public void setNodeId(String nodeId) {
        this.nodeId = nodeId;
    }

    public String getAnalyzeType() {
        return analyzeType;
    }

    public void setAnalyzeType(String analyzeType) {
        this.analyzeType = analyzeType;
    }

    public int getSort() {
        return sort;
    }

    public void setSort(int sort) {
        this.sort = sort;
    }

    public String getDisplayname() {
        return displayname;
    }

    public void setDisplayname(String displayname) {
        this.displayname = displayname;
    }

    public String getDatasource() {
        return datasource;
    }

    public void setDatasource(String datasource) {
        this.datasource = datasource;
    }

    public TableContent getTableContent() {
        return tableContent;
    }

    public void setTableContent(TableContent tableContent) {
        this.tableContent = tableContent;
    }

    /**
     * Names the result table and its fields; the fields set which columns are read and in what
     * order, and a field that no row has brought reads as null in CloudDataManager.
     */
    public static class TableContent {
        private String name;
        private List<String> fields;
        private ImageTable imageTable;

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public List<String> getFields() {
            return fields;
        }

        public void setFields(List<String> fields) {
            this.fields = fields;
        }

        public ImageTable getImageTable() {
            return imageTable;
        }

        public void setImageTable(ImageTable imageTable) {
            this.imageTable = imageTable;
        }
    }

    /**
     * Only the name of the table the pictures are kept in, of the kind CloudDataManager's picture
     * readers take as imageTable.
     */
    public static class ImageTable {
        private String name;

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }
    }
}
