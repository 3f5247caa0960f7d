/*
 * Lets the user request an SMS code for the phone number stored in UserInfoPrefs and then submit
 * that code together with the saved token. sendVerifyCode posts the number and, when the server
 * replies "success", starts a countdown driven by a Handler that keeps the send button disabled
 * for about 60 seconds. submitVerifyCode posts the number and code and shows a loading dialog from
 * onBefore. When the code is accepted, it opens the Alipay or bank-card binding screen chosen by
 * the accountTypeKey intent extra and then finishes. onCreate runs initViews, initData and
 * bindListeners in that order, because each one uses views that initViews found.
 */
package com.qualezo.treatmentsystem.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.lzy.okhttputils.OkHttpUtils;
import com.lzy.okhttputils.callback.StringCallback;
import com.lzy.okhttputils.request.BaseRequest;
import com.qualezo.treatmentsystem.R;
import com.qualezo.treatmentsystem.application.MyApplication;
import com.qualezo.treatmentsystem.config.ApiUrls;
import com.qualezo.treatmentsystem.config.ExtraKeys;
import com.qualezo.treatmentsystem.util.DialogUtils;
import com.qualezo.treatmentsystem.util.DoctorDataHelper;
import com.qualezo.treatmentsystem.util.FormValidator;
import com.qualezo.treatmentsystem.util.PhoneUtils;
import com.qualezo.treatmentsystem.util.UserInfoPrefs;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class VerifyPhoneActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Used inside the anonymous callbacks and the Handler, where this would not refer to the
     * activity.
     */
    private VerifyPhoneActivity activity=this;
    private ImageView backButton;
    private TextView titleText;
    private TextView phoneText;
    private EditText codeInput;
    private TextView sendCodeButton;
    private Button submitButton;
    /**
     * Created lazily on the first countdown and reused for every later one.
     */
    private Handler countdownHandler;
    /**
     * Seconds left before the send button is enabled again: 60 at rest, lowered by one per tick,
     * and set back to 60 when the countdown ends.
     */
    private int countdown=60;
    /**
     * Assigned in onBefore of the submit request and dismissed on every reply path.
     */
    private Dialog loadingDialog;
    /**
     * Read from the intent in initData; "BindAlipay" and "BindCard" choose the screen opened after
     * a correct code.
     */
    private String bindType;
    /**
     * Captured at field initialisation, before onCreate runs.
     */
    private UserInfoPrefs prefs= UserInfoPrefs.getInstance();


    /**
     * The button is made unclickable first to block repeat taps while a request is in flight. It
     * is re-enabled on a bad number, a failure or unreadable reply or a network error. After a
     * success it stays disabled until the countdown ends.
     */
    private void sendVerifyCode() {
        sendCodeButton.setClickable(false);
        // The number comes from phoneText, which initData fills from prefs, so it is the stored
        // number.
        String phoneNumber=phoneText.getText().toString().trim();
        if (!PhoneUtils.isValidPhone(phoneNumber)){
            DoctorDataHelper.showToast(this,"手机号码格式不正确");
            sendCodeButton.setClickable(true);
        }else {
            // The request is tagged with this activity so the library can identify it by that tag.
            OkHttpUtils.post("https://www.treatment.example:8443/api/doctor/sendMessage.do")
                    .tag(this)
                    .params("telephone",phoneNumber)
                    .execute(new StringCallback() {
                        @Override
                        public void onResponse(boolean isFromCache, String s, Request request, Response response) {
                            try {
                                JSONObject jsonObject=new JSONObject(s);
                                if ("success".equals(jsonObject.getString("result"))){
                                    // The button stays unclickable here; startCountdown's final
                                    // tick makes it clickable again.
                                    startCountdown();
                                }else {
                                    sendCodeButton.setClickable(true);
                                    DoctorDataHelper.showToast(activity,"验证码发送失败");
                                }

                            } catch (JSONException e) {
                                e.printStackTrace();
                                sendCodeButton.setClickable(true);
                                DoctorDataHelper.showToast(activity,"验证码发送失败");
                            }
                        }

                        @Override
                        public void onError(boolean isFromCache, Call call, Response response, Exception e) {
                            sendCodeButton.setClickable(true);
                            DoctorDataHelper.showToast(activity,"网络连接错误，请检查您的网络设置");
                        }
                    });
        }

    }

    /**
     * Marks the button selected and runs the first tick at once. Starting from 60, this call shows
     * 59 and schedules a tick; 59 ticks later the label reads 0, and the 60th tick, about 60
     * seconds after the start, restores the button and resets countdown.
     */
    private void startCountdown() {
        sendCodeButton.setSelected(true);
        if (countdownHandler==null){
            countdownHandler=new Handler(){
                @Override
                public void handleMessage(Message msg) {
                    // Each tick schedules the next one before it lowers the count, so ticking goes
                    // on until a tick sees 0.
                    if (countdown>0){
                        countdownHandler.sendEmptyMessageDelayed(1,1000);
                        countdown--;
                        sendCodeButton.setText(countdown+"秒后重发");
                    }else {
                        sendCodeButton.setSelected(false);
                        sendCodeButton.setClickable(true);
                        sendCodeButton.setText("获取验证码");
                        // Reset so the next successful send starts again from 60.
                        countdown=60;
                    }
                }
            };
        }
        // This first tick updates the label at once instead of waiting a second.
        if (countdown>0){
            countdownHandler.sendEmptyMessageDelayed(1,1000);
            countdown--;
            sendCodeButton.setText(countdown+"秒后重发");
        }
    }

    private void submitVerifyCode() {
        String phoneNumber=phoneText.getText().toString().trim();
        String verifyCode=codeInput.getText().toString().trim();
        // FormValidator decides whether the number and code are usable; when it returns false, no
        // request is sent.
        if (FormValidator.validatePhoneAndCode(activity,phoneNumber,verifyCode)){
            OkHttpUtils.post(ApiUrls.verifyCodeUrl)
                    .headers("token",prefs.getString("token"))
                    .params("phoneNum",phoneNumber)
                    .params("code",verifyCode)
                    .execute(new StringCallback() {
                        @Override
                        public void onBefore(BaseRequest request) {
                            // Shown before the request goes out, so every reply path below can
                            // dismiss it.
                            loadingDialog= DialogUtils.showLoadingDialogWithMessage(activity,"正在操作");
                        }

                        @Override
                        public void onResponse(boolean isFromCache, String s, Request request, Response response) {

                            try {
                                JSONObject jsonObject=new JSONObject(s);
                                if ("success".equals(jsonObject.getString("result"))){
                                    loadingDialog.dismiss();
                                    // On success "detail" carries whether the code matched; a
                                    // value that cannot be read as a boolean throws and lands in
                                    // the catch below.
                                    if (jsonObject.getBoolean("detail")){
                                        DoctorDataHelper.showToast(activity,"验证成功");
                                        // Any other bindType, including null, opens no new screen,
                                        // but the activity still finishes.
                                        if ("BindAlipay".equals(bindType)){
                                            startActivity(new Intent(activity,BindAipayActivity.class));
                                        }else if ("BindCard".equals(bindType)){
                                            startActivity(new Intent(activity,BindBankCardActivity.class));
                                        }
                                        finish();
                                    }else {
                                        // A wrong code keeps the user on this screen with the
                                        // dialog already dismissed, so they can enter the code
                                        // again.
                                        DoctorDataHelper.showToast(activity,"验证码错误");
                                    }
                                }else {
                                    loadingDialog.dismiss();
                                    String failReason=jsonObject.getString("detail");
                                    // An expired login clears the isLogin flag and opens
                                    // LoginActivity; every other failure reason gets the generic
                                    // server message.
                                    if ("illegalLogin".equals(failReason)){
                                        loadingDialog.dismiss();
                                        DoctorDataHelper.showToast(activity,"账号过期，请重新登录");
                                        prefs.putBoolean("isLogin",false);
                                        startActivity(new Intent(activity,LoginActivity.class));
                                    }else {
                                        DoctorDataHelper.showToast(activity,"服务器开小差去了，马上回来！");
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                loadingDialog.dismiss();
                                DoctorDataHelper.showToast(activity,"服务器开小差去了，马上回来！");
                            }
                        }

                        @Override
                        public void onError(boolean isFromCache, Call call, Response response, Exception e) {
                            // Null- and showing-checked before dismiss, since this callback does
                            // not depend on onBefore having shown the dialog.
                            if ((loadingDialog!=null)&&(loadingDialog.isShowing())){
                                loadingDialog.dismiss();
                            }
                            DoctorDataHelper.showToast(activity,"网络连接错误，请检查您的网络设置");
                        }
                    });
        }

    }


    public void initViews() {

        backButton= (ImageView) findViewById(R.id.finish_back);
        titleText= (TextView) findViewById(R.id.page_title);
        phoneText= (TextView) findViewById(R.id.bind_phone_number);
        codeInput= (EditText) findViewById(R.id.verify_code);
        sendCodeButton= (TextView) findViewById(R.id.send_verify_code);
        submitButton= (Button) findViewById(R.id.bind_submit);

        DoctorDataHelper.setStatusBarColor(activity);


    }


    public void initData() {

        titleText.setText("兑换收益");
        String phoneNum=prefs.getString("phone");
        // An empty stored number leaves the layout's own text in place, and sendVerifyCode's
        // format check then rejects it.
        if (!TextUtils.isEmpty(phoneNum)){
            phoneText.setText(phoneNum);
        }
        // May be null when the extra is absent; submitVerifyCode then opens no binding screen.
        bindType=getIntent().getStringExtra(ExtraKeys.accountTypeKey);
    }

    public void bindListeners() {

        backButton.setOnClickListener(this);
        sendCodeButton.setOnClickListener(this);
        submitButton.setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.finish_back:
                finish();
                break;
            case R.id.send_verify_code:
                sendVerifyCode();
                break;
            case R.id.bind_submit:
                submitVerifyCode();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verify_phone);
        ((MyApplication)getApplication()).addActivity(this);
        initViews();
        initData();
        bindListeners();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Page statistics are paired with the call in onResume.
        com.analytics.agent.PageStatistics.onPause(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        com.analytics.agent.PageStatistics.onResume(this);
    }
}
