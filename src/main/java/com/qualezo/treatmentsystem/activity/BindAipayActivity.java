/*
 * Binds an Alipay account and real name to the logged-in doctor. The bind button calls
 * bindAlipayAccount, which trims both fields and checks them with FormValidator. Only if they pass
 * does it post them with the stored token as a header. onBefore opens a loading dialog, and each
 * response branch, the JSON error path and onError close it. A "success" result opens
 * PublicNumberActivity and finishes this screen. Any other result has its "detail" code mapped to
 * a toast, and "illegalLogin" also clears isLogin and opens LoginActivity. onCreate runs
 * initViews, initData and setListeners in that order.
 */
package com.qualezo.treatmentsystem.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.lzy.okhttputils.OkHttpUtils;
import com.lzy.okhttputils.callback.StringCallback;
import com.lzy.okhttputils.request.BaseRequest;
import com.qualezo.treatmentsystem.R;
import com.qualezo.treatmentsystem.application.MyApplication;
import com.qualezo.treatmentsystem.util.DialogUtils;
import com.qualezo.treatmentsystem.util.DoctorDataHelper;
import com.qualezo.treatmentsystem.util.FormValidator;
import com.qualezo.treatmentsystem.util.UserInfoPrefs;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class BindAipayActivity extends AppCompatActivity implements View.OnClickListener {

    private BindAipayActivity activity = this;
    /**
     * The shared preference store that supplies the request token and holds the isLogin flag.
     */
    private UserInfoPrefs prefs = UserInfoPrefs.getInstance();
    private EditText accountEdit;
    private EditText nameEdit;
    private Button bindButton;
    private TextView titleView;
    private TextView cancelView;


    // 用于绑定支付宝账号的对话框
    private Dialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bind_aipay);

        ((MyApplication) getApplication()).addActivity(this);

        initViews();
        initData();
        setListeners();
    }

    /**
     * 绑定本人的支付宝账号
     */
    private void bindAlipayAccount() {

        // Both inputs are trimmed, so spaces typed around them reach neither the validator nor the
        // server.
        final String account = accountEdit.getText().toString().trim();
        final String name = nameEdit.getText().toString().trim();

        // No request is sent when validation fails.
        if (FormValidator.validateAlipayAccount(activity, account, name)) {
            // Posts account and realName as form parameters, with the saved token in the "token"
            // header.
            OkHttpUtils
                    .post("https://www.treatment.example:8443/app/doctor/bindAlipayAccount.do")
                    .headers("token",prefs.getString("token"))
                    .params("account", account)
                    .params("realName", name)
                    .execute(new StringCallback() {
                        @Override
                        public void onBefore(BaseRequest request) {
                            // Created in onBefore and kept in a field so the later callbacks can
                            // dismiss the same dialog.
                            progressDialog = DialogUtils.showLoadingDialogWithMessage(activity, "正在操作");
                        }

                        @Override
                        public void onResponse(boolean isFromCache, String s, Request request, Response response) {
                            try {
                                // A body that is not JSON, or one missing "result" or "detail",
                                // throws JSONException and ends in the catch block's generic
                                // toast.
                                JSONObject jsonObject = new JSONObject(s);
                                String result = jsonObject.getString("result");
                                if ("success".equals(result)) {
                                    progressDialog.dismiss();
                                    DoctorDataHelper.showToast(activity, "绑定成功");
                                    // Opens the next screen and then finishes this one, so going
                                    // back does not return to the filled-in form.
                                    activity.startActivity(new Intent(activity, PublicNumberActivity.class));
                                    finish();
                                } else {
                                    progressDialog.dismiss();
                                    // 错误码（重复绑定，验证码错误，账号过期）
                                    String errorCode = jsonObject.getString("detail");
                                    if ("areadyRegister".equals(errorCode)) {
                                        DoctorDataHelper.showToast(activity, "该手机号已绑定其他账号");
                                    } else if ("codeInputError".equals(errorCode)) {
                                        DoctorDataHelper.showToast(activity, "验证码错误");
                                    } else if ("illegalLogin".equals(errorCode)) {
                                        progressDialog.dismiss();
                                        DoctorDataHelper.showToast(activity, "账号过期，请重新登录");
                                        // Clears the stored login flag before opening
                                        // LoginActivity, so the saved state matches the expired
                                        // session.
                                        prefs.putBoolean("isLogin", false);
                                        activity.startActivity(new Intent(activity, LoginActivity.class));
                                    } else {
                                        progressDialog.dismiss();
                                        DoctorDataHelper.showToast(activity, "服务器开小差去了，马上回来！");
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                progressDialog.dismiss();
                                DoctorDataHelper.showToast(activity, "服务器开小差去了，马上回来！");
                            }
                        }

                        @Override
                        public void onError(boolean isFromCache, Call call, Response response, Exception e) {
                            // Guarded because the field is null if onBefore never created the
                            // dialog, and it may already be closed.
                            if (progressDialog != null && progressDialog.isShowing())
                                progressDialog.dismiss();
                            DoctorDataHelper.showToast(activity,"网络连接错误，请检查您的网络设置");
                        }
                    });
        }
    }

    public void initViews() {
        bindButton = (Button) findViewById(R.id.button_bingAlipay);
        titleView = (TextView) findViewById(R.id.page_title);
        cancelView = (TextView) findViewById(R.id.text_cancel);
        View submitView = findViewById(R.id.text_submit);
        // The header's submit text is hidden so the bind button is the only way to send the form.
        submitView.setVisibility(View.GONE);
        accountEdit = (EditText) findViewById(R.id.alipay_account);
        nameEdit = (EditText) findViewById(R.id.alipay_name);

        DoctorDataHelper.setStatusBarColor(activity);
    }

    public void initData() {
        titleView.setText("兑换收益");
    }

    public void setListeners() {
        cancelView.setOnClickListener(this);
        bindButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {

        switch (view.getId()) {
            // Leaves without sending anything.
            case R.id.text_cancel:
                finish();
                break;
            case R.id.button_bingAlipay:
                bindAlipayAccount();
                break;

        }

    }
    @Override
    public void onPause() {
        super.onPause();
        com.analytics.agent.PageStatistics.onPause(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        com.analytics.agent.PageStatistics.onResume(this);
    }
}
