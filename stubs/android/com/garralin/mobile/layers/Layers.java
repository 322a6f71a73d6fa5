/*
 * Stand-in for the maker's map SDK (not served): a map view's layers, bottom first.
 */
package com.garralin.mobile.layers;

import java.util.ArrayList;
import java.util.List;

public class Layers {
    private final List<Layer> layers = new ArrayList<>();

    public void add(Layer layer) {
        layers.add(layer);
    }

    public void insert(int index, Layer layer) {
        layers.add(index, layer);
    }

    public boolean remove(Layer layer) {
        return layers.remove(layer);
    }

    public Layer get(int index) {
        return layers.get(index);
    }

    public int count() {
        return layers.size();
    }
}
