/*
 * Stand-in for the maker's map SDK (not served): vector elements held in memory.
 */
package com.garralin.mobile.datasources;

import com.garralin.mobile.projections.Projection;
import com.garralin.mobile.vectorelements.VectorElement;

import java.util.ArrayList;
import java.util.List;

public class LocalVectorDataSource extends VectorDataSource {
    private final List<VectorElement> elements = new ArrayList<>();

    public LocalVectorDataSource(Projection projection, LocalSpatialIndexType indexType) {
        super(projection);
    }

    public void add(VectorElement element) {
        elements.add(element);
    }

    public boolean remove(VectorElement element) {
        return elements.remove(element);
    }

    public void clear() {
        elements.clear();
    }

    @Override
    public List<VectorElement> getAll() {
        return new ArrayList<>(elements);
    }
}
