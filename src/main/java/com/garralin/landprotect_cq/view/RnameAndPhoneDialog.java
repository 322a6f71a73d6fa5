/*
 * Builds the dialog from its layout in onCreate and validates the inputs on save. A request then
 * sends the name and phone to the server, and only on success is the phone stored in CommonArgs
 * and in shared preferences and the dialog closed. A request still pending is disposed when the
 * dialog stops.
 */
package com.garralin.landprotect_cq.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import com.garralin.base.CommonArgs;
import com.garralin.core.net.NetManager;
import com.garralin.core.util.PhoneNumUtil;
import com.garralin.core.util.RxUtil;
import com.garralin.core.util.SharedPrefrencesUtil;
import com.garralin.core.util.ToastUtil;
import com.garralin.landprotect_cq.R;
import com.garralin.landprotect_cq.api.LoginApi;

import io.reactivex.disposables.Disposable;

/**
 * Asks a user the server holds no phone for their real name and phone, and saves them on the
 * server; the dialog closes once they are saved.
 */
public class RnameAndPhoneDialog extends Dialog {
    private final boolean canClose;
    private final boolean withPhone;
    /**
     * This is null until the first save attempt. Each new save replaces it.
     */
    private Disposable disposable;

    /**
     * @param canClose  whether a close button lets the user leave without saving
     * @param withPhone whether the phone is asked for beside the name
     */
    public RnameAndPhoneDialog(Context context, boolean canClose, boolean withPhone) {
        super(context);
        this.canClose = canClose;
        this.withPhone = withPhone;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_rname_phone);
        setTitle("完善个人信息");
        EditText etName = findViewById(R.id.dialog_rname_et);
        EditText etPhone = findViewById(R.id.dialog_phone_et);
        // With the phone field hidden, its check is skipped and whatever the field holds is still
        // passed to save.
        etPhone.setVisibility(withPhone ? View.VISIBLE : View.GONE);
        View close = findViewById(R.id.dialog_rname_close);
        close.setVisibility(canClose ? View.VISIBLE : View.GONE);
        // The listener is set even when the button is hidden. It can only be reached when canClose
        // is true.
        close.setOnClickListener(v -> dismiss());
        findViewById(R.id.dialog_rname_save).setOnClickListener(v -> {
            String name = etName.getText().toString().trim();
            String phone = etPhone.getText().toString().trim();
            // The name is checked first, so an empty name is reported even when the phone is also
            // wrong.
            if (TextUtils.isEmpty(name)) {
                ToastUtil.showMsg(getContext(), "请输入真实姓名");
            } else if (withPhone && !PhoneNumUtil.isMobileNO(phone)) {
                ToastUtil.showMsg(getContext(), "请输入正确的手机号");
            } else {
                save(name, phone);
            }
        });
    }

    private void save(String name, String phone) {
        disposable = NetManager.getInstance().getRetrofit(CommonArgs.BASEURL).create(LoginApi.class)
                .saveNameAndPhone(name, phone).compose(RxUtil.transToMain())
                .subscribe(answer -> {
                    // Its value is unused. If the call throws, the error consumer runs instead and
                    // nothing is stored locally.
                    LoginApi.data(answer);
                    CommonArgs.PHONE = phone;
                    // The phone is also kept in the "user" preferences under "phone_num", so it is
                    // there after a restart.
                    SharedPrefrencesUtil.saveData(getContext(), "user", "phone_num", phone);
                    dismiss();
                }, throwable -> ToastUtil.showMsg(getContext(), "保存失败：" + throwable.getMessage()));
    }

    /** The dialog's width as a share of the screen's, before it shows. */
    public void setWidth(double screenFraction) {
        WindowManager.LayoutParams params = getWindow().getAttributes();
        // The width is screen pixels times the fraction, truncated: 1080 px times 0.85 gives 918.
        // Call this after the dialog has a window.
        params.width = (int) (getContext().getResources().getDisplayMetrics().widthPixels * screenFraction);
        getWindow().setAttributes(params);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The null check covers a dialog closed without ever saving. Disposing keeps a late answer
        // from calling dismiss or writing the phone.
        if (disposable != null) {
            disposable.dispose();
        }
    }
}
