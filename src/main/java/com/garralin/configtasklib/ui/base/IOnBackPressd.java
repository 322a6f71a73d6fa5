package com.garralin.configtasklib.ui.base;

/** A fragment that sees the back key first: true lets the host go back, false keeps the screen. */
public interface IOnBackPressd {
    boolean onBackPressed();
}
