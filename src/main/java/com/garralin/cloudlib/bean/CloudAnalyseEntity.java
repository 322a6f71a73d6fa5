package com.garralin.cloudlib.bean;

import com.garralin.cloudlib.SortType;

/**
 * An analysis type tab of a result: its query item, whether it is selected, and the area sort of
 * its table.
 */
public class CloudAnalyseEntity {
    public boolean isSel;
    public SortType mjSortType = SortType.Desc;
    public CloudQueryItem cloudQueryItem;

    public CloudAnalyseEntity(CloudQueryItem cloudQueryItem) {
        this.cloudQueryItem = cloudQueryItem;
    }
}
