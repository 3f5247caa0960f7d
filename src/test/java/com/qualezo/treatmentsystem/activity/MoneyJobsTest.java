/*
 * Robolectric tests of the doctor's money features, run against the Backend test server. They
 * cover the medicine coin balance and its about page, binding an Alipay account or bank card after
 * an SMS phone check, the coin and ticket record lists with paging and refresh, and the
 * charge-setting switches. They also cover failing, unreadable or expired-token replies. Small
 * helpers build Callables that Screens.waitFor polls until an asynchronous reply has updated a
 * view or raised a toast. Tests log in first so UserInfoPrefs holds a token, then read or change
 * backend.server().data() to seed input or check what the server stored.
 */
package com.qualezo.treatmentsystem.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.qualezo.treatmentsystem.R;
import com.qualezo.treatmentsystem.config.ExtraKeys;
import com.qualezo.treatmentsystem.refresh.SwipeLayout;
import com.qualezo.treatmentsystem.testing.Backend;
import com.qualezo.treatmentsystem.testing.Screens;
import com.qualezo.treatmentsystem.util.UserInfoPrefs;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class MoneyJobsTest {

    @Rule
    public Backend backend = new Backend();

    /**
     * Takes either an Activity or a View as the search root, so the same lookup works on screens
     * and on rows built by an adapter. The found view must be a TextView, or the cast throws.
     */
    private static String text(Object in, int id) {
        View v = in instanceof Activity ? ((Activity) in).findViewById(id) : ((View) in).findViewById(id);
        return ((TextView) v).getText().toString();
    }

    /**
     * Re-reads the view on every poll and turns true only when the text matches exactly.
     */
    private static Callable<Boolean> shows(final Object in, final int id, final String text) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return text.equals(text(in, id));
            }
        };
    }

    /**
     * Matches the most recent toast only. An earlier toast with the same text would already
     * satisfy it, which is why some tests call ShadowToast.reset first.
     */
    private static Callable<Boolean> toast(final String text) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return text.equals(ShadowToast.getTextOfLatestToast());
            }
        };
    }

    /**
     * The null check covers the moment before the first reply sets the adapter. The count must be
     * exact, so a list that overshoots keeps the wait going.
     */
    private static Callable<Boolean> rows(final ListView list, final int count) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getAdapter() != null && list.getAdapter().getCount() == count;
            }
        };
    }

    /**
     * Reads the latest toast straight after the click. This fits only checks the screen makes
     * synchronously, such as empty-field validation; for server replies the tests wait with toast
     * instead.
     */
    private static String tap(Activity a, int id) {
        a.findViewById(id).performClick();
        return ShadowToast.getTextOfLatestToast();
    }

    private static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    /**
     * Logs in as the seeded doctor and switches to the me tab. Idling the main looper lets the
     * tab's fragment lay out its rows, so the row can be found and tapped. Returns the activity
     * that row started.
     */
    private static Activity fromMeTab(int row) throws Exception {
        Activity home = Screens.login("13800000001");
        home.findViewById(R.id.rb_fragment_user).performClick();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        home.findViewById(row).performClick();
        return Screens.next(home);
    }

    /**
     * Requests a code and waits until the test server has recorded one for the seeded phone. It
     * then types that code, submits, and returns the next screen, which depends on the account
     * type picked earlier.
     */
    private Activity verified(Activity verify) throws Exception {
        verify.findViewById(R.id.send_verify_code).performClick();
        Screens.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return backend.server().lastCode("13800000001") != null;
            }
        });
        type(verify, R.id.verify_code, backend.server().lastCode("13800000001"));
        verify.findViewById(R.id.bind_submit).performClick();
        return Screens.next(verify);
    }

    /** Taps 兑换 with no account bound, picks the type in the chooser it offers and returns the phone check. */
    private static Activity exchange(Activity coins, final int type) throws Exception {
        coins.findViewById(R.id.button_coinToMoney).performClick();
        // The chooser is a dialog. Waiting until it is showing and holds the type button avoids
        // clicking before it is built.
        Screens.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Dialog d = ShadowDialog.getLatestDialog();
                return d != null && d.isShowing() && d.findViewById(type) != null;
            }
        });
        ShadowDialog.getLatestDialog().findViewById(type).performClick();
        return Screens.next(coins);
    }

    /**
     * This is the server's live bindAccounts array, so bindings made by the app show up here, and
     * adding elements seeds accounts owned by other doctors.
     */
    private JsonArray bound() {
        return backend.server().data().getAsJsonArray("bindAccounts");
    }

    @Test
    public void coinsShowTheBalanceAndBindAnAlipayAccountThroughThePhoneCheck() throws Exception {
        Activity coins = fromMeTab(R.id.view_medicine_coin);
        // The balance arrives in an asynchronous reply, so wait for it before reading the money
        // value beside it.
        Screens.waitFor(shows(coins, R.id.medicine_coin, "300"));
        assertEquals("86.5", text(coins, R.id.money_number));
        coins.findViewById(R.id.medicine_about).performClick();
        WebView about = (WebView) Screens.next(coins).findViewById(R.id.webview);
        assertEquals("https://www.healthcare-app.example:8443/app/page/ybsm.do", Shadows.shadowOf(about).getLastLoadedUrl());

        // With no account bound, the exchange button goes through the chooser to the phone check.
        // The check shows the logged-in phone.
        Activity verify = exchange(coins, R.id.accountType_alipay);
        assertEquals("13800000001", text(verify, R.id.bind_phone_number));
        Activity bind = verified(verify);
        // The account is typed with spaces at both ends, but the stored account below has none, so
        // the app trims it before sending.
        type(bind, R.id.alipay_account, " zm@example.com ");
        type(bind, R.id.alipay_name, "张明");
        bind.findViewById(R.id.button_bingAlipay).performClick();
        assertEquals(PublicNumberActivity.class, Screens.next(bind).getClass());
        assertEquals("[{\"doctorId\":1,\"type\":\"alipay\",\"account\":\"zm@example.com\",\"realName\":\"张明\",\"bankName\":\"\"}]",
                bound().toString());

        // Once an account is bound, the same button goes straight to PublicNumberActivity without
        // the chooser.
        coins.findViewById(R.id.button_coinToMoney).performClick();
        assertEquals(PublicNumberActivity.class, Screens.next(coins).getClass());
    }

    @Test
    public void aBankCardIsBoundWithItsDigitsGroupedInFours() throws Exception {
        Activity bind = verified(exchange(fromMeTab(R.id.view_medicine_coin), R.id.accountType_card));
        assertEquals(BindBankCardActivity.class, bind.getClass());
        type(bind, R.id.bankcard_name, "张明");
        type(bind, R.id.bankcard_number, "6222020200112233");
        // The field regroups digits as they are typed, so 16 digits become four groups of four.
        // That spaced form is also what the server stores below.
        assertEquals("6222 0202 0011 2233", text(bind, R.id.bankcard_number));
        type(bind, R.id.bankcard_type, "工商银行");
        bind.findViewById(R.id.bankcard_sumbit).performClick();
        assertEquals(PublicNumberActivity.class, Screens.next(bind).getClass());
        assertEquals("[{\"doctorId\":1,\"type\":\"bank\",\"account\":\"6222 0202 0011 2233\",\"realName\":\"张明\",\"bankName\":\"工商银行\"}]",
                bound().toString());
    }

    @Test
    public void bindingChecksTheCodeTheFieldsAndAccountsOfOthers() throws Exception {
        Screens.login("13800000001");
        // Two accounts owned by doctor 2 are seeded, so the bindings below collide with another
        // doctor's accounts.
        bound().add(JsonParser.parseString("{\"doctorId\":2,\"type\":\"alipay\",\"account\":\"lf@example.com\"}"));
        bound().add(JsonParser.parseString("{\"doctorId\":2,\"type\":\"bank\",\"account\":\"6222 0000 0000 0002\"}"));
        // Starting the phone check directly with an account type extra skips the coin screen. No
        // code has been requested, so 000000 cannot match.
        Activity verify = Screens.start(VerifyPhoneActivity.class, new Intent().putExtra(ExtraKeys.accountTypeKey, "BindAlipay"));
        // An empty code is rejected before any request, so tap's immediate toast read is valid
        // here.
        assertEquals("验证码不能为空", tap(verify, R.id.bind_submit));
        type(verify, R.id.verify_code, "000000");
        tap(verify, R.id.bind_submit);
        Screens.waitFor(toast("验证码错误"));
        // A wrong code must not open the binding screen.
        assertNull(Shadows.shadowOf(verify).getNextStartedActivity());

        Activity alipay = Screens.start(BindAipayActivity.class, new Intent());
        assertEquals("支付宝账号不能为空", tap(alipay, R.id.button_bingAlipay));
        // Validation runs field by field: the account first, then the name. Each is reported
        // before the server is asked.
        type(alipay, R.id.alipay_account, "lf@example.com");
        assertEquals("真实姓名不能为空", tap(alipay, R.id.button_bingAlipay));
        type(alipay, R.id.alipay_name, "张明");
        // With both fields filled, the request goes out, and the server rejects an account already
        // held by doctor 2.
        tap(alipay, R.id.button_bingAlipay);
        Screens.waitFor(toast("该手机号已绑定其他账号"));

        Activity card = Screens.start(BindBankCardActivity.class, new Intent());
        // Twelve digits fail the card format check. The sixteen-digit number that follows passes
        // it, and then the holder name and the bank type are checked in that order.
        type(card, R.id.bankcard_number, "622202020011");
        assertEquals("银行卡号格式不正确", tap(card, R.id.bankcard_sumbit));
        type(card, R.id.bankcard_number, "6222000000000002");
        assertEquals("请输入持卡人姓名", tap(card, R.id.bankcard_sumbit));
        type(card, R.id.bankcard_name, "张明");
        assertEquals("请输入银行类型", tap(card, R.id.bankcard_sumbit));
        type(card, R.id.bankcard_type, "工商银行");
        tap(card, R.id.bankcard_sumbit);
        Screens.waitFor(toast("该账号已经绑定"));
        // Neither rejected binding was stored, so only the two seeded accounts remain.
        assertEquals(2, bound().size());
    }

    @Test
    public void coinRecordsPageRefreshAndDrawIncomeAndSpending() throws Exception {
        // Ten copies of the first seeded record are appended, each stamped two hours before now,
        // so the list has more rows than one page.
        JsonArray records = backend.server().data().getAsJsonArray("coinRecords");
        for (int i = 0; i < 10; i++) {
            JsonObject r = records.get(0).getAsJsonObject().deepCopy();
            r.addProperty("tradeTime", System.currentTimeMillis() - 2 * 3600 * 1000);
            records.add(r);
        }
        Screens.login("13800000001");
        Activity coins = Screens.start(MedicineCoinActivity.class, new Intent());
        coins.findViewById(R.id.medicine_record).performClick();
        Activity list = Screens.next(coins);
        ListView rows = (ListView) list.findViewById(R.id.swipe_target);
        final SwipeLayout swipe = (SwipeLayout) list.findViewById(R.id.swipe_layout);
        // The first page shows 10 rows. A load-more later brings the total to 12.
        Screens.waitFor(rows(rows, 10));
        assertEquals(View.VISIBLE, swipe.getVisibility());
        // Rows are built straight from the adapter. Row 1 is a spending record, and row 2 carries
        // a time two hours back, shown as a relative time.
        View spent = rows.getAdapter().getView(1, null, rows);
        assertEquals("兑换提现", text(spent, R.id.coin_record_title));
        assertEquals("50", text(spent, R.id.coin_record_number));
        View earned = rows.getAdapter().getView(2, null, rows);
        assertEquals("2小时前", text(earned, R.id.coin_record_time));
        assertEquals("100", text(earned, R.id.coin_record_number));

        // Starts a load-more as a pull-up gesture would.
        swipe.setLoadingMore(true);
        Screens.waitFor(rows(rows, 12));
        // Each poll starts another load-more, because one may still be in flight. Once nothing is
        // left the no-more-data toast appears, and the count stays at 12.
        Screens.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                swipe.setLoadingMore(true);
                return "没有更多数据了".equals(ShadowToast.getTextOfLatestToast());
            }
        });
        assertEquals(12, rows.getAdapter().getCount());
        // A refresh reloads from the first page, so the list falls back to 10 rows.
        swipe.setRefreshing(true);
        Screens.waitFor(rows(rows, 10));
    }

    @Test
    public void ticketsShowTheGoldAndTheirRecords() throws Exception {
        Activity tickets = fromMeTab(R.id.view_medicine_ticket);
        Screens.waitFor(shows(tickets, R.id.current_ticket_number, "120"));
        tickets.findViewById(R.id.ticket_record).performClick();
        ListView rows = (ListView) Screens.next(tickets).findViewById(R.id.swipe_target);
        Screens.waitFor(rows(rows, 1));
        View row = rows.getAdapter().getView(0, null, rows);
        assertEquals("购买医票", text(row, R.id.coin_record_title));
        // The expected time is built with SimpleDateFormat in the default zone (date, two spaces,
        // then hours and minutes), so the check does not depend on the machine's zone.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd  HH:mm").format(1500432000000L), text(row, R.id.coin_record_time));
    }

    @Test
    public void chargeSettingsSwitchSignConditionsAndTheReturnVisitFee() throws Exception {
        Activity charge = fromMeTab(R.id.charge_setting);
        charge.findViewById(R.id.sign_charge).performClick();
        ListView rows = (ListView) Screens.next(charge).findViewById(R.id.listview);
        // Three sign conditions are seeded, and the one in row 1 starts switched off.
        Screens.waitFor(rows(rows, 3));
        View row = rows.getAdapter().getView(1, null, rows);
        assertEquals("3个月/25医票", text(row, R.id.sign_content));
        assertEquals("右滑开通", text(row, R.id.status_tip));
        // The click sends the enable request. The tip changes only after the reply, and the server
        // then holds status true for that condition.
        row.findViewById(R.id.swith_btn).performClick();
        Screens.waitFor(shows(row, R.id.status_tip, "左滑关闭"));
        JsonObject condition = backend.server().data().getAsJsonArray("signConditions").get(1).getAsJsonObject();
        assertEquals(true, condition.get("status").getAsBoolean());
        // Rebuilding the row from the adapter shows the new state is kept in the adapter's data,
        // not only in the old view.
        View redrawn = rows.getAdapter().getView(1, null, rows);
        assertEquals("左滑关闭", text(redrawn, R.id.status_tip));

        CompoundButton on = (CompoundButton) rows.getAdapter().getView(0, null, rows).findViewById(R.id.swith_btn);
        boolean before = on.isChecked();
        // The next enable call fails. The switch must end in the state it had before the click,
        // and a server-error toast must appear.
        backend.server().reply("enableSignCondition.do", FAILURE);
        on.performClick();
        Screens.waitFor(toast("服务器开小差去了，马上回来！"));
        assertEquals(before, on.isChecked());

        // The return-visit fee screen has a single switch. Turning it off sets the first doctor's
        // reExam flag to false on the server.
        charge.findViewById(R.id.returnvisit_charge).performClick();
        Activity visit = Screens.next(charge);
        assertEquals("1次/100医票", text(visit, R.id.sign_content));
        visit.findViewById(R.id.swith_btn).performClick();
        Screens.waitFor(shows(visit, R.id.status_tip, "右滑开通"));
        JsonObject doctor = backend.server().data().getAsJsonArray("doctors").get(0).getAsJsonObject();
        assertEquals(false, doctor.get("reExam").getAsBoolean());
    }

    @Test
    public void anExpiredLoginOrNoRecordsShowTheirOwnViews() throws Exception {
        // The second seeded doctor has no ticket records, so the list's empty text shows instead
        // of rows.
        Screens.login("13800000002");
        final Activity records = Screens.start(MedicineTicketRecordActivity.class, new Intent());
        Screens.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return records.findViewById(R.id.empty_text).getVisibility() == View.VISIBLE;
            }
        });
        assertEquals("暂无医票消费记录", text(records, R.id.empty_text));

        // The server rejects this quoted token. The coin screen then shows the expired toast,
        // opens the login screen and clears the isLogin flag.
        UserInfoPrefs.getInstance().putString("token", "\"expired\"");
        Activity coins = Screens.start(MedicineCoinActivity.class, new Intent());
        Screens.waitFor(toast("账号过期，请重新登录"));
        assertEquals(LoginActivity.class, Screens.next(coins).getClass());
        assertEquals(false, UserInfoPrefs.getInstance().getBoolean("isLogin"));
    }

    @Test
    public void unreadableRepliesToThePhoneCheckAndTheCardBindingCloseTheirDialogs() throws Exception {
        Screens.login("13800000001");
        backend.server().reply("verifyCode.do", "<html>");
        backend.server().reply("bindBankCardAccount.do", "<html>");
        Activity verify = Screens.start(VerifyPhoneActivity.class, new Intent().putExtra(ExtraKeys.accountTypeKey, "BindCard"));
        type(verify, R.id.verify_code, "000000");
        Activity card = Screens.start(BindBankCardActivity.class, new Intent());
        type(card, R.id.bankcard_name, "张明");
        type(card, R.id.bankcard_number, "6222020200112233");
        type(card, R.id.bankcard_type, "工商银行");
        // Paired arrays: each screen is tapped on the button at the same index.
        int[] buttons = {R.id.bind_submit, R.id.bankcard_sumbit};
        Activity[] screens = {verify, card};
        for (int i = 0; i < screens.length; i++) {
            // Resetting the toasts first stops the previous round's identical toast from ending
            // the wait early.
            ShadowToast.reset();
            tap(screens[i], buttons[i]);
            Screens.waitFor(toast("服务器开小差去了，马上回来！"));
            // Each failure must dismiss the progress dialog and leave the user on the same screen.
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
            assertNull(Shadows.shadowOf(screens[i]).getNextStartedActivity());
        }
    }

    /**
     * A well-formed reply whose result is failure, unlike the unreadable HTML bodies.
     */
    private static final String FAILURE = "{\"result\":\"failure\",\"detail\":\"unknownError\"}";

    /**
     * True once the reload button is on screen, which the record screens show after a failed load.
     */
    private static Callable<Boolean> reload(final Activity a) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return a.findViewById(R.id.btn_reload).isShown();
            }
        };
    }

    @Test
    public void failingRecordRepliesShowTheReloadButtonAndLetTheNextLoadMoreRun() throws Exception {
        Screens.login("13800000001");
        // Both record screens show the reload button when their first load fails.
        backend.server().reply("getCoinExchRecord.do", FAILURE);
        Screens.waitFor(reload(Screens.start(MedicineCoinRecordActivity.class, new Intent())));
        backend.server().reply("getGoldExchRecord.do", FAILURE);
        Activity tickets = Screens.start(MedicineTicketRecordActivity.class, new Intent());
        Screens.waitFor(reload(tickets));

        // Passing null puts the endpoint back on its seeded reply, so the reload click then loads
        // the one ticket record.
        backend.server().reply("getGoldExchRecord.do", null);
        tickets.findViewById(R.id.btn_reload).performClick();
        Screens.waitFor(rows((ListView) tickets.findViewById(R.id.swipe_target), 1));
        final SwipeLayout swipe = (SwipeLayout) tickets.findViewById(R.id.swipe_layout);
        ShadowToast.reset();
        // A failing load-more shows the server-error toast but must not block later ones. After
        // the reply is restored, polling with more load-mores reaches the no-more-data toast.
        backend.server().reply("getGoldExchRecord.do", FAILURE);
        swipe.setLoadingMore(true);
        Screens.waitFor(toast("服务器开小差去了，马上回来！"));
        backend.server().reply("getGoldExchRecord.do", null);
        Screens.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                swipe.setLoadingMore(true);
                return "没有更多数据了".equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }
}
