/*
 * Wraps the "im" SharedPreferences file in a singleton. The instance exists from class load, but
 * the preferences object is created in getInstance, so every access must go through getInstance
 * first.
 */
package com.qualezo.treatmentsystem.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.qualezo.treatmentsystem.application.MyApplication;

public class ImPrefs {
	private static SharedPreferences preferences;
	private static ImPrefs instance =new ImPrefs();

	private ImPrefs() {

	}

	public static ImPrefs getInstance() {
		if (preferences == null) {
			preferences = MyApplication.getAppContext().getSharedPreferences("im", Context.MODE_PRIVATE);
		}
		return instance;
	}

	/**
	 * Only String, Boolean and Integer values are written; any other type, or null, is skipped
	 * without notice. commit writes synchronously.
	 */
	public void put(String key, Object object) {
		if (object instanceof String) {
			preferences.edit().putString(key, (String) object).commit();
		} else if (object instanceof Boolean) {
			preferences.edit().putBoolean(key, (Boolean) object).commit();
		} else if (object instanceof Integer) {
			preferences.edit().putInt(key, (Integer) object).commit();
		}
	}

	public int getInt(String key,int defaultValue){
		return preferences.getInt(key,defaultValue);
	}

	public boolean getBoolean(String key, boolean defaultValue) {
		return preferences.getBoolean(key, defaultValue);
	}
}
