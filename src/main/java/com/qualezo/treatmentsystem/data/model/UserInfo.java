/*
 * Plain holder for a chat user's name, hxid, nick and photo URL or path string, filled either from
 * one name or field by field from database rows.
 */
package com.qualezo.treatmentsystem.data.model;

public class UserInfo {
    private String name;
    private String hxid;
    private String nick;
    private String photo;


    public UserInfo() {
    }

    /**
     * The single name is copied into hxid and nick as well, so an SDK username serves as all
     * three; photo stays null.
     */
    public UserInfo(String name) {
        this.name = name;
        this.hxid = name;
        this.nick = name;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getHxid() {
        return hxid;
    }

    public void setHxid(String hxid) {
        this.hxid = hxid;
    }

    public String getNick() {
        return nick;
    }

    public void setNick(String nick) {
        this.nick = nick;
    }

    public String getPhoto() {
        return photo;
    }

    public void setPhoto(String photo) {
        this.photo = photo;
    }

    @Override
    public String toString() {
        return "UserInfo{" +
                "name='" + name + '\'' +
                ", hxid='" + hxid + '\'' +
                ", nick='" + nick + '\'' +
                ", photo='" + photo + '\'' +
                '}';
    }
}
