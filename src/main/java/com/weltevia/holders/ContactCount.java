package com.weltevia.holders;

import java.io.Serializable;

/**
 * Connection count of a profile, read from the "counts" object of the user JSON.
 */
public class ContactCount implements Serializable {

    int count;

    public int getCount() {
        return count;
    }
}
