// Stand-in for the Hyphenate IM SDK's EMGroup (not served): a group as the IM server sends it.
package com.hyphenate.chat;

import java.util.List;

public class EMGroup {
    private String groupId;
    String groupName;
    private String owner;
    private String style;
    List<String> members;

    public String getGroupId() {
        return groupId;
    }

    public String getGroupName() {
        return groupName;
    }

    public String getOwner() {
        return owner;
    }

    public boolean isPublic() {
        return style != null && style.startsWith("EMGroupStylePublic");
    }

    public List<String> getMembers() {
        return members;
    }
}
