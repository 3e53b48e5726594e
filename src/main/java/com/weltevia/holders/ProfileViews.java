package com.weltevia.holders;

import java.io.Serializable;

/**
 * Profile view count, read from the "profile_views" object of the user JSON.
 */
public class ProfileViews implements Serializable {

    int count;

    public int getCount() {
        return count;
    }
}
