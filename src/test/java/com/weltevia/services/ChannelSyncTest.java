/*
 * Checks how followed channels reach the local database. The start-up sync stores each followed
 * channel together with a channel conversation (category 3 in these queries), and a repeat sync
 * keeps one conversation per channel. The single-channel receiver, given a CHANNEL_ID extra,
 * stores a followed channel, drops the conversation of a channel the server no longer has, and
 * leaves an unfollowed one untouched.
 */
package com.weltevia.services;

import android.content.Intent;

import com.weltevia.AppTestCase;
import com.weltevia.Launcher;
import com.weltevia.R;
import com.weltevia.receivers.ChannelsSyncStarterReceiver;
import com.weltevia.receivers.SingleChannelSyncStarterReceiver;
import com.weltevia.storage.DB;
import com.weltevia.storage.models.messages.Conversation;

import org.junit.Test;
import org.robolectric.shadows.ShadowPowerManager;

import java.util.Date;

import static com.weltevia.ChannelsSupport.follow;
import static com.weltevia.ChannelsSupport.session;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

public class ChannelSyncTest extends AppTestCase {

    @Test
    public void appStartStoresFollowedChannelsWithTheirConversations() {
        session("+6591000101");
        // The session already follows channel 112; following 113 as well makes two followed
        // channels, while 114 stays unfollowed.
        follow(113, true);
        Launcher.launch();
        await("channels stored", () -> DB.getConversationByReferenceId(app, 3, 112) != null
                && DB.getConversationByReferenceId(app, 3, 113) != null);
        assertNotNull(DB.getChannelById(app, 112));
        assertNull(DB.getChannelById(app, 114));
        assertEquals(1, DB.getChannelById(app, 113).getStatus());
        assertEquals("Copper Watch", DB.getChannelById(app, 113).getName());
        Conversation c = DB.getConversationByReferenceId(app, 3, 113);
        // A newly followed channel's conversation shows the follow message as its last message.
        assertEquals(app.getString(R.string.official_account_follow_message), c.LastMessage);

        // a second sync keeps the one conversation
        app.sendBroadcast(new Intent(app, ChannelsSyncStarterReceiver.class));
        deliver();
        // Counting over all conversations catches a duplicate that a lookup by reference id would
        // hide.
        int n = 0;
        for (Conversation each : DB.getConversations(app)) {
            if (each.getCategory() == 3 && each.getReferenceId() == 113) n++;
        }
        assertEquals(1, n);
    }

    @Test
    public void singleChannelSyncStoresOneAndRemovesAGoneOne() {
        session("+6591000102");
        follow(113, true);
        for (int id : new int[]{404, 114}) {
            // The seeded conversations, each with the last message "old", show whether a later
            // sync removes or keeps them.
            DB.addConversation(app, new Conversation(null, 3, id, true, "old", new Date(), 0));
        }
        syncOne(113);
        assertEquals(1, DB.getChannelById(app, 113).getStatus());
        // the server no longer has channel 404: its conversation goes
        syncOne(404);
        assertNull(DB.getConversationByReferenceId(app, 3, 404));
        // 403, not followed: nothing is stored or removed
        syncOne(114);
        assertNull(DB.getChannelById(app, 114));
        assertNotNull(DB.getConversationByReferenceId(app, 3, 114));
    }

    private void syncOne(int id) {
        Intent i = new Intent(app, SingleChannelSyncStarterReceiver.class);
        i.putExtra("CHANNEL_ID", id);
        app.sendBroadcast(i);
        deliver();
    }

    /**
     * Hands the broadcast to its receiver, runs the service it started and waits until the
     * service's reply has come and it has let go of the wake lock.
     */
    private static void deliver() {
        await("the broadcast", () -> true);
        runStartedServices();
        // Waiting for the wake lock's release, not only for the broadcast, means the database
        // checks after each call see the finished sync.
        await("the sync", () -> !ShadowPowerManager.getLatestWakeLock().isHeld());
    }
}
