// Stand-in for the EaseUI kit's EaseUser (not served): a contact shown by the kit's contact list.
package com.hyphenate.easeui.domain;

/**
 * Immutable here, unlike the kit's EaseUser, which has setters.
 */
public class EaseUser {
    private String username;
    private String avatar;
    private String nickname;

    public EaseUser(String username, String avatar, String nickname) {
        this.username = username;
        this.avatar = avatar;
        this.nickname = nickname;
    }

    public String getUsername() {
        return username;
    }

    public String getAvatar() {
        return avatar;
    }

    public String getNickname() {
        return nickname;
    }
}
