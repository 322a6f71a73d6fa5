/*
 * Gives each fragment a fixed creation order in onCreateView. It inflates getLayout() into
 * rootView, creates the presenter and attaches getAction() to it, then runs initView and
 * bindClick, which can use both. A lazily built progress dialog backs stateLoading and stateMain,
 * and both message methods show a toast. onDestroy hides the dialog and detaches the presenter.
 */
package com.garralin.core.base;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.garralin.core.util.ToastUtil;

/**
 * The fragments' base: inflates getLayout() into rootView, attaches the presenter to the view,
 * then initView and bindClick.
 */
public abstract class BaseFragment<P extends BasePresenter<V>, V extends BaseView> extends Fragment implements BaseView {

    protected View rootView;
    protected P mPresenter;
    private ProgressDialog loadingDialog;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view itself.
        rootView = inflater.inflate(getLayout(), container, false);
        mPresenter = getPresenter();
        if (mPresenter != null) {
            mPresenter.attachView(getAction());
        }
        initView();
        bindClick();
        return rootView;
    }

    /** Shows the loading state until stateMain(). */
    public void stateLoading() {
        // Built once and reused. It can't be cancelled, so it stays until stateMain is called.
        if (loadingDialog == null) {
            loadingDialog = new ProgressDialog(getContxt());
            loadingDialog.setMessage("加载中...");
            loadingDialog.setCancelable(false);
        }
        loadingDialog.show();
    }

    public void stateMain() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    @Override
    public void showErrorMsg(String msg) {
        ToastUtil.showMsg(getContxt(), msg);
    }

    @Override
    public void showSuccessMsg(String msg) {
        ToastUtil.showMsg(getContxt(), msg);
    }

    public Context getContxt() {
        return getContext();
    }

    @Override
    public void onDestroy() {
        // Dismissed before detaching, so a loading dialog left open doesn't outlive the fragment.
        stateMain();
        if (mPresenter != null) {
            mPresenter.detachView();
        }
        super.onDestroy();
    }

    protected abstract int getLayout();

    protected abstract P getPresenter();

    public abstract V getAction();

    protected abstract void initView();

    protected abstract void bindClick();
}
