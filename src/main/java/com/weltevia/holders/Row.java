package com.weltevia.holders;

import com.google.gson.annotations.SerializedName;

/**
 * One key/value entry of a quote table, serialised as {"key","value","_flag"}.
 */
public class Row {

    String key;

    String value;

    /**
     * A true flag highlights the row in the quote views.
     */
    @SerializedName("_flag")
    boolean flag = false;

    public Row(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
