/*
 * One account's cached display data, a name, photo and type keyed by the account. ImageTableDao
 * builds it from a query and reads each field back when saving. getNick returns the account rather
 * than the name.
 */
package com.hyphenate.easeui.domain;

/**
 * 本地缓存的用户头像和名称（按环信账号）。
 */
public class ImageInfo {
    private String hxAccount;
    private String name;
    private String photo;
    private String type;

    public ImageInfo(String hxAccount, String name, String photo, String type) {
        this.hxAccount = hxAccount;
        this.name = name;
        this.photo = photo;
        this.type = type;
    }

    public String getHxAccount() {
        return hxAccount;
    }

    public String getName() {
        return name;
    }

    /**
     * 缓存中没有昵称，和EaseUI一样以账号作昵称。
     */
    public String getNick() {
        return hxAccount;
    }

    public String getPhoto() {
        return photo;
    }

    public String getType() {
        return type;
    }
}
