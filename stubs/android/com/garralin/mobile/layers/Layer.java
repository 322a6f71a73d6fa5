/*
 * Stand-in for the maker's map SDK (not served): one layer of a map view.
 */
package com.garralin.mobile.layers;

public abstract class Layer {
}
