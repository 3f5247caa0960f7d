/*
 * Stores InviteMessage records in tab_invite, with the status saved as its enum ordinal. User
 * invites fill user_hxid and user_name. Group invites fill group_hxid and group_name and put the
 * other party in user_hxid. getAllInvites reverses this mapping, using a null group_hxid to choose
 * a user or group invite. updateStatus and deleteInvite both match rows by user_hxid.
 */
package com.qualezo.treatmentsystem.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.qualezo.treatmentsystem.data.model.GroupInfo;
import com.qualezo.treatmentsystem.data.model.InviteMessage;
import com.qualezo.treatmentsystem.data.model.UserInfo;
import com.qualezo.treatmentsystem.database.DatabaseHelper;

import java.util.ArrayList;
import java.util.List;

public class InviteDao {
    private DatabaseHelper db;

    public InviteDao(DatabaseHelper db) {
        this.db = db;
    }

    /**
     * Maps a stored ordinal back to its constant by comparing against each listed status in turn;
     * a value matching none, for example -1, yields null. Because ordinals follow declaration
     * order, reordering the enum changes how existing rows decode.
     */
    private InviteMessage.InviteStatus toStatus(int status) {
        if (status == InviteMessage.InviteStatus.NEW_INVITE.ordinal())
            return InviteMessage.InviteStatus.NEW_INVITE;
        if (status == InviteMessage.InviteStatus.INVITE_ACCEPT.ordinal())
            return InviteMessage.InviteStatus.INVITE_ACCEPT;
        if (status == InviteMessage.InviteStatus.INVITE_ACCEPT_BY_PEER.ordinal())
            return InviteMessage.InviteStatus.INVITE_ACCEPT_BY_PEER;
        if (status == InviteMessage.InviteStatus.NEW_GROUP_INVITE.ordinal())
            return InviteMessage.InviteStatus.NEW_GROUP_INVITE;
        if (status == InviteMessage.InviteStatus.NEW_GROUP_APPLICATION.ordinal())
            return InviteMessage.InviteStatus.NEW_GROUP_APPLICATION;
        if (status == InviteMessage.InviteStatus.GROUP_INVITE_ACCEPTED.ordinal())
            return InviteMessage.InviteStatus.GROUP_INVITE_ACCEPTED;
        if (status == InviteMessage.InviteStatus.GROUP_APPLICATION_ACCEPTED.ordinal())
            return InviteMessage.InviteStatus.GROUP_APPLICATION_ACCEPTED;
        if (status == InviteMessage.InviteStatus.GROUP_INVITE_DECLINED.ordinal())
            return InviteMessage.InviteStatus.GROUP_INVITE_DECLINED;
        if (status == InviteMessage.InviteStatus.GROUP_APPLICATION_DECLINED.ordinal())
            return InviteMessage.InviteStatus.GROUP_APPLICATION_DECLINED;
        if (status == InviteMessage.InviteStatus.GROUP_ACCEPT_INVITE.ordinal())
            return InviteMessage.InviteStatus.GROUP_ACCEPT_INVITE;
        if (status == InviteMessage.InviteStatus.GROUP_ACCEPT_APPLICATION.ordinal())
            return InviteMessage.InviteStatus.GROUP_ACCEPT_APPLICATION;
        if (status == InviteMessage.InviteStatus.GROUP_REJECT_APPLICATION.ordinal())
            return InviteMessage.InviteStatus.GROUP_REJECT_APPLICATION;
        if (status == InviteMessage.InviteStatus.GROUP_REJECT_INVITE.ordinal())
            return InviteMessage.InviteStatus.GROUP_REJECT_INVITE;
        return null;
    }

    public List<InviteMessage> getAllInvites() {
        SQLiteDatabase sdb = db.getReadableDatabase();
        String sql = "select * from tab_invite";
        Cursor cursor = sdb.rawQuery(sql, null);
        List<InviteMessage> invites = new ArrayList<>();
        while (cursor.moveToNext()) {
            InviteMessage invite = new InviteMessage();
            invite.setReason(cursor.getString(cursor.getColumnIndex("reason")));
            invite.setStatus(toStatus(cursor.getInt(cursor.getColumnIndex("status"))));
            // A row without group_hxid was saved from a user invite; any other row is rebuilt as a
            // group invite.
            if (cursor.getString(cursor.getColumnIndex("group_hxid")) == null) {
                UserInfo user = new UserInfo();
                user.setHxid(cursor.getString(cursor.getColumnIndex("user_hxid")));
                user.setName(cursor.getString(cursor.getColumnIndex("user_name")));
                // No nick column is read, so the nick is filled from user_name.
                user.setNick(cursor.getString(cursor.getColumnIndex("user_name")));
                invite.setUser(user);
            } else {
                GroupInfo group = new GroupInfo();
                group.setGroupId(cursor.getString(cursor.getColumnIndex("group_hxid")));
                group.setGroupName(cursor.getString(cursor.getColumnIndex("group_name")));
                // For group rows user_hxid holds the inviter, applicant, accepter, decliner or
                // invitee that was saved.
                group.setInvitePerson(cursor.getString(cursor.getColumnIndex("user_hxid")));
                invite.setGroup(group);
            }
            invites.add(invite);
        }
        cursor.close();
        return invites;
    }

    /**
     * A null hxid does nothing, and a null status throws NullPointerException at ordinal(). Every
     * row whose user_hxid matches is updated, group rows for that person included.
     */
    public void updateStatus(InviteMessage.InviteStatus status, String hxid) {
        if (hxid != null) {
            SQLiteDatabase sdb = db.getReadableDatabase();
            ContentValues values = new ContentValues();
            values.put("status", status.ordinal());
            sdb.update("tab_invite", values, "user_hxid=?", new String[]{hxid});
        }
    }

    /**
     * The invite must have a non-null status, and either a user or a group; with neither,
     * getGroup() returns null and the call throws NullPointerException.
     */
    public void saveInvite(InviteMessage invite) {
        SQLiteDatabase sdb = db.getReadableDatabase();
        ContentValues values = new ContentValues();
        values.put("reason", invite.getReason());
        values.put("status", invite.getStatus().ordinal());
        if (invite.getUser() != null) {
            values.put("user_hxid", invite.getUser().getHxid());
            values.put("user_name", invite.getUser().getName());
        } else {
            values.put("group_hxid", invite.getGroup().getGroupId());
            values.put("group_name", invite.getGroup().getGroupName());
            values.put("user_hxid", invite.getGroup().getInvitePerson());
        }
        // Inserts the row, or replaces a row that conflicts with a unique constraint of
        // tab_invite.
        sdb.replace("tab_invite", null, values);
    }

    /**
     * A null hxid does nothing; otherwise every row with that user_hxid is deleted, user and group
     * invites alike.
     */
    public void deleteInvite(String hxid) {
        if (hxid != null) {
            SQLiteDatabase sdb = db.getReadableDatabase();
            sdb.delete("tab_invite", "user_hxid=?", new String[]{hxid});
        }
    }
}
