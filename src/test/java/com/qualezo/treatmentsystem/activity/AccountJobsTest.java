/*
 * Drives the account screens end to end against the Backend rule's server. It covers registering,
 * resetting a password, logging out, the Me tab and its settings, help and feedback, the fixed web
 * pages and the guide. Each test fills fields, clicks the real buttons and follows the next
 * screen. It then checks the server's stored data, the saved prefs, the IM login or the last
 * toast. The helpers at the end fetch verify codes from the server, grant the permission that
 * register asks for, and wait for toasts that only appear after a network reply.
 */
package com.qualezo.treatmentsystem.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.hyphenate.chat.EMClient;
import com.qualezo.treatmentsystem.R;
import com.qualezo.treatmentsystem.config.ExtraKeys;
import com.qualezo.treatmentsystem.testing.Backend;
import com.qualezo.treatmentsystem.testing.Screens;
import com.qualezo.treatmentsystem.util.UserInfoPrefs;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import okhttp3.OkHttpClient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

    @Rule
    public Backend backend = new Backend();

    @Test
    public void registerFromTheLoginScreenLogsInAndStoresTheProfile() throws Exception {
        // Starting from the login screen proves that its register link really leads to the
        // register screen.
        LoginActivity login = Screens.start(LoginActivity.class, new Intent());
        login.findViewById(R.id.user_register).performClick();
        Activity register = Screens.next(login);
        fill(register, "13900000005", "abcdef", "Q100001");
        // submit returns the register screen itself, so next here gives the screen reached after
        // registering.
        Activity home = Screens.next(submit(register));
        assertEquals(HomeActivity.class, home.getClass());
        // The server's stored doctor record is what the saved prefs are compared with.
        JsonObject doctor = doctor("13900000005");
        UserInfoPrefs prefs = UserInfoPrefs.getInstance();
        assertEquals(doctor.get("hxAccount").getAsString(), prefs.getString(ExtraKeys.hxAccountKey));
        assertEquals("13900000005", prefs.getString("phone"));
        // Once registration finishes, the IM client must be logged in as doc5.
        assertEquals("doc5", EMClient.getInstance().getCurrentUser());
    }

    @Test
    public void registerShowsTheStandInsCodesAndRefusesAnEmptyCode() throws Exception {
        Activity register = Screens.start(RegisterActivity.class, new Intent());
        fill(register, "13800000001", "abcdef", "");
        submit(register);
        toast("该号码已注册");
        // Appending x produces a code that cannot match the one sent.
        type(register, R.id.verify_code, "000000x");
        submit(register);
        toast("验证码错误");
        type(register, R.id.verify_code, "");
        submit(register);
        toast("请输入验证码");
        register = Screens.start(RegisterActivity.class, new Intent());
        fill(register, "13900000006", "abcdef", "Q999999");
        submit(register);
        toast("邀请码错误");
        // The refused invite must leave no doctor record on the server.
        assertNull(doctor("13900000006"));
    }

    @Test
    public void aResetPasswordLogsInAndTheOldOneNoLonger() throws Exception {
        LoginActivity login = Screens.start(LoginActivity.class, new Intent());
        login.findViewById(R.id.forget_password).performClick();
        Activity edit = Screens.next(login);
        // Null skips the invite field; otherwise the reset screen is filled the same way as
        // register.
        fill(edit, "13800000002", "654321", null);
        edit.findViewById(R.id.button_edit).performClick();
        login = (LoginActivity) Screens.next(edit);
        // Read at once rather than waited for, because the toast is already showing when the login
        // screen opens.
        assertEquals("密码修改成功，请重新登录", ShadowToast.getTextOfLatestToast());
        type(login, R.id.phone_number, "13800000002");
        type(login, R.id.userpassword, "123456");
        login.findViewById(R.id.button_login).performClick();
        // The old password is refused first; the new one then opens Home.
        toast("账号或密码错误");
        type(login, R.id.userpassword, "654321");
        login.findViewById(R.id.button_login).performClick();
        assertEquals(HomeActivity.class, Screens.next(login).getClass());
    }

    @Test
    public void resetRefusesAWrongCodeAnUnknownPhoneAndAShortPassword() throws Exception {
        Activity edit = Screens.start(EditPasswordActivity.class, new Intent());
        fill(edit, "13900000007", "654321", null);
        edit.findViewById(R.id.button_edit).performClick();
        toast("该用户尚未注册");
        type(edit, R.id.phone_number, "13800000002");
        edit.findViewById(R.id.button_edit).performClick();
        toast("验证码错误");
        type(edit, R.id.userpassword, "123");
        edit.findViewById(R.id.button_edit).performClick();
        // Asserted without waiting, so the length check must show its toast during the click
        // itself.
        assertEquals("请输入6-20位密码", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theMeTabShowsOwnFiguresAndSettingsOpensAboutAndTheAgreement() throws Exception {
        // These figures come from the server data for this doctor, shown with their display
        // suffixes.
        Activity home = meTab(Screens.login("13800000001"));
        assertEquals("2人", text(home, R.id.sign_number));
        assertEquals("1人", text(home, R.id.transfer_number));
        assertEquals("98%", text(home, R.id.appraise_rate));
        home.findViewById(R.id.doctor_setting).performClick();
        Activity settings = Screens.next(home);
        settings.findViewById(R.id.abount_project).performClick();
        assertEquals("当前版本 1.0", text(Screens.next(settings), R.id.versionName_text));
        settings.findViewById(R.id.user_protocl).performClick();
        assertEquals("用户协议", page(Screens.next(settings)));
    }

    @Test
    public void logOutEndsTheLoginAndANewStartOpensTheLoginScreen() throws Exception {
        Activity home = meTab(Screens.login("13800000001"));
        home.findViewById(R.id.doctor_setting).performClick();
        Activity settings = Screens.next(home);
        settings.findViewById(R.id.login_out).performClick();
        assertEquals(LoginActivity.class, Screens.next(settings).getClass());
        assertEquals("退出成功", ShadowToast.getTextOfLatestToast());
        // Logging out clears both the saved login flag and the IM user, so a cold start from the
        // splash goes to the login screen again.
        assertFalse(UserInfoPrefs.getInstance().getBoolean("isLogin"));
        assertNull(EMClient.getInstance().getCurrentUser());
        Activity splash = Screens.start(SplashActivity.class, new Intent());
        assertEquals(LoginActivity.class, Screens.next(splash).getClass());
    }

    @Test
    public void theHelpPageLeadsToFeedbackThatReachesTheStandIn() throws Exception {
        // Help opens as a web page with the extra menu visible, unlike the fixed pages checked in
        // the test below.
        Activity home = meTab(Screens.login("13800000001"));
        home.findViewById(R.id.doctor_help).performClick();
        Activity web = Screens.next(home);
        assertEquals("帮助和反馈", page(web));
        assertEquals(View.VISIBLE, web.findViewById(R.id.function_more).getVisibility());
        web.findViewById(R.id.suggest_feedback).performClick();
        Activity feedback = Screens.next(web);
        feedback.findViewById(R.id.button_submit).performClick();
        // An empty suggestion is refused during the click, before anything is sent.
        assertEquals("请先填写您的宝贵建议！", ShadowToast.getTextOfLatestToast());
        type(feedback, R.id.edittext_suggest, "页面太慢");
        type(feedback, R.id.edittext_phone, "13900000000");
        feedback.findViewById(R.id.button_submit).performClick();
        toast("提交成功，感谢您的意见");
        // The last stored feedback entry is the one just sent. The contact number is appended to
        // the suggestion text, and doctorId records the logged-in account.
        JsonArray all = backend.server().data().getAsJsonArray("feedback");
        JsonObject last = all.get(all.size() - 1).getAsJsonObject();
        assertEquals("页面太慢联系方式=13900000000", last.get("suggestion").getAsString());
        assertEquals(1, last.get("doctorId").getAsInt());
    }

    @Test
    public void everyPageTheCodeNamesLoadsFromTheStandIn() throws Exception {
        // types and titles are paired by index. Every such page must show its title, be served as
        // HTML and hide the extra menu.
        String[] types = {"aboutus", "protocol", "ruledetail", "aboutMedicineCoin", "aboutMedicineTicket", "exchangeAggrement"};
        String[] titles = {"关于我们", "用户协议", "详细规则", "关于医币", "关于医票", "兑换协议"};
        for (int i = 0; i < types.length; i++) {
            Activity web = Screens.start(ShowWebActivity.class, new Intent().putExtra("htmltype", types[i]));
            assertEquals(titles[i], page(web));
            assertEquals(View.GONE, web.findViewById(R.id.function_more).getVisibility());
        }
    }

    @Test
    public void theGuideShowsEnterOnTheLastPageOnlyAndItOpensHome() throws Exception {
        // The guide has three pages at indexes 0 to 2, and the enter button shows only on index 2.
        Activity guide = Screens.start(GuideActivity.class, new Intent());
        ViewPager pager = (ViewPager) guide.findViewById(R.id.viewpage_guide);
        assertEquals(3, pager.getAdapter().getCount());
        // Passing false turns off the scroll animation, so the page switch takes effect at once.
        pager.setCurrentItem(1, false);
        assertEquals(View.GONE, guide.findViewById(R.id.button_guide_enter).getVisibility());
        pager.setCurrentItem(2, false);
        assertEquals(View.VISIBLE, guide.findViewById(R.id.button_guide_enter).getVisibility());
        guide.findViewById(R.id.button_guide_enter).performClick();
        // The started intent is checked directly, and the guide must finish itself after starting
        // Home.
        assertEquals(HomeActivity.class.getName(), Shadows.shadowOf(guide).getNextStartedActivity().getComponent().getClassName());
        assertTrue(guide.isFinishing());
    }

    /**
     * Linear search of the server's doctors array by telephone. It returns null when nothing
     * matches, which the refusal test relies on.
     */
    private JsonObject doctor(String phone) {
        for (JsonElement e : backend.server().data().getAsJsonArray("doctors")) {
            if (phone.equals(e.getAsJsonObject().get("telephone").getAsString())) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    /** Phone, the code the stand-in sends it, password, invite code. */
    private void fill(Activity a, final String phone, String password, String invite) throws Exception {
        // The phone is typed first so the send-code click has a number. The code the server
        // records is typed back once it appears.
        type(a, R.id.phone_number, phone);
        a.findViewById(R.id.send_verify_code).performClick();
        // Polls until the server has recorded a code for this phone, because the send request is
        // asynchronous.
        Screens.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return backend.server().lastCode(phone) != null;
            }
        });
        type(a, R.id.verify_code, backend.server().lastCode(phone));
        type(a, R.id.userpassword, password);
        if (invite != null) {
            type(a, R.id.invite_code, invite);
        }
    }

    /** Register asks for the phone state (Dexter's screen); the user grants it. */
    private static Activity submit(Activity register) throws Exception {
        // Granted before the click, so the permission request made by the register button is
        // answered yes.
        Screens.grant(Manifest.permission.READ_PHONE_STATE);
        register.findViewById(R.id.button_register_login).performClick();
        // The screen opened by the permission request is taken here and dropped, so a caller's own
        // Screens.next sees the screen after it.
        Screens.next(register);
        return register;
    }

    private static Activity meTab(Activity home) {
        // The click switches the tab; idling the main looper lets the queued fragment work run
        // before any field is read.
        home.findViewById(R.id.rb_fragment_user).performClick();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        return home;
    }

    /** The web screen's title, once the page it loads is seen served by the stand-in. */
    private static String page(Activity web) throws Exception {
        // The web view's last loaded URL is fetched again with a separate synchronous client to
        // prove the server serves an HTML page there. The URL doubles as the failure message.
        String url = Shadows.shadowOf((android.webkit.WebView) web.findViewById(R.id.webview)).getLastLoadedUrl();
        okhttp3.Response page = new OkHttpClient().newCall(new okhttp3.Request.Builder().url(url).build()).execute();
        assertTrue(url, page.body().string().startsWith("<html>"));
        return text(web, R.id.page_title);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /**
     * Waits rather than asserting at once, for toasts that appear only after a network reply.
     */
    private static void toast(final String text) throws Exception {
        Screens.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return text.equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }

    @Test
    public void numbersStartingWith16Or17Or19GetACodeAndRegister() throws Exception {
        Activity register = null;
        for (String phone : new String[]{"16612345678", "19912345678", "17712345678"}) {
            register = Screens.start(RegisterActivity.class, new Intent());
            fill(register, phone, "abcdef", "");
        }
        assertEquals(HomeActivity.class, Screens.next(submit(register)).getClass());
        assertEquals("17712345678", UserInfoPrefs.getInstance().getString("phone"));
    }
}
