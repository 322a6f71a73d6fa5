/*
 * Connects RegistActivity's view fields and click handling to the views of its layout, and
 * detaches them again. The constructor looks up each view by id, assigns it to the activity's
 * field, and gives the six clickable views a debouncing listener that forwards to
 * RegistActivity.onClick, which tells them apart by id. unbind nulls every assigned field and
 * removes every listener, and may be called only once.
 */
package com.garralin.landprotect_cq.ui;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.garralin.landprotect_cq.R;
import com.garralin.landprotect_cq.view.GwEditText;

public class RegistActivity_ViewBinding implements Unbinder {
    private RegistActivity target;

    /**
     * References to the clicked views are kept separately from the activity's fields so unbind can
     * remove their listeners.
     */
    private View ivBackClick;
    private View getVerifyCodeClick;
    private View registClick;
    private View chooseRegionClick;
    private View chooseCompanyClick;
    private View loginClick;

    /**
     * Without an explicit root view, the lookup searches the activity window's decor view.
     */
    public RegistActivity_ViewBinding(RegistActivity target) {
        this(target, target.getWindow().getDecorView());
    }

    public RegistActivity_ViewBinding(final RegistActivity target, View source) {
        this.target = target;

        View view;
        // findRequiredView fails with a message naming the field and method when the id is missing
        // from the layout.
        view = Utils.findRequiredView(source, R.id.activity_regist_iv_back, "field 'ivBack' and method 'onClick'");
        target.ivBack = view;
        ivBackClick = view;
        // ButterKnife's debouncing listener drops a click that arrives before the previous click's
        // posted reset has run, limiting rapid double taps.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onClick(p0);
            }
        });
        target.etUsername = Utils.findRequiredViewAsType(source, R.id.activity_regist_username_et, "field 'etUsername'", GwEditText.class);
        target.etPassword = Utils.findRequiredViewAsType(source, R.id.activity_regist_password_et, "field 'etPassword'", GwEditText.class);
        target.etRePassword = Utils.findRequiredViewAsType(source, R.id.activity_regist_repassword_et, "field 'etRePassword'", GwEditText.class);
        target.etPhone = Utils.findRequiredViewAsType(source, R.id.activity_regist_phone_et, "field 'etPhone'", GwEditText.class);
        target.etVerifyCode = Utils.findRequiredViewAsType(source, R.id.activity_regist_verifycode_et, "field 'etVerifyCode'", GwEditText.class);
        target.tvRegion = Utils.findRequiredViewAsType(source, R.id.activity_regist_region_tv, "field 'tvRegion'", TextView.class);
        view = Utils.findRequiredView(source, R.id.activity_regist_get_verifycode, "field 'btnVerifyCode' and method 'onClick'");
        // castView checks the found view's type against TextView and reports the field name if it
        // does not match.
        target.btnVerifyCode = Utils.castView(view, R.id.activity_regist_get_verifycode, "field 'btnVerifyCode'", TextView.class);
        getVerifyCodeClick = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onClick(p0);
            }
        });
        view = Utils.findRequiredView(source, R.id.activity_regist_btn, "field 'btnRegist' and method 'onClick'");
        target.btnRegist = Utils.castView(view, R.id.activity_regist_btn, "field 'btnRegist'", Button.class);
        registClick = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onClick(p0);
            }
        });
        view = Utils.findRequiredView(source, R.id.activity_regist_choose_region, "field 'tvChooseRegion' and method 'onClick'");
        target.tvChooseRegion = Utils.castView(view, R.id.activity_regist_choose_region, "field 'tvChooseRegion'", TextView.class);
        chooseRegionClick = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onClick(p0);
            }
        });
        view = Utils.findRequiredView(source, R.id.activity_regist_choose_company_tv, "field 'tvCompany' and method 'onClick'");
        target.tvCompany = Utils.castView(view, R.id.activity_regist_choose_company_tv, "field 'tvCompany'", TextView.class);
        chooseCompanyClick = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onClick(p0);
            }
        });
        // The login link has no field in the activity, only the click handler, so its view is kept
        // just for unbinding.
        view = Utils.findRequiredView(source, R.id.activity_regist_login, "method 'onClick'");
        loginClick = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onClick(p0);
            }
        });
    }

    @Override
    public void unbind() {
        RegistActivity target = this.target;
        // A second call finds target already null and throws instead of clearing twice.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.ivBack = null;
        target.etUsername = null;
        target.etPassword = null;
        target.etRePassword = null;
        target.etPhone = null;
        target.etVerifyCode = null;
        target.tvRegion = null;
        target.btnVerifyCode = null;
        target.btnRegist = null;
        target.tvChooseRegion = null;
        target.tvCompany = null;

        // Listeners are removed so the views no longer hold the activity through the forwarding
        // listeners.
        ivBackClick.setOnClickListener(null);
        ivBackClick = null;
        getVerifyCodeClick.setOnClickListener(null);
        getVerifyCodeClick = null;
        registClick.setOnClickListener(null);
        registClick = null;
        chooseRegionClick.setOnClickListener(null);
        chooseRegionClick = null;
        chooseCompanyClick.setOnClickListener(null);
        chooseCompanyClick = null;
        loginClick.setOnClickListener(null);
        loginClick = null;
    }
}
