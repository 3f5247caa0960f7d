/*
 * Reads and writes rows of the image table, one row per account, through the helper passed in by
 * ImageDBManager. A lookup turns a row into an ImageInfo, and a save writes an ImageInfo back.
 * Each call opens its database from the helper.
 */
package com.hyphenate.easeui.model.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.hyphenate.easeui.domain.ImageInfo;

/**
 * image表：按hx账号保存名称、头像和类型。
 */
public class ImageTableDao {
    /**
     * hx_account is the primary key, so there is at most one row per account.
     */
    static final String CREATE_TABLE = "create table image (hx_account text primary key, name text, photo text, type text)";
    private SQLiteOpenHelper helper;

    ImageTableDao(SQLiteOpenHelper helper) {
        this.helper = helper;
    }

    public ImageInfo getContactByHx(String hxAccount) {
        // Columns are read by index, so 0, 1 and 2 follow the order of name, photo and type in
        // this select.
        Cursor cursor = helper.getReadableDatabase().rawQuery(
                "select name, photo, type from image where hx_account = ?", new String[]{hxAccount});
        ImageInfo info = null;
        // With no matching row, info stays null and null is returned, so callers must check it.
        if (cursor.moveToFirst()) {
            info = new ImageInfo(hxAccount, cursor.getString(0), cursor.getString(1), cursor.getString(2));
        }
        cursor.close();
        return info;
    }

    public void saveContact(ImageInfo info) {
        ContentValues values = new ContentValues();
        values.put("hx_account", info.getHxAccount());
        values.put("name", info.getName());
        values.put("photo", info.getPhoto());
        values.put("type", info.getType());
        // replace deletes any row with the same hx_account and then inserts, so saving an account
        // again overwrites its name, photo and type.
        helper.getWritableDatabase().replace("image", null, values);
    }
}
