/*
 * Shows a patient's avatar and nickname and lets the doctor type a note and submit a transfer
 * request for that patient. onCreate binds the views, then initData reads the patient's hxAccount
 * and a transferType from the launching Intent and calls fetchCustomerInfo. That request looks the
 * patient up by account and stores customerId, the shared state linking it to the second request.
 * The transfer button calls submitTransfer, which sends customerId, the stored doctor id,
 * transferType and the note as JSON, and on success returns RESULT_OK to the caller and closes.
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

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.lzy.okhttputils.OkHttpUtils;
import com.lzy.okhttputils.callback.StringCallback;
import com.lzy.okhttputils.request.BaseRequest;
import com.qualezo.treatmentsystem.R;
import com.qualezo.treatmentsystem.application.MyApplication;
import com.qualezo.treatmentsystem.config.ExtraKeys;
import com.qualezo.treatmentsystem.bean.TransferBean;
import com.qualezo.treatmentsystem.util.DensityUtil;
import com.qualezo.treatmentsystem.util.DialogUtils;
import com.qualezo.treatmentsystem.util.DoctorDataHelper;
import com.qualezo.treatmentsystem.util.UserInfoPrefs;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 转诊说明界面
 */
public class TransferDescActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Created in onBefore of the transfer request and dismissed by that request's callbacks; it
     * stays null until the first submit.
     */
    private Dialog loadingDialog;
    private String hxAccount;
    private int transferType;
    /**
     * Set only by fetchCustomerInfo, from the customerId field of the server reply.
     */
    private int customerId;
    private String userId;
    /**
     * Avatar edge length in pixels, computed in initData from 40dp and passed to Glide as the
     * override size.
     */
    private int avatarSize;
    private String nickname;
    private UserInfoPrefs prefs = UserInfoPrefs.getInstance();
    private TransferDescActivity activity = this;

    private TextView titleView;
    private ImageView backImage;
    private ImageView patientImage;
    private TextView patientName;
    private EditText transferEdit;
    private Button transferButton;

    /** 获取患者昵称和头像 **/
    private void fetchCustomerInfo() {
        OkHttpUtils.post("https://server.example:8443/wbwy/doctor/findCustomerByHxAccount.do")
                .headers("token", prefs.getString("token"))
                .params("hxAccount", hxAccount)
                .execute(new StringCallback() {
                    @Override
                    public void onResponse(boolean isFromCache, String s, Request request, Response response) {
                        try {
                            JSONObject jsonObject = new JSONObject(s);
                            String result = jsonObject.getString("result");
                            // detail is read before result is checked, so a reply without it ends
                            // in the catch and leaves the screen unchanged.
                            String detail = jsonObject.getString("detail");
                            if ("success".equals(result)) {
                                // On success, detail holds a JSON object encoded as a string, so
                                // it is parsed a second time.
                                JSONObject data = new JSONObject(detail);
                                String url = data.getString("headImage");
                                data.getString("realname");
                                nickname = data.getString("nickname");

                                customerId = data.getInt("customerId");

                                // Loads headImage centre-cropped into a square avatarSize pixels
                                // wide, and falls back to the default avatar drawable if loading
                                // fails.
                                Glide.with(activity).load(url)
                                        .centerCrop().dontAnimate()
                                        .override(avatarSize, avatarSize)
                                        .error(R.drawable.ease_default_avatar)
                                        .into(patientImage);

                                patientName.setText(nickname + "");
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    // A network failure does nothing here, so customerId stays 0 and the transfer
                    // button only shows its retry toast.
                    @Override
                    public void onError(boolean isFromCache, Call call, Response response, Exception e) {

                    }
                });
    }

    public void initViews() {
        titleView = (TextView) findViewById(R.id.page_title);
        backImage = (ImageView) findViewById(R.id.finish_back);
        patientImage = (ImageView) findViewById(R.id.patient_image);
        patientName = (TextView) findViewById(R.id.patient_name);

        transferEdit = (EditText) findViewById(R.id.transfer_edit);
        transferButton = (Button) findViewById(R.id.btn_transfer);

        DoctorDataHelper.setStatusBarColor(activity);
    }

    public void initData() {
        titleView.setText("转诊说明");

        Intent intent = getIntent();
        hxAccount = intent.getStringExtra(ExtraKeys.hxAccountKey);
        // This int extra defaults to -1 when the launching Intent does not carry it, and the value
        // is sent unchanged as the TransferBean's third argument.
        transferType = intent.getIntExtra(ExtraKeys.transferDoctorIdKey, -1);
        // Converts 40dp to pixels for this screen's density, so the avatar keeps the same physical
        // size across devices.
        avatarSize = DensityUtil.dip2px(activity, 40);
        // Read as a string here and parsed to an int only when a transfer is submitted.
        userId = prefs.getString(ExtraKeys.userIdKey);
        fetchCustomerInfo();
    }

    public void bindListeners() {
        backImage.setOnClickListener(this);
        transferButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.finish_back:
                finish();
                break;
            case R.id.btn_transfer: // 转诊
                submitTransfer();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_transfer_desc);
        ((MyApplication) getApplication()).addActivity(this);
        // initViews must run first, because initData writes to titleView and the request it starts
        // writes to patientImage and patientName when it returns.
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

    private void submitTransfer() {
        // customerId stays 0 until fetchCustomerInfo succeeds; a click before that sends no transfer.
        // Integer.parseInt throws NumberFormatException if the stored user id is null or not a
        // decimal integer.
        if (customerId == 0) {
            DoctorDataHelper.showToast(activity, "未获取到患者信息，请稍后再试");
            return;
        }
        // The bean is filled with customerId, the parsed doctor id, transferType, the constant 1
        // and the typed note, in that order; Gson then turns it into one string, sent as the json
        // form parameter.
        TransferBean transferBean = new TransferBean(customerId, Integer.parseInt(userId), transferType, 1, transferEdit.getText().toString());
        String json = new Gson().toJson(transferBean);

        OkHttpUtils.post("https://server.example:8443/wbwy/doctor/transfer/createTranRecord.do")
                .headers("token", prefs.getString("token"))
                .params("json", json)
                .execute(new StringCallback() {
                    @Override
                    public void onBefore(BaseRequest request) {
                        // Runs before the request is sent, so loadingDialog is set before any
                        // callback below dismisses it.
                        loadingDialog = DialogUtils.showLoadingDialogWithMessage(activity, "正在转诊");
                    }

                    @Override
                    public void onResponse(boolean isFromCache, String s, Request request, Response response) {
                        try {
                            JSONObject jsonObject = new JSONObject(s);
                            String result = jsonObject.getString("result");
                            if ("success".equals(result)) {
                                loadingDialog.dismiss();
                                DoctorDataHelper.showToast(activity, "转诊请求发送成功");
                                // RESULT_OK tells an activity that started this one for a result
                                // that the server accepted the transfer.
                                setResult(RESULT_OK);
                                finish();
                            } else {
                                loadingDialog.dismiss();
                                String detail = jsonObject.getString("detail");
                                if ("illegalLogin".equals(detail)) {
                                    DoctorDataHelper.showToast(activity, "账号过期，请重新登录");
                                    prefs.putBoolean("isLogin", false);
                                    startActivity(new Intent(activity, LoginActivity.class));
                                } else {
                                    DoctorDataHelper.showToast(activity, "服务器开小差去了，马上回来！");
                                }
                            }
                        } catch (JSONException e) {
                            // Malformed JSON, or a missing result or detail key, also closes the
                            // dialog and shows the server toast.
                            e.printStackTrace();
                            loadingDialog.dismiss();
                            DoctorDataHelper.showToast(activity, "服务器开小差去了，马上回来！");
                        }
                    }

                    @Override
                    public void onError(boolean isFromCache, Call call, Response response, Exception e) {
                        // Dismisses the dialog only while it is still showing, then reports a
                        // network error; the screen stays open so the doctor can submit again.
                        if (loadingDialog.isShowing()) {
                            loadingDialog.dismiss();
                        }
                        DoctorDataHelper.showToast(activity, "网络连接错误，请检查您的网络设置");
                    }
                });
    }
}
