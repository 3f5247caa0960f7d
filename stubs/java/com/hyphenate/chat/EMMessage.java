// Stand-in for the Hyphenate IM SDK's EMMessage (not served): a text message with string attributes, sent or received.
package com.hyphenate.chat;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class EMMessage {
    /**
     * Only TXT here; the SDK's type also covers image, voice, video, file, location and command
     * messages.
     */
    public enum Type { TXT }

    public enum Direct { SEND, RECEIVE }

    public enum ChatType { Chat, GroupChat }

    private String msgId;
    private String from;
    private String to;
    private long msgTime;
    private ChatType chatType = ChatType.Chat;
    private Type type = Type.TXT;
    private EMTextMessageBody body;
    private Map<String, String> attributes = new HashMap<String, String>();
    transient Direct direct;

    public static EMMessage createTxtSendMessage(String content, String username) {
        EMMessage message = new EMMessage();
        message.msgId = UUID.randomUUID().toString();
        message.from = EMClient.getInstance().getCurrentUser();
        message.to = username;
        message.msgTime = System.currentTimeMillis();
        message.body = new EMTextMessageBody(content);
        message.direct = Direct.SEND;
        return message;
    }

    public void setAttribute(String attribute, String value) {
        attributes.put(attribute, value);
    }

    public String getStringAttribute(String attribute, String defaultValue) {
        String value = attributes.get(attribute);
        return value == null ? defaultValue : value;
    }

    public Type getType() {
        return type;
    }

    public Direct direct() {
        return direct;
    }

    public ChatType getChatType() {
        return chatType;
    }

    public void setChatType(ChatType chatType) {
        this.chatType = chatType;
    }

    public String getFrom() {
        return from;
    }

    public String getTo() {
        return to;
    }

    public long getMsgTime() {
        return msgTime;
    }

    public String getMsgId() {
        return msgId;
    }

    /**
     * Returns EMTextMessageBody; the SDK's getBody returns the general EMMessageBody, which
     * callers cast.
     */
    public EMTextMessageBody getBody() {
        return body;
    }
}
