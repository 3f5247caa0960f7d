/*
 * Lets the user edit a remark for one chat contact and returns the new text to the screen that
 * opened it. initData fills the field from the "remark" extra and reads the contact's account from
 * the hxAccountKey extra. submitRemark posts both with the saved token. On success it sets
 * RESULT_OK with the text under "remark" and finishes. An expired-login reply clears the login
 * flag and opens LoginActivity, while other failures only show a message.
 */
package com.qualezo.treatmentsystem.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.lzy.okhttputils.OkHttpUtils;
import com.lzy.okhttputils.callback.StringCallback;
import com.lzy.okhttputils.request.BaseRequest;
import com.qualezo.treatmentsystem.R;
import com.qualezo.treatmentsystem.application.MyApplication;
import com.qualezo.treatmentsystem.config.ExtraKeys;
import com.qualezo.treatmentsystem.util.DialogUtils;
import com.qualezo.treatmentsystem.util.DoctorDataHelper;
import com.qualezo.treatmentsystem.util.UserInfoPrefs;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 备注修改界面
 */
public class RemarkActivity extends AppCompatActivity implements View.OnClickListener {
    private RemarkActivity activity = this;
    private TextView tvTitle, tvSubmit;
    private ImageView ivBack;
    private View ivDelete;
    private EditText etRemark;
    private Dialog loadingDialog;
    /**
     * Preferences are read when the activity is constructed, so the token sent is the one saved at
     * that time or later, read again at submit time.
     */
    private UserInfoPrefs prefs = UserInfoPrefs.getInstance();
    /**
     * Identifies the contact whose remark is changed. It comes from the launching intent and is
     * sent unchanged with each submit.
     */
    private String hxAccount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_remark);
        ((MyApplication) getApplication()).addActivity(activity);
        initViews();
        initData();
        setListeners();
    }

    public void initViews() {
        ivDelete = findViewById(R.id.icon_delete);
        tvTitle = (TextView) findViewById(R.id.page_title);
        ivBack = (ImageView) findViewById(R.id.finish_back);
        tvSubmit = (TextView) findViewById(R.id.text_submit);
        tvSubmit.setVisibility(View.VISIBLE);
        etRemark = (EditText) findViewById(R.id.edit_remark);
        DoctorDataHelper.setStatusBarColor(this);
    }

    public void initData() {
        tvTitle.setText("修改备注");
        String remark = getIntent().getStringExtra("remark");
        hxAccount = getIntent().getStringExtra(ExtraKeys.hxAccountKey);
        if (!TextUtils.isEmpty(remark)) {
            etRemark.setText(remark);
            // Puts the cursor after the existing text so typing continues at the end.
            etRemark.setSelection(remark.length());
        }
    }

    public void setListeners() {
        ivBack.setOnClickListener(this);
        tvSubmit.setOnClickListener(this);
        ivDelete.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.finish_back:
                finish();
                break;
            case R.id.text_submit:
                submitRemark();
                break;
            case R.id.icon_delete:
                // Clearing only empties the field. Nothing is sent until submit is tapped.
                etRemark.setText("");
                break;
            default:
                break;
        }
    }

    /**
     * 提交备注
     */
    private void submitRemark() {
        // The text is not trimmed, so a remark of only spaces passes the empty check and is sent.
        final String content = etRemark.getText().toString();
        if (TextUtils.isEmpty(content)) {
            DoctorDataHelper.showToast(activity, "备注不能为空哦");
            return;
        }
        OkHttpUtils.post("https://server.example:8443/app/doctor/imUser/createMark.do")
                .headers("token", prefs.getString("token"))
                .params("markContent", content)
                .params("hxAccount", hxAccount)
                .execute(new StringCallback() {
                    @Override
                    public void onBefore(BaseRequest request) {
                        loadingDialog = DialogUtils.showLoadingDialogWithMessage(activity, "正在操作");
                    }

                    @Override
                    public void onResponse(boolean isFromCache, String s, Request request, Response response) {
                        try {
                            JSONObject jsonObject = new JSONObject(s);
                            String code = jsonObject.getString("result");
                            if ("success".equals(code)) {
                                loadingDialog.dismiss();
                                Intent intent = new Intent();
                                intent.putExtra("remark", content);
                                // The caller receives the submitted text itself, not a value
                                // echoed by the server.
                                setResult(RESULT_OK, intent);
                                finish();
                            } else {
                                loadingDialog.dismiss();
                                String errorType = jsonObject.getString("detail");
                                // An expired login resets isLogin and opens LoginActivity. This
                                // screen is not finished and stays underneath.
                                if ("illegalLogin".equals(errorType)) {
                                    loadingDialog.dismiss();
                                    DoctorDataHelper.showToast(activity, "账号过期，请重新登录");
                                    prefs.putBoolean("isLogin", false);
                                    startActivity(new Intent(activity, LoginActivity.class));
                                } else {
                                    loadingDialog.dismiss();
                                    DoctorDataHelper.showToast(activity, "服务器开小差去了，马上回来！");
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
                        // The dialog is dismissed only if it was created and is still showing.
                        if (loadingDialog != null && loadingDialog.isShowing()) {
                            loadingDialog.dismiss();
                        }
                        DoctorDataHelper.showToast(activity, "网络连接错误，请检查您的网络设置");
                    }
                });
    }
}
