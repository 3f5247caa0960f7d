/*
 * Turns chat SDK contact and group events into stored invite records and in-app notifications. The
 * constructor registers one contact listener and one group listener with EMClient. Most callbacks
 * build an InviteMessage and save it through the current user's invite DAO, reached via the
 * ChatManager singleton. They then set the "is_new_invite" flag in ImPrefs and send a
 * LocalBroadcastManager intent so screens in the same process can refresh. Contact additions and
 * deletions update the contact table and broadcast "contact_changed" instead. Contact invites use
 * "contact_invite_changed" and group events use "group_invite_changed".
 */
package com.qualezo.treatmentsystem.chat;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.hyphenate.EMContactListener;
import com.hyphenate.EMGroupChangeListener;
import com.hyphenate.chat.EMClient;
import com.qualezo.treatmentsystem.data.model.GroupInfo;
import com.qualezo.treatmentsystem.data.model.InviteMessage;
import com.qualezo.treatmentsystem.data.model.UserInfo;
import com.qualezo.treatmentsystem.util.ImPrefs;

public class ChatEventListeners {
    private final LocalBroadcastManager localBroadcastManager;
    private Context context;

    /**
     * Field initializers run before the constructor body, so contactListener and groupListener are
     * already built when they are handed to the SDK below.
     */
    public ChatEventListeners(Context context) {
        this.context = context;
        localBroadcastManager = LocalBroadcastManager.getInstance(this.context); //内部广播

        EMClient.getInstance().contactManager().setContactListener(contactListener);
        EMClient.getInstance().groupManager().addGroupChangeListener(groupListener);
    }

    /**
     * Each contact callback follows the same order: persist first, then set the unread flag, then
     * broadcast, so receivers that reload from the database see the new row.
     */
    private final EMContactListener contactListener = new EMContactListener() {

        //好友请求被允许
        @Override
        public void onContactAgreed(String username) {
            // UserInfo(username) copies the username into name, hxid and nick, so the saved row
            // gets user_hxid equal to the username.
            InviteMessage msg = new InviteMessage();
            msg.setUser(new UserInfo(username));
            msg.setStatus(InviteMessage.InviteStatus.INVITE_ACCEPT_BY_PEER);
            // getDatabaseManager() is null until ChatManager.switchUser has run with a
            // non-null user, so a user must be switched in before any event is handled.
            ChatManager.getInstance().getDatabaseManager().getInviteDao().saveInvite(msg);
            // One shared flag serves contact and group invites alike; any callback that sets it
            // marks invites as unread.
            ImPrefs.getInstance().put("is_new_invite", true);
            localBroadcastManager.sendBroadcast(new Intent("contact_invite_changed"));
        }

        //被好友请求
        @Override
        public void onContactInvited(String username, String reason) {

            InviteMessage msg = new InviteMessage();
            msg.setUser(new UserInfo(username));
            msg.setReason(reason);
            msg.setStatus(InviteMessage.InviteStatus.NEW_INVITE);
            ChatManager.getInstance().getDatabaseManager().getInviteDao().saveInvite(msg);
            ImPrefs.getInstance().put("is_new_invite", true);
            localBroadcastManager.sendBroadcast(new Intent("contact_invite_changed"));

            // Counter of incoming friend requests kept in preferences, separate from the unread
            // flag; it starts from 0 when absent, so the first request stores 1, the second 2.
            int newFriendCount = ImPrefs.getInstance().getInt("contactnewfriend",0);
            newFriendCount ++;
            ImPrefs.getInstance().put("contactnewfriend",newFriendCount);
            Log.e("zwc","消息数量"+ImPrefs.getInstance().getInt("contactnewfriend",0));

        }

        //好友请求被拒绝
        @Override
        public void onContactRefused(String username) {
            // A refusal stores no invite row; only the unread flag and the broadcast change.
            ImPrefs.getInstance().put("is_new_invite", true);
            localBroadcastManager.sendBroadcast(new Intent("contact_invite_changed"));
        }

        //监听到好友联系人增加
        @Override
        public void onContactAdded(String username) {
            // Saved with is_contact set to 1, so ContactDao.getAllContacts will return this user.
            ChatManager.getInstance().getDatabaseManager().getContactDao().saveContact(new UserInfo(username), true);
            localBroadcastManager.sendBroadcast(new Intent("contact_changed"));
        }

        @Override
        public void onContactDeleted(String username) {
            // Both deletions match on the username as hxid; group invite rows keep the inviter in
            // user_hxid, so rows naming this person as inviter or applicant are removed too.
            ChatManager.getInstance().getDatabaseManager().getContactDao().deleteContact(username);
            ChatManager.getInstance().getDatabaseManager().getInviteDao().deleteInvite(username);
            localBroadcastManager.sendBroadcast(new Intent("contact_changed"));
        }
    };
    //群监听
    private final EMGroupChangeListener groupListener = new EMGroupChangeListener() {
        @Override
        public void onInvitationReceived(String groupId, String groupName, String inviter, String reason) {
            // GroupInfo takes the name before the id, so groupName goes first here.
            InviteMessage msg = new InviteMessage();
            msg.setReason(reason);
            msg.setGroup(new GroupInfo(groupName, groupId, inviter));
            msg.setStatus(InviteMessage.InviteStatus.NEW_GROUP_INVITE);
            ChatManager.getInstance().getDatabaseManager().getInviteDao().saveInvite(msg);
            ImPrefs.getInstance().put("is_new_invite", true);
            localBroadcastManager.sendBroadcast(new Intent("group_invite_changed"));
        }
        @Override
        public void onApplicationReceived(String groupId, String groupName, String applyer, String reason) {
            InviteMessage msg = new InviteMessage();
            msg.setReason(reason);
            msg.setGroup(new GroupInfo(groupName, groupId, applyer));
            msg.setStatus(InviteMessage.InviteStatus.NEW_GROUP_APPLICATION);
            ChatManager.getInstance().getDatabaseManager().getInviteDao().saveInvite(msg);
            ImPrefs.getInstance().put("is_new_invite", true);
            localBroadcastManager.sendBroadcast(new Intent("group_invite_changed"));
        }
        @Override
        public void onApplicationAccept(String groupId, String groupName, String accepter) {
            InviteMessage msg = new InviteMessage();
            msg.setGroup(new GroupInfo(groupName, groupId, accepter));
            msg.setStatus(InviteMessage.InviteStatus.GROUP_APPLICATION_ACCEPTED);
            ChatManager.getInstance().getDatabaseManager().getInviteDao().saveInvite(msg);
            ImPrefs.getInstance().put("is_new_invite", true);
            localBroadcastManager.sendBroadcast(new Intent("group_invite_changed"));

        }
        @Override
        public void onApplicationDeclined(String groupId, String groupName, String decliner, String reason) {
            InviteMessage msg = new InviteMessage();
            msg.setReason(reason);
            msg.setGroup(new GroupInfo(groupName, groupId, decliner));
            msg.setStatus(InviteMessage.InviteStatus.GROUP_APPLICATION_DECLINED);
            ChatManager.getInstance().getDatabaseManager().getInviteDao().saveInvite(msg);
            ImPrefs.getInstance().put("is_new_invite", true);
            localBroadcastManager.sendBroadcast(new Intent("group_invite_changed"));
        }
        @Override
        public void onInvitationAccepted(String groupId, String inviter, String reason) {
            InviteMessage msg = new InviteMessage();
            msg.setReason(reason);
            // This callback has no group name, so groupId fills both the name and the id slots.
            msg.setGroup(new GroupInfo(groupId, groupId, inviter));
            msg.setStatus(InviteMessage.InviteStatus.GROUP_INVITE_ACCEPTED);
            ChatManager.getInstance().getDatabaseManager().getInviteDao().saveInvite(msg);
            ImPrefs.getInstance().put("is_new_invite", true);
            localBroadcastManager.sendBroadcast(new Intent("group_invite_changed"));
        }
        @Override
        public void onInvitationDeclined(String groupId, String invitee, String reason) {
            InviteMessage msg = new InviteMessage();
            msg.setReason(reason);
            msg.setGroup(new GroupInfo(groupId, groupId, invitee));
            msg.setStatus(InviteMessage.InviteStatus.GROUP_INVITE_DECLINED);
            ChatManager.getInstance().getDatabaseManager().getInviteDao().saveInvite(msg);
            //更新状态为未读
            ImPrefs.getInstance().put("is_new_invite", true);
            localBroadcastManager.sendBroadcast(new Intent("group_invite_changed"));
        }
        @Override
        public void onAutoAcceptInvitationFromGroup(String groupId, String inviter, String inviteMessage) {
            InviteMessage msg = new InviteMessage();
            msg.setReason(inviteMessage);
            msg.setGroup(new GroupInfo(groupId, groupId, inviter));
            // An automatic acceptance is recorded with the same status as a manually accepted
            // invitation, so the stored rows cannot tell the two apart.
            msg.setStatus(InviteMessage.InviteStatus.GROUP_INVITE_ACCEPTED);
            ChatManager.getInstance().getDatabaseManager().getInviteDao().saveInvite(msg);
            ImPrefs.getInstance().put("is_new_invite", true);
            localBroadcastManager.sendBroadcast(new Intent("group_invite_changed"));
        }
        @Override
        public void onUserRemoved(String groupId, String groupName) {
            //用户被移出群，不做处理
        }
        @Override
        public void onGroupDestroyed(String groupId, String groupName) {
            // 群被解散，不做处理
        }
    };
}
