/*
 * Stand-in for the maker's map SDK (not served): a layer showing the elements of a data source.
 */
package com.garralin.mobile.layers;

import com.garralin.mobile.datasources.VectorDataSource;

public class VectorLayer extends Layer {
    private final VectorDataSource dataSource;

    public VectorLayer(VectorDataSource dataSource) {
        this.dataSource = dataSource;
    }

    public VectorDataSource getDataSource() {
        return dataSource;
    }
}
