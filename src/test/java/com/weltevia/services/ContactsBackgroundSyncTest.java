/*
 * Runs each background contact sync through its starter receiver or the boot broadcast. Each run
 * is checked against the database, the saved contact list and the completion broadcast the screens
 * receive. The full profile sync turns a phone contact into a contact, the multi-profile and
 * single-profile syncs store named users, and the update after boot uploads only numbers missing
 * from the last upload. A profile sync for an unknown user fails and drops its conversation.
 */
package com.weltevia.services;

import android.content.Intent;

import com.weltevia.*;
import com.weltevia.network.response_models.LoginData;
import com.weltevia.preferences.UserPreferences;
import com.weltevia.receivers.*;
import com.weltevia.storage.DB;
import com.weltevia.storage.models.PhoneContact;
import com.weltevia.storage.models.messages.Conversation;

import org.junit.Test;

import java.util.*;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class ContactsBackgroundSyncTest extends AppTestCase {

    /** Waits for the app's global broadcast with this action (after the one just sent); returns it. */
    private Intent sent(String action) {
        // Recorded broadcasts, including the starter just sent, are cleared first so a completion
        // left from an earlier step cannot match.
        shadowOf(app).clearBroadcastIntents();
        // A one-element array lets the lambda hand out the intent it found, since a lambda cannot
        // assign a local variable.
        Intent[] got = new Intent[1];
        await(action, () -> (got[0] = shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> action.equals(i.getAction())).findFirst().orElse(null)) != null);
        return got[0];
    }

    @Test
    public void eachSyncUpdatesTheContactsAndTellsTheScreens() throws Exception {
        LoginData one = Accounts.signUp("One Bulk"), two = Accounts.signUp("Two Single"),
                three = Accounts.signUp("Three Known"), four = Accounts.signUp("Four New");
        signIn(Accounts.signUp("Background Owner").getUsername());
        DB.addPhoneContact(app, new PhoneContact("+6500000000", "Support", "", "", false, ""));

        app.sendBroadcast(new Intent(app, ContactsProfilesSyncStarterReceiver.class));
        assertTrue(sent(ContactsProfilesSyncService.ACTION_CONTACTS_SYNC_COMPLETED).getBooleanExtra("Success", false));
        assertNotNull(DB.getContactByPhoneNumber(app, "+6500000000"));
        // After the sync the number exists only as a contact, no longer as a phone contact.
        assertNull(DB.getPhoneContactByPhoneNumber(app, "+6500000000"));

        List<Intent> multi = ChatUsers.listen(app, MultiProfileSyncService.ACTION_MULTI_PROFILE_SYNC_COMPLETED);
        app.sendBroadcast(new Intent(app, MultiProfileSyncStarterReceiver.class)
                .putIntegerArrayListExtra("USER_IDS", new ArrayList<>(Arrays.asList(one.getUser().Id))));
        await("the bulk profiles", () -> !multi.isEmpty());
        assertEquals("One Bulk", DB.getContactById(app, one.getUser().Id).FirstName);

        app.sendBroadcast(new Intent(app, ProfileSyncStarterReceiver.class).putExtra("uid", String.valueOf(two.getUser().Id)));
        Intent single = sent(ProfileSyncService.ACTION_PROFILE_SYNC_COMPLETED);
        assertTrue(single.getBooleanExtra("Success", false));
        assertEquals(String.valueOf(two.getUser().Id), single.getStringExtra("user_id"));
        assertEquals("Two Single", DB.getContactById(app, two.getUser().Id).FirstName);

        // the last upload had number three; the address book now has three and four
        new UserPreferences(app).setContacts(Arrays.asList(three.getUsername(), "+6590000000"));
        Accounts.Device.install("Three", three.getUsername(), "Four", four.getUsername());
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        sent(ContactsUpdateService.ACTION_CONTACTS_SYNC_COMPLETED);
        assertNotNull(DB.getContactById(app, four.getUser().Id));
        assertNull("not uploaded again", DB.getContactById(app, three.getUser().Id));
        // The saved list afterwards holds three, four and the other number, in that order.
        assertEquals(Arrays.asList(three.getUsername(), four.getUsername(), "+6590000000"), new UserPreferences(app).getContacts());
    }

    @Test
    public void aVanishedUsersConversationIsDropped() {
        signIn(Accounts.signUp("Conversation Keeper").getUsername());
        DB.addConversation(app, new Conversation(999999));
        app.sendBroadcast(new Intent(app, ProfileSyncStarterReceiver.class).putExtra("uid", "999999"));
        // With a default of true, the assertion passes only when the broadcast carries Success set
        // to false.
        assertFalse(sent(ProfileSyncService.ACTION_PROFILE_SYNC_COMPLETED).getBooleanExtra("Success", true));
        // The lookup under category 1 is the one that finds the conversation that
        // Conversation(999999) created.
        assertNull(DB.getConversationByReferenceId(app, 1, 999999));
    }
}
