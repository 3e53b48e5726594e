/*
 * Records which one-time popups and reminders have been shown, plus a data page reward flag and
 * its target string, all in one private SharedPreferences file. Each boolean defaults to false, so
 * a popup counts as unseen until its mark method writes true. The onboarding and intro flags also
 * have setters that accept any value, so they can be turned back off. clearPopupPreferences
 * removes every entry, returning all flags to false and the reward target to null.
 */
package com.weltevia.preferences;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

public class PopupPreferences {
    Context context;
    SharedPreferences preferences;

    public PopupPreferences(Context context) {
        this.context = context;
        preferences = context.getSharedPreferences(KEYS.PREFERENCES, Activity.MODE_PRIVATE);
    }


    //---
    //Data page reminder
    //---
    public boolean hasDataPageReminderBeenShown() {
        // Stays false until dataPageReminderShown runs, and no method in this class writes false
        // to this key.
        return preferences.getBoolean(KEYS.DATA_PAGE_REMINDER, false);
    }

    public void dataPageReminderShown() {
        preferences.edit().putBoolean(KEYS.DATA_PAGE_REMINDER, true).apply();
    }
    //---
    //Data page reminder END
    //---


    //---
    //Data page reward
    //---
    public boolean isDataPageRewardAvailable() {
        // True between addDataPageReward and claimDataPageReward, and false by default.
        return preferences.getBoolean(KEYS.DATA_PAGE_REWARD, false);
    }

    public void addDataPageReward() {
        preferences.edit().putBoolean(KEYS.DATA_PAGE_REWARD, true).apply();
    }

    public void claimDataPageReward() {
        // Only the flag is cleared; the stored target string stays in place.
        preferences.edit().putBoolean(KEYS.DATA_PAGE_REWARD, false).apply();
    }

    public String getDataPageRewardTarget(){
        // Returns null when no target has been set or after clearPopupPreferences.
        return preferences.getString(KEYS.DATA_PAGE_REWARD_TARGET, null);
    }

    public void setDataPageRewardTarget(String target) {
        // Independent of the reward flag, so setting a target does not make a reward available.
        preferences.edit().putString(KEYS.DATA_PAGE_REWARD_TARGET, target).apply();
    }
    //---
    //Data page reward END
    //---

    //---
    //Data Gate - billed user limit
    //---
    public boolean hasBilledLimitPopupBeenShown() {
        return preferences.getBoolean(KEYS.DATA_GATE_BILLED_USER_LIMIT, false);
    }

    public void markBilledLimitPopupAsSeen() {
        preferences.edit().putBoolean(KEYS.DATA_GATE_BILLED_USER_LIMIT, true).apply();
    }
    //---
    //Data Gate - billed user limit END
    //---

    //---
    //Data Gate - unbilled user limit
    //---
    public boolean hasUnbilledLimitPopupBeenShown() {
        return preferences.getBoolean(KEYS.DATA_GATE_UNBILLED_USER_LIMIT, false);
    }

    public void markUnbilledLimitPopupAsSeen() {
        preferences.edit().putBoolean(KEYS.DATA_GATE_UNBILLED_USER_LIMIT, true).apply();
    }
    //---
    //Data Gate - unbilled user limit END
    //---

    //---
    //Credits Page - plan expiring
    //---
    public boolean hasCreditsExpiringPopupBeenShown() {
        return preferences.getBoolean(KEYS.CREDITS_PAGE_PLAN_EXPIRING, false);
    }

    public void markCreditsExpiringPopupAsSeen() {
        preferences.edit().putBoolean(KEYS.CREDITS_PAGE_PLAN_EXPIRING, true).apply();
    }
    //---
    //Credits Page - plan expiring END
    //---

    //---
    //Onboarding Popup
    //---
    public Boolean hasOnboardingIntroPopupShown() {
        // The primitive result of getBoolean is boxed into a Boolean, so this never returns null.
        return preferences.getBoolean(KEYS.ONBOARDING_POPUP_SHOWN, false);
    }

    public void markOnboardingIntroPopupShown() {
        preferences.edit().putBoolean(KEYS.ONBOARDING_POPUP_SHOWN, true).apply();
    }

    /**
     * Unlike markOnboardingIntroPopupShown, this can write false, which marks the popup as unseen
     * again.
     */
    public void setOnboardingIntroPopupStatus(boolean status) {
        preferences.edit().putBoolean(KEYS.ONBOARDING_POPUP_SHOWN, status).apply();
    }

    public Boolean hasLegacyOnboardingIntroPopupShown() {
        return preferences.getBoolean(KEYS.LEGACY_ONBOARDING_POPUP_SHOWN, false);
    }

    public void markLegacyOnboardingIntroPopupShown() {
        preferences.edit().putBoolean(KEYS.LEGACY_ONBOARDING_POPUP_SHOWN, true).apply();
    }

    public void setLegacyOnboardingIntroPopupStatus(boolean status) {
        preferences.edit().putBoolean(KEYS.LEGACY_ONBOARDING_POPUP_SHOWN, status).apply();
    }

    public Boolean isIntroPopupShown() {
        return preferences.getBoolean(KEYS.INTRO_POPUP_SHOWN, false);
    }

    public void markIntroPopupShown(Boolean shown) {
        // The Boolean argument is unboxed for putBoolean, so passing null throws a
        // NullPointerException.
        preferences.edit().putBoolean(KEYS.INTRO_POPUP_SHOWN, shown).apply();
    }


    //---
    //Onboarding Popup END
    //---


    //---
    //Clear POPUP preferences
    //---
    public void clearPopupPreferences() {
        // Clears every key in the popups file, including the reward flag and target, not only the
        // shown-popup flags.
        preferences.edit().clear().apply();
    }


    interface KEYS {
        String PREFERENCES = "com.weltevia.preferences.popups";

        String DATA_PAGE_REMINDER = "DATA_PAGE_REMINDER";
        String DATA_PAGE_REWARD = "DATA_PAGE_REWARD";
        String DATA_PAGE_REWARD_TARGET = "DATA_PAGE_REWARD_TARGET";
        String DATA_GATE_BILLED_USER_LIMIT = "DATA_GATE_BILLED_USER_LIMIT";
        String DATA_GATE_UNBILLED_USER_LIMIT = "DATA_GATE_UNBILLED_USER_LIMIT";
        String DATA_GATE_PPC_INTRO = "DATA_GATE_PPC_INTRO";
        String CREDITS_PAGE_PLAN_EXPIRING = "CREDITS_PAGE_PLAN_EXPIRING";
        String ONBOARDING_POPUP_SHOWN = "ONBOARDING_POPUP_SHOWN";
        String LEGACY_ONBOARDING_POPUP_SHOWN = "LEGACY_ONBOARDING_POPUP_SHOWN";
        /**
         * The stored key string has a _V1 suffix the constant name lacks. Changing this string
         * leaves values saved under the old key unread, so the intro popup counts as unseen again.
         */
        String INTRO_POPUP_SHOWN = "INTRO_POPUP_SHOWN_V1";
    }
}
