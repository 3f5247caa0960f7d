/*
 * Shows a splash layout with a transparent status bar, waits two seconds, then opens the home or
 * login screen and finishes. onCreate posts one delayed message; the handler acts on it only if
 * the activity is not finishing, and onDestroy removes pending messages, so a splash closed early
 * does not navigate. The choice runs on the chat executor: a prior chat login with a current user
 * switches ChatManager to that user's stored info before opening home.
 */
package com.qualezo.treatmentsystem.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;

import com.hyphenate.chat.EMClient;
import com.jaeger.library.StatusBarUtil;
import com.qualezo.treatmentsystem.R;
import com.qualezo.treatmentsystem.chat.ChatManager;
import com.qualezo.treatmentsystem.data.model.UserInfo;
import com.qualezo.treatmentsystem.util.UserInfoPrefs;

public class SplashActivity extends AppCompatActivity {
    private UserInfoPrefs prefs;
    private SplashActivity activity = this;

    // Moves on after the splash delay unless the activity is already closing
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Covers the gap between finish and onDestroy, when the delayed message can still be
            // delivered.
            if (!isFinishing()) {
                navigateNext();
            }
        }
    };

    private void navigateNext() {
        ChatManager.getInstance().getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                // Login is opened both when there is no earlier chat login and when there is one
                // but no current user is returned.
                if (EMClient.getInstance().isLoggedInBefore()) {
                    UserInfo userInfo = ChatManager.getInstance().getDaoManager().getUserInfo(EMClient.getInstance().getCurrentUser());
                    if (EMClient.getInstance().getCurrentUser() == null) {
                        // not login yet
                        Intent intent = new Intent(SplashActivity.this, LoginActivity.class);
                        startActivity(intent);
                    } else {
                        ChatManager.getInstance().switchUser(userInfo);
                        Intent intent = new Intent(SplashActivity.this, HomeActivity.class);
                        startActivity(intent);
                    }
                } else {
                    Intent intent = new Intent(SplashActivity.this, LoginActivity.class);
                    startActivity(intent);
                }
                // finish runs on every branch, so pressing back from home or login does not return
                // to the splash.
                finish();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        prefs= UserInfoPrefs.getInstance();
        StatusBarUtil.setTransparent(this);
        handler.sendMessageDelayed(Message.obtain(), 2000);
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Passing null drops every pending message and callback, including the delayed one from
        // onCreate.
        handler.removeCallbacksAndMessages(null);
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
