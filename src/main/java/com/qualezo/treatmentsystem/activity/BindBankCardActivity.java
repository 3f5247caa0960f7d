/*
 * Binds a bank card to the logged-in doctor. The submit button calls bindBankCard, which reads the
 * real name, the card number from BankCardEditText and the bank name. Only after FormValidator
 * accepts all three does it post them with the stored token as a header. onBefore opens a loading
 * dialog, and each response branch, the JSON error path and onError close it. A "success" result
 * opens PublicNumberActivity and finishes this screen. Otherwise the "detail" code chooses the
 * toast, and "illegalLogin" also clears isLogin and opens LoginActivity. onCreate runs initViews,
 * initData and setListeners in that order.
 */
package com.qualezo.treatmentsystem.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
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
import com.qualezo.treatmentsystem.util.DialogUtils;
import com.qualezo.treatmentsystem.util.DoctorDataHelper;
import com.qualezo.treatmentsystem.util.FormValidator;
import com.qualezo.treatmentsystem.util.UserInfoPrefs;
import com.qualezo.treatmentsystem.view.BankCardEditText;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class BindBankCardActivity extends AppCompatActivity implements View.OnClickListener {

    private BindBankCardActivity activity = this;
    /**
     * The shared preference store that supplies the token header and the isLogin flag.
     */
    private UserInfoPrefs prefs = UserInfoPrefs.getInstance();
    private EditText nameEdit;
    /**
     * A custom EditText for the card number. Only its trimmed text is read here.
     */
    private BankCardEditText cardNumberEdit;
    private EditText bankNameEdit;
    private TextView titleView;
    private ImageView backView;
    private Button submitButton;

    /**
     * Set in onBefore and dismissed by whichever callback finishes the request.
     */
    private Dialog progressDialog;

    public void initViews() {
        titleView = (TextView) findViewById(R.id.page_title);
        backView = (ImageView) findViewById(R.id.finish_back);
        nameEdit = (EditText) findViewById(R.id.bankcard_name);
        cardNumberEdit = (BankCardEditText) findViewById(R.id.bankcard_number);
        View submitView = findViewById(R.id.text_submit);
        // The header's submit text is hidden, so submitButton is the only way to send the form.
        submitView.setVisibility(View.GONE);
        bankNameEdit = (EditText) findViewById(R.id.bankcard_type);
        submitButton = (Button) findViewById(R.id.bankcard_sumbit);

        DoctorDataHelper.setStatusBarColor(activity);
    }

    public void initData() {
        prefs = UserInfoPrefs.getInstance();
        titleView.setText("兑换收益");
    }

    public void setListeners() {
        backView.setOnClickListener(this);
        submitButton.setOnClickListener(this);

    }

    @Override
    public void onClick(View view) {

        switch (view.getId()) {
            case R.id.finish_back:
                finish();
                break;
            case R.id.bankcard_sumbit:
                // Validation and the network call both happen inside bindBankCard. Nothing is sent
                // until FormValidator passes.
                bindBankCard();
                break;
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bind_bank_card);

        ((MyApplication) getApplication()).addActivity(this);

        // initViews must come first because initData and setListeners use the view fields it
        // fills.
        initViews();
        initData();
        setListeners();

    }

    private void bindBankCard() {

        // Only the card number is trimmed. The real name and bank name are passed on exactly as
        // typed.
        final String realName = nameEdit.getText().toString();
        final String account = cardNumberEdit.getText().toString().trim();
        final String bankName = bankNameEdit.getText().toString();

        // The validator checks all three values together. If it returns false, no request is made.
        if (FormValidator.validateBankCard(activity, realName, account, bankName)){
            // Sends account, realName and bankName as form parameters, with the saved token in the
            // "token" header.
            OkHttpUtils
                    .post("https://www.treatment.example:8443/app/doctor/bindBankCardAccount.do")
                    .headers("token", prefs.getString("token"))
                    .params("account", account)
                    .params("realName", realName)
                    .params("bankName",bankName)
                    .execute(new StringCallback() {
                        @Override
                        public void onBefore(BaseRequest request) {
                            // The dialog is created just before the request goes out, so every
                            // later callback has one to close.
                            progressDialog = DialogUtils.showLoadingDialogWithMessage(activity, "正在操作");
                        }

                        @Override
                        public void onResponse(boolean isFromCache, String s, Request request, Response response) {
                            try {
                                // Bodies that are not JSON, or that lack "result", throw here and
                                // end in the generic toast of the catch block.
                                JSONObject jsonObject = new JSONObject(s);
                                String result = jsonObject.getString("result");
                                if ("success".equals(result)) {
                                    progressDialog.dismiss();
                                    DoctorDataHelper.showToast(activity, "绑定成功");
                                    // Moves to the next screen and finishes this one, so going
                                    // back skips the completed form.
                                    activity.startActivity(new Intent(activity, PublicNumberActivity.class));
                                    finish();
                                } else {
                                    progressDialog.dismiss();
                                    // 错误码（重复绑定，账号过期）
                                    String errorCode = jsonObject.getString("detail");
                                    if ("areadyBind".equals(errorCode)) {
                                        DoctorDataHelper.showToast(activity, "该账号已经绑定");
                                    } else if ("illegalLogin".equals(errorCode)) {
                                        progressDialog.dismiss();
                                        DoctorDataHelper.showToast(activity, "账号过期，请重新登录");
                                        // Marks the user as logged out before opening
                                        // LoginActivity.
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
                            // The null and isShowing checks cover a dialog that was never created
                            // or is already closed.
                            if (progressDialog != null && progressDialog.isShowing())
                                progressDialog.dismiss();
                            DoctorDataHelper.showToast(activity,"网络连接错误，请检查您的网络设置");
                        }
                    });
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
