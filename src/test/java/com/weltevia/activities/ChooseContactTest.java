/*
 * Signs up a new account, opens the contacts section and the new-quote action, and checks the
 * contact chooser. The chooser must list the four stored contacts and narrow them to one with a
 * search. Picking that contact must make the home screen start a chat with the matching phone
 * number.
 */
package com.weltevia.activities;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.SearchView;
import android.widget.ListView;

import com.weltevia.*;
import com.weltevia.storage.DB;
import com.weltevia.storage.models.User;

import org.junit.Test;
import org.robolectric.Robolectric;

import static com.weltevia.Accounts.started;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class ChooseContactTest extends AppTestCase {

    @Test
    public void pickedContactOpensTheChat() {
        signIn(Accounts.signUp("Chat Starter").getUsername());
        HomeActivity home = (HomeActivity) Launcher.launch();
        ((ListView) home.findViewById(R.id.list_slidermenu)).performItemClick(null, 1, 1);
        // the staff accounts, stored by the contacts refresh at the start
        await("the contacts", () -> DB.getContacts(app).size() == 4);
        shadowOf(home).clickMenuItem(R.id.action_new_quote);
        Intent pick = started(ChooseContactActivity.class.getName());
        // The chooser is built from the intent the home screen started, so it receives the same
        // extras.
        ChooseContactActivity chooser = Robolectric.buildActivity(ChooseContactActivity.class, pick).setup().get();
        ListView list = chooser.findViewById(R.id.listViewContacts);
        assertEquals(4, list.getAdapter().getCount());
        ((SearchView) chooser.findViewById(R.id.svContacts)).setQuery("SUPP", false);
        // Filtering happens asynchronously, so the test waits until the query SUPP leaves a single
        // row.
        await("the search", () -> list.getAdapter().getCount() == 1);
        list.performItemClick(null, 0, 0);

        assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());
        // The chooser's result is handed back to the home screen by hand, using the same intent it
        // was started with.
        shadowOf(home).receiveResult(pick, Activity.RESULT_OK, shadowOf(chooser).getResultIntent());
        Intent chat = started(P2PMessagesActivity.class.getName());
        assertEquals("+6500000000", ((User) chat.getSerializableExtra("CONTACT")).PhoneNumber);
    }
}
