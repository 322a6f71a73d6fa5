/*
 * Stand-in for the maker's map SDK (not served): the source of a vector layer's elements, whose
 * positions are in the source's projection.
 */
package com.garralin.mobile.datasources;

import com.garralin.mobile.projections.Projection;
import com.garralin.mobile.vectorelements.VectorElement;

import java.util.List;

public abstract class VectorDataSource {
    private final Projection projection;

    protected VectorDataSource(Projection projection) {
        this.projection = projection;
    }

    public abstract List<VectorElement> getAll();
}
