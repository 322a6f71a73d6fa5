/*
 * Stand-in for the maker's map SDK (not served): an element of a vector data source.
 */
package com.garralin.mobile.vectorelements;

public abstract class VectorElement {
    private boolean visible = true;

    public void setVisible(boolean visible) {
        this.visible = visible;
    }
}
