/*
 * Wraps core's LogoffDialog2 so task-module code gets its own LogoffDialog2 type in callbacks.
 * setOnDialogListener turns a module listener into core's listener.
 */
package com.garralin.configtasklib.widget;

import android.content.Context;

/** Core's LogoffDialog2 for the task screens, its listener handed this dialog. */
public class LogoffDialog2 extends com.garralin.core.widget.LogoffDialog2 {

    public LogoffDialog2(Context context, String msg, String title, int type) {
        super(context, msg, title, type);
    }

    public void setOnDialogListener(OnDialogListener listener) {
        // Each callback ignores the core-typed argument and hands on LogoffDialog2.this, so module
        // listeners need no cast.
        super.setOnDialogListener(new com.garralin.core.widget.LogoffDialog2.OnDialogListener() {
            @Override
            public void setConfirm(com.garralin.core.widget.LogoffDialog2 dialog) {
                listener.setConfirm(LogoffDialog2.this);
            }

            @Override
            public void setcancel(com.garralin.core.widget.LogoffDialog2 dialog) {
                listener.setcancel(LogoffDialog2.this);
            }
        });
    }

    public interface OnDialogListener {
        void setConfirm(LogoffDialog2 dialog);

        void setcancel(LogoffDialog2 dialog);
    }
}
