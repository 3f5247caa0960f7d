/*
 * Group identity attached to a group invite record: the group's name and id plus the person on the
 * other side of the event.
 */
package com.qualezo.treatmentsystem.data.model;

public class GroupInfo {

    private String groupName;
    private String groupId;
    /**
     * ChatEventListeners stores the inviter, applicant, accepter, decliner or invitee here, and
     * InviteDao saves it in the user_hxid column.
     */
    private String invitePerson;
    public GroupInfo() {

    }

    /**
     * The name comes before the id; callers that have no group name pass groupId in both
     * positions.
     */
    public GroupInfo(String groupName, String groupId, String invitePerson) {
        this.groupName = groupName;
        this.groupId = groupId;
        this.invitePerson = invitePerson;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getInvitePerson() {
        return invitePerson;
    }

    public void setInvitePerson(String invitePerson) {
        this.invitePerson = invitePerson;
    }

    @Override
    public String toString() {
        return "GroupInfo{" +
                "groupName='" + groupName + '\'' +
                ", groupId='" + groupId + '\'' +
                ", invitePerson='" + invitePerson + '\'' +
                '}';
    }
}
