package com.garralin.configtasklib.config.message;

import android.content.Context;
import android.text.TextUtils;

import com.garralin.base.CommonArgs;
import com.garralin.configtasklib.config.Common;
import com.garralin.configtasklib.config.manager.HandleTaskManager;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/** Carries out a pushed message on the tasks held here, then keeps the message. */
public class DealMessageManager {
    private static DealMessageManager instance;
    private final OkHttpClient client = new OkHttpClient();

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
        file.getParentFile().mkdirs();
        HttpUrl url = HttpUrl.get(CommonArgs.BASEURL).newBuilder()
                .addPathSegments("configtask/taskdb").addQueryParameter("bizId", bizId).build();
        try (Response response = client.newCall(new Request.Builder().url(url).build()).execute()) {
            if (!response.isSuccessful()) {
                throw new IOException("任务下载失败: " + response.code());
            }
            try (InputStream in = response.body().byteStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                }
            }
        }
        return file.getPath();
    }
}
