/*
 * Robolectric tests for group chats of a logged-in doctor. The fake server's IM side is called
 * directly through im() to act as other users, to create groups and friendships, and to read back
 * the server's group state. The tests cover starting a group chat from picked patients, and the
 * group list, details, adding and removing members, renaming, leaving and dismissing. They also
 * cover the new-group form, invitations reaching the contacts tab, and picker selections surviving
 * row recycling. UI steps poll with Screens.waitFor or waitForText, which also accepts the
 * matching text as the latest toast. Pick results are handed back by hand through Robolectric
 * shadows.
 */
package com.qualezo.treatmentsystem.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonParser;
import com.qualezo.treatmentsystem.R;
import com.qualezo.treatmentsystem.chat.ChatManager;
import com.qualezo.treatmentsystem.testing.Backend;
import com.qualezo.treatmentsystem.testing.Screens;
import com.qualezo.treatmentsystem.util.UserInfoPrefs;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GroupJobsTest {

    @Rule
    public Backend backend = new Backend();

    /** One IM call as another user; returns its detail. */
    @SuppressWarnings("unchecked")
    private Map<String, Object> im(String op, String... params) {
        // Params are read in key/value pairs, so im("group", "id", "g1") becomes {id=g1}; an odd
        // number of params throws on the last key.
        Map<String, String> map = new HashMap<String, String>();
        for (int i = 0; i < params.length; i += 2) {
            map.put(params[i], params[i + 1]);
        }
        return backend.server().im().handle(op, map);
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> group(String id) {
        // The detail of a group lookup is read as a map whose members list and groupName the tests
        // assert on.
        return (Map<String, Object>) im("group", "id", id).get("detail");
    }

    private String createGroup(String owner, String member) {
        // Creates a public open-join group named "随访群" as owner with a single member and returns
        // the groupId from the reply's detail.
        return (String) ((Map<?, ?>) im("createGroup", "user", owner, "name", "随访群", "desc", "", "members", "[\"" + member + "\"]",
                "reason", "", "style", "EMGroupStylePublicOpenJoin", "maxUsers", "200").get("detail")).get("groupId");
    }

    /** doc1 and doc2 are friends on the IM server; doc1 logs in and the contact lands in doc1's contacts. */
    private void loginAsDoc1WithContactDoc2() throws Exception {
        // Inviting and accepting on the server makes the two accounts friends before login, so the
        // contact list is synced at login.
        im("invite", "user", "doc2", "to", "doc1", "reason", "");
        im("accept", "user", "doc1", "from", "doc2");
        Screens.login("13800000001");
        Screens.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Exactly one contact in the local database shows that the sync has finished.
                return ChatManager.getInstance().getDatabaseManager().getContactDao().getAllContacts().size() == 1;
            }
        });
    }

    private static void waitForText(final View root, final String text) throws Exception {
        Screens.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Result messages appear as toasts while labels appear in views, so either form of
                // the text ends the wait.
                return Screens.findText(root, text) != null || text.equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }

    private static HomeActivity contactsTab() throws Exception {
        HomeActivity home = (HomeActivity) Screens.login("13800000001");
        home.findViewById(R.id.rb_fragment_contact).performClick();
        // Idling runs the tab switch so the contacts fragment is in place before the caller uses
        // it.
        shadowOf(Looper.getMainLooper()).idle();
        return home;
    }

    @Test
    public void aGroupChatIsStartedWithPickedRelatedPatientsAndItsTextsReachThem() throws Exception {
        HomeActivity home = contactsTab();
        home.findViewById(R.id.contact_add).performClick();
        // The add button opens a popup window; its content view is taken from Robolectric's latest
        // popup to click the group-chat entry.
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.contact_addgroupchat).performClick();
        Activity start = Screens.next(home);
        AbsListView list = (AbsListView) start.findViewById(R.id.listview);
        Screens.tapRow(list, "赵丽");
        Screens.tapRow(list, "孙伟");
        TextView submit = (TextView) start.findViewById(R.id.text_submit);
        // The submit label carries the number of picked patients, two here.
        assertEquals("发起(2)", submit.getText().toString());
        submit.performClick();
        Activity chat = Screens.next(start);
        String id = chat.getIntent().getStringExtra("userId");
        // Chat type 2 is the group chat type, the same value used to start a group chat directly
        // below.
        assertEquals(2, chat.getIntent().getIntExtra("chatType", 0));
        // The server lists the creator first, followed by the accounts of the two picked patients.
        assertEquals(Arrays.asList("doc1", "pat102", "pat103"), group(id).get("members"));
        waitForText(chat.findViewById(R.id.ease_title_bar), "群聊(2)");

        ((EditText) chat.findViewById(R.id.ease_input)).setText("大家好");
        chat.findViewById(R.id.ease_send).performClick();
        Screens.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The test polls another member's history on the IM server until the sent text has
                // reached them.
                return im("history", "user", "pat103").get("detail").toString().contains("大家好");
            }
        });
    }

    @Test
    public void theGroupListOpensTheChatWhoseTitleOpensDetailsWhereLeavingClosesTheChat() throws Exception {
        // The group is owned by doc2 with doc1 only a member, so doc1 sees the details screen as a
        // non-owner.
        String id = createGroup("doc2", "doc1");
        HomeActivity home = contactsTab();
        home.findViewById(R.id.contact_group).performClick();
        Activity groups = Screens.next(home);
        Screens.tapRow((AbsListView) groups.findViewById(R.id.swipe_target), "随访群");
        final Activity chat = Screens.next(groups);
        waitForText(chat.findViewById(R.id.ease_title_bar), "随访群");
        chat.findViewById(R.id.ease_title_detail).performClick();
        Activity detail = Screens.next(chat);
        waitForText(detail.findViewById(R.id.gv_groupdetail), "李芳");
        // The rename field is hidden for a member who is not the owner.
        assertEquals(View.GONE, detail.findViewById(R.id.edit_groupName).getVisibility());

        // For a non-owner this button leaves the group; leaving also finishes the open chat, and
        // only the owner stays on the server.
        detail.findViewById(R.id.group_dismiss).performClick();
        waitForText(detail.findViewById(R.id.gv_groupdetail), "退群成功");
        Screens.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return chat.isFinishing();
            }
        });
        assertEquals(Arrays.asList("doc2"), group(id).get("members"));
    }

    @Test
    public void theOwnerAddsAPickedContactAndRemovesAMemberInDeleteMode() throws Exception {
        String id = createGroup("doc1", "pat101");
        loginAsDoc1WithContactDoc2();
        Activity detail = Screens.start(GroupDetailActivity.class, new Intent().putExtra("group_id", id));
        // The grid holds an add tile, found by its text like the member tiles.
        Screens.tapRow((AbsListView) detail.findViewById(R.id.gv_groupdetail), "添加");
        Activity pick = Screens.next(detail);
        Screens.tapRow((AbsListView) pick.findViewById(R.id.lv_pick), "李芳");
        TextView submit = (TextView) pick.findViewById(R.id.text_submit);
        assertEquals("确定(1)", submit.getText().toString());
        submit.performClick();
        // The pick screen's result is handed to the details screen by hand, as Robolectric does
        // not deliver it.
        shadowOf(detail).receiveResult(pick.getIntent(), shadowOf(pick).getResultCode(), shadowOf(pick).getResultIntent());
        waitForText(detail.getWindow().getDecorView(), "发送邀请成功");
        // The invited contact is appended after the existing members.
        assertEquals(Arrays.asList("doc1", "pat101", "doc2"), group(id).get("members"));

        // Details are started anew so the grid is built from the updated member list.
        detail = Screens.start(GroupDetailActivity.class, new Intent().putExtra("group_id", id));
        final AbsListView grid = (AbsListView) detail.findViewById(R.id.gv_groupdetail);
        Screens.tapRow(grid, "删除");
        Screens.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The delete tile switches the grid into delete mode; the wait needs the second
                // tile's delete marker to be shown and the member's name to be present before
                // tapping it.
                return grid.getChildAt(1).findViewById(R.id.member_delete).isShown() && Screens.findText(grid, "王强") != null;
            }
        });
        Screens.tapRow(grid, "王强");
        waitForText(grid, "删除成功");
        // Tapping a member in delete mode removes it, leaving the owner and the contact invited
        // above.
        assertEquals(Arrays.asList("doc1", "doc2"), group(id).get("members"));
    }

    @Test
    public void theOwnerRenamesTheGroupButNotToNothingAndDismissingItClosesItsChat() throws Exception {
        String id = createGroup("doc1", "pat101");
        Screens.login("13800000001");
        final Activity chat = Screens.start(ChatActivity.class, new Intent().putExtra("userId", id).putExtra("chatType", 2));
        chat.findViewById(R.id.ease_title_detail).performClick();
        Activity detail = Screens.next(chat);
        detail.findViewById(R.id.edit_groupName).performClick();
        Activity rename = Screens.next(detail);
        EditText name = (EditText) rename.findViewById(R.id.edit_groupName);
        assertEquals("随访群", name.getText().toString());
        // An empty name is refused with a toast and nothing is sent.
        name.setText("");
        rename.findViewById(R.id.text_submit).performClick();
        assertEquals("群名称不能为空", ShadowToast.getTextOfLatestToast());
        // The name is entered with spaces around it; the server is expected to store it without
        // them.
        name.setText(" 高血压随访群 ");
        rename.findViewById(R.id.text_submit).performClick();
        // Any view will do as the root here, because the success text is matched as a toast.
        waitForText(name, "修改成功");
        assertTrue(rename.isFinishing());
        assertEquals("高血压随访群", group(id).get("groupName"));

        // For the owner the same button dismisses the whole group, so afterwards a lookup finds no
        // group at all.
        detail.findViewById(R.id.group_dismiss).performClick();
        waitForText(name, "解散群成功");
        Screens.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return chat.isFinishing();
            }
        });
        assertEquals("group_not_found", im("group", "id", id).get("result"));
    }

    @Test
    public void aNewGroupIsCreatedFromTheFormWithThePickedContacts() throws Exception {
        loginAsDoc1WithContactDoc2();
        Activity form = Screens.start(NewGroupActivity.class, new Intent());
        ((EditText) form.findViewById(R.id.et_newgroup_name)).setText("家庭医生群");
        ((CheckBox) form.findViewById(R.id.cb_newgroup_public)).setChecked(true);
        form.findViewById(R.id.bt_newgroup_create).performClick();
        Activity pick = Screens.next(form);
        Screens.tapRow((AbsListView) pick.findViewById(R.id.lv_pick), "李芳");
        pick.findViewById(R.id.text_submit).performClick();
        shadowOf(form).receiveResult(pick.getIntent(), shadowOf(pick).getResultCode(), shadowOf(pick).getResultIntent());
        waitForText(form.getWindow().getDecorView(), "创建群成功");
        String groups = im("groups", "user", "doc2").get("detail").toString();
        // The groups are compared as the text form of the server's maps, so each field is checked
        // as a key=value substring.
        assertTrue(groups, groups.contains("groupName=家庭医生群") && groups.contains("style=EMGroupStylePublicJoinNeedApproval")
                && groups.contains("members=[doc1, doc2]"));
    }

    @Test
    public void aGroupInvitationReachesTheContactsTabAndItsRowOpensTheInvitersProfile() throws Exception {
        final HomeActivity home = contactsTab();
        // The red dot stays hidden until an invitation arrives.
        assertEquals(View.GONE, home.findViewById(R.id.iv_contact_red).getVisibility());
        // Creating a group on the server with doc1 as member sends doc1 an invitation, which must
        // light the red dot while the tab is open.
        String id = createGroup("doc2", "doc1");
        Screens.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return home.findViewById(R.id.iv_contact_red).isShown();
            }
        });
        home.findViewById(R.id.contact_newfriend).performClick();
        Activity invites = Screens.next(home);
        // The invitation row shows the group id, and tapping it opens the inviter's profile.
        Screens.tapRow((AbsListView) invites.findViewById(R.id.lv_invite), id);
        Activity profile = Screens.next(invites);
        assertEquals(DoctorProfileActivity.class, profile.getClass());
        waitForText(profile.getWindow().getDecorView(), "李芳");
    }

    @Test
    public void withNoGroupsTheListIsEmptyAndAnExpiredLoginLeavesTheGroupChatPicker() throws Exception {
        Screens.login("13800000001");
        final GroupListActivity groups = Screens.start(GroupListActivity.class, new Intent());
        Screens.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The new account has no groups, so the list ends on its empty view.
                return groups.emptyView.isShown();
            }
        });

        UserInfoPrefs.getInstance().putString("token", "\"expired\"");
        Activity start = Screens.start(StartGroupChatActivity.class, new Intent());
        assertEquals(LoginActivity.class, Screens.next(start).getClass());
        assertEquals("账号过期，请重新登录", ShadowToast.getTextOfLatestToast());
    }

    /** Scrolls the list far down and back up, so that its first rows are drawn anew. */
    private static void scrollAwayAndBack(AbsListView list) {
        // Moves 3000 pixels down and then back up in five steps of 600, idling after each step so
        // rows are recycled and bound again.
        for (int dy : new int[]{3000, -3000}) {
            for (int i = 0; i < 5; i++) {
                list.scrollListBy(dy / 5);
                shadowOf(Looper.getMainLooper()).idle();
            }
        }
    }

    @Test
    public void aPickedContactScrolledAwayAndBackIsUnpickedByTheNextTap() throws Exception {
        // Twenty IM accounts u0 to u19 with patient records 200 to 219 are made friends of doc1,
        // giving enough rows for scrolling to recycle the first one.
        for (int i = 0; i < 20; i++) {
            backend.server().im().createAccount("u" + i, "x");
            backend.server().data().getAsJsonArray("patients").add(JsonParser.parseString("{\"id\":" + (200 + i)
                    + ",\"hxAccount\":\"u" + i + "\",\"realname\":\"病人" + i + "\"}"));
            im("invite", "user", "u" + i, "to", "doc1", "reason", "");
            im("accept", "user", "doc1", "from", "u" + i);
        }
        Screens.login("13800000001");
        Screens.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // All twenty contacts must be in the local database before the picker is opened,
                // or the list would be short.
                return ChatManager.getInstance().getDatabaseManager().getContactDao().getAllContacts().size() == 20;
            }
        });
        Activity form = Screens.start(NewGroupActivity.class, new Intent());
        ((EditText) form.findViewById(R.id.et_newgroup_name)).setText("家庭医生群");
        form.findViewById(R.id.bt_newgroup_create).performClick();
        Activity pick = Screens.next(form);
        AbsListView list = (AbsListView) pick.findViewById(R.id.lv_pick);
        Screens.tapRow(list, "病人0");
        scrollAwayAndBack(list);
        Screens.tapRow(list, "病人0");
        // A label without a count shows that the second tap unpicked the contact, so the pick
        // survived the row being rebound while scrolled away.
        assertEquals("确定", ((TextView) pick.findViewById(R.id.text_submit)).getText().toString());
    }

    @Test
    public void theGroupChatPickerShowsAFailureAndAPatientScrolledAwayAndBackIsUnpickedByTheNextTap() throws Exception {
        // The first load of related patients fails, so the picker must show its error view.
        backend.server().reply("getRelatePatients.do", "{\"result\":\"failure\",\"detail\":\"noPermission\"}");
        Screens.login("13800000001");
        final StartGroupChatActivity start = Screens.start(StartGroupChatActivity.class, new Intent());
        Screens.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return start.errorView.isShown();
            }
        });
        StringBuilder patients = new StringBuilder();
        for (int i = 0; i < 20; i++) {
            // Builds twenty signed patients p0 to p19; a comma goes before every entry except the
            // first.
            patients.append(i == 0 ? "" : ",").append("{\"hxAccount\":\"p").append(i).append("\",\"name\":\"患者").append(i).append("\"}");
        }
        // The success reply is set before reloading, so the reload fills the list with the twenty
        // patients and empty other groups.
        backend.server().reply("getRelatePatients.do", "{\"result\":\"success\",\"detail\":{\"signPatient\":[" + patients
                + "],\"tranPatient\":[],\"reExamPatient\":[],\"friends\":[]}}");
        start.findViewById(R.id.btn_reload).performClick();
        AbsListView list = (AbsListView) start.findViewById(R.id.listview);
        Screens.tapRow(list, "患者0");
        scrollAwayAndBack(list);
        Screens.tapRow(list, "患者0");
        // The label without a count shows the patient was unpicked after being recycled and tapped
        // again.
        assertEquals("发起", ((TextView) start.findViewById(R.id.text_submit)).getText().toString());
    }
}
