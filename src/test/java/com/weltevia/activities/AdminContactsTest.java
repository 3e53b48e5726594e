/*
 * Checks the admin-only contact tools on the Contacts page. The +6590000000 seed user sees stats,
 * deletes a synced contact, restores it and pins it, with each step checked in the local DB and in
 * the server's deleted list; a newly signed-up user sees no stats and only the refresh item.
 * tool() does the shared part: it opens an admin screen from the menu, selects a row by its title
 * and, when given an action, confirms it through the dialog and waits for the screen to finish.
 */
package com.weltevia.activities;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;

import com.weltevia.*;
import com.weltevia.fragments.ContactsFragment;
import com.weltevia.network.RequestHelper;
import com.weltevia.network.apis.ContactsApi;
import com.weltevia.network.response_models.LoginData;
import com.weltevia.storage.DB;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import static com.weltevia.Accounts.titles;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class AdminContactsTest extends AppTestCase {

    /** Opens the admin screen from the Contacts menu, taps the row with this title, then, after a pause, confirms the menu action. */
    private <T extends Activity> T tool(Activity home, int menu, Class<T> type, String title, int action) {
        shadowOf(home).clickMenuItem(menu);
        // Clicking the menu item only records the start under Robolectric, so the screen is built
        // from the intent that Accounts.started returns for its class.
        ActivityController<T> screen = Robolectric.buildActivity(type, Accounts.started(type.getName())).setup();
        T tool = screen.get();
        ListView list = tool.findViewById(R.id.lvList);
        int row = titles(list, R.id.tvTitle).indexOf(title);
        list.performItemClick(null, row, row);
        // An action of 0 leaves the tap as the whole step; the flagged screen is used this way,
        // and the test later expects the tapped contact to be pinned.
        if (action != 0) {
            // the reload on resume keeps the checked row checked
            screen.pause().resume();
            assertTrue(((CheckBox) Accounts.row(list, row).findViewById(R.id.cbSelected)).isChecked());
            shadowOf(tool).clickMenuItem(action);
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // The screen finishes only after the server replies, so the DB and server checks that
            // follow see the result.
            await("the server", tool::isFinishing);
        }
        return tool;
    }

    /**
     * The user ids the server lists as deleted contacts, fetched as the signed-in user.
     */
    private List<Integer> deletedOnServer() {
        return new RequestHelper(app).getBuilder().create(ContactsApi.class).getDeletedContacts().toBlocking().first().getUserIds();
    }

    @Test
    public void adminSeesStatsAndDeletesRestoresAndPinsContacts() throws Exception {
        // A separate user whose id is tracked through delete and restore.
        LoginData gone = Accounts.signUp("Xavier Gone");
        int id = gone.getUser().Id;
        signIn("+6590000000");
        // The device's address book gets an entry with that user's username, so the contacts sync
        // finds him.
        Accounts.Device.install("Xavier", gone.getUsername());
        ContactsFragment page = Accounts.contactsPage(true);
        Activity home = page.getActivity();
        ListView list = page.getView().findViewById(R.id.listViewContacts);
        await("the synced list", () -> titles(list).contains("Xavier Gone"));
        // Before any deletion the total shows the local recent-contacts count and the deleted
        // count shows 0.
        assertEquals(DB.getRecentsContacts(app).size() + " 0", Accounts.text(home, R.id.tvStatTotalContacts)
                + " " + Accounts.text(home, R.id.tvStatDeletedContacts));
        assertEquals(View.VISIBLE, page.getView().findViewById(R.id.wrapperStats).getVisibility());

        tool(home, R.id.action_delete, DeleteContactsActivity.class, "Xavier Gone", R.id.action_delete);
        // Deletion marks the local contact with unknownUser 1; the restore below sets it back to
        // -1.
        assertEquals(1, DB.getContactById(app, id).unknownUser);
        assertTrue(deletedOnServer().contains(id));
        tool(home, R.id.action_deleted, DeletedContactsActivity.class, "Xavier Gone", R.id.action_undo);
        assertEquals(-1, DB.getContactById(app, id).unknownUser);
        assertFalse(deletedOnServer().contains(id));

        tool(home, R.id.action_flagged, FlaggedContactsActivity.class, "Xavier Gone", 0);
        // a presence change reloads the list
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("PresenceChanged"));
        // The reload from the broadcast sorts the pinned contact to the top.
        await("the pinned contact first", () -> titles(list).get(0).equals("Xavier Gone"));
        assertEquals(View.VISIBLE, Accounts.row(list, 0).findViewById(R.id.ivPinned).getVisibility());
    }

    @Test
    public void othersHaveNoAdminTools() throws Exception {
        signIn(Accounts.signUp("Plain User").getUsername());
        Accounts.Device.install();
        ContactsFragment page = Accounts.contactsPage(true);
        assertEquals(View.GONE, page.getView().findViewById(R.id.wrapperStats).getVisibility());
        Menu menu = shadowOf(page.getActivity()).getOptionsMenu();
        // Each admin item stays in the menu but hidden, so findItem still returns it.
        for (int item : new int[]{R.id.action_delete, R.id.action_deleted, R.id.action_flagged}) {
            assertFalse(menu.findItem(item).isVisible());
        }
        assertTrue(menu.findItem(R.id.contact_action_refresh).isVisible());
    }
}
