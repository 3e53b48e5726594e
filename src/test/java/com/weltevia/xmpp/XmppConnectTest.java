/*
 * Runs an end-to-end check against a chat server. A second account connects as a peer and collects
 * what it receives. The app user signs in with one packet already queued in the database.
 * Launching must broadcast the connected action, deliver the queued message to the peer and drop
 * it from the queue. The main looper is then advanced to fire the periodic self-ping, and the
 * pingReceived preference is checked as it is set and later reset.
 */
package com.weltevia.xmpp;

import android.content.Intent;
import android.os.Looper;

import com.weltevia.AppTestCase;
import com.weltevia.ChatUsers;
import com.weltevia.Launcher;
import com.weltevia.storage.DB;
import com.weltevia.storage.models.PendingPacket;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;
import org.junit.Test;

import java.time.Duration;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

public class XmppConnectTest extends AppTestCase {

    @Test
    public void connectsSendsQueuedPacketsAndKeepsAlive() throws Exception {
        // The peer connects first so its collector is listening before the queue is flushed.
        XMPPConnection peer = ChatUsers.connect("+15550100000");
        PacketCollector inbox = ChatUsers.inbox(peer);
        try {
            // Listening starts before launch so the connected broadcast cannot be missed.
            List<Intent> connected = ChatUsers.listen(app, "com.weltevia.ACTION_XMPP_CONNECTED");
            signIn("+6500000000");
            DB.addPendingPacket(app, new PendingPacket("<message id='q1' to='3@chat.example' type='chat'><body>queued</body></message>"));
            Launcher.launch();
            await("connected", () -> !connected.isEmpty());
            // Waits at most 10 s; a timeout yields null and the test fails.
            assertEquals("queued", ((Message) inbox.nextResult(10000)).getBody());
            await("the queued packet gone", () -> DB.getPendingPackets(app).stream().noneMatch(p -> p.Packet.contains("queued")));

            // the 60 s check pings itself; the echo keeps the connection
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
            await("the ping echo", () -> app.getSharedPreferences(app.getPackageName(), 0).getBoolean("pingReceived", false));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
            // The default of true means a missing key also fails, so the flag must exist and be
            // false.
            assertFalse(app.getSharedPreferences(app.getPackageName(), 0).getBoolean("pingReceived", true));
        } finally {
            // Runs even when an assertion fails, so the peer's connection is always closed.
            peer.disconnect();
        }
    }
}
