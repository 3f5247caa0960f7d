/*
 * Tests chat features against the Backend rule's IM server. receive injects text messages to doc1
 * as if another user had sent them, optionally with key and value attributes that mark special
 * rows. The tests then log in and wait for text to appear in lists. They check the conversation
 * list and unread counts, sending between two doctors, the menu buttons that send into the chat,
 * attribute-driven rows and the referral dialog. The waits poll because messages arrive
 * asynchronously.
 */
package com.qualezo.treatmentsystem.activity;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.hyphenate.EMCallBack;
import com.hyphenate.chat.EMClient;
import com.qualezo.treatmentsystem.R;
import com.qualezo.treatmentsystem.testing.Backend;
import com.qualezo.treatmentsystem.testing.Screens;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ChatJobsTest {

    @Rule
    public Backend backend = new Backend();

    /**
     * Count of injected messages, used to give each one a unique id and a later time.
     */
    private int sent;

    /** The other side sends doc1 a text through the IM server. */
    private void receive(String from, String text, String... attributes) {
        JsonObject msg = new JsonObject();
        // Pre-increment, so ids start at m1.
        msg.addProperty("msgId", "m" + (++sent));
        msg.addProperty("from", from);
        msg.addProperty("to", "doc1");
        msg.addProperty("chatType", "Chat");
        msg.addProperty("type", "TXT");
        // Times are spaced one second apart within the last minute. With sent at 1 the time is now
        // minus 59000 ms, and with sent at 2 it is now minus 58000 ms, so a later call is always
        // newer.
        msg.addProperty("msgTime", System.currentTimeMillis() - 60000 + sent * 1000);
        JsonObject body = new JsonObject();
        body.addProperty("message", text);
        msg.add("body", body);
        JsonObject attrs = new JsonObject();
        // attributes are read as key and value pairs; an odd count reads past the end and throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < attributes.length; i += 2) {
            attrs.addProperty(attributes[i], attributes[i + 1]);
        }
        msg.add("attributes", attrs);
        Map<String, String> params = new HashMap<String, String>();
        params.put("user", from);
        params.put("msg", msg.toString());
        // Handed straight to the IM server's send action in the sender's name; the app learns of
        // it only through the server.
        backend.server().im().handle("send", params);
    }

    private static void waitShown(final View root, final String text) throws Exception {
        Screens.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Searches the view tree under root for the text, returning null until that text
                // is present.
                return Screens.findText(root, text) != null;
            }
        });
    }

    private static ChatActivity chatWith(String user) throws Exception {
        // Always logs in the first doctor, so the chat is seen as doc1, then opens it with the
        // given userId.
        Screens.login("13800000001");
        return Screens.start(ChatActivity.class, new Intent().putExtra("userId", user));
    }

    @Test
    public void theMessagesTabListsConversationsNewestFirstWithUnreadCountsAndOpensThem() throws Exception {
        // Messages are injected before login, so the app finds them when it first loads
        // conversations.
        receive("pat101", "我头晕");
        receive("doc2", "明天开会");
        receive("doc2", "记得带资料");
        final HomeActivity home = (HomeActivity) Screens.login("13800000001");
        ListView list = (ListView) home.findViewById(R.id.message_list);
        waitShown(list, "王强");
        waitShown(list, "李芳");
        // The total unread badge must read 3: one from the patient plus two from the other doctor.
        waitShown(home.messageNewNumber, "3");
        assertEquals(View.VISIBLE, home.messageRedDot.getVisibility());
        // Row 1 holds the doctor conversation, newest because its messages came last, showing its
        // last text and 2 unread. Row 2 holds the patient's conversation with 1 unread.
        assertNotNull(Screens.findText(list.getChildAt(1), "记得带资料"));
        assertNotNull(Screens.findText(list.getChildAt(1), "2"));
        assertNotNull(Screens.findText(list.getChildAt(2), "我头晕"));
        assertNotNull(Screens.findText(list.getChildAt(2), "1"));

        Screens.tapRow(list, "李芳");
        Activity chat = Screens.next(home);
        assertEquals("doc2", chat.getIntent().getStringExtra("userId"));
        waitShown(chat.findViewById(R.id.ease_message_list), "明天开会");

        // The list also holds a system-messages row, which opens its own screen.
        Screens.findText(list, "系统消息").performClick();
        Activity system = Screens.next(home);
        waitShown(system.getWindow().getDecorView(), "认证审核通过");
    }

    @Test
    public void aTextSentInTheChatShowsThereAndTheOtherDoctorSeesItAfterLoggingIn() throws Exception {
        receive("doc2", "在吗");
        HomeActivity home = (HomeActivity) Screens.login("13800000001");
        Screens.tapRow((ListView) home.findViewById(R.id.message_list), "李芳");
        Activity chat = Screens.next(home);
        ((EditText) chat.findViewById(R.id.ease_input)).setText("在，请讲");
        chat.findViewById(R.id.ease_send).performClick();
        waitShown(chat.findViewById(R.id.ease_message_list), "在，请讲");

        // The IM client is logged out directly, and the test waits until it reports no earlier
        // login so that the next login cleanly switches to the second doctor.
        EMClient.getInstance().logout(false, new EMCallBack() {
            public void onSuccess() {
            }

            public void onError(int code, String error) {
            }

            public void onProgress(int progress, String status) {
            }
        });
        Screens.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !EMClient.getInstance().isLoggedInBefore();
            }
        });
        HomeActivity other = (HomeActivity) Screens.login("13800000002");
        ListView list = (ListView) other.findViewById(R.id.message_list);
        // The second doctor sees the reply as the conversation's last text, and then again inside
        // the chat.
        waitShown(list, "在，请讲");
        Screens.tapRow(list, "张明");
        waitShown(Screens.next(other).findViewById(R.id.ease_message_list), "在，请讲");
    }

    @Test
    public void anAppraisalInviteAndAPickedQuickAnswerAreSentIntoTheChatAndGoingBackSendsNothing() throws Exception {
        ChatActivity chat = chatWith("pat101");
        ListView messages = (ListView) chat.findViewById(R.id.ease_message_list);
        // The appraise button sends an invite message into the chat at once.
        chat.findViewById(R.id.ease_menu_appraise).performClick();
        waitShown(messages, "邀请评价");
        chat.findViewById(R.id.ease_menu_quick_answer).performClick();
        Activity quick = Screens.next(chat);
        Screens.tapRow((ListView) quick.findViewById(R.id.swipe_target), "有时间来门诊确认下比较好");
        assertTrue(quick.isFinishing());
        // Picking a row finished the quick-answer screen; receiveResult then hands its result code
        // and intent back to the chat, as an onActivityResult call would.
        shadowOf(chat).receiveResult(quick.getIntent(), shadowOf(quick).getResultCode(), shadowOf(quick).getResultIntent());
        waitShown(messages, "有时间来门诊确认下比较好");

        chat.findViewById(R.id.ease_menu_quick_answer).performClick();
        Activity again = Screens.next(chat);
        // Going back still hands a result to the chat, but the list stays at two messages, so
        // nothing more was sent.
        again.findViewById(R.id.finish_back).performClick();
        shadowOf(chat).receiveResult(again.getIntent(), shadowOf(again).getResultCode(), shadowOf(again).getResultIntent());
        assertEquals(2, messages.getAdapter().getCount());
    }

    @Test
    public void caseFileAppraisalAndThanksRowsDrawFromTheAttributesAndOpenTheirScreens() throws Exception {
        // MsgType picks the row kind and MsgContent supplies its value: a case file id, or for
        // thanks the amount shown with its unit.
        receive("pat101", "[病历]", "MsgType", "caseFile", "MsgContent", "1");
        receive("pat101", "[评价]", "MsgType", "invite");
        receive("pat101", "谢谢医生", "MsgType", "thankDoctor", "MsgContent", "5");
        ChatActivity chat = chatWith("pat101");
        ListView messages = (ListView) chat.findViewById(R.id.ease_message_list);
        waitShown(messages, "5医票");
        assertNotNull(Screens.findText(messages, "感谢医生"));

        // tapRow returns the row it tapped; clicking that row's bubble starts the screen for its
        // kind.
        Screens.tapRow(messages, "病历档案").findViewById(R.id.bubble).performClick();
        Intent opened = shadowOf(chat).getNextStartedActivity();
        assertEquals(CaseFileDetailActivity.class.getName(), opened.getComponent().getClassName());
        // The case file id passes on as the string taken from MsgContent.
        assertEquals("1", opened.getStringExtra("casefileid"));
        Screens.tapRow(messages, "邀请评价").findViewById(R.id.bubble).performClick();
        assertEquals(PatientJudgeActivity.class.getName(), shadowOf(chat).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theReferralButtonsHandThePatientAndTheDirectionToUpTransfer() throws Exception {
        ChatActivity chat = chatWith("pat101");
        final View transfer = chat.findViewById(R.id.ease_title_transfer);
        waitShown(chat.findViewById(R.id.ease_title_bar), "王强");
        // The test waits for the patient's name in the title and for the transfer button to show
        // before clicking it.
        Screens.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return transfer.isShown();
            }
        });
        // Dialog item 0 must give transfertype UP and item 1 DOWN; both intents carry the
        // patient's IM account and name.
        String[] types = {"UP", "DOWN"};
        for (int item = 0; item < 2; item++) {
            transfer.performClick();
            // The latest dialog is the one this click just opened.
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
            Intent intent = shadowOf(chat).getNextStartedActivity();
            assertEquals(UpTransferActivity.class.getName(), intent.getComponent().getClassName());
            assertEquals("pat101", intent.getStringExtra("hxaccount"));
            assertEquals("王强", intent.getStringExtra("patientname"));
            assertEquals(types[item], intent.getStringExtra("transfertype"));
        }
    }
}
