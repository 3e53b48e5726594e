/*
 * Tests channel traffic over XMPP with live connections to the test chat server. startConnected
 * registers for the connected broadcast, starts a session and the app, and waits until chat is up
 * and channel 112's conversation exists. Other connections then act as a follower or as a broker
 * posting headline messages. The tests cover posting to a channel after a trade search with no
 * results, storing, counting and notifying an incoming post, and storing a repeated post once
 * while fetching a channel not yet known.
 */
package com.weltevia.xmpp;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.weltevia.AppTestCase;
import com.weltevia.ChannelsSupport;
import com.weltevia.Launcher;
import com.weltevia.R;
import com.weltevia.activities.MarketBrokerActivity;
import com.weltevia.storage.DB;
import com.weltevia.storage.models.messages.SSMessage;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ChannelFeedTest extends AppTestCase {

    /** Signs a new user (who follows channel 112) in and starts the app until chat connects. */
    private void startConnected(String phone) {
        // Listening starts before the launch so the connected broadcast cannot go out before it is
        // recorded.
        List<Intent> connected = ChannelsSupport.listen("com.weltevia.ACTION_XMPP_CONNECTED");
        ChannelsSupport.session(phone);
        Launcher.launch();
        await("connected", () -> !connected.isEmpty() && DB.getConversationByReferenceId(app, 3, 112) != null);
    }

    @Test
    public void subscribingToFutureTradesPostsToTheChannelFollowersSee() throws Exception {
        XMPPConnection follower = ChannelsSupport.connect("+6591000403");
        // The follower collects headline messages, the type that channel posts use here.
        PacketCollector headlines = follower.createPacketCollector(new MessageTypeFilter(Message.Type.headline));
        try {
            startConnected("+6591000401");
            Intent search = new Intent(app, MarketBrokerActivity.class).putExtra("SEARCH_KEY", "Cobalt");
            MarketBrokerActivity broker = Robolectric.buildActivity(MarketBrokerActivity.class, search).setup().get();
            // The error panel appears when the search for Cobalt finds no trades, and its Yes
            // button subscribes to future trades.
            await("no trades", () -> broker.findViewById(R.id.wrapperError).getVisibility() == View.VISIBLE);
            broker.findViewById(R.id.btnYes).performClick();

            // The expected text is the resource string with every % replaced by the product name.
            String text = app.getString(R.string.trade_subscribe_future_opportunities).replace("%", "Cobalt");
            Message got = (Message) headlines.nextResult(10000);
            // The post must reach the follower from the channel service's address, not from the
            // posting user.
            assertTrue(String.valueOf(got), got != null && got.toXML().contains(text)
                    && got.getFrom().equals("company.chat.example"));
            List<SSMessage> mine = DB.getChannelMessages(app, 112);
            assertTrue(mine.get(mine.size() - 1).Body.contains(text));
            // The user's own post leaves the channel's unread count at zero.
            assertEquals(0, DB.getConversationByReferenceId(app, 3, 112).Unread);
        } finally {
            follower.disconnect();
        }
    }

    @Test
    public void aPostFromTheChannelIsStoredCountedAndNotified() throws Exception {
        startConnected("+6591000402");
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        XMPPConnection broker = ChannelsSupport.connect("+15550100000");
        try {
            // A headline addressed to channel 112 on the chat domain, with a JSON body, is how a
            // channel post arrives.
            Message post = new Message("112@company.chat.example", Message.Type.headline);
            post.setBody("{\"MessageType\":1,\"Body\":\"Copper up 2% today\"}");
            broker.sendPacket(post);
            await("the post stored and notified", () -> DB.getChannelMessages(app, 112).size() > 0
                    && !shadowOf(nm).getAllNotifications().isEmpty());
        } finally {
            broker.disconnect();
        }
        SSMessage stored = DB.getChannelMessages(app, 112).get(0);
        assertTrue(stored.Body, stored.Body.contains("Copper up 2% today"));
        assertTrue(stored.Incoming);
        // One incoming post makes the unread count one, and its notification names the channel,
        // Traders.
        assertEquals(1, DB.getConversationByReferenceId(app, 3, 112).Unread);
        List<Notification> shown = shadowOf(nm).getAllNotifications();
        String text = String.valueOf(shown.get(shown.size() - 1).extras);
        assertTrue(text, text.contains("Traders") && text.contains("Copper up 2% today"));
    }

    @Test
    public void aRepeatedItemIsStoredOnceAndAnUnknownChannelIsFetched() throws Exception {
        startConnected("+6591000404");
        // Channel 113 is followed only after start-up, so it is not yet stored locally when its
        // post arrives.
        ChannelsSupport.follow(113, true);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        XMPPConnection broker = ChannelsSupport.connect("+15550100000");
        try {
            Message post = new Message("113@company.chat.example", Message.Type.headline);
            post.setBody("{\"MessageType\":1,\"Body\":\"Cathode premium firm\"}");
            broker.sendPacket(post);
            // The same packet is sent twice to check that the repeat is stored once.
            broker.sendPacket(post);
            // The marker to channel 112 goes last; on one in-order connection, its arrival shows
            // that both earlier posts have come in.
            Message marker = new Message("112@company.chat.example", Message.Type.headline);
            marker.setBody("{\"MessageType\":1,\"Body\":\"later\"}");
            broker.sendPacket(marker);
            await("the later post and channel 113", () -> DB.getChannelMessages(app, 112).size() > 0
                    && DB.getChannelById(app, 113) != null);
        } finally {
            broker.disconnect();
        }
        assertEquals(1, DB.getChannelMessages(app, 113).size());
        assertEquals("Copper Watch", DB.getChannelById(app, 113).getName());
        // the post came before its channel was known: its notification line has the generic name
        String lines = java.util.Arrays.toString(shadowOf(nm).getAllNotifications().get(0).extras
                .getCharSequenceArray(Notification.EXTRA_TEXT_LINES));
        assertTrue(lines, lines.contains("Channel Broadcast") && lines.contains("Cathode premium firm"));
    }
}
