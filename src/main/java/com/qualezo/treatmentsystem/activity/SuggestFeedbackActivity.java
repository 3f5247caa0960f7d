/*
 * Collects a suggestion and a contact phone, then posts them as one string to the feedback service
 * along with the stored token. onCreate sets up views, preferences and the submit handler in that
 * order. A tap runs collectAndSubmit, which rejects an empty suggestion. submitFeedback shows a
 * loading dialog in onBefore, and every reply path dismisses it. Success closes the screen; an
 * expired login clears the login flag and opens LoginActivity; other failures show a toast and
 * leave the form as it was.
 */
package com.qualezo.treatmentsystem.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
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
import com.qualezo.treatmentsystem.util.UserInfoPrefs;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class SuggestFeedbackActivity extends AppCompatActivity {
    private SuggestFeedbackActivity activity = this;
    private Button submitButton;
    private EditText suggestionInput, phoneInput;
    private UserInfoPrefs preferences;
    /**
     * Created in onBefore; every later callback path dismisses it, so they rely on onBefore having
     * run first.
     */
    private Dialog progressDialog;

    private void submitFeedback(String suggest) {
        // The token goes in a header, and the whole text goes in the single "suggestion"
        // parameter.
        OkHttpUtils
                .post("https://api.example:8443/app/user/feedback.do")
                .headers("token", preferences.getString("token"))
                .params("suggestion", suggest)
                .execute(new StringCallback() {
                    @Override
                    public void onBefore(BaseRequest request) {
                        progressDialog = DialogUtils.showLoadingDialog(activity);
                        TextView progressText = (TextView) progressDialog.findViewById(R.id.progress_text);
                        progressText.setText("正在提交");
                    }

                    @Override
                    public void onResponse(boolean isFromCache, String s, Request request, Response response) {
                        try {
                            JSONObject jsonObject = new JSONObject(s);
                            // A body without "result" makes getString throw, and the catch reports
                            // it as a server error.
                            String result = jsonObject.getString("result");
                            if ("success".equals(result)) {
                                progressDialog.dismiss();
                                DoctorDataHelper.showToast(activity, "提交成功，感谢您的意见");
                                finish();
                            } else {
                                String detailResult = jsonObject.getString("detail");
                                // An expired login clears the isLogin flag and opens LoginActivity
                                // but does not finish this screen.
                                if ("illegalLogin".equals(detailResult)) {
                                    DoctorDataHelper.showToast(activity, "账号过期，请重新登录");
                                    progressDialog.dismiss();
                                    preferences.putBoolean("isLogin", false);
                                    startActivity(new Intent(activity, LoginActivity.class));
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
                        progressDialog.dismiss();
                        DoctorDataHelper.showToast(activity, "网络请求失败，请检查您的网络设置");
                    }
                });
    }

    private void collectAndSubmit() {
        // The phone is appended after the suggestion with a label and no separator. Suggestion
        // "slow" and phone "123" give "slow联系方式=123"; an empty phone leaves only the label.
        String phone = "联系方式=" + phoneInput.getText().toString();
        final String suggest = suggestionInput.getText().toString();
        // Only the suggestion is checked. Whitespace counts as text, and the phone may be empty.
        if (!TextUtils.isEmpty(suggest)) {
            submitFeedback(suggest + phone);
        } else {
            DoctorDataHelper.showToast(activity, "请先填写您的宝贵建议！");
        }
    }

    public void initViews() {
        suggestionInput = (EditText) findViewById(R.id.edittext_suggest);
        phoneInput = (EditText) findViewById(R.id.edittext_phone);
        submitButton = (Button) findViewById(R.id.button_submit);
        DoctorDataHelper.setStatusBarColor(activity);
    }

    public void initData() {
        // Must be set before any submit, because submitFeedback reads the token from it.
        preferences = UserInfoPrefs.getInstance();
    }

    public void bindListeners() {
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               collectAndSubmit();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_suggest_feedback);
        ((MyApplication) getApplication()).addActivity(this);
        // Views must be found before bindListeners attaches the handler to submitButton.
        initViews();
        initData();
        bindListeners();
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
