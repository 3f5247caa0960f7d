/*
 * Lets a doctor turn the return-visit charge on or off with a switch and posts each change to the
 * server. onCreate binds the views, then initSwitch shows the charge as on and attaches the
 * listener. Each toggle calls setReExamEnabled, which sends the new status with the saved token.
 * On a failed, rejected or unparsable reply the switch is flipped back.
 */
package com.qualezo.treatmentsystem.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.kyleduo.switchbutton.SwitchButton;
import com.lzy.okhttputils.OkHttpUtils;
import com.lzy.okhttputils.callback.StringCallback;
import com.lzy.okhttputils.request.PostRequest;
import com.qualezo.treatmentsystem.R;
import com.qualezo.treatmentsystem.application.MyApplication;
import com.qualezo.treatmentsystem.util.DoctorDataHelper;
import com.qualezo.treatmentsystem.util.UserInfoPrefs;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class ReturnVisitChargeActivity extends AppCompatActivity {

    @BindView(R.id.finish_back)
    ImageView finishBack;
    @BindView(R.id.page_title)
    TextView pageTitle;
    @BindView(R.id.text_submit)
    TextView textSubmit;
    @BindView(R.id.sign_content)
    TextView signContent;
    @BindView(R.id.status_tip)
    TextView statusTip;
    @BindView(R.id.swith_btn)
    SwitchButton swithBtn;

    /**
     * Kept so the anonymous callbacks can pass this activity as the Context for toasts.
     */
    private ReturnVisitChargeActivity activity = this;
    /**
     * Assigned in initSwitch; setReExamEnabled reads the login token from it, so it must be set
     * before any toggle.
     */
    private UserInfoPrefs prefs;

    /**
     * 征收复诊费
     */
    private void setReExamEnabled(final boolean enabled) {
        // The server takes "1" for enabled and "0" for disabled, e.g. switching off posts
        // status=0.
        String status = "0";
        if (enabled) {
            status = "1";
        }
        PostRequest postRequest = OkHttpUtils.post("https://api.clinic.example:8443/app/doctor/enableReExam.do")
                .headers("token", prefs.getString("token"))
                .params("status", status);
        postRequest.execute(new StringCallback() {
            @Override
            public void onResponse(boolean isFromCache, String s, Request request, Response response) {
                try {
                    JSONObject jsonObject = new JSONObject(s);
                    // The tip text follows the switch only after a "success" result; any other
                    // result, or unparsable JSON, turns the switch back.
                    if ("success".equals(jsonObject.getString("result"))) {
                        if (enabled) {
                            statusTip.setText("左滑关闭");
                        } else {
                            statusTip.setText("右滑开通");
                        }
                    } else {
                        // Reverts the switch without firing the change listener, so the revert
                        // does not send a second request.
                        swithBtn.setCheckedImmediatelyNoEvent(!enabled);
                        DoctorDataHelper.showToast(activity, "服务器开小差去了，马上回来！");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    swithBtn.setCheckedImmediatelyNoEvent(!enabled);
                    DoctorDataHelper.showToast(activity, "服务器开小差去了，马上回来！");
                }
            }

            @Override
            public void onError(boolean isFromCache, Call call, Response response, Exception e) {
                // On a network error the switch goes back to where it was.
                swithBtn.setCheckedImmediatelyNoEvent(!enabled);
                DoctorDataHelper.showToast(activity, "网络连接错误，请检查您的网络设置");
            }
        });
    }

    private void initTitle() {
        pageTitle.setText("复诊设置");
        DoctorDataHelper.setStatusBarColor(activity);
    }

    private void initSwitch() {
        // Set here, before the listener exists, because every request built in setReExamEnabled
        // needs prefs.
        prefs = UserInfoPrefs.getInstance();
        signContent.setText("1次/100医票");
        // Runs before the listener is attached, so showing the initial "on" state sends no
        // request.
        swithBtn.setCheckedImmediately(true);
        statusTip.setText("左滑关闭");
        swithBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                setReExamEnabled(isChecked);
            }
        });
    }

    /**
     * 点击finish
     */
    @OnClick(R.id.finish_back)
    public void finishPage() {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_return_visit_charge);
        ((MyApplication) getApplication()).addActivity(this);
        // Must run before initTitle and initSwitch, which use the bound views.
        ButterKnife.bind(this);
        initTitle();
        initSwitch();
    }
}
