// Stand-in for the Hyphenate IM SDK's EMGroupManager (not served): groups on the IM server, the joined ones kept in memory.
package com.hyphenate.chat;

import com.google.gson.JsonElement;
import com.hyphenate.EMGroupChangeListener;
import com.hyphenate.exceptions.HyphenateException;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class EMGroupManager {
    public enum EMGroupStyle {
        EMGroupStylePrivateOnlyOwnerInvite, EMGroupStylePrivateMemberCanInvite,
        EMGroupStylePublicJoinNeedApproval, EMGroupStylePublicOpenJoin
    }

    /**
     * Holds just maxUsers and style; the SDK's options also include inviteNeedConfirm and
     * extField.
     */
    public static class EMGroupOptions {
        public int maxUsers;
        public EMGroupStyle style;
    }

    final List<EMGroupChangeListener> listeners = new CopyOnWriteArrayList<EMGroupChangeListener>();
    private final Map<String, EMGroup> groups = new LinkedHashMap<String, EMGroup>();
    private final EMClient client;

    EMGroupManager(EMClient client) {
        this.client = client;
    }

    public EMGroup createGroup(String groupName, String desc, String[] allMembers, String reason, EMGroupOptions option)
            throws HyphenateException {
        return keep(client.call("createGroup", "name", groupName, "desc", desc, "members", client.gson.toJson(allMembers),
                "reason", reason, "style", option.style.name(), "maxUsers", String.valueOf(option.maxUsers)));
    }

    public List<EMGroup> getJoinedGroupsFromServer() throws HyphenateException {
        EMGroup[] joined = client.gson.fromJson(client.call("groups"), EMGroup[].class);
        synchronized (this) {
            groups.clear();
            for (EMGroup group : joined) {
                groups.put(group.getGroupId(), group);
            }
        }
        return getAllGroups();
    }

    public synchronized List<EMGroup> getAllGroups() {
        return new ArrayList<EMGroup>(groups.values());
    }

    public synchronized EMGroup getGroup(String groupId) {
        return groups.get(groupId);
    }

    public EMGroup getGroupFromServer(String groupId) throws HyphenateException {
        return keep(client.call("group", "id", groupId));
    }

    public void addUsersToGroup(String groupId, String[] newmembers) throws HyphenateException {
        keep(client.call("addMembers", "id", groupId, "members", client.gson.toJson(newmembers)));
    }

    public void removeUserFromGroup(String groupId, String username) throws HyphenateException {
        keep(client.call("removeMember", "id", groupId, "member", username));
    }

    public void changeGroupName(String groupId, String changedGroupName) throws HyphenateException {
        keep(client.call("renameGroup", "id", groupId, "name", changedGroupName));
    }

    public void leaveGroup(String groupId) throws HyphenateException {
        client.call("leaveGroup", "id", groupId);
        forget(groupId);
    }

    public void destroyGroup(String groupId) throws HyphenateException {
        client.call("destroyGroup", "id", groupId);
        forget(groupId);
    }

    public void addGroupChangeListener(EMGroupChangeListener listener) {
        listeners.add(listener);
    }

    synchronized void forget(String groupId) {
        if (groupId == null) {
            groups.clear();
        } else {
            groups.remove(groupId);
        }
    }

    private synchronized EMGroup keep(JsonElement json) {
        EMGroup group = client.gson.fromJson(json, EMGroup.class);
        EMGroup held = groups.get(group.getGroupId());
        if (held != null) {
            held.groupName = group.groupName;
            held.members = group.members;
            group = held;
        }
        if (group.getMembers().contains(client.getCurrentUser())) {
            groups.put(group.getGroupId(), group);
        } else {
            groups.remove(group.getGroupId());
        }
        return group;
    }
}
