/*
 * Registers a doctor account with a phone number, then logs in and signs in to the chat service so
 * the user lands on the home screen. Tapping the register button first asks for the phone-state
 * permission; only the granted path reads the device ID and calls submitRegister. After the server
 * confirms, loginWithAccount posts the same credentials, then saveUserInfo copies the returned
 * profile into UserInfoPrefs, and loginHuanxin signs in through EMClient. One loading dialog spans
 * all three requests, and the last step to finish dismisses it. A separate send-code button runs a
 * 60-second Handler countdown that blocks resending.
 */
package com.qualezo.treatmentsystem.activity;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.google.gson.Gson;
import com.hyphenate.EMCallBack;
import com.hyphenate.chat.EMClient;
import com.hyphenate.easeui.utils.SpUtils;
import com.karumi.dexter.PermissionToken;
import com.lzy.okhttputils.OkHttpUtils;
import com.lzy.okhttputils.callback.StringCallback;
import com.lzy.okhttputils.request.BaseRequest;
import com.marlonmafra.android.widget.EditTextPassword;
import com.qualezo.treatmentsystem.R;
import com.qualezo.treatmentsystem.application.MyApplication;
import com.qualezo.treatmentsystem.bean.UserInfoAPP;
import com.qualezo.treatmentsystem.chat.ChatManager;
import com.qualezo.treatmentsystem.data.model.UserInfo;
import com.qualezo.treatmentsystem.config.ExtraKeys;
import com.qualezo.treatmentsystem.util.DialogUtils;
import com.qualezo.treatmentsystem.util.DoctorDataHelper;
import com.qualezo.treatmentsystem.util.FormValidator;
import com.qualezo.treatmentsystem.util.PasswordEncryptor;
import com.qualezo.treatmentsystem.util.PhoneUtils;
import com.qualezo.treatmentsystem.util.UserInfoPrefs;

import java.util.List;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用户注册界面
 */

public class RegisterActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Holds this activity so the anonymous callbacks below can pass it as a context without
     * writing RegisterActivity.this.
     */
    private RegisterActivity activity = this;
    private TextView tvTitle, tvSendVerifyCode, tvUserProtocol;
    private ImageView ivBack;
    private EditText etPhone, etVerifyCode, etInviteCode;
    private EditTextPassword etPassword;
    private Button btnRegisterLogin;
    private UserInfoPrefs prefs;
    /**
     * Seconds left before another code can be requested. It counts down from 60 and is set back to
     * 60 when the countdown ends, so the next send starts from the full value.
     */
    private int countdownSeconds = 60;
    /**
     * Created lazily by the first successful send and kept for later sends, which share it with
     * countdownSeconds.
     */
    private Handler countdownHandler;//验证码倒计时
    /**
     * Shown in the register request's onBefore and left open through the login and chat sign-in.
     * Each failure branch and the final success dismisses it.
     */
    private Dialog loadingDialog;
    private Gson gson;
    private UserInfoAPP userInfo;
    /**
     * Set only in onPermissionGranted just before submitRegister runs, so each registration sends
     * the value read right then.
     */
    private String equipmentId;
    /**
     * Built in initData, which onCreate runs before setListeners, so it exists before the register
     * button can be tapped.
     */
    private com.karumi.dexter.listener.single.PermissionListener permissionListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        ((MyApplication) getApplication()).addActivity(activity);
        initViews();
        initData();
        setListeners();
    }

    public void initViews() {
        tvTitle = (TextView) findViewById(R.id.page_title);
        ivBack = (ImageView) findViewById(R.id.finish_back);
        etPhone = (EditText) findViewById(R.id.phone_number);
        etVerifyCode = (EditText) findViewById(R.id.verify_code);
        etInviteCode = (EditText) findViewById(R.id.invite_code);
        tvSendVerifyCode = (TextView) findViewById(R.id.send_verify_code);
        etPassword = (EditTextPassword) findViewById(R.id.userpassword);
        tvUserProtocol = (TextView) findViewById(R.id.user_protocol);
        btnRegisterLogin = (Button) findViewById(R.id.button_register_login);
        DoctorDataHelper.setStatusBarColor(this);
    }

    public void initData() {
        tvTitle.setText("注册账号");
        prefs = UserInfoPrefs.getInstance();

        //权限请求回调
        permissionListener = new com.karumi.dexter.listener.single.PermissionListener() {
            @Override
            public void onPermissionGranted(com.karumi.dexter.listener.PermissionGrantedResponse response) {//权限已授予
                TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
                equipmentId = telephonyManager.getDeviceId();//获取手机唯一标识——IMEI
                submitRegister();
            }

            @Override
            public void onPermissionDenied(com.karumi.dexter.listener.PermissionDeniedResponse response) {//权限已被拒绝
                // The settings dialog appears only after a permanent denial, because the
                // permission can then only be turned on from the system settings.
                if (response.isPermanentlyDenied()) {
                    DialogUtils.showPermissionSettingsDialog(activity, "在设置-应用-分级诊疗系统-权限中开启手机状态权限，以正常使用示例健康功能");
                }
            }

            @Override
            public void onPermissionRationaleShouldBeShown(com.karumi.dexter.listener.PermissionRequest permission, PermissionToken token) {
                // The token goes to the rationale dialog so the user's choice there can continue
                // or cancel the pending request.
                DialogUtils.showPermissionRationaleDialog(activity, "请您开启手机状态的权限，以正常使用分级诊疗系统功能", token);//展示权限向用户请求的对话框
            }
        };
    }

    public void setListeners() {
        ivBack.setOnClickListener(this);
        tvSendVerifyCode.setOnClickListener(this);
        btnRegisterLogin.setOnClickListener(this);
        tvUserProtocol.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.finish_back:
                finish();
                break;
            case R.id.send_verify_code:
                sendVerifyCode();
                break;
            case R.id.button_register_login:
                // The button does not submit directly. Each tap runs a new permission check, and
                // registration starts only from the granted callback.
                com.karumi.dexter.Dexter.checkPermission(permissionListener, Manifest.permission.READ_PHONE_STATE);//请求权限
                break;
            case R.id.user_protocol:
                startActivity(new Intent(activity, ShowWebActivity.class).putExtra("htmltype", "protocol"));
                break;
            default:
                break;
        }
    }

    /**
     * 发送验证码
     */
    private void sendVerifyCode() {
        // The button is disabled at once so repeated taps cannot send several SMS requests while
        // one is pending. The invalid-phone, server-failure, unreadable-reply and network-error
        // branches turn it back on. Success leaves it off until the countdown ends.
        tvSendVerifyCode.setClickable(false);
        // The phone number is trimmed before the check, so leading or trailing spaces do not make
        // a valid number fail.
        final String phone = etPhone.getText().toString().trim();
        if (!PhoneUtils.isValidPhone(phone)) {
            DoctorDataHelper.showToast(activity, "手机号码格式不正确");
            tvSendVerifyCode.setClickable(true);
            return;
        }
        OkHttpUtils.post("https://server.example:8443/app/doctor/sendMessage.do")
                .tag(this)
                .params("telephone", phone)
                .execute(new StringCallback() {
                    @Override
                    public void onResponse(boolean isFromCache, String s, Request request, Response response) {
                        try {
                            JSONObject jsonObject = new JSONObject(s);
                            // If "result" is missing or the reply is not JSON, a JSONException is
                            // thrown and the catch below turns the button back on.
                            String code = jsonObject.get("result").toString();
                            if ("success".equals(code)) {
                                // On success the button stays unclickable. Only the countdown's
                                // final tick turns it back on.
                                startCountdown();
                            } else {
                                tvSendVerifyCode.setClickable(true);
                                DoctorDataHelper.showToast(activity, "验证码发送失败");
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            tvSendVerifyCode.setClickable(true);
                            DoctorDataHelper.showToast(activity, "验证码发送失败");
                        }
                    }

                    @Override
                    public void onError(boolean isFromCache, Call call, Response response, Exception e) {
                        tvSendVerifyCode.setClickable(true);
                        DoctorDataHelper.showToast(activity, "网络连接错误，请检查您的网络设置");
                    }
                });
    }

    /**
     * 开始倒计时
     */
    private void startCountdown() {
        // The selected state marks the button as counting down. The handler's final branch clears
        // it.
        tvSendVerifyCode.setSelected(true);
        if (countdownHandler == null) {
            countdownHandler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    // Each message either schedules the next tick and lowers the count, or ends
                    // the run. Trace: the first tick shows 59; after 59 more messages the label
                    // reads "0秒后重发"; the message one second later finds 0 and resets. The button
                    // is re-enabled about 60 seconds after the send.
                    if (countdownSeconds > 0) {
                        countdownHandler.sendEmptyMessageDelayed(1, 1000);
                        countdownSeconds--;
                        tvSendVerifyCode.setText(countdownSeconds + "秒后重发");
                    } else {
                        tvSendVerifyCode.setSelected(false);
                        tvSendVerifyCode.setClickable(true);
                        tvSendVerifyCode.setText("获取验证码");
                        countdownSeconds = 60;
                    }
                }
            };
        }
        // The first tick runs here directly, so the label changes at once instead of after a
        // one-second delay.
        if (countdownSeconds > 0) {
            countdownHandler.sendEmptyMessageDelayed(1, 1000);
            countdownSeconds--;
            tvSendVerifyCode.setText(countdownSeconds + "秒后重发");
        }
    }

    /**
     * 提交注册
     */
    private void submitRegister() {
        final String account = etPhone.getText().toString().trim();
        final String password = etPassword.getText().toString().trim();
        String verifyCode = etVerifyCode.getText().toString().trim();
        String inviteCode = etInviteCode.getText().toString().trim();
        // When validation fails, no request is sent and no loading dialog appears.
        if (FormValidator.validateRegisterForm(activity, account, password, verifyCode)) {
            OkHttpUtils.post("https://server.example:8443/app/doctor/register.do")
                    .params("account", account)
                    .params("password", PasswordEncryptor.encrypt(password))
                    .params("invitedCode", inviteCode)
                    .params("codeInput", verifyCode)
                    .params("equipmentId", "" + equipmentId)
                    .execute(new StringCallback() {
                        @Override
                        public void onBefore(BaseRequest request) {
                            loadingDialog = DialogUtils.showLoadingDialog(activity);
                        }

                        @Override
                        public void onResponse(boolean isFromCache, String s, Request request, Response response) {
                            try {
                                JSONObject jsonObject = new JSONObject(s);
                                String code = jsonObject.getString("result");
                                if ("success".equals(code)) {
                                    // The dialog stays open on success. The password is passed
                                    // already encrypted, and loginWithAccount sends it unchanged,
                                    // so both requests carry the same encrypted form.
                                    loginWithAccount(account, PasswordEncryptor.encrypt(password));
                                } else {
                                    loadingDialog.dismiss();
                                    // A failure reply without "detail" throws here and ends in the
                                    // catch block's generic message.
                                    String errorType = jsonObject.getString("detail");
                                    String errorMessage = "服务器错误";
                                    // This maps server detail codes to messages. Any other code
                                    // keeps the generic server error.
                                    switch (errorType) {
                                        case "auth_code_error":
                                            errorMessage = "验证码错误";
                                            break;
                                        case "account_exist":
                                            errorMessage = "该号码已注册";
                                            break;
                                        case "invited_code_error":
                                            errorMessage = "邀请码错误";
                                            break;
                                        // This code maps to the same generic text as an unknown
                                        // code.
                                        case "huanxin_register_failure":
                                            errorMessage = "服务器错误";
                                            break;
                                    }
                                    DoctorDataHelper.showToast(activity, errorMessage);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                loadingDialog.dismiss();
                                DoctorDataHelper.showToast(activity, "服务器开小差去了，马上回来！");
                            }
                        }

                        @Override
                        public void onError(boolean isFromCache, Call call, Response response, Exception e) {
                            loadingDialog.dismiss();
                            DoctorDataHelper.showToast(activity, "网络连接错误，请检查您的网络设置");
                        }
                    });
        }
    }

    /**
     * 使用注册的帐号登录app
     */
    private void loginWithAccount(final String account, final String password) {
        OkHttpUtils.post("https://server.example:8443/app/doctor/login.do")
                .params("account", account)
                .params("password", password)
                .execute(new StringCallback() {
                    @Override
                    public void onResponse(boolean isFromCache, String s, Request request, Response response) {
                        // The Gson instance is stored in the field because saveUserInfo uses it to
                        // serialize the token, so it must be set before saveUserInfo runs.
                        gson = new Gson();
                        try {
                            JSONObject jsonObject = new JSONObject(s);
                            String code = jsonObject.getString("result");
                            if ("success".equals(code)) {
                                // The whole reply is parsed into UserInfoAPP and saved before the
                                // push alias and chat sign-in, which read the same doctor object.
                                userInfo = gson.fromJson(s, UserInfoAPP.class);
                                saveUserInfo();
                                // The push alias is the doctor's numeric id as a string. Passing
                                // null tags sets only the alias.
                                JPushInterface.setAliasAndTags(getApplicationContext(), userInfo.getDetail().getDoctor().getId() + "", null, null);
                                UserInfoAPP.DetailBean.DoctorBean doctor = userInfo.getDetail().getDoctor();
                                String hxAccount = doctor.getHxAccount();
                                String hxPassword = doctor.getHxPassword();
                                loginHuanxin(hxAccount, hxPassword);
                            } else {
                                loadingDialog.dismiss();
                                // Detail codes other than the two below only dismiss the dialog
                                // and show no message.
                                String errorType = jsonObject.getString("detail");
                                if ("user_not_found".equals(errorType)) {
                                    DoctorDataHelper.showToast(activity, "该账号尚未注册");
                                } else if ("login_failure".equals(errorType)) {
                                    DoctorDataHelper.showToast(activity, "账号或密码错误");
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            loadingDialog.dismiss();
                            DoctorDataHelper.showToast(activity, "服务器开小差去了，马上回来！");
                        }
                    }

                    @Override
                    public void onError(boolean isFromCache, Call call, Response response, Exception e) {
                        loadingDialog.dismiss();
                        DoctorDataHelper.showToast(activity, "网络连接错误，请检查您的网络设置");
                    }
                });
    }

    /**
     * 登录环信帐号
     */
    private void loginHuanxin(final String account, final String password) {
        // The chat login runs on ChatManager's executor, off the UI thread. Each EMCallBack result
        // returns to the UI thread through runOnUiThread before it touches the dialog or views.
        ChatManager.getInstance().getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                EMClient.getInstance().login(account, password, new EMCallBack() {
                    @Override
                    public void onSuccess() {
                        // The chat user is switched and saved on the callback's thread, before the
                        // UI work is queued.
                        ChatManager.getInstance().switchUser(new UserInfo(account));
                        ChatManager.getInstance().getDaoManager().saveUser(new UserInfo(account));
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Success dismisses the dialog, sets isLogin, opens HomeActivity
                                // and finishes this screen, so Back does not return to
                                // registration.
                                loadingDialog.dismiss();
                                Toast.makeText(activity, "登录成功", Toast.LENGTH_SHORT).show();
                                prefs.putBoolean("isLogin", true);
                                Intent intent = new Intent(activity, HomeActivity.class);
                                startActivity(intent);
                                finish();
                            }
                        });
                    }

                    @Override
                    public void onProgress(int progress, String status) {

                    }

                    @Override
                    public void onError(final int code, final String message) {
                        RegisterActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                loadingDialog.dismiss();
                                // The SDK reporting that the user is already logged in is handled
                                // the same way as a successful login.
                                if ("User is already login".equals(message)) {
                                    Toast.makeText(activity, "登录成功", Toast.LENGTH_SHORT).show();
                                    prefs.putBoolean("isLogin", true);
                                    Intent intent = new Intent(activity, HomeActivity.class);
                                    startActivity(intent);
                                    finish();
                                } else {
                                    // A failed chat sign-in sets isLogin back to false, undoing
                                    // the true that saveUserInfo wrote earlier.
                                    prefs.putBoolean("isLogin", false);
                                    Toast.makeText(activity, "登录失败" + message, Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * 保存用户信息
     */
    private void saveUserInfo() {
        // Requires userInfo and gson to be set first, which loginWithAccount does just before
        // calling this.
        UserInfoAPP.DetailBean.DoctorBean doctor = userInfo.getDetail().getDoctor();
        prefs.putBoolean("isLogin", true);
        prefs.putString("goldNum", doctor.getGold() + "");
        prefs.putString(ExtraKeys.medicineCoinKey, doctor.getCoin() + "");
        // The token object is stored as JSON text and then copied into SpUtils under the same key,
        // so both stores hold the same string.
        prefs.putString("token", gson.toJson(userInfo.getDetail().getToken()));
        SpUtils.getInstance().save("token", prefs.getString("token"));
        prefs.putString("inviteCode", doctor.getInviteCode());
        prefs.putString("image", doctor.getHeadImage());
        prefs.putString(ExtraKeys.realnameKey, doctor.getRealname());
        prefs.putString(ExtraKeys.nicknameKey, doctor.getNickname());
        prefs.putString("sex", doctor.getSex());
        prefs.putString(ExtraKeys.departmentKey, doctor.getDepartment());
        prefs.putString("phone", doctor.getTelephone());
        prefs.putString("accouont", doctor.getAccount());
        prefs.putString(ExtraKeys.hxAccountKey, doctor.getHxAccount());
        prefs.putString(ExtraKeys.hxPasswordKey, doctor.getHxPassword());
        prefs.putString(ExtraKeys.userIdKey, doctor.getId() + "");
        prefs.putString(ExtraKeys.skillKey, doctor.getSkill());
        prefs.putString(ExtraKeys.descKey, doctor.getIntroduction());
        prefs.putString(ExtraKeys.checkStatusKey, doctor.getCheckStatus());
        prefs.putString(ExtraKeys.signAmountKey, doctor.getSignAmount() + "");
        prefs.putString(ExtraKeys.transAmountKey, doctor.getTransAmount() + "");
        prefs.putString(ExtraKeys.appraiseRateKey, doctor.getAppraiseRate() + "");

        //存储实名认证信息
        prefs.putString("idcardnum", doctor.getIdNumber() + "");
        // At most two ID images are kept. With two or more, the first two are stored. With one, it
        // is stored only when non-empty. With none, nothing is written, so values saved earlier
        // under these keys stay as they were.
        List<String> idFiles = doctor.getIdFiles();
        if (idFiles.size() > 1) {
            prefs.putString("idcardone", idFiles.get(0) + "");
            prefs.putString("idcardtwo", idFiles.get(1) + "");
        } else if (idFiles.size() > 0 && !TextUtils.isEmpty(idFiles.get(0))) {
            prefs.putString("idcardone", idFiles.get(0) + "");
        }
        // License images follow the same one-or-two rule as the ID images above.
        List<String> licenseFiles = doctor.getLicenseFiles();
        if (licenseFiles.size() > 1) {
            prefs.putString("licenseone", licenseFiles.get(0) + "");
            prefs.putString("licensetwo", licenseFiles.get(1) + "");
        } else if (licenseFiles.size() > 0 && !TextUtils.isEmpty(licenseFiles.get(0))) {
            prefs.putString("licenseone", licenseFiles.get(0) + "");
        }
        prefs.putString("workhospital", doctor.getHospital() + "");

        //存储医生定位信息
        UserInfoAPP.DetailBean.DoctorBean.HospitalDetailBean hospitalDetail = doctor.getHospitalDetail();
        // Coordinates are written only when hospital details exist. Otherwise any previously
        // stored coordinates are left unchanged.
        if (hospitalDetail != null) {
            prefs.putString(ExtraKeys.longitudeKey, hospitalDetail.getLongitude() + "");
            prefs.putString(ExtraKeys.latitudeKey, hospitalDetail.getLatitude() + "");
        }
        prefs.putString(ExtraKeys.titleKey, doctor.getProfession() + "");
        // Both refresh flags are set to true after every successful login save.
        prefs.putBoolean(ExtraKeys.isContactRefreshKey, true);
        prefs.putBoolean(ExtraKeys.isMessageRefreshKey, true);
    }

    @Override
    public void onPause() {
        super.onPause();
        // PageStatistics.onPause and onResume are called as a pair so the page's visible time is
        // counted between them.
        com.analytics.agent.PageStatistics.onPause(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        com.analytics.agent.PageStatistics.onResume(this);
    }
}
