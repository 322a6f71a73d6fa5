/*
 * Connects a PersonInfoActivity to its layout. The constructor finds each view by id, stores the
 * text views in the activity's fields and sends clicks on five views to the activity's onClick;
 * unbind reverses all of this. The one-argument constructor binds against the window's decor view.
 * Binding has to happen before those fields are used, and unbind works once: it nulls target and
 * throws on a second call.
 */
package com.garralin.landprotect_cq.ui;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.garralin.landprotect_cq.R;

public class PersonInfoActivity_ViewBinding implements Unbinder {
    /**
     * Set to null by unbind; a null value marks the bindings as already released.
     */
    private PersonInfoActivity target;

    /**
     * The clickable views are kept so unbind can remove their listeners.
     */
    private View wechatClick;
    private View logoffClick;
    private View logoutClick;
    private View titleBackClick;
    private View modifyPwdClick;

    public PersonInfoActivity_ViewBinding(PersonInfoActivity target) {
        this(target, target.getWindow().getDecorView());
    }

    public PersonInfoActivity_ViewBinding(final PersonInfoActivity target, View source) {
        this.target = target;

        View view;
        // findRequiredViewAsType throws when the id is missing from the layout or the view has
        // another type; the description string names the field in that error.
        target.tvTitle = Utils.findRequiredViewAsType(source, R.id.title_tv, "field 'tvTitle'", TextView.class);
        target.tvTitleRight = Utils.findRequiredViewAsType(source, R.id.title_right_tv, "field 'tvTitleRight'", TextView.class);
        target.tvPhone = Utils.findRequiredViewAsType(source, R.id.activity_person_info_phone_tv, "field 'tvPhone'", TextView.class);
        target.tvXzq = Utils.findRequiredViewAsType(source, R.id.activity_person_info_xzq_tv, "field 'tvXzq'", TextView.class);
        // The WeChat view is both a field and a click target, so it is found once, then cast for
        // the field, and the same View is kept for unbind.
        view = Utils.findRequiredView(source, R.id.activity_person_info_wechat_tv, "field 'tvWechat' and method 'onClick'");
        target.tvWechat = Utils.castView(view, R.id.activity_person_info_wechat_tv, "field 'tvWechat'", TextView.class);
        wechatClick = view;
        // DebouncingOnClickListener drops a click that follows another too closely, so a double
        // tap reaches onClick once. Each of the five listeners passes the clicked view to
        // target.onClick.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onClick(p0);
            }
        });
        target.tvQQ = Utils.findRequiredViewAsType(source, R.id.activity_person_info_qq_tv, "field 'tvQQ'", TextView.class);
        // This view and the next three get only a listener, no field of the activity.
        view = Utils.findRequiredView(source, R.id.activity_person_info_logoff, "method 'onClick'");
        logoffClick = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onClick(p0);
            }
        });
        view = Utils.findRequiredView(source, R.id.activity_person_info_logout, "method 'onClick'");
        logoutClick = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onClick(p0);
            }
        });
        view = Utils.findRequiredView(source, R.id.title_back, "method 'onClick'");
        titleBackClick = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onClick(p0);
            }
        });
        view = Utils.findRequiredView(source, R.id.activity_person_info_modify_pwd, "method 'onClick'");
        modifyPwdClick = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onClick(p0);
            }
        });
    }

    @Override
    public void unbind() {
        PersonInfoActivity target = this.target;
        // A second unbind throws IllegalStateException instead of silently doing nothing.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.tvTitle = null;
        target.tvTitleRight = null;
        target.tvPhone = null;
        target.tvXzq = null;
        target.tvWechat = null;
        target.tvQQ = null;

        // Listeners are removed before the references are dropped, so the views no longer hold the
        // activity through them.
        wechatClick.setOnClickListener(null);
        wechatClick = null;
        logoffClick.setOnClickListener(null);
        logoffClick = null;
        logoutClick.setOnClickListener(null);
        logoutClick = null;
        titleBackClick.setOnClickListener(null);
        titleBackClick = null;
        modifyPwdClick.setOnClickListener(null);
        modifyPwdClick = null;
    }
}
