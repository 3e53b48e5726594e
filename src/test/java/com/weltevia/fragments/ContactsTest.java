package com.weltevia.fragments;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.ContactsContract;
import android.support.v7.widget.SearchView;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.TextView;

import com.weltevia.Accounts;
import com.weltevia.AppTestCase;
import com.weltevia.R;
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

import static com.weltevia.Accounts.row;
import static com.weltevia.Accounts.titles;
import static com.weltevia.Accounts.started;
import static com.weltevia.Accounts.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ContactsTest extends AppTestCase {


    @Test
    public void addressBookSyncListsUsersAndPhoneContactsAndSearches() throws Exception {
        LoginData friend = Accounts.signUp("Carol Trader");
        Accounts.use(Accounts.signUp("Contact Owner"));
        Accounts.Device.install("Carol", friend.getUsername(), "Dave Nouser", "+6599990001",
                "Eve Local", "(0)9123 4567", "Short", "12-34");
        ContactsFragment page = Accounts.contactsPage(true);
        ListView list = page.getView().findViewById(R.id.listViewContacts);
        await("the synced list", () -> titles(list).contains("Carol Trader"));

        List<String> shown = titles(list);
        assertEquals(Arrays.asList("Carol Trader", "Trade Desk", "TradeHub Admin", "TradeHub Support", "Dave Nouser", "Eve Local"), shown);
        assertEquals("Contacts on Kenko", ((TextView) row(list, 0).findViewById(R.id.listGroupTitle)).getText().toString());
        assertNotNull("a local number takes the user's country code", DB.getPhoneContactByPhoneNumber(app, "+6591234567"));
        assertNull("the user's number is no phone contact", DB.getPhoneContactByPhoneNumber(app, friend.getUsername()));
        assertTrue(new UserPreferences(app).getContacts().contains("+6590000000"));

        MenuItem search = shadowOf(page.getActivity()).getOptionsMenu().findItem(R.id.action_search);
        search.expandActionView();
        ((SearchView) search.getActionView()).setQuery("TRADER", false);
        assertEquals(Arrays.asList("Carol Trader"), titles(list));
        search.collapseActionView();
        assertEquals(shown, titles(list));
    }

    @Test
    public void declinedPermissionStillSyncsTheAccountsContacts() throws Exception {
        Accounts.use(Accounts.signUp("Private Person"));
        Accounts.Device.install("Dave Nouser", "+6599990002");
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.READ_CONTACTS, true);
        ContactsFragment page = Accounts.contactsPage(false);
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ListView list = page.getView().findViewById(R.id.listViewContacts);
        await("the synced list", () -> titles(list).contains("TradeHub Support"));
        assertFalse(titles(list).contains("Dave Nouser"));
        assertFalse(new UserPreferences(app).getContactsPermission());
        assertEquals(Arrays.asList("+6590000000"), new UserPreferences(app).getContacts());
    }

    @Test
    public void rowsInviteAndMessageAndMenuAddsDeviceContact() throws Exception {
        LoginData friend = Accounts.signUp("Carol Trader");
        Accounts.use(Accounts.signUp("Inviting Owner"));
        Accounts.Device.install("Carol", friend.getUsername(), "Dave Nouser", "+6599990003");
        ContactsFragment page = Accounts.contactsPage(true);
        HomeActivity home = (HomeActivity) page.getActivity();
        ListView list = page.getView().findViewById(R.id.listViewContacts);
        await("the synced list", () -> titles(list).contains("Dave Nouser"));
        started(null);

        row(list, titles(list).indexOf("Dave Nouser")).findViewById(R.id.inviteWrapper).performClick();
        Intent[] chooser = new Intent[1];
        await("the invite", () -> (chooser[0] = started(Intent.ACTION_CHOOSER)) != null);
        String invite = ((Intent) chooser[0].getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(invite, invite.matches("Inviting Owner invites you .*: http://127\\.0\\.0\\.1:\\d+/r/\\w+"));
        assertTrue(DB.getPhoneContactByPhoneNumber(app, "+6599990003").invited);

        shadowOf(home).clickMenuItem(R.id.contact_action_contacts);
        Intent insert = started(Intent.ACTION_INSERT);
        assertEquals(ContactsContract.Contacts.CONTENT_URI, insert.getData());

        row(list, titles(list).indexOf("Carol Trader")).findViewById(R.id.ivSendMessage).performClick();
        await("the chat", () -> shadowOf(app).peekNextStartedActivity() != null);
        Intent chat = started(null);
        assertEquals(P2PMessagesActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(friend.getUser().Id, ((User) chat.getSerializableExtra("CONTACT")).Id);
        assertEquals("Chats", home.getSupportActionBar().getTitle());
    }
}
