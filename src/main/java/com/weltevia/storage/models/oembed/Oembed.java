/*
 * Holds one cached preview row of the oembed table. The four-argument constructor builds a preview
 * to store, ORMLite rebuilds stored rows through the empty constructor, and callers read the
 * values through the getters. There are no setters, so the values come only from the constructor
 * or the database.
 */
package com.weltevia.storage.models.oembed;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Cached link preview of a URL: title, description and thumbnail. Looked up by the url column.
 */
@DatabaseTable(tableName = "oembed")
public class Oembed {

    /**
     * Stays 0 until the database assigns an id on insert.
     */
    @DatabaseField(allowGeneratedIdInsert = true, generatedId = true)
    private int id;

    @DatabaseField(columnName = "url")
    private String url;

    @DatabaseField
    private String title;

    @DatabaseField
    private String description;

    @DatabaseField(columnName = "image_url")
    private String imageUrl;

    /**
     * The ORM needs this constructor to build rows.
     */
    public Oembed() {
    }

    public Oembed(String url, String title, String description, String imageUrl) {
        this.url = url;
        this.title = title;
        this.description = description;
        this.imageUrl = imageUrl;
    }

    public String getUrl() {
        return url;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    @Override
    public String toString() {
        // Includes the id, so a preview that has not been stored shows id=0.
        return "Oembed{" +
                "id=" + id +
                ", url='" + url + '\'' +
                ", title='" + title + '\'' +
                ", description='" + description + '\'' +
                ", imageUrl='" + imageUrl + '\'' +
                '}';
    }
}
