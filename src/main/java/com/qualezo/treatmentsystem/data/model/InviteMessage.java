/*
 * Holds one friend or group invitation: the user, an optional group, a reason text and a status.
 */
package com.qualezo.treatmentsystem.data.model;

public class InviteMessage {
    private UserInfo user;
    private GroupInfo group;
    private String reason;
    private InviteStatus status;

    public UserInfo getUser() {
        return user;
    }

    public void setUser(UserInfo user) {
        this.user = user;
    }

    public GroupInfo getGroup() {
        return group;
    }

    public void setGroup(GroupInfo group) {
        this.group = group;
    }

    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    public InviteStatus getStatus() {
        return status;
    }

    public void setStatus(InviteStatus status) {
        this.status = status;
    }

    //保存为ordinal(),顺序不可改动
    public enum InviteStatus {
        /**
         * Example: NEW_INVITE has ordinal 0 and GROUP_REJECT_INVITE has ordinal 12. New values can
         * only be appended after GROUP_REJECT_INVITE, or stored numbers would map to other
         * statuses.
         */
        NEW_INVITE,
        INVITE_ACCEPT,
        INVITE_ACCEPT_BY_PEER,
        NEW_GROUP_INVITE,
        NEW_GROUP_APPLICATION,
        GROUP_INVITE_ACCEPTED,
        GROUP_APPLICATION_ACCEPTED,
        GROUP_INVITE_DECLINED,
        GROUP_APPLICATION_DECLINED,
        GROUP_ACCEPT_INVITE,
        GROUP_ACCEPT_APPLICATION,
        GROUP_REJECT_APPLICATION,
        GROUP_REJECT_INVITE
    }
}
