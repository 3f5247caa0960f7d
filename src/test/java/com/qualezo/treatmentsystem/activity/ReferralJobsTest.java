/*
 * Robolectric tests of patient contacts and referrals. The contacts tab lists signed, return-visit
 * and referred patients, and the messages tab opens visit and referral records. Referral hospitals
 * are listed and one is added through a map search. A patient is referred up or down to another
 * doctor, which opens a private chat group and adds an entry to the server's transfers. Helpers
 * open screens from home tabs, wait for rows or text, open filter popups and read rows straight
 * from adapters. Tests check backend.server().data() and change its arrays or single endpoint
 * replies to reach empty, failing and expired-login states.
 */
package com.qualezo.treatmentsystem.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ReferralJobsTest {

    @Rule
    public Backend backend = new Backend();

    /** Waits until the screen shows the text (or, with a null screen, until it is the latest toast). */
    private static void shown(final Activity a, final String text) throws Exception {
        // With a screen, the whole view tree from the decor view is searched, so text in any child
        // view counts. With null, only the latest toast is compared.
        Screens.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return a == null ? text.equals(ShadowToast.getTextOfLatestToast())
                        : Screens.findText(a.getWindow().getDecorView(), text) != null;
            }
        });
    }

    /**
     * Waits until the list has an adapter with at least one row and is shown on screen, so callers
     * can safely read row 0.
     */
    private static ListView list(Activity a, int id) throws Exception {
        final ListView list = (ListView) a.findViewById(id);
        Screens.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getAdapter() != null && list.getAdapter().getCount() > 0 && list.isShown();
            }
        });
        return list;
    }

    private static String row(Activity a, int id) throws Exception {
        ListView list = list(a, R.id.swipe_target);
        return ((TextView) list.getAdapter().getView(0, null, list).findViewById(id)).getText().toString();
    }

    /**
     * Joins every row's contact name with single spaces, giving a one-line summary for checking
     * filter results. trim removes the leading space added before the first name.
     */
    private static String names(Activity a) throws Exception {
        ListView list = list(a, R.id.swipe_target);
        String names = "";
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names += " " + ((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.contact_name)).getText();
        }
        return names.trim();
    }

    /**
     * Idling the main looper after the tab click lets the tab's fragment appear before its row is
     * looked up. The row click starts the screen that is returned.
     */
    private static Activity open(Activity home, int tab, int row) throws Exception {
        home.findViewById(tab).performClick();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        home.findViewById(row).performClick();
        return Screens.next(home);
    }

    /**
     * Waits until the latest alert dialog is no longer showing, meaning the reply that closes it
     * has been handled.
     */
    private static void settled() throws Exception {
        Screens.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !ShadowAlertDialog.getLatestDialog().isShowing();
            }
        });
    }

    /**
     * Opens a filter and waits for its dialog to close. It then takes the latest popup window and
     * idles the looper so the popup's list is filled before it is returned.
     */
    private static ListView popup(Activity a, int filter, int list) throws Exception {
        a.findViewById(filter).performClick();
        settled();
        PopupWindow p = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        return (ListView) p.getContentView().findViewById(list);
    }

    /**
     * The server's transfers array as JSON text, used for substring checks on the referrals
     * created.
     */
    private String transfers() {
        return backend.server().data().getAsJsonArray("transfers").toString();
    }

    /** Opens the first signed patient's chat from the contacts tab and picks 上转 (0) or 下转 (1) on its referral button. */
    private static Activity refer(int choice) throws Exception {
        // Row 0 of the signed list is the first signed patient. That patient's name must show in
        // the chat before the referral button is used.
        Activity signed = open(Screens.login("13800000001"), R.id.rb_fragment_contact, R.id.contact_agreement);
        Shadows.shadowOf(list(signed, R.id.swipe_target)).performItemClick(0);
        final Activity chat = Screens.next(signed);
        shown(chat, "王强");
        // The referral button in the chat title appears only after the chat has loaded, so the
        // test waits for it rather than clicking at once.
        Screens.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return chat.findViewById(com.hyphenate.easeui.R.id.ease_title_transfer).isShown();
            }
        });
        chat.findViewById(com.hyphenate.easeui.R.id.ease_title_transfer).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getListView().performItemClick(null, choice, 0);
        return Screens.next(chat);
    }

    /**
     * Taps the add button on the first doctor row, which sends the referral. Callers then read the
     * screen it opens.
     */
    private void referFirstDoctor(Activity transfer) throws Exception {
        ListView doctors = list(transfer, R.id.swipe_target);
        doctors.getAdapter().getView(0, null, doctors).findViewById(R.id.phone_friend_add).performClick();
    }

    @Test
    public void theContactsHeaderRowsListSignedReturnAndTransferPatientsAndOpenTheChat() throws Exception {
        Activity home = Screens.login("13800000001");
        Activity signed = open(home, R.id.rb_fragment_contact, R.id.contact_agreement);
        assertEquals("王强", row(signed, R.id.sign_name));
        assertEquals("25天", row(signed, R.id.sign_days));
        // Row 1 opens a chat whose userId extra is that patient's chat account.
        Shadows.shadowOf(list(signed, R.id.swipe_target)).performItemClick(1);
        assertEquals("pat102", Screens.next(signed).getIntent().getStringExtra("userId"));
        assertEquals("王强", row(open(home, R.id.rb_fragment_contact, R.id.contact_visit), R.id.sign_name));
        assertEquals("孙伟", row(open(home, R.id.rb_fragment_contact, R.id.contact_transfer), R.id.sign_name));
    }

    @Test
    public void thePatientListsShowEmptyErrorAndExpiredLoginStates() throws Exception {
        Activity home = Screens.login("13800000001");
        // With the signs array removed, the signed list shows its empty text.
        backend.server().data().remove("signs");
        shown(open(home, R.id.rb_fragment_contact, R.id.contact_agreement), "暂无记录");

        // Removing the first patient makes the visit list fail, so it shows reload and the
        // server-error toast. Putting the patient back and reloading restores the row.
        JsonArray patients = backend.server().data().getAsJsonArray("patients");
        JsonElement first = patients.remove(0);
        Activity visits = open(home, R.id.rb_fragment_contact, R.id.contact_visit);
        shown(visits, "重新加载");
        shown(null, "服务器开小差去了，马上回来！");
        patients.add(first);
        visits.findViewById(R.id.btn_reload).performClick();
        assertEquals("王强", row(visits, R.id.sign_name));

        // With an expired token, the referral list shows reload and the expired toast, then opens
        // the login screen.
        UserInfoPrefs.getInstance().putString("token", "\"expired\"");
        Activity transfers = open(home, R.id.rb_fragment_contact, R.id.contact_transfer);
        shown(transfers, "重新加载");
        shown(null, "账号过期，请重新登录");
        assertEquals(LoginActivity.class, Screens.next(transfers).getClass());
    }

    @Test
    public void theMessagesTabOpensReturnVisitAndReferralRecords() throws Exception {
        Activity home = Screens.login("13800000001");
        Activity visits = open(home, R.id.rb_fragment_message, R.id.message_visit);
        assertEquals("王强", row(visits, R.id.patient_name));
        assertEquals("高血压", row(visits, R.id.visit_name));
        Activity records = open(home, R.id.rb_fragment_message, R.id.message_transfer);
        assertEquals("陈刚", row(records, R.id.transfer_doctor));
        assertEquals("孙伟", row(records, R.id.transfer_patient));
        assertEquals("张明", row(records, R.id.accept_doctor));
    }

    @Test
    public void referralHospitalsReloadAfterAnErrorAndOneIsAddedThroughTheMapSearch() throws Exception {
        // The hospital list is reached from the profile screen on the me tab. The current token is
        // saved so it can be restored after the expired-token detour.
        Activity info = open(Screens.login("13800000001"), R.id.rb_fragment_user, R.id.user_avator);
        String token = UserInfoPrefs.getInstance().getString("token");
        UserInfoPrefs.getInstance().putString("token", "\"expired\"");
        info.findViewById(R.id.transfer_hospital).performClick();
        Activity hospitals = Screens.next(info);
        shown(hospitals, "重新加载");
        assertEquals(LoginActivity.class, Screens.next(hospitals).getClass());
        UserInfoPrefs.getInstance().putString("token", token);
        // With the good token back, reload shows both seeded referral hospitals.
        hospitals.findViewById(R.id.btn_reload).performClick();
        shown(hospitals, "中心医院");
        shown(hospitals, "社区卫生服务中心");

        // Location permission is granted before the add button is tapped. The first screen it
        // opens leads on to the map search, hence the two next calls.
        Screens.grant(Manifest.permission.ACCESS_FINE_LOCATION);
        hospitals.findViewById(R.id.up_transfer_two).performClick();
        Activity search = Screens.next(Screens.next(hospitals));
        // Submitting before any map search is refused with a toast.
        search.findViewById(R.id.text_submit).performClick();
        shown(null, "请选填写医院地址并在地图上搜索");
        ((TextView) search.findViewById(R.id.hospital_name)).setText("海淀区");
        // Searches the typed area. settled waits for the search dialog to close before the submit.
        search.findViewById(R.id.icon_search).performClick();
        settled();
        search.findViewById(R.id.text_submit).performClick();
        shown(null, "提交成功");
        // The stored hospital carries the name and coordinates from the search result, with type 2
        // and order 2.
        assertTrue(backend.server().data().getAsJsonArray("tranHospitals").toString()
                .contains("{\"hosName\":\"海淀区中医医院\",\"hosLon\":\"116.327\",\"hosLat\":\"39.962\",\"type\":2,\"order\":2"));
    }

    @Test
    public void aPatientIsReferredUpToAFilteredDoctorAndTheGroupChatOpens() throws Exception {
        // An extra type 2, order 2 referral hospital for doctor 1 gives the up-referral filter a
        // second hospital to choose.
        backend.server().data().getAsJsonArray("tranHospitals").add(JsonParser.parseString(
                "{\"doctorId\":1,\"type\":2,\"order\":2,\"hosName\":\"社区卫生服务中心\"}"));
        Activity up = refer(0);
        shown(up, "上转诊");
        // Unfiltered, the up list has two doctors, and choosing hospital 1 narrows it to one.
        assertEquals("李芳 陈刚", names(up));
        Shadows.shadowOf(popup(up, R.id.choose_hospital, R.id.list_hospital)).performItemClick(1);
        settled();
        assertEquals("陈刚", names(up));
        // The department popup holds a parent list and, after idling, a child list in the same
        // latest popup. The chosen department has no matching doctor, so the no-doctor toast
        // appears.
        Shadows.shadowOf(popup(up, R.id.choose_department, R.id.listview_parent)).performItemClick(2);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        ListView sons = (ListView) Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.listview_son);
        Shadows.shadowOf(sons).performItemClick(0);
        shown(null, "没有搜索到相关的医生！");
        // Going back to hospital 0 leaves the other single doctor.
        Shadows.shadowOf(popup(up, R.id.choose_hospital, R.id.list_hospital)).performItemClick(0);
        settled();
        assertEquals("李芳", names(up));

        referFirstDoctor(up);
        Activity group = Screens.next(up);
        // The group chat opens with chatType 2 and the group id as its userId extra. The group
        // name contains the patient's name.
        assertEquals(2, group.getIntent().getIntExtra("chatType", 0));
        assertEquals("患者王强的转诊群", EMClient.getInstance().groupManager().getGroup(group.getIntent().getStringExtra("userId")).getGroupName());
        // The record shows customer 101 referred by user 1 to doctor 2 with type 1 for an
        // up-referral and an empty description.
        assertTrue(transfers(), transfers().contains("{\"customerId\":101,\"userId\":1,\"toDoctorId\":2,\"type\":1,\"desc\":\"\""));
    }

    @Test
    public void aDownReferralListsTheLowerHospitalsDoctors() throws Exception {
        Activity down = refer(1);
        shown(down, "下转诊");
        // The down list shows the lower hospital's doctor. getChildAt works on the popup's list
        // because popup idled the looper, so its rows exist.
        assertEquals("陈刚", row(down, R.id.contact_name));
        ListView hospitals = popup(down, R.id.choose_hospital, R.id.list_hospital);
        assertEquals("社区卫生服务中心", ((TextView) hospitals.getChildAt(0).findViewById(R.id.text)).getText().toString());
        referFirstDoctor(down);
        Screens.next(down);
        // Type 2 marks the down-referral, with doctor 4 as the target.
        assertTrue(transfers(), transfers().contains("{\"customerId\":101,\"userId\":1,\"toDoctorId\":4,\"type\":2"));
    }

    @Test
    public void withoutReferralHospitalsTheDoctorIsAskedToFillThemIn() throws Exception {
        // Without referral hospitals, the up screen asks the doctor to fill them in, and the
        // hospital filter refuses to open its list.
        backend.server().data().remove("tranHospitals");
        Activity up = refer(0);
        shown(null, "请填写您的转诊医院");
        up.findViewById(R.id.choose_hospital).performClick();
        shown(null, "您还没有填写转诊医院");
    }

    @Test
    public void aReferralWithADescriptionGoesToTheTargetDoctor() throws Exception {
        Screens.login("13800000001");
        // Starts the description screen directly with the patient's chat account and target doctor
        // id 2. The name the test waits for is shown on that screen.
        Intent intent = new Intent().putExtra(ExtraKeys.hxAccountKey, "pat102").putExtra(ExtraKeys.transferDoctorIdKey, 2);
        Activity desc = Screens.start(TransferDescActivity.class, intent);
        shown(desc, "丽丽");
        ((TextView) desc.findViewById(R.id.transfer_edit)).setText("需儿科会诊");
        desc.findViewById(R.id.btn_transfer).performClick();
        // A successful send finishes the screen with RESULT_OK, and the typed description is
        // stored with the record.
        shown(null, "转诊请求发送成功");
        assertTrue(desc.isFinishing());
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(desc).getResultCode());
        assertTrue(transfers(), transfers().contains("{\"customerId\":102,\"userId\":1,\"toDoctorId\":2,\"type\":1,\"desc\":\"需儿科会诊\""));
    }

    @Test
    public void referralGroupsAreOpenOnlyToTheirMembers() throws Exception {
        Activity up = refer(0);
        referFirstDoctor(up);
        String upGroup = Screens.next(up).getIntent().getStringExtra("userId");
        // Groups made both by an up-referral and from the doctor profile's referral button must be
        // private.
        assertFalse(EMClient.getInstance().groupManager().getGroup(upGroup).isPublic());
        // Extras for a referral started from a doctor's profile: clickType transfer, plus the
        // patient's name and chat account.
        Intent intent = new Intent().putExtra(ExtraKeys.hxAccountKey, "doc2").putExtra(ExtraKeys.clickTypeKey, "transfer")
                .putExtra("patientname", "王强").putExtra("transferHxid", "pat101");
        Activity profile = Screens.start(DoctorProfileActivity.class, intent);
        shown(profile, "转诊");
        profile.findViewById(R.id.btn_addfriend).performClick();
        String group = Screens.next(profile).getIntent().getStringExtra("userId");
        assertFalse(EMClient.getInstance().groupManager().getGroup(group).isPublic());
    }

    @Test
    public void filtersFillAnEmptyFirstListAndEmptyAShownOne() throws Exception {
        // An empty first doctor list brings the fill-in toast. After the reply is restored,
        // choosing hospital 0 fills that empty list.
        backend.server().reply("getUpTranDoctors.do", "{\"result\":\"success\",\"detail\":[]}");
        Activity up = refer(0);
        shown(null, "请填写您的转诊医院");
        backend.server().reply("getUpTranDoctors.do", null);
        Shadows.shadowOf(popup(up, R.id.choose_hospital, R.id.list_hospital)).performItemClick(0);
        assertEquals("李芳", names(up));
        // A department with no doctors then empties the shown list: the no-doctor toast appears
        // and the list view has no children.
        Shadows.shadowOf(popup(up, R.id.choose_department, R.id.listview_parent)).performItemClick(0);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        ListView sons = (ListView) Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.listview_son);
        Shadows.shadowOf(sons).performItemClick(0);
        shown(null, "没有搜索到相关的医生！");
        final ListView doctors = (ListView) up.findViewById(R.id.swipe_target);
        Screens.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return doctors.getChildCount() == 0;
            }
        });
    }

    @Test
    public void aReferralWithoutThePatientOrWithAFailedReplyEndsWithAMessage() throws Exception {
        Screens.login("13800000001");
        Intent intent = new Intent().putExtra(ExtraKeys.hxAccountKey, "pat102").putExtra(ExtraKeys.transferDoctorIdKey, 2);
        // When the patient lookup fails, the send stops with a toast, and no record with
        // customerId 0 is created.
        backend.server().reply("findCustomerByHxAccount.do", "{\"result\":\"failure\",\"detail\":\"unknownError\"}");
        Screens.start(TransferDescActivity.class, intent).findViewById(R.id.btn_transfer).performClick();
        shown(null, "未获取到患者信息，请稍后再试");
        assertFalse(transfers(), transfers().contains("\"customerId\":0"));
        backend.server().reply("findCustomerByHxAccount.do", null);
        Activity desc = Screens.start(TransferDescActivity.class, intent);
        shown(desc, "丽丽");
        // A failure result and a body that is not JSON both end in the server-error toast. The
        // toast reset lets each wait see its own toast, and settled waits for the dialog to close
        // before the next try.
        for (String reply : new String[]{"{\"result\":\"failure\",\"detail\":\"noSuchDoctor\"}", "not json"}) {
            backend.server().reply("createTranRecord.do", reply);
            ShadowToast.reset();
            desc.findViewById(R.id.btn_transfer).performClick();
            shown(null, "服务器开小差去了，马上回来！");
            settled();
        }
    }

    @Test
    public void aHospitalIsFoundThroughTheMapSearchWithoutALocationFix() throws Exception {
        // The property is set only for this test and cleared in finally, so later tests in the
        // same JVM run without it.
        System.setProperty("amap.error", "12");
        try {
            Activity info = open(Screens.login("13800000001"), R.id.rb_fragment_user, R.id.user_avator);
            info.findViewById(R.id.transfer_hospital).performClick();
            Activity hospitals = Screens.next(info);
            shown(hospitals, "中心医院");
            Screens.grant(Manifest.permission.ACCESS_FINE_LOCATION);
            hospitals.findViewById(R.id.up_transfer_two).performClick();
            Activity search = Screens.next(Screens.next(hospitals));
            ((TextView) search.findViewById(R.id.hospital_name)).setText("海淀区");
            search.findViewById(R.id.icon_search).performClick();
            settled();
            search.findViewById(R.id.text_submit).performClick();
            shown(null, "提交成功");
        } finally {
            System.clearProperty("amap.error");
        }
    }
}
