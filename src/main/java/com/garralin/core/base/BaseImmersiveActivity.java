/*
 * Runs every screen's setup in onCreate. It registers with ActivityController, sets dark
 * status-bar text and sets the layout. It then creates the presenter and attaches getAction()
 * before the onViewCreated, initView and bindClick hooks run, so those hooks can use both the
 * views and the presenter. onDestroy detaches the presenter and unregisters the screen. Both
 * message methods show a toast.
 */
package com.garralin.core.base;

import android.content.Context;
import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.garralin.core.util.StatusBarUtils;
import com.garralin.core.util.ToastUtil;

/**
 * The screens' base: lays out getLayout(), attaches the presenter to the view, then
 * onViewCreated, initView and bindClick in turn.
 */
public abstract class BaseImmersiveActivity<P extends BasePresenter<V>, V extends BaseView> extends AppCompatActivity implements BaseView {

    protected P mPresenter;
    protected Context mContext;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityController.getInstance().addActivity(this);
        StatusBarUtils.setTextDark(this, true);
        setContentView(getLayout());
        // mContext is set before the hooks run, so they may use it.
        mContext = this;
        mPresenter = getPresenter();
        if (mPresenter != null) {
            mPresenter.attachView(getAction());
        }
        onViewCreated();
        initView();
        bindClick();
    }

    /**
     * Optional hook between attaching the presenter and initView; it is empty by default.
     */
    protected void onViewCreated() {
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mPresenter != null) {
            mPresenter.detachView();
        }
        ActivityController.getInstance().removeActivity(this);
    }

    @Override
    public void showErrorMsg(String msg) {
        ToastUtil.showMsg(this, msg);
    }

    @Override
    public void showSuccessMsg(String msg) {
        ToastUtil.showMsg(this, msg);
    }

    protected abstract int getLayout();

    protected abstract P getPresenter();

    protected abstract V getAction();

    protected abstract void initView();

    protected abstract void bindClick();
}
