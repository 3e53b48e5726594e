/*
 * Robolectric tests of channels: a channel link that lists the public channels, opens the linked
 * one and filters the list by search, and a followed channel's conversation that shows its stored
 * messages and clears its unread count. Sessions and follows are set up with ChannelsSupport
 * helpers. Lists are checked through their adapters after await has let loading finish.
 */
package com.weltevia.activities;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.SearchView;
import android.widget.ListView;

import com.weltevia.AppTestCase;
import com.weltevia.Launcher;
import com.weltevia.R;
import com.weltevia.storage.DB;
import com.weltevia.storage.models.messages.Channel;
import com.weltevia.storage.models.messages.Conversation;
import com.weltevia.storage.models.messages.SSMessage;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Date;

import static com.weltevia.ChannelsSupport.follow;
import static com.weltevia.ChannelsSupport.session;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class OfficialChannelsTest extends AppTestCase {

    @Test
    public void channelLinkListsPublicChannelsToSearchAndOpen() {
        session("+6591000301");
        follow(113, false);
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("kenko://channels/113"));
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, link).setup().get();
        await("the channel list", () -> shadowOf(home).peekNextStartedActivity() != null);
        OfficialChannelsActivity list = next(home, OfficialChannelsActivity.class);
        ListView rows = list.findViewById(R.id.lvCompanies);
        await("the channels", () -> rows.getAdapter().getCount() == 3);
        // the linked channel opens by itself once the list is loaded
        Intent linked = shadowOf(list).getNextStartedActivity();
        // Once the three channels load, the list opens the linked channel 113 by itself.
        assertEquals(113, ((Channel) linked.getSerializableExtra("CHANNEL")).getId().intValue());

        // The options menu is built by hand and passed to onCreateOptionsMenu, which gives access
        // to the SearchView.
        MenuBuilder menu = new MenuBuilder(list);
        list.onCreateOptionsMenu(menu);
        SearchView search = (SearchView) menu.findItem(R.id.action_search).getActionView();
        // "STEEL" matches "Steel Daily" despite the case, cutting the rows from 3 to 1.
        search.setQuery("STEEL", false);
        assertEquals(1, rows.getAdapter().getCount());
        rows.performItemClick(null, 0, 0);
        ChannelViewActivity page = next(list, ChannelViewActivity.class);
        assertEquals("Steel Daily", page.getSupportActionBar().getTitle());
        // a search that matches nothing, then an empty one, which lists all again
        search.setQuery("zinc", false);
        assertEquals(0, rows.getAdapter().getCount());
        search.setQuery("", false);
        assertEquals(3, rows.getAdapter().getCount());
    }

    @Test
    public void followedChannelConversationShowsItsMessages() {
        session("+6591000302");
        HomeActivity home = (HomeActivity) Launcher.launch();
        // Home must first store channel 112 and its conversation, found under category 3, before a
        // message can be attached.
        await("channel 112 stored", () -> DB.getChannelById(app, 112) != null
                && DB.getConversationByReferenceId(app, 3, 112) != null);
        SSMessage post = new SSMessage();
        post.MessageType = 1;
        post.Incoming = true;
        post.Body = "{\"text\":\"Nickel offers this week\"}";
        post.TimeStamp = new Date();
        // Category 5 with reference 112 files the post under that channel's conversation.
        post.setCategory(5);
        post.setReferenceId(112);
        DB.addMessage(app, post);
        Conversation unread = DB.getConversationByReferenceId(app, 3, 112);
        unread.Unread = 2;
        DB.updateConversation(app, unread);

        ((ListView) home.findViewById(R.id.list_slidermenu)).performItemClick(null, 1, 1);
        await("chats page", () -> true);
        Fragment chats = home.getSupportFragmentManager().findFragmentByTag("CURRENT_FRAGMENT");
        ListView conversations = chats.getView().findViewById(R.id.lvConversations);
        await("the conversations", () -> conversations.getAdapter().getCount() > 0);
        for (int i = 0; i < conversations.getAdapter().getCount(); i++) {
            Conversation c = (Conversation) conversations.getAdapter().getItem(i);
            // Clicks the conversation with category 3 and reference 112, whatever its position in
            // the list.
            if (c.getCategory() == 3 && c.getReferenceId() == 112) conversations.performItemClick(null, i, i);
        }
        ChannelMessagesActivity messages = next(home, ChannelMessagesActivity.class);
        ListView rows = messages.findViewById(R.id.lvMessages);
        assertEquals(1, rows.getAdapter().getCount());
        assertTrue(Launcher.describe(messages).contains("Nickel offers this week"));
        // Opening the messages resets the conversation's unread count from 2 to 0.
        assertEquals(0, DB.getConversationByReferenceId(app, 3, 112).Unread);
    }
}
