/*
 * Sets a new password through ForgetPwdPresenter after a verification code is sent to the phone.
 * The fromLogin extra chooses three things: the title, whether the phone field is prefilled from
 * CommonArgs.PHONE, and whether a successful change also overwrites the stored password. The code
 * button stays disabled from the request until the send fails or a 60-second countdown ends.
 * Submitting checks phone, code, password format and confirmation, in that order, before calling
 * forgetPwd.
 */
package com.garralin.landprotect_cq.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.TextView;

import com.garralin.base.CommonArgs;
import com.garralin.core.base.BaseImmersiveActivity;
import com.garralin.core.util.PhoneNumUtil;
import com.garralin.core.util.SharedPrefrencesUtil;
import com.garralin.core.util.ToastUtil;
import com.garralin.landprotect_cq.R;
import com.garralin.landprotect_cq.contract.ForgetPwdContract;
import com.garralin.landprotect_cq.presenter.ForgetPwdPresenter;

/**
 * Sets a new password with a verification code sent to the account's phone: a forgotten one from
 * the sign-in, or the signed-in user's own (the phone filled in, the new password kept as the
 * stored one).
 */
public class ForgetPasswordActivity extends BaseImmersiveActivity<ForgetPwdContract.ForgetPwdPresenterContract, ForgetPwdContract.ForgetPwdViewContract>
        implements ForgetPwdContract.ForgetPwdViewContract {
    private static final String EXTRA_FROM_LOGIN = "fromLogin";
    private EditText etPhone, etCode, etPassword, etRePassword;
    private TextView btnCode;
    /**
     * Kept so onDestroy can cancel a running countdown; otherwise onTick would keep writing to the
     * button after the screen is gone.
     */
    private CountDownTimer countDownTimer;
    private ProgressDialog progressDialog;
    private boolean fromLogin;

    /** @param fromLogin true from the sign-in screen, false for the signed-in user */
    public static void startActivity(Context context, boolean fromLogin) {
        context.startActivity(new Intent(context, ForgetPasswordActivity.class).putExtra(EXTRA_FROM_LOGIN, fromLogin));
    }

    @Override
    protected int getLayout() {
        return R.layout.activity_forget_password;
    }

    @Override
    protected ForgetPwdContract.ForgetPwdPresenterContract getPresenter() {
        // Reuses mPresenter once it is set and creates a ForgetPwdPresenter only while there is
        // none.
        return mPresenter == null ? new ForgetPwdPresenter() : mPresenter;
    }

    @Override
    public ForgetPwdContract.ForgetPwdViewContract getAction() {
        return this;
    }

    @Override
    protected void initView() {
        // Defaults to false, so an intent without the extra is treated as the signed-in user
        // changing the password.
        fromLogin = getIntent().getBooleanExtra(EXTRA_FROM_LOGIN, false);
        ((TextView) findViewById(R.id.forget_title)).setText(fromLogin ? "忘记密码" : "修改密码");
        etPhone = findViewById(R.id.forget_phone);
        etCode = findViewById(R.id.forget_code);
        etPassword = findViewById(R.id.forget_password);
        etRePassword = findViewById(R.id.forget_repassword);
        btnCode = findViewById(R.id.forget_get_code);
        if (!fromLogin) {
            etPhone.setText(CommonArgs.PHONE);
        }
    }

    @Override
    protected void bindClick() {
        findViewById(R.id.forget_back).setOnClickListener(v -> onBackPressed());
        btnCode.setOnClickListener(v -> {
            String phone = etPhone.getText().toString().trim();
            if (!PhoneNumUtil.isMobileNO(phone)) {
                ToastUtil.showMsg(mContext, "手机号码不合法！");
                return;
            }
            // Disabled before the request so repeated taps cannot send several codes.
            // showAfterSendVerifyCode enables it again on failure, or when the countdown ends.
            btnCode.setEnabled(false);
            mPresenter.getVerifyCode(phone);
        });
        findViewById(R.id.forget_btn).setOnClickListener(v -> {
            String phone = etPhone.getText().toString().trim();
            String code = etCode.getText().toString().trim();
            String password = etPassword.getText().toString().trim();
            if (!PhoneNumUtil.isMobileNO(phone)) {
                ToastUtil.showMsg(mContext, "手机号码不合法！");
            } else if (TextUtils.isEmpty(code)) {
                ToastUtil.showMsg(mContext, "验证码不能为空");
            } else if (!password.matches("^(?=.*\\d)(?=.*[a-zA-Z])[a-zA-Z0-9]{8,16}$")) {
                ToastUtil.showMsg(mContext, "请设置8-16位的数字和字母组合！");
            } else if (!password.equals(etRePassword.getText().toString().trim())) {
                ToastUtil.showMsg(mContext, "密码和确认密码不一致！");
            } else {
                mPresenter.forgetPwd(password, phone, code);
            }
        });
    }

    @Override
    public void showAfterSendVerifyCode(boolean success, String tip) {
        if (!success) {
            ToastUtil.showMsg(mContext, "获取验证码失败：" + tip);
            btnCode.setEnabled(true);
            return;
        }
        ToastUtil.showMsg(mContext, "已发送");
        // Counts 60 s in 1 s ticks, and the label shows whole seconds left. For example, 59500 ms
        // remaining gives 59500 / 1000 = 59, shown as 59s.
        countDownTimer = new CountDownTimer(60 * 1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                btnCode.setText("已发送(" + millisUntilFinished / 1000 + "s)");
            }

            @Override
            public void onFinish() {
                btnCode.setEnabled(true);
                btnCode.setText("获取验证码");
            }
        }.start();
    }

    @Override
    public void showLoading(String msg) {
        // The dialog is made once and reused. setCancelable(false) keeps the user from dismissing
        // it while a request runs.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(mContext);
            progressDialog.setCancelable(false);
        }
        progressDialog.setMessage(msg);
        progressDialog.show();
    }

    @Override
    public void hideLoading() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    @Override
    public void showAfterModify(boolean success, String tip) {
        if (!success) {
            ToastUtil.showMsg(mContext, "修改失败：" + tip);
            return;
        }
        // Only the signed-in user's stored password is replaced, so LoginActivity prefills the new
        // one next time. A reset started from sign-in leaves the stored value alone.
        if (!fromLogin) {
            SharedPrefrencesUtil.saveData(mContext, "user", "password", etPassword.getText().toString().trim());
        }
        ToastUtil.showMsg(mContext, "密码修改成功");
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
    }
}
