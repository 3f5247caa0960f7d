/*
 * Drives the contacts tab and its screens end to end under Robolectric, against a local fake of
 * the app server and the IM server held by the Backend rule. The tests log in as 13800000001 or
 * 13800000002 through Screens, click views, and poll with Screens.waitFor until background
 * requests change the UI. The im helper calls the IM fake directly to stand in for the other
 * doctor: it sends invites, accepts them and polls for events. System properties reroute location,
 * the HTTPS proxy or the IM address for a single test, and each test clears them in a finally
 * block so later tests are not affected. Book supplies phone contacts through the contacts
 * authority.
 */
package com.qualezo.treatmentsystem.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ListView;
import android.widget.TextView;

import com.lzy.okhttputils.OkHttpUtils;
import com.qualezo.treatmentsystem.R;
import com.qualezo.treatmentsystem.activity.*;
import com.qualezo.treatmentsystem.chat.ChatManager;
import com.qualezo.treatmentsystem.config.ExtraKeys;
import com.qualezo.treatmentsystem.testing.Backend;
import com.qualezo.treatmentsystem.testing.Screens;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * No fixture state is shared between tests. Each test logs in through Screens and seeds the IM
 * fake itself.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactJobsTest {

    /**
     * Gives each test its own fake server. backend.server() exposes its IM handler, its stored
     * data and canned replies.
     */
    @Rule
    public Backend backend = new Backend();

    @Test
    public void theContactsTabListsImContactsByNameAndOpensTheirChat() throws Exception {
        // doc2 invites doc1 and doc1 accepts, so doc1 has doc2 as a contact before logging in. The
        // poll then drains doc1's pending events.
        im("invite", "user", "doc2", "to", "doc1", "reason", "");
        im("accept", "user", "doc1", "from", "doc2");
        im("poll", "user", "doc1");
        Activity home = contactsTab("13800000001");
        ListView list = (ListView) home.findViewById(R.id.contact_list);
        // In this list the first contact sits at position 1, and the item click below also uses
        // position 1. The name 李芳 arrives only after the contacts are fetched, so the test waits
        // for it.
        Screens.waitFor(row(list, 1, R.id.ease_contact_name, "李芳"));
        assertEquals("doc2", ChatManager.getInstance().getDatabaseManager().getContactDao().getAllContacts().get(0).getHxid());
        list.performItemClick(null, 1, 0);
        Activity chat = Screens.next(home);
        assertEquals(ChatActivity.class, chat.getClass());
        assertEquals("doc2", chat.getIntent().getStringExtra("userId"));
    }

    @Test
    public void headerRowsAndThePopupOpenTheirScreens() throws Exception {
        Activity home = contactsTab("13800000001");
        // The two arrays are parallel: clicking the header row at index i must start the screen at
        // the same index.
        int[] rows = {R.id.contact_newfriend, R.id.contact_group, R.id.contact_agreement, R.id.contact_transfer, R.id.contact_visit};
        Class<?>[] screens = {InviteInfoActivity.class, GroupListActivity.class, SignPatientActivity.class,
                TransferPatientActivity.class, ReturnPatientActivity.class};
        for (int i = 0; i < rows.length; i++) {
            home.findViewById(rows[i]).performClick();
            // getNextStartedActivity removes the intent it returns, so each pass of the loop sees
            // only the screen its own click started.
            assertEquals(screens[i].getName(), Shadows.shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        }
        home.findViewById(R.id.contact_add).performClick();
        // The add button opens a popup window. Its menu items are reached through the latest
        // popup's content view, not through the activity.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.contact_addgroupchat).performClick();
        assertEquals(StartGroupChatActivity.class, Screens.next(home).getClass());
    }

    @Test
    public void aDoctorIsFoundInTheListAndByASearchNearestFirst() throws Exception {
        // The registered-doctor list loads three doctors. Its add button on a row opens the verify
        // screen for that doctor's IM id.
        Activity list = Screens.next(addFriend(contactsTab("13800000001"), R.id.system_register_add));
        ListView rows = (ListView) list.findViewById(R.id.listview);
        Screens.waitFor(row(rows, 0, R.id.contact_name, "李芳"));
        assertEquals(3, rows.getAdapter().getCount());
        rows.getAdapter().getView(0, null, rows).findViewById(R.id.phone_friend_add).performClick();
        Activity verify = Screens.next(list);
        assertEquals("doc2", verify.getIntent().getStringExtra(ExtraKeys.addUsernameKey));

        // The search is run with these coordinates set, and the result order below is asserted
        // under them. The finally block clears them.
        System.setProperty("amap.lat", "39.92");
        System.setProperty("amap.lon", "116.46");
        try {
            list.findViewById(R.id.right_image).performClick();
            Activity search = Screens.next(list);
            TextView edit = (TextView) search.findViewById(R.id.edit_search);
            // Searching with an empty field only shows a toast and makes no request.
            edit.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH);
            assertEquals("请输入搜索词", ShadowToast.getTextOfLatestToast());
            // Runs the pending main-thread work from the empty search before the real one starts.
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            // A phone-number prefix matches more than one doctor. Row 0 must be 李芳 and row 1 陈刚,
            // whose profile opens with IM id doc4.
            edit.setText("13800000");
            edit.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH);
            final ListView found = (ListView) search.findViewById(R.id.swipe_target);
            Screens.waitFor(row(found, 1, R.id.contact_name, "陈刚"));
            assertEquals("李芳", text(found, 0, R.id.contact_name));
            found.performItemClick(null, 1, 0);
            Activity profile = Screens.next(search);
            assertEquals("doc4", profile.getIntent().getStringExtra(ExtraKeys.hxAccountKey));

            // When nothing matches, the result list's parent container is hidden. The test waits
            // for that instead of checking a row count.
            edit.setText("无此人");
            edit.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH);
            Screens.waitFor(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return !((View) found.getParent()).isShown();
                }
            });
        } finally {
            System.clearProperty("amap.lat");
            System.clearProperty("amap.lon");
        }
    }

    @Test
    public void phoneContactsWhoAreDoctorsCanBeAdded() throws Exception {
        // Registers Book under the contacts authority so the phone-contact screen reads these two
        // people. Without the READ_CONTACTS grant the screen would not read them.
        Robolectric.buildContentProvider(Book.class).create(ContactsContract.AUTHORITY);
        Screens.grant(Manifest.permission.READ_CONTACTS);
        Activity addFriend = addFriend(contactsTab("13800000001"), R.id.phone_contact_add);
        Screens.next(addFriend);
        Activity phone = Screens.next(addFriend);
        ListView rows = (ListView) phone.findViewById(R.id.listview);
        // Only the contact whose number contains separators belongs to a registered doctor. A
        // single row therefore shows that the other number was dropped and that the separators did
        // not stop the match.
        Screens.waitFor(row(rows, 0, R.id.system_name, "李芳"));
        assertEquals(1, rows.getAdapter().getCount());
        assertEquals("李医生", text(rows, 0, R.id.contact_name));
        rows.getAdapter().getView(0, null, rows).findViewById(R.id.phone_friend_add).performClick();
        assertEquals("doc2", Screens.next(phone).getIntent().getStringExtra(ExtraKeys.addUsernameKey));
    }

    @Test
    public void aFriendRequestIsAcceptedAndEachHasTheOtherAsAContact() throws Exception {
        Screens.login("13800000001");
        Intent intent = new Intent().putExtra(ExtraKeys.addUsernameKey, "doc2");
        final Activity verify = Screens.start(FriendVerifyActivity.class, intent);
        // The request text is filled in beforehand with the sender's self-introduction, and the
        // same text later appears as the reason on the receiver's side.
        assertEquals("我是第一人民医院心内科的张明", ((TextView) verify.findViewById(R.id.verify_text)).getText().toString());
        verify.findViewById(R.id.text_submit).performClick();
        // The verify screen finishes only once the request has been sent, so the logout that
        // follows cannot cut it off.
        Screens.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return verify.isFinishing();
            }
        });
        Activity setting = Screens.start(SettingActivity.class, new Intent());
        // Logging out and back in as 13800000002 switches the app to the receiving doctor and that
        // doctor's own chat database.
        setting.findViewById(R.id.login_out).performClick();
        Screens.next(setting);

        Activity home = contactsTab("13800000002");
        // The red dot appears only after the pending invitation has arrived, so the count and the
        // tab marker are checked after waiting for it.
        Screens.waitFor(shown(home.findViewById(R.id.contact_new_reddot)));
        assertTrue(home.findViewById(R.id.contact_new_number).isShown());
        assertEquals("1", ((TextView) home.findViewById(R.id.contact_new_number)).getText().toString());
        assertTrue(home.findViewById(R.id.iv_contact_red).isShown());
        home.findViewById(R.id.contact_newfriend).performClick();
        Activity invites = Screens.next(home);
        ListView rows = (ListView) invites.findViewById(R.id.lv_invite);
        Screens.waitFor(row(rows, 0, R.id.invite_reason, "我是第一人民医院心内科的张明"));
        rows.getAdapter().getView(0, null, rows).findViewById(R.id.invite_accept).performClick();
        Screens.waitFor(row(rows, 0, R.id.invite_status, "已添加"));
        assertEquals("接受了邀请", ShadowToast.getTextOfLatestToast());
        // Accepting adds the sender to the receiver's contact list. The IM fake then lists doc2 as
        // doc1's contact, and the app server stores the friendship as doctor 1 with doc2.
        Screens.waitFor(row((ListView) home.findViewById(R.id.contact_list), 1, R.id.ease_contact_name, "张明"));
        assertEquals("[doc2]", im("contacts", "user", "doc1").get("detail").toString());
        assertTrue(backend.server().data().get("friends").toString().contains("{\"doctorId\":1,\"hxAccount\":\"doc2\"}"));
    }

    @Test
    public void aRefusedRequestLeavesTheListAndTellsTheSender() throws Exception {
        Activity home = contactsTab("13800000001");
        im("invite", "user", "doc4", "to", "doc1", "reason", "我是陈刚");
        Screens.waitFor(shown(home.findViewById(R.id.contact_new_reddot)));
        home.findViewById(R.id.contact_newfriend).performClick();
        // Opening the new-friend row clears the red marker on the tab at once, before the
        // invitation list is shown.
        assertTrue(!home.findViewById(R.id.iv_contact_red).isShown());
        Activity invites = Screens.next(home);
        ListView rows = (ListView) invites.findViewById(R.id.lv_invite);
        rows.getAdapter().getView(0, null, rows).findViewById(R.id.invite_refuse).performClick();
        Screens.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "拒绝成功了".equals(ShadowToast.getTextOfLatestToast());
            }
        });
        // After the only invitation is refused, its list is no longer shown.
        assertTrue(!rows.isShown());
        // The sender learns of the refusal through its next IM poll, as an event of type refused
        // from doc1.
        assertTrue(im("poll", "user", "doc4").get("detail").toString().contains("type=refused, from=doc1"));
    }

    /**
     * pairs alternate key and value, so an odd number of arguments throws on the missing value.
     * The call reaches the IM fake in this thread and skips the app's network code.
     */
    private Map<String, Object> im(String op, String... pairs) {
        Map<String, String> params = new HashMap<String, String>();
        for (int i = 0; i < pairs.length; i += 2) {
            params.put(pairs[i], pairs[i + 1]);
        }
        return backend.server().im().handle(op, params);
    }

    /**
     * Idling the main looper lets the contacts fragment finish switching in before callers look up
     * its views.
     */
    private static Activity contactsTab(String phone) throws Exception {
        Activity home = Screens.login(phone);
        home.findViewById(R.id.rb_fragment_contact).performClick();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        return home;
    }

    /**
     * row is the id of the entry clicked on the add-friend screen. The caller reads the screens it
     * started with Screens.next.
     */
    private static Activity addFriend(Activity home, int row) throws Exception {
        home.findViewById(R.id.contact_add).performClick();
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.contact_addfriend).performClick();
        Activity addFriend = Screens.next(home);
        addFriend.findViewById(row).performClick();
        return addFriend;
    }

    /**
     * Builds a fresh row view from the adapter with no recycled view, so it reads the adapter's
     * current data, not whatever is on screen.
     */
    private static String text(ListView list, int position, int id) {
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
    }

    /**
     * Checks for a null adapter and the item count before reading the row, so polling while the
     * data loads returns false instead of throwing.
     */
    private static Callable<Boolean> row(final ListView list, final int position, final int id, final String text) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getAdapter() != null && list.getAdapter().getCount() > position && text.equals(text(list, position, id));
            }
        };
    }

    private static Callable<Boolean> shown(final View view) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return view.isShown();
            }
        };
    }

    /** The device's contacts: a doctor's number written with separators, and someone who is not a doctor. */
    public static class Book extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        /**
         * The contacts URI returns two people with ids 1 and 2. Every other URI is treated as a
         * phone lookup, and only the selection's ending decides the number. A selection ending in
         * =1 gets the doctor's number, written with dashes and spaces.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            if (uri.equals(ContactsContract.Contacts.CONTENT_URI)) {
                MatrixCursor people = new MatrixCursor(new String[]{ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME});
                people.addRow(new Object[]{1, "小李"});
                people.addRow(new Object[]{2, "王五"});
                return people;
            }
            MatrixCursor phones = new MatrixCursor(new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER});
            phones.addRow(new Object[]{selection.endsWith("=1") ? "138-0000 0002" : "139 1234 5678"});
            return phones;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void aFailedSearchIsRetriedFromItsErrorViewAndAnUnreadableReplyEndsTheSearch() throws Exception {
        Screens.login("13800000001");
        Activity search = Screens.start(SearchFriendActivity.class, new Intent());
        TextView edit = (TextView) search.findViewById(R.id.edit_search);
        edit.setText("13800000");
        // The default proxy selector reads these properties. Sending HTTPS through port 1 on
        // localhost makes the search request fail.
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", "1");
        // Drops pooled connections so the next request opens a new one and goes through the
        // failing proxy.
        OkHttpUtils.getInstance().getOkHttpClient().connectionPool().evictAll();
        try {
            edit.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
            Screens.waitFor(shown(search.findViewById(R.id.btn_reload)));
        } finally {
            System.clearProperty("https.proxyHost");
            System.clearProperty("https.proxyPort");
        }
        // The proxy properties are already cleared, so pressing reload runs the search again and
        // it succeeds.
        search.findViewById(R.id.btn_reload).performClick();
        Screens.waitFor(shown(search.findViewById(R.id.swipe_target)));

        // The fake answers the search endpoint with text that is not JSON. The app must show its
        // generic error toast and close its progress dialog.
        backend.server().reply("searchDoctors.do", "服务器维护中");
        edit.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        Screens.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "服务器开小差去了，马上回来！".equals(ShadowToast.getTextOfLatestToast());
            }
        });
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void whenTheImServerFailsTheContactsTabShowsTheStoredContacts() throws Exception {
        im("invite", "user", "doc2", "to", "doc1", "reason", "");
        im("accept", "user", "doc1", "from", "doc2");
        Activity home = Screens.login("13800000001");
        Screens.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Waits until the contact has been stored locally, because the fallback below can
                // only show stored contacts.
                return ChatManager.getInstance().getDatabaseManager().getContactDao().getAllContacts().size() == 1;
            }
        });
        // Port 0 picks a free port. The socket is never accepted from, so requests to it connect
        // but get no reply until the socket closes after a second and they fail.
        ServerSocket failing = new ServerSocket(0);
        System.setProperty("im.server", "http://127.0.0.1:" + failing.getLocalPort() + "/im/");
        try {
            home.findViewById(R.id.rb_fragment_contact).performClick();
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
            failing.close();
            final ListView list = (ListView) home.findViewById(R.id.contact_list);
            Screens.waitFor(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return Screens.findText(list, "李芳") != null;
                }
            });
        } finally {
            System.clearProperty("im.server");
        }
    }
}
