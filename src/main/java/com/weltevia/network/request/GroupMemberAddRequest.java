/*
 * Request body listing the group members to add, built one item at a time through addMember.
 */
package com.weltevia.network.request;

import java.util.ArrayList;
import java.util.List;

public class GroupMemberAddRequest {

    /**
     * Starts empty so addMember works without setMembers. After setMembers, items go into the list
     * that was supplied.
     */
    List<GroupMemberRequestItem> members = new ArrayList();

    public List<GroupMemberRequestItem> getMembers() {
        return members;
    }

    public void addMember(GroupMemberRequestItem item) {
        members.add(item);
    }

    public void setMembers(List<GroupMemberRequestItem> members) {
        this.members = members;
    }

    @Override
    public String toString() {
        return "GroupMemberAddRequest{" +
                "members=" + members +
                '}';
    }
}
