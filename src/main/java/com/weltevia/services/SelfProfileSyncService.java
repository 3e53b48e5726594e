/*
 * Refreshes the signed-in user's own profile from the server into UserPreferences, on an
 * IntentService worker thread. onCreate builds the preference store and the ProfileApi client
 * before any intent is handled. onHandleIntent stops with a toast when no user is registered, and
 * otherwise subscribes to getMyProfile. A successful response is written field by field by
 * saveUserProfile, and then setResult sends the local completion broadcast; an error only hands
 * the intent back. All three of these outcomes end by passing the start intent to
 * SelfProfileSyncStarterReceiver.completeWakefulIntent.
 */
package com.weltevia.services;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import com.weltevia.network.RequestHelper;
import com.weltevia.network.apis.ProfileApi;
import com.weltevia.network.blueprints.MObserver;
import com.weltevia.network.response_models.IndustryType;
import com.weltevia.network.response_models.ProfileResponse;
import com.weltevia.preferences.UserPreferences;
import com.weltevia.receivers.SelfProfileSyncStarterReceiver;
import com.weltevia.storage.models.User;
import com.weltevia.utilities.DeviceUtils;
import com.weltevia.utilities.StringHelper;

import java.util.List;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 * <p>
 */
public class SelfProfileSyncService extends IntentService {
    /**
     * Sent through LocalBroadcastManager only after a successful save, so any listener that
     * re-reads the preferences sees the new values.
     */
    public static final String ACTION_SELF_PROFILE_SYNC_COMPLETED = "com.weltevia.broadcast.profile.self.synced";
    ProfileApi profileApi;
    UserPreferences pm = null;
    private boolean status = false;
    private boolean notify;
    private String user_id;
    /**
     * setResult and setError read this field from the observer callbacks, so onHandleIntent stores
     * it before syncProfile subscribes.
     */
    Intent intent;

    public SelfProfileSyncService() {
        super("ProfileSyncService");
    }

    /**
     * Creates an IntentService.  Invoked by your subclass's constructor.
     *
     * @param name Used to name the worker thread, important only for debugging.
     */
    public SelfProfileSyncService(String name) {
        super(name);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        pm = new UserPreferences(getApplicationContext());
        profileApi = new RequestHelper(getApplicationContext()).getBuilder().create(ProfileApi.class);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        this.intent = intent;
        // An unregistered user gets no network call and no completion broadcast.
        if (!pm.isRegistered()) {
            Toast.makeText(getApplicationContext(), "Not logged in.", Toast.LENGTH_LONG).show();
            SelfProfileSyncStarterReceiver.completeWakefulIntent(intent);
        } else
            syncProfile();
    }

    private void setResult() {
        Intent i = new Intent(ACTION_SELF_PROFILE_SYNC_COMPLETED);
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
        SelfProfileSyncStarterReceiver.completeWakefulIntent(intent);
    }

    /**
     * No broadcast is sent here, so listeners are never told that a sync failed.
     */
    private void setError() {
        SelfProfileSyncStarterReceiver.completeWakefulIntent(intent);
    }

    private void syncProfile() {
        profileApi.getMyProfile().subscribe(new MObserver<ProfileResponse>() {

            @Override
            public void onError(Throwable e) {
                setError();
            }

            @Override
            public void onNext(ProfileResponse profileResponse) {
                // The profile is saved before setResult broadcasts, so receivers read the fresh
                // values.
                saveUserProfile(profileResponse.getUser());
                setResult();
            }

        });

    }

    private void saveUserProfile(User user) {
        pm.setId(user.Id);
        pm.setFullName(StringHelper.getClean(user.FirstName));
        pm.setCompany(StringHelper.getClean(user.Company));
        pm.setDescription(StringHelper.getClean(user.Description));
        pm.setDesignation(StringHelper.getClean(user.Role));
        pm.setImageUrl(StringHelper.getClean(user.ImgUrl));
        pm.setEmailId(StringHelper.getClean(user.EmailId));
        // The phone number is stored as received, unlike the text fields that pass through
        // StringHelper.getClean.
        pm.setPhoneNumber(user.PhoneNumber);

        pm.setTradeProducts(user.getProductList());

        // With no profile-views object the stored count becomes 0.
        pm.setProfileViewCount(user.getProfileViews() != null ? user.getProfileViews().getCount() : 0);

        pm.setTrustedTrader(user.isTrustedTrader());

        // When the response has no industry, the industry id, name and image stored earlier stay
        // as they were.
        IndustryType industryType = user.getIndustry();
        if (industryType != null) {
            pm.setIndustryId(industryType.getId());
            pm.setIndustryName(industryType.getIndustryName());
            pm.setIndustryImage(industryType.getImageUrl());

        }
        List<String> devices = user.getDevices();
        // Stores true only when the device list contains this device's id; a null list stores
        // false.
        pm.markPushIdRegistered(devices != null && devices.contains(DeviceUtils.getDeviceId(getApplicationContext())));

    }
}
