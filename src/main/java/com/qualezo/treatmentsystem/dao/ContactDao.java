/*
 * Reads and writes rows of tab_contact through a DatabaseHelper. Each row holds hxid, name, nick,
 * photo and an is_contact flag of 1 or 0. Writes go through SQLiteDatabase.replace, and reads
 * build UserInfo objects from the returned cursor.
 */
package com.qualezo.treatmentsystem.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.qualezo.treatmentsystem.data.model.UserInfo;
import com.qualezo.treatmentsystem.database.DatabaseHelper;

import java.util.ArrayList;
import java.util.List;

public class ContactDao {

    private DatabaseHelper db;


    public ContactDao(DatabaseHelper db) {
        this.db = db;
    }

    public List<UserInfo> getAllContacts() {
        SQLiteDatabase sdb = db.getReadableDatabase();
        // Only rows flagged 1 are returned; users saved with isContact false are kept but skipped
        // here.
        String sql = "select * from tab_contact where is_contact=1";
        Cursor cursor = sdb.rawQuery(sql, null);
        List<UserInfo> contacts = new ArrayList<>();
        while (cursor.moveToNext()) {
            UserInfo contact = new UserInfo();
            contact.setHxid(cursor.getString(cursor.getColumnIndex("hxid")));
            contact.setName(cursor.getString(cursor.getColumnIndex("name")));
            contact.setNick(cursor.getString(cursor.getColumnIndex("nick")));
            contact.setPhoto(cursor.getString(cursor.getColumnIndex("photo")));
            contacts.add(contact);
        }
        cursor.close();
        return contacts;
    }

    /**
     * A null contact does nothing; a UserInfo built from a single name stores that name as hxid,
     * name and nick, with a null photo.
     */
    public void saveContact(UserInfo contact, boolean isContact) {
        if (contact != null) {
            SQLiteDatabase sdb = db.getReadableDatabase();
            ContentValues values = new ContentValues();
            values.put("hxid", contact.getHxid());
            values.put("name", contact.getName());
            values.put("nick", contact.getNick());
            values.put("photo", contact.getPhoto());
            values.put("is_contact", isContact ? 1 : 0);
            // replace inserts the row, or, when it conflicts with a unique constraint of the
            // table, removes the conflicting row and inserts this one.
            sdb.replace("tab_contact", null, values);
        }
    }

    public void deleteContact(String hxid) {
        if (hxid != null) {
            SQLiteDatabase sdb = db.getReadableDatabase();
            sdb.delete("tab_contact", "hxid=?", new String[]{hxid});
        }
    }

    /**
     * A null or empty list does nothing; each contact is written by its own call with no enclosing
     * transaction.
     */
    public void saveContacts(List<UserInfo> contacts, boolean isContact) {
        if (contacts != null && contacts.size() > 0) {
            for (UserInfo contact : contacts) {
                saveContact(contact, isContact);
            }
        }
    }
}
