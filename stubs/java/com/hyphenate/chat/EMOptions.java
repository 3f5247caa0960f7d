// Stand-in for the Hyphenate IM SDK's EMOptions (not served): whether friend requests and group invitations are accepted at once.
package com.hyphenate.chat;

/**
 * Only two of the SDK's many options.
 */
public class EMOptions {
    boolean acceptInvitationAlways;
    boolean autoAcceptGroupInvitation;

    public void setAcceptInvitationAlways(boolean value) {
        acceptInvitationAlways = value;
    }

    public void setAutoAcceptGroupInvitation(boolean value) {
        autoAcceptGroupInvitation = value;
    }
}
