package com.weltevia.holders;

/**
 * A port from the ports search, shown as "name, description".
 */
public class Port {

    String name;

    String description;

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }
}
