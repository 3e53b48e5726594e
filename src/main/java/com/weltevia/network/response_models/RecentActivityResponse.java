/*
 * Gson reply wrapper filled by reflection; it has no setters.
 */
package com.weltevia.network.response_models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Monthly market activity, read from recent_activities.
 */
public class RecentActivityResponse {

    @SerializedName("recent_activities")
    List<RecentActivity> recentActivities;

    /**
     * Null when the reply lacks recent_activities, because Gson leaves the field unset.
     */
    public List<RecentActivity> getRecentActivities() {
        return recentActivities;
    }
}
