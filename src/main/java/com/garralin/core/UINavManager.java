/*
 * Keeps, in one eagerly created process-wide instance, the fragment last handed to setCurrentFrag,
 * replacing any earlier one.
 */
package com.garralin.core;

import androidx.fragment.app.Fragment;

/**
 * The fragment the main screen shows now.
 */
public class UINavManager {
    private static final UINavManager instance = new UINavManager();
    private Fragment currentFrag;

    public static UINavManager getInstance() {
        return instance;
    }

    public void setCurrentFrag(Fragment fragment) {
        currentFrag = fragment;
    }
}
