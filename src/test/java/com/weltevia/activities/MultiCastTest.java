/*
 * Robolectric test of sending one message to many users at once. It sets up more contacts than fit
 * in one batch, picks every contact on both tabs of the chooser, and sends through a live chat
 * connection. A second chat user receives the message, and every stored copy is checked for its
 * packet id and status. The peer connection is closed in a finally block so a failed assertion
 * does not leave it open.
 */
package com.weltevia.activities;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.EditText;
import android.widget.ListView;

import com.weltevia.AppTestCase;
import com.weltevia.ChatUsers;
import com.weltevia.R;
import com.weltevia.receivers.ProfileSyncStarterReceiver;
import com.weltevia.storage.DB;
import com.weltevia.storage.models.User;
import com.weltevia.storage.models.messages.SSMessage;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MultiCastTest extends AppTestCase {

    @Test
    public void sendsToBothTabsInBatches() throws Exception {
        // The first sign-in only creates the second account and reads its id; the second sign-in
        // makes the sending account current.
        signIn("+8613900000009");
        int chinese = backend().userId("+8613900000009");
        signIn("+15550100001");
        // Each broadcast syncs one profile, so contacts 3 and the second account exist before the
        // chooser opens.
        for (int id : new int[]{3, chinese}) {
            app.sendBroadcast(new Intent(app, ProfileSyncStarterReceiver.class).putExtra("uid", String.valueOf(id)));
        }
        await("the contacts", () -> DB.getContactById(app, 3) != null && DB.getContactById(app, chinese) != null);
        // Fifty extra contacts, ids 90000 to 90049, push the recipient count above one batch of
        // 50.
        for (int i = 0; i < 50; i++) {
            User u = new User();
            u.Id = 90000 + i;
            u.CombinedPhoneNumber = String.valueOf(u.Id);
            u.PhoneNumber = "+4470000000" + i;
            DB.addOrUpdateContact(app, u);
        }
        XMPPConnection peer = ChatUsers.connect("+15550100000");
        PacketCollector inbox = ChatUsers.inbox(peer);
        try {
            List<Intent> connected = ChatUsers.listen(app, "com.weltevia.ACTION_XMPP_CONNECTED");
            HomeActivity home = signedInHome("+15550100001");
            // The send needs the chat login, so the test waits for the connected broadcast first.
            await("the chat login", () -> !connected.isEmpty());
            ((ListView) home.findViewById(R.id.list_slidermenu)).performItemClick(null, 5, 5);
            await("the settings", () -> home.findViewById(R.id.tvMultiCast) != null);
            home.findViewById(R.id.tvMultiCast).performClick();
            ActivityChooseMultiCastTargets choose = next(home, ActivityChooseMultiCastTargets.class);
            // Select-all applies to the visible tab only, so it is clicked again after switching
            // to tab 1.
            shadowOf(choose).clickMenuItem(R.id.action_select_all);
            ((ViewPager) choose.findViewById(R.id.viewPager)).setCurrentItem(1);
            await("the second tab", () -> true);
            shadowOf(choose).clickMenuItem(R.id.action_select_all);
            assertEquals(DB.getRecentsContacts(app).size() + " users selected", choose.getSupportActionBar().getSubtitle().toString());
            shadowOf(choose).clickMenuItem(R.id.action_done);

            ActivityMultiCast multiCast = next(choose, ActivityMultiCast.class);
            multiCast.findViewById(R.id.btnSend).performClick();
            // Sending with an empty field is refused with a toast and sends nothing.
            assertEquals("Message cannot be empty", ShadowToast.getTextOfLatestToast());
            ((EditText) multiCast.findViewById(R.id.etMessage)).setText("Copper at 6200");
            multiCast.findViewById(R.id.btnSend).performClick();
            assertEquals("Sent", ShadowToast.getTextOfLatestToast());

            // The peer receives the text wrapped in JSON with MessageType 1; nextResult waits up
            // to 10000 ms.
            assertEquals("{\"MessageType\":1,\"Body\":\"Copper at 6200\"}", ((Message) inbox.nextResult(10000)).getBody());
            // one row per recipient, at status 2, under one packet id per batch of 50
            Set<String> packets = new HashSet<>();
            for (User u : DB.getContacts(app)) {
                SSMessage m = DB.getP2PMessages(app, u.CombinedPhoneNumber, 1L).get(0);
                packets.add(m.PacketId + " " + m.MessageStatus);
            }
            assertTrue(packets.stream().allMatch(p -> p.endsWith(" 2")));
            // With more than 50 recipients, the stored rows share exactly two packet ids, one for
            // each batch.
            assertEquals(2, packets.size());
        } finally {
            peer.disconnect();
        }
    }
}
