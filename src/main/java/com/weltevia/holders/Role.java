package com.weltevia.holders;

/**
 * A trade role (for example buyer or seller) that a user holds for a product.
 */
public class Role {

    Integer id;

    String name;

    /**
     * Selection state of the pickers; not part of the JSON.
     */
    public transient boolean isSelected;

    public Integer getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
