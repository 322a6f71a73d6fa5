/*
 * Drives the account registration screen: the user fills in username, password, confirmation,
 * phone and verification code, picks a region in a separate activity and then an organization from
 * a popup, and submits everything to the presenter. Each button click goes through onClick, which
 * runs the local checks before any presenter call, and the presenter reports back through the
 * show* callbacks that re-enable buttons and update the views. Region and department are shared
 * state: the department list is fetched by the selected region's code, so changing the region
 * clears the chosen department. A successful registration saves the username and moves to the
 * login screen.
 */
package com.garralin.landprotect_cq.ui;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.garralin.core.base.BaseImmersivePermissionActivity;
import com.garralin.core.util.CollectionUtil;
import com.garralin.core.util.ConnectUtil;
import com.garralin.core.util.PhoneNumUtil;
import com.garralin.core.util.ToastUtil;
import com.garralin.landprotect_cq.Common;
import com.garralin.landprotect_cq.R;
import com.garralin.landprotect_cq.bean.DeptBean;
import com.garralin.landprotect_cq.bean.RegionBean;
import com.garralin.landprotect_cq.contract.RegistContract;
import com.garralin.landprotect_cq.presenter.RegistPresenter;
import com.garralin.landprotect_cq.view.DeptAcrossChoosePop;
import com.garralin.landprotect_cq.view.GwEditText;

import java.util.List;

public class RegistActivity extends BaseImmersivePermissionActivity<RegistContract.RegistPresenterContract, RegistContract.RegistViewContract> implements RegistContract.RegistViewContract {

    @BindView(R.id.activity_regist_iv_back)
    View ivBack;
    @BindView(R.id.activity_regist_username_et)
    GwEditText etUsername;
    @BindView(R.id.activity_regist_password_et)
    GwEditText etPassword;
    @BindView(R.id.activity_regist_repassword_et)
    GwEditText etRePassword;
    @BindView(R.id.activity_regist_phone_et)
    GwEditText etPhone;
    @BindView(R.id.activity_regist_verifycode_et)
    GwEditText etVerifyCode;
    @BindView(R.id.activity_regist_region_tv)
    TextView tvRegion;
    @BindView(R.id.activity_regist_get_verifycode)
    TextView btnVerifyCode;
    @BindView(R.id.activity_regist_btn)
    Button btnRegist;
    @BindView(R.id.activity_regist_choose_region)
    TextView tvChooseRegion;
    @BindView(R.id.activity_regist_choose_company_tv)
    TextView tvCompany;

    /**
     * Handle returned by ButterKnife.bind in initView; onDestroy uses it to clear the bound views
     * and click listeners.
     */
    private Unbinder bind;

    /**
     * Set only after a code is sent successfully; kept so onDestroy can cancel it before the views
     * are released.
     */
    private CountDownTimer countDownTimer;

    /**
     * Created on the first showLoading call and reused for every later one.
     */
    private ProgressDialog progressDialog;

    /**
     * Filled only by onActivityResult from the region picker; must be non-null before
     * organizations can be fetched or registration submitted.
     */
    private RegionBean regionBeanSelect;

    /**
     * Set when the user picks an item in the organization popup, and reset to null whenever a new
     * region is chosen.
     */
    private DeptBean chooseDept;

    /**
     * Request code that onActivityResult matches to recognise the region picker's result.
     */
    private static final int REQUEST_REGION = 111;

    @Override
    protected void initView() {
        // Binding must happen first, because every listener below dereferences the bound edit-text
        // fields.
        bind = ButterKnife.bind(this);

        //密码框禁止输入空格
        setEditTextInhibitInputSpace(etPassword);
        //是否限制数字+字母
        etPassword.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Checks only when focus leaves the field and it holds text, so an empty field
                // gives no warning until submit.
                if (hasFocus == false && !TextUtils.isEmpty(etPassword.getText())) {
                    //密码长度
                    if (etPassword.length() < 8 || etPassword.length() > 16) {
                        ToastUtil.showMsgInCenterShort(mContext, "密码请设置8-16位的数字和字母组合！");
                    }
                    if(!isContainNumAndLetter(etPassword.getText().toString().trim())){
                        ToastUtil.showMsgInCenterShort(mContext, "密码请设置8-16位的数字和字母组合！");
                    }
                }
            }
        });

        //确认密码
        etRePassword.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus == false && !TextUtils.isEmpty(etRePassword.getText())) {
                    // Compares trimmed texts, the same way checkBeforeRegist does, so blur and
                    // submit agree on what counts as a match.
                    if (!etPassword.getText().toString().trim().equals(etRePassword.getText().toString().trim())) {
                        ToastUtil.showMsgInCenterShort(mContext, "密码和确认密码不一致！");
                    }
                }
            }
        });
    }

    @Override
    protected void bindClick() {

    }

    /**
     * Single entry point for all six clickable views, dispatched by view id.
     */
    @OnClick({R.id.activity_regist_iv_back, R.id.activity_regist_get_verifycode,
            R.id.activity_regist_btn, R.id.activity_regist_login,
            R.id.activity_regist_choose_region, R.id.activity_regist_choose_company_tv})
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.activity_regist_iv_back:
                onBackPressed();
                break;

            case R.id.activity_regist_get_verifycode://获取验证码 .
                if (!checkBeforeGetVerifyCode()) {
                    return;
                }
                // Disabled before the request so repeated taps cannot send several codes;
                // showAfterSendVerifyCode re-enables it on failure or when the countdown ends.
                btnVerifyCode.setEnabled(false);
                mPresenter.getVerifyCode(etPhone.getText().toString().trim());
                break;

            case R.id.activity_regist_btn://注册
                // Disabled first to block duplicate submits; each early return below re-enables
                // it, and showAfterRegist re-enables it once the presenter answers.
                btnRegist.setEnabled(false);
                if (!checkBeforeRegist()) {
                    btnRegist.setEnabled(true);
                    return;
                }
                if (!ConnectUtil.isNetworkConnected(mContext)) {
                    ToastUtil.showMsg(mContext, "当前网络连接不可用，请打开网络后再重试！");
                    btnRegist.setEnabled(true);
                    return;
                }

                // Empty defaults cover a null chooseDept, although checkBeforeRegist has already
                // refused to continue in that case.
                String deptId = "";
                String deptName = "";
                if(chooseDept != null){
                    deptId = chooseDept.getOrganizationId();
                    deptName = chooseDept.getOrganizationName();
                }

                String username = etUsername.getText().toString().trim();
                String password = etPassword.getText().toString().trim();
                String phone = etPhone.getText().toString().trim();
                String code = etVerifyCode.getText().toString().trim();
                // regionBeanSelect is non-null here because checkBeforeRegist returned true.
                mPresenter.regist(username, password, phone, code, regionBeanSelect.getCode(), regionBeanSelect.getName(), deptId);
                break;

            case R.id.activity_regist_login:
                // Replaces this screen with the login screen instead of stacking it, so back will
                // not return here.
                Intent intent = new Intent(RegistActivity.this, LoginActivity.class);
                startActivity(intent);
                finish();
                break;

            case R.id.activity_regist_choose_region:
                chooseRegion();
                break;

            case R.id.activity_regist_choose_company_tv:
                if (!ConnectUtil.isNetworkConnected(mContext)) {
                    ToastUtil.showMsg(mContext, "当前网络连接不可用，请打开网络后再重试！");
                    return;
                }
                // Organizations are looked up by region code, so a region must exist first; the
                // list arrives later in showDeptPop.
                if(regionBeanSelect == null){
                    ToastUtil.showMsg(mContext, "请先选择行政区");
                    return;
                }
                mPresenter.getOrganizationByRegionCode(regionBeanSelect.getCode());
                break;
            default:
                break;
        }
    }

    /**
     * 选择区域
     */
    private void chooseRegion() {
        if (!ConnectUtil.isNetworkConnected(mContext)) {
            ToastUtil.showMsg(mContext, "当前网络连接不可用，请打开网络后再重试！");
            return;
        }
        Intent regionIntent = new Intent(mContext, RegionAcrossSelectActivity.class);
        // The picker gets a maxLevel of 5 and the root code from Common.AREACODE; its answer
        // returns through onActivityResult under REQUEST_REGION.
        regionIntent.putExtra("maxLevel", 5);
        regionIntent.putExtra("rootRegionCode", Common.AREACODE);
        startActivityForResult(regionIntent, REQUEST_REGION);
    }

    private boolean checkBeforeGetVerifyCode() {
        if (!ConnectUtil.isNetworkConnected(mContext)) {
            ToastUtil.showMsg(mContext, "当前网络连接不可用，请打开网络后再重试！");
            return false;
        }
        // Checks run in order (network, empty phone, then PhoneNumUtil.isMobileNO), and only the
        // first failure is shown.
        if (etPhone.getText().toString().trim().equals("")) {
            ToastUtil.showMsg(RegistActivity.this, "请先输入手机号码！");
            etPhone.requestFocus();
            return false;
        }
        if (!PhoneNumUtil.isMobileNO(etPhone.getText().toString().trim())) {
            ToastUtil.showMsg(RegistActivity.this, "手机号码不合法！");
            return false;
        }

        return true;
    }

    /**
     * Runs the checks in a fixed order (username, phone, code, password presence, length,
     * character mix, confirmation presence, match, region, department) and stops at the first
     * failure with one toast.
     */
    private boolean checkBeforeRegist() {
        //用户名不能为空，密码等
        if (TextUtils.isEmpty(etUsername.getText().toString().trim())) {
            ToastUtil.showMsg(mContext, "用户名不能为空");
            etUsername.requestFocus();
            return false;
        }
        if (TextUtils.isEmpty(etPhone.getText().toString().trim())) {
            ToastUtil.showMsg(mContext, "手机号不能为空");
            etPhone.requestFocus();
            return false;
        }
        if (TextUtils.isEmpty(etVerifyCode.getText().toString().trim())) {
            ToastUtil.showMsg(mContext, "验证码不能为空");
            etVerifyCode.requestFocus();
            return false;
        }
        if (TextUtils.isEmpty(etPassword.getText().toString().trim())) {
            ToastUtil.showMsg(mContext, "密码不能为空");
            etPassword.requestFocus();
            return false;
        }
        // Length counts the field's raw text; spaces cannot appear because of the input filter, so
        // this matches the trimmed value.
        if(etPassword.length() < 8 || etPassword.length() > 16){
            ToastUtil.showMsg(mContext, "请设置8-16位的数字和字母组合！");
            etPassword.requestFocus();
            return false;
        }
        if(!isContainNumAndLetter(etPassword.getText().toString().trim())){
            ToastUtil.showMsg(mContext, "请设置8-16位的数字和字母组合！");
            etPassword.requestFocus();
            return false;
        }
        if (TextUtils.isEmpty(etRePassword.getText().toString().trim())) {
            ToastUtil.showMsg(mContext, "确认密码不能为空");
            etRePassword.requestFocus();
            return false;
        }
        if (!etRePassword.getText().toString().trim().equals(etPassword.getText().toString().trim())) {
            ToastUtil.showMsg(mContext, "密码和确认密码不一致！");
            return false;
        }
        if (regionBeanSelect == null) {
            ToastUtil.showMsg(mContext, "请先选择所在政区");
            return false;
        }
        if (chooseDept == null) {
            ToastUtil.showMsg(mContext, "请先选择角色");
            return false;
        }
        return true;
    }

    /**
     * 判断是不是字母和数字的组合
     */
    private boolean isContainNumAndLetter(String str) {
        // Needs at least one digit and one letter; for example "abc12345" passes, "abcdefgh" fails
        // for lacking a digit, and "12345678" fails for lacking a letter.
        boolean num = false;
        boolean let = false;
        for (int i = 0; i < str.length(); i++) {
            if (Character.isDigit((str.charAt(i))))
                num = true;
            else if (Character.isLetter(str.charAt(i)))
                let = true;
        }
        // Character.isDigit and isLetter accept any Unicode script, so the regex is what limits
        // the password to ASCII letters and digits; "abc1234é" sets both flags but fails here.
        return num && let && str.matches("^[a-zA-Z0-9]+$");
    }

    public void setEditTextInhibitInputSpace(EditText editText) {
        InputFilter filter = new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end,
                                       Spanned dest, int dstart, int dend) {
                // Returning an empty string drops the inserted text and null keeps it; only an
                // insertion that is exactly one space is dropped, so pasted text containing spaces
                // passes through.
                if (source.equals(" ")) return "";//禁止输入空格
                return null;
            }
        };
        // setFilters replaces any filters the view already had, such as a max-length filter from
        // the layout.
        editText.setFilters(new InputFilter[]{filter});
    }

    @Override
    protected int getLayout() {
        return R.layout.activity_regist2;
    }

    @Override
    protected String[] getPermissions() {
        return new String[0];
    }

    @Override
    protected RegistContract.RegistPresenterContract getPresenter() {
        // Reuses the existing presenter if one is set, otherwise builds a new RegistPresenter.
        return mPresenter == null ? new RegistPresenter() : mPresenter;
    }

    @Override
    public RegistContract.RegistViewContract getAction() {
        return this;
    }


    @Override
    public void showAfterSendVerifyCode(boolean success, String errorMsg) {
        if (success) {
            ToastUtil.showMsgInCenterLong(mContext, "已发送");
            // Counts down 60 seconds in 1-second ticks while the get-code button stays disabled.
            countDownTimer = new CountDownTimer(60 * 1000, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    btnVerifyCode.setTextColor(getResources().getColor(R.color.main_gray_color));
                    // Integer division truncates, so 59,400 ms remaining shows as "59s".
                    btnVerifyCode.setText("已发送(" + millisUntilFinished / 1000 + "s)");
                }

                @Override
                public void onFinish() {
                    btnVerifyCode.setEnabled(true);
                    btnVerifyCode.setTextColor(getResources().getColor(R.color.main_green_color));
                    btnVerifyCode.setText("获取验证码");
                }
            }.start();
        } else {
            ToastUtil.showMsgInCenterLong(mContext, "获取验证码失败：" + errorMsg);
            btnVerifyCode.setEnabled(true);
        }
    }

    @Override
    public void showAfterRegist(boolean success, String errorMsg) {
        // Re-enabled on both outcomes so a failed attempt can be resubmitted.
        btnRegist.setEnabled(true);
        if (success) {
            ToastUtil.showMsg(this, "恭喜您注册成功！");
            // Stores the new username in the private "user" preferences and removes any saved
            // password; commit writes synchronously before the activity finishes.
            SharedPreferences.Editor editor = getSharedPreferences("user",
                    MODE_PRIVATE).edit();
            editor.putString("username", etUsername.getText().toString().trim());
            editor.remove("password");
            editor.commit();

            Intent intent = new Intent(this, LoginActivity.class);
            // The typed password goes to the login screen as an intent extra instead of being
            // saved in preferences.
            intent.putExtra("password", etPassword.getText().toString().trim());
            startActivity(intent);
            finish();
        } else {
            ToastUtil.showMsg(this, "注册失败：" + errorMsg);
        }
    }

    @Override
    public void showLoading(String msg) {
        // Built once; not cancelable by back or by touching outside, so only hideLoading can close
        // it.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(mContext);
            progressDialog.setCancelable(false);//按返回键不会取消dialog显示。
            progressDialog.setCanceledOnTouchOutside(false);//点击空白区域不会取消dialog显示。
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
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
    public void showDeptPop(List<DeptBean> deptBeanList) {
        // An empty or missing list shows a message instead of opening an empty popup.
        if(CollectionUtil.isEmpty(deptBeanList)){
            showSuccessMsg("未搜索到角色");
        } else {
            DeptAcrossChoosePop pop = new DeptAcrossChoosePop(this,deptBeanList);
            pop.showAtLocation(tvCompany, Gravity.BOTTOM, 0, 0);
            // A choice updates both the label and chooseDept, the value checkBeforeRegist later
            // requires.
            pop.setOnSelectListener(item -> {
                tvCompany.setText(item.getOrganizationName());
                chooseDept = item;
            });
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a confirmed result from the region picker is handled; other request codes only
        // reach the superclass.
        if (resultCode == RESULT_OK && requestCode == REQUEST_REGION) {
            Bundle bundle = data.getExtras();
            regionBeanSelect = (RegionBean) bundle.getSerializable("region");
            List<RegionBean> regionList = (List<RegionBean>) bundle.getSerializable("regionList");
            // With more than one level in the chain the names are joined with dashes, e.g. regions
            // A, B, C give "A-B-C"; a single-entry or missing list shows just the selected
            // region's name.
            if (regionList != null && regionList.size() > 1) {
                StringBuilder areaSb = new StringBuilder();
                for (RegionBean temp : regionList) {
                    areaSb.append(temp.getName()).append("-");
                }
                // Removes the dash left after the last name.
                areaSb.deleteCharAt(areaSb.length() - 1);
                tvRegion.setText(areaSb.toString());
            } else {
                tvRegion.setText(regionBeanSelect.getName());
            }

            //由于发生变化，所以清空下级信息
            tvCompany.setText("");
            // The old department belonged to the previous region, so it is cleared to force a new
            // choice.
            chooseDept = null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Cancelling stops onTick and onFinish from touching button views after they are unbound
        // below.
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }

        if (bind != null)
            bind.unbind();
    }

    @Override
    public void onBackPressed() {
        // Back, including the back icon that calls this method, always opens the login guide
        // screen and finishes this one rather than returning to the previous screen.
        Intent intent = new Intent(this, LoginGuideActivity.class);
        startActivity(intent);
        finish();
    }
}
