/*
 * For a registered user, finds address-book numbers not yet recorded in preferences, uploads only
 * those, then refreshes the local contact profiles and broadcasts the outcome. getSyncableContacts
 * compares the current numbers against the saved list and holds the full current list in
 * pendingNumbers until the upload succeeds. syncContacts then saves that list and chains into
 * getContactProfiles, which ends the run through setResult. When nothing is new, the run ends
 * without a request or broadcast.
 */
package com.weltevia.services;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.provider.ContactsContract;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.weltevia.network.RequestHelper;
import com.weltevia.network.apis.ContactsApi;
import com.weltevia.network.blueprints.MObserver;
import com.weltevia.network.request.ContactsSyncRequest;
import com.weltevia.network.response_models.ContactsResponse;
import com.weltevia.network.response_models.IndustryType;
import com.weltevia.preferences.UserPreferences;
import com.weltevia.receivers.ContactsUpdaterCheckerReceiver;
import com.weltevia.storage.DB;
import com.weltevia.storage.models.User;
import com.squareup.okhttp.Response;

import java.util.ArrayList;
import java.util.List;

public class ContactsUpdateService extends IntentService {
    Intent intent;
    private ContactsApi contactsService;
    UserPreferences pm = null;

    public static final String ACTION_CONTACTS_SYNC_COMPLETED = "com.weltevia.broadcast.contacts.synced";

    public ContactsUpdateService() {
        super("ContactsUpdateService");
    }

    private boolean status = false;

    private List<String> pendingNumbers;


    public ContactsUpdateService(String name) {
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
        status = false;
        // Unregistered users only have the wake lock released; nothing is read or broadcast.
        boolean isRegistered = pm.isRegistered();
        if (!isRegistered) {
            ContactsUpdaterCheckerReceiver.completeWakefulIntent(i);
        } else {
            List<String> contacts = getSyncableContacts();
            // No request is made when every current number is already recorded. By then
            // getSyncableContacts has already replaced the saved list.
            if (contacts.size() > 0) {
                syncContacts(contacts);
            } else
                ContactsUpdaterCheckerReceiver.completeWakefulIntent(i);
        }
    }

    public void setResult() {
        Intent i = new Intent(ACTION_CONTACTS_SYNC_COMPLETED);
        i.putExtra("Success", status);
        // Releases the wakeful intent stored in the intent field, so it must follow onHandleIntent
        // for the same intent. It is the final step of both getContactProfiles callbacks and of
        // the failing path of syncContacts.
        sendBroadcast(i);
        ContactsUpdaterCheckerReceiver.completeWakefulIntent(intent);
    }

    private void syncContacts(List<String> contacts) {

        contactsService.syncContacts(new ContactsSyncRequest(contacts)).subscribe(new MObserver<Response>() {
            @Override
            public void onNext(Response response) {
                // syncContacts is only reached when getSyncableContacts found new numbers, which
                // also sets pendingNumbers, so the saved list is refreshed after a successful
                // upload.
                if (pendingNumbers != null)
                    pm.setContacts(pendingNumbers);
                getContactProfiles();
            }

            @Override
            public void onError(Throwable e) {
                // A true result from super.onErrorBg ends the run with status false. Otherwise the
                // error is printed and profiles are still fetched, leaving pendingNumbers unsaved.
                if (super.onErrorBg(e)) {
                    setResult();
                } else {
                    ThrowableExtension.printStackTrace(e);
                    getContactProfiles();
                }
            }
        });
    }

    private void getContactProfiles() {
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
                    u.CombinedPhoneNumber = "" + u.Id;
                    User existing = DB.getContactById(getApplicationContext(), u.Id);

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

                    // Each merged profile is stored, and local phone-contact entries are left as
                    // they are.
                    DB.addOrUpdateContact(getApplicationContext(), existing);
                }
                status = true;
                setResult();


            }
        });
    }


    /**
     * Collects the cleaned numbers of every address-book contact that has a phone number, keeping
     * those with more than six characters after only digits and plus signs remain. One fixed
     * number is added, and the method returns the numbers not found in the saved preference list.
     */
    public List<String> getSyncableContacts() {

        List<String> contacts = new UserPreferences(this).getContacts();
        List<String> phoneNumbers = new ArrayList<String>();
        ContentResolver cr = getContentResolver();
        Cursor cur = cr.query(ContactsContract.Contacts.CONTENT_URI,
                null, null, null, ContactsContract.Contacts.DISPLAY_NAME);
        if (cur != null) {

            if (cur.getCount() > 0) {
                while (cur.moveToNext()) {
                    String id = cur.getString(cur.getColumnIndex(ContactsContract.Contacts._ID));


                    if (Integer.parseInt(cur.getString(cur.getColumnIndex(
                            ContactsContract.Contacts.HAS_PHONE_NUMBER))) > 0) {
                        Cursor pCur = cr.query(
                                ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                                null,
                                ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
                                new String[]{id}, null);
                        if (pCur != null) {
                            while (pCur.moveToNext()) {
                                String phoneNo = pCur.getString(pCur.getColumnIndex(
                                        ContactsContract.CommonDataKinds.Phone.NUMBER)).replaceAll("[^0-9\\+]+", "");
                                if (phoneNo != null && phoneNo.length() > 6)
                                    phoneNumbers.add(phoneNo);
                            }
                            pCur.close();
                        }
                    }
                }
            }
            cur.close();
        }
        // Appended after the address-book scan, so the fixed number is compared like any other and
        // counts as new only until a saved list contains it.
        phoneNumbers.add("+6590000000");

        List<String> syncable = new ArrayList<String>();
        // A number counts as new when the inner loop reaches the end of the saved list without a
        // match. For example, saved ["1111111","2222222"] and current ["2222222","3333333"] give
        // ["3333333"]. Duplicates in the current list are each added.
        for (int i = 0; i < phoneNumbers.size(); i++) {

            int j;
            for (j = 0; j < contacts.size(); j++) {
                // The comparison is exact apart from letter case, so the same number written with
                // and without a country prefix counts as different.
                if (contacts.get(j).equalsIgnoreCase(phoneNumbers.get(i)))
                    break;
            }
            if (j == contacts.size())
                syncable.add(phoneNumbers.get(i));
        }
        // The full current list is saved only after the upload succeeds, so these numbers are
        // offered again on the next run if the upload fails.
        if (syncable.isEmpty())
            pm.setContacts(phoneNumbers);
        else
            pendingNumbers = phoneNumbers;
        return syncable;
    }

}
