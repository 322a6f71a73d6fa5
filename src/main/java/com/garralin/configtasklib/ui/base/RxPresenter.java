package com.garralin.configtasklib.ui.base;

import com.garralin.core.base.IModel;

/** The task module's name for core's RxPresenter, over the task module's view. */
public abstract class RxPresenter<V extends BaseView, M extends IModel<P>, P> extends com.garralin.core.base.RxPresenter<V, M, P> {
}
