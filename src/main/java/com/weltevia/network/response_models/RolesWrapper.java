package com.weltevia.network.response_models;

import com.google.gson.annotations.SerializedName;
import com.weltevia.holders.Role;

import java.util.List;

/**
 * Trade roles a user can pick for a product, read from data.
 */
public class RolesWrapper {

    @SerializedName("data")
    List<Role> roles;

    public List<Role> getRoles() {
        return roles;
    }
}
