/*
 * Maps an ORMLite row in "group_members" linking a group id and a user id with a numeric role: 1
 * owner, 2 admin, 3 member. getRoleText and getRoleInt convert between that number and the
 * lowercase words "owner", "admin" and "member". The copy constructor and copy() pass the role
 * through both conversions, so any code other than 1 or 2 becomes 3. Both getRole variants return
 * a display label, which is empty for members and unknown codes.
 */
package com.weltevia.storage.models.messages;

import android.content.Context;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.weltevia.R;

@DatabaseTable(tableName = "group_members")
public class GroupMember {

    /**
     * No switch in this class matches ROLE_NONE, so getRoleText turns it into "member".
     */
    public static final int ROLE_NONE = -1;
    public static final int ROLE_OWNER = 1;
    public static final int ROLE_ADMIN = 2;
    public static final int ROLE_MEMBER = 3;

    @DatabaseField(generatedId = true)
    public Integer id;

    @DatabaseField(columnName = "group_id")
    public Integer groupId;

    @DatabaseField(columnName = "user_id")
    public Integer userId;

    /**
     * The column default of 3 matches ROLE_MEMBER, the same value the Java field starts with.
     */
    @DatabaseField(defaultValue = "3")
    public Integer role = ROLE_MEMBER;

    public GroupMember() {
    }

    /**
     * Copies group and user but not id, so persisting the copy creates a new row. The round trip
     * through text normalises the role, for example -1 becomes "member", which becomes 3. gm.role
     * must be non-null.
     */
    public GroupMember(GroupMember gm) {
        groupId = gm.getGroupId();
        userId = gm.getUserId();
        role = getRoleInt(getRoleText(gm.role));
    }

    public GroupMember(Integer groupId, Integer userId, Integer role) {
        this.groupId = groupId;
        this.userId = userId;
        this.role = role;
    }

    /**
     * Same normalisation as the copy constructor, applied in place. This object's own id is kept.
     */
    public void copy(GroupMember gm) {
        groupId = gm.getGroupId();
        userId = gm.getUserId();
        role = getRoleInt(getRoleText(gm.role));
    }

    @Override
    public String toString() {
        return "GroupMember{" +
                "id=" + id +
                ", groupId=" + groupId +
                ", userId=" + userId +
                ", role=" + role +
                '}';
    }

    /**
     * Returns "Owner" or "Admin", and "" for members and any other code. A null role fails when
     * the switch unboxes it.
     */
    public String getRole() {

        String answer = "";
        switch (role) {
            case ROLE_OWNER:
                answer = "Owner";
                break;
            case GroupMember.ROLE_ADMIN:
                answer = "Admin";
                break;
            case ROLE_MEMBER:
                break;
        }

        return answer;
    }

    /**
     * Same mapping as getRole(), but with labels read from string resources so they follow the
     * device language.
     */
    public String getRole(Context context) {

        String answer = "";
        switch (role) {
            case ROLE_OWNER:
                answer = context.getString(R.string.role_owner);
                break;
            case GroupMember.ROLE_ADMIN:
                answer = context.getString(R.string.role_admin);
                break;
            case ROLE_MEMBER:
                break;
        }

        return answer;
    }

    /**
     * Any value other than 1 or 2 falls through to "member".
     */
    public static String getRoleText(int role) {

        String answer = "member";
        switch (role) {
            case GroupMember.ROLE_ADMIN:
                answer = "admin";
                break;
            case GroupMember.ROLE_OWNER:
                answer = "owner";
                break;
            case ROLE_MEMBER:
                break;
        }

        return answer;
    }

    /**
     * Matching is exact and case-sensitive, so "Admin" or "OWNER" map to ROLE_MEMBER. A null
     * argument throws in the String switch.
     */
    public static int getRoleInt(String role) {

        int answer = GroupMember.ROLE_MEMBER;

        switch (role) {
            case "admin":
                answer = GroupMember.ROLE_ADMIN;
                break;
            case "owner":
                answer = GroupMember.ROLE_OWNER;
                break;
            default:
                break;
        }

        return answer;
    }

    /**
     * @return the id
     */
    public Integer getId() {
        return id;
    }

    /**
     * @param id the id to set
     */
    public void setId(Integer id) {
        this.id = id;
    }

    /**
     * @return the groupId
     */
    public Integer getGroupId() {
        return groupId;
    }

    /**
     * @param groupId the groupId to set
     */
    public void setGroupId(Integer groupId) {
        this.groupId = groupId;
    }

    /**
     * @return the userId
     */
    public Integer getUserId() {
        return userId;
    }

    /**
     * @param userId the userId to set
     */
    public void setUserId(Integer userId) {
        this.userId = userId;
    }

    /**
     * @param role the role to set
     */
    public void setRole(Integer role) {
        this.role = role;
    }
}
