/*
 * Shows a title-less dialog telling the user roughly how many seconds until query results reach
 * their phone. The two constructors that take a time fill in the message; the one that also takes
 * a flag additionally replaces the header text with a cloud-query-sent notice. getDialogInfo
 * builds the message.
 */
package com.garralin.cloudquery2.ui.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.widget.TextView;

import com.garralin.cloudquery2.R;

public class CloudSuccessDialog extends Dialog {

    private TextView success_dialog_info;
    private TextView success_tips;

    public CloudSuccessDialog(Context context){
        super(context);
        // The no-title feature has to be requested before setContentView, since Android rejects
        // feature requests once content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.success_dialog_layout);
    }

    public CloudSuccessDialog(Context context,String  returnResultTime){
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.success_dialog_layout);
        // findViewById only works after setContentView has inflated the layout.
        success_dialog_info=findViewById(R.id.success_dialog_info);
        success_dialog_info.setText(getDialogInfo(returnResultTime));
    }

    public CloudSuccessDialog(Context context,String  returnResultTime,int flag){
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.success_dialog_layout);
        success_tips=findViewById(R.id.yun);
        success_dialog_info=findViewById(R.id.success_dialog_info);
        success_dialog_info.setText(getDialogInfo(returnResultTime));
        // Overwrites the layout's header text with a fixed notice that the cloud query request was
        // sent.
        success_tips.setText("云查询请求发送成功");
    }

    /**
     * Falls back to the 15-second wording when the time is null or empty; otherwise the time is
     * put in front as given, so "30" gives the 30-second message, with no check that it is
     * numeric.
     */
    private String getDialogInfo(String returnResultTime){
        String info="15秒左右查询结果将发送到您的手机";
        if(returnResultTime==null||returnResultTime.equals("")){
            return info;
        }else{
            return returnResultTime+"秒左右查询结果将发送到您的手机";
        }
    }
}
