/*
 * Shows a message dialog with an optional title, built through GwContentWrapDialog.layout, with a
 * cancel button on the left and a confirm button on the right. The button texts are fixed when
 * onCreate runs, so setOperateStr must come before the first show. Each click passes the dialog
 * itself to the listener, which decides whether to dismiss it.
 */
package com.garralin.core.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

/**
 * A notice with an optional title, a cancel and a confirm button; the listener gets the dialog.
 */
public class LogoffDialog2 extends Dialog {

    private final String msg;
    private final String title;
    /**
     * Defaults for the two buttons, applied in onCreate unless setOperateStr replaced them.
     */
    private String leftText = "取消", rightText = "确定";
    private OnDialogListener listener;

    public LogoffDialog2(Context context, String msg, String title, int type) {
        super(context);
        this.msg = msg;
        this.title = title;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        Button cancel = new Button(getContext());
        Button confirm = new Button(getContext());
        cancel.setText(leftText);
        confirm.setText(rightText);
        // A null left text removes the cancel button from the row, so confirm takes the full
        // width.
        cancel.setVisibility(leftText == null ? View.GONE : View.VISIBLE);
        setContentView(GwContentWrapDialog.layout(getContext(), title, msg, cancel, confirm));
        cancel.setOnClickListener(v -> {
            if (listener != null) listener.setcancel(this);
        });
        confirm.setOnClickListener(v -> {
            if (listener != null) listener.setConfirm(this);
        });
    }

    /** The buttons' texts; a null left text hides the cancel button. */
    public void setOperateStr(String left, String right) {
        leftText = left;
        rightText = right;
    }

    public void setOnDialogListener(OnDialogListener listener) {
        this.listener = listener;
    }

    /** The dialog's width as a share of the screen's. */
    public void setWidth(double screenFraction) {
        WindowManager.LayoutParams params = getWindow().getAttributes();
        // For example, 0.8 on a screen 1080 px wide gives 864 px; the height is left as it was.
        params.width = (int) (getContext().getResources().getDisplayMetrics().widthPixels * screenFraction);
        getWindow().setAttributes(params);
    }

    public interface OnDialogListener {
        void setConfirm(LogoffDialog2 dialog);

        void setcancel(LogoffDialog2 dialog);
    }
}
