/*
 * Checks how the contacts page merges the device address book with the account's contacts from the
 * server. The first test installs address-book entries, one of them with an account, and checks
 * the list's order, phone-number normalisation, stored contacts, case-blind search, the invite and
 * add-contact intents, and opening a chat. The second declines the contacts permission and checks
 * that only server-side contacts appear and that the refusal is stored.
 */
package com.weltevia.fragments;

import android.Manifest;
import android.content.Intent;
import android.provider.ContactsContract;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SearchView;
import android.view.MenuItem;
import android.widget.ListView;

import com.weltevia.*;
import com.weltevia.activities.HomeActivity;
import com.weltevia.activities.P2PMessagesActivity;
import com.weltevia.network.response_models.LoginData;
import com.weltevia.preferences.UserPreferences;
import com.weltevia.storage.DB;
import com.weltevia.storage.models.User;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.List;

import static com.weltevia.Accounts.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class ContactsTest extends AppTestCase {

    @Test
    public void addressBookSyncListsAndSearchesAndRowsInviteAndMessage() throws Exception {
        LoginData friend = Accounts.signUp("Carol Trader");
        signIn(Accounts.signUp("Contact Owner").getUsername());
        // Entries go in as name and number pairs; Carol uses the friend's account number, the
        // others have no account or oddly formatted numbers.
        Accounts.Device.install("Carol", friend.getUsername(), "Dave Nouser", "+6599990001",
                "Eve Local", "(0)9123 4567", "Short", "12-34");
        ContactsFragment page = Accounts.contactsPage(true);
        HomeActivity home = (HomeActivity) page.getActivity();
        ListView list = page.getView().findViewById(R.id.listViewContacts);
        await("the synced list", () -> titles(list).contains("Carol Trader"));
        List<String> shown = titles(list);
        // Account holders come first by name, Carol under her account name rather than her
        // address-book name, then people without accounts; the entry numbered 12-34 is absent.
        assertEquals(Arrays.asList("Carol Trader", "Data Desk", "Trade Desk", "TradeHub Admin", "TradeHub Support", "Dave Nouser", "Eve Local"), shown);
        // The number "(0)9123 4567" is stored as +6591234567.
        assertNotNull(DB.getPhoneContactByPhoneNumber(app, "+6591234567"));
        // The stored contact numbers include the friend's account and +6590000000.
        assertTrue(new UserPreferences(app).getContacts().containsAll(Arrays.asList(friend.getUsername(), "+6590000000")));

        MenuItem search = shadowOf(home).getOptionsMenu().findItem(R.id.action_search);
        // The query "TRADER" matches only "Carol Trader", so search ignores case; collapsing
        // restores the same full list.
        search.expandActionView();
        ((SearchView) search.getActionView()).setQuery("TRADER", false);
        assertEquals(Arrays.asList("Carol Trader"), titles(list));
        search.collapseActionView();
        assertEquals(shown, titles(list));

        started(null);
        // Row 5 is Dave Nouser, who has no account, so his row offers the invite.
        row(list, 5).findViewById(R.id.inviteWrapper).performClick();
        Intent[] chooser = new Intent[1];
        // The one-element array lets the lambda hand the found chooser out of the wait.
        await("the invite", () -> (chooser[0] = started(Intent.ACTION_CHOOSER)) != null);
        String invite = ((Intent) chooser[0].getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        // The invite text names the sender and carries a link on the backend's loopback address.
        assertTrue(invite, invite.matches("Contact Owner invites you .*: http://127\\.0\\.0\\.1:\\d+/r/\\w+"));
        // The stored contact is marked as invited.
        assertTrue(DB.getPhoneContactByPhoneNumber(app, "+6599990001").invited);

        shadowOf(home).clickMenuItem(R.id.contact_action_contacts);
        assertEquals(ContactsContract.Contacts.CONTENT_URI, started(Intent.ACTION_INSERT).getData());

        row(list, 0).findViewById(R.id.ivSendMessage).performClick();
        await("the chat", () -> shadowOf(app).peekNextStartedActivity() != null);
        Intent chat = started(P2PMessagesActivity.class.getName());
        assertEquals(friend.getUser().Id, ((User) chat.getSerializableExtra("CONTACT")).Id);
        // Opening the chat also sets the home title to "Chats".
        assertEquals("Chats", home.getSupportActionBar().getTitle());
    }

    @Test
    public void declinedPermissionStillSyncsTheAccountsContacts() throws Exception {
        signIn(Accounts.signUp("Private Person").getUsername());
        Accounts.Device.install("Dave Nouser", "+6599990002");
        // With the rationale flag set, a rationale dialog comes first; its negative button
        // declines.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.READ_CONTACTS, true);
        ContactsFragment page = Accounts.contactsPage(false);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ListView list = page.getView().findViewById(R.id.listViewContacts);
        await("the synced list", () -> titles(list).contains("TradeHub Support"));
        // The address-book entry is left out while the server's contacts still load.
        assertFalse(titles(list).contains("Dave Nouser"));
        assertFalse(new UserPreferences(app).getContactsPermission());
        assertEquals(Arrays.asList("+6590000000"), new UserPreferences(app).getContacts());
    }
}
