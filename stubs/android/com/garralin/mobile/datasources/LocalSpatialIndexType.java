/*
 * Stand-in for the maker's map SDK (not served): the index a local data source keeps; the
 * stand-in keeps a plain list whatever is chosen.
 */
package com.garralin.mobile.datasources;

public enum LocalSpatialIndexType {
    LOCAL_SPATIAL_INDEX_TYPE_NULL,
    LOCAL_SPATIAL_INDEX_TYPE_KDTREE
}
