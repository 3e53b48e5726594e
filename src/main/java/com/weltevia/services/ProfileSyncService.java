/*
 * Refreshes one contact from the server, given the "uid" extra. It fetches the profile from either
 * the plain or the view-tracking endpoint. Selected fields are merged into the stored contact, or
 * the contact is added. A new-contact notification may follow, then ACTION_PROFILE_SYNC_COMPLETED
 * is broadcast with a success flag and the user id. A 404 removes the P2P conversation with that
 * user. If the user is not registered, or uid is missing, the wake lock is released with no
 * broadcast.
 */
package com.weltevia.services;

import android.app.IntentService;
import android.content.Intent;
import android.widget.Toast;

import com.weltevia.network.RequestHelper;
import com.weltevia.network.apis.ProfileApi;
import com.weltevia.network.blueprints.MObserver;
import com.weltevia.network.response_models.IndustryType;
import com.weltevia.network.response_models.ProfileResponse;
import com.weltevia.preferences.UserPreferences;
import com.weltevia.receivers.ProfileSyncStarterReceiver;
import com.weltevia.storage.DB;
import com.weltevia.storage.models.User;
import com.weltevia.storage.models.messages.Conversation;
import com.weltevia.utilities.NotificationUtils;

import retrofit.RetrofitError;

import rx.Observable;

public class ProfileSyncService extends IntentService
{
    public static final String ACTION_PROFILE_SYNC_COMPLETED = "com.weltevia.broadcast.profile.synced";
    ProfileApi profileApi;
    UserPreferences pm = null;
    int JobsPending = 1;
    Intent intent;
    private String user_id;
    /**
     * Reset for each intent and reported as "Success" in the broadcast. It becomes true only after
     * a profile has been saved.
     */
    private boolean status = false;
    private boolean notify;
    private boolean trackView;

    public ProfileSyncService()
    {
        super("ProfileSyncService");
    }

    public ProfileSyncService(String name)
    {
        super(name);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        pm = new UserPreferences(getApplicationContext());
        RequestHelper requestHelper = new RequestHelper(getApplicationContext());
        profileApi = requestHelper.getBuilder().create(ProfileApi.class);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        this.intent = intent;
        status = false;

        // Without registration the user is told and the intent completed; no request is made.
        if (!pm.isRegistered()) {
            Toast.makeText(getApplicationContext(), "Not logged in.", Toast.LENGTH_LONG).show();
            ProfileSyncStarterReceiver.completeWakefulIntent(intent);
            return;
        }

        // uid is a user id string; notify and track_view default to false when absent.
        user_id = intent.getStringExtra("uid");
        notify = intent.getBooleanExtra("notify", false);
        trackView = intent.getBooleanExtra("track_view", false);

        if (user_id != null)
        {
            syncProfile(user_id);
        }
        else
            ProfileSyncStarterReceiver.completeWakefulIntent(intent);
    }

    private void setResult()
    {
        Intent i = new Intent(ACTION_PROFILE_SYNC_COMPLETED);
        i.putExtra("Success", status);
        i.putExtra("user_id", user_id);
        sendBroadcast(i);
        ProfileSyncStarterReceiver.completeWakefulIntent(intent);
    }

    private void setError()
    {
        ProfileSyncStarterReceiver.completeWakefulIntent(intent);
    }

    /**
     * The argument is the uid extra. The tracking endpoint needs it as an int, so a non-numeric
     * uid throws there.
     */
    private void syncProfile(String phoneNumber)
    {

        Observable<ProfileResponse> subscription;
        if (trackView) {
            subscription = profileApi.getUserProfileTrackView(Integer.parseInt(user_id));
        } else {
            subscription = profileApi.getUserProfile(phoneNumber);
        }
        subscription.subscribe(new MObserver<ProfileResponse>() {

                @Override
                public void onError(Throwable e) {
                    // Only a 404 with a response, for a user who has a P2P conversation, counts as
                    // handled. The conversation is deleted and the broadcast is sent with Success
                    // still false. Any other error only releases the wake lock.
                    if (e instanceof RetrofitError && ((RetrofitError) e).getResponse() != null) {
                        if (((RetrofitError) e).getResponse().getStatus() == 404) {
                            Conversation c = DB.getConversationByReferenceId(ProfileSyncService.this, Conversation.CATEGORIES.P2P, Integer.parseInt(user_id));
                            if (c != null) {
                                DB.deleteConversation(ProfileSyncService.this, c);
                                setResult();
                                // Handled 404
                                return;
                            }
                        }
                    }
                    setError();
                }

                @Override
                public void onNext(ProfileResponse profileResponse) {
                    saveUserProfile(profileResponse.getUser());
                }
            });
    }

    private void saveUserProfile(User u)
    {
        // Nulls are cleared before any field is copied into the stored contact.
        u.clearNulls();
        // The id doubles as the combined phone number; for example, Id 42 gives "42".
        u.CombinedPhoneNumber = "" + u.Id;
        User existing = DB.getContactById(getApplicationContext(), u.Id);
        // For a known contact only the listed fields are overwritten, and other stored fields are
        // kept. An unknown contact is stored as received.
        if (existing != null)
        {
            existing.FirstName = u.FirstName;
            existing.Description = u.Description;
            existing.Role = u.Role;
            existing.Company = u.Company;
            existing.ImgUrl = u.ImgUrl;
            existing.EmailId = u.EmailId;
            existing.trustedTrader = u.trustedTrader;
        }
        else
        {
            existing = u;
        }

        // Industry fields change only when the response has an industry. Trade roles are always
        // replaced with the response's list.
        if(u.getIndustry() != null) {
            IndustryType industry = u.getIndustry();
            existing.setIndustryId(industry.getId());
            existing.setIndustryName(industry.getIndustryName());
            existing.setIndustryImage(industry.getImageUrl());
        }
        existing.setTradeRoles(u.getProductList());

        if(u.getCounts() != null) {
            existing.setConnections(u.getCounts().getCount());
        }

        DB.addOrUpdateContact(getApplicationContext(), existing);
        // The notification uses the phone number and id from the response.
        if (notify) triggerNotification(u.PhoneNumber, u.Id);
        // Set just before setResult so the broadcast reports success.
        status = true;
        setResult();
    }

    private void triggerNotification(String phoneNumber, int id)
    {
        NotificationUtils.triggerNewContactNotification(this, phoneNumber, id);
    }
}
