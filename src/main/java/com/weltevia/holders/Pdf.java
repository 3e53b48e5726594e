package com.weltevia.holders;

/**
 * A shared PDF as carried in a type 5 message body: server URL (relative to the S3 base), file name
 * and size in bytes.
 */
public class Pdf {

    private String url;
    private String name;
    private long bytes;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getBytes() {
        return bytes;
    }

    public void setBytes(long bytes) {
        this.bytes = bytes;
    }
}
