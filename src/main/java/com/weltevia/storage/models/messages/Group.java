/*
 * Maps a chat group both as an ORMLite row in "groups" and as a Gson target. The JSON key
 * "profile_image_url" fills imageUrl, and "role" fills userRole, which is not stored.
 * getConversationMetadata turns the group into the title, image and subtitle a conversation list
 * shows. It loads member ids through DB.getGroupMembersByGroupId and their contacts through
 * DB.getContactsByIds. Equality and hashing use only id.
 */
package com.weltevia.storage.models.messages;

import android.content.Context;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.weltevia.holders.ConversationMetadata;
import com.weltevia.interfaces.ConversationItem;
import com.weltevia.storage.DB;
import com.weltevia.storage.models.User;
import com.weltevia.utilities.DeveloperControl;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@DatabaseTable(tableName = "groups")
public class Group implements Serializable, ConversationItem {

    @DatabaseField(allowGeneratedIdInsert = true, generatedId = true)
    public Integer id;
    @DatabaseField
    public String name;
    @DatabaseField(columnName = "image_url")
    @SerializedName("profile_image_url")
    public String imageUrl;
    @DatabaseField(columnName = "created_at", dataType = DataType.DATE_LONG)
    public Date createdAt;

    /**
     * -1 until an owner is supplied, including by the full constructor, which may set it to null.
     */
    @DatabaseField(columnName = "owner_id")
    public Integer ownerId = -1;

    /**
     * Not annotated for the database, so it keeps "none" after a load from storage.
     */
    @SerializedName("role")
    public String userRole = "none";

    public Group() {}

    public Group(Integer id, String name, String imageUrl, Date createdAt, Integer ownerId) {

        if (id != null)
            this.id = id;

        this.name = name;
        this.imageUrl = imageUrl;
        this.createdAt = createdAt;
        this.ownerId = ownerId;
    }

    /**
     * Requires id to be non-null, since id.equals is called directly. Two groups with the same id
     * are equal even if their names differ, which keeps hashCode consistent.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Group group = (Group) o;

        return id.equals(group.id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public String toString() {
        return "Group{" +
                "id=" + id +
                ", name='" + name + '\'' +
                ", imageUrl='" + imageUrl + '\'' +
                ", createdAt=" + createdAt +
                ", ownerId=" + ownerId +
                ", userRole=" + userRole +
                '}';
    }

    @Override
    public ConversationMetadata getConversationMetadata(Context context) {
        ConversationMetadata metadata = new ConversationMetadata();
        //title
        metadata.setTitle(name);
        //image
        String image = imageUrl;
        // The base URL is prepended only to a non-empty value that is not the text "null".
        // Otherwise the raw value, possibly null, is passed through unchanged.
        if (image != null && image.length() != 0 && !image.equals("null")) {
            image = DeveloperControl.getImageUrl(context) + image;
        }
        metadata.setImage(image);

        //subtitle
        int limit = 10;
        int count = 0;

        String rowSubtitle = "";

        // Makes two database reads: first the membership rows for this group, then the contacts
        // for those user ids.
        List<GroupMember> members = DB.getGroupMembersByGroupId(context, id);

        List<Integer> userIds = new ArrayList<>();

        for (GroupMember gm : members) {
            userIds.add(gm.getUserId());
        }

        List<User> users = DB.getContactsByIds(context, userIds);

        for (User u : users) {
            // Blank names and the literal "null" are skipped and do not count toward the limit of
            // 10.
            if (u.FirstName != null && u.FirstName.length() > 0 && !u.FirstName.equalsIgnoreCase("null")) {
                rowSubtitle += u.FirstName + ", ";
                count++;

                if (count >= limit)
                    break; //limit
            }
        }
        if (rowSubtitle.length() > 0) {
            // Removes the trailing ", " left by the loop, for example "Ann, Bo, " becomes "Ann,
            // Bo".
            rowSubtitle = rowSubtitle.substring(0, rowSubtitle.length() - 2);

            // An ellipsis is added only when at least 3 names were shown and more users were
            // fetched than shown. Skipped users count in the total. For example, 4 users with 3
            // usable names gives "A, B, C...", while 2 names out of 5 users gives "A, B".
            if (count >= 3 && users.size() > count) {
                rowSubtitle += "...";
            }
        }

        metadata.setSubtitle(rowSubtitle);

        return metadata;
    }
}
