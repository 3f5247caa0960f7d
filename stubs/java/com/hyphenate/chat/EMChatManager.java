// Stand-in for the Hyphenate IM SDK's EMChatManager (not served): sends messages and keeps the logged-in user's conversations.
package com.hyphenate.chat;

import com.google.gson.JsonElement;
import com.hyphenate.EMMessageListener;
import com.hyphenate.chat.EMConversation.EMConversationType;
import com.hyphenate.exceptions.HyphenateException;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class EMChatManager {
    final List<EMMessageListener> listeners = new CopyOnWriteArrayList<EMMessageListener>();
    private final Map<String, EMConversation> conversations = new LinkedHashMap<String, EMConversation>();
    private final EMClient client;

    EMChatManager(EMClient client) {
        this.client = client;
    }

    public void sendMessage(final EMMessage message) {
        add(message, false);
        client.worker.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    client.call("send", "msg", client.gson.toJson(message));
                } catch (HyphenateException e) {
                    // A failed send is only printed here; the real manager marks the message as
                    // failed and tells its status callback.
                    e.printStackTrace();
                }
            }
        });
    }

    public synchronized EMConversation getConversation(String id, EMConversationType type, boolean createIfNotExists) {
        EMConversation conversation = conversations.get(id);
        if (conversation == null && createIfNotExists) {
            conversation = new EMConversation(id, type);
            conversations.put(id, conversation);
        }
        return conversation;
    }

    public synchronized Map<String, EMConversation> getAllConversations() {
        return new LinkedHashMap<String, EMConversation>(conversations);
    }

    public void loadAllConversations() {
        // the conversations stay in memory from login on
    }

    public void addMessageListener(EMMessageListener listener) {
        listeners.add(listener);
    }

    public void removeMessageListener(EMMessageListener listener) {
        listeners.remove(listener);
    }

    synchronized void load(JsonElement history, String user) {
        conversations.clear();
        if (history != null) {
            for (EMMessage message : client.gson.fromJson(history, EMMessage[].class)) {
                message.direct = user.equals(message.getFrom()) ? EMMessage.Direct.SEND : EMMessage.Direct.RECEIVE;
                add(message, false);
            }
        }
    }

    synchronized void add(EMMessage message, boolean unread) {
        boolean group = message.getChatType() == EMMessage.ChatType.GroupChat;
        String id = group || message.direct() == EMMessage.Direct.SEND ? message.getTo() : message.getFrom();
        getConversation(id, group ? EMConversationType.GroupChat : EMConversationType.Chat, true).add(message, unread);
    }
}
