package com.garralin.landprotect_cq.bean;

import androidx.fragment.app.FragmentManager;

/**
 * The main screen's watcher of its fragments' lifecycles; it follows them and acts on none.
 */
public class FragmentSubscriber extends FragmentManager.FragmentLifecycleCallbacks {
}
