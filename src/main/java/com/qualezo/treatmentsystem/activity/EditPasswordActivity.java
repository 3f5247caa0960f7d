/*
 * Lets a doctor reset the password of an account identified by phone number, using an SMS
 * verification code. sendVerifyCode checks the number locally and asks the server to send a code;
 * on success it starts a countdown that keeps the send control disabled for about 60 seconds.
 * submitPasswordChange validates phone, password and code with FormValidator, then posts them with
 * the password passed through PasswordEncryptor. On success it opens LoginActivity and closes this
 * screen. Both requests use OkHttpUtils StringCallback handlers that parse the JSON reply's
 * "result" field.
 */
package com.qualezo.treatmentsystem.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.lzy.okhttputils.OkHttpUtils;
import com.lzy.okhttputils.callback.StringCallback;
import com.lzy.okhttputils.request.BaseRequest;
import com.lzy.okhttputils.request.PostRequest;
import com.marlonmafra.android.widget.EditTextPassword;
import com.qualezo.treatmentsystem.R;
import com.qualezo.treatmentsystem.application.MyApplication;
import com.qualezo.treatmentsystem.util.DialogUtils;
import com.qualezo.treatmentsystem.util.DoctorDataHelper;
import com.qualezo.treatmentsystem.util.FormValidator;
import com.qualezo.treatmentsystem.util.PasswordEncryptor;
import com.qualezo.treatmentsystem.util.PhoneUtils;
import com.qualezo.treatmentsystem.util.UserInfoPrefs;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class EditPasswordActivity extends AppCompatActivity implements View.OnClickListener {
    private EditPasswordActivity self = this;
    private ImageView backButton;
    private TextView titleText;
    private EditText phoneEdit;
    private EditText verifyCodeEdit;
    private TextView sendCodeText;
    private EditTextPassword passwordEdit;
    private Button editButton;

    /**
     * Built on the first countdown and reused for later ones; it posts delayed messages to itself
     * to tick once a second.
     */
    private Handler handler;
    private int countdown = 60; // 倒计时计数器，60秒
    /**
     * Set only in the change request's onBefore, and dismissed on every path of that request's
     * onResponse and onError.
     */
    private Dialog loadingDialog;

    private UserInfoPrefs preferences;

    /**
     * 修改密码
     */
    private void submitPasswordChange(){
        // Inputs are trimmed, so " 123456 " is sent as "123456"; nothing is posted unless
        // FormValidator.validateRegisterForm returns true.
        String phone = phoneEdit.getText().toString().trim();
        String password = passwordEdit.getText().toString().trim();
        String verifyCode = verifyCodeEdit.getText().toString().trim();
        if (FormValidator.validateRegisterForm(self,phone,password,verifyCode)){
            // The account and code go out as typed, while the new password is replaced by
            // PasswordEncryptor.encrypt's output.
            PostRequest request = OkHttpUtils.post("https://www.medical-app.example:8443/app/doctor/changePwd.do")
                    .params("account",phone)
                    .params("newPwd", PasswordEncryptor.encrypt(password))
                    .params("codeInput",verifyCode);
            request.execute(new StringCallback() {
                @Override
                public void onResponse(boolean isFromCache, String s, Request request, Response response) {
                    try {
                        // A body that is not JSON, or lacks "result" (or "detail" on failure),
                        // makes org.json throw JSONException, which reaches the catch below with
                        // the generic server error.
                        JSONObject json = new JSONObject(s);
                        String result = json.getString("result");
                        String errorMessage = "服务器错误";
                        String reason = null;
                        // Only the exact string "success" counts; the user is then sent to
                        // LoginActivity and this screen is finished.
                        if ("success".equals(result)){
                            loadingDialog.dismiss();
                            DoctorDataHelper.showToast(self,"密码修改成功，请重新登录");
                            startActivity(new Intent(self,LoginActivity.class));
                            finish();
                        }else {
                            loadingDialog.dismiss();
                            // On a non-success result, "detail" selects the message. Codes other
                            // than the three listed keep the generic server error.
                            reason = json.getString("detail");
                            switch (reason){
                                case "unknownError":
                                    errorMessage = "服务器错误";
                                    break;
                                case "auth_code_error":
                                    errorMessage = "验证码错误";
                                    break;
                                case "user_not_found":
                                    errorMessage = "该用户尚未注册";
                                    break;
                            }

                            DoctorDataHelper.showToast(self,errorMessage);
                        }
                    }catch (JSONException e){
                        e.printStackTrace();
                        loadingDialog.dismiss();
                        DoctorDataHelper.showToast(self,"服务器错误");
                    }

                }

                @Override
                public void onBefore(BaseRequest request) {
                    // Runs before the request goes out, which is how loadingDialog has a value
                    // when the other two callbacks dismiss it.
                    loadingDialog = DialogUtils.showLoadingDialogWithMessage(self,"正在操作");
                }

                @Override
                public void onError(boolean isFromCache, Call call, Response response, Exception e) {
                    // Request failures end here without reading any body; the dialog is closed and
                    // a connectivity message shown.
                    loadingDialog.dismiss();
                    DoctorDataHelper.showToast(self,"网络连接错误，请检查您的网络设置");
                }
            });
        }
    }

    /**
     * 发送验证码
     */
    private void sendVerifyCode(){
        // Disabled at once to stop repeat taps. It becomes clickable again on a bad phone number,
        // a non-success or unreadable result, a network error, or when the countdown ends.
        sendCodeText.setClickable(false);
        String phone = phoneEdit.getText().toString().trim();
        //判断手机号码格式是否正确
        if (!PhoneUtils.isValidPhone(phone)){
            DoctorDataHelper.showToast(this,"手机号码格式不正确");
            sendCodeText.setClickable(true);
            return;
        }

        // Posts the trimmed phone under "telephone", with the request tagged by this activity.
        OkHttpUtils.post("https://www.medical-app.example:8443/app/doctor/sendMessage.do")
                .tag(this)
                .params("telephone",phone)
                .execute(new StringCallback() {
                    @Override
                    public void onResponse(boolean isFromCache, String s, Request request, Response response) {
                        try {
                            JSONObject json = new JSONObject(s);
                            //解析返回结果
                            String result = json.get("result").toString();
                            if (!"success".equals(result)){
                                sendCodeText.setClickable(true);
                                DoctorDataHelper.showToast(self,"验证码发送失败");
                                return;
                            }

                            //开始倒计时
                            startCountdown();

                        } catch (JSONException e) {
                            e.printStackTrace();
                            sendCodeText.setClickable(true);
                            DoctorDataHelper.showToast(self,"验证码发送失败");
                        }

                    }

                    @Override
                    public void onError(boolean isFromCache, Call call, Response response, Exception e) {
                        sendCodeText.setClickable(true);
                        DoctorDataHelper.showToast(self,"网络连接错误，请检查您的网络设置");
                    }
                });
    }

    /***
     * 倒计时结束后可以重发验证码
     */
    private void startCountdown(){
        // The control stays selected until the countdown ends, and the handler can be reused
        // because countdown is reset to 60 at the end of each run.
        sendCodeText.setSelected(true);
        if (handler == null){
            handler = new Handler(){
                @Override
                public void handleMessage(Message msg) {
                    // Trace from 60: the first call drops it to 59 and shows "59秒后重发". Each tick a
                    // second later repeats that, until the tick that takes 1 to 0 shows "0秒后重发"
                    // and still posts. That last message, about 60 seconds after the start, finds
                    // 0, restores the label and clickability and resets countdown.
                    if (countdown > 0) {
                        // The next tick is scheduled before the decrement, so one more tick is
                        // posted even on the step that reaches 0, and that tick runs the reset
                        // branch.
                        handler.sendEmptyMessageDelayed(1, 1000);
                        countdown--;
                        sendCodeText.setText(countdown + "秒后重发");
                    } else {
                        sendCodeText.setSelected(false);
                        sendCodeText.setClickable(true);
                        sendCodeText.setText("获取验证码");
                        countdown = 60;
                    }
                }
            };
        }

        // Performs the first tick at once, the same step handleMessage does, so the label changes
        // immediately instead of a second later.
        if (countdown > 0) {
            handler.sendEmptyMessageDelayed(1, 1000);
            countdown--;
            sendCodeText.setText(countdown + "秒后重发");
        }
    }

    public void initViews() {
        titleText = (TextView)findViewById(R.id.page_title);
        backButton = (ImageView)findViewById(R.id.finish_back);
        phoneEdit = (EditText)findViewById(R.id.phone_number);
        verifyCodeEdit = (EditText)findViewById(R.id.verify_code);
        sendCodeText = (TextView)findViewById(R.id.send_verify_code);
        passwordEdit = (EditTextPassword)findViewById(R.id.userpassword);
        // The shared submit text is hidden because this screen submits through button_edit
        // instead.
        findViewById(R.id.text_submit).setVisibility(View.GONE);
        editButton = (Button)findViewById(R.id.button_edit);
        DoctorDataHelper.setStatusBarColor(self);
    }

    public void initData() {
        titleText.setText("修改密码");
        preferences = UserInfoPrefs.getInstance();
    }

    public void setListeners() {
        backButton.setOnClickListener(this);
        sendCodeText.setOnClickListener(this);
        editButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Back closes the screen without sending anything; the other two ids start the two network
        // requests.
        switch (v.getId()){
            case R.id.finish_back:
                finish();
                break;
            case R.id.send_verify_code:
                sendVerifyCode();
                break;
            case R.id.button_edit:
                submitPasswordChange();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_password);
        ((MyApplication)getApplication()).addActivity(this);
        // initData and setListeners use the views initViews finds, so this order must hold.
        initViews();
        initData();
        setListeners();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Each pause and resume is forwarded to PageStatistics with this activity.
        com.analytics.agent.PageStatistics.onPause(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        com.analytics.agent.PageStatistics.onResume(this);
    }
}
