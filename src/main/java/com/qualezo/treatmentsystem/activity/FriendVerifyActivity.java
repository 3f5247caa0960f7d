/*
 * Sends a contact request to the user named by an intent extra, with an editable greeting as the
 * request reason. initData builds the default greeting from the hospital, department and real name
 * stored in UserInfoPrefs. Tapping the send text runs sendFriendRequest, which calls Hyphenate's
 * addContact on the ChatManager executor and posts the outcome back to the UI thread. Cancel just
 * closes the screen.
 */
package com.qualezo.treatmentsystem.activity;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.hyphenate.chat.EMClient;
import com.hyphenate.exceptions.HyphenateException;
import com.qualezo.treatmentsystem.R;
import com.qualezo.treatmentsystem.application.MyApplication;
import com.qualezo.treatmentsystem.chat.ChatManager;
import com.qualezo.treatmentsystem.config.ExtraKeys;
import com.qualezo.treatmentsystem.util.DialogUtils;
import com.qualezo.treatmentsystem.util.DoctorDataHelper;
import com.qualezo.treatmentsystem.util.UserInfoPrefs;

/**
 * 请求添加好友界面
 */
public class FriendVerifyActivity extends AppCompatActivity implements View.OnClickListener {
    private FriendVerifyActivity self = this;
    private TextView titleText;
    private TextView cancelText;
    private TextView submitText;
    private EditText verifyEdit;
    private String friendUsername;
    /**
     * Shown when a send starts and dismissed on the UI thread in both the success and failure
     * branches.
     */
    private Dialog loadingDialog;
    private UserInfoPrefs preferences = UserInfoPrefs.getInstance();

    /**
     * addContact waits for the server, so it runs on the executor, with the greeting text sent
     * untrimmed as the reason. Success closes the screen, while failure keeps it open with the
     * text intact.
     */
    private void sendFriendRequest(){
        loadingDialog = DialogUtils.showLoadingDialogWithMessage(self,"正在发送");
        ChatManager.getInstance().getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    EMClient.getInstance().contactManager().addContact(friendUsername,verifyEdit.getText().toString());
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            loadingDialog.dismiss();
                            DoctorDataHelper.showToast(self,"发送成功");
                            finish();
                        }
                    });
                } catch (final HyphenateException e) {
                    e.printStackTrace();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            loadingDialog.dismiss();
                            // Appends the exception's toString, its class and message, to the
                            // failure toast.
                            DoctorDataHelper.showToast(self,"发送添加好友邀请失败"+e.toString());
                        }
                    });
                }
            }
        });
    }

    public void initViews() {
        titleText = (TextView)findViewById(R.id.page_title);
        cancelText = (TextView)findViewById(R.id.text_cancel);
        submitText = (TextView)findViewById(R.id.text_submit);
        verifyEdit = (EditText)findViewById(R.id.verify_text);
    }

    public void initData() {
        titleText.setText("添加朋友");
        submitText.setText("发送");
        DoctorDataHelper.setStatusBarColor(self);
        // Department and real name are read with ExtraKeys constants, while the hospital uses the
        // literal key "workhospital".
        String department = preferences.getString(ExtraKeys.departmentKey);
        String realname = preferences.getString(ExtraKeys.realnameKey);
        String hospital = preferences.getString("workhospital");
        // With hospital "A", department "B" and name "C", the greeting reads "我是AB的C", and the
        // cursor then moves to its end so that typing appends to it.
        verifyEdit.setText("我是"+hospital+department+"的"+realname);
        verifyEdit.setSelection(verifyEdit.getText().length());
        // The target username is passed to addContact unchanged when the user taps send.
        friendUsername = getIntent().getStringExtra(ExtraKeys.addUsernameKey);
    }

    public void setListeners() {
        submitText.setOnClickListener(this);
        cancelText.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.text_submit:
                sendFriendRequest();
                break;
            case R.id.text_cancel:
                finish();
                break;
        }
    }

    /***
     * 界面创建
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_friend_verify);
        ((MyApplication)getApplication()).addActivity(this);
        // initData and setListeners use the views initViews finds, so these three calls must keep
        // this order.
        initViews();
        initData();
        setListeners();
    }

    @Override
    public void onPause() {
        // Each pause and resume is forwarded to PageStatistics with this activity.
        super.onPause();
        com.analytics.agent.PageStatistics.onPause(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        com.analytics.agent.PageStatistics.onResume(this);
    }
}
