package com.weltevia.storage.models.messages;

import android.content.Context;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.weltevia.holders.ConversationMetadata;
import com.weltevia.interfaces.ConversationItem;

import java.io.Serializable;
import java.util.List;

/**
 * A company channel, as read from the server and as stored for followed channels. Status 1 marks a
 * followed channel and -1 one the user left. The server's tag list is kept in the table as one
 * space-separated string, which callers set through setTags.
 */
@DatabaseTable(tableName = "channels")
public class Channel implements Serializable, ConversationItem {

    @DatabaseField(id = true)
    private Integer id;

    @DatabaseField
    private String name;

    @DatabaseField(columnName = "company_id")
    @SerializedName("company_id")
    private int companyId;

    @DatabaseField(columnName = "company_name")
    @SerializedName("company_name")
    private String companyName;

    @DatabaseField
    private String description;

    @DatabaseField(columnName = "display_logo")
    @SerializedName("display_logo")
    private String displayLogo;

    @DatabaseField
    private int status;

    /**
     * Stored form of tagsList; not read from the JSON.
     */
    @DatabaseField(columnName = "tags")
    private String tagText;

    /**
     * Only filled from the JSON.
     */
    @SerializedName("tags")
    private List<String> tagsList;

    /**
     * Only filled from the JSON.
     */
    @SerializedName("am_i_following")
    private boolean following;

    public Channel() {
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public int getCompanyId() {
        return companyId;
    }

    public String getCompanyName() {
        return companyName;
    }

    public String getDescription() {
        return description;
    }

    public String getDisplayLogo() {
        return displayLogo;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public List<String> getTagsList() {
        return tagsList;
    }

    public void setTags(String tags) {
        this.tagText = tags;
    }

    public boolean amIFollowing() {
        return following;
    }

    /**
     * Title is the channel name, subtitle the company name, image the full logo URL.
     */
    @Override
    public ConversationMetadata getConversationMetadata(Context context) {
        ConversationMetadata metadata = new ConversationMetadata();
        metadata.setTitle(name);
        metadata.setSubtitle(companyName);
        metadata.setImage(displayLogo);
        return metadata;
    }

    /**
     * Equality and hash use id alone, so id must be non-null before either is called.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        return id.equals(((Channel) o).id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public String toString() {
        return "Channel{" +
                "id=" + id +
                ", name='" + name + '\'' +
                ", companyId=" + companyId +
                ", companyName='" + companyName + '\'' +
                ", status=" + status +
                ", tags='" + tagText + '\'' +
                '}';
    }
}
