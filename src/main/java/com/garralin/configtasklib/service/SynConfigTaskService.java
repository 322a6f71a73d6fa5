/*
 * Turns a push notification delivered by Intent into a task-assignment Message and processes it
 * while a progress dialog is shown as an overlay window. onStartCommand builds the message from
 * the "msg", "time" and "areacode" extras; dealMsgs sorts by send time, checks the overlay
 * permission, then runs each message through GwLogManager and DealMessageManager in an Rx chain.
 * Each handled message sends a "new.msg" broadcast and advances the dialog; the first failure
 * stops the chain, shows a toast and closes the dialog. Subscriptions are kept in
 * compositeDisposable so onDestroy can cancel work still running.
 */
package com.garralin.configtasklib.service;

import android.app.Service;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;

import com.garralin.configtasklib.config.message.DealMessageManager;
import com.garralin.configtasklib.config.message.GwLog;
import com.garralin.configtasklib.config.message.GwLogManager;
import com.garralin.configtasklib.config.message.Message;
import com.garralin.configtasklib.util.CollectionUtil;
import com.garralin.configtasklib.util.RxUtil;
import com.garralin.configtasklib.util.StringUtil;
import com.garralin.configtasklib.util.ToastUtil;
import com.garralin.configtasklib.widget.UploadDialog;
import com.igexin.sdk.message.GTNotificationMessage;

import io.reactivex.Observable;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 功能描述：同步配置的任务的Service
 */

public class SynConfigTaskService extends Service {

    /**
     * Holds every processing subscription so stopping the service can cancel them together.
     */
    private CompositeDisposable compositeDisposable = new CompositeDisposable();

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A restart with a null intent, or one without a serialized "msg" extra, does no work and
        // only returns the default start mode.
        if (intent == null || intent.getSerializableExtra("msg") == null) {
            return super.onStartCommand(intent, flags, startId);
        }

        String sendTime = intent.getStringExtra("time");
        GTNotificationMessage gtNotificationMessage = (GTNotificationMessage) intent.getSerializableExtra("msg");
        List<Message> messages = new ArrayList<>();
        Message message = new Message();
        message.id = gtNotificationMessage.getMessageId();
        message.taskBizId = gtNotificationMessage.getTaskId();
        message.title = gtNotificationMessage.getTitle();
        message.content = gtNotificationMessage.getContent();
        message.senddate = sendTime;
        message.areaCode = intent.getStringExtra("areacode");
        // Table name and action are fixed here rather than read from the notification, so this
        // path always yields a task assignment; type is then derived from that action.
        message.tableName = "TASK_DATA_ASSIGN";
        message.action = Message.ACTION_TASK_ASSIGN;
        message.type = Message.getType(message.action);
        messages.add(message);

        dealMsgs(gtNotificationMessage.getTaskId(),messages);

        return super.onStartCommand(intent, flags, startId);
    }

    private void dealMsgs(String bizId, final List<Message> msgs) {
        if (CollectionUtil.isNotEmpty(msgs)) {
            // Orders oldest first by reading senddate as a long through StringUtil.getLong, with
            // 0L given as the fallback value.
            Collections.sort(msgs, new Comparator<Message>() {
                @Override
                public int compare(Message o1, Message o2) {
                    return Long.compare(StringUtil.getLong(o1.senddate, 0L), StringUtil.getLong(o2.senddate, 0L));
                }
            });
            // From API 23 the overlay dialog needs the user's grant; without it the settings
            // screen opens and these messages are not processed in this call.
            if (android.os.Build.VERSION.SDK_INT >= 23) {
                if (!Settings.canDrawOverlays(this)) {
                    Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
                    // NEW_TASK is needed because the activity is started from a Service context,
                    // which has no task of its own.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                    return;
                }
            }
            final UploadDialog uploadDialog = showProgress();
            // The maximum equals the message count, so each handled message is one step; the
            // single message from onStartCommand ends at 1 of 1.
            uploadDialog.setProgressMax(msgs.size());
            Disposable disposable = Observable.fromIterable(msgs)
                    .map(new Function<Message, Message>() {
                        @Override
                        public Message apply(Message message) throws Exception {
                            // The log entry is written before handling, so a message that then
                            // fails still leaves a GwLog record.
                            GwLog gwLog = new GwLog(message);
                            GwLogManager.getInstance().addGwLog(gwLog);
                            // init runs before getInstance for every message, so getInstance is
                            // never reached in this chain without init.
                            DealMessageManager.init(getApplicationContext());
                            if (!DealMessageManager.getInstance().dealMessage(message)) {
                                // Throwing ends the stream through the error consumer: later
                                // messages are skipped and the completion action does not run.
                                throw new Exception("消息处理失败了!");
                            } else {
                                Intent intent = new Intent();
                                intent.setAction("new.msg");
                                // Sent once per handled message, so receivers can refresh after
                                // each one rather than only at the end.
                                sendBroadcast(intent);
                            }
                            return message;
                        }
                    })
                    .compose(RxUtil.<Message>transToMain())
                    .subscribe(new Consumer<Message>() {
                        // The counter belongs to this subscriber, so each dealMsgs call counts
                        // from zero.
                        private int dealSize = 0;

                        @Override
                        public void accept(Message message) throws Exception {
                            dealSize++;
                            uploadDialog.updateProgress(dealSize, msgs.size());
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable throwable) throws Exception {
                            // The toast shows the exception's message, e.g. the text thrown in map
                            // when dealMessage returns false.
                            ToastUtil.showMsg(getApplicationContext(), throwable.getLocalizedMessage());
                            uploadDialog.dismiss();
                        }
                    }, new Action() {
                        @Override
                        public void run() throws Exception {
                            // Fills the bar to the full count before dismissing.
                            uploadDialog.updateProgress(msgs.size(), msgs.size());
                            uploadDialog.dismiss();
                        }
                    });
            compositeDisposable.add(disposable);
        }

    }

    /**
     * Builds a centered dialog with a transparent background that neither back nor an outside
     * touch can cancel and whose cancel text is hidden, so only completion or an error closes it.
     * It is shown as an overlay window because a Service has no Activity to host it.
     */
    private UploadDialog showProgress() {
        UploadDialog uploadDialog = new UploadDialog(this);
        Window dialogWindow = uploadDialog.getWindow();
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.gravity = Gravity.CENTER;
        dialogWindow.setAttributes(params);
        dialogWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // TYPE_APPLICATION_OVERLAY is the overlay type accepted from API 26; older releases use
        // TYPE_PHONE.
        if (Build.VERSION.SDK_INT >= 26) {//Android 8.0及以上
            dialogWindow.setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
        } else {
            dialogWindow.setType(WindowManager.LayoutParams.TYPE_PHONE);
        }
        uploadDialog.setCanceledOnTouchOutside(false);
        uploadDialog.setCancelable(false);
        uploadDialog.setTitle("同步中");
        uploadDialog.setDescr("数据同步中");
        uploadDialog.setCancelTvVisible(false);
        uploadDialog.show();
        return uploadDialog;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Disposing cancels every pending subscription, so no callback touches the dialog after
        // the service is gone.
        if (!compositeDisposable.isDisposed()) {
            compositeDisposable.dispose();
            compositeDisposable.clear();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is used only through start commands.
        return null;
    }
}
