/*
 * Response model pairing a group id with its member list; Gson fills it by field name, or code
 * builds it with the two-argument constructor.
 */
package com.weltevia.network.response_models;

import java.util.List;

public class GroupDetailsResponse {

    int id;
    List<GroupDetailsResponseItem> members;

    public GroupDetailsResponse() {
    }

    /**
     * Stores the given list reference as is, so changes to it show through getMembers.
     */
    public GroupDetailsResponse(int id, List<GroupDetailsResponseItem> members) {
        this.id = id;
        this.members = members;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public List<GroupDetailsResponseItem> getMembers() {
        return members;
    }

    public void setMembers(List<GroupDetailsResponseItem> members) {
        this.members = members;
    }

    @Override
    public String toString() {
        return "GroupDetailsResponse{" +
                "id=" + id +
                ", members=" + members +
                '}';
    }

}
