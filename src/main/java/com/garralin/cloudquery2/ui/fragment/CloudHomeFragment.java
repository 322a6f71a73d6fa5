/*
 * Home screen fragment with three buttons that route the user elsewhere. Two of them open the
 * cloud main screen through the router's intent, with an integer "type" extra of 1 or 2. The third
 * opens CloudDeclareActivity. initView binds the clicks through ButterKnife and registers with
 * RxBus. onDestroyView releases the click binding, while onDestroy unregisters from RxBus, so the
 * bus registration lasts longer than any single view.
 */
package com.garralin.cloudquery2.ui.fragment;

import android.content.Intent;
import android.view.View;

import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.garralin.cloudquery2.R;
import com.garralin.cloudquery2.contract.CloudHomeFragContract;
import com.garralin.cloudquery2.presenter.CloudHomeFragPresenter;
import com.garralin.cloudquery2.ui.CloudDeclareActivity;
import com.garralin.core.base.BaseFragment;
import com.garralin.core.databus.RxBus;
import com.garralin.core.navigation.ARouterManager;

public class CloudHomeFragment extends BaseFragment<CloudHomeFragContract.CloudHomePresenterContract, CloudHomeFragContract.CloudHomeViewContract> implements CloudHomeFragContract.CloudHomeViewContract {

    /**
     * Set in initView and released in onDestroyView, which calls unbind without a null check, so
     * initView must have run before the view is destroyed.
     */
    Unbinder bind;
    @Override
    protected CloudHomeFragContract.CloudHomePresenterContract getPresenter() {
        return new CloudHomeFragPresenter();
    }

    @Override
    protected int getLayout() {
        return R.layout.cloud_home_layout;
    }

    @Override
    protected void initView() {
        bind = ButterKnife.bind(this, rootView);
        RxBus.getInstance().register(this);
    }

    @Override
    protected void bindClick() {

    }

    @Override
    public CloudHomeFragContract.CloudHomeViewContract getAction() {
        return this;
    }

    /**
     * The listed ids and the branches below must match; an id that fits no branch is ignored.
     */
    @OnClick({R.id.cloudsearch_draw_self, R.id.cloudsearch_history, R.id.cloudsearch_instruction})
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.cloudsearch_draw_self) {
           startToCloudMain(1);
        } else if (id == R.id.cloudsearch_history) {
           startToCloudMain(2);
        } else if (id == R.id.cloudsearch_instruction) {
           CloudDeclareActivity.start(getActivity());
        }
    }

    /**
     * Example: the history button passes 2, so the intent carries the extra "type"=2, and the
     * receiving screen reads it under that key.
     */
    private void startToCloudMain(int type){
        Intent intent = ARouterManager.getInstance().startToCloudMain();
        intent.putExtra("type",type);
        startActivity(intent);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The view's click bindings go with it; a new view binds anew in initView.
        bind.unbind();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the register call in initView.
        RxBus.getInstance().unRegister(this);
    }
}
