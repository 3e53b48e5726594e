package com.weltevia.preferences;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keys are poll ids as decimal strings. For example, poll 42 is stored under "42".
 */
public class PollCache {
    Context context;
    SharedPreferences preferences;

    public PollCache(Context context) {
        this.context = context;
        preferences = context.getSharedPreferences(KEYS.PREFERENCES, Activity.MODE_PRIVATE);
    }

    /**
     * Gets question if in cache. Returns null if not cached
     *
     * @param pollId id of the poll
     * @return question string or null if question not in cache
     */
    public String getQuestion(int pollId) {
        return preferences.getString(pollId + "", null);
    }

    public void addQuestion(int pollId, String value) {
        // Storing again for the same id replaces the earlier question.
        preferences.edit().putString(pollId + "", value).apply();
    }

    public void removeQuestion(int pollId) {
        // Removing an id that was never stored changes nothing.
        preferences.edit().remove(pollId + "").apply();
    }

    interface KEYS {
        String PREFERENCES = "com.weltevia.preferences.POLL_CACHE";
    }
}
