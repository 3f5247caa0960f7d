/*
 * Wraps one private SharedPreferences file named "im" in a singleton, with typed getters and a
 * save method that commits each write.
 */
package com.hyphenate.easeui.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.hyphenate.easeui.controller.EaseUI;

/**
 * SharedPreferences工具类
 *
 */
public class SpUtils {

    public static final String IS_NEW_INVITE = "is_new_invite";
    private static SpUtils instance = new SpUtils();
    private static SharedPreferences mSp;

    private SpUtils() {
    }

    public static SpUtils getInstance() {
        // The file is opened on the first getInstance call, and the private constructor means
        // every getter and save goes through here; EaseUI's context must exist by then.
        if (mSp == null) {
            mSp = EaseUI.getInstance().getContext().getSharedPreferences("im", Context.MODE_PRIVATE);
        }
        return instance;
    }

    // 从sp中读取boolean变量
    public boolean getBoolean(String key, boolean defValue) {
        return mSp.getBoolean(key, defValue);
    }

    public int getInt(String key, int defValue) {
        return mSp.getInt(key, defValue);
    }

    public String getString(String key, String defValue) {
        return mSp.getString(key, defValue);
    }

    /**
     * Stores String, Boolean or Integer values with a synchronous commit, so save("n", 5) stores
     * an int. Any other type, a Long included, is dropped without error.
     */
    public void save(String key, Object value) {
        if (value instanceof String) {
            mSp.edit().putString(key, (String) value).commit();
        } else if (value instanceof Boolean) {
            mSp.edit().putBoolean(key, (Boolean) value).commit();
        } else if (value instanceof Integer) {
            mSp.edit().putInt(key, (Integer) value).commit();
        }
    }
}
