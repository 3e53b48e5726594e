package com.weltevia.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.weltevia.Accounts;
import com.weltevia.AppTestCase;
import com.weltevia.network.response_models.LoginData;
import com.weltevia.preferences.UserPreferences;
import com.weltevia.receivers.ContactsProfilesSyncStarterReceiver;
import com.weltevia.receivers.MultiProfileSyncStarterReceiver;
import com.weltevia.receivers.ProfileSyncStarterReceiver;
import com.weltevia.storage.DB;
import com.weltevia.storage.models.PhoneContact;
import com.weltevia.storage.models.messages.Conversation;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class ContactsBackgroundSyncTest extends AppTestCase {

    /** The last global broadcast with this action, once sent. */
    private Intent sent(String action) {
        Intent last = null;
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(i.getAction())) last = i;
        }
        return last;
    }

    private void awaitSent(String action) {
        shadowOf(app).clearBroadcastIntents();
        await(action, () -> sent(action) != null);
    }

    @Test
    public void eachSyncUpdatesTheContactsAndTellsTheScreens() throws Exception {
        LoginData one = Accounts.signUp("One Bulk"), two = Accounts.signUp("Two Single"),
                three = Accounts.signUp("Three Known"), four = Accounts.signUp("Four New");
        Accounts.use(Accounts.signUp("Background Owner"));
        DB.addPhoneContact(app, new PhoneContact("+6500000000", "Support", "", "", false, ""));

        app.sendBroadcast(new Intent(app, ContactsProfilesSyncStarterReceiver.class));
        awaitSent(ContactsProfilesSyncService.ACTION_CONTACTS_SYNC_COMPLETED);
        assertEquals(true, sent(ContactsProfilesSyncService.ACTION_CONTACTS_SYNC_COMPLETED).getBooleanExtra("Success", false));
        assertNotNull(DB.getContactByPhoneNumber(app, "+6500000000"));
        assertNull(DB.getPhoneContactByPhoneNumber(app, "+6500000000"));

        boolean[] multi = new boolean[1];
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                multi[0] = true;
            }
        }, new IntentFilter(MultiProfileSyncService.ACTION_MULTI_PROFILE_SYNC_COMPLETED));
        app.sendBroadcast(new Intent(app, MultiProfileSyncStarterReceiver.class)
                .putIntegerArrayListExtra("USER_IDS", new ArrayList<>(Arrays.asList(one.getUser().Id))));
        await("the bulk profiles", () -> multi[0]);
        assertEquals("One Bulk", DB.getContactById(app, one.getUser().Id).FirstName);

        app.sendBroadcast(new Intent(app, ProfileSyncStarterReceiver.class).putExtra("uid", String.valueOf(two.getUser().Id)));
        awaitSent(ProfileSyncService.ACTION_PROFILE_SYNC_COMPLETED);
        Intent single = sent(ProfileSyncService.ACTION_PROFILE_SYNC_COMPLETED);
        assertEquals(true, single.getBooleanExtra("Success", false));
        assertEquals(String.valueOf(two.getUser().Id), single.getStringExtra("user_id"));
        assertEquals("Two Single", DB.getContactById(app, two.getUser().Id).FirstName);

        // the last upload had number three; the address book now has three and four
        new UserPreferences(app).setContacts(Arrays.asList(three.getUsername(), "+6590000000"));
        Accounts.Device.install("Three", three.getUsername(), "Four", four.getUsername());
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        awaitSent(ContactsUpdateService.ACTION_CONTACTS_SYNC_COMPLETED);
        assertNotNull(DB.getContactById(app, four.getUser().Id));
        assertNull("not uploaded again", DB.getContactById(app, three.getUser().Id));
        assertEquals(Arrays.asList(three.getUsername(), four.getUsername(), "+6590000000"), new UserPreferences(app).getContacts());
    }

    @Test
    public void aVanishedUsersConversationIsDropped() {
        Accounts.use(Accounts.signUp("Conversation Keeper"));
        DB.addConversation(app, new Conversation(999999));
        app.sendBroadcast(new Intent(app, ProfileSyncStarterReceiver.class).putExtra("uid", "999999"));
        awaitSent(ProfileSyncService.ACTION_PROFILE_SYNC_COMPLETED);
        assertEquals(false, sent(ProfileSyncService.ACTION_PROFILE_SYNC_COMPLETED).getBooleanExtra("Success", true));
        assertNull(DB.getConversationByReferenceId(app, 1, 999999));
    }
}
