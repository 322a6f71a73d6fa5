/*
 * The account part of the backend stand-in: the accounts it knows (sign-in by user name and
 * password, one token a user, a newer sign-in replacing the older), the user's info and patrol
 * permission, points with their records and the exchange, news, the location reports, the enum and
 * region databases, web sign-in by QR code, plug-in info and patrol track uploads; verification
 * codes by text message (kept per phone, each written to the log "stub.sms" as the phone would
 * show it), new accounts, the regions and their organisations, password reset, account deletion,
 * WeChat binding, and WeChat's OAuth token exchange (a sign-in stand-in: each consent code once,
 * the WeChat user derived from it). Calls that need a user take the sign-in's token in the header
 * "token" and answer 401 without a valid one.
 */
package com.garralin.stub;

import static com.garralin.stub.StubServer.json;
import static com.garralin.stub.StubServer.params;

import android.database.sqlite.SQLiteDatabase;

import com.garralin.core.util.MD5;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Logger;

public class AccountPart {
    private static final int PATROL_POINTS = 5;
    private static final int LOGIN_POINTS = 1;
    private static final String[][] GOODS = {{"g1", "雨伞", "100"}, {"g2", "手电筒", "60"}, {"g3", "笔记本", "20"}};
    private static final String[][] NEWS = {
            {"耕地保护田长制全面推行", "2026-07-20", "各级田长按网格开展日常巡查，发现问题及时上报。"},
            {"上半年耕地卫片图斑核查通报", "2026-07-02", "上半年下发图斑已全部完成外业核查。"}};
    private static final String[][] REGIONS = {{"520000", "贵州省", "", "1"}, {"520100", "贵阳市", "520000", "2"},
            {"520102", "南明区", "520100", "3"}, {"520103", "云岩区", "520100", "3"}, {"520111", "花溪区", "520100", "3"},
            {"520102001", "花果园街道", "520102", "4"}, {"520102002", "中华南路街道", "520102", "4"}};
    /** the organisations of each region: the region's name and the role */
    private static final String[] ROLES = {"田长", "网格员"};
    private static final Logger SMS = Logger.getLogger("stub.sms");
    private static final String[][] ENUMS = {{"dlmc", "01", "耕地"}, {"dlmc", "03", "林地"}, {"dlmc", "20", "建设用地"},
            {"dcjg", "1", "合法"}, {"dcjg", "2", "违法"}, {"dcjg", "3", "其他"}};

    private final Gson gson = new Gson();
    final Map<String, Account> accounts = new ConcurrentHashMap<>();
    private final Map<String, Account> tokens = new ConcurrentHashMap<>();
    /** web sign-in token -> the userId that confirmed it */
    final Map<String, String> qrLogins = new ConcurrentHashMap<>();
    private String baseUrl;
    /** phone -> the verification code last sent to it, used up by a register or reset */
    private final Map<String, String> codes = new ConcurrentHashMap<>();
    /** the WeChat consent codes exchanged */
    private final Set<String> wxCodes = ConcurrentHashMap.newKeySet();
    private final AtomicInteger lastUserId = new AtomicInteger(100);

    static class Account {
        String userId, username, md5Pwd, realName, phone, regionCode, regionName, orgCode, wxCode = "", token, lastLoginDay;
        boolean patrol;
        int points;
        final List<Map<String, Object>> records = new ArrayList<>();
        final List<Map<String, Object>> track = new ArrayList<>();
        double[] location;
    }

    public AccountPart() {
        account("u1", "zhangsan", "Zs123456", "张三", "13800000001", "520102", "贵阳市南明区", true, 120);
        account("u2", "lisi", "Ls123456", "", "", "520103", "贵阳市云岩区", false, 0);
        account("u3", "wangwu", "123456", "王五", "13800000003", "520111", "贵阳市花溪区", true, 50);
    }

    private void account(String userId, String username, String password, String realName, String phone,
                         String regionCode, String regionName, boolean patrol, int points) {
        Account a = new Account();
        a.userId = userId;
        a.username = username;
        a.md5Pwd = MD5.getMD5(password);
        a.realName = realName;
        a.phone = phone;
        a.regionCode = regionCode;
        a.regionName = regionName;
        a.patrol = patrol;
        if (points > 0) record(a, "开通账号", points);
        accounts.put(username, a);
    }

    void register(StubServer server) {
        baseUrl = server.baseUrl();
        server.handle("/app/login", this::login);
        server.handle("/app/userInfo", ex -> withUser(ex, a -> ok(ex, user(a))));
        server.handle("/app/saveNameAndPhone", ex -> withUser(ex, a -> {
            Map<String, String> p = params(ex);
            a.realName = p.get("realName");
            a.phone = p.get("phone");
            ok(ex, null);
        }));
        server.handle("/app/points", ex -> withUser(ex, a -> ok(ex, a.points)));
        server.handle("/app/pointsDetail", ex -> withUser(ex, a -> ok(ex, a.records)));
        server.handle("/app/pointsRules", ex -> ok(ex, List.of(rule("完成一次巡查", PATROL_POINTS), rule("每日首次登录", LOGIN_POINTS))));
        server.handle("/app/goods", ex -> {
            List<Map<String, Object>> goods = new ArrayList<>();
            for (String[] g : GOODS) goods.add(Map.of("id", g[0], "name", g[1], "cost", Integer.parseInt(g[2])));
            ok(ex, goods);
        });
        server.handle("/app/exchange", ex -> withUser(ex, a -> exchange(ex, a)));
        server.handle("/app/news", ex -> {
            List<Map<String, Object>> news = new ArrayList<>();
            for (int i = 0; i < NEWS.length; i++) {
                news.add(Map.of("title", NEWS[i][0], "time", NEWS[i][1], "url", baseUrl + "news/page?id=" + i));
            }
            ok(ex, news);
        });
        server.handle("/news/page", ex -> {
            String[] n = NEWS[Integer.parseInt(params(ex).get("id"))];
            String html = "<html><body><h1>" + n[0] + "</h1><p>" + n[1] + "</p><p>" + n[2] + "</p></body></html>";
            StubServer.send(ex, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
        });
        server.handle("/app/reportLocation", ex -> withUser(ex, a -> {
            Map<String, String> p = params(ex);
            a.location = new double[]{Double.parseDouble(p.get("lon")), Double.parseDouble(p.get("lat"))};
            ok(ex, null);
        }));
        server.handle("/app/enumDb", ex -> withUser(ex, a -> StubServer.send(ex, 200, "application/octet-stream",
                db("create table enumvalue(type TEXT, code TEXT, name TEXT)", "insert into enumvalue values(?,?,?)", ENUMS))));
        server.handle("/app/regionDb", ex -> withUser(ex, a -> StubServer.send(ex, 200, "application/octet-stream",
                db("create table region(code TEXT, name TEXT, parentcode TEXT, level INTEGER)", "insert into region values(?,?,?,?)", REGIONS))));
        server.handle("/app/qrLogin", ex -> withUser(ex, a -> {
            qrLogins.put(params(ex).get("token"), a.userId);
            ok(ex, null);
        }));
        // The web page's side: whom its QR code signed in, once confirmed.
        server.handle("/app/qrLoginState", ex -> {
            String userId = qrLogins.get(String.valueOf(params(ex).get("token")));
            json(ex, userId == null ? status(false, null, "未确认") : status(true, userId, ""));
        });
        // The modules are built into the app: no plug-in is published here.
        server.handle("/app/pluginInfo", ex -> json(ex, status(false, null, "暂无该插件")));
        server.handle("/app/patrolTrack", ex -> withUser(ex, a -> patrolTrack(ex, a)));
        server.handle("/app/sendVertifyCode", ex -> {
            String phone = String.valueOf(params(ex).get("phone"));
            String code = String.format(Locale.ROOT, "%06d", ThreadLocalRandom.current().nextInt(1000000));
            codes.put(phone, code);
            SMS.info("短信 " + phone + "：您的验证码是" + code + "，请勿告诉他人。");
            ok(ex, null);
        });
        server.handle("/app/regist", this::regist);
        server.handle("/app/region", this::region);
        server.handle("/app/organizations", ex -> ok(ex, organizations(params(ex).get("regionCode"))));
        server.handle("/app/resetPassword", ex -> {
            Map<String, String> p = params(ex);
            Account a = accounts.values().stream().filter(x -> x.phone.equals(p.get("phone"))).findFirst().orElse(null);
            if (a == null) {
                json(ex, status(false, null, "该手机号未注册"));
            } else if (!useCode(p.get("phone"), p.get("code"))) {
                json(ex, status(false, null, "验证码错误"));
            } else {
                a.md5Pwd = p.get("password");
                ok(ex, null);
            }
        });
        server.handle("/app/unregister", ex -> withUser(ex, a -> {
            accounts.remove(a.username);
            tokens.remove(a.token);
            ok(ex, null);
        }));
        server.handle("/app/bindWx", ex -> withUser(ex, a -> {
            a.wxCode = params(ex).get("unionid");
            ok(ex, null);
        }));
        server.handle("/app/changeWxcode", ex -> withUser(ex, a -> {
            a.wxCode = "";
            ok(ex, null);
        }));
        server.handle("/sns/oauth2/access_token", this::wxToken);
    }

    private void login(HttpExchange ex) throws IOException {
        Map<String, String> p = params(ex);
        Account a = accounts.get(String.valueOf(p.get("username")));
        if (a == null || !a.md5Pwd.equalsIgnoreCase(String.valueOf(p.get("password")))) {
            json(ex, status(false, null, "用户名或密码错误"));
            return;
        }
        synchronized (a) {
            if (a.token != null) tokens.remove(a.token);
            a.token = UUID.randomUUID().toString();
            tokens.put(a.token, a);
            String today = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(new Date());
            if (!today.equals(a.lastLoginDay)) {
                a.lastLoginDay = today;
                record(a, "每日首次登录", LOGIN_POINTS);
            }
        }
        Map<String, Object> user = user(a);
        user.put("token", a.token);
        ok(ex, user);
    }

    private void regist(HttpExchange ex) throws IOException {
        Map<String, String> p = params(ex);
        String username = String.valueOf(p.get("username"));
        boolean orgOfRegion = organizations(p.get("regionCode")).stream().anyMatch(o -> o.get("organizationId").equals(p.get("orgCode")));
        if (accounts.containsKey(username)) {
            json(ex, status(false, null, "用户名已存在"));
        } else if (!orgOfRegion) {
            json(ex, status(false, null, "该政区没有此角色"));
        } else if (!useCode(p.get("phone"), p.get("code"))) {
            json(ex, status(false, null, "验证码错误"));
        } else {
            Account a = new Account();
            a.userId = "u" + lastUserId.incrementAndGet();
            a.username = username;
            a.md5Pwd = p.get("password");
            a.realName = "";
            a.phone = p.get("phone");
            a.regionCode = p.get("regionCode");
            a.regionName = p.get("regionName");
            a.orgCode = p.get("orgCode");
            accounts.put(username, a);
            ok(ex, null);
        }
    }

    /** Whether the code is the one last sent to the phone; a right one is used up. */
    private boolean useCode(String phone, String code) {
        return phone != null && code != null && codes.remove(phone, code);
    }

    /** The region with its lower regions. */
    private void region(HttpExchange ex) throws IOException {
        String code = String.valueOf(params(ex).get("code"));
        for (String[] r : REGIONS) {
            if (!r[0].equals(code)) continue;
            Map<String, Object> region = region(r);
            List<Map<String, Object>> children = new ArrayList<>();
            for (String[] c : REGIONS) {
                if (c[2].equals(code)) children.add(region(c));
            }
            region.put("children", children);
            ok(ex, region);
            return;
        }
        json(ex, status(false, null, "政区不存在"));
    }

    private static Map<String, Object> region(String[] r) {
        Map<String, Object> region = new LinkedHashMap<>();
        region.put("code", r[0]);
        region.put("name", r[1]);
        region.put("level", Integer.parseInt(r[3]));
        return region;
    }

    private static List<Map<String, Object>> organizations(String regionCode) {
        List<Map<String, Object>> orgs = new ArrayList<>();
        for (String[] r : REGIONS) {
            if (!r[0].equals(regionCode)) continue;
            for (int i = 0; i < ROLES.length; i++) {
                orgs.add(Map.of("organizationId", r[0] + "0" + (i + 1), "organizationName", r[1] + ROLES[i]));
            }
        }
        return orgs;
    }

    /** WeChat's answer to a consent code: a token for the WeChat user the code stands for, once. */
    private void wxToken(HttpExchange ex) throws IOException {
        Map<String, String> p = params(ex);
        String code = p.get("code");
        Map<String, Object> answer = new LinkedHashMap<>();
        // WeChat checks appid and secret against a registered app, answering 40013 for an unknown
        // appid and 40125 for a wrong secret. This stub accepts any pair that is present and
        // non-empty, and answers 40013 only when one of them is missing or empty.
        if (p.get("appid") == null || p.get("appid").isEmpty() || p.get("secret") == null || p.get("secret").isEmpty()) {
            answer.put("errcode", 40013);
            answer.put("errmsg", "invalid appid");
        } else if (code == null || code.isEmpty() || !wxCodes.add(code)) {
            answer.put("errcode", 40163);
            answer.put("errmsg", "code been used");
        } else {
            answer.put("access_token", UUID.randomUUID().toString());
            answer.put("expires_in", 7200);
            answer.put("refresh_token", UUID.randomUUID().toString());
            answer.put("openid", "o" + MD5.getMD5(p.get("appid") + code).substring(0, 27));
            answer.put("scope", "snsapi_userinfo");
            // WeChat returns unionid only when the app is bound to an open-platform account. This
            // stub always returns one, built from the code alone, so every new code stands for a
            // different WeChat user rather than a fixed one.
            answer.put("unionid", "u" + MD5.getMD5(code).substring(0, 27));
        }
        json(ex, answer);
    }

    private void exchange(HttpExchange ex, Account a) throws IOException {
        String id = params(ex).get("goodsId");
        for (String[] g : GOODS) {
            if (!g[0].equals(id)) continue;
            synchronized (a) {
                int cost = Integer.parseInt(g[2]);
                if (a.points < cost) {
                    json(ex, status(false, null, "积分不足"));
                } else {
                    record(a, "兑换" + g[1], -cost);
                    ok(ex, a.points);
                }
            }
            return;
        }
        json(ex, status(false, null, "商品不存在"));
    }

    /** Keeps the points; each patrol (batch) not uploaded before earns PATROL_POINTS. */
    private void patrolTrack(HttpExchange ex, Account a) throws IOException {
        List<Map<String, Object>> points = gson.fromJson(new String(StubServer.body(ex), StandardCharsets.UTF_8),
                new TypeToken<List<Map<String, Object>>>() {}.getType());
        synchronized (a) {
            Set<Object> batches = new HashSet<>();
            for (Map<String, Object> point : a.track) batches.add(point.get("batch"));
            a.track.addAll(points);
            for (Map<String, Object> point : points) {
                if (batches.add(point.get("batch"))) record(a, "完成一次巡查", PATROL_POINTS);
            }
        }
        ok(ex, points.size());
    }

    private interface UserHandler {
        void handle(Account a) throws IOException;
    }

    private void withUser(HttpExchange ex, UserHandler handler) throws IOException {
        Account a = tokens.get(String.valueOf(ex.getRequestHeaders().getFirst("token")));
        if (a == null) {
            StubServer.send(ex, 401, "text/plain", "登录已失效".getBytes(StandardCharsets.UTF_8));
        } else {
            handler.handle(a);
        }
    }

    private static void record(Account a, String reason, int points) {
        a.points += points;
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("time", new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(new Date()));
        r.put("reason", reason);
        r.put("points", points);
        a.records.add(0, r);
    }

    private static Map<String, Object> user(Account a) {
        Map<String, Object> u = new LinkedHashMap<>();
        u.put("userId", a.userId);
        u.put("username", a.username);
        u.put("realName", a.realName);
        u.put("phone", a.phone);
        u.put("regionCode", a.regionCode);
        u.put("regionName", a.regionName);
        u.put("wxCode", a.wxCode);
        u.put("patrol", a.patrol);
        return u;
    }

    private static Map<String, Object> rule(String name, int points) {
        return Map.of("name", name, "points", points);
    }

    /** A SQLite file of one table holding the rows (built with Android's SQLite, as the app reads it). */
    private static byte[] db(String create, String insert, String[][] rows) throws IOException {
        File file = File.createTempFile("stub", ".db");
        file.delete();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file.getPath(), null);
        db.execSQL(create);
        for (String[] row : rows) db.execSQL(insert, row);
        db.close();
        byte[] bytes = Files.readAllBytes(file.toPath());
        file.delete();
        new File(file.getPath() + "-journal").delete();
        return bytes;
    }

    private static void ok(HttpExchange ex, Object data) throws IOException {
        json(ex, status(true, data, ""));
    }

    private static Map<String, Object> status(boolean ok, Object data, String message) {
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("status", ok ? "OK" : "ERROR");
        answer.put("message", message);
        answer.put("data", data);
        return answer;
    }
}
