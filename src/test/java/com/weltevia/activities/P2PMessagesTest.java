package com.weltevia.activities;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.weltevia.AppTestCase;
import com.weltevia.ChatUsers;
import com.weltevia.Launcher;
import com.weltevia.R;
import com.weltevia.receivers.ProfileSyncStarterReceiver;
import com.weltevia.blueprints.App;
import com.weltevia.preferences.UserPreferences;
import com.weltevia.storage.DB;
import com.weltevia.storage.models.messages.Conversation;
import com.weltevia.storage.models.messages.SSMessage;
import com.weltevia.xmpp.packet_extensions.ReadReceiptExtension;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.ChatState;
import org.jivesoftware.smackx.packet.ChatStateExtension;
import org.jivesoftware.smackx.receipts.DeliveryReceipt;
import org.jivesoftware.smackx.receipts.DeliveryReceiptRequest;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class P2PMessagesTest extends AppTestCase {

    /**
     * Static so other tests can reuse it. The connected-broadcast listener is registered before
     * sign-in so the chat login cannot be missed.
     */
    public static HomeActivity signInWithContact(AppTestCase test) {
        Context app = RuntimeEnvironment.getApplication();
        List<Intent> connected = ChatUsers.listen(app, "com.weltevia.ACTION_XMPP_CONNECTED");
        test.signIn("+6500000000");
        // The profile sync for uid 3 stores the peer as a contact, and chats and messages are
        // keyed by that contact.
        app.sendBroadcast(new Intent(app, ProfileSyncStarterReceiver.class).putExtra("uid", "3"));
        // The contact is awaited before home launches.
        await("the contact", () -> DB.getContactById(app, 3) != null);
        HomeActivity home = (HomeActivity) Launcher.launch();
        await("the chat login", () -> !connected.isEmpty());
        return home;
    }

    /**
     * Builds the chat screen straight from contact 3 as stored in the DB. That contact must
     * already exist, so this follows signInWithContact.
     */
    public static P2PMessagesActivity openChat(Context app) {
        return Robolectric.buildActivity(P2PMessagesActivity.class,
                new Intent(app, P2PMessagesActivity.class).putExtra("CONTACT", DB.getContactById(app, 3))).setup().get();
    }

    /**
     * Builds a chat-type packet to the given user id on chat.example, with a delivery receipt
     * request attached.
     */
    public static Message chat(String to, String body) {
        Message m = new Message(to + "@chat.example", Message.Type.chat);
        m.setBody(body);
        m.addExtension(new DeliveryReceiptRequest());
        return m;
    }

    @Test
    public void chatBothWaysWithTicks() throws Exception {
        XMPPConnection peer = ChatUsers.connect("+15550100000");
        PacketCollector inbox = ChatUsers.inbox(peer);
        try {
            HomeActivity home = signInWithContact(this);
            peer.sendPacket(chat("2", "{\"MessageType\":1,\"Body\":\"Hello there\"}"));
            // Exactly one stored message for contact 3 shows that the incoming packet was received
            // and saved.
            await("the incoming row", () -> DB.getP2PMessages(app, "3", 40L).size() == 1);
            assertEquals("Hello there", DB.getP2PConversationByUserId(app, 3).LastMessage);
            NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
            await("the notification", () -> shadowOf(nm).getAllNotifications().size() == 1);

            // the chats list opens the conversation
            ListView drawer = home.findViewById(R.id.list_slidermenu);
            // Drawer position 1 opens the chats list.
            drawer.performItemClick(null, 1, 1);
            await("the chats list", () -> home.findViewById(R.id.lvConversations) != null);
            ListView conversations = home.findViewById(R.id.lvConversations);
            int[] row = {-1};
            await("the conversation", () -> {
                for (int i = 0; i < conversations.getCount(); i++) {
                    // Each poll scans every row and keeps the index of the conversation whose
                    // reference id is 3. The result stays -1 until that row appears.
                    row[0] = ((Conversation) conversations.getItemAtPosition(i)).getReferenceId() == 3 ? i : row[0];
                }
                return row[0] >= 0;
            });
            while (shadowOf(home).getNextStartedActivity() != null) ;
            conversations.performItemClick(null, row[0], row[0]);
            P2PMessagesActivity chat = next(home, P2PMessagesActivity.class);
            ListView list = chat.findViewById(R.id.lvMessages);
            assertEquals(1, list.getCount());
            peer.sendPacket(chat("2", "{\"MessageType\":1,\"Body\":\"Still there?\"}"));
            // A second message while the chat is open must be added to the visible list without
            // reopening it.
            await("the open chat redrawn", () -> list.getCount() == 2);

            // a reply goes out and its ticks come back
            ((EditText) chat.findViewById(R.id.text_et)).setText("Yes, go ahead");
            chat.findViewById(R.id.send_text_button).performClick();
            // Blocks for up to 10 s until the reply reaches the peer's inbox.
            Message got = (Message) inbox.nextResult(10000);
            assertEquals("{\"MessageType\":1,\"Body\":\"Yes, go ahead\"}", got.getBody());
            // The statuses are awaited in order: 2 after the server receipt, 3 after the peer's
            // delivery receipt and 4 after its read receipt.
            await("the server receipt", () -> DB.getMessageByPacketId(app, got.getPacketID()).MessageStatus == 2);
            Message receipt = new Message("2@chat.example");
            // The delivery receipt carries the sent packet's id, both as its own id and inside
            // DeliveryReceipt, so the app can find the stored message.
            receipt.setPacketID(got.getPacketID());
            receipt.addExtension(new DeliveryReceipt(got.getPacketID()));
            peer.sendPacket(receipt);
            await("delivered", () -> DB.getMessageByPacketId(app, got.getPacketID()).MessageStatus == 3);
            Message read = new Message("2@chat.example");
            // The read receipt names no packet id, yet it is expected to move the sent message to
            // status 4.
            read.addExtension(new ReadReceiptExtension());
            peer.sendPacket(read);
            await("read", () -> DB.getMessageByPacketId(app, got.getPacketID()).MessageStatus == 4);
        } finally {
            // Disconnecting in finally closes the peer connection even when an assertion fails.
            peer.disconnect();
        }
    }

    @Test
    public void typingShown() throws Exception {
        XMPPConnection peer = ChatUsers.connect("+15550100000");
        try {
            signInWithContact(this);
            P2PMessagesActivity chat = openChat(app);
            Message typing = new Message("2@chat.example", Message.Type.chat);
            typing.addExtension(new ChatStateExtension(ChatState.composing));
            peer.sendPacket(typing);
            // The subtitle is compared as a whole string, including the trailing ellipsis
            // character.
            await("typing shown", () -> "Trade Desk is typing\u2026".equals(String.valueOf(chat.getSupportActionBar().getSubtitle())));
            Message paused = new Message("2@chat.example", Message.Type.chat);
            paused.addExtension(new ChatStateExtension(ChatState.paused));
            peer.sendPacket(paused);
            // A paused chat state must remove the typing text from the subtitle.
            await("typing cleared", () -> !String.valueOf(chat.getSupportActionBar().getSubtitle()).contains("typing"));
        } finally {
            peer.disconnect();
        }
    }

    @Test
    public void lastSeenFollowsThePeer() throws Exception {
        signInWithContact(this);
        P2PMessagesActivity chat = openChat(app);
        // The peer connects only after the chat screen is open, so the Online subtitle has to
        // follow a live change.
        XMPPConnection peer = ChatUsers.connect("+15550100000");
        await("online", () -> "Online".equals(String.valueOf(chat.getSupportActionBar().getSubtitle())));
        peer.disconnect();
        // Disconnecting the peer switches the subtitle to a "Last seen" text.
        await("last seen", () -> String.valueOf(chat.getSupportActionBar().getSubtitle()).startsWith("Last seen "));
    }

    /**
     * Collects stored message bodies for contact 3 in the order the DB returns them. The final
     * list comparison relies on that order.
     */
    private static List<String> bodies(Context app) {
        List<String> bodies = new ArrayList<>();
        for (SSMessage m : DB.getP2PMessages(app, "3", 40L)) {
            bodies.add(m.Body);
        }
        return bodies;
    }

    @Test
    public void incomingAndReceiptRules() throws Exception {
        XMPPConnection peer = ChatUsers.connect("+15550100000");
        try {
            signInWithContact(this);
            // Read reports are turned off before any traffic, so the read receipt later on has to
            // leave the sent message unchanged.
            new UserPreferences(app).setReadReports(false);
            // The outgoing message is sent through the App, and its packet id is used to follow
            // its status.
            SSMessage sent = ((App) app).sendMessage("Offer stands", "3", 1);
            Message plain = new Message("2@chat.example", Message.Type.chat);
            plain.setBody("{\"MessageType\":1,\"Body\":\"no receipt asked\"}");
            // This packet has no receipt request, and the expected list at the end leaves its body
            // out.
            peer.sendPacket(plain);
            Message twice = chat("2", "{\"MessageType\":1,\"Body\":\"once\"}");
            peer.sendPacket(twice);
            // The same packet is sent twice, and only one "once" row is expected.
            peer.sendPacket(twice);
            // A packet with MessageType 9 is also expected to be left out of the stored list.
            peer.sendPacket(chat("2", "{\"MessageType\":9,\"Body\":\"a later type\"}"));
            await("the server receipt", () -> DB.getMessageByPacketId(app, sent.PacketId).MessageStatus == 2);
            Message read = new Message("2@chat.example");
            read.addExtension(new ReadReceiptExtension());
            peer.sendPacket(read);
            // "last" goes out after everything else, so once it is stored the earlier packets have
            // been handled too.
            peer.sendPacket(chat("2", "{\"MessageType\":1,\"Body\":\"last\"}"));
            await("the last message", () -> bodies(app).contains("last"));
            assertEquals(Arrays.asList("Offer stands", "once", "last"), bodies(app));
            // read reports are off: the read receipt left the sent message at 2
            assertEquals(2, DB.getMessageByPacketId(app, sent.PacketId).MessageStatus);
        } finally {
            peer.disconnect();
        }
    }
}
