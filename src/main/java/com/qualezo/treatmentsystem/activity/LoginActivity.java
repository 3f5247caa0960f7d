/*
 * Signs a doctor in to two services in sequence. It posts the phone number and the encrypted
 * password to the app server. On success it maps the JSON into UserInfoAPP with Gson, copies
 * profile fields into UserInfoPrefs and sets the push alias to the doctor id. It then logs in to
 * the chat SDK with the account and password from that response, on ChatManager's executor.
 * HomeActivity opens only after the chat login succeeds or reports the user as already logged in.
 * The loading dialog is created in onBefore and closed on each path that ends the attempt.
 */
package com.qualezo.treatmentsystem.activity;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.google.gson.Gson;
import com.hyphenate.EMCallBack;
import com.hyphenate.chat.EMClient;
import com.hyphenate.easeui.utils.SpUtils;
import com.lzy.okhttputils.OkHttpUtils;
import com.lzy.okhttputils.callback.StringCallback;
import com.lzy.okhttputils.request.BaseRequest;
import com.lzy.okhttputils.request.PostRequest;
import com.marlonmafra.android.widget.EditTextPassword;
import com.qualezo.treatmentsystem.R;
import com.qualezo.treatmentsystem.application.MyApplication;
import com.qualezo.treatmentsystem.bean.UserInfoAPP;
import com.qualezo.treatmentsystem.chat.ChatManager;
import com.qualezo.treatmentsystem.data.model.UserInfo;
import com.qualezo.treatmentsystem.config.ExtraKeys;
import com.qualezo.treatmentsystem.util.DialogUtils;
import com.qualezo.treatmentsystem.util.DoctorDataHelper;
import com.qualezo.treatmentsystem.util.PasswordEncryptor;
import com.qualezo.treatmentsystem.util.UserInfoPrefs;

import java.util.List;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity implements View.OnClickListener {

    private LoginActivity self = this;
    private Button loginButton;
    private View clearPhoneButton;
    private EditText phoneInput;
    private TextView forgetPasswordText;
    private TextView registerText;
    /**
     * Read when the activity is constructed, so it is ready before onCreate restores the saved
     * phone.
     */
    private UserInfoPrefs prefs = UserInfoPrefs.getInstance();
    private EditTextPassword passwordInput;
    private Dialog loadingDialog;
    /**
     * Created in restoreSavedPhone during onCreate, before any login response can arrive.
     */
    private Gson gson;
    private UserInfoAPP userInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        // 收集需要关闭的activity
        MyApplication myApplication = (MyApplication) getApplication();
        myApplication.addActivity(this);
        initViews();
        // Fills in the phone number saved by the last successful login, when one exists.
        restoreSavedPhone();
        setListeners();
    }

    @Override
    public void onBackPressed() {
        // Replaces the default back behaviour: back calls the application's onTerminate instead of
        // just closing this screen.
        MyApplication myApplication = (MyApplication) getApplication();
        myApplication.onTerminate();
    }

    private void initViews() {
        phoneInput = (EditText) findViewById(R.id.phone_number);
        passwordInput = (EditTextPassword) findViewById(R.id.userpassword);
        loginButton = (Button) findViewById(R.id.button_login);
        registerText = (TextView) findViewById(R.id.user_register);
        forgetPasswordText = (TextView) findViewById(R.id.forget_password);
        clearPhoneButton = findViewById(R.id.icon_delete);
        // 状态栏颜色
        com.jaeger.library.StatusBarUtil.setColor(this, Color.WHITE, 255);
    }

    private void restoreSavedPhone() {
        String phone = prefs.getString("phone");
        if (!TextUtils.isEmpty(phone)) {
            phoneInput.setText(phone);
        }
        gson = new Gson();
    }

    private void setListeners() {
        loginButton.setOnClickListener(this);
        registerText.setOnClickListener(this);
        forgetPasswordText.setOnClickListener(this);
        clearPhoneButton.setOnClickListener(this);
        phoneInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // beforeTextChanged hides the clear button and onTextChanged shows it again. As a
                // result, the button is visible only while the field is non-empty.
                clearPhoneButton.setVisibility(View.GONE);
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (!TextUtils.isEmpty(s)){
                    clearPhoneButton.setVisibility(View.VISIBLE);
                }else {
                    clearPhoneButton.setVisibility(View.GONE);
                }

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_login:
                doLogin();
                break;
            case R.id.user_register:
                // 跳转到注册界面
                Intent registerIntent = new Intent(LoginActivity.this, RegisterActivity.class);
                startActivity(registerIntent);
                break;
            case R.id.forget_password:
                // 跳转到修改密码界面
                Intent forgetIntent = new Intent(self, EditPasswordActivity.class);
                startActivity(forgetIntent);
                break;
            case R.id.icon_delete:
                // Setting empty text fires the watcher, which hides the clear button again.
                phoneInput.setText("");
                break;
            default:
                break;
        }
    }

    /**
     * 登录到服务器，获取用户的信息
     */
    private void doLogin() {
        String account = phoneInput.getText().toString();
        String password = passwordInput.getText().toString();
        // Both fields must be non-empty. Otherwise a toast is shown and no request is sent.
        if (!TextUtils.isEmpty(account) && !TextUtils.isEmpty(password)) {
            PostRequest postRequest = OkHttpUtils.post("https://clinic.example:8443/api/doctor/login.do");
            postRequest.params("account", account)
                    .params("password", PasswordEncryptor.encrypt(password))
                    .execute(new StringCallback() {
                        @Override
                        public void onResponse(boolean isFromCache, String s, Request request, Response response) {
                            try {
                                JSONObject object = new JSONObject(s);
                                String result = object.getString("result");
                                if ("success".equals(result)) {
                                    // 获取json数据
                                    userInfo = gson.fromJson(s, UserInfoAPP.class);
                                    // 将获取的信息保存到本地Sharepreference
                                    saveUserInfo();
                                    // JPush集成
                                    JPushInterface.setAliasAndTags(getApplicationContext(),
                                            userInfo.getDetail().getDoctor().getId() + "", null, null);
                                    // 获取环信的相关账号信息
                                    UserInfoAPP.DetailBean.DoctorBean doctor = userInfo.getDetail().getDoctor();
                                    String hxAccount = doctor.getHxAccount();
                                    String hxPassword = doctor.getHxPassword();
                                    // The loading dialog stays open and is closed by the chat
                                    // login callbacks.
                                    loginEaseMob(hxAccount, hxPassword);
                                } else {
                                    // Only two failure details get a specific message; any other
                                    // detail just closes the dialog.
                                    loadingDialog.dismiss();
                                    String detail = object.getString("detail");
                                    if ("user_not_found".equals(detail)) {
                                        DoctorDataHelper.showToast(self, "该账号尚未注册");
                                    } else if ("login_failure".equals(detail)) {
                                        DoctorDataHelper.showToast(self, "账号或密码错误");
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                loadingDialog.dismiss();
                                DoctorDataHelper.showToast(self, "服务器开小差去了，马上回来！");
                            }
                        }

                        @Override
                        public void onBefore(BaseRequest request) {
                            // Creates the dialog before the request is sent, so loadingDialog is
                            // set for the later callbacks.
                            loadingDialog = DialogUtils.showLoadingDialogWithMessage(self, "正在登录");
                        }

                        @Override
                        public void onError(boolean isFromCache, Call call, Response response, Exception e) {
                            loadingDialog.dismiss();
                            DoctorDataHelper.showToast(self, "网络连接错误，请检查您的网络连接");
                        }
                    });
        } else {
            Toast.makeText(self, "输入的用户名或密码不能为空", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 将获取的信息保存到本地Sharepreference
     */
    private void saveUserInfo() {
        UserInfoAPP.DetailBean.DoctorBean doctor = userInfo.getDetail().getDoctor();
        // isLogin is set true here, before the chat login. A chat login error sets it back to
        // false.
        prefs.putBoolean("isLogin", true);
        // 金币
        prefs.putString("goldNum", doctor.getGold() + "");
        prefs.putString(ExtraKeys.medicineCoinKey, doctor.getCoin() + "");
        // The token is stored as its Gson JSON form. If the token is a plain string "abc", the
        // stored value includes the quotes: "\"abc\"".
        prefs.putString("token", gson.toJson(userInfo.getDetail().getToken()));
        // 自定义的SP环信的token
        SpUtils.getInstance().save("token", prefs.getString("token"));
        // 邀请码
        prefs.putString("inviteCode", doctor.getInviteCode());
        // 头像
        prefs.putString("image", doctor.getHeadImage());
        // 真实姓名
        prefs.putString(ExtraKeys.realnameKey, doctor.getRealname());
        // 昵称
        prefs.putString(ExtraKeys.nicknameKey, doctor.getNickname());
        // 性别
        prefs.putString("sex", doctor.getSex());
        // 科室
        prefs.putString(ExtraKeys.departmentKey, doctor.getDepartment());
        // 电话号码
        prefs.putString("phone", doctor.getTelephone());
        // 账号
        prefs.putString("accouont", doctor.getAccount());
        // 环信的用户名
        prefs.putString(ExtraKeys.hxAccountKey, doctor.getHxAccount());
        // 环信的密码
        prefs.putString(ExtraKeys.hxPasswordKey, doctor.getHxPassword());
        // ID
        prefs.putString(ExtraKeys.userIdKey, "" + doctor.getId());
        // 绝活
        prefs.putString(ExtraKeys.skillKey, doctor.getSkill());
        // 专家介绍
        prefs.putString(ExtraKeys.descKey, doctor.getIntroduction());
        // 审核状态
        prefs.putString(ExtraKeys.checkStatusKey, doctor.getCheckStatus());
        // 签约量
        prefs.putString(ExtraKeys.signAmountKey, doctor.getSignAmount() + "");
        // 转诊量
        prefs.putString(ExtraKeys.transAmountKey, doctor.getTransAmount() + "");
        // 好评率
        prefs.putString(ExtraKeys.appraiseRateKey, doctor.getAppraiseRate() + "");
        // 身份证号码
        prefs.putString("idcardnum", doctor.getIdNumber() + "");
        // 身份证照片
        List<String> idFiles = doctor.getIdFiles();
        // With two or more ID photos, the first two are stored. With exactly one non-empty photo,
        // only the first key is written. With none, nothing is written, so values stored under
        // these keys by an earlier login stay.
        if (idFiles.size() > 1) {
            prefs.putString("idcardone", idFiles.get(0) + "");
            prefs.putString("idcardtwo", idFiles.get(1) + "");
        } else if (idFiles.size() > 0 && !TextUtils.isEmpty(idFiles.get(0))) {
            prefs.putString("idcardone", idFiles.get(0) + "");
        }
        // 医师证图片
        List<String> licenseFiles = doctor.getLicenseFiles();
        // Follows the same rule as the ID photos, applied to the license images.
        if (licenseFiles.size() > 1) {
            prefs.putString("licenseone", licenseFiles.get(0) + "");
            prefs.putString("licensetwo", licenseFiles.get(1) + "");
        } else if (licenseFiles.size() > 0 && !TextUtils.isEmpty(licenseFiles.get(0))) {
            prefs.putString("licenseone", licenseFiles.get(0) + "");
        }
        // 工作医院
        prefs.putString("workhospital", doctor.getHospital() + "");
        UserInfoAPP.DetailBean.DoctorBean.HospitalDetailBean hospitalDetail = doctor.getHospitalDetail();
        // Coordinates are written only when the response contains hospital details.
        if (hospitalDetail != null) {
            // 经度
            prefs.putString(ExtraKeys.longitudeKey, hospitalDetail.getLongitude() + "");
            // 纬度
            prefs.putString(ExtraKeys.latitudeKey, hospitalDetail.getLatitude() + "");
        }
        // 职称
        prefs.putString(ExtraKeys.titleKey, doctor.getProfession() + "");
        // 通知联系人界面需要更新数据
        prefs.putBoolean(ExtraKeys.isContactRefreshKey, true);
        // 通知消息界面需要更新数据
        prefs.putBoolean(ExtraKeys.isMessageRefreshKey, true);
    }

    /**
     * 登录环信服务器
     */
    private void loginEaseMob(final String hxAccount, final String hxPassword) {
        // The chat login is started from the executor thread, and each callback posts UI work back
        // with runOnUiThread.
        ChatManager.getInstance().getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                EMClient.getInstance().login(hxAccount, hxPassword, new EMCallBack() {
                    @Override
                    public void onSuccess() {
                        // 切换用户对象
                        ChatManager.getInstance().switchUser(new UserInfo(hxAccount));
                        // 初始化数据库信息
                        ChatManager.getInstance().getDaoManager().init(new UserInfo(hxAccount));
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                loadingDialog.dismiss();
                                Toast.makeText(self, "登录成功", Toast.LENGTH_SHORT).show();
                                prefs.putBoolean("isLogin", true);
                                // 跳转到主界面
                                Intent intent = new Intent(self, HomeActivity.class);
                                startActivity(intent);
                                finish();
                            }
                        });
                    }

                    @Override
                    public void onError(int code, final String error) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                loadingDialog.dismiss();
                                // An "already logged in" error is treated like success and goes to
                                // the home screen.
                                if ("User is already login".equals(error)) {
                                    Toast.makeText(self, "登录成功", Toast.LENGTH_SHORT).show();
                                    prefs.putBoolean("isLogin", true);
                                    // 跳转到主界面
                                    Intent intent = new Intent(self, HomeActivity.class);
                                    startActivity(intent);
                                    finish();
                                } else {
                                    // Any other error clears isLogin and leaves the user on this
                                    // screen, with the SDK message added to the toast.
                                    prefs.putBoolean("isLogin", false);
                                    Toast.makeText(self, "登录失败" + error, Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                    }

                    @Override
                    public void onProgress(int i, String s) {

                    }
                });
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        // The page-statistics pause and resume calls are paired, one in each lifecycle method.
        com.analytics.agent.PageStatistics.onPause(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        com.analytics.agent.PageStatistics.onResume(this);
    }
}
