/*
 * Signs a user in. The fields are prefilled from the "user" preferences, and the login request
 * sends the user name with the MD5 digest of the password. onLogin copies the answer into the
 * static CommonArgs fields and the preferences, opens the user's data and starts MainActivity. The
 * one Disposable is disposed in onDestroy, so a late answer no longer reaches onLogin.
 */
package com.garralin.landprotect_cq.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.garralin.base.CommonArgs;
import com.garralin.cloudlib.manager.CloudManager;
import com.garralin.core.navigation.ARouterManager;
import com.garralin.core.net.NetManager;
import com.garralin.core.util.MD5;
import com.garralin.core.util.RxUtil;
import com.garralin.core.util.SharedPrefrencesUtil;
import com.garralin.core.util.ToastUtil;
import com.garralin.landprotect_cq.R;
import com.garralin.landprotect_cq.api.LoginApi;

import org.json.JSONObject;

import io.reactivex.disposables.Disposable;

/**
 * Signs in with user name and password. The session goes into CommonArgs and the "user"
 * preferences, the user's databases are opened, then the main screen shows.
 */
public class LoginActivity extends AppCompatActivity {
    private EditText etUsername, etPassword;
    private Disposable disposable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        etUsername = findViewById(R.id.login_username);
        etPassword = findViewById(R.id.login_password);
        // The last account signed in, or the one just registered.
        etUsername.setText((String) SharedPrefrencesUtil.getData(this, "user", "username", ""));
        etPassword.setText((String) SharedPrefrencesUtil.getData(this, "user", "password", ""));
        // The account just registered brings its password along; it is not stored.
        if (getIntent().hasExtra("password")) {
            etPassword.setText(getIntent().getStringExtra("password"));
        }
        findViewById(R.id.login_btn).setOnClickListener(v -> login());
        findViewById(R.id.login_forget).setOnClickListener(v -> ForgetPasswordActivity.startActivity(this, true));
    }

    private void login() {
        String username = etUsername.getText().toString().trim();
        // Unlike the user name, the password is not trimmed, so leading or trailing spaces are
        // part of what is hashed and stored.
        String password = etPassword.getText().toString();
        if (TextUtils.isEmpty(username) || TextUtils.isEmpty(password)) {
            ToastUtil.showMsg(this, "请输入用户名和密码");
            return;
        }
        // A throwable from LoginApi.data, or from the cast to JSONObject inside the success
        // lambda, goes to the error callback and is shown as a login failure.
        disposable = NetManager.getInstance().getRetrofit(CommonArgs.BASEURL).create(LoginApi.class)
                .login(username, MD5.getMD5(password)).compose(RxUtil.transToMain())
                .subscribe(answer -> onLogin(username, password, (JSONObject) LoginApi.data(answer)),
                        throwable -> ToastUtil.showMsg(this, "登录失败：" + throwable.getMessage()));
    }

    private void onLogin(String username, String password, JSONObject user) {
        CommonArgs.TOKEN = user.optString("token");
        CommonArgs.USERID = user.optString("userId");
        // realName is used when present; an empty or missing realName falls back to the typed user
        // name.
        CommonArgs.USERNAME = TextUtils.isEmpty(user.optString("realName")) ? username : user.optString("realName");
        CommonArgs.PHONE = user.optString("phone");
        CommonArgs.REGIONNAME = user.optString("regionName");

        SharedPrefrencesUtil.saveData(this, "user", "login_token", CommonArgs.TOKEN);
        // The password is stored as typed, not as its digest; onCreate puts it back into the field
        // on the next visit.
        SharedPrefrencesUtil.saveData(this, "user", "password", password);
        SharedPrefrencesUtil.saveData(this, "user", "loginmode", 1);
        SharedPrefrencesUtil.saveData(this, "user", "isWxLogin", false);
        SharedPrefrencesUtil.saveData(this, "user", "username", username);
        SharedPrefrencesUtil.saveData(this, "user", "userId", CommonArgs.USERID);
        SharedPrefrencesUtil.saveData(this, "user", "phone_num", CommonArgs.PHONE);
        SharedPrefrencesUtil.saveData(this, "user", "wxCode", user.optString("wxCode"));

        // The user's cloud database here; the task side re-opens through its ReLoginService.
        CloudManager.initUserDataCachePath(CommonArgs.USERID);
        ARouterManager.getInstance().reLogin(this);

        startActivity(new Intent(this, MainActivity.class));
        // Finishing removes the sign-in screen, so Back from MainActivity does not return to it.
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (disposable != null) {
            disposable.dispose();
        }
    }
}
