package com.weltevia.holders;

/**
 * What a conversation row shows: title, subtitle and image URL. Fields stay null until set.
 */
public class ConversationMetadata {

    private String title;
    private String subtitle;
    private String image;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }
}
