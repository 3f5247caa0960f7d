/*
 * Keeps one row per chat account (hxid, name, nick, photo) in the local SQLite database
 * account.db. A save inserts a row or overwrites the row with the same hxid, and a lookup rebuilds
 * a UserInfo from that row. The database is opened lazily by the SQLiteOpenHelper calls in each
 * method.
 */
package com.qualezo.treatmentsystem.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.qualezo.treatmentsystem.data.model.UserInfo;

/**
 * 所有登录过的账号,不随用户切换
 */
public class DaoManager extends SQLiteOpenHelper {

    public DaoManager(Context context) {
        // Version 1 is passed here, so onCreate runs only when no database file exists yet.
        super(context, "account.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // hxid is the primary key, so the table never holds two rows for one account.
        db.execSQL("create table tab_account (hxid text primary key,name text,nick text,photo text);");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    //登录成功后保存账号
    public void init(UserInfo user) {
        saveUser(user);
    }

    public void saveUser(UserInfo user) {
        if (user != null) {
            ContentValues values = new ContentValues();
            values.put("hxid", user.getHxid());
            values.put("name", user.getName());
            values.put("nick", user.getNick());
            values.put("photo", user.getPhoto());
            // replace inserts the row, or overwrites the existing row when the hxid is already
            // stored, so saving the same account twice leaves one up-to-date row.
            getWritableDatabase().replace("tab_account", null, values);
        }
    }

    public UserInfo getUserInfo(String hxid) {
        // A null hxid returns null without touching the database.
        if (hxid == null) return null;
        Cursor cursor = getReadableDatabase().rawQuery("select * from tab_account where hxid=?", new String[]{hxid});
        UserInfo user = null;
        // The hxid primary key means at most one row can match, so only the first row is read. No
        // match leaves user null.
        if (cursor.moveToNext()) {
            user = new UserInfo();
            user.setHxid(cursor.getString(cursor.getColumnIndex("hxid")));
            user.setName(cursor.getString(cursor.getColumnIndex("name")));
            user.setNick(cursor.getString(cursor.getColumnIndex("nick")));
            user.setPhoto(cursor.getString(cursor.getColumnIndex("photo")));
        }
        cursor.close();
        return user;
    }
}
