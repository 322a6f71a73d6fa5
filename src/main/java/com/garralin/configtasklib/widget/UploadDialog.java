/*
 * Shows upload or sync progress in a dialog with no title bar, laid out from config_upload_dialog.
 * Callers set the title, the description and whether cancel is visible. They choose with
 * isShowSize whether the counts are bytes, then call updateProgress for each step. The cancel text
 * only dismisses the dialog; nothing here stops the work being tracked.
 */
package com.garralin.configtasklib.widget;

import android.app.Dialog;
import android.content.Context;
import android.text.format.Formatter;
import android.view.View;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.garralin.configtasklib.R;

/** Progress of an upload or a sync: a title, a line of text, a bar and done/total. */
public class UploadDialog extends Dialog {
    private final TextView titleTv;
    private final TextView descrTv;
    private final TextView sizeTv;
    private final TextView cancelTv;
    private final ProgressBar progressBar;
    private boolean showSize;

    public UploadDialog(Context context) {
        super(context);
        // Must come before setContentView, since Android refuses window feature requests once
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.config_upload_dialog);
        titleTv = findViewById(R.id.upload_dialog_title);
        descrTv = findViewById(R.id.upload_dialog_descr);
        sizeTv = findViewById(R.id.upload_dialog_size);
        cancelTv = findViewById(R.id.upload_dialog_cancel);
        progressBar = findViewById(R.id.upload_dialog_progress);
        cancelTv.setOnClickListener(v -> dismiss());
    }

    @Override
    public void setTitle(CharSequence title) {
        titleTv.setText(title);
    }

    public void setDescr(String descr) {
        descrTv.setText(descr);
    }

    public void setCancelTvVisible(boolean visible) {
        cancelTv.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /** Whether done and total are byte counts, shown as sizes, rather than counts. */
    public void isShowSize(boolean showSize) {
        this.showSize = showSize;
    }

    public void setProgressMax(int max) {
        progressBar.setMax(max);
    }

    public void updateProgress(int done, int total) {
        // The bar's max is reset on every call, which overrides any setProgressMax. For example,
        // done 3 and total 10 fills 30% of the bar and reads "3/10" unless showSize is set.
        progressBar.setMax(total);
        progressBar.setProgress(done);
        sizeTv.setText(showSize ? Formatter.formatFileSize(getContext(), done) + "/" + Formatter.formatFileSize(getContext(), total)
                : done + "/" + total);
    }
}
