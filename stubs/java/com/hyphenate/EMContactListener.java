// Stand-in for the Hyphenate IM SDK's EMContactListener (not served): friend request and contact events.
package com.hyphenate;

public interface EMContactListener {
    void onContactAgreed(String username);

    void onContactInvited(String username, String reason);

    void onContactRefused(String username);

    void onContactAdded(String username);

    void onContactDeleted(String username);
}
