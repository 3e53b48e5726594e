/*
 * Response model holding a map from string keys to User profiles, filled by Gson from a JSON
 * object with the same keys.
 */
package com.weltevia.network.response_models;

import com.weltevia.storage.models.User;

import java.util.Map;

public class BulkProfileResponse {

    /**
     * Null when the JSON omits profiles; callers must check before iterating.
     */
    private Map<String, User> profiles;

    public Map<String, User> getProfiles() {
        return profiles;
    }

    public void setProfiles(Map<String, User> profiles) {
        this.profiles = profiles;
    }

    @Override
    public String
    toString() {
        return "BulkProfileResponse{" +
                "profiles=" + profiles +
                '}';
    }
}
