package com.garralin.configtasklib.ui.base;

import com.garralin.core.base.BasePresenter;

/** The task module's name for core's BaseFragment, over the task module's view. */
public abstract class BaseFragment<P extends BasePresenter<V>, V extends BaseView> extends com.garralin.core.base.BaseFragment<P, V> {
}
