/*
 * For a registered user, fetches the user's contacts from the contacts API, merges them into the
 * local contact store, then broadcasts whether the merge succeeded. onHandleIntent resets status
 * and either releases the wakeful intent at once or starts getContactProfiles. The observer's
 * onNext or onError ends the run through setResult, which reads the status and intent fields.
 * Unregistered users get no broadcast, only the wake lock release.
 */
package com.weltevia.services;

import android.app.IntentService;
import android.content.Intent;

import com.weltevia.network.RequestHelper;
import com.weltevia.network.apis.ContactsApi;
import com.weltevia.network.blueprints.MObserver;
import com.weltevia.network.response_models.ContactsResponse;
import com.weltevia.network.response_models.IndustryType;
import com.weltevia.preferences.UserPreferences;
import com.weltevia.receivers.ContactsProfilesSyncStarterReceiver;
import com.weltevia.storage.DB;
import com.weltevia.storage.models.User;
import com.weltevia.utilities.LogUtil;

import java.util.List;

public class ContactsProfilesSyncService extends IntentService {
    Intent intent;
    ContactsApi contactsService;
    UserPreferences pm = null;

    public static final String ACTION_CONTACTS_SYNC_COMPLETED = "com.weltevia.broadcast.contacts.synced";

    public ContactsProfilesSyncService() {
        super("ContactsProfilesSyncService");
    }

    private boolean status = false;


    public ContactsProfilesSyncService(String name) {
        super(name);
    }

    @Override
    public void onCreate() {
        RequestHelper rh = new RequestHelper(this);
        contactsService = rh.getBuilder().create(ContactsApi.class);
        pm = new UserPreferences(getApplicationContext());
        super.onCreate();
    }

    @Override
    protected void onHandleIntent(Intent i) {
        intent = i;
        // Reset for each intent, so a failure in this run reports false even after an earlier run
        // succeeded.
        status = false;
        boolean isRegistered = pm.isRegistered();
        if (!isRegistered)
        {
            ContactsProfilesSyncStarterReceiver.completeWakefulIntent(i);
        }
        else
        {
            getContactProfiles();
        }
    }

    private void setResult() {
        Intent i = new Intent(ACTION_CONTACTS_SYNC_COMPLETED);
        // The Success extra is true only after onNext has stored every user; onError leaves it
        // false.
        i.putExtra("Success", status);
        sendBroadcast(i);
        ContactsProfilesSyncStarterReceiver.completeWakefulIntent(intent);
    }

    private void getContactProfiles() {
        LogUtil.log("Syncing contact profiles");
        contactsService.myContacts().subscribe(new MObserver<ContactsResponse>() {
            @Override
            public void onError(Throwable e) {
                setResult();
            }

            @Override
            public void onNext(ContactsResponse contactsResponse) {
                List<User> users = contactsResponse.getUsers();

                for (User u : users) {
                    u.clearNulls();
                    // CombinedPhoneNumber is set to the user id as text; for example, id 42 gives
                    // "42".
                    u.CombinedPhoneNumber = "" + u.Id;
                    User existing = DB.getContactById(getApplicationContext(), u.Id);

                    // A stored contact keeps its other fields and takes only the listed profile
                    // fields from the server. A contact not yet stored is saved as received.
                    if (existing != null) {
                        existing.FirstName = u.FirstName;
                        existing.Description = u.Description;
                        existing.Role = u.Role;
                        existing.Company = u.Company;
                        existing.ImgUrl = u.ImgUrl;
                        existing.EmailId = u.EmailId;
                        existing.trustedTrader = u.trustedTrader;
                    } else {
                        existing = u;
                    }
                    // Industry and connection values are copied only when present, so a null from
                    // the server leaves the stored values as they were. Trade roles are always
                    // overwritten.
                    if (u.getIndustry() != null) {
                        IndustryType industry = u.getIndustry();
                        existing.setIndustryId(industry.getId());
                        existing.setIndustryName(industry.getIndustryName());
                        existing.setIndustryImage(industry.getImageUrl());
                    }

                    existing.setTradeRoles(u.getProductList());

                    if (u.getCounts() != null) {
                        existing.setConnections(u.getCounts().getCount());
                    }

                    DB.addOrUpdateContact(getApplicationContext(), existing);
                    // Once a server contact is stored, the local phone-contact entry with the same
                    // phone number is removed.
                    DB.deletePhoneContactByPhoneNumber(getApplicationContext(), u.PhoneNumber);
                }
                status = true;
                setResult();
            }
        });
    }

}
