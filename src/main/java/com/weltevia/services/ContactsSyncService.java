/*
 * For a registered user, uploads the phone's contact numbers, pulls back the matching user
 * profiles and merges them into the local store, then broadcasts the outcome. Admin users first
 * fetch a list of deleted user ids so their contacts can be flagged. The steps chain through
 * callbacks: getDeletedContacts (admins only), then syncContacts, then getContactProfiles.
 * setResult ends every path that started a request. State such as isAdmin, deletedContacts, status
 * and intent lives in fields shared across these steps.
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
import com.weltevia.network.request.ContactsDeleteRequest;
import com.weltevia.network.request.ContactsSyncRequest;
import com.weltevia.network.response_models.ContactsResponse;
import com.weltevia.network.response_models.IndustryType;
import com.weltevia.preferences.UserPreferences;
import com.weltevia.receivers.ContactsSyncStarterReceiver;
import com.weltevia.storage.DB;
import com.weltevia.storage.models.PhoneContact;
import com.weltevia.storage.models.User;
import com.weltevia.utilities.AccessHelper;
import com.squareup.okhttp.Response;

import java.util.ArrayList;
import java.util.List;

public class ContactsSyncService extends IntentService {
    Intent intent;
    ContactsApi contactsService;
    boolean isAdmin;
    UserPreferences pm = null;

    public static final String ACTION_CONTACTS_SYNC_COMPLETED = "com.weltevia.broadcast.contacts.synced";

    public interface KEYS {

        String HAS_CONTACTS_PERMISSION = "HAS_CONTACTS_PERMISSION";
    }

    public ContactsSyncService() {
        super("ContactsSyncService");
    }

    private boolean status = false;
    private boolean hasContactsPermission;
    /**
     * Ids of users the server reports as deleted. It stays empty unless the admin request
     * succeeds, and it is consulted only for admins when profiles are merged.
     */
    private List<Integer> deletedContacts = new ArrayList<>();

    public ContactsSyncService(String name) {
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
        boolean isRegistered = pm.isRegistered();
        if (!isRegistered) {
            ContactsSyncStarterReceiver.completeWakefulIntent(i);
        } else {
            // Defaults to false when the extra is absent, in which case the device address book is
            // not read.
            hasContactsPermission = i.getBooleanExtra(KEYS.HAS_CONTACTS_PERMISSION, false);
            if (AccessHelper.isAdmin(this))
                isAdmin = true;
            if (isAdmin) {
                getDeletedContacts();
            } else
                syncContacts();
        }
    }

    private void getDeletedContacts() {
        contactsService.getDeletedContacts().subscribe(new MObserver<ContactsDeleteRequest>() {
            @Override
            public void onError(Throwable e) {
                // When super.onErrorBg returns false, the deleted-ids step is skipped and the sync
                // goes on with the current deletedContacts. When it returns true, the run ends
                // with status false.
                if (!super.onErrorBg(e))
                    syncContacts();
                else
                    setResult();
            }

            @Override
            public void onNext(ContactsDeleteRequest request) {
                deletedContacts = request.getUserIds();
                syncContacts();
            }
        });
    }

    private void setResult() {
        Intent i = new Intent(ACTION_CONTACTS_SYNC_COMPLETED);
        i.putExtra("Success", status);
        sendBroadcast(i);
        ContactsSyncStarterReceiver.completeWakefulIntent(intent);
    }

    private void syncContacts() {
        // getContactsFromPhone runs while the request is built, so the address book is read and
        // new phone contacts are stored before the upload.
        contactsService.syncContacts(new ContactsSyncRequest(getContactsFromPhone())).subscribe(new MObserver<Response>() {
            @Override
            public void onNext(Response response) {
                getContactProfiles();
            }

            @Override
            public void onError(Throwable e) {
                // A true result from super.onErrorBg ends the run. Otherwise profiles are still
                // fetched, so an upload failure alone does not stop the local merge.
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

                    // For admins, a contact whose id is in deletedContacts is stored with
                    // unknownUser set to 1. Other contacts keep whatever unknownUser value they
                    // already had.
                    if (isAdmin) {
                        if (deletedContacts.contains(u.Id)) {
                            existing.unknownUser = 1;
                        }
                    }
                    DB.addOrUpdateContact(getApplicationContext(), existing);
                    DB.deletePhoneContactByPhoneNumber(getApplicationContext(), u.PhoneNumber);
                }
                // status becomes true only after every user is stored, and the broadcast then
                // reports success.
                status = true;
                setResult();
            }
        });
    }

    /**
     * Reads every address-book contact that has a phone number and strips each number to digits
     * and plus signs. Numbers longer than six characters are stored as phone contacts and added to
     * the returned list. A fixed number is always appended and the list is saved to preferences,
     * so the result is never empty, even without permission.
     */
    public List<String> getContactsFromPhone() {
        List<String> phoneNumbers = new ArrayList<>();
        if (hasContactsPermission) {
            ContentResolver cr = getContentResolver();
            Cursor cur = cr.query(ContactsContract.Contacts.CONTENT_URI,
                    null, null, null, ContactsContract.Contacts.DISPLAY_NAME);
            if (cur != null) {

                if (cur.getCount() > 0) {
                    while (cur.moveToNext()) {
                        String id = cur.getString(cur.getColumnIndex(ContactsContract.Contacts._ID));
                        String name = cur.getString(cur.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                        String dp = cur.getString(cur.getColumnIndex(ContactsContract.Contacts.PHOTO_THUMBNAIL_URI));


                        // HAS_PHONE_NUMBER is read as a string and parsed. Contacts with 0 are
                        // skipped without a second query.
                        if (Integer.parseInt(cur.getString(cur.getColumnIndex(
                                ContactsContract.Contacts.HAS_PHONE_NUMBER))) > 0) {
                            Cursor pCur = cr.query(
                                    ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                                    null,
                                    ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
                                    new String[]{id}, null);
                            if (pCur != null) {
                                while (pCur.moveToNext()) {


                                    // Cleaning example: "(012) 345-6789" becomes "0123456789",
                                    // which has 10 characters and passes the length check; "12-34"
                                    // becomes "1234" and is dropped.
                                    String phoneNo = pCur.getString(pCur.getColumnIndex(
                                            ContactsContract.CommonDataKinds.Phone.NUMBER)).replaceAll("[^0-9\\+]+", "");
                                    if (phoneNo != null && phoneNo.length() > 6) {
                                        // The stored phone contact uses the normalized number,
                                        // while the list sent to the server keeps the cleaned but
                                        // unnormalized one.
                                        addPhoneContact(name, phoneNo, dp);
                                        phoneNumbers.add(phoneNo);
                                    }
                                }
                                pCur.close();
                            }
                        }
                    }
                }
                cur.close();
            }
        }
        phoneNumbers.add("+6590000000");
        UserPreferences pm = new UserPreferences(this);
        pm.setContacts(phoneNumbers);
        return phoneNumbers;
    }


    private void addPhoneContact(String name, String phoneNo, String thumbnail) {
        phoneNo = getNormalizedPhoneNumber(phoneNo);
        PhoneContact res = DB.getPhoneContactByPhoneNumber(ContactsSyncService.this, phoneNo);
        // Numbers already stored are skipped, so rerunning the sync adds no duplicate phone
        // contacts.
        if (res == null) {
            PhoneContact phoneContact = new PhoneContact();
            phoneContact.displayName = name;
            phoneContact.phoneNumber = phoneNo;
            if (thumbnail != null)
                phoneContact.thumbnail = thumbnail;
            DB.addPhoneContact(this, phoneContact);
        }
    }

    /**
     * Adds the user's own country prefix to numbers that lack a plus sign. The prefix length is
     * guessed from the difference in length between the user's number and the stripped contact
     * number.
     */
    private String getNormalizedPhoneNumber(String phoneNo) {
        //some phone numbers don't start with the country code, so normalize
        if (!phoneNo.startsWith("+")) {
            //remove double zero prefix
            if (phoneNo.startsWith("00")) {
                phoneNo = phoneNo.substring(2);
            }

            //remove single zero prefix
            if (phoneNo.startsWith("0")) {
                phoneNo = phoneNo.substring(1);
            }

            UserPreferences pm = new UserPreferences(getApplicationContext());
            String userPhone = pm.getPhoneNumber();

            //get the country code prefix of user by comparing lengths of user phone number and contact phone number
            int ccPrefixLength = userPhone.length() - phoneNo.length();

            if (ccPrefixLength >= 1) {
                String ccPrefix = userPhone.substring(0, ccPrefixLength);
                phoneNo = ccPrefix + phoneNo;
            }
        }
        return phoneNo;
    }
}
