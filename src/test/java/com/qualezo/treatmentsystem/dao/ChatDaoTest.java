/*
 * Checks that each DAO of the per-user chat database writes values and reads the same values back.
 * It covers contacts with their visibility flag, friend and group invitations in every status, and
 * the account record kept by DaoManager. Every test opens a DatabaseManager for user doc1 and
 * expects the database to start empty, so the counts it asserts are exact. One test also reads the
 * invite table with raw SQL to fix the integers stored for two statuses.
 */
package com.qualezo.treatmentsystem.dao;

import android.database.Cursor;

import com.qualezo.treatmentsystem.data.model.GroupInfo;
import com.qualezo.treatmentsystem.data.model.InviteMessage;
import com.qualezo.treatmentsystem.data.model.InviteMessage.InviteStatus;
import com.qualezo.treatmentsystem.data.model.UserInfo;
import com.qualezo.treatmentsystem.database.DatabaseHelper;
import com.qualezo.treatmentsystem.database.DatabaseManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** The per-user chat database as ChatManager.switchUser opens it: DatabaseHelper's schema through the real DAOs. */
@RunWith(RobolectricTestRunner.class)
public class ChatDaoTest {

    /**
     * Opened anew before each test. All the DAOs under test come from this manager, so they share
     * one database file.
     */
    private DatabaseManager db;

    @Before
    public void open() {
        // The name doc1 picks the database file, so it must match the name that the raw
        // DatabaseHelper query below opens.
        db = new DatabaseManager(RuntimeEnvironment.getApplication(), "doc1");
    }

    @Test
    public void aContactIsReadBackAsSaved() {
        UserInfo user = new UserInfo("pat101");
        user.setNick("强子");
        user.setPhoto("http://localhost:8000/files/pat101.png");
        // The second argument marks the user as a contact. Only rows saved with true are returned
        // by getAllContacts.
        db.getContactDao().saveContact(user, true);

        List<UserInfo> contacts = db.getContactDao().getAllContacts();
        assertEquals(1, contacts.size());
        assertEquals("pat101", contacts.get(0).getHxid());
        // Only an id was given to the constructor, yet it reads back as both hxid and name.
        assertEquals("pat101", contacts.get(0).getName());
        assertEquals("强子", contacts.get(0).getNick());
        assertEquals("http://localhost:8000/files/pat101.png", contacts.get(0).getPhoto());
    }

    @Test
    public void aContactSavedAsNoContactStaysHidden() {
        db.getContactDao().saveContact(new UserInfo("doc2"), true);
        // A user saved with false is still written, but getAllContacts skips them, so the list
        // holds one entry and not two.
        db.getContactDao().saveContact(new UserInfo("stranger"), false);

        List<UserInfo> contacts = db.getContactDao().getAllContacts();
        assertEquals(1, contacts.size());
        assertEquals("doc2", contacts.get(0).getHxid());

        // Saving an existing hxid again with false updates that row rather than adding a second
        // one, and this hides doc2 as well.
        db.getContactDao().saveContact(new UserInfo("doc2"), false);
        assertEquals(0, db.getContactDao().getAllContacts().size());
    }

    @Test
    public void anInvitationIsReadBackWithItsReasonAndStatus() {
        InviteMessage invite = new InviteMessage();
        invite.setUser(new UserInfo("doc2"));
        invite.setReason("加个好友吧");
        invite.setStatus(InviteStatus.NEW_INVITE);
        db.getInviteDao().saveInvite(invite);

        List<InviteMessage> invites = db.getInviteDao().getAllInvites();
        assertEquals(1, invites.size());
        assertEquals("doc2", invites.get(0).getUser().getHxid());
        assertEquals("doc2", invites.get(0).getUser().getName());
        assertEquals("加个好友吧", invites.get(0).getReason());
        assertEquals(InviteStatus.NEW_INVITE, invites.get(0).getStatus());
        // A friend invitation carries a user and no group.
        assertNull(invites.get(0).getGroup());

        // updateStatus finds the row by the inviting user's hxid, not by any invite id.
        db.getInviteDao().updateStatus(InviteStatus.INVITE_ACCEPT, "doc2");
        assertEquals(InviteStatus.INVITE_ACCEPT, db.getInviteDao().getAllInvites().get(0).getStatus());
    }

    @Test
    public void aGroupInvitationIsReadBackAsAGroup() {
        InviteMessage invite = new InviteMessage();
        invite.setGroup(new GroupInfo("心内科讨论组", "g1", "doc4"));
        invite.setReason("邀请你入群");
        invite.setStatus(InviteStatus.NEW_GROUP_INVITE);
        db.getInviteDao().saveInvite(invite);

        InviteMessage read = db.getInviteDao().getAllInvites().get(0);
        // A group invitation comes back with a null user, so a reader must check which of the two
        // is set.
        assertNull(read.getUser());
        assertEquals("g1", read.getGroup().getGroupId());
        assertEquals("心内科讨论组", read.getGroup().getGroupName());
        assertEquals("doc4", read.getGroup().getInvitePerson());
        assertEquals(InviteStatus.NEW_GROUP_INVITE, read.getStatus());
    }

    @Test
    public void everyInviteStatusSurvivesTheRoundTrip() {
        for (InviteStatus status : InviteStatus.values()) {
            InviteMessage invite = new InviteMessage();
            // Each invite is keyed by a user named after its status, so the map below can match
            // every row to the status it was saved with.
            invite.setUser(new UserInfo(status.name()));
            invite.setStatus(status);
            db.getInviteDao().saveInvite(invite);
        }
        Map<String, InviteStatus> read = new HashMap<>();
        for (InviteMessage invite : db.getInviteDao().getAllInvites()) {
            read.put(invite.getUser().getHxid(), invite.getStatus());
        }
        // Thirteen distinct keys means no status was lost or merged with another during the round
        // trip.
        assertEquals(13, read.size());
        for (InviteStatus status : InviteStatus.values()) {
            assertEquals(status, read.get(status.name()));
        }
        // saved rows keep their meaning only while the stored numbers stay put
        Cursor c = new DatabaseHelper(RuntimeEnvironment.getApplication(), "doc1").getReadableDatabase()
                .rawQuery("select user_hxid, status from tab_invite where user_hxid in (?, ?) order by status",
                        new String[]{"NEW_INVITE", "GROUP_REJECT_INVITE"});
        // The second DatabaseHelper opens the same doc1 file and reads the raw integers with no
        // enum mapping. Ordering by status puts NEW_INVITE, stored as 0, before
        // GROUP_REJECT_INVITE, stored as 12.
        c.moveToNext();
        assertEquals("NEW_INVITE 0", c.getString(0) + " " + c.getInt(1));
        c.moveToNext();
        assertEquals("GROUP_REJECT_INVITE 12", c.getString(0) + " " + c.getInt(1));
        c.close();
    }

    @Test
    public void theLoggedInUserIsKeptByDaoManager() {
        // DaoManager keeps accounts apart from the per-user chat database, so it needs only the
        // application and no user name.
        DaoManager accounts = new DaoManager(RuntimeEnvironment.getApplication());
        assertNull(accounts.getUserInfo("doc1"));
        accounts.init(new UserInfo("doc1"));
        assertEquals("doc1", accounts.getUserInfo("doc1").getName());
        // A second DaoManager instance still finds doc1, which shows that init wrote the account
        // to storage and did not only hold it in memory.
        assertEquals("doc1", new DaoManager(RuntimeEnvironment.getApplication()).getUserInfo("doc1").getHxid());
    }
}
