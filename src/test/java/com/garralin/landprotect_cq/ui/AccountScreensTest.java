/*
 * Robolectric tests of the account screens, run against the stub server that AppScreens starts:
 * registering, resetting a forgotten password, binding and unbinding WeChat, changing the
 * password, logging out and deleting the account. Each test taps views and types into fields
 * through small helpers, then waits with poll for the replies before it checks toasts, texts,
 * preferences or the server's own record of the user. The verification codes the screens ask for
 * are read back from messages logged to the stub.sms logger, which smsReader collects into sms
 * between setUp and tearDown. Screens opened by a tap are taken from the application's queue of
 * started activities and started by next.
 */
package com.garralin.landprotect_cq.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import com.garralin.base.CommonArgs;
import com.garralin.core.util.MD5;
import com.garralin.core.util.SharedPrefrencesUtil;
import com.garralin.landprotect_cq.Common;
import com.garralin.landprotect_cq.R;
import com.garralin.landprotect_guiyang.wxapi.WXEntryActivity;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Register, forgotten password and account settings, from the launcher. */
@RunWith(RobolectricTestRunner.class)
public class AccountScreensTest extends AppScreens {
    /**
     * Held in a field so the named logger, and the handler added to it, stays alive for the whole
     * test; java.util.logging keeps only weak references to loggers that nothing else holds.
     */
    private final Logger smsLog = Logger.getLogger("stub.sms");
    /**
     * A thread-safe list, so records published off the test thread can be added while smsCode
     * streams over it.
     */
    private final List<String> sms = new CopyOnWriteArrayList<>();
    /**
     * Keeps only the message text of each record; flush and close have nothing to release.
     */
    private final Handler smsReader = new Handler() {
        public void publish(LogRecord record) { sms.add(record.getMessage()); }
        public void flush() {}
        public void close() {}
    };

    @Before
    public void setUp() {
        // Points the app's WeChat calls at the stub too, since the base class sets only
        // CommonArgs.BASEURL; JUnit runs the superclass's @Before first, so server is already
        // started here.
        Common.WXBASEURL = server.baseUrl();
        smsLog.addHandler(smsReader);
    }

    @After
    public void tearDown() {
        // Detached after each test, or handlers of finished test instances would stay on the
        // shared logger and keep filling their lists.
        smsLog.removeHandler(smsReader);
    }

    /** The screen the last one opened, checked to be of the type. */
    private <T extends Activity> T next(Class<T> type) throws InterruptedException {
        // Waits because the launch may only follow a server reply; getNextStartedActivity then
        // takes the intent off the queue, so a later call sees the launch after it, and the screen
        // is started from that intent since Robolectric only records launches.
        poll(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return start(type, intent);
    }

    private void tap(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // Runs what the click posted to the main looper, so its handlers have finished before the
        // test checks the result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Confirms the dialog on top with its right button. */
    private static void confirm() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Searches the dialog's views for the one labelled 确定; fails if none is found or its click
        // reaches no listener.
        assertTrue(click(dialog.getWindow().getDecorView(), "确定"));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The code the phone was last sent, as it shows it. */
    private String smsCode(String phone) throws InterruptedException {
        // Waits until some message mentions the phone, then parses only the newest message, so the
        // last record must be the one sent to this phone; for a message of phone, full-width
        // colon, the fixed wording and 123456, the code returned is 123456.
        poll(() -> sms.stream().anyMatch(m -> m.contains(phone)));
        Matcher m = Pattern.compile(phone + "：您的验证码是(\\d{6})").matcher(sms.get(sms.size() - 1));
        assertTrue(m.find());
        return m.group(1);
    }

    private String user() throws Exception {
        // Asks the stub directly with the token the app stored after sign-in, so tests can check
        // server-side state the screens do not show; the raw body is returned and searched with
        // contains.
        Request request = new Request.Builder().url(server.baseUrl() + "app/userInfo").header("token", CommonArgs.TOKEN).build();
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            return response.body().string();
        }
    }

    /**
     * Returns the same screen so calls can chain; the caller waits for the toast or for the next
     * screen itself.
     */
    private LoginActivity signIn(LoginActivity login, String username, String password) {
        type(login, R.id.login_username, username);
        type(login, R.id.login_password, password);
        tap(login, R.id.login_btn);
        return login;
    }

    @Test
    public void registerANewAccountThenSignInWithIt() throws Exception {
        // Starts from the launcher and follows its register link, as a user would.
        tap(start(LoginGuideActivity.class, null), R.id.login_guide_regist);
        RegistActivity regist = next(RegistActivity.class);
        // Ten digits: the refusal toast is checked straight after the tap with no poll, so it must
        // come without waiting on the server.
        type(regist, R.id.activity_regist_phone_et, "1390000009");
        tap(regist, R.id.activity_regist_get_verifycode);
        assertEquals("手机号码不合法！", ShadowToast.getTextOfLatestToast());
        type(regist, R.id.activity_regist_phone_et, "13900000009");
        tap(regist, R.id.activity_regist_get_verifycode);
        // The code must have arrived before the countdown check; while counting, the button reads
        // as sent and is disabled.
        String code = smsCode("13900000009");
        poll(() -> text(regist, R.id.activity_regist_get_verifycode).startsWith("已发送("));
        assertFalse(regist.findViewById(R.id.activity_regist_get_verifycode).isEnabled());

        // the region, walked down from the app's root
        tap(regist, R.id.activity_regist_choose_region);
        // The region picker is started for a result, so its intent is taken from the queue by hand
        // and its result fed back below; the register screen asks for at most 5 levels.
        Intent pick = shadowOf(app).getNextStartedActivity();
        assertEquals(5, pick.getIntExtra("maxLevel", 0));
        RegionAcrossSelectActivity regions = start(RegionAcrossSelectActivity.class, pick);
        ListView list = regions.findViewById(R.id.region_list);
        // Three entries at the root; the first tap narrows the list to two and extends the shown
        // path by one level, and the second tap picks a leaf and finishes the picker.
        poll(() -> list.getCount() == 3);
        assertEquals("贵阳市", text(regions, R.id.region_path));
        list.performItemClick(list, 0, 0);
        poll(() -> list.getCount() == 2 && "贵阳市-南明区".equals(text(regions, R.id.region_path)));
        list.performItemClick(list, 0, 0);
        poll(regions::isFinishing);
        // Robolectric does not hand results between screens by itself, so the picker's result
        // intent is delivered to the register screen, which then shows the three-level path.
        shadowOf(regist).receiveResult(pick, Activity.RESULT_OK, shadowOf(regions).getResultIntent());
        assertEquals("贵阳市-南明区-花果园街道", text(regist, R.id.activity_regist_region_tv));

        tap(regist, R.id.activity_regist_choose_company_tv);
        poll(() -> shadowOf(app).getLatestPopupWindow() != null);
        // The role choice is a popup window whose content view is the list itself; picking the
        // first of its two roles fills the field with the region name plus the role.
        ListView roles = (ListView) shadowOf(app).getLatestPopupWindow().getContentView();
        assertEquals(2, roles.getCount());
        roles.performItemClick(roles, 0, 0);
        assertEquals("花果园街道田长", text(regist, R.id.activity_regist_choose_company_tv));

        type(regist, R.id.activity_regist_username_et, "zhaoliu");
        type(regist, R.id.activity_regist_verifycode_et, code);
        // Each row is password, confirmation and expected toast: abc123 has six characters, below
        // the eight the toast asks for; abcdefgh has eight but no digit; the last pair differs by
        // one trailing digit.
        String[][] refused = {{"abc123", "abc123", "请设置8-16位的数字和字母组合！"}, {"abcdefgh", "abcdefgh", "请设置8-16位的数字和字母组合！"},
                {"abcd1234", "abcd12345", "密码和确认密码不一致！"}};
        for (String[] pwd : refused) {
            type(regist, R.id.activity_regist_password_et, pwd[0]);
            type(regist, R.id.activity_regist_repassword_et, pwd[1]);
            tap(regist, R.id.activity_regist_btn);
            assertEquals(pwd[2], ShadowToast.getTextOfLatestToast());
        }
        // Only the confirmation is retyped: the password field still holds abcd1234 from the last
        // row, so the two now match.
        type(regist, R.id.activity_regist_repassword_et, "abcd1234");
        tap(regist, R.id.activity_regist_btn);
        LoginActivity login = next(LoginActivity.class);
        assertEquals("恭喜您注册成功！", ShadowToast.getTextOfLatestToast());
        assertEquals("zhaoliu", text(login, R.id.login_username));
        // Registering leaves no password in the user preferences, yet the tap below types nothing,
        // so sign-in goes on what the register screen handed to the login screen.
        assertEquals("", SharedPrefrencesUtil.getData(app, "user", "password", ""));

        tap(login, R.id.login_btn);
        next(MainActivity.class);
        // The phone and region name come from the account just created, as CommonArgs holds them
        // after sign-in.
        assertEquals("13900000009", CommonArgs.PHONE);
        assertEquals("花果园街道", CommonArgs.REGIONNAME);
    }

    @Test
    public void aForgottenPasswordIsResetThenSignsInWithTheNewOne() throws Exception {
        tap(start(LoginGuideActivity.class, null), R.id.login_guide_login);
        LoginActivity login = next(LoginActivity.class);
        tap(login, R.id.login_forget);
        ForgetPasswordActivity forget = next(ForgetPasswordActivity.class);
        // The same screen serves reset and change; its title shows which mode it was opened in.
        assertEquals("忘记密码", text(forget, R.id.forget_title));
        type(forget, R.id.forget_phone, "13800000001");
        tap(forget, R.id.forget_get_code);
        String code = smsCode("13800000001");
        type(forget, R.id.forget_password, "Zs654321");
        type(forget, R.id.forget_repassword, "Zs654321");
        // A wrong code first: the server's refusal comes back as a toast and the screen stays
        // open.
        type(forget, R.id.forget_code, "x");
        tap(forget, R.id.forget_btn);
        poll(() -> "修改失败：验证码错误".equals(ShadowToast.getTextOfLatestToast()));
        type(forget, R.id.forget_code, code);
        tap(forget, R.id.forget_btn);
        // The screen finishes on success, leaving the earlier login screen for the two sign-ins
        // below: the old password is refused, the new one opens the main screen.
        poll(forget::isFinishing);
        assertEquals("密码修改成功", ShadowToast.getTextOfLatestToast());

        signIn(login, "zhangsan", "Zs123456");
        poll(() -> "登录失败：用户名或密码错误".equals(ShadowToast.getTextOfLatestToast()));
        signIn(login, "zhangsan", "Zs654321");
        next(MainActivity.class);
    }

    @Test
    public void accountSettingsFromTheMineTabBindAndUnbindWeChatAndChangeThePassword() throws Exception {
        tap(start(LoginGuideActivity.class, null), R.id.login_guide_login);
        signIn(next(LoginActivity.class), "zhangsan", "Zs123456");
        MainActivity main = next(MainActivity.class);
        tap(main, R.id.mine_settings);
        PersonInfoActivity info = next(PersonInfoActivity.class);
        assertEquals("账户设置", text(info, R.id.title_tv));
        // The phone is shown with its middle four digits hidden: 13800000001 becomes 138****0001.
        assertEquals("138****0001", text(info, R.id.activity_person_info_phone_tv));
        assertEquals("贵阳市南明区", text(info, R.id.activity_person_info_xzq_tv));
        assertEquals("未绑定", text(info, R.id.activity_person_info_wechat_tv));

        // WeChat asks the user, then answers the app through WXEntryActivity
        tap(info, R.id.activity_person_info_wechat_tv);
        // The reply is simulated by calling onResp on an entry screen the test starts itself;
        // first a cancel, which only shows a refusal toast, then a success carrying a code.
        WXEntryActivity wx = start(WXEntryActivity.class, null);
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = BaseResp.ErrCode.ERR_USER_CANCEL;
        wx.onResp(resp);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("已拒绝授权！", ShadowToast.getTextOfLatestToast());
        resp.errCode = BaseResp.ErrCode.ERR_OK;
        resp.code = "consent1";
        wx.onResp(resp);
        poll(() -> "已绑定".equals(text(info, R.id.activity_person_info_wechat_tv)));
        // After binding, the id is stored under wxCode in the user preferences and must match the
        // wxCode in the server's record of the user.
        String unionid = (String) SharedPrefrencesUtil.getData(app, "user", "wxCode", "");
        assertFalse(unionid.isEmpty());
        assertTrue(user().contains("\"wxCode\":\"" + unionid + "\""));
        // Replaying the same reply must now end in a failure toast.
        wx.onResp(resp);
        poll(() -> ShadowToast.getTextOfLatestToast().startsWith("绑定微信失败"));

        // Tapping the bound field asks for confirmation first; after unbinding, the server's
        // record holds an empty wxCode.
        tap(info, R.id.activity_person_info_wechat_tv);
        confirm();
        poll(() -> "未绑定".equals(text(info, R.id.activity_person_info_wechat_tv)));
        assertEquals("解除绑定成功！", ShadowToast.getTextOfLatestToast());
        assertTrue(user().contains("\"wxCode\":\"\""));

        // Changing the password reuses the reset screen in another mode, its phone filled from the
        // account; unlike registering, this saves the new password in preferences.
        tap(info, R.id.activity_person_info_modify_pwd);
        ForgetPasswordActivity change = next(ForgetPasswordActivity.class);
        assertEquals("修改密码", text(change, R.id.forget_title));
        assertEquals("13800000001", text(change, R.id.forget_phone));
        tap(change, R.id.forget_get_code);
        type(change, R.id.forget_code, smsCode("13800000001"));
        type(change, R.id.forget_password, "Zs654321");
        type(change, R.id.forget_repassword, "Zs654321");
        tap(change, R.id.forget_btn);
        poll(change::isFinishing);
        assertEquals("Zs654321", SharedPrefrencesUtil.getData(app, "user", "password", ""));
    }

    @Test
    public void logoutLeadsToSignInAndUnregisterDeletesTheAccount() throws Exception {
        signIn(start(LoginActivity.class, null), "zhangsan", "Zs123456");
        next(MainActivity.class);
        PersonInfoActivity info = start(PersonInfoActivity.class, null);
        // Logging out is checked without a poll, so the screen finishes straight after the
        // confirmation.
        tap(info, R.id.activity_person_info_logout);
        confirm();
        assertTrue(info.isFinishing());
        assertEquals(LoginActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // The default x is passed so a missing key would fail the check; an empty result means the
        // token was stored empty, while the username is kept for the next sign-in.
        assertEquals("", SharedPrefrencesUtil.getData(app, "user", "login_token", "x"));
        assertEquals("zhangsan", SharedPrefrencesUtil.getData(app, "user", "username", ""));

        PersonInfoActivity again = start(PersonInfoActivity.class, null);
        // Deleting the account waits on the server, hence the poll, and clears the stored username
        // as well.
        tap(again, R.id.activity_person_info_logoff);
        confirm();
        poll(again::isFinishing);
        assertEquals(LoginActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertEquals("", SharedPrefrencesUtil.getData(app, "user", "username", "x"));
        // The removal is checked at the server itself: a login with the MD5 of the old password is
        // refused.
        String login = server.baseUrl() + "app/login?username=zhangsan&password=" + MD5.getMD5("Zs123456");
        try (Response response = new OkHttpClient().newCall(new Request.Builder().url(login).build()).execute()) {
            assertTrue(response.body().string().contains("用户名或密码错误"));
        }
    }
}
