/*
 * A dialog with one coordinate field and a draw button. A blank entry shows a toast; otherwise the
 * trimmed text goes to the listener. The host supplies both the activity used for toasts and the
 * listener through the setters.
 */
package com.garralin.cloudquery2.ui.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import com.garralin.cloudquery2.R;
import com.garralin.core.util.ToastUtil;

/**
 * A dialog to type a shape as coordinates, longitude,latitude pairs; "draw" hands the text to
 * the listener, which closes the dialog once the text gives a shape.
 */
public class InputCoorFragment extends DialogFragment {
    /**
     * Used only as the toast's context; it is set by the host through setContext.
     */
    private Activity mContext;
    /**
     * The button does nothing when this is null and the text is not blank.
     */
    private OnDrawClickListener onDrawClickListener;

    public interface OnDrawClickListener {
        void onDrawClicked(String strCoor);
    }

    public void setContext(Activity context) {
        mContext = context;
    }

    public void setOnDrawClickListener(OnDrawClickListener onDrawClickListener) {
        this.onDrawClickListener = onDrawClickListener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.cloud_input_coor_layout, container, false);
        final EditText coorEt = view.findViewById(R.id.cloud_input_coor_et);
        view.findViewById(R.id.cloud_input_coor_draw).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String strCoor = coorEt.getText().toString().trim();
                // Text that is only whitespace trims to empty and gets the toast, not the
                // listener.
                if (TextUtils.isEmpty(strCoor)) {
                    ToastUtil.showMsg(mContext, "请输入坐标");
                } else if (onDrawClickListener != null) {
                    // The dialog is not dismissed here; only the listener can close it.
                    onDrawClickListener.onDrawClicked(strCoor);
                }
            }
        });
        return view;
    }
}
