/*
 * Creates the per-user SQLite schema at version 1: a contact table keyed by hxid and an invite
 * table keyed by user_hxid, with an upgrade step that does nothing.
 */
package com.qualezo.treatmentsystem.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 帮助创建和升级数据库
 */
public class DatabaseHelper extends SQLiteOpenHelper {

	public DatabaseHelper(Context context, String name) {
		super(context, name, null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("create table tab_contact (hxid text primary key,name text,nick text,photo text,is_contact integer);");
		// With user_hxid as the primary key, the table holds at most one invite row per user.
		db.execSQL("create table tab_invite"
				+ " (user_hxid text primary key,user_name text,group_hxid text,group_name text,reason text,status integer);");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

}
