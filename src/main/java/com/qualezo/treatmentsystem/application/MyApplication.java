/*
 * Sets up the app process: attachBaseContext installs MultiDex, then onCreate registers a
 * lifecycle listener, starts Dexter and Bugly crash reporting, and runs initSdks, which starts
 * JPush, sets up the OkHttpUtils client and initializes EaseUI and ChatManager. Two pieces of
 * state are shared. The static appContext is set only inside initChat. The activities list grows
 * through addActivity and shrinks when the listener sees an activity destroyed, and onTerminate
 * finishes whatever is left.
 */
package com.qualezo.treatmentsystem.application;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.support.multidex.MultiDex;

import cn.jpush.android.api.JPushInterface;

import com.hyphenate.chat.EMOptions;
import com.hyphenate.easeui.controller.EaseUI;
import com.karumi.dexter.Dexter;
import com.lzy.okhttputils.OkHttpUtils;
import com.lzy.okhttputils.cache.CacheMode;
import com.tencent.bugly.crashreport.CrashReport;
import com.qualezo.treatmentsystem.chat.ChatManager;

import java.util.ArrayList;

/**
 * Application subclass that holds a static context for code without a Context, and the activities
 * registered through addActivity until they are destroyed.
 */
public class MyApplication extends Application{
    /**
     * Assigned only in initChat, so getAppContext returns null until onCreate has reached
     * initSdks.
     */
    private static Context appContext;
    public static Context getAppContext() { return appContext; }
    /**
     * Entries are held by reference. An activity added twice loses one entry per destroy, because
     * ArrayList.remove drops only the first equal element, so one reference stays until
     * onTerminate.
     */
    private ArrayList<Activity> activities;
    public MyApplication() {
        activities = new ArrayList<>();
    }
    private void initSdks() {
        JPushInterface.setDebugMode(true);
        JPushInterface.init(this);
        initOkHttp();
        initChat();
    }
    private void initChat() {
        appContext = this;
        // 使用EaseUI库需要在Application中初始化，并在onCreate中初始化一次
        EMOptions options = new EMOptions();
        // Friend invitations wait for the user, while group invitations are accepted
        // automatically.
        options.setAcceptInvitationAlways(false);
        options.setAutoAcceptGroupInvitation(true);
        EaseUI.getInstance().init(this, options);
        // 初始化ChatManager
        ChatManager.getInstance().init(this);
    }
    private void initOkHttp() {
        OkHttpUtils.init(this);
        // 60000 ms gives the connect, read and write phases of requests through this shared client
        // a 60-second limit each.
        OkHttpUtils.getInstance()
                .setConnectTimeout(60000)               //全局的连接超时时间
                .setReadTimeOut(60000)                  //全局的读取超时时间
                .setWriteTimeOut(60000)                 //全局的写入超时时间
                .setCacheMode(CacheMode.DEFAULT)        //全局的缓存模式
                .setCacheTime(-1L);                     //全局缓存超时时间，默认永久缓存
    }
    public void addActivity(Activity activity) {
        activities.add(activity);
    }
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Runs before onCreate, so classes in secondary dex files can be loaded during the SDK
        // setup there.
        MultiDex.install(this);
    }
    @Override
    public void onCreate() {
        super.onCreate();
        // A destroyed activity leaves the list, so the list holds only live activities.
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}
            @Override public void onActivityStarted(Activity activity) {}
            @Override public void onActivityResumed(Activity activity) {}
            @Override public void onActivityPaused(Activity activity) {}
            @Override public void onActivityStopped(Activity activity) {}
            @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
            @Override public void onActivityDestroyed(Activity activity) {
                activities.remove(activity);
            }
        });
        Dexter.initialize(this);
        CrashReport.initCrashReport(getApplicationContext(), "YOUR_BUGLY_APP_ID", false);
        initSdks();
    }
    @Override
    public void onTerminate() {
        super.onTerminate();
        // Every activity passed to addActivity and not yet destroyed is finished, then the process
        // exits with status 0.
        for (Activity activity : activities) {
            activity.finish();
        }
        System.exit(0);
    }
}
