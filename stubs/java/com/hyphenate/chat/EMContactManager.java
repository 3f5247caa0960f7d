// Stand-in for the Hyphenate IM SDK's EMContactManager (not served): contacts and friend requests on the IM server.
package com.hyphenate.chat;

import com.hyphenate.EMContactListener;
import com.hyphenate.exceptions.HyphenateException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class EMContactManager {
    volatile EMContactListener listener;
    private final EMClient client;

    EMContactManager(EMClient client) {
        this.client = client;
    }

    public List<String> getAllContactsFromServer() throws HyphenateException {
        return new ArrayList<String>(Arrays.asList(client.gson.fromJson(client.call("contacts"), String[].class)));
    }

    public void addContact(String toAddUsername, String reason) throws HyphenateException {
        client.call("invite", "to", toAddUsername, "reason", reason);
    }

    public void acceptInvitation(String username) throws HyphenateException {
        client.call("accept", "from", username);
    }

    public void declineInvitation(String username) throws HyphenateException {
        client.call("decline", "from", username);
    }

    public void setContactListener(EMContactListener contactListener) {
        listener = contactListener;
    }
}
