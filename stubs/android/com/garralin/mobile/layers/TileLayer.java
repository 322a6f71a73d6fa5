/*
 * Stand-in for the maker's map SDK (not served): a base map of tiles, known by the name of its
 * source; the stand-in fetches and draws no tile.
 */
package com.garralin.mobile.layers;

public class TileLayer extends Layer {
    private final String source;

    public TileLayer(String source) {
        this.source = source;
    }

    public String getSource() {
        return source;
    }
}
