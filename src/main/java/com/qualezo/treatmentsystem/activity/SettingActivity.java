/*
 * Settings screen that sends taps on its rows to other screens and logs the user out of the chat
 * service. onCreate registers the activity with the application object, then binds views, sets the
 * title and loads the user prefs, and then wires one shared click listener, in that order because
 * the listeners need the views found first. Logout runs on the chat manager's executor. On success
 * it closes the chat database, then on the UI thread clears the stored chat name and login flag
 * and opens the login screen. On failure it only shows a toast with the error message.
 */
package com.qualezo.treatmentsystem.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.hyphenate.EMCallBack;
import com.hyphenate.chat.EMClient;
import com.qualezo.treatmentsystem.R;
import com.qualezo.treatmentsystem.application.MyApplication;
import com.qualezo.treatmentsystem.chat.ChatManager;
import com.qualezo.treatmentsystem.util.DoctorDataHelper;
import com.qualezo.treatmentsystem.util.ImPrefs;
import com.qualezo.treatmentsystem.util.UserInfoPrefs;

public class SettingActivity extends AppCompatActivity implements  View.OnClickListener{

    /**
     * Kept as a field so the anonymous listeners and callbacks can pass this activity as a Context
     * without writing SettingActivity.this.
     */
    private SettingActivity activity = this;
    private TextView titleView;
    private ImageView backButton;
    private LinearLayout changePasswordLayout , userProtocolLayout,  aboutProjectLayout;
    private Button logoutButton;
    private UserInfoPrefs loginPrefs;
    /**
     * Only the user protocol branch stores its intent here; the other branches use local intents.
     */
    private Intent intent;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        MyApplication myApplication = (MyApplication) getApplication();
        myApplication.addActivity(this);
        // 初始化视图
        initViews();
        // 初始化数据
        initData();
        // 初始化监听器
        initListeners();
    }

    /**
     * 初始化视图
     */
    public void initViews() {
        titleView = (TextView) findViewById(R.id.page_title);
        backButton = (ImageView) findViewById(R.id.finish_back);
        changePasswordLayout = (LinearLayout) findViewById(R.id.change_password);
        userProtocolLayout = (LinearLayout) findViewById(R.id.user_protocl);
        aboutProjectLayout = (LinearLayout) findViewById(R.id.abount_project);
        logoutButton = (Button) findViewById(R.id.login_out);
        DoctorDataHelper.setStatusBarColor(activity);
    }

    /**
     * 初始化数据
     */
    public void initData()
    {
        titleView.setText("设置");
        // Must be set before logout can run, because the success callback clears the isLogin flag
        // through it.
        loginPrefs = UserInfoPrefs.getInstance();
    }

    /**
     * 初始化监听器
     */
    public void initListeners()
    {
        backButton.setOnClickListener(this);
        changePasswordLayout.setOnClickListener(this);
        userProtocolLayout.setOnClickListener(this);
        aboutProjectLayout.setOnClickListener(this);
        // All five views share this activity as their listener; onClick tells them apart by view
        // id.
        logoutButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId())
        {
            case R.id.finish_back:
                finish();
                break;
            case R.id.change_password:
                // Password change and the protocol page finish this screen after starting the next
                // one, so going back from them does not return here; the about page leaves
                // settings on the stack.
                Intent changeIntent = new Intent(activity , EditPasswordActivity.class);
                startActivity(changeIntent);
                finish();
                break;
            case R.id.user_protocl:
                intent = new Intent(activity , ShowWebActivity.class);
                // The "htmltype" extra picks the page and title that ShowWebActivity shows;
                // "protocol" matches one of its branches.
                intent.putExtra("htmltype" , "protocol");
                startActivity(intent);
                finish();
                break;
            case R.id.abount_project:
                Intent aboutIntent = new Intent(activity , AboutSoftwareActivity.class);
                startActivity(aboutIntent);
                break;
            case R.id.login_out:
                // logout only queues work on the chat executor and returns at once, so this
                // finish() runs before the logout result arrives. The callbacks still use this
                // activity for their toasts and for starting the login screen.
                logout();
                finish();
                break;
        }
    }

    private void logout(){
        // The logout call itself is made off the UI thread, on the chat manager's executor.
        ChatManager.getInstance().getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                EMClient.getInstance().logout(false, new EMCallBack() {

                    @Override
                    public void onSuccess() {

                        // The chat database is closed on the callback's own thread, before any UI
                        // work is posted.
                        ChatManager.getInstance().getDatabaseManager().close();
                        // Toasts, preference writes and navigation are posted with runOnUiThread
                        // because this callback is not guaranteed to run on the main thread.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(activity, "退出成功", Toast.LENGTH_SHORT).show();
                                // Empties the saved chat name and clears isLogin, so the app
                                // treats the user as logged out from then on.
                                ImPrefs.getInstance().put("name","");
                                loginPrefs.putBoolean("isLogin", false);
                                Intent intent = new Intent(activity, LoginActivity.class);
                                startActivity(intent);
                                finish();
                            }
                        });
                    }

                    @Override
                    public void onProgress(int progress, String status) {

                    }

                    @Override
                    public void onError(int code, final String message) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(activity, "退出失败" + message, Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                });
            }
        });
    }
    /**
     * Each activity in this document reports its pause and resume to the same page statistics
     * agent.
     */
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
