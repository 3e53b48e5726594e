package com.weltevia.xmpp.models;

/**
 * Content of a channel message: its text, or for images the image URL. Stored as the JSON body of
 * channel (category 5) messages.
 */
public class CompanyMessageData {

    private String text;

    private String imageUrl;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }
}
