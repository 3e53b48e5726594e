/*
 * Exercises the chats list on the home screen. Conversations stored directly in the local database
 * get names once profiles and the channel are fetched. Rows open chat screens, the search filters
 * by name, and a pin made in the flagged conversations screen moves a chat to the top after a
 * resume. The context menu then deletes a chat. names reads each row's name by asking the adapter
 * to build its view, so it reflects the adapter's current filtering and order.
 */
package com.weltevia.fragments;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SearchView;
import android.view.ContextMenu;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.weltevia.AppTestCase;
import com.weltevia.ChatUsers;
import com.weltevia.Launcher;
import com.weltevia.R;
import com.weltevia.activities.ChannelMessagesActivity;
import com.weltevia.activities.FlaggedConversationsActivity;
import com.weltevia.activities.HomeActivity;
import com.weltevia.activities.P2PMessagesActivity;
import com.weltevia.preferences.UserPreferences;
import com.weltevia.storage.DB;
import com.weltevia.storage.models.messages.Conversation;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class ChatsListTest extends AppTestCase {

    /**
     * Drawer item 1 is the chats page; waits until its list view exists.
     */
    private static ListView openChats(HomeActivity home) {
        ((ListView) home.findViewById(R.id.list_slidermenu)).performItemClick(null, 1, 1);
        await("the chats list", () -> home.findViewById(R.id.lvConversations) != null);
        return home.findViewById(R.id.lvConversations);
    }

    private static List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Builds a fresh row view for each position, with no recycled view, and reads its name
            // field.
            names.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.tvQuoteUserName)).getText().toString());
        }
        return names;
    }

    @Test
    public void listsNamesOpensSearchesPinsAndDeletes() throws Exception {
        signIn("+6590000000");
        // Follows channel 112 on the server first so its conversation can be named.
        ChatUsers.post("channels/112/follow", new UserPreferences(app).getToken(), "{}");
        long now = System.currentTimeMillis();
        // The dates are one second apart, so the three conversations have distinct times.
        DB.addConversation(app, new Conversation(null, 1, 3, true, "Copper offer", new Date(now - 3000), 1));
        DB.addConversation(app, new Conversation(null, 1, 2, true, "Hello", new Date(now - 2000), 0));
        DB.addConversation(app, new Conversation(null, 3, 112, true, "Welcome", new Date(now - 1000), 0));
        // Launched after the conversations are stored, so the list finds them when it loads.
        HomeActivity home = (HomeActivity) Launcher.launch();
        ListView list = openChats(home);
        // the missing profiles and channel are fetched, then named
        List<String> expected = Arrays.asList("Traders", "TradeHub Support", "Trade Desk");
        await("the names", () -> names(list).equals(expected));

        // Row 2 ("Trade Desk") opens a person chat and row 0 ("Traders") a channel screen.
        list.performItemClick(null, 2, 2);
        assertEquals(P2PMessagesActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        list.performItemClick(null, 0, 0);
        assertEquals(ChannelMessagesActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());

        SearchView search = (SearchView) shadowOf(home).getOptionsMenu().findItem(R.id.action_search).getActionView();
        // The uppercase query still matches "Trade Desk" only, so matching ignores case; the empty
        // query then restores the full list.
        search.setQuery("DESK", false);
        assertEquals(Arrays.asList("Trade Desk"), names(list));
        search.setQuery("", false);

        // the admin pins the support chat, which then leads the list
        shadowOf(home).clickMenuItem(R.id.action_flagged);
        FlaggedConversationsActivity flagged = next(home, FlaggedConversationsActivity.class);
        ListView rows = flagged.findViewById(R.id.lvList);
        rows.performItemClick(null, 1, 1);
        // back on the chats list, which reloads as it resumes
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(home);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(home);
        await("the pinned first", () -> names(list).equals(Arrays.asList("TradeHub Support", "Traders", "Trade Desk")));

        // A menu item whose menu info points at position 2, so the fragment's context handler acts
        // on that row as a long press would.
        RoboMenuItem delete = new RoboMenuItem(8001) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(null, 2, 2);
            }
        };
        // The current page fragment handles the item and asks for confirmation before deleting.
        home.getSupportFragmentManager().findFragmentByTag("CURRENT_FRAGMENT").onContextItemSelected(delete);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await("the deletion", () -> names(list).equals(Arrays.asList("TradeHub Support", "Traders")));
        // No person conversation with user id 3 remains in the database either.
        assertEquals(null, DB.getP2PConversationByUserId(app, 3));
    }
}
