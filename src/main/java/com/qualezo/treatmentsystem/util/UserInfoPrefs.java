/*
 * A lazily created singleton over the "userinfro" SharedPreferences file, built from the
 * application context on the first getInstance call. Every getter and putter treats a null or
 * empty key as absent: getters return "", 0 or false, and putters write nothing.
 */
package com.qualezo.treatmentsystem.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.qualezo.treatmentsystem.application.MyApplication;

public class UserInfoPrefs {
    // 私有化构造方法(单例模式)
    private UserInfoPrefs(Context context) {
        preferences = context.getSharedPreferences("userinfro", Context.MODE_PRIVATE);
    }

    private static UserInfoPrefs instance;
    private SharedPreferences preferences;
    /**
     * Reassigned on each put, so it only ever holds the editor of the latest write.
     */
    private SharedPreferences.Editor editor;

    public static UserInfoPrefs getInstance() {
        if (instance == null) {
            instance = new UserInfoPrefs(MyApplication.getAppContext());
        }
        return instance;
    }

    /**
     * 根据key获取保存的内容,没有数据返回空字符串
     */
    public String getString(String key) {
        String str = "";
        if (key != null) {
            if (!"".equals(key)) {
                // A missing key and a stored empty string both give "", so the two cannot be told
                // apart.
                str = preferences.getString(key, "");
            }
        }
        return str;
    }

    /**
     * 数据存进SharePreferences
     */
    public void putInt(String key, int value) {
        if (key != null) {
            if (!"".equals(key)) {
                editor = preferences.edit();
                editor.putInt(key, value);
                // commit writes to disk synchronously before returning.
                editor.commit();
            }
        }
    }

    /**
     * 数据存进SharePreferences
     */
    public void putString(String key, String value) {
        if (!TextUtils.isEmpty(key)) {
                editor = preferences.edit();
                editor.putString(key, value);
                editor.commit();
        }
    }

    public void putBoolean(String key,boolean value){
        if(key!=null){
            if(!"".equals(key)){
                editor = preferences.edit();
                editor.putBoolean(key, value);
                editor.commit();
            }
        }
    }

    public int getInt(String key) {
        int num = 0;
        if (key != null) {
            if (!"".equals(key)) {
                // A missing key reads as 0, the same as a stored 0.
                num = preferences.getInt(key, 0);
            }
        }
        return num;
    }

    public boolean getBoolean(String key) {
        boolean b = false;
        if (!TextUtils.isEmpty(key)) {
                // b is still false here, so false is the default for a missing key.
                b = preferences.getBoolean(key, b);
        }
        return b;
    }
}
