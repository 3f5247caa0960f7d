// Stand-in for the Hyphenate IM SDK's EMConversation (not served): one chat's messages in memory, with its unread count.
package com.hyphenate.chat;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps messages only in memory, unlike the SDK's conversation, which is backed by its local
 * database.
 */
public class EMConversation {
    public enum EMConversationType { Chat, GroupChat }

    private final String id;
    private final EMConversationType type;
    private final List<EMMessage> messages = new ArrayList<EMMessage>();
    private int unread;

    EMConversation(String id, EMConversationType type) {
        this.id = id;
        this.type = type;
    }

    public String conversationId() {
        return id;
    }

    public EMConversationType getType() {
        return type;
    }

    public synchronized List<EMMessage> getAllMessages() {
        return new ArrayList<EMMessage>(messages);
    }

    public synchronized EMMessage getLastMessage() {
        return messages.isEmpty() ? null : messages.get(messages.size() - 1);
    }

    public synchronized int getUnreadMsgCount() {
        return unread;
    }

    public synchronized void markAllMessagesAsRead() {
        unread = 0;
    }

    synchronized void add(EMMessage message, boolean isUnread) {
        boolean known = false;
        for (EMMessage m : messages) {
            known |= m.getMsgId().equals(message.getMsgId());
        }
        if (!known) {
            messages.add(message);
        }
        if (isUnread) {
            unread++;
        }
    }
}
