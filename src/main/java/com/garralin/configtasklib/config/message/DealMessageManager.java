package com.garralin.configtasklib.config.message;

import android.content.Context;
import android.text.TextUtils;

import com.garralin.base.CommonArgs;
import com.garralin.configtasklib.config.Common;
import com.garralin.configtasklib.config.down.DownLoadManager;
import com.garralin.configtasklib.config.manager.HandleTaskManager;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;

import okhttp3.HttpUrl;

/** Carries out a pushed message on the tasks held here, then keeps the message. */
public class DealMessageManager {
    private static DealMessageManager instance;

    public static void init(Context context) {
        HandleTaskManager.init(context);
    }

    public static synchronized DealMessageManager getInstance() {
        if (instance == null) {
            instance = new DealMessageManager();
        }
        return instance;
    }

    /**
     * A task assigned is downloaded: a new one is added, one already held is updated with it. A
     * task withdrawn is deleted; a status message sets its tubans' status. Throws when that fails.
     */
    public boolean dealMessage(Message message) throws Exception {
        HandleTaskManager taskManager = HandleTaskManager.getInstance();
        String bizId = message.taskBizId;
        boolean done;
        switch (Message.getType(message.action)) {
            case Message.TYPE_TASK:
                if (taskManager.existTaskByBizid(bizId)) {
                    done = taskManager.updateTask(bizId, downloadTaskDb(bizId, bizId + "_new.db"));
                } else {
                    done = taskManager.addNewTask(bizId, downloadTaskDb(bizId, bizId + ".db"));
                }
                break;
            case Message.TYPE_TASK_DELETE:
                done = taskManager.deleteTask(bizId);
                break;
            case Message.TYPE_TB_STATE:
                JsonObject state = JsonParser.parseString(message.content).getAsJsonObject();
                done = taskManager.updateTbState(bizId, state.get("tbIds").getAsString(), state.get("state").getAsInt());
                break;
            default:
                done = true;
        }
        GwMessageManager.getInstance().addMessage(message);
        return done;
    }

    /** Downloads the task's database from the server into the user's task folder. */
    private String downloadTaskDb(String bizId, String fileName) throws Exception {
        if (TextUtils.isEmpty(Common.getConfigTaskDbPath())) {
            throw new IllegalAccessException("未初始化用户!");
        }
        File file = new File(Common.getConfigTaskDbPath(), fileName);
        HttpUrl url = HttpUrl.get(CommonArgs.BASEURL).newBuilder()
                .addPathSegments("configtask/taskdb").addQueryParameter("bizId", bizId).build();
        if (!DownLoadManager.getInstance().downloadFile(url.toString(), file.getParent(), fileName)) {
            throw new IOException("任务下载失败");
        }
        return file.getPath();
    }
}
