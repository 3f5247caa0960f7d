/*
 * Robolectric tests for the contact screens of a logged-in doctor, run against the Backend rule's
 * fake server. They cover a friend's profile with remark editing and opening the chat, and
 * patient, stranger and unknown-account profiles. They also cover the system message list,
 * including its expired-login and failure paths, and the doctor list's loading dialog. Tests seed
 * data or override an endpoint's reply before starting screens, poll with Screens.waitFor, and
 * hand activity results back by hand through Robolectric's ShadowActivity. The helpers start
 * DoctorProfileActivity with account and click-type extras and build the visibility and finishing
 * conditions that waitFor polls.
 */
package com.qualezo.treatmentsystem.activity;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonParser;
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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ContactProfileJobsTest {

    @Rule
    public Backend backend = new Backend();

    @Test
    public void aFriendsProfileTakesARemarkAndOpensTheChat() throws Exception {
        // A friend entry for doctorId 1 with account doc2 makes that doctor a friend, so the
        // profile offers sending a message instead of adding them.
        backend.server().data().getAsJsonArray("friends").add(JsonParser.parseString("{\"doctorId\":1,\"hxAccount\":\"doc2\"}"));
        Screens.login("13800000001");
        Activity list = Screens.start(DoctorListActivity.class, new Intent());
        final ListView rows = (ListView) list.findViewById(R.id.listview);
        // The adapter is set only once the list has loaded, so the first row is not clicked before
        // that.
        Screens.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return rows.getAdapter() != null;
            }
        });
        // Passing a null view to performItemClick is enough here; only the position is used to
        // pick the first doctor.
        rows.performItemClick(null, 0, 0);
        Activity profile = Screens.next(list);
        Screens.waitFor(shows(profile, R.id.doctor_name, "李芳"));
        assertEquals("中心医院", text(profile, R.id.doctor_hospital));
        assertEquals("发送消息", text(profile, R.id.btn_addfriend));

        profile.findViewById(R.id.doctor_add_mark).performClick();
        Activity remark = Screens.next(profile);
        // An empty remark is refused with a toast and the remark screen stays open.
        remark.findViewById(R.id.text_submit).performClick();
        assertEquals("备注不能为空哦", ShadowToast.getTextOfLatestToast());
        ((TextView) remark.findViewById(R.id.edit_remark)).setText("儿科李主任");
        remark.findViewById(R.id.text_submit).performClick();
        Screens.waitFor(finished(remark));
        ShadowActivity done = Shadows.shadowOf(remark);
        // Robolectric does not deliver activity results by itself, so the remark screen's result
        // code and intent are handed to the profile's onActivityResult here.
        Shadows.shadowOf(profile).receiveResult(remark.getIntent(), done.getResultCode(), done.getResultIntent());
        assertEquals("儿科李主任", text(profile, R.id.doctor_text_remark));
        // The server stores the remark keyed by the friend's IM account.
        assertTrue(backend.server().data().get("marks").toString().contains("\"hxAccount\":\"doc2\",\"mark\":\"儿科李主任\""));
        profile.findViewById(R.id.doctor_add_mark).performClick();
        // Reopening the remark screen prefills it with the remark just saved.
        assertEquals("儿科李主任", text(Screens.next(profile), R.id.edit_remark));

        profile.findViewById(R.id.btn_addfriend).performClick();
        Activity chat = Screens.next(profile);
        assertEquals(ChatActivity.class, chat.getClass());
        assertEquals("doc2", chat.getIntent().getStringExtra("userId"));
        // Opening the chat from a friend's profile also finishes the profile.
        assertTrue(profile.isFinishing());
    }

    @Test
    public void aPatientAStrangerAndAnUnknownAccount() throws Exception {
        Screens.login("13800000001");
        // The click type "chat" together with a patient account makes the profile show the patient
        // fields, age and sign-up state.
        Activity patient = profile("pat101", "chat");
        Screens.waitFor(shows(patient, R.id.patient_name, "王强"));
        assertEquals("56岁", text(patient, R.id.patient_age));
        assertEquals("已签约  剩余25天", text(patient, R.id.sign_detail));

        // A null click type for an account that is not a friend leads to the add-friend screen,
        // which receives the account under addUsernameKey.
        Activity stranger = profile("doc4", null);
        Screens.waitFor(shows(stranger, R.id.doctor_name, "陈刚"));
        stranger.findViewById(R.id.btn_addfriend).performClick();
        assertEquals("doc4", Screens.next(stranger).getIntent().getStringExtra(ExtraKeys.addUsernameKey));

        final Activity unknown = profile("nobody", null);
        Screens.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // An account the server does not know ends in the reload view.
                return unknown.findViewById(R.id.btn_reload).isShown();
            }
        });
    }

    @Test
    public void thePublicNumberPageClosesOnDone() throws Exception {
        // This page needs no login; its cancel text stays hidden and submitting only finishes it.
        Activity page = Screens.start(PublicNumberActivity.class, new Intent());
        assertEquals("兑换收益", text(page, R.id.page_title));
        assertFalse(page.findViewById(R.id.text_cancel).isShown());
        page.findViewById(R.id.text_submit).performClick();
        assertTrue(page.isFinishing());
    }

    @Test
    public void systemMessagesOpenFromTheMessagesTab() throws Exception {
        Activity home = Screens.login("13800000001");
        home.findViewById(R.id.message_system).performClick();
        Activity messages = Screens.next(home);
        final ListView list = (ListView) messages.findViewById(R.id.swipe_target);
        Screens.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The list must be both shown and hold the single seeded system message before its
                // row is read.
                return list.isShown() && list.getAdapter().getCount() == 1;
            }
        });
        TextView row = (TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.message_title);
        assertEquals("认证审核通过", row.getText().toString());
    }

    @Test
    public void anExpiredLoginShowsTheErrorAndReloadFetchesAgain() throws Exception {
        // The second account is used and its valid token is kept so it can be put back later.
        Screens.login("13800000002");
        String token = UserInfoPrefs.getInstance().getString("token");
        UserInfoPrefs.getInstance().putString("token", "\"expired\"");
        final Activity messages = Screens.start(SystemMessageActivity.class, new Intent());
        Screens.waitFor(shows(messages, R.id.btn_reload, "重新加载"));
        assertEquals("账号过期，请重新登录", ShadowToast.getTextOfLatestToast());
        // The expired login both shows the error view with its reload button and starts the login
        // screen over the messages screen.
        assertEquals(LoginActivity.class, Screens.next(messages).getClass());

        UserInfoPrefs.getInstance().putString("token", token);
        // A message for doctorId 2 is added so that the reload, now with the valid token again,
        // has a row to show.
        backend.server().data().getAsJsonArray("messages").add(JsonParser.parseString("{\"doctorId\":2,\"title\":\"欢迎\",\"message\":\"\",\"createTime\":0}"));
        messages.findViewById(R.id.btn_reload).performClick();
        Screens.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return messages.findViewById(R.id.swipe_target).isShown();
            }
        });
    }

    private static Activity profile(String hxAccount, String clickType) {
        // The click type may be null; both values are put under their ExtraKeys names.
        Intent intent = new Intent().putExtra(ExtraKeys.hxAccountKey, hxAccount).putExtra(ExtraKeys.clickTypeKey, clickType);
        return Screens.start(DoctorProfileActivity.class, intent);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static Callable<Boolean> shows(final Activity a, final int id, final String text) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Both conditions must hold, so text set on a view that is still hidden does not
                // end the wait.
                return a.findViewById(id).isShown() && text.equals(text(a, id));
            }
        };
    }

    private static Callable<Boolean> finished(final Activity a) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return a.isFinishing();
            }
        };
    }

    @Test
    public void aFailingServerShowsTheSystemMessagesErrorView() throws Exception {
        // The failure reply is set before login, so the first request for system messages already
        // fails.
        backend.server().reply("getMessage.do", "{\"result\":\"failure\",\"detail\":\"unknownError\"}");
        Screens.login("13800000001");
        Activity messages = Screens.start(SystemMessageActivity.class, new Intent());
        Screens.waitFor(shows(messages, R.id.btn_reload, "重新加载"));
    }

    @Test
    public void anEmptyDoctorListClosesItsLoadingDialog() throws Exception {
        Screens.login("13800000001");
        // An empty but successful doctor list must still close the loading dialog; the latest
        // dialog Robolectric saw is taken to be that one.
        backend.server().reply("findAllDoctors.do", "{\"result\":\"success\",\"detail\":[]}");
        Screens.start(DoctorListActivity.class, new Intent());
        Screens.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !ShadowDialog.getLatestDialog().isShowing();
            }
        });
    }

    @Test
    public void aFailedProfileLoadsAgainOnReload() throws Exception {
        Screens.login("13800000001");
        backend.server().reply("findCustomerByHxAccount.do", "{\"result\":\"failure\",\"detail\":\"unknownError\"}");
        Activity profile = profile("doc2", null);
        Screens.waitFor(shows(profile, R.id.btn_reload, "重新加载"));
        // Clearing the override with null lets the reload get a normal answer, and the doctor's
        // name then appears.
        backend.server().reply("findCustomerByHxAccount.do", null);
        profile.findViewById(R.id.btn_reload).performClick();
        Screens.waitFor(shows(profile, R.id.doctor_name, "李芳"));
    }
}
