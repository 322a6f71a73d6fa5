/*
 * Presenter contract: attachView gives it its view, and detachView releases it.
 */
package com.garralin.core.base;

public interface BasePresenter<V extends BaseView> {
    void attachView(V view);

    void detachView();
}
