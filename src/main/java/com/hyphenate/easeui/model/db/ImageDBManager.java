/*
 * A SQLite helper for the cache database. It is created once through getInstance and owns the one
 * ImageTableDao, which shares this helper for all its reads and writes. onCreate builds the image
 * table the first time the database file is opened.
 */
package com.hyphenate.easeui.model.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.hyphenate.easeui.controller.EaseUI;

/**
 * 用户头像名称缓存库（hx账号 → 名称、头像、类型）。
 */
public class ImageDBManager extends SQLiteOpenHelper {
    private static ImageDBManager instance;
    private ImageTableDao imageTableDao;

    private ImageDBManager(Context context) {
        // Version 1 of "ease_image.db"; the DAO is created here, so it exists as soon as
        // getInstance returns.
        super(context, "ease_image.db", null, 1);
        imageTableDao = new ImageTableDao(this);
    }

    public static synchronized ImageDBManager getInstance() {
        if (instance == null) {
            // Takes its context from EaseUI, so EaseUI must hold a context before the first
            // getInstance call.
            instance = new ImageDBManager(EaseUI.getInstance().getContext());
        }
        return instance;
    }

    public ImageTableDao getImageTableDao() {
        return imageTableDao;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(ImageTableDao.CREATE_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
