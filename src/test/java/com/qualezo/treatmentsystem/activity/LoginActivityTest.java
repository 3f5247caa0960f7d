/*
 * Robolectric tests of the login screen, run against the Backend rule's test server. A seeded
 * doctor who logs in by phone lands on the home screen's messages tab, and the profile and token
 * are stored in UserInfoPrefs. A later start from the splash screen then skips login. Empty
 * fields, a wrong password, an unknown phone or an unparseable reply each end in a toast, and no
 * screen is started.
 */
package com.qualezo.treatmentsystem.activity;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.RadioButton;

import com.qualezo.treatmentsystem.R;
import com.qualezo.treatmentsystem.config.ExtraKeys;
import com.qualezo.treatmentsystem.fragment.MessageFragment;
import com.qualezo.treatmentsystem.testing.Backend;
import com.qualezo.treatmentsystem.testing.Screens;
import com.qualezo.treatmentsystem.util.UserInfoPrefs;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    /**
     * JUnit builds a new test instance for every test method, so each test gets its own Backend
     * object.
     */
    @Rule
    public Backend backend = new Backend();

    @Test
    public void aSeededDoctorReachesTheMessagesTabWithTheProfileStored() throws Exception {
        Activity home = Screens.login("13800000001");
        assertEquals(HomeActivity.class, home.getClass());
        assertTrue(((RadioButton) home.findViewById(R.id.rb_fragment_message)).isChecked());
        MessageFragment messages = null;
        // The fragment manager can hold several fragments. The loop keeps the last MessageFragment
        // it finds, and the null check below fails the test if there is none.
        for (android.support.v4.app.Fragment f : ((HomeActivity) home).getSupportFragmentManager().getFragments()) {
            if (f instanceof MessageFragment) {
                messages = (MessageFragment) f;
            }
        }
        assertTrue(messages != null && messages.isVisible());
        UserInfoPrefs prefs = UserInfoPrefs.getInstance();
        assertEquals("doc1", prefs.getString(ExtraKeys.hxAccountKey));
        assertEquals("张明", prefs.getString(ExtraKeys.realnameKey));
        // The stored token keeps its surrounding quote characters. The expired tokens written in
        // the other tests use the same quoted form.
        assertTrue(prefs.getString("token").startsWith("\""));

        // a new start after that login goes from the splash screen to home
        Activity splash = Screens.start(SplashActivity.class, new Intent());
        // Screens.next returns the activity the splash screen started, so reaching HomeActivity
        // shows the stored login is enough to skip the login screen.
        assertEquals(HomeActivity.class, Screens.next(splash).getClass());
    }

    @Test
    public void aWrongPasswordAnUnknownPhoneOrEmptyFieldsAreTurnedAway() throws Exception {
        LoginActivity login = Screens.start(LoginActivity.class, new Intent());
        // No field is filled yet, so the empty-input toast is raised at once, before any request
        // is sent.
        login.findViewById(R.id.button_login).performClick();
        assertEquals("输入的用户名或密码不能为空", ShadowToast.getTextOfLatestToast());
        turnedAway(login, "13800000001", "654321", "账号或密码错误");
        turnedAway(login, "13900000000", "123456", "该账号尚未注册");
    }

    /**
     * Fills both fields, taps login and polls until the expected toast appears, because the reply
     * arrives asynchronously. It then asserts that no activity was started, so the user stays on
     * the login screen.
     */
    private static void turnedAway(LoginActivity login, String phone, String password, final String toast) throws Exception {
        ((EditText) login.findViewById(R.id.phone_number)).setText(phone);
        ((EditText) login.findViewById(R.id.userpassword)).setText(password);
        login.findViewById(R.id.button_login).performClick();
        Screens.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return toast.equals(ShadowToast.getTextOfLatestToast());
            }
        });
        assertEquals(null, org.robolectric.Shadows.shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void anUnreadableReplyClosesTheLoadingDialogWithAMessage() throws Exception {
        // An HTML body in place of JSON makes the login reply unparseable. The test expects the
        // generic server-error toast and a dismissed loading dialog.
        backend.server().reply("login.do", "<html>");
        LoginActivity login = Screens.start(LoginActivity.class, new Intent());
        turnedAway(login, "13800000001", "123456", "服务器开小差去了，马上回来！");
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
