/*
 * Shows the doctor's medicine-ticket screen: the current gold balance, plus entries for buying
 * tickets, viewing records and an info page. onCreate binds the views, sets the title, gets the
 * prefs singleton and registers this activity as the click listener for four views. onResume then
 * posts to the gold endpoint each time the screen comes forward. A successful reply caches the
 * gold value in prefs under "goldNum" and shows it. Other failures and network errors show that
 * cached value instead, while an "illegalLogin" detail clears the login flag and opens
 * LoginActivity.
 */
package com.qualezo.treatmentsystem.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lzy.okhttputils.OkHttpUtils;
import com.lzy.okhttputils.callback.StringCallback;
import com.qualezo.treatmentsystem.R;
import com.qualezo.treatmentsystem.application.MyApplication;
import com.qualezo.treatmentsystem.util.DoctorDataHelper;
import com.qualezo.treatmentsystem.util.UserInfoPrefs;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class MedicineTicketActivity extends AppCompatActivity implements View.OnClickListener{
    private ImageView backButton;
    private LinearLayout buyTicketLayout, ticketRecordLayout;
    private UserInfoPrefs prefs;
    private TextView titleText, goldNumText;
    private ImageView rightImage;
    /**
     * Holds this activity so the anonymous callbacks below can pass it as a Context without the
     * outer-class qualifier.
     */
    private MedicineTicketActivity self = this;

    /**
     * Sends the stored token as a header and expects JSON with "result" and "detail"; on success,
     * detail carries an object whose "gold" integer is the balance, e.g.
     * {"result":"success","detail":{"gold":12}} displays 12.
     */
    private void fetchGoldNum() {
        OkHttpUtils.post("https://api.clinic.example:8443/svc/doctor/getGoldAndCoin.do")
                .headers("token", prefs.getString("token"))
                .execute(new StringCallback() {
                    @Override
                    public void onResponse(boolean b, String s, Request request, Response response) {
                        JSONObject jsonObject;
                        try {
                            jsonObject = new JSONObject(s);
                            boolean isSuccess = "success".equals(jsonObject.getString("result"));
                            if (isSuccess){
                                String detail = jsonObject.getString("detail");
                                // getString returns the detail value as text, so it is parsed a
                                // second time to reach the "gold" field.
                                JSONObject detailObject = new JSONObject(detail);
                                int gold = detailObject.getInt("gold");
                                // Cached as a string so later failures can still show the last
                                // known balance.
                                prefs.putString("goldNum", gold+"");
                                goldNumText.setText(gold+"");
                            }else {
                                String detail = jsonObject.getString("detail");
                                // The server rejected the token; clearing isLogin makes the
                                // buy-ticket click below treat the user as logged out too.
                                if ("illegalLogin".equals(detail)){
                                    DoctorDataHelper.
                                            showToast(
                                                    self,
                                                    "账号过期，请重新登录");
                                    prefs.putBoolean("isLogin", false);
                                    startActivity(
                                            new Intent(
                                                    self,
                                                    LoginActivity.class));
                                }else {
                                    DoctorDataHelper.
                                            showToast(
                                                    self,
                                                    "服务器开小差去了，马上回来！");
                                    // Falls back to the balance cached by an earlier successful
                                    // fetch.
                                    goldNumText.setText(prefs.getString("goldNum")+"");
                                }
                            }
                        } catch (JSONException e) {
                            // A malformed reply leaves the balance text as it was and shows no
                            // message.
                            e.printStackTrace();
                        }

                    }

                    @Override
                    public void onError(boolean isFromCache, Call call, Response response, Exception e) {
                        goldNumText.setText(prefs.getString("goldNum")+"");
                        DoctorDataHelper.
                                showToast(
                                        self,
                                        "网络连接错误，请检查您的网络设置");
                    }
                });
    }

    public void initViews() {
        backButton = (ImageView) findViewById(R.id.finish_back);
        titleText = (TextView) findViewById(R.id.page_title);
        rightImage = (ImageView) findViewById(R.id.right_image);
        goldNumText = (TextView) findViewById(R.id.current_ticket_number);
        buyTicketLayout = (LinearLayout) findViewById(R.id.buy_ticket);
        ticketRecordLayout = (LinearLayout) findViewById(R.id.ticket_record);
        // Only binds views, so initData and initListeners must run after it.
        DoctorDataHelper.setStatusBarColor(self);
    }

    public void initData() {
        titleText.setText("我的医票");
        // prefs is first set here, and both onClick and the fetch in onResume read it, so this
        // must run during onCreate.
        prefs = UserInfoPrefs.getInstance();
    }

    public void initListeners() {
        backButton.setOnClickListener(this);
        rightImage.setOnClickListener(this);
        buyTicketLayout.setOnClickListener(this);
        ticketRecordLayout.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // One listener serves all four views, dispatching on the clicked view's id.
        switch (v.getId()) {
            case R.id.finish_back:
                finish();
                break;
            case R.id.right_image:
                Intent intent = new Intent(self, ShowWebActivity.class);
                intent.putExtra("htmltype", "aboutMedicineTicket");
                startActivity(intent);
                break;
            case R.id.buy_ticket:
                // Only when the stored login flag is false does this open LoginActivity, tagged
                // with source "buyCoin".
                if (!prefs.getBoolean("isLogin")){
                    DoctorDataHelper.
                            showToast(
                                    self,
                                    "账号过期，请重新登录");
                    startActivity(
                            new Intent(
                                    self,
                                    LoginActivity.class).putExtra("source", "buyCoin"));
                }
                break;
            case R.id.ticket_record:
                startActivity(new Intent(this, MedicineTicketRecordActivity.class));
                break;
        }
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_medicine_tiket);
        ((MyApplication) getApplication()).addActivity(this);
        // Order matters: initData sets text on titleText, which initViews binds.
        initViews();
        initData();
        initListeners();
    }

    public void onPause() {
        super.onPause();
        com.analytics.agent.PageStatistics.onPause(this);
    }

    public void onResume() {
        super.onResume();
        com.analytics.agent.PageStatistics.onResume(this);
        // Refetched on every resume, so the balance updates after the user returns from screens
        // opened here.
        fetchGoldNum();
    }
}
