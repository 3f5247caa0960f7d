/*
 * Robolectric tests that drive a logged-in doctor through the clinical screens against the fake
 * server held by the Backend rule. They cover appraisal tabs with their counts, level icons and
 * paging, and case files and health records opened from chat. They also cover the expired-login,
 * unknown-id and server-failure paths. Each test seeds the server's data or overrides one
 * endpoint's reply, then logs in or starts an activity, clicks views, and polls with
 * Screens.waitFor until asynchronous loads reach the UI. The private helpers find the visible
 * ViewPager page, search view trees by type or exact text, and build the Callable conditions that
 * waitFor polls.
 */
package com.qualezo.treatmentsystem.activity;

import android.app.Activity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.qualezo.treatmentsystem.R;
import com.qualezo.treatmentsystem.refresh.SwipeLayout;
import com.qualezo.treatmentsystem.testing.Backend;
import com.qualezo.treatmentsystem.testing.Screens;
import com.qualezo.treatmentsystem.util.UserInfoPrefs;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.Callable;

import me.iwf.photopicker.PhotoPagerActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ClinicalJobsTest {

    /**
     * JUnit builds a new test instance for every test method, so each test gets its own Backend
     * rule; tests reach its server through backend.server() for seeding data and overriding
     * replies.
     */
    @Rule
    public Backend backend = new Backend();

    @Test
    public void appraisalsShowByStatusWithCountsLevelsAndMore() throws Exception {
        // Ten appraisals with status 2 are appended to the seeded ones; the counts asserted below
        // (all 12, normal 11, best 1, bad 0) therefore also depend on what the seed data already
        // holds for doctor 1.
        for (int i = 0; i < 10; i++) {
            backend.server().data().getAsJsonArray("appraises").add(JsonParser.parseString(
                    "{\"doctorId\":1,\"headImage\":\"\",\"patientName\":\"患者" + i + "\",\"status\":2,\"appraiseTime\":\"t\",\"describes\":\"d\"}"));
        }
        Activity home = Screens.login("13800000001");
        home.findViewById(R.id.rb_fragment_user).performClick();
        // The user tab fills in asynchronously, so the entry is clicked only once it is actually
        // shown.
        Screens.waitFor(visible(home, R.id.patient_judge));
        home.findViewById(R.id.patient_judge).performClick();
        final PatientJudgeActivity judge = (PatientJudgeActivity) Screens.next(home);
        // Waiting on the normal counter is the sign that the counts have arrived; the other three
        // are then read without waiting.
        Screens.waitFor(text(judge, R.id.judge_normal_num, "11"));
        assertEquals("12", judge.judgeAllNum.getText().toString());
        assertEquals("1", judge.judgeBestNum.getText().toString());
        assertEquals("0", judge.judgeBadNum.getText().toString());

        // Switching tabs moves the pager; shown() idles the main looper first, so the lookup sees
        // the page that is current after the switch.
        judge.findViewById(R.id.judge_best).performClick();
        ListView best = (ListView) shown(judge).findViewById(R.id.swipe_target);
        View row = best.getAdapter().getView(0, null, best);
        assertEquals("王强", ((TextView) row.findViewById(R.id.comment_name)).getText().toString());
        assertEquals("医生很耐心。", ((TextView) row.findViewById(R.id.comment_doctor_text)).getText().toString());
        // The level is checked through the Robolectric shadow of the drawable, which records the
        // resource id it was created from.
        assertEquals(R.drawable.icon_comment_level_one, Shadows.shadowOf(((ImageView) row.findViewById(R.id.icon_comment_level)).getDrawable()).getCreatedFromResId());

        judge.findViewById(R.id.judge_normal).performClick();
        final ListView normal = (ListView) shown(judge).findViewById(R.id.swipe_target);
        // Only 10 of the 11 normal appraisals come in the first page, so the eleventh has to
        // arrive through load-more.
        assertEquals(10, normal.getAdapter().getCount());
        final SwipeLayout swipe = (SwipeLayout) shown(judge).findViewById(R.id.swipe_layout);
        // Setting loading-more on the swipe layout starts the same load-more request a user's
        // pull-up would.
        swipe.setLoadingMore(true);
        Screens.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return normal.getAdapter().getCount() == 11;
            }
        });
        View last = normal.getAdapter().getView(10, null, normal);
        assertEquals(R.drawable.icon_comment_level_two, Shadows.shadowOf(((ImageView) last.findViewById(R.id.icon_comment_level)).getDrawable()).getCreatedFromResId());
        // Load-more is triggered again on every poll until the toast shows, because the
        // end-of-data toast only appears once a request finds nothing left.
        Screens.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                swipe.setLoadingMore(true);
                return "没有更多数据了".equals(ShadowToast.getTextOfLatestToast());
            }
        });
        // The count staying at 11 shows that the empty final page appended no rows.
        assertEquals(11, normal.getAdapter().getCount());

        judge.findViewById(R.id.judge_bad).performClick();
        // No bad appraisals exist, so that tab's page shows its empty text instead of a list.
        assertEquals(View.VISIBLE, shown(judge).findViewById(R.id.empty_text).getVisibility());
    }

    @Test
    public void anExpiredLoginOnAppraisalsGoesBackToLogin() throws Exception {
        Screens.login("13800000001");
        // The stored token is overwritten with a quoted JSON string the fake server does not
        // accept, so the next request answers with an expired-login result.
        UserInfoPrefs.getInstance().putString("token", "\"expired\"");
        // The appraisal screen is started directly, without going through the home screen, so its
        // first request already carries the expired token.
        PatientJudgeActivity judge = Screens.start(PatientJudgeActivity.class, new android.content.Intent());
        assertEquals(LoginActivity.class, Screens.next(judge).getClass());
        assertEquals("账号过期，请重新登录", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aCaseFileFromChatShowsItsPagesPreviewsImagesAndTakesComments() throws Exception {
        // The message must be on the IM server before login so that the conversation is listed
        // when chatWithPatient opens it.
        patientSends("caseFile", "1");
        Activity chat = chatWithPatient();
        // Clicking the bubble of the row whose text is the case-file label opens the case file the
        // message's attributes point to.
        click(chat, "病历档案", R.id.bubble);
        final CaseFileDetailActivity file = (CaseFileDetailActivity) Screens.next(chat);
        // The title appears only after the case file has loaded, so waiting on it guards the reads
        // of the first page below.
        Screens.waitFor(text(file, R.id.page_title, "王强的病历"));
        assertEquals("56", ((TextView) shown(file).findViewById(R.id.sicker_age)).getText().toString());
        assertTrue(hasText(shown(file), "二诊时间 : 2017-07-15"));
        // The first ImageView found depth-first in the visible page is the one clicked.
        ImageView image = (ImageView) find(shown(file), ImageView.class);
        image.performClick();
        image.performClick();
        assertEquals(PhotoPagerActivity.class, Screens.next(file).getClass());

        // Switching to the cure-description tab brings another pager page into view, so shown() is
        // called again to read it.
        file.findViewById(R.id.text_curedescription).performClick();
        assertTrue(hasText(shown(file), "初诊治疗时间 : 2017-07-08"));
        assertTrue(hasText(shown(file), "口服降压药。"));

        // One comment is already seeded, so the list starts with one row.
        file.findViewById(R.id.text_curecomment).performClick();
        final ListView comments = (ListView) shown(file).findViewById(R.id.comment_list);
        assertEquals(1, comments.getAdapter().getCount());
        // Sending with an empty edit box only shows the validation toast; the count check below
        // proves nothing was added.
        shown(file).findViewById(R.id.comment_send).performClick();
        assertEquals("请输入评论内容", ShadowToast.getTextOfLatestToast());
        ((EditText) shown(file).findViewById(R.id.comment_edit)).setText("同意继续服药");
        shown(file).findViewById(R.id.comment_send).performClick();
        // The new comment is posted to the server and then shown, so the test waits for the second
        // row rather than asserting at once.
        Screens.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return comments.getAdapter().getCount() == 2;
            }
        });
        // The server appends the new comment after the seeded one, at index 1, and records the
        // logged-in doctor's name as userName.
        JsonObject added = backend.server().data().getAsJsonArray("comments").get(1).getAsJsonObject();
        assertEquals("同意继续服药", added.get("content").getAsString());
        assertEquals("张明", added.get("userName").getAsString());
    }

    @Test
    public void aPatientsProfileOpensTheCaseFileList() throws Exception {
        patientSends("caseFile", "1");
        Activity chat = chatWithPatient();
        // The avatar of the same row opens the patient's profile rather than the case file.
        click(chat, "病历档案", R.id.iv_userhead);
        Activity profile = Screens.next(chat);
        Screens.waitFor(visible(profile, R.id.patient_casefile));
        profile.findViewById(R.id.patient_casefile).performClick();
        final Activity files = Screens.next(profile);
        assertEquals(CaseFileActivity.class, files.getClass());
        assertEquals("病例档案", ((TextView) files.findViewById(R.id.page_title)).getText().toString());
        // The list loads asynchronously; its swipe layout becomes visible only once the load has
        // finished.
        Screens.waitFor(visible(files, R.id.swipe_layout));
    }

    @Test
    public void aHealthRecordFromChatShowsTitleDateTextAndImages() throws Exception {
        patientSends("physicalFile", "1");
        Activity chat = chatWithPatient();
        click(chat, "体检档案", R.id.bubble);
        Activity record = Screens.next(chat);
        assertEquals(BodyCheckDetailActivity.class, record.getClass());
        Screens.waitFor(text(record, R.id.bodycheck_name, "年度体检"));
        assertEquals("2017-06-30", ((TextView) record.findViewById(R.id.bodycheck_time)).getText().toString());
        assertEquals("血压 150/95，其余正常。", ((TextView) record.findViewById(R.id.check_describle)).getText().toString());
        android.support.v7.widget.RecyclerView images = (android.support.v7.widget.RecyclerView) record.findViewById(R.id.recycler_view);
        images.getChildAt(0).performClick();
        assertEquals(PhotoPagerActivity.class, Screens.next(record).getClass());
    }

    @Test
    public void anUnknownCaseFileOrHealthRecordShowsTheErrorView() throws Exception {
        // Id 99 matches no record on the server; both messages are sent before login so both rows
        // exist in the chat.
        patientSends("caseFile", "99");
        patientSends("physicalFile", "99");
        Activity chat = chatWithPatient();
        click(chat, "病历档案", R.id.bubble);
        Activity file = Screens.next(chat);
        Screens.waitFor(visible(file, R.id.btn_reload));
        // The unknown case file leads both to the reload button and to the generic server-failure
        // toast.
        assertEquals("服务器开小差去了，马上回来！", ShadowToast.getTextOfLatestToast());
        // The chat activity object is still usable, so the second row is clicked without reopening
        // the conversation.
        click(chat, "体检档案", R.id.bubble);
        Activity record = Screens.next(chat);
        Screens.waitFor(visible(record, R.id.btn_reload));
    }

    /**
     * Posts one IM message from pat101 to doc1 to the fake server as form data, for example type
     * "caseFile" and id "1" give msgId "caseFile1" and attributes MsgType "caseFile", MsgContent
     * "1", which the chat row uses to decide what to open. The msgId joins type and id, so sending
     * the same type with two different ids gives two distinct messages.
     */
    private void patientSends(String type, String id) throws Exception {
        String msg = "{\"msgId\":\"" + type + id + "\",\"from\":\"pat101\",\"to\":\"doc1\",\"msgTime\":1,\"chatType\":\"Chat\","
                + "\"type\":\"TXT\",\"body\":{\"message\":\"[档案]\"},\"attributes\":{\"MsgType\":\"" + type + "\",\"MsgContent\":\"" + id + "\"}}";
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:8000/im/send").openConnection();
        c.setDoOutput(true);
        OutputStream out = c.getOutputStream();
        // The JSON is URL-encoded so its quotes, braces and non-ASCII text survive the form body,
        // which is then written as UTF-8 bytes.
        out.write(("user=pat101&msg=" + URLEncoder.encode(msg, "UTF-8")).getBytes("UTF-8"));
        out.close();
        // Reading the response code completes the request; any status other than 200 fails the
        // test here rather than later in the chat.
        assertEquals(200, c.getResponseCode());
    }

    /** Logs doc1 in and opens the conversation with the patient from the messages tab. */
    private static Activity chatWithPatient() throws Exception {
        // Every call logs in again and returns the newly opened chat activity.
        Activity home = Screens.login("13800000001");
        final ListView list = (ListView) home.findViewById(R.id.message_list);
        Screens.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Header views count as adapter rows, so the list has a conversation only once the
                // count exceeds the number of headers.
                return list.getAdapter().getCount() > list.getHeaderViewsCount();
            }
        });
        // The first row after the headers is the first conversation; position and id are both
        // passed as that index.
        int position = list.getHeaderViewsCount();
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        Activity chat = Screens.next(home);
        // The chat is ready once a message bubble is shown, which means the history has been
        // drawn.
        Screens.waitFor(visible(chat, R.id.bubble));
        return chat;
    }

    /** Clicks the view with the id inside the chat row showing the text. */
    private static void click(Activity chat, String text, int id) {
        // Only the list's current children, the rows laid out on screen, are searched, so the row
        // must be visible; the first row whose tree holds the exact text is used.
        ListView list = (ListView) chat.findViewById(com.hyphenate.easeui.R.id.ease_message_list);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (hasText(list.getChildAt(i), text)) {
                list.getChildAt(i).findViewById(id).performClick();
                return;
            }
        }
        throw new AssertionError("no row " + text);
    }

    /** The page of the activity's ViewPager that the user sees now. */
    private static View shown(Activity activity) throws Exception {
        // Idling the main looper runs pending page changes and layout before the pager is
        // inspected.
        Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        // The first ViewPager found depth-first under the decor view is used.
        ViewPager pager = (ViewPager) find(activity.getWindow().getDecorView(), ViewPager.class);
        for (int i = 0; i < pager.getChildCount(); i++) {
            // The current page is the child whose left edge equals the pager's scroll offset; with
            // 480-pixel pages, showing page 1 gives scrollX 480, which matches the child laid out
            // at left 480.
            if (pager.getChildAt(i).getLeft() == pager.getScrollX()) {
                return pager.getChildAt(i);
            }
        }
        throw new AssertionError("no page shown");
    }

    /**
     * Depth-first, pre-order search that may return the root itself; it gives null when no view in
     * the tree is an instance of the type.
     */
    private static View find(View view, Class<?> type) {
        if (type.isInstance(view)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static boolean hasText(View view, String text) {
        // The whole text must be equal; a view that only contains the text as part of a longer one
        // does not match.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (hasText(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static Callable<Boolean> text(final Activity activity, final int id, final String text) {
        return new Callable<Boolean>() {
            public Boolean call() {
                // The view is cast to TextView, so the id must name one.
                return text.equals(((TextView) activity.findViewById(id)).getText().toString());
            }
        };
    }

    private static Callable<Boolean> visible(final Activity activity, final int id) {
        return new Callable<Boolean>() {
            public Boolean call() {
                View view = activity.findViewById(id);
                // The null check covers views not yet inflated; isShown also needs every ancestor
                // to be visible, so a view on a hidden page does not count.
                return view != null && view.isShown();
            }
        };
    }

    @Test
    public void aFailingServerShowsTheReloadButtonOfCaseFilesAndHealthRecords() throws Exception {
        Screens.login("13800000001");
        // Overriding getCoinExchRecord.do with a failure result must make the case file list show
        // its reload button.
        backend.server().reply("getCoinExchRecord.do", "{\"result\":\"failure\",\"detail\":\"unknownError\"}");
        Screens.waitFor(visible(Screens.start(CaseFileActivity.class, new android.content.Intent()), R.id.btn_reload));
        // A body that is not JSON at all must also end in the health record's reload view.
        backend.server().reply("getHealthArchivesById.do", "<html>");
        Screens.waitFor(visible(Screens.start(BodyCheckDetailActivity.class,
                new android.content.Intent().putExtra("casefileid", "1")), R.id.btn_reload));
    }

    @Test
    public void aFailedLoadMoreOfAppraisalsLetsTheNextOneRun() throws Exception {
        // One appraisal with status 1 is added, so that each tab checked below starts with exactly
        // one row.
        backend.server().data().getAsJsonArray("appraises").add(JsonParser.parseString(
                "{\"doctorId\":1,\"headImage\":\"\",\"patientName\":\"患者\",\"status\":1,\"appraiseTime\":\"t\",\"describes\":\"d\"}"));
        Screens.login("13800000001");
        PatientJudgeActivity judge = Screens.start(PatientJudgeActivity.class, new android.content.Intent());
        for (int tab : new int[] {R.id.judge_best, R.id.judge_bad}) {
            judge.findViewById(tab).performClick();
            final ListView list = (ListView) shown(judge).findViewById(R.id.swipe_target);
            final SwipeLayout swipe = (SwipeLayout) shown(judge).findViewById(R.id.swipe_layout);
            Screens.waitFor(new Callable<Boolean>() {
                public Boolean call() {
                    // The adapter may still be unset while the first page loads, hence the null
                    // check before counting.
                    return list.getAdapter() != null && list.getAdapter().getCount() == 1;
                }
            });
            // Toasts are reset so the failure toast awaited next comes from this round, not from
            // the previous tab.
            ShadowToast.reset();
            // Only the next load-more meets this failure reply.
            backend.server().reply("findAppraiseByDoctorId.do", "{\"result\":\"failure\",\"detail\":\"unknownError\"}");
            swipe.setLoadingMore(true);
            Screens.waitFor(new Callable<Boolean>() {
                public Boolean call() {
                    return "服务器开小差去了，马上回来！".equals(ShadowToast.getTextOfLatestToast());
                }
            });
            // Passing null clears the override; repeated load-more must then reach the end-of-data
            // toast, which shows the failed attempt did not leave further loading blocked.
            backend.server().reply("findAppraiseByDoctorId.do", null);
            Screens.waitFor(new Callable<Boolean>() {
                public Boolean call() {
                    swipe.setLoadingMore(true);
                    return "没有更多数据了".equals(ShadowToast.getTextOfLatestToast());
                }
            });
        }
    }
}
