/*
 * The upload-and-share part of the backend stand-in, with the object storage it names. getOOSinfo
 * names this server as the endpoint of the storage type the setting stub.ossType chooses (aliyun,
 * aws or huawei; aliyun when unset); the storage takes the three SDKs' path-style PUTs
 * (/bucket/key, signed with the access key) and serves what it holds. An upload database is read
 * with the app's own schema (Android's SQLite, so it runs where the app does): its tubans and
 * media are kept, once every media file is in the storage, and configtask/uploaded lists them;
 * configtask/shares lists the shares kept.
 */
package com.garralin.stub;

import static com.garralin.stub.StubServer.params;

import com.garralin.configtasklib.basedb.BaseDaoFactory;
import com.garralin.configtasklib.basedb.dao.BaseDao;
import com.garralin.configtasklib.config.bean.TaskTuban;
import com.garralin.configtasklib.config.dao.MediaDao;
import com.garralin.configtasklib.config.dao.TableInfoDao;
import com.garralin.configtasklib.config.fixtable.Media;
import com.garralin.configtasklib.config.fixtable.TableInfo;
import com.garralin.configtasklib.config.fixtable.TaskFields;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class UploadPart {
    /** The tubans submitted (fid to status in the database sent) and the server paths of their media. */
    private static class Submitted {
        final Map<String, Integer> tubans = new LinkedHashMap<>();
        final List<String> media = new ArrayList<>();
    }

    public static final String BUCKET = "landprotect";
    public static final String ACCESS_KEY = "stub-access-key";

    private static final Gson GSON = new GsonBuilder().serializeNulls().create();

    private StubServer server;
    /** "bucket/key" to the object's bytes. */
    private final Map<String, byte[]> objects = new ConcurrentHashMap<>();
    /** What was submitted of each task (by bizId). */
    private final Map<String, Submitted> submitted = new ConcurrentHashMap<>();
    private final List<Map<String, String>> shares = new ArrayList<>();

    void register(StubServer server) {
        this.server = server;
        server.handle("/configtask/getOOSinfo", this::oosInfo);
        server.handle("/configtask/getTaskDbUrl", ex -> reply(ex, answer("ok", Map.of("dburl",
                "configtask/uploaddb?bizId=" + params(ex).get("bizId")), "")));
        server.handle("/message/getSignUrl", ex -> reply(ex, answer("ok", server.baseUrl() + params(ex).get("url"), "")));
        server.handle("/message/getSignUrl2", ex -> reply(ex, answer("ok", server.baseUrl() + objectPath(params(ex).get("path")), "")));
        server.handle("/" + BUCKET + "/", this::storage);
        server.handle("/configtask/upload", this::upload);
        server.handle("/configtask/uploaded", ex -> reply(ex, submitted.getOrDefault(params(ex).get("bizId"), new Submitted())));
        server.handle("/configtask/launchShare", this::launchShare);
        server.handle("/configtask/shares", ex -> {
            synchronized (shares) {
                reply(ex, shares);
            }
        });
    }

    private void oosInfo(HttpExchange ex) throws IOException {
        Map<String, String> identify = new LinkedHashMap<>();
        identify.put("ossType", System.getProperty("stub.ossType", "aliyun"));
        identify.put("accessKeyId", ACCESS_KEY);
        identify.put("accessKeySecret", "stub-secret");
        identify.put("token", "stub-sts-token");
        String base = server.baseUrl();
        identify.put("endPoint", base.substring(0, base.length() - 1));
        identify.put("bucket", BUCKET);
        reply(ex, Map.of("identify", identify));
    }

    /** "bucket/key" of an object key ("media/...") or of its full address ("http://host/bucket/key"). */
    private String objectPath(String path) {
        if (path.startsWith("http")) {
            int bucket = path.indexOf("/" + BUCKET + "/");
            return bucket < 0 ? path : path.substring(bucket + 1);
        }
        return BUCKET + "/" + path;
    }

    /** PUT stores the body when signed with the access key; GET and HEAD answer what is stored. */
    private void storage(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath().substring(1);
        if ("PUT".equals(ex.getRequestMethod())) {
            String authorization = ex.getRequestHeaders().getFirst("Authorization");
            if (authorization == null || !authorization.contains(ACCESS_KEY)) {
                String error = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><Error><Code>InvalidAccessKeyId</Code>"
                        + "<Message>The access key does not exist</Message><RequestId>stub</RequestId></Error>";
                StubServer.send(ex, 403, "application/xml", error.getBytes(StandardCharsets.UTF_8));
                return;
            }
            byte[] data = StubServer.body(ex);
            String sha = ex.getRequestHeaders().getFirst("x-amz-content-sha256");
            if (sha != null && sha.startsWith("STREAMING")) {
                data = unchunk(data);
            }
            objects.put(path, data);
            ex.getResponseHeaders().set("ETag", "\"" + md5(data) + "\"");
            StubServer.send(ex, 200, "application/xml", new byte[0]);
            return;
        }
        byte[] data = objects.get(path);
        if (data == null) {
            StubServer.send(ex, 404, "text/plain", new byte[0]);
        } else if ("HEAD".equals(ex.getRequestMethod())) {
            ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
            ex.sendResponseHeaders(200, -1);
        } else {
            StubServer.send(ex, 200, "application/octet-stream", data);
        }
    }

    /** The data of an aws-chunked body: "size-in-hex;chunk-signature=...\r\n" data "\r\n", to size 0. */
    private static byte[] unchunk(byte[] body) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int at = 0;
        while (true) {
            int lineEnd = at;
            while (body[lineEnd] != '\r') lineEnd++;
            String header = new String(body, at, lineEnd - at, StandardCharsets.ISO_8859_1);
            int size = Integer.parseInt(header.split(";")[0], 16);
            if (size == 0) return out.toByteArray();
            out.write(body, lineEnd + 2, size);
            at = lineEnd + 2 + size + 2;
        }
    }

    private static String md5(byte[] data) {
        try {
            return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(data)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The multipart form (bizId, file): the database must hold the task and tubans, and every
     * media file it names must be stored; then its tubans and media are kept as submitted.
     */
    private void upload(HttpExchange ex) throws IOException {
        Map<String, byte[]> parts = multipart(ex);
        String bizId = new String(parts.getOrDefault("bizId", new byte[0]), StandardCharsets.UTF_8);
        File file = File.createTempFile("upload", ".db");
        Files.write(file.toPath(), parts.getOrDefault("file", new byte[0]));
        BaseDaoFactory db = TaskPart.newFactory();
        String refused = null;
        try {
            if (!db.init(file.getPath())) {
                refused = "数据库无法打开";
            } else {
                TableInfo where = new TableInfo();
                where.f_bizid = bizId;
                List<TableInfo> infos = db.getBaseDao(TableInfoDao.class, TableInfo.class).query(where);
                List<TaskTuban> tubans = new ArrayList<>();
                if (infos.isEmpty() || !db.query(tubans, infos.get(0).f_tablename,
                        db.getBaseDao(BaseDao.class, TaskFields.class).queryAll(), null, null, null, null, null, null)
                        || tubans.isEmpty()) {
                    refused = "没有可提交的图斑";
                } else {
                    List<String> media = new ArrayList<>();
                    for (Media m : db.getBaseDao(MediaDao.class, Media.class).queryAll()) {
                        if (!objects.containsKey(objectPath(m.f_serverpath))) {
                            refused = "附件未上传：" + m.f_serverpath;
                        }
                        media.add(m.f_serverpath);
                    }
                    if (refused == null) {
                        Submitted task = submitted.computeIfAbsent(bizId, k -> new Submitted());
                        synchronized (task) {
                            for (TaskTuban tuban : tubans) task.tubans.put(tuban.getFid(), tuban.getStatus());
                            task.media.addAll(media);
                        }
                    }
                }
            }
        } finally {
            db.close();
            file.delete();
        }
        reply(ex, refused == null ? answer("ok", null, "") : answer("error", null, refused));
    }

    /** The parts of a multipart/form-data body by name. */
    private static Map<String, byte[]> multipart(HttpExchange ex) throws IOException {
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        String boundary = "--" + type.substring(type.indexOf("boundary=") + 9);
        String body = new String(StubServer.body(ex), StandardCharsets.ISO_8859_1);
        Map<String, byte[]> parts = new LinkedHashMap<>();
        for (String part : body.split(boundary)) {
            int headersEnd = part.indexOf("\r\n\r\n");
            int name = part.indexOf("name=\"");
            if (headersEnd < 0 || name < 0 || name > headersEnd) continue;
            String content = part.substring(headersEnd + 4, part.length() - 2);
            parts.put(part.substring(name + 6, part.indexOf('"', name + 6)), content.getBytes(StandardCharsets.ISO_8859_1));
        }
        return parts;
    }

    /** Keeps the share; its picture is the first media of the message, when it has one. */
    private void launchShare(HttpExchange ex) throws IOException {
        Map<String, String> params = params(ex);
        if (params.getOrDefault("targetUsers", "").isEmpty()) {
            reply(ex, answer("error", null, "没有分享对象"));
            return;
        }
        JsonElement list = JsonParser.parseString(params.get("message")).getAsJsonObject().get("list");
        if (list != null && list.isJsonPrimitive()) {
            list = JsonParser.parseString(list.getAsString());
        }
        String image = list != null && list.isJsonArray() && list.getAsJsonArray().size() > 0
                ? server.baseUrl() + objectPath(list.getAsJsonArray().get(0).getAsJsonObject().get("f_serverpath").getAsString())
                : null;
        Map<String, String> share = new LinkedHashMap<>(params);
        synchronized (shares) {
            share.put("id", "share" + (shares.size() + 1));
            shares.add(share);
        }
        Map<String, Object> message = new LinkedHashMap<>();
        message.put("id", share.get("id"));
        message.put("image", image);
        reply(ex, answer("ok", List.of(message), ""));
    }

    /** Answers 200 with the object as JSON, nulls written out. */
    private static void reply(HttpExchange ex, Object answer) throws IOException {
        StubServer.send(ex, 200, "application/json; charset=utf-8", GSON.toJson(answer).getBytes(StandardCharsets.UTF_8));
    }

    private static Map<String, Object> answer(String status, Object data, String message) {
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("status", status);
        answer.put("data", data);
        answer.put("message", message);
        return answer;
    }
}
