/*
 * Robolectric tests for the home screen's "me" tab and the screens its rows open: profile editing,
 * doctor verification and its sub-screens, invitations and session expiry. Each test signs a
 * seeded doctor in through Screens.login against the in-process backend held by the Backend rule.
 * It then taps views and uses Screens.next to actually start each activity the tapped one asked
 * for. Pickers are answered with a real PNG delivered as an activity result, and asynchronous work
 * is awaited by polling with Screens.waitFor. Outcomes are checked both on screen and in the
 * backend's stored doctor record read through doctor(id).
 */
package com.qualezo.treatmentsystem.fragment;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.google.gson.JsonObject;
import com.qualezo.treatmentsystem.R;
import com.qualezo.treatmentsystem.activity.*;
import com.qualezo.treatmentsystem.testing.Backend;
import com.qualezo.treatmentsystem.testing.Screens;
import com.qualezo.treatmentsystem.util.UserInfoPrefs;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.concurrent.Callable;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowToast.getTextOfLatestToast;

@RunWith(RobolectricTestRunner.class)
public class ProfileJobsTest {
    /**
     * Base URL under which the backend serves uploaded files; the tests expect the first file
     * uploaded in a test to appear as f1.png under it.
     */
    static final String FILES = "http://localhost:8000/files/";

    /**
     * Gives every test fresh backend data and cleared preference singletons, and is the source
     * that doctor(id) and the reply overrides use.
     */
    @Rule
    public Backend backend = new Backend();

    @Test
    public void theMeTabShowsTheProfileAndTheVerifyResultAndEachRowOpensItsScreen() throws Exception {
        Activity home = meTab("13800000001");
        // All five views are joined into one string so that a mismatch shows every value at once;
        // the doctor on 13800000001 is the approved one.
        assertEquals("张明 已认证 2人 医币 (300) 医票 (120)", text(home, R.id.user_name) + " " + text(home, R.id.verify_tip) + " "
                + text(home, R.id.sign_number) + " " + text(home, R.id.medicine_coin) + " " + text(home, R.id.medicine_ticket));
        // rows and screens are parallel arrays: tapping rows[i] must start an activity of class
        // screens[i].
        int[] rows = {R.id.user_edit, R.id.doctor_verify, R.id.charge_setting, R.id.doctor_invite, R.id.doctor_setting,
                R.id.view_medicine_coin, R.id.view_medicine_ticket, R.id.patient_judge, R.id.doctor_help};
        Class<?>[] screens = {DoctorInfoActivity.class, DoctorVerifyActivity.class, ChargeSettingActivity.class,
                InviteFriendActivity.class, SettingActivity.class, MedicineCoinActivity.class, MedicineTicketActivity.class,
                PatientJudgeActivity.class, ShowWebActivity.class};
        for (int i = 0; i < rows.length; i++) {
            home.findViewById(rows[i]).performClick();
            // getNextStartedActivity removes the intent it returns, so each pass sees only the
            // start caused by its own click; the screens are only recorded, never started.
            assertEquals(screens[i].getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        }
        // Pairs: an even index is the broadcast's verifycontent, and the following odd index is
        // the expected verify tip text plus the stored checkStatus, e.g. "您的认证审核不成功" must give
        // "审核未通过，请重新提交 rejected".
        String[] results = {"您的认证审核不成功", "审核未通过，请重新提交 rejected", "恭喜，认证审核通过", "已认证 approved"};
        for (int i = 0; i < results.length; i += 2) {
            LocalBroadcastManager.getInstance(home).sendBroadcast(new Intent("VERIFY_SUCCESS").putExtra("verifycontent", results[i]));
            // LocalBroadcastManager delivers through the main looper, so the receiver has not run
            // until the looper is idled.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(results[i + 1], text(home, R.id.verify_tip) + " " + UserInfoPrefs.getInstance().getString("checkStatus"));
        }
    }

    @Test
    public void myInfoSavesSkillAndIntroductionAndUploadsANewAvatar() throws Exception {
        Activity home = meTab("13800000001");
        Activity info = click(home, R.id.user_edit);
        assertEquals("高血压、冠心病", text(info, R.id.user_good));
        // The permission is granted before the tap so the picker opens without a permission
        // prompt.
        Screens.grant(Manifest.permission.READ_EXTERNAL_STORAGE);
        info.findViewById(R.id.user_image).performClick();
        Screens.next(info);
        answer(info);
        // The upload is asynchronous; the test polls until the stored image preference holds the
        // served URL instead of asserting at once.
        Screens.waitFor(pref("image", FILES + "f1.png"));
        assertEquals(FILES + "f1.png", doctor(1).get("headImage").getAsString());
        type(info, R.id.user_good, "高血压");
        type(info, R.id.user_desc, "心内科医生。");
        info.findViewById(R.id.text_submit).performClick();
        Screens.waitFor(pref("skill", "高血压"));
        assertTrue(info.isFinishing());
        assertEquals("心内科医生。", doctor(1).get("introduction").getAsString());
        // The me tab refreshes only when its activity resumes, so it is paused and resumed to show
        // the new avatar.
        resume(home);
        Object avatar = home.findViewById(R.id.user_avator).getTag();
        // The avatar's tag is an image request object whose private model field is read by
        // reflection to check which URL was loaded.
        assertEquals(FILES + "f1.png", ReflectionHelpers.getField(avatar, "model"));
    }

    @Test
    public void anUnverifiedDoctorSubmitsVerificationAndTheMeTabShowsItUnderReview() throws Exception {
        // The doctor on 13800000003 starts unverified, so the tip offers to verify.
        Activity home = meTab("13800000003");
        assertEquals("立即认证", text(home, R.id.verify_tip));
        Activity verify = form(home);
        type(verify, R.id.real_name_text, "王伟");
        Activity idCard = click(verify, R.id.doctor_idcard);
        type(idCard, R.id.text_idNum, "110101199001010044");
        pick(idCard, R.id.idcard_one);
        pick(idCard, R.id.idcard_two);
        // Each sub-screen's save closes it and resumes the verify form so that the form shows what
        // was saved.
        save(idCard, verify);
        Activity license = click(verify, R.id.doctor_license);
        pick(license, R.id.license_one);
        pick(license, R.id.license_two);
        save(license, verify);
        // The hospital row needs location permission before it opens its screens.
        Screens.grant(Manifest.permission.ACCESS_FINE_LOCATION);
        verify.findViewById(R.id.doctor_hospital).performClick();
        // The hospital row leads through one intermediate screen to the search screen, so two
        // starts are followed.
        Activity poi = Screens.next(Screens.next(verify));
        shadowOf(Looper.getMainLooper()).idle();
        type(poi, R.id.hospital_name, "中心医院");
        poi.findViewById(R.id.icon_search).performClick();
        // The search shows a dialog while it runs; the wait ends once the latest dialog has
        // closed.
        Screens.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !ShadowDialog.getLatestDialog().isShowing();
            }
        });
        save(poi, verify);
        // choose accepts whatever each dialog has selected; the expected record shows this yields
        // 心内科 and 主任医师.
        choose(verify, R.id.doctor_department);
        choose(verify, R.id.doctor_title);
        verify.findViewById(R.id.text_submit).performClick();
        // The button only appears once the submission has succeeded.
        Screens.waitFor(shown(verify, R.id.btn_know));
        JsonObject d = doctor(3);
        String[] keys = {"checkStatus", "realname", "idNumber", "hospital", "department", "profession"};
        // Builds "idFiles count, licenseFiles count, then each key's value", e.g. two ID photos
        // and two licence photos give the leading "2 2".
        String held = d.getAsJsonArray("idFiles").size() + " " + d.getAsJsonArray("licenseFiles").size();
        for (String key : keys) {
            held += " " + d.get(key).getAsString();
        }
        assertEquals("2 2 checking 王伟 110101199001010044 中心医院 心内科 主任医师", held);
        verify.findViewById(R.id.btn_know).performClick();
        resume(home);
        assertEquals("审核中", text(home, R.id.verify_tip));
        home.findViewById(R.id.doctor_verify).performClick();
        assertEquals("资料正在审核中", getTextOfLatestToast());
        // While the review is pending, the row shows a toast and starts no screen.
        assertNull(shadowOf(home).getNextStartedActivity());
    }

    @Test
    public void verificationIsRefusedWhileAFieldIsMissing() throws Exception {
        Activity verify = form(meTab("13800000003"));
        verify.findViewById(R.id.text_submit).performClick();
        assertEquals("请补充真实姓名", getTextOfLatestToast());
        type(verify, R.id.real_name_text, "王伟");
        verify.findViewById(R.id.text_submit).performClick();
        assertEquals("请先补充身份证信息", getTextOfLatestToast());
        Activity idCard = click(verify, R.id.doctor_idcard);
        type(idCard, R.id.text_idNum, "110101199001010044");
        idCard.findViewById(R.id.text_submit).performClick();
        assertEquals("请按照示例上传身份证正面", getTextOfLatestToast());
        assertFalse(idCard.isFinishing());
        // None of the refused submissions reached the backend, so the record keeps its seeded
        // status.
        assertEquals("unverified", doctor(3).get("checkStatus").getAsString());
    }

    /** Opens the approved doctor's verification screen and starts a new verification. */
    private Activity startReverification() throws Exception {
        // The approved doctor's form first loads the existing record; the submit button reads
        // "重新认证" only once that load is done, and tapping it makes the form editable.
        final Activity verify = click(meTab("13800000001"), R.id.doctor_verify);
        Screens.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return "重新认证".equals(text(verify, R.id.text_submit));
            }
        });
        verify.findViewById(R.id.text_submit).performClick();
        return verify;
    }

    @Test
    public void anApprovedDoctorReverifiesReplacingOnlyOnePhoto() throws Exception {
        Activity verify = startReverification();
        assertEquals("张明", text(verify, R.id.real_name_text));
        Activity idCard = click(verify, R.id.doctor_idcard);
        pick(idCard, R.id.idcard_two);
        save(idCard, verify);
        verify.findViewById(R.id.text_submit).performClick();
        Screens.waitFor(shown(verify, R.id.btn_know));
        assertEquals("checking", doctor(1).get("checkStatus").getAsString());
        // The replaced photo was uploaded, so its served URL now appears in the ID file list.
        assertTrue(doctor(1).getAsJsonArray("idFiles").toString().contains(FILES + "f1.png"));
    }

    @Test
    public void anExpiredSessionLeavesTheMeTabLoggedOutAndItsRowsOpenLogin() throws Exception {
        Activity home = meTab("13800000001");
        // Replacing the stored token makes the next backend call fail as an expired session.
        UserInfoPrefs.getInstance().putString("token", "\"expired\"");
        Activity info = click(home, R.id.user_edit);
        info.findViewById(R.id.text_submit).performClick();
        assertEquals(LoginActivity.class, Screens.next(info).getClass());
        assertEquals("账号过期，请重新登录", getTextOfLatestToast());
        resume(home);
        assertEquals("请先登录", text(home, R.id.user_name));
        for (int row : new int[]{R.id.user_avator, R.id.doctor_verify, R.id.doctor_invite, R.id.view_medicine_coin}) {
            home.findViewById(row).performClick();
            Intent intent = shadowOf(home).getNextStartedActivity();
            assertEquals(LoginActivity.class.getName(), intent.getComponent().getClassName());
            // Every guarded row sends the user to login with a source extra naming where they came
            // from.
            assertNotNull(intent.getStringExtra("source"));
        }
    }

    @Test
    public void invitingSharesTheInviteCodeAndOpensTheRules() throws Exception {
        Activity invite = click(meTab("13800000001"), R.id.doctor_invite);
        invite.findViewById(R.id.button_share).performClick();
        // The OnekeyShare stub wraps its ACTION_SEND intent in a chooser, so the real share intent
        // is the chooser's EXTRA_INTENT.
        Intent send = shadowOf(invite).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(send.getStringExtra(Intent.EXTRA_SUBJECT).startsWith("邀请码Q100001"));
        invite.findViewById(R.id.rule_detail).performClick();
        assertEquals("详细规则", text(Screens.next(invite), R.id.page_title));
    }

    private static Activity meTab(String phone) throws Exception {
        // Login opens the home screen; the user tab is then selected and the looper idled so that
        // the fragment is attached and filled before callers read it.
        Activity home = Screens.login(phone);
        home.findViewById(R.id.rb_fragment_user).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return home;
    }

    private static Activity form(Activity home) throws Exception {
        Activity verify = click(home, R.id.doctor_verify);
        // The verify screen loads the doctor before showing the form, so callers wait until the
        // name field is visible.
        Screens.waitFor(shown(verify, R.id.real_name_text));
        return verify;
    }

    /**
     * Clicks a view and starts whatever activity it requested; this fails after Screens.waitFor's
     * timeout if nothing is started.
     */
    private static Activity click(Activity from, int id) throws Exception {
        from.findViewById(id).performClick();
        return Screens.next(from);
    }

    private static void pick(Activity a, int id) throws Exception {
        a.findViewById(id).performClick();
        answer(a);
    }

    /**
     * Writes a real 4x4 PNG into the app cache so the app can read and upload it, then answers the
     * most recent start made by a with RESULT_OK and that file path under SELECTED_PHOTOS.
     */
    private static void answer(Activity a) throws Exception {
        File file = File.createTempFile("photo", ".png", RuntimeEnvironment.getApplication().getCacheDir());
        FileOutputStream out = new FileOutputStream(file);
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        ArrayList<String> paths = new ArrayList<String>();
        paths.add(file.getPath());
        // receiveResult takes the result back to the request code of that intent, so it must be
        // the start the picker tap made.
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().putStringArrayListExtra("SELECTED_PHOTOS", paths));
    }

    /**
     * No result is passed from the sub-screen to the form; the helper relies on the form picking
     * the saved data up when resumed.
     */
    private static void save(Activity sub, Activity verify) {
        sub.findViewById(R.id.text_submit).performClick();
        assertEquals("保存成功", getTextOfLatestToast());
        assertTrue(sub.isFinishing());
        resume(verify);
    }

    private static void choose(Activity a, int row) throws Exception {
        a.findViewById(row).performClick();
        // A one-element array lets the anonymous Callable hand the found button back to this
        // method.
        final TextView[] ok = new TextView[1];
        Screens.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                Dialog d = ShadowDialog.getLatestDialog();
                // A dialog that is not showing, or has no visible "确定" text yet, keeps the wait
                // going.
                ok[0] = d.isShowing() ? Screens.findText(d.getWindow().getDecorView(), "确定") : null;
                return ok[0] != null;
            }
        });
        ok[0].performClick();
    }

    private static void resume(Activity a) {
        // Pausing before resuming drives the real lifecycle callbacks in order; idling then runs
        // anything they posted.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(a);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(a);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * isShown is true only when the view and all its ancestors are visible and attached, so hidden
     * layouts do not satisfy the wait.
     */
    private static Callable<Boolean> shown(final Activity a, final int id) {
        return new Callable<Boolean>() {
            public Boolean call() {
                return a.findViewById(id).isShown();
            }
        };
    }

    private static Callable<Boolean> pref(final String key, final String value) {
        return new Callable<Boolean>() {
            public Boolean call() {
                // Comparing from value keeps a preference that is still missing (null) from
                // throwing; it simply does not match yet.
                return value.equals(UserInfoPrefs.getInstance().getString(key));
            }
        };
    }

    private JsonObject doctor(int id) {
        // Doctor ids are 1-based, so id 3 is index 2 of the backend's live doctors array, which
        // reflects every change requests have made.
        return backend.server().data().getAsJsonArray("doctors").get(id - 1).getAsJsonObject();
    }

    @Test
    public void aFailedVerificationFetchShowsTheErrorViewAndReloadFetchesAgain() throws Exception {
        Activity home = meTab("13800000001");
        Activity verify = null;
        // Covers both a JSON failure result and a body that is not JSON at all; each opens a fresh
        // verify screen that must end showing the reload button.
        for (String body : new String[]{"{\"result\":\"failure\",\"detail\":\"unknownError\"}", "<html>"}) {
            backend.server().reply("findDoctor.do", body);
            verify = click(home, R.id.doctor_verify);
            Screens.waitFor(shown(verify, R.id.btn_reload));
        }
        // After null is given, the reload in this test succeeds, so null removes the override and
        // the backend serves normal data again.
        backend.server().reply("findDoctor.do", null);
        // The anonymous Callable needs a final reference, and verify is reassigned in the loop.
        final Activity reloaded = verify;
        reloaded.findViewById(R.id.btn_reload).performClick();
        Screens.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return "重新认证".equals(text(reloaded, R.id.text_submit)) && !reloaded.findViewById(R.id.btn_reload).isShown();
            }
        });
    }

    @Test
    public void aRefusedVerificationClosesItsDialogAndTheRetryUploadsTheNewPhotoOnce() throws Exception {
        Activity verify = startReverification();
        Activity idCard = click(verify, R.id.doctor_idcard);
        pick(idCard, R.id.idcard_two);
        save(idCard, verify);
        // Only the verification submit is refused; the photo upload is still served normally.
        backend.server().reply("authenDoctor.do", "{\"result\":\"failure\",\"detail\":\"serverBusy\"}");
        verify.findViewById(R.id.text_submit).performClick();
        Screens.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !ShadowDialog.getLatestDialog().isShowing();
            }
        });
        assertEquals("服务器开小差去了，马上回来！", getTextOfLatestToast());
        backend.server().reply("authenDoctor.do", null);
        verify.findViewById(R.id.text_submit).performClick();
        Screens.waitFor(shown(verify, R.id.btn_know));
        // Counts file URLs in the ID file list: e.g. ["…/files/f1.png","x"] splits into 2 pieces
        // on "/files/f", giving 1, so the retry must not upload the photo again.
        assertEquals(1, doctor(1).getAsJsonArray("idFiles").toString().split("/files/f").length - 1);
    }

    @Test
    public void anUnsavedIdNumberSurvivesThePhotoPicker() throws Exception {
        Activity idCard = click(click(meTab("13800000001"), R.id.doctor_verify), R.id.doctor_idcard);
        assertEquals("110101197501010011", text(idCard, R.id.text_idNum));
        type(idCard, R.id.text_idNum, "110101197501010029");
        pick(idCard, R.id.idcard_one);
        // Returning from the picker is simulated by a pause and resume; the typed number must
        // still be there afterwards.
        resume(idCard);
        assertEquals("110101197501010029", text(idCard, R.id.text_idNum));
    }

    @Test
    public void unsavedSkillAndIntroductionSurviveTheTransferHospitalScreen() throws Exception {
        Activity info = click(meTab("13800000001"), R.id.user_edit);
        type(info, R.id.user_good, "高血压");
        type(info, R.id.user_desc, "心内科医生。");
        info.findViewById(R.id.transfer_hospital).performClick();
        // Coming back from the transfer hospital screen is simulated the same way, and the typed
        // skill and introduction must survive it.
        resume(info);
        assertEquals("高血压 心内科医生。", text(info, R.id.user_good) + " " + text(info, R.id.user_desc));
    }

    @Test
    public void aVerifyResultAfterTheHomeScreenIsRecreatedReachesTheNewMeTab() throws Exception {
        Screens.login("13800000003");
        // The controller is kept, rather than using Screens.start, because recreate() needs it;
        // the earlier login has already stored the session.
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class, new Intent()).setup();
        home.get().findViewById(R.id.rb_fragment_user).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        home.recreate();
        // Sent after recreate(), so only a receiver registered by the new me tab can update the
        // tip.
        LocalBroadcastManager.getInstance(home.get()).sendBroadcast(new Intent("VERIFY_SUCCESS").putExtra("verifycontent", "恭喜，认证审核通过"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("已认证", text(home.get(), R.id.verify_tip));
    }
}
