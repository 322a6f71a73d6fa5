/*
 * Account settings screen. It shows the user's masked phone number, region and WeChat binding
 * state, and handles logout, account deletion, password change and binding or unbinding WeChat.
 * The field wxCode holds the bound WeChat unionid and is mirrored in the "user"/"wxCode"
 * preference; an empty or null value means unbound, and that choice decides whether a tap on the
 * WeChat row binds or unbinds. Binding runs in steps: bindClick calls initWx, which registers the
 * SDK and a receiver. A tap sends a WeChat authorization request, and the reply arrives as a
 * "BROADCAST_WX" broadcast. The receiver hands the code to the presenter, and the presenter
 * reports back through bindWxSuccess. Unbinding calls LoginApi.changeWxcode directly with RxJava.
 * onDestroy unregisters the receiver and disposes that pending request.
 */
package com.garralin.landprotect_cq.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.garralin.base.CommonArgs;
import com.garralin.configtasklib.config.TaskDataManagerFactory;
import com.garralin.core.base.ActivityController;
import com.garralin.core.base.BaseImmersivePermissionActivity;
import com.garralin.core.net.NetManager;
import com.garralin.core.util.ConnectUtil;
import com.garralin.core.util.SharedPrefrencesUtil;
import com.garralin.core.util.StatusBarUtils;
import com.garralin.core.util.ToastUtil;
import com.garralin.core.widget.GwContentWrapDialog;
import com.garralin.landprotect_cq.R;
import com.garralin.landprotect_cq.api.LoginApi;
import com.garralin.landprotect_cq.contract.PersonInfoContract;
import com.garralin.landprotect_cq.presenter.PersonInfoPresenter;
import com.google.gson.JsonObject;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import me.leolin.shortcutbadger.ShortcutBadger;

import org.json.JSONObject;

/**
 * @description APP个人信息页
 */
public class PersonInfoActivity extends BaseImmersivePermissionActivity<PersonInfoContract.PersonInfoPresenterContract, PersonInfoContract.PersonInfoViewContract>
        implements PersonInfoContract.PersonInfoViewContract {

    /**
     * These fields are filled by ButterKnife.bind in onViewCreated and must not be read before it
     * runs.
     */
    @BindView(R.id.title_tv)
    TextView tvTitle;
    @BindView(R.id.title_right_tv)
    TextView tvTitleRight;
    @BindView(R.id.activity_person_info_phone_tv)
    TextView tvPhone;
    @BindView(R.id.activity_person_info_xzq_tv)
    TextView tvXzq;
    @BindView(R.id.activity_person_info_wechat_tv)
    TextView tvWechat;
    @BindView(R.id.activity_person_info_qq_tv)
    TextView tvQQ;

    /**
     * Holds the bound unionid, or is empty or null when unbound. It is loaded from preferences in
     * onViewCreated, set in bindWxSuccess and cleared after a successful unbind.
     */
    private String wxCode;//微信code
    /**
     * The same id goes to createWXAPI, registerApp and the presenter's token exchange, so all
     * three use one WeChat app.
     */
    private final String APP_ID = "YOUR_WX_APP_ID";
    private IWXAPI wxApi;
    private WXEntryBroadcast wxEntryBroadcast;

    private Unbinder unbinder;
    /**
     * Collects the unbind request so onDestroy can cancel it; its callbacks touch views and must
     * not run after destruction.
     */
    private final CompositeDisposable disposable = new CompositeDisposable();

    @Override
    protected void onViewCreated() {
        super.onViewCreated();
        StatusBarUtils.setTextDark(this,false);
        ButterKnife.bind(this);
        tvTitle.setText("账户设置");
        tvTitleRight.setVisibility(View.GONE);

        String phoneNum = "";
        // An 11-character number keeps its first 3 and last 4 characters; for example 12345678901
        // becomes 123****8901. Any other length is shown unchanged. A null or empty PHONE shows an
        // empty string.
        if (!TextUtils.isEmpty(CommonArgs.PHONE)) {
            if (CommonArgs.PHONE.length() == 11) {
                phoneNum = CommonArgs.PHONE.substring(0, 3) + "****" + CommonArgs.PHONE.substring(7, CommonArgs.PHONE.length());
            }else {
                phoneNum = CommonArgs.PHONE;
            }
        }
        tvPhone.setText(phoneNum);
        tvXzq.setText(CommonArgs.REGIONNAME);
        // The default "" means a missing preference counts as unbound. The same two texts and
        // colors are reused in bindWxSuccess and after unbinding.
        wxCode = (String) SharedPrefrencesUtil.getData(mContext,"user","wxCode","");
        if(TextUtils.isEmpty(wxCode)){
            tvWechat.setText("未绑定");
            tvWechat.setTextColor(getResources().getColor(R.color.color_black_555555));
        }else {
            tvWechat.setText("已绑定");
            tvWechat.setTextColor(getResources().getColor(R.color.teal_200));
        }
    }

    @Override
    protected void initView() {

    }

    @Override
    protected void bindClick() {
        // Runs initWx here so wxApi and the receiver exist before the WeChat row can be tapped.
        // bindWxCode quietly does nothing while wxApi is null.
        initWx();
    }

    @Override
    public PersonInfoContract.PersonInfoViewContract getAction() {
        return this;
    }

    @Override
    protected PersonInfoContract.PersonInfoPresenterContract getPresenter() {
        // Reuses the existing presenter when there is one; otherwise it creates a
        // PersonInfoPresenter.
        return mPresenter == null ? new PersonInfoPresenter() : mPresenter;
    }

    @Override
    protected int getLayout() {
        return R.layout.activity_person_info;
    }

    @Override
    protected String[] getPermissions() {
        // An empty array means this screen asks for no runtime permissions.
        return new String[0];
    }

    @OnClick({R.id.activity_person_info_logoff,R.id.activity_person_info_logout,R.id.title_back,
            R.id.activity_person_info_modify_pwd,R.id.activity_person_info_wechat_tv})
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.title_back:
                onBackPressed();
                break;
            case R.id.activity_person_info_logoff://注销账号
                showUnregisterConfirmDlg();
                break;
            case R.id.activity_person_info_logout://退出登录
                logout();
                break;
            case R.id.activity_person_info_modify_pwd://修改密码
                ForgetPasswordActivity.startActivity(mContext, false);
                break;
            case R.id.activity_person_info_wechat_tv://绑定微信
                // The current wxCode picks the action: empty means start binding, anything else
                // asks to unbind.
                if (TextUtils.isEmpty(wxCode)) {
                    bindWxCode();
                }else {
                    relieveWxCode();
                }
                break;
        }
    }

    /**
     * 注销账号确认弹窗
     */
    private void showUnregisterConfirmDlg() {
        // Only the right button goes on to mPresenter.unregister. When the server accepts, the
        // presenter calls back unregisterSuccess.
        final GwContentWrapDialog logoffDlg = new GwContentWrapDialog(mContext, null, "\n\t请再次确认是否注销账号\t\n");
        logoffDlg.show();
        logoffDlg.setLeftButtonText("取消");
        logoffDlg.setRightButtonText("确定");
        logoffDlg.setOnGWDialogListener(new GwContentWrapDialog.OnGWDialogClickListener() {
            @Override
            public void onLeftButtonClick() {
                logoffDlg.dismiss();
            }

            @Override
            public void onRightButtonClick() {
                logoffDlg.dismiss();
                mPresenter.unregister();
            }
        });
        logoffDlg.show();
    }

    /**
     * 退出登录
     * 1、清空所有缓存，包括本地和项目数据
     * 2、关闭所有activity，打开LoginActivity
     */
    private void logout() {
        // Logout happens only on the device, with no server call. It clears the task cache, the
        // launcher badge, the token, the password and the login-mode keys. It keeps username,
        // userId and wxCode, unlike unregisterSuccess.
        final GwContentWrapDialog logoutDlg = new GwContentWrapDialog(mContext, null, "\n\t确定退出当前账号吗？\t\n");
        logoutDlg.show();
        logoutDlg.setLeftButtonText("取消");
        logoutDlg.setRightButtonText("确定");
        logoutDlg.setOnGWDialogListener(new GwContentWrapDialog.OnGWDialogClickListener() {
            @Override
            public void onLeftButtonClick() {
                logoutDlg.dismiss();
            }

            @Override
            public void onRightButtonClick() {
                logoutDlg.dismiss();

                //清除所有任务缓存数据
                TaskDataManagerFactory.clear();
                //清除桌面图标角标
                ShortcutBadger.applyCount(mContext,0);
                // The preferences are written before onAllFinish closes the activities and
                // LoginActivity is started, so the login screen already sees the cleared token.
                SharedPrefrencesUtil.saveData(mContext, "user", "login_token", "");
                SharedPrefrencesUtil.saveData(mContext, "user", "password", "");
                SharedPrefrencesUtil.saveData(mContext, "user", "isWxLogin", false);
                SharedPrefrencesUtil.saveData(mContext, "user", "loginmode", 0);
                //关闭所有activity
                ActivityController.getInstance().onAllFinish();
                Intent intent = new Intent(mContext, LoginActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mContext.startActivity(intent);
            }
        });
    }

    /**
     * 解除微信绑定
     */
    private void relieveWxCode() {
        final GwContentWrapDialog unbindDlg = new GwContentWrapDialog(mContext, null, "\n\t是否解除微信绑定？\t\n");
        unbindDlg.show();
        unbindDlg.setLeftButtonText("取消");
        unbindDlg.setRightButtonText("确定");
        unbindDlg.setOnGWDialogListener(new GwContentWrapDialog.OnGWDialogClickListener() {
            @Override
            public void onLeftButtonClick() {
                unbindDlg.dismiss();
            }

            @Override
            public void onRightButtonClick() {
                unbindDlg.dismiss();
                // On status "OK" it resets wxCode to null, which onClick treats the same as empty,
                // and updates the row and the preference. Any other status throws inside the
                // success consumer. RxJava sends that exception to the error consumer, so the
                // toast shows "解除绑定失败！" followed by the server's message. A reply without "status"
                // fails the same way with a JSON error.
                Observable<JsonObject> weChatObservable = NetManager.getInstance().getRetrofit(CommonArgs.BASEURL).create(LoginApi.class)
                        .changeWxcode();
                disposable.add(weChatObservable.subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Consumer<JsonObject>() {
                            @Override
                            public void accept(JsonObject answer) throws Exception {
                                JSONObject json = new JSONObject(answer.toString());
                                if (json.getString("status").equals("OK")) {
                                    wxCode = null;
                                    tvWechat.setText("未绑定");
                                    tvWechat.setTextColor(getResources().getColor(R.color.color_black_555555));
                                    SharedPrefrencesUtil.saveData(PersonInfoActivity.this, "user", "wxCode", "");
                                    ToastUtil.showMsg(PersonInfoActivity.this,"解除绑定成功！");
                                } else {
                                    throw new Exception(json.getString("message"));
                                }
                            }
                        }, new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable throwable) throws Exception {
                                ToastUtil.showMsg(PersonInfoActivity.this,"解除绑定失败！" + throwable.getMessage());
                            }
                        }));
            }
        });
    }

    /**
     * 注销账号成功回调
     */
    @Override
    public void unregisterSuccess() {
        //清除所有任务缓存数据
        TaskDataManagerFactory.clear();
        // Account deletion clears more than logout does: username, userId, phone_num and loginname
        // as well. After that, the same close-everything and LoginActivity steps follow.
        SharedPrefrencesUtil.saveData(mContext, "user", "username", "");
        SharedPrefrencesUtil.saveData(mContext, "user", "userId", "");
        SharedPrefrencesUtil.saveData(mContext, "user", "phone_num", "");
        SharedPrefrencesUtil.saveData(mContext, "user", "loginname", "");
        SharedPrefrencesUtil.saveData(mContext, "user", "login_token", "");
        SharedPrefrencesUtil.saveData(mContext, "user", "password", "");
        SharedPrefrencesUtil.saveData(mContext, "user", "isWxLogin", false);
        SharedPrefrencesUtil.saveData(mContext, "user", "loginmode", 0);
        //关闭所有activity
        ActivityController.getInstance().onAllFinish();
        Intent intent = new Intent(mContext, LoginActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(intent);
    }

    /**
     * 退出登录成功回调，不用实现
     */
    @Override
    public void logoutSuccess() {

    }

    // 发送到微信，请求code
    private void bindWxCode() {
        // With no network it shows a toast and sends no request.
        if (!ConnectUtil.isNetworkConnected(mContext)) {
            ToastUtil.showMsg(mContext,"当前网络连接不可用，请打开网络后再重试！");
            return;
        }
        // The scope snsapi_userinfo asks WeChat for user-info authorization. The result does not
        // come back here; it arrives later as the BROADCAST_WX broadcast.
        if (wxApi != null) {
            SendAuth.Req req = new SendAuth.Req();
            req.scope = "snsapi_userinfo";
            req.state = "wechat_sdk_demo_test";
            wxApi.sendReq(req);
        }
    }

    //初始化微信对象和广播类
    private void initWx() {
        // registerApp must run before sendReq so the WeChat app accepts requests under APP_ID.
        wxApi = WXAPIFactory.createWXAPI(this, APP_ID, true);
        wxApi.registerApp(APP_ID);
        initWxBroadcast();
    }

    /**
     * 初始化广播类，接收微信授权结果
     */
    private void initWxBroadcast() {
        wxEntryBroadcast = new WXEntryBroadcast();
        // Context.RECEIVER_NOT_EXPORTED exists only from API 33, so it is passed only there; it
        // stops other apps from delivering to this receiver. Older versions use the overload
        // without flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(wxEntryBroadcast, new IntentFilter("BROADCAST_WX"), Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(wxEntryBroadcast, new IntentFilter("BROADCAST_WX"));
        }
    }

    /**
     * Expects the authorization code in the "CODE_WX" extra. A null intent is ignored, and an
     * empty code is treated as a refusal. Otherwise the code, APP_ID and a literal secret string
     * go to the presenter to get a token and bind.
     */
    private class WXEntryBroadcast extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                String code = intent.getStringExtra("CODE_WX");
				if(TextUtils.isEmpty(code)){
					ToastUtil.showMsg(mContext,"已拒绝授权！");
					return;
				}
                //根据code获取access_token并绑定微信unionid
                mPresenter.getWxToken(APP_ID,"YOUR_WX_APP_SECRET",code);
            }
        }
    }

    @Override
    public void bindWxSuccess(String unionid) {
        // An empty unionid changes nothing. A non-empty one replaces wxCode, is saved to
        // preferences, and switches the row to bound.
        if(!TextUtils.isEmpty(unionid)){
            wxCode = unionid;
            SharedPrefrencesUtil.saveData(mContext, "user", "wxCode", wxCode);
            if(TextUtils.isEmpty(wxCode)){
                tvWechat.setText("未绑定");
                tvWechat.setTextColor(getResources().getColor(R.color.color_black_555555));
            }else {
                tvWechat.setText("已绑定");
                tvWechat.setTextColor(getResources().getColor(R.color.teal_200));
            }
        }
    }

    @Override
    protected void onDestroy() {
        // The receiver is unregistered only if initWx created it. Disposing cancels an unbind
        // request still in progress before the activity is torn down.
        if(wxEntryBroadcast != null){
            unregisterReceiver(wxEntryBroadcast);
        }
        disposable.dispose();
        super.onDestroy();
    }
}
