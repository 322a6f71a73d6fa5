/*
 * Holds the view between attachView and detachView, and gathers Rx subscriptions in one
 * CompositeDisposable. detachView disposes them all before dropping the view, so getView() returns
 * null afterwards. clear() leaves the container usable, so a presenter attached again can
 * subscribe again.
 */
package com.garralin.core.base;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

/**
 * A presenter whose subscriptions end when its view goes.
 */
public abstract class RxPresenter<V extends BaseView, M extends IModel<P>, P> implements BasePresenter<V> {

    private V mView;
    private final CompositeDisposable mCompositeDisposable = new CompositeDisposable();

    @Override
    public void attachView(V view) {
        mView = view;
    }

    @Override
    public void detachView() {
        unSubscribe();
        mView = null;
    }

    protected V getView() {
        return mView;
    }

    protected void addSubscribe(Disposable disposable) {
        mCompositeDisposable.add(disposable);
    }

    protected void unSubscribe() {
        mCompositeDisposable.clear();
    }

    public abstract P getAction();

    protected abstract M getModel();
}
