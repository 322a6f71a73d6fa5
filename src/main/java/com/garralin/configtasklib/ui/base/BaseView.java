package com.garralin.configtasklib.ui.base;

import android.content.Context;

/** Core's view, with the Context the task presenters build their storage clients on. */
public interface BaseView extends com.garralin.core.base.BaseView {
    Context getContxt();
}
