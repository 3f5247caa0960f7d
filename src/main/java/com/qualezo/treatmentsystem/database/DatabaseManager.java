/*
 * Opens one database per account, using the given hxid as the database name, and hands out the
 * contact and invite DAOs, which share that single helper; close shuts the helper for both.
 */
package com.qualezo.treatmentsystem.database;

import android.content.Context;

import com.qualezo.treatmentsystem.dao.ContactDao;
import com.qualezo.treatmentsystem.dao.InviteDao;

public class DatabaseManager {

    private final DatabaseHelper dbHelper;
    private final ContactDao contactDao;
    private final InviteDao inviteDao;

    public DatabaseManager(Context context, String hxid) {
        //创建数据库
        dbHelper = new DatabaseHelper(context, hxid);
        //联系人信息
        contactDao = new ContactDao(dbHelper);
        //申请加入群，请求添加好友
        inviteDao = new InviteDao(dbHelper);
    }

    public ContactDao getContactDao() {
        return contactDao;
    }

    public InviteDao getInviteDao() {
        return inviteDao;
    }

    public void close() {
        dbHelper.close();
    }

}
