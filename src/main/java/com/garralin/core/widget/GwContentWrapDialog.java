/*
 * Builds a dialog with no window title whose view is made in code: an optional title, the message
 * and two equal-width buttons. Each button click goes to a listener that is read at click time, so
 * it can be set before or after showing, and the dialog does not close itself. The static layout
 * builder is shared with LogoffDialog2.
 */
package com.garralin.core.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A question with a left and a right button; the listener decides what each does, the dialog
 * closes only when the caller dismisses it.
 */
public class GwContentWrapDialog extends Dialog {

    private final String title;
    private final String content;
    private Button leftButton, rightButton;
    private OnGWDialogClickListener listener;

    public GwContentWrapDialog(Context context, String title, String content) {
        super(context);
        this.title = title;
        this.content = content;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This call comes before setContentView, because the platform requires window features to
        // be requested before any content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        leftButton = new Button(getContext());
        rightButton = new Button(getContext());
        setContentView(layout(getContext(), title, content, leftButton, rightButton));
        leftButton.setOnClickListener(v -> {
            if (listener != null) listener.onLeftButtonClick();
        });
        rightButton.setOnClickListener(v -> {
            if (listener != null) listener.onRightButtonClick();
        });
    }

    /** A title (none when empty), the text, and the two buttons side by side. */
    static View layout(Context context, String title, String content, Button left, Button right) {
        // 16 dp in pixels: with density 2.0 the padding is 32 px on each side.
        int pad = (int) (16 * context.getResources().getDisplayMetrics().density);
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(pad, pad, pad, pad);
        if (!TextUtils.isEmpty(title)) {
            TextView titleView = new TextView(context);
            titleView.setText(title);
            titleView.setTextSize(18);
            root.addView(titleView);
        }
        TextView contentView = new TextView(context);
        contentView.setText(content);
        // Vertical padding alone separates the text from the title above and the buttons below.
        contentView.setPadding(0, pad, 0, pad);
        root.addView(contentView);
        LinearLayout buttons = new LinearLayout(context);
        // Width 0 with weight 1 for each button splits the row in half, whatever the button texts
        // are.
        buttons.addView(left, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        buttons.addView(right, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        root.addView(buttons);
        return root;
    }

    /**
     * The buttons exist only after onCreate, so call this once the dialog is shown; before that,
     * leftButton is still null.
     */
    public void setLeftButtonText(String text) {
        leftButton.setText(text);
    }

    public void setRightButtonText(String text) {
        rightButton.setText(text);
    }

    public void setOnGWDialogListener(OnGWDialogClickListener listener) {
        this.listener = listener;
    }

    public interface OnGWDialogClickListener {
        void onLeftButtonClick();

        void onRightButtonClick();
    }
}
