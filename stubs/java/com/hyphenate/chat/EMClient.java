// Stand-in for the Hyphenate IM SDK's EMClient (not served): login against the backend stand-in's IM side, and a poll that hands its events to the listeners.
package com.hyphenate.chat;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.hyphenate.EMCallBack;
import com.hyphenate.EMContactListener;
import com.hyphenate.EMGroupChangeListener;
import com.hyphenate.EMMessageListener;
import com.hyphenate.exceptions.HyphenateException;

import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class EMClient {
    private static EMClient instance = new EMClient();
    final Gson gson = new Gson();
    final ExecutorService worker = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "im-worker");
            thread.setDaemon(true);
            return thread;
        }
    });
    private final EMContactManager contactManager = new EMContactManager(this);
    private final EMGroupManager groupManager = new EMGroupManager(this);
    private final EMChatManager chatManager = new EMChatManager(this);
    private EMOptions options = new EMOptions();
    private volatile String currentUser;
    private volatile int session;

    public static EMClient getInstance() {
        return instance;
    }

    public void init(Context context, EMOptions options) {
        this.options = options;
        session++;
        currentUser = null;
        chatManager.load(null, null);
        groupManager.forget(null);
        contactManager.listener = null;
        groupManager.listeners.clear();
        chatManager.listeners.clear();
    }

    public void login(final String username, final String password, final EMCallBack callback) {
        worker.execute(new Runnable() {
            @Override
            public void run() {
                if (currentUser != null) {
                    callback.onError(200, "User is already login");
                    return;
                }
                try {
                    call("login", "user", username, "password", password);
                    currentUser = username;
                    chatManager.load(call("history"), username);
                    groupManager.getJoinedGroupsFromServer();
                } catch (HyphenateException e) {
                    currentUser = null;
                    // Every failure reports code 1 here; the real client gives a code for each
                    // cause, such as a wrong password or an unknown user.
                    callback.onError(1, e.getMessage());
                    return;
                }
                callback.onSuccess();
                poll(++session);
            }
        });
    }

    /**
     * unbindToken is ignored here; the real logout also unbinds the device's push token when it is
     * true.
     */
    public void logout(boolean unbindToken, final EMCallBack callback) {
        worker.execute(new Runnable() {
            @Override
            public void run() {
                session++;
                currentUser = null;
                chatManager.load(null, null);
                groupManager.forget(null);
                callback.onSuccess();
            }
        });
    }

    /**
     * Only a login in this process counts here; the real client also reports a login kept from an
     * earlier run when auto-login is on.
     */
    public boolean isLoggedInBefore() {
        return currentUser != null;
    }

    public String getCurrentUser() {
        return currentUser;
    }

    public EMContactManager contactManager() {
        return contactManager;
    }

    public EMGroupManager groupManager() {
        return groupManager;
    }

    public EMChatManager chatManager() {
        return chatManager;
    }

    JsonElement call(String op, String... params) throws HyphenateException {
        JsonObject reply;
        try {
            StringBuilder form = new StringBuilder(currentUser == null ? "" : "user=" + URLEncoder.encode(currentUser, "UTF-8"));
            for (int i = 0; i < params.length; i += 2) {
                form.append('&').append(params[i]).append('=').append(URLEncoder.encode(String.valueOf(params[i + 1]), "UTF-8"));
            }
            HttpURLConnection connection = (HttpURLConnection) new URL(System.getProperty("im.server", "http://localhost:8000/im/") + op).openConnection();
            connection.setDoOutput(true);
            connection.getOutputStream().write(form.toString().getBytes("UTF-8"));
            reply = JsonParser.parseReader(new InputStreamReader(connection.getInputStream(), "UTF-8")).getAsJsonObject();
            connection.disconnect();
        } catch (Exception e) {
            throw new HyphenateException(e.toString());
        }
        String result = reply.get("result").getAsString();
        if (!"success".equals(result)) {
            throw new HyphenateException(result);
        }
        return reply.get("detail");
    }

    private void poll(final int mine) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (mine == session) {
                    try {
                        deliver(gson.fromJson(call("poll"), Event[].class));
                    } catch (HyphenateException e) {
                        // the server is away for now; the next poll asks again
                    }
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        }, "im-poll");
        thread.setDaemon(true);
        thread.start();
    }

    private void deliver(Event[] events) {
        List<EMMessage> received = new ArrayList<EMMessage>();
        for (Event event : events) {
            try {
                EMContactListener contactListener = contactManager.listener;
                if ("message".equals(event.type)) {
                    event.msg.direct = EMMessage.Direct.RECEIVE;
                    chatManager.add(event.msg, true);
                    received.add(event.msg);
                } else if ("invited".equals(event.type) && options.acceptInvitationAlways) {
                    contactManager.acceptInvitation(event.from);
                } else if ("groupInvite".equals(event.type)) {
                    groupManager.getGroupFromServer(event.group);
                } else if ("removed".equals(event.type) || "destroyed".equals(event.type)) {
                    groupManager.forget(event.group);
                }
                if (contactListener != null) {
                    if ("invited".equals(event.type) && !options.acceptInvitationAlways) {
                        contactListener.onContactInvited(event.from, event.reason);
                    } else if ("agreed".equals(event.type)) {
                        contactListener.onContactAgreed(event.from);
                    } else if ("refused".equals(event.type)) {
                        contactListener.onContactRefused(event.from);
                    } else if ("added".equals(event.type)) {
                        contactListener.onContactAdded(event.from);
                    }
                }
                for (EMGroupChangeListener groupListener : groupManager.listeners) {
                    if ("groupInvite".equals(event.type) && options.autoAcceptGroupInvitation) {
                        groupListener.onAutoAcceptInvitationFromGroup(event.group, event.from, event.reason);
                    } else if ("groupInvite".equals(event.type)) {
                        groupListener.onInvitationReceived(event.group, event.name, event.from, event.reason);
                    } else if ("removed".equals(event.type)) {
                        groupListener.onUserRemoved(event.group, event.name);
                    } else if ("destroyed".equals(event.type)) {
                        groupListener.onGroupDestroyed(event.group, event.name);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (!received.isEmpty()) {
            for (EMMessageListener listener : chatManager.listeners) {
                listener.onMessageReceived(received);
            }
        }
    }

    private static class Event {
        private String type;
        private String from;
        private String reason;
        private String group;
        private String name;
        private EMMessage msg;
    }
}
